/*
 * Shows a note inside the base browser fragment's web view and links the page's markdownEditor
 * script object to native controls. The page reports its state by loading callback URLs. The last
 * path segment of each URL holds Base64 URL-safe JSON. handleUrl hands these URLs to
 * handleNoteCallback, which decodes them, updates the rich-text toolbar and the action bar, and
 * restarts a five-second auto-save timer. A save runs a script through jsManager that returns the
 * title and markdown as JSON, and the result tagged "editedData" goes to the NoteHandler for
 * upload. The options menu adds delete and share actions when the handler allows them.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.JsManagerCompat;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.RichTextToolbar;
import com.lanmetra.widgets.TCAShareActionProvider;

import in.uncod.android.bypass.Bypass;

/**
 * A browser fragment used to display Notes in an editor
 * @see com.lanmetra.thechurchapp.handlers.notes.NoteHandler
 */
public class NoteEditorFragment extends BrowserFragment {
	/**
	 * This is the base handler cast to NoteHandler. It stays null when the fragment is built
	 * through the default constructor, so most uses check it first.
	 */
	private NoteHandler noteHandler = null;
	private JsManagerCompat jsManager = null;
	/**
	 * Set from each decoded callback. While it is true, scrolling no longer shows or hides the
	 * action bar.
	 */
	private boolean inputActive = false;
	
	/**
	 * Set to null in onDestroyView, which turns later scheduleAutoSave calls into no-ops.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * One Runnable is reused for every schedule, so removeCallbacks can cancel the pending run
	 * before the task is posted again.
	 */
	private Runnable autoSaveTask = null;

	/** Default constructor */
	public NoteEditorFragment() {

	}

	/**
	 * Another constructor that takes in a NoteHandler
	 * @param handler the NoteHandler to display
	 */
	public NoteEditorFragment(NavigationHandler handler) {
		// The cast throws ClassCastException if the handler is not a NoteHandler.
		super(handler);
		this.noteHandler = (NoteHandler)handler;
	}

	/**
	 * Ignores a null setting, type NONE and a null value. For example, a STRONG setting with value
	 * true checks button_bold.
	 */
	private void applyToolbarSetting(NoteHandler.Setting setting) {
		if (setting != null && setting.featureType != NoteHandler.Setting.FeatureType.NONE && setting.value != null) {
			// -1 means "no button". It stays -1 for any feature type the switch does not list, and
			// then the toolbar is left alone.
			int buttonResId = -1;
			switch (setting.featureType) {
			case EMPHASIS:
				buttonResId = R.id.button_italic;
				break;
			case STRONG:
				buttonResId = R.id.button_bold;
				break;
			case ORDERED_LIST:
				buttonResId = R.id.button_numberedlist;
				break;
			case UNORDERED_LIST:
				buttonResId = R.id.button_bulletedlist;
				break;
			case NONE:
				buttonResId = -1;
				break;
			}

			if (buttonResId != -1) {
				RichTextToolbar richTextToolbar = (RichTextToolbar)findViewById(R.id.richTextToolbar);
				richTextToolbar.setButtonChecked(buttonResId, setting.value);
			}
		}
	}

	/**
	 * Both the scheme and the host must equal NoteHandler's callback constants. A null Uri or any
	 * other URL gives false.
	 */
	private boolean isNoteCallbackUri(Uri uri) {
		return (uri != null && NoteHandler.CALLBACK_SCHEME.equals(uri.getScheme()) && NoteHandler.CALLBACK_HOST.equals(uri.getHost()));
	}

