package com.lanmetra.thechurchapp.dataObjects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.Observable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ItemContentHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of header items shown together with a display style
 */
public class Header extends ItemList<HeaderItem>
{
	/**
	 * Defines the form that the header should be displayed in
	 */
	@SuppressWarnings("unused")
	public static enum HeaderStyle
	{
		NONE,
		@SerializedName("banner") BANNER,
		@SerializedName("featured") FEATURED,
		@SerializedName("icon") ICON,
	};

	/**
	 * A caption to be displayed with the header
	 */
	@Expose
	public String title = null;

	/**
	 * A custom tint color to apply to header items
	 */
	@Expose @SerializedName("color")
	public String tintColorHex;

	@Expose
	private HeaderStyle style = HeaderStyle.BANNER;

	/**
	 * Snapshot of the first item taken before content loading, kept so a failed sign-in can
	 * restore it.
	 */
	private HeaderItem defaultItem = null;

	/**
	 * Follows sign-ins from onParseComplete until release.
	 */
	private BroadcastReceiver authReceiver = null;

	/**
	 * Restores only when a snapshot exists, then clears it so the next load takes a fresh one.
	 */
	private void resetItemContent()
	{
		if (defaultItem != null)
		{
			items.clear();
			items.add(defaultItem);
			defaultItem = null;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void loadItemContent()
	{
		if (items != null && !items.isEmpty())
		{
			final HeaderItem headerItem = items.get(0);

			// The snapshot is taken once; repeated loads after sign-in keep the first, pre-merge
			// state.
			if (defaultItem == null)
			{
				defaultItem = headerItem.copy();
			}

			// An item with no actions has no content to load.
			if (headerItem.getActions() != null)
			for (ActionHandler action : headerItem.getActions())
			{
				if (ItemContentHandler.class.isAssignableFrom(action.getClass()))
				{
					final ItemContentHandler contentHandler = (ItemContentHandler) action;

					// A new callback is added on every call, so repeated loads stack callbacks on
					// the same action.
					action.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback()
					{
						@Override
						public void onPropertyChanged(Observable observable, int propertyId)
						{
							contentHandler.mergeInto(headerItem);
							headerItem.notifyChange();
						}
					});

					action.loadData();
				}
			}
		}
	}

	/**
	 * Registers a receiver, in place of one an earlier call registered, until release; a successful
	 * sign-in reloads the content, a failed one restores the default item.
	 */
	public void onParseComplete()
	{
		loadItemContent();

		final Header header = this;

		release();
		authReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				AuthProvider.EventType eventType = (AuthProvider.EventType) intent.getSerializableExtra("eventType");

				if (eventType == AuthProvider.EventType.FINISHED)
				{
					if (intent.getBooleanExtra("success", false))
						header.loadItemContent();
					else
						header.resetItemContent();
				}
			}
		};
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(authReceiver, new IntentFilter("authProviderEvent"));
	}

	/**
	 * Stops following sign-ins, for a header that was replaced or whose screen is gone.
	 */
	public void release()
	{
		if (authReceiver != null)
			LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(authReceiver);
		authReceiver = null;
	}

	public void addItem(HeaderItem item, int position)
	{
		init();

		// A position past the end appends; a negative position is not clamped and makes add throw.
		position = Math.min(items.size(), position);

		items.add(position, item);
	}

	public HeaderStyle getStyle()
	{
		// An empty or missing item list always reports NONE, whatever style is set.
		return (items != null && !items.isEmpty()) ? style : HeaderStyle.NONE;
	}

	public void setStyle(HeaderStyle style)
	{
		this.style = style;
	}

	public List<URL> getImageUrls(int targetWidth)
	{
		// Returns null, not an empty list, when there are no items.
		List<URL> imageUrls = null;

		if (items != null && !items.isEmpty())
		{
			imageUrls = new ArrayList<URL>();

			for (HeaderItem item : items)
			{
				URL imageUrl = item.getImageUrl(targetWidth);
				if (imageUrl != null)
				{
					imageUrls.add(imageUrl);
				}
			}
		}

		return imageUrls;
	}
}
