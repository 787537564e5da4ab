/*
 * Represents one note backed by a remote feed. parseJson decides from the update URL and any
 * matching create action whether the note is new or existing. uploadEditedData turns editor output
 * into a POST, PATCH or DELETE queued on AsyncDataUploader. Each queued item names this handler as
 * its listener, so onQueueItemComplete broadcasts the change, re-reads the returned item into this
 * object and refreshes a visible editor. The command field carries the create state between these
 * calls and is cleared once a create completes.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.net.Uri;
import android.os.Parcelable;

import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.StringUtils;

import java.util.Date;
import java.util.List;

public class NoteHandler extends BrowserHandler implements AsyncDataUploader.UploadItem.UploadListener {

	private static final String TAG = "NoteHandler";

	/**
	 * Parcelable types need a static CREATOR; this one is the shared NavigationHandler creator.
	 */
	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.NavigationHandlerCreator();

	//region Constants

	public static final String CALLBACK_SCHEME = "note";
	public static final String CALLBACK_HOST = "callback";

	public static final String COMMAND_CREATE = "create";

	public static final String JSON_KEY_TITLE = "title";
	public static final String JSON_KEY_MARKDOWN = "markdown";

	//endregion Constants

	//region Fields
	
	@Expose
	public @SerializedName("sapid") String sapId;

	@Expose
	public @SerializedName(JSON_KEY_TITLE) String currentTitle;

	@Expose
	public @SerializedName(JSON_KEY_MARKDOWN) String currentMarkdown;

	@Expose public Date createdDate;

	@Expose public Date updatedDate;

	public Uri createUri;

	/**
	 * When present after parsing, it marks an existing note and is the target of PATCH and DELETE
	 * requests.
	 */
	@Expose private @SerializedName("updateUrl") Uri updateUri;

	@Expose
	protected List<ActionHandler> actions;

	//endregion Fields

	// OVERRIDES
	// ================================================================================

	//region Overrides

	/**
	 * Handler subclasses should override this method to provide a HandlerFragment with
	 * a view for rendering the data in the handler to the screen.
	 */
	@Override
	public HandlerFragment getFragment() {
		// The editor fragment is created once and reused on later calls.
		if (fragment == null) {
			fragment = new NoteEditorFragment(this);
		}
		return fragment;
	}

	@Override public Class<?> getTargetActivityClass() {
		return FragmentHostActivity.class;
	}

	/**
	 * Parse this object from the specified json string.
	 */
	@Override
	public boolean parseJson(String json) {
		boolean parsed = super.parseJson(json);

		if (parsed) {
			if (actions != null) {
				for (ActionHandler action : actions) {
					// Only actions for this same handler with command "create" count. If several
					// match, the last one's URI and init data win.
					if (getHandlerName().equals(action.getHandlerName()) && COMMAND_CREATE.equals(action.command)) {
						createUri = action.getFeedUri();
						initData = action.initData;
					}
				}
			}

			// An update URL takes priority, so an existing note leaves create mode even if a
			// create action was also found. With neither URL, the parse is reported as failed.
			if (StringUtils.isPresent(updateUri)) {
				command = null;
			} else if (StringUtils.isPresent(createUri)) {
				command = COMMAND_CREATE;
			}
			else {
				parsed = false;
			}
		}

		return parsed;
	}

	@Override
	public void onQueueItemComplete(AsyncDataUploader.UploadItem item, byte[] response) {
		// if we made it all the way here, we were successful.

		NoteEventSender noteEventSender = new NoteEventSender(this, item);
		// The broadcast goes out before the response is read, so receivers are notified even when
		// the body is empty or unreadable.
		noteEventSender.broadcast();

		if (response != null && response.length > 0) {
			String responseString = null;

			try {
				responseString = new String(response);
				// Only the "item" member of the response object is re-parsed into this handler.
				// That can replace its URLs and sapId and rerun the create-versus-update choice in
				// parseJson.
				parseJson(new JsonParser().parse(responseString).getAsJsonObject().get("item").toString());
			}
			catch (Exception e) {
				// A response without a readable item skips both the command reset and the editor
				// refresh below.
				return;
			}

			if (COMMAND_CREATE.equals(command)) {
				// If the re-parse left the note in create mode, clearing it here stops later edits
				// from being sent as another create.
				command = null;
			}

			if ((fragment != null) && (fragment.isVisible())) {
				// The cast assumes the fragment is the NoteEditorFragment made by getFragment.
				NoteEditorFragment noteFragment = (NoteEditorFragment) fragment;
				noteFragment.applyTitle();
				noteFragment.refreshOptionsMenu();
			}
		}
	}

	@Override public void onQueueItemFailed(AsyncDataUploader.UploadItem item, byte[] response) {
	}

	//endregion Overrides

	// INTERNAL METHODS
	// ================================================================================

	//region Internal Methods

	private void createItemWithPayload() {
		if (createUri != null) {
			// Null fields become empty strings, so the payload always holds a title and a markdown
			// value.
			if (currentTitle == null) currentTitle = "";
			if (currentMarkdown == null) currentMarkdown = "";

			// A fresh handler is used as the payload, so everything except init data, title and
			// markdown stays unset.
			NoteHandler itemPayload = new NoteHandler();
			itemPayload.initData = initData;
			itemPayload.currentTitle = currentTitle;
			itemPayload.currentMarkdown = currentMarkdown;

			AsyncDataUploader.UploadItem queueItem = templateQueueItem(itemPayload);
			queueItem.httpMethod = "POST";
			// A new note has no sapId yet, so the tag serves as the queue key.
			queueItem.key = TAG;
			queueItem.url = createUri.toString();

			AsyncDataUploader.getInstance().queueItem(queueItem);
			AsyncDataUploader.transmitQueuedItems();
		}
	}

	private AsyncDataUploader.UploadItem templateQueueItem(NoteHandler itemPayload) {
		AsyncDataUploader.UploadItem template = new AsyncDataUploader.UploadItem();
		template.providerId = authProviderId;
		template.body = (itemPayload != null) ? itemPayload.toJson() : null;
		template.listener = this;
		// Every request gets three retries and reports back to this handler through the listener.
		template.retriesLeft = 3;
		return template;
	}

	//endregion

	private void updateItemWithPayload(NoteHandler itemPayload) {
		AsyncDataUploader.UploadItem queueItem = templateQueueItem(itemPayload);
		queueItem.httpMethod = "PATCH";
		// Keying by sapId lets NoteListHandler match queued requests to list rows.
		queueItem.key = this.sapId;
		queueItem.url = (updateUri != null) ? updateUri.toString() : null;

		AsyncDataUploader.getInstance().queueItem(queueItem);
		AsyncDataUploader.transmitQueuedItems();
	}

	// PUBLIC METHODS
	// ================================================================================

	//region Public Methods

	public boolean actionsEnabled() {
		// Editing actions are offered only for a note that already has an update URL and is not
		// waiting on its create.
		return !COMMAND_CREATE.equals(command) && StringUtils.isPresent(updateUri);
	}

	public void deleteItem() {
		if (this.updateUri != null) {
			AsyncDataUploader.UploadItem queueItem = templateQueueItem(null);
			queueItem.url = this.updateUri.toString();
			queueItem.httpMethod = "DELETE";
			// Keying the DELETE by sapId lets NoteListHandler.removeQueuedDeletions hide this
			// note's row while the request is queued or transmitting.
			queueItem.key = this.sapId;

			AsyncDataUploader.getInstance().queueItem(queueItem);
			AsyncDataUploader.transmitQueuedItems();
		}
	}

	public void uploadEditedData(String jsonPayload) {
		// The current values are captured before parseJson overwrites them with the editor's
		// values.
		String origTitle = currentTitle;
		String origMarkdown = currentMarkdown;

		parseJson(jsonPayload);

		NoteHandler updatedObject = new NoteHandler();
		// Only changed fields go into the partial object. For example, if title "A" is kept and
		// markdown changes from "x" to "y", the payload carries markdown "y" with a null title,
		// and isObjectModified becomes true.
		if (FormatUtil.equalsSafe(origTitle, currentTitle) == false) {
			updatedObject.currentTitle = currentTitle;
		}
		if (FormatUtil.equalsSafe(origMarkdown, currentMarkdown) == false) {
			updatedObject.currentMarkdown = currentMarkdown;
		}

		boolean isContentNonEmpty = StringUtils.hasText(currentTitle) || StringUtils.hasText(currentMarkdown);
		boolean isObjectModified = updatedObject.currentTitle != null || updatedObject.currentMarkdown != null;

		// In create mode, nothing is sent until the title or markdown has text.
		if (COMMAND_CREATE.equals(this.command)) {
			if (isContentNonEmpty) {
				createItemWithPayload();
			}
		}
		else {
			// An emptied note is deleted only when its editor is gone or its activity is
			// finishing. While the editor stays open, an emptied note that changed is patched
			// instead.
			if (!isContentNonEmpty && (this.fragment == null || this.fragment.getActivity() == null || this.fragment.getActivity().isFinishing())) {
				deleteItem();
			}
			else if (isObjectModified) {
				updateItemWithPayload(updatedObject);
			}
		}
	}

	//endregion Public Methods

	// INNER CLASSES
	// ================================================================================

	//region Inner Classes

	public static class Setting {
		public static enum FeatureType {
			@SerializedName("none") NONE,
			@SerializedName("em") EMPHASIS,
			@SerializedName("strong") STRONG,
			@SerializedName("ol") ORDERED_LIST,
			@SerializedName("ul") UNORDERED_LIST,
			@SerializedName("unknown") UNKNOWN
		}

		@Expose public @SerializedName("feature")
		FeatureType featureType;

		@Expose public Boolean value;
	}

	/**
	 * Gson shape holding a list of items, each wrapping one feature setting, plus two Boolean
	 * flags.
	 */
	public static class CallbackContent {
		@Expose public @SerializedName("items") List<CallbackItem> callbackItems;

		@Expose public Boolean inputActive;

		@Expose public Boolean richFormattingEnabled;
	}

	public static class CallbackItem {
		@Expose public Setting setting;
	}

	//endregion Inner Classes
}
