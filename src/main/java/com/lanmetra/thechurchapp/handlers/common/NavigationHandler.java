/*
 * Maps a handler name and feed uri to a concrete screen handler, then turns that handler into an
 * Intent that opens FragmentHostActivity by default. Every static CreateHandler overload ends in
 * the (String, Uri) version, which picks a subclass by substring tests on the name. navigate and
 * navigateOrShowError then build the intent, parcel the handler itself into it, and start the
 * activity or show a toast. Parceling runs the other way: the creator reads the name and url,
 * rebuilds the subclass through CreateHandler, and lets readFromParcel fill in the rest. Load,
 * parse and auth callbacks are passed to the fragment from getFragment, which is null here.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.auth.AuthBrowserHandler;
import com.lanmetra.thechurchapp.auth.AuthLoginHandler;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.BackNavigation;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.appDetail.AppDetailHandler;
import com.lanmetra.thechurchapp.handlers.audio.AudioHandler;
import com.lanmetra.thechurchapp.handlers.authentication.AuthenticationHandler;
import com.lanmetra.thechurchapp.handlers.bible.BibleHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxHandler;
import com.lanmetra.thechurchapp.handlers.location.LocationsHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.thechurchapp.handlers.sharing.TwitterHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.thechurchapp.handlers.video.VideoHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base handler for screens that are opened by navigating to a handler name and a feed uri.
 */
public class NavigationHandler extends ActionHandler implements Parcelable
{
	private static final String TAG = NavigationHandler.class.getSimpleName();
	protected URL shortUrl;
	/**
	 * In this file it is set to PDF only by checkFeedUri and to ExternalBrowser only by
	 * forceExternal, and reuse returns it to Undefined.
	 */
	protected HandlerType type = HandlerType.Undefined;
	/**
	 * Each entry is added to the launch intent as a string extra; copy gives the clone its own
	 * map.
	 */
	protected HashMap<String,String> extras = new HashMap<String, String>();
	private Context context;
	private String modifier;
	/**
	 * Trimmed handler name set by setHandlerName and returned by toString.
	 */
	private String originalHandler;
	
	@Expose public Header header;
	@Expose public BackNavigation backNavigation;
	
	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandlerCreator();
	/**
	 * Intent extra key under which getIntent stores this handler as a Parcelable.
	 */
	public static final String KEY_HANDLER_PARCEL = "keyHandlerParcel";

	/**
	 * Protected, so outside the package and subclasses the factories are the way to get an
	 * instance.
	 */
	protected NavigationHandler()
	{
		// Use CreateHandler or a subclass to get an instance.
	}

	/**
	 * Create the correct subclass of NavigationHandler for the URL
	 * 
	 * @param handler handler name
	 * @param url content url
	 * @return the handler, or null if none matches
	 */

