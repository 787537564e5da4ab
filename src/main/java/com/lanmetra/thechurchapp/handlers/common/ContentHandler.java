package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteContentHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

/**
 * Base for handlers built from a handler name and feed uri; it can be parceled and tells an
 * optional listener when parsing finishes.
 */
public class ContentHandler extends ActionHandler implements Parcelable
{
	private ContentHandler.OnContentLoadedListener contentListener = null;
	
	/** Name of the browser content handler. Creates a {@link BrowserContentHandler} */
	public static final String BROWSER = "browser";
	
	/** Name of the carousel content handler. Creates a {@link CarouselContentHandler} */
	public static final String CAROUSEL = "carousel";
	
	/** Name of the item content handler. Creates an {@link ItemContentHandler} */
	public static final String ITEM = "item";
	
	/** Name of the note content handler. Creates a {@link NoteContentHandler} */
	public static final String NOTE = "note";
	
	/** Name of the showcase content handler. Creates a {@link ShowcaseContentHandler} */
	public static final String SHOWCASE = "showcase";
	
	/**
	 * Get the correct handler for the handler name and url
	 * 
	 * @param handler handler name
	 * @param url content url
	 * @return the handler, or null if none matches
	 */
	public static ContentHandler CreateHandler(String handler, Uri url)
	{
		ContentHandler contentHandler = null;
		
		if (handler == null || url == null)
			return null;
		
		// Matching uses contains() and the first hit wins, so a name holding several keywords
		// resolves to the earliest branch; reordering these checks changes which handler is built.
		if (handler.contains(BROWSER))
			contentHandler = new BrowserContentHandler();
		else if (handler.contains(CAROUSEL))
			contentHandler = new CarouselContentHandler();
		else if (handler.contains(ITEM))
			contentHandler = new ItemContentHandler();
		else if (handler.contains(NOTE))
			contentHandler = new NoteContentHandler();
		else if (handler.contains(SHOWCASE))
			contentHandler = new ShowcaseContentHandler();
		
		if (contentHandler != null)
		{
			// The name is trimmed only after matching, so surrounding whitespace never stops a
			// match but is never stored either.
			contentHandler.handlerName = handler.trim();
			contentHandler.feedUri = url;
		}
		
		return contentHandler;
	}
	
	/**
	 * A missing "url" key gives a null uri, and CreateHandler then returns null even when the
	 * handler name is known.
	 */
	public static ContentHandler CreateHandler(JsonObject json)
	{
		String handler = StringUtils.getString(json, "handler");
		String url = StringUtils.getString(json, "url");
		Uri uri = null;
		
		if (url != null)
			uri = Uri.parse(url);
		
		return CreateHandler(handler, uri);
	}
	
	@Expose public String title;
	
	public void setOnContentLoadedListener(ContentHandler.OnContentLoadedListener listener)
	{
		contentListener = listener;
	}

	@Override
	protected void onParseCompleted()
	{
		// The base parse step runs before the listener, so the listener sees a fully parsed
		// handler.
		super.onParseCompleted();
		if (contentListener != null)
			contentListener.onLoaded(this);
	}

	/**
	 * Rebuilds a handler from a parcel so the concrete subclass chosen by the handler name is
	 * restored, not a plain ContentHandler.
	 */
	public static class ContentHandlerCreator implements Parcelable.Creator
	{
		public ContentHandler readHandler(Parcel source)
		{
			return ContentHandler.createParceledHandler(source);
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
		
		public ContentHandler[] createArray(int size)
		{
			return new ContentHandler[size];
		}
	}
	
	/**
	 * Reads the handler name and then the url, in that order, before the subclass's own fields;
	 * writeToParcel must write them in the same order.
	 */
	public static ContentHandler createParceledHandler(Parcel source)
	{
		String handlerName = source.readString();
		String urlString = source.readString();
		Uri url = null;
		if (urlString != null)
			url = Uri.parse(urlString);
		
		ContentHandler handler = CreateHandler(handlerName, url);
		
		// CreateHandler returns null for an unknown name or a null url, and this line then throws
		// NullPointerException.
		handler.readFromParcel(source);
		
		return handler;
	}
	
	public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandlerCreator();
	
	public interface OnContentLoadedListener
	{
		public void onLoaded(ContentHandler handler);
	}
}
