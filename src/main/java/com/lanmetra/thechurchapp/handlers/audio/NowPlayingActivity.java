package com.lanmetra.thechurchapp.handlers.audio;

import android.content.Intent;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The now playing screen. AudioHandler brings an open one to the front, which then shows the
 * new handler.
 */
public class NowPlayingActivity extends FullscreenFragmentActivity
{
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Later getIntent calls see the new handler, not the launching one.
		setIntent(intent);

		handler = (NavigationHandler)intent.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
		handler.loadData();
		displayFragment(handler.getFragment());
	}
}
