/*
 * Parses XML with a "subtabs" root and repeated "tab" elements into the handler's tab list, using
 * Android SAX listeners. Text listeners gather each tab's name, handler, url and short_url into
 * one reused NavigationItem and three parser fields. At the end of each tab, a NavigationHandler
 * is built from the handler name and url, and the item is stored. Any parse error is rethrown as a
 * RuntimeException.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

public class SubtabsParser implements Parser {

	private final static String TAG = "SubtabsParser";
	private String handlerName = null;
	private String url = null;
	private String shortUrl = null;
	
	public SubtabsParser() {
	}
	
	@Override
	public void parse(String data, final ActionHandler handler) {
		final SubtabsHandler subtabsHandler = (SubtabsHandler)handler;
		// One item is shared across all tabs; each finished tab is stored through copy() before
		// reuse() resets it.
		final NavigationItem item = new NavigationItem(false);
		
		RootElement root = new RootElement("subtabs");
		// requireChild makes android.sax reject a tab that lacks the element; url and short_url
		// use getChild and are optional.
		Element tabs = root.requireChild("tab");
		
		// Cleared before parsing so that parsing again replaces the list. If parsing fails
		// partway, tabs finished before the error remain.
		subtabsHandler.tabs.clear();
		
		Element name = tabs.requireChild("name");
		name.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.setName(StringUtils.parseText(TAG, body));
			}
		});
		
		Element tabHandler = tabs.requireChild("handler");
		tabHandler.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				handlerName = body;
			}
		});
				
		Element tabUrl = tabs.getChild("url");
		tabUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				url = body;
			}
		});
		
		Element tabShortUrl = tabs.getChild("short_url");
		tabShortUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				shortUrl = body;
			}
		});
		
		tabs.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, url);
				if (shortUrl != null)
					handler.setShortUrl(shortUrl);
				
				item.setNavigationHandler(handler);
				subtabsHandler.tabs.add(item.copy());
				
				item.reuse();
				
				// Reset so a tab without url or short_url doesn't inherit them: if tab one has a
				// short_url and tab two has none, tab two would otherwise get tab one's value.
				handlerName = null;
				url = null;
				shortUrl = null;
			}
		});
		
		try {
			Xml.parse(data, root.getContentHandler());
			Log.i(TAG, "Parsed");
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