	/**
	 * Non-null content always sets toolbar visibility and inputActive. The method returns true,
	 * and restarts the save timer, only when at least one callback item is present.
	 */
	private boolean applyCallbackContent(NoteHandler.CallbackContent content) {
		boolean handled = false;
		if (content != null) {
			ViewUtils.setVisible(findViewById(R.id.richTextToolbar), content.richFormattingEnabled);

			// Update status.
			this.inputActive = content.inputActive;
			FragmentHostActivity activity = (FragmentHostActivity)getActivity();
			// Shows the action bar when input begins while the bar is hidden. getSupportActionBar
			// is used without a null check.
			if (this.inputActive && activity != null && !activity.getSupportActionBar().isShowing()) {
				activity.showActionBar(true);
			}

			if (content.callbackItems != null && content.callbackItems.size() > 0) {
				// Update settings.
				for (NoteHandler.CallbackItem callbackItem : content.callbackItems) {
					applyToolbarSetting(callbackItem.setting);
				}
				
				// Create auto-save callback; after updating the settings.
				scheduleAutoSave();
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * A non-callback URL returns false, which leaves handleUrl's result unchanged. A callback
	 * whose segment is missing or fails to decode passes null content and so also returns false.
	 */
	private boolean handleNoteCallback(String url) {
		boolean handled = false;

		Uri uri = Uri.parse(url);
		if (isNoteCallbackUri(uri)) {
			NoteHandler.CallbackContent content = null;
			String base64Data = uri.getLastPathSegment();
			if (StringUtils.isEmpty(base64Data) == false) {
				try {
					// URL_SAFE decoding expects '-' and '_' in place of '+' and '/'. Any decode or
					// JSON error is caught and handled as if no content were sent.
					String json = new String(Base64.decode(base64Data, Base64.URL_SAFE));
					content = new GsonBuilder().create().fromJson(json, NoteHandler.CallbackContent.class);
				}
				catch (Exception ex) {
					content = null;
				}
			}

			handled = applyCallbackContent(content);
		}

		return handled;
	}

	private void uploadEditedData(String content) {
		if (noteHandler != null) {
			noteHandler.uploadEditedData(content);
		}
	}

	/**
	 * Returns null when there is no handler or when both the title and the markdown are null. A
	 * non-empty title is added as a level-one heading: title "Sermon" with body "text" becomes "#
	 * Sermon\ntext".
	 */
	private SharingData createSharingData() {
		SharingData result = null;

		if (noteHandler != null) {
			if (noteHandler.currentTitle != null || noteHandler.currentMarkdown != null) {
				String markdown = noteHandler.currentMarkdown;
				if (StringUtils.isEmpty(noteHandler.currentTitle) == false) {
					markdown = String.format("# %s\n%s", noteHandler.currentTitle, markdown);
				}
				Bypass bypass = new Bypass(getActivity());
				CharSequence intermediate = bypass.markdownToSpannable(markdown);

				String html = null;
				// HTML is built only when Bypass returns a Spanned. Otherwise html stays null and
				// only the plain text goes into the SharingData.
				if (intermediate instanceof Spanned) {
					html = Html.toHtml((Spanned)intermediate);
				}
				
				result = new SharingData(intermediate.toString(), null, html);
			}
		}

		return result;
	}

	private void scheduleAutoSave() {
		// Below KitKat, and after onDestroyView has set uiHandler to null, no timer is posted. In
		// those cases a save happens only through onPause.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && uiHandler != null) {
			if (autoSaveTask != null) {
				uiHandler.removeCallbacks(autoSaveTask);
			}
			else {
				autoSaveTask = new Runnable() {
					@Override
					public void run() {
						requestEditedData();
					}
				};
			}
			// Delay in milliseconds, so the save runs five seconds after the last post.
			uiHandler.postDelayed(autoSaveTask, 5000);
		}
	}

	/**
	 * Builds "(function(){ var json = { "<title key>" : markdownEditor.getTitle(), "<markdown
	 * key>" : markdownEditor.getMarkdown() }; return JSON.stringify(json); })()" and tags it
	 * "editedData", so onScriptResult sends the JSON string to uploadEditedData. jsManager is only
	 * set in initWebView, so this must not run before that.
	 */
	private void requestEditedData() {
		String variables = String.format("%s, %s", 
				String.format("\"%s\" : markdownEditor.getTitle()", NoteHandler.JSON_KEY_TITLE),
				String.format("\"%s\" : markdownEditor.getMarkdown()", NoteHandler.JSON_KEY_MARKDOWN));
		String script = String.format("(function(){ var json = { %s }; return JSON.stringify(json); })()", variables);
		jsManager.evaluate(script, "editedData");
	}
	
	@Override
	public void onScrollDirection(boolean isScrollingUp) {
		super.onScrollDirection(isScrollingUp);
		// While typing, the action bar is left as it is. Otherwise it appears when scrolling up
		// and hides when scrolling down.
		if (!this.inputActive) {
			((FragmentHostActivity)getActivity()).showActionBar(isScrollingUp);
		}
	}

	@Override
	protected boolean handleUrl(String url) {
		// The base class sees the URL first. Note callbacks are checked only when the base
		// declines it.
		return super.handleUrl(url) || this.handleNoteCallback(url);
	}

	@Override
	protected void initWebView()
	{
		// The base call must come first so that getWebView returns the web view this manager is
		// bound to.
		super.initWebView();

		// Initialize the JsManager.
		this.jsManager = new JsManagerCompat(getWebView(), new JsManagerCompat.ScriptHost() {
			@Override
			public String[] getInterfaceNames() {
				// Only results tagged with this name reach onScriptResult. Toolbar scripts pass a
				// null tag and expect no result.
				return new String[] {"editedData"};
			}
			@Override
			public void onScriptResult(String result, String interfaceName) {
				if ("editedData".equals(interfaceName)) {
					uploadEditedData(result);
				}
			}
		});
	}

	@Override
	protected void initBrowserBar()
	{
		super.initBrowserBar();

		RichTextToolbar richTextToolbar = (RichTextToolbar)findViewById(R.id.richTextToolbar);
		// Each of the four toolbar buttons runs the matching markdownEditor toggle. Any other id
		// leaves script null and runs nothing.
		richTextToolbar.setDelegate(new RichTextToolbar.ToolbarDelegate() {
			@Override
			public void onButtonClick(int resId) {
				String script = null;
				switch (resId) {
				case R.id.button_bold:
					script = "markdownEditor.toggleBold()";
					break;
				case R.id.button_italic:
					script = "markdownEditor.toggleItalic()";
					break;
				case R.id.button_numberedlist:
					script = "markdownEditor.toggleNumberedList()";
					break;
				case R.id.button_bulletedlist:
					script = "markdownEditor.toggleBulletedList()";
					break;
				}

				if (script != null) {
					jsManager.evaluate(script, null);
				}
			}
		});
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.note;
	}

	@Override
	protected String getPageTitle() {
		String result = null;

		// No title is built for a note being created or for one with no created date. The base
		// then receives null.
		if (noteHandler != null && noteHandler.createdDate != null && !NoteHandler.COMMAND_CREATE.equals(noteHandler.command)) {
			// Determine the format of the title.
			final int resourceId = noteHandler.createdDate.equals(noteHandler.updatedDate) ? R.string.note_title_format_created : R.string.note_title_format_edited;
			final String format = TheChurchApp.getAppContext().getResources().getString(resourceId);

			// Format the date; contract the day names on smaller screens.
			final String date = FormatUtil.formatDateTimeWithYear(noteHandler.updatedDate, !DeviceUtil.isLargeScreenLayout());

			result = String.format(format, date);
		}		

		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initializeContent()
	{
		// Set before the base call so the base initialization already sees the custom title.
		customTitle = true;
		super.initializeContent();

		refreshOptionsMenu();
		
		final FadingTextView fadingTextView = (FadingTextView)getActivity().findViewById(R.id.actionbar_title);
		if (fadingTextView != null) {
			fadingTextView.setTextSize(ViewUtils.getScaledTextSize(getActivity(), R.dimen.note_title_text_size));
			fadingTextView.setGravity(Gravity.CENTER);
		}
	}

	@Override
	protected void updateNavButtons() {
		// Don't allow normal navigation for notes.
	}

	@Override
	public boolean onBackKeyPressed() {
		// Don't allow normal navigation for notes.
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared before the base call so the base menu is built without the cast icon.
		castIconEnabled = false;
		super.onCreateOptionsMenu(menu, inflater);
	
		// Add the editmode actions.
		if (noteHandler != null && noteHandler.actionsEnabled()) {
			// Delete and share are added only when a handler exists and its actionsEnabled()
			// returns true.
			getActivity().getMenuInflater().inflate(R.menu.note_actions_overflow, menu);
			
			MenuItem delete = menu.findItem(R.id.menuitem_delete);
			delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {					
					// Deletion happens only after the Yes button is confirmed. It then shows a
					// toast and finishes the whole host activity. No does nothing.
					new AlertDialog.Builder(getActivity())
					.setMessage(R.string.note_delete_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Delete the note.
							noteHandler.deleteItem();
							
							// Show a toast and pop back.
							Resources resources = getActivity().getResources();
							Toast.makeText(getActivity(), resources.getString(R.string.notes_delete_one), Toast.LENGTH_SHORT).show();
							getActivity().finish();
						}
					})
					.setNegativeButton(R.string.no, null)
					.create()
					.show();
					
					return true;
				}
			});
			
			MenuItem shareItem = menu.findItem(R.id.menuitem_share);
			SharingData sharingData = createSharingData();
			// The share item is hidden when there is no sharing data or the data has no content. A
			// provider is attached only when it stays visible.
			boolean haveValidSharingData = sharingData != null && sharingData.hasContent();
			if (haveValidSharingData) {
				TCAShareActionProvider.setupMenuItem(getActivity(), shareItem, sharingData, null);
			}
			shareItem.setVisible(haveValidSharingData);
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels any pending auto-save and drops the handler and the task, so a later callback
		// cannot post to the torn-down view.
		super.onDestroyView();

		if (uiHandler != null && autoSaveTask != null) {
			uiHandler.removeCallbacks(autoSaveTask);
		}
		uiHandler = null;
		autoSaveTask = null;
	}

	/**
	 * Requests a save before the base pause runs. The upload happens when jsManager delivers the
	 * "editedData" result.
	 */
	@Override
	public void onPause() {		
		// Force a save.
		requestEditedData();

		super.onPause();
	}
}
