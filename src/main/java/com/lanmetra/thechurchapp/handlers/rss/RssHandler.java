/*
 * Holds one feed's title and messages, hands out a single cached RssFragment to display them, and
 * parses the feed with an RssParser.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.ArrayList;
import java.util.List;

public class RssHandler extends NavigationHandler
{
	private static final String TAG = "RssHandler";
	
	protected RssFragment fragment = null;

	//dynamic data
	public String title;
	public List<RssMessage> messages;
		
	public RssHandler()
	{
		super();
		this.type = HandlerType.RSSList;
		// Starting with an empty list lets the fragment's size check run before any data has
		// arrived.
		this.messages = new ArrayList<RssMessage>();
	}
	
	@Override
	public HandlerFragment getFragment()
	{
		// The fragment is created on first request and the same instance is returned afterwards.
		if (fragment == null)
			fragment = new RssFragment(this);

		return fragment;
	}

	@Override
	public Parser getParser()
	{
		return new RssParser();
	}

	@Override
	public boolean loadData()
	{
		String url = feedUri.toString();
		url = url.replace("feed://", "http://");
		return super.loadData(url);
	}
}
