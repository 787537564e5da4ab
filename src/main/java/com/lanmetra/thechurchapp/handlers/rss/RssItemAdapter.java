/*
 * Binds each feed message to a row showing its title, summary, a relative or month-and-day date,
 * and an unread flag. The flag is looked up per row in the same "rss_history" preferences that
 * RssFragment writes when an item is opened.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RssItemAdapter extends ArrayAdapter<RssMessage>
{
	private Context context;
	private int layoutResId;

	public RssItemAdapter(Context context, int layoutResId, List<RssMessage> messages)
	{
		super(context, layoutResId, messages);
		this.context = context;
		this.layoutResId = layoutResId;
	}

	private void bindView(int position, View view, RssMessage message)
	{
		TextView title = (TextView) view.findViewById(R.id.item_title);
		TextView summary = (TextView) view.findViewById(R.id.item_summary);
		TextView date = (TextView) view.findViewById(R.id.item_date);
		ImageView flag = (ImageView) view.findViewById(R.id.item_viewed_flag);

		title.setText(message.getTitle());
		summary.setText(message.getDescription());

		// Both cut-offs count back from the current moment, not from midnight: an item published
		// 30 hours ago is older than yesterdayStart but newer than weekStart, so it shows
		// "Yesterday".
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Date yesterdayStart = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Date weekStart = cal.getTime();
		// Newer than 24h shows "Today", 24–48h shows "Yesterday", and anything older shows a month
		// and day. A null date shows none.
		if (message.getPubDate() != null && message.getPubDate().compareTo(yesterdayStart) > 0)
			date.setText("Today");
		else if (message.getPubDate() != null && message.getPubDate().compareTo(weekStart) > 0)
			date.setText("Yesterday");
		else if (message.getPubDate() != null)
			date.setText(new SimpleDateFormat("MMMM d").format(message.getPubDate()));
		else
			date.setText("");

		// The preferences map a message id to true once it has been opened; an id never stored
		// defaults to false and keeps the flag visible.
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.rss_history),
				Activity.MODE_PRIVATE);
		if (prefs.getBoolean(message.getId(), false))
			flag.setVisibility(View.INVISIBLE);
		else
			flag.setVisibility(View.VISIBLE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// Recycled rows are reused as they are; bindView sets all four views again, so no text or
		// flag from an earlier item remains.
		if (view == null)
			view = ViewUtils.inflate(layoutResId, null, getContext());

		RssMessage message = getItem(position);
		if (message != null)
		{
			try
			{
				bindView(position, view, message);
			}
			catch (Resources.NotFoundException e)
			{
				Log.e("RssItemAdapter", e.toString());
			}
		}

		return view;
	}
}