	public static NavigationHandler CreateHandler(String handler, Uri url)
	{
		NavigationHandler navHandler = null;
		// A null name returns null whatever the url is. Within the chain the first substring match
		// wins, so order matters: "notes" is tested before "note" and gets NoteListHandler, and
		// "internalBrowser" is tested before "browser".
		if (handler != null)
		{
            // First we determine if the data is a PDF, either by the handler name or by the url.
            if (!handler.contains("pdf") && !isPDF(url) )
			{
				// Then, if it's not a PDF, check to see if it's one of the defined internal app handlers
				if (handler.contains("subtabs"))
					navHandler = new SubtabsHandler();
				else if (handler.contains("grid"))
					navHandler = new TableHandler(DisplayOptions.Style.Grid);
				else if (handler.contains("grouped"))
					navHandler = new TableHandler();
				else if (handler.contains("plain"))
					navHandler = new TableHandler();
				else if (handler.contains("carousel"))
					navHandler = new CarouselTableHandler();
				else if (handler.contains("reader"))
					navHandler = new ReaderHandler();
				else if (handler.contains("table"))
					navHandler = new TableHandler();
				else if (handler.contains("list"))
					navHandler = new TableHandler();
				else if (handler.contains("authBrowser"))
					navHandler = new AuthBrowserHandler();
				else if (handler.contains("authLogin"))
					navHandler = new AuthLoginHandler();
                else if (handler.contains("authenticator"))
                    navHandler = new AuthenticationHandler();
				else if (handler.contains("appDetail"))
					navHandler = new AppDetailHandler();
				else if (handler.contains("detail"))
					navHandler = new MediaDetailHandler();
				else if (handler.contains("eventDetail"))
					navHandler = new EventDetailHandler();
				else if (handler.contains("mediaDetail"))
					navHandler = new MediaDetailHandler();
				else if (handler.contains("internalBrowser"))
					navHandler = new InternalBrowserHandler();
				else if (handler.contains("externalBrowser"))
					navHandler = new ExternalBrowserHandler();
				else if (handler.contains("browser"))
					navHandler = new BrowserHandler();
				else if (handler.contains("rss"))
					navHandler = new RssHandler();
				else if (handler.contains("atom"))
					navHandler = new RssHandler();
				else if (handler.contains("bible"))
					navHandler = new BibleHandler();
				else if (handler.contains("locations"))
					navHandler = new LocationsHandler();
				else if (handler.contains("more"))
					navHandler = new MoreHandler();
				else if (handler.contains("audio"))
					navHandler = new AudioHandler();
				else if (handler.contains("video"))
					navHandler = new VideoHandler();
                else if (handler.contains("rtsp"))
                    navHandler = new VideoHandler();
				else if (handler.contains("email"))
					navHandler = new EmailHandler();
				else if (handler.contains("phone"))
					navHandler = new PhoneHandler();
				else if (handler.contains("twitter"))
					navHandler = new TwitterHandler();
				else if (handler.contains("defaultShare"))
					navHandler = new ShareHandler(ShareHandler.ShareStyle.DEFAULT_SHARE);
				else if (handler.contains("htmlShare"))
					navHandler = new ShareHandler(ShareHandler.ShareStyle.HTML_SHARE);
				else if (handler.contains("home"))
					navHandler = new ApplicationStructure();
				else if (handler.contains("inboxDetail"))
					navHandler = new InboxDetailHandler();
				else if (handler.contains("inbox"))
					navHandler = new InboxHandler();
                else if (handler.contains("notes"))
                    navHandler = new NoteListHandler();
                else if (handler.contains("note"))
                    navHandler = new NoteHandler();
				else if (handler.contains("settings"))
					navHandler = new SettingsHandler();
				else if (handler.contains("appUser"))
					navHandler = new AppUserHandler();
				else if (handler.contains("nohandler"))
					navHandler = new NavigationHandler();
			}
			else // the content is a PDF
				navHandler = new PDFHandler();

			// A name that matches nothing returns null. Callers such as navigateOrShowError turn
			// that null into a toast.
			if (navHandler != null)
			{
				navHandler.setHandlerName(handler);
				// feedUri is assigned directly rather than through setFeedUri, so checkFeedUri
				// does not run here and type keeps its constructor value.
				if (url != null)
					navHandler.feedUri = url;
			}
		}
		
		return navHandler;
	}
	
	/**
	 * Create the correct subclass of NavigationHandler for the URL
	 * 
	 * @param handlerName handler name
	 * @param urlString content url
	 * @return the handler, or null if none matches
	 */
	public static NavigationHandler CreateHandler(String handlerName, String urlString)
	{
		// A null string passes through as a null Uri rather than being parsed.
		Uri url = (urlString == null) ? null : Uri.parse(urlString);
		return CreateHandler(handlerName, url);
	}
	
	public static NavigationHandler CreateHandler(String handlerName, URL url)
	{
		// toExternalForm gives the full URL string, which Uri.parse then reads; a null URL stays
		// null.
		Uri uri = (url == null) ? null : Uri.parse(url.toExternalForm());
		return CreateHandler(handlerName, uri);
	}
	
	public static NavigationHandler CreateHandler(JsonObject json)
	{
		NavigationHandler navHandler = null;
		String handler = StringUtils.getString(json, "handler");
		
		// Only an exact "list" goes to TableHandler's JSON factory, which gets the whole object;
		// names that merely contain "list" take the generic path below.
		if ("list".equals(handler))
			navHandler = TableHandler.CreateHandler(json);
		else
		{
			String url = StringUtils.getString(json, "url");
			String contentUrl = StringUtils.getString(json, "contentUrl");
			
			// PDF content goes to the pdf handler when "handler" is absent or names a browser.
			if (contentUrl != null && isPDF(Uri.parse(contentUrl)) && (handler == null || handler.toLowerCase().contains("browser")))
			{
				// This PDF content needs to be loaded by the pdf handler
				handler = "pdf";
				// Example: handler "internalBrowser" with a contentUrl whose path NetworkUtil
				// reports as "pdf" becomes handler "pdf" with that contentUrl, so CreateHandler
				// returns a PDFHandler.
				url = contentUrl;
			}
			
			navHandler = CreateHandler(handler, url);
		}
		
		return navHandler;
	}
	
