/*
 * Shows a loaded feed as a list and opens a tapped item in the in-app browser. initializeContent
 * reads the messages and title that RssHandler holds after loading, and builds an RssItemAdapter
 * over that same list. onItemClick records the tapped item's id in the "rss_history" preferences
 * so the adapter hides its unread flag, then starts the browser intent with the item's title and
 * content as extras.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.PlainTableFragment;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class RssFragment extends PlainTableFragment
{
	private RssItemAdapter adapter;

	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay
	 * even though the handler is not passed in.
	 */
	public RssFragment()
	{
		super();
	}
	
	@SuppressLint("ValidFragment")
	public RssFragment(RssHandler handler)
	{
		super(handler);
	}


    @Override
	public int getRowLayoutResourceId()
	{
		return R.layout.rss_row;
	}

	@Override
	public void initializeContent()
	{
		RssHandler handler = (RssHandler) this.handler;
		List<RssMessage> messages = handler.messages;
		// An empty list, which is what an unrecognised or failed parse leaves behind, shows the
		// error state instead of an empty table.
		if (messages.size() == 0)
			showError();
		else
		{
			adapter = new RssItemAdapter(getActivity(), this.getRowLayoutResourceId(), handler.messages);
			setListAdapter(adapter);
			setTitle(StringUtils.isNotEmpty(handler.title) ? handler.title : "");
			showContent();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		// position indexes handler.messages directly, which matches the rows only because the
		// adapter was built over this same list.
		RssMessage message = ((RssHandler) this.handler).messages.get(position);
		SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.rss_history),
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		preferencesEditor.putBoolean(message.getId(), true);
		// commit writes synchronously, so the rebind triggered on the next line already sees the
		// item as read.
		preferencesEditor.commit();
		adapter.notifyDataSetChanged();
		Intent i = NavigationHandler
				.CreateHandler("internalBrowser", message.getLink())
				.getIntent(getActivity());
		if (i != null)
		{
			i.putExtra("title", message.getTitle());
			i.putExtra("content", message.getContent());
			startActivity(i);
		}
		else
		{
			Log.e("RssFragment", "Could not create intent for rss item");
			AppUtil.showToast(getActivity(), getString(R.string.error_generic));
		}
	}

}
