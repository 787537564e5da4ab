package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's structure, the "home" handler: its items are the tabs of MainActivity and its header
 * carries the brand color. Navigating to it goes back to MainActivity.
 */
public class ApplicationStructure extends NavigationHandler
{
	@Expose @SerializedName("items")
	public List<NavigationItem> navigationItems;

	/**
	 * Starts with an empty list, so hasContent is false until tabs are read.
	 */
	public ApplicationStructure()
	{
		super();

		type = HandlerType.Home;

		navigationItems = new ArrayList<NavigationItem>();
	}

	/**
	 * False for a null list as well as an empty one.
	 */
	public boolean hasContent()
	{
		return navigationItems != null && !navigationItems.isEmpty();
	}

	@Override
	public Parser getParser()
	{
		return new StructureParser();
	}

	@Override
	public Class<?> getTargetActivityClass()
	{
		return MainActivity.class;
	}

	/**
	 * Home replaces the screens above MainActivity, which then loads the structure again.
	 */
	@Override
	public Intent getIntent(Context context)
	{
		Intent intent = super.getIntent(context);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}



	/**
	 * Reads a structure XML document: an optional header color and one tab element per
	 * item (name, handler, url, short_url), like the subtabs document.
	 */
	private static class StructureParser implements Parser
	{
		private static final String TAG = "StructureParser";
		/**
		 * The parts of the tab being read. The tab's end listener resets them to null for the next
		 * tab.
		 */
		private String handlerName = null;
		private String url = null;
		private String shortUrl = null;

		@Override
		public void parse(String data, ActionHandler handler)
		{
			// Only an ApplicationStructure can be passed here; any other handler fails the cast.
			final ApplicationStructure structure = (ApplicationStructure)handler;
			// One item is filled in per tab, copied into the list, then reset.
			final NavigationItem item = new NavigationItem(false);

			RootElement root = new RootElement("structure");
			Element header = root.getChild("header");
			Element tabs = root.getChild("tab");

			// Parsing again replaces the tabs instead of adding to them.
			structure.navigationItems.clear();

			header.getChild("color").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					// The header is created only once a color is read.
					if (structure.header == null)
						structure.header = new Header();
					structure.header.tintColorHex = StringUtils.parseText(TAG, body);
				}
			});

			// requireChild makes the parse fail when a tab lacks a name or a handler; url and
			// short_url are optional.
			tabs.requireChild("name").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					item.setName(StringUtils.parseText(TAG, body));
				}
			});

			tabs.requireChild("handler").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					handlerName = body;
				}
			});

			tabs.getChild("url").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					url = body;
				}
			});

			tabs.getChild("short_url").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					shortUrl = body;
				}
			});

			tabs.setEndElementListener(new EndElementListener()
			{
				@Override
				public void end()
				{
					// A tab whose handler name matches no handler is left out.
					NavigationHandler navHandler = NavigationHandler.CreateHandler(handlerName, url);
					if (navHandler != null)
					{
						if (shortUrl != null)
							navHandler.setShortUrl(shortUrl);

						item.setNavigationHandler(navHandler);
						// A copy goes into the list because the same item is reset and filled
						// again for the next tab.
						structure.navigationItems.add(item.copy());
					}

					// The reset also runs for a skipped tab, so its values cannot carry into the
					// next one.
					item.reuse();
					handlerName = null;
					url = null;
					shortUrl = null;
				}
			});

			try
			{
				Xml.parse(data, root.getContentHandler());
				Log.i(TAG, "Parsed");
			}
			catch (Exception ex)
			{
				// Any parse failure, including a missing required child, reaches the caller
				// unchecked.
				throw new RuntimeException(ex);
			}
		}
	}
}