	/**
	 * Only ever upgrades type to PDF; a non-PDF uri leaves the current type unchanged instead of
	 * resetting it.
	 */
	private void checkFeedUri()
	{
		String path = NetworkUtil.getUriPath(getFeedUri());
		if (path != null)
		{
			if (path.equals("pdf"))
				type = HandlerType.PDF;
		}
	}
	
	/**
	 * The parcel must start with the handler name and then the url string. CreateHandler rebuilds
	 * the matching subclass, and readFromParcel then consumes the remaining fields.
	 */
	public static NavigationHandler createParceledHandler(Parcel source)
	{
		String handlerName = source.readString();
		String urlString = source.readString();
		Uri url = null;
		if (urlString != null)
			url = Uri.parse(urlString);
		
		NavigationHandler handler = CreateHandler(handlerName, url);
		
		handler.readFromParcel(source);
		
		return handler;
	}
	
	/**
	 * True only when NetworkUtil.getUriPath returns exactly "pdf"; a null path gives false.
	 */
	public static boolean isPDF(Uri url)
	{
		String path = NetworkUtil.getUriPath(url);
		if (path != null)
		{
			if (path.equals("pdf"))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Does nothing, with no toast, unless the handler has both a name and a feed uri.
	 */
	public static void loadHandler(String handler, NavigationHandler newHandler, Context context)
	{
		if (newHandler != null && newHandler.getHandlerName() != null && newHandler.getFeedUri() != null)
			NavigationHandler.navigateOrShowError(newHandler, context);
	}
	
	/**
	 * Navigate to the specified row
	 * 
	 * @param row row to navigate to
	 * @param context calling context
	 */
	public static void navigate(TableRow row, Context context)
	{
		NavigationHandler newHandler = null;
		// A row whose handler is not a NavigationHandler leaves null, which produces the
		// error_handler_content toast.
		if (row.getHandler() instanceof NavigationHandler)
			newHandler = (NavigationHandler) row.getHandler();
		
		navigateOrShowError(newHandler, context, R.string.error_handler_content, 0);
	}
	
	/**
	 * Navigate to a specified url
	 * 
	 * @param handlerName handler to use
	 * @param url content of handler
	 * @param context calling context
	 */
	public static void navigate(String handlerName, String url, Context context)
	{
		NavigationHandler newHandler = CreateHandler(handlerName, url);
		navigateOrShowError(newHandler, context, R.string.error_handler_content, 0);
	}
	
	/**
	 * Navigate to a specified url
	 * 
	 * @param handlerName handler to use
	 * @param url content of handler
	 * @param context calling context
	 */
	public static void navigate(String handlerName, URL url, Context context)
	{
		NavigationHandler newHandler = CreateHandler(handlerName, url);
		navigateOrShowError(newHandler, context, R.string.error_handler_content, 0);
	}
	
	/**
	 * Navigate to the specified {@link NavigationHandler}. If the {@link NavigationHandler} is
	 * null, then a toast is shown with a general error message.
	 * 
	 * @param navigationHandler handler to navigate to
	 * @param context calling context
	 */
	public static void navigateOrShowError(NavigationHandler navigationHandler, Context context)
	{
		navigateOrShowError(navigationHandler, context, R.string.error_content_is_unavailable, 0);
	}
	
	public static void navigateOrShowError(NavigationHandler navigationHandler, Context context, int errorMsgId, int intentFlags)
	{
		// A null handler shows the toast here. Otherwise the instance navigate shows the same
		// message if no activity can take the intent.
		if (navigationHandler != null)
		{
			navigationHandler.navigate(context, errorMsgId, intentFlags);
		}
		else
			AppUtil.showToast(context, context.getString(errorMsgId));
	}
	
	/**
	 * Called after the modifier extra is added, so an extra keyed "modifier" overwrites it in the
	 * intent.
	 */
	private void putExtrasInIntent(Intent intent)
	{
		Iterator<Map.Entry<String, String>> iter = extras.entrySet().iterator();
		
		while (iter.hasNext())
		{
			@SuppressWarnings("rawtypes")
			Map.Entry pairs = iter.next();
			intent.putExtra(pairs.getKey().toString(), pairs.getValue().toString());
		}
	}
	
	/**
	 * Creates a clone of the NavigationHandler, using the same type of NavigationHandler subclass that
	 * this is. If no subclass matches the handler name, then it is cloned
	 * as a generic NavigationHandler
	 * 
	 * @return copy of the NavigationHandler 
	 */
	public NavigationHandler copy() {
		// The subclass is chosen again from the handler name. Only the fields assigned below are
		// carried over, so header, backNavigation and any subclass fields are not copied, while
		// context is shared by reference.
		NavigationHandler clonedHandler = NavigationHandler.CreateHandler(handlerName, feedUri);
		if (clonedHandler == null) {
			clonedHandler = new NavigationHandler();
			clonedHandler.handlerName = handlerName;
			clonedHandler.feedUri = feedUri;
		}
		clonedHandler.context = context;
		clonedHandler.type = type;
		clonedHandler.shortUrl = shortUrl;
		clonedHandler.modifier = modifier;
		clonedHandler.originalHandler = originalHandler;
		clonedHandler.extras = new HashMap<String, String>(extras);
		return clonedHandler;
	}
	
	/**
	 * Only an InternalBrowser type changes; every other type is left as it is.
	 */
	public void forceExternal()
	{
		if (type == HandlerType.InternalBrowser)
			type = HandlerType.ExternalBrowser;
	}
	
	/**
	 * Base handlers have no fragment, so each fragment call in this class is skipped while this
	 * returns null.
	 */
	public HandlerFragment getFragment()
	{
		return null;
	}
	
	public HandlerType getHandlerType()
	{
		return type;
	}
	
	public Header.HeaderStyle getHeaderStyle()
	{
		return header != null ? header.getStyle() : Header.HeaderStyle.NONE;
	}
	
	public Intent getIntent(Context context)
	{
		Intent intent = new Intent(context, getTargetActivityClass());
		// The scheme is rewritten on this handler itself before it is parceled, so the receiving
		// side gets the http-scheme uri; null and Uri.EMPTY are left alone.
		if (feedUri != null && !feedUri.equals(Uri.EMPTY))
		{
			// Make sure the feed uri has an http scheme
			this.feedUri = NetUtil.withHttpScheme(feedUri);
		}
		
		// Passes the handler name, feed uri and subclass fields through the Parcel, so the
		// receiving activity rebuilds it with CREATOR.
		intent.putExtra(KEY_HANDLER_PARCEL, this);
		intent.putExtra("modifier", this.modifier);
		this.putExtrasInIntent(intent);
		
		// If we're running outside an activity, then ensure proper flags are set
		if (context instanceof Application)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	/**
	 * Get the short, clean version of this content's URL.
	 */
	public URL getShortUrl()
	{
		return shortUrl;
	}
	
	public Class<?> getTargetActivityClass()
	{
		return FragmentHostActivity.class;
	}
	
	public String getTitle()
	{
		return header != null ? header.title : null;
	}
	
	@Override
	public boolean loadData(String optionalResponseField)
	{
		// The state before the call is saved so that the loading view is shown only when super
		// reports success and actually changed dataState.
		DataState previousState = dataState;
		boolean result = super.loadData(optionalResponseField);
		
		if (result && previousState != dataState)
		{
			HandlerFragment fragment = getFragment();
			if (fragment != null)
				fragment.showLoading();
		}
		
		return result;
	}
	
	@Override
	public void loadDataFailed(LoadFailureReason loadFailureReason)
	{
		// The superclass updates state first, then the fragment, if any, shows the reason.
		super.loadDataFailed(loadFailureReason);
		HandlerFragment fragment = getFragment();
		if (fragment != null)
			fragment.showError(loadFailureReason);
	}
	
	public void navigate(Context context)
	{
		navigate(context, R.string.error_content_is_unavailable, 0);
	}
	
	public void navigate(Context context, int errorMsgId, int intentFlags)
	{
		boolean loadSuccessful = false;
		
		// Now create the intent.
		Intent intent = this.getIntent(context);
		
		// resolveActivity returns null when no activity matches the intent; in that case nothing
		// starts and the toast below is shown. intentFlags is added with addFlags, so 0 adds none.
		if (intent != null && intent.resolveActivity(context.getPackageManager()) != null)
		{
			intent.addFlags(intentFlags);
			context.startActivity(intent);
			loadSuccessful = true;
		}
		
		if (!loadSuccessful)
		// Displays an error message to the user
			AppUtil.showToast(context, context.getString(errorMsgId));
	}
	
	public boolean onActionItemClicked(int resId)
	{
		return false;
	}
	
	@Override
	protected void onParseCompleted()
	{
		super.onParseCompleted();
		
		HandlerFragment fragment = getFragment();
		// Content is initialized only once the fragment has a view; before that point the fragment
		// is left alone.
		if (fragment != null && fragment.getView() != null)
			fragment.initializeContent();
	}
	
	@Override
	protected AuthProvider.EventType onReceiveAuthEvent(Intent intent)
	{
		AuthProvider.EventType type = super.onReceiveAuthEvent(intent);
		// Only LOADING has a side effect here; every event type is still returned to the caller
		// unchanged.
		switch (type)
		{
		case LOADING:
			HandlerFragment fragment = getFragment();
			if (fragment != null)
				fragment.showLoading();
			break;
			
		default:
			break;
		}
		return type;
	}
	
	/**
	 * Clears the navigation fields so the instance can be filled again. header, backNavigation and
	 * other superclass state are not reset.
	 */
	public void reuse()
	{
		context = null;
		type = HandlerType.Undefined;
		feedUri = null;
		shortUrl = null;
		modifier = null;
		handlerName = null;
		originalHandler = null;
		extras.clear();
	}
	
	public void setExtra(String key, String value)
	{
		// Key and value must be non-null. If either is empty after trimming, the call is ignored,
		// and a repeated key replaces the earlier value.
		key = key.trim();
		value = value.trim();
		if ("".equals(key) || "".equals(value))
			return;
		
		extras.put(key, value);
	}
	
	public void setFeedUri(Uri url)
	{
		this.feedUri = url;
		// Runs the PDF check so type follows the new uri.
		checkFeedUri();
	}
	
	public void setFeedUri(String url)
	{
		// Null or empty strings are ignored and keep the current uri; other strings are trimmed
		// before parsing.
		if (StringUtils.isNotEmpty(url))
			setFeedUri(Uri.parse(url.trim()));
	}
	
	public void setFeedUri(URL url)
	{
		// The URL must be non-null; it is converted through its external form.
		this.feedUri = Uri.parse(url.toExternalForm());
		checkFeedUri();
	}
	
	public final void setHandlerName(String handlerName)
	{
		// The name must be non-null. Both fields get the same trimmed value, so toString matches
		// the name in use.
		this.handlerName = handlerName.trim();
		this.originalHandler = this.handlerName;
	}
	
	public void setShortUrl(String url)
	{
		try
		{
			// An empty string or a malformed URL leaves the previous shortUrl in place; the
			// malformed case is only logged.
			if (StringUtils.isNotEmpty(url))
				this.shortUrl = new URL(url);
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG, e.toString());
		}
	}
	
	public void setShortUrl(URL url)
	{
		this.shortUrl = url;
	}
	
	public void setTitle(String title)
	{
		// Creates the Header on first use, since getTitle and the parcel code read the title from
		// it.
		if (header == null)
			this.header = new Header();
		
		header.title = title;
	}
	
	public boolean supportsActionItem(int resId)
	{
		return false;
	}
	
	@Override
	public String toString()
	{
		// Returns null after reuse or when no name was ever set.
		return originalHandler;
	}

	/**
	 * Implements the raw Parcelable.Creator, and every read goes through createParceledHandler, so
	 * the unparceled object is the subclass the handler name selects.
	 */
	public static class NavigationHandlerCreator implements Parcelable.Creator
	{
		public NavigationHandler readHandler(Parcel source)
		{
			return NavigationHandler.createParceledHandler(source);
		}

		@Override
		public Object createFromParcel(Parcel source)
		{
			return readHandler(source);
		}

		@Override
		public Object[] newArray(int size)
		{
			return createArray(size);
		}
		
		public NavigationHandler[] createArray(int size)
		{
			return new NavigationHandler[size];
		}
	}
}
