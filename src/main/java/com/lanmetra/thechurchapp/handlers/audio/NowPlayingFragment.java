/*
 * Builds the now playing screen from the theme palette and keeps it in step with the single
 * AudioPlayer. onCreateView colors the toolbar, tabs and controls and wires the buttons, the
 * shuffle toggle and the seek bar to the player. onViewCreated adds the downloads child fragment
 * or reuses it. While resumed, the fragment is a player listener. State, completion and deletion
 * events rebind everything through bindTrack, while position and seek events only move the seek
 * bar and time labels through updatePosition. Tab changes swap the two containers via showPage.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TCAShareActionProvider;

/**
 * The now playing screen: the player's current track with its controls on one tab, and the
 * downloaded tracks (NowPlayingDownloadsFragment) on the other.
 */
public class NowPlayingFragment extends HandlerFragment implements AudioPlayer.AudioPlayerChangedListener
{
	/**
	 * Tab indexes in the order setupToolbar adds the tabs.
	 */
	private static final int TAB_PLAYER = 0;
	private static final int TAB_DOWNLOADS = 1;

	private NowPlayingDownloadsFragment downloadsFragment = null;
	private TabLayout tabs = null;
	/** Set while the user drags the seek bar, so position reports do not move it. */
	private boolean isSeeking = false;

	/**
	 * Public no-argument constructor so the system can re-create the fragment.
	 */
	public NowPlayingFragment()
	{
		super();
	}

	/**
	 * The lint check is silenced because a fragment re-created by the system goes through the
	 * no-argument constructor and does not get this handler.
	 */
	@SuppressLint("ValidFragment")
	public NowPlayingFragment(AudioHandler handler)
	{
		super(handler);
	}

	/**
	 * Not cached; every call asks for the shared instance.
	 */
	private AudioPlayer getPlayer()
	{
		return AudioPlayer.getInstance();
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.now_playing;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The setup steps below look up views, so they must run after super has built the view.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		ColorPalette palette = AppInstance.getThemePalette();
		setBackgroundColor(ColorUtils.parseColor(palette.primary));
		setupToolbar(palette);
		setupControls(palette);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The downloads grid is a child fragment; a kept one is reused.
		Fragment existing = getChildFragmentManager().findFragmentById(R.id.nowplaying_downloads_container);
		// After re-creation, the child fragment manager has already restored the grid, so adding a
		// new one would stack a second grid.
		if (existing instanceof NowPlayingDownloadsFragment)
		{
			downloadsFragment = (NowPlayingDownloadsFragment) existing;
		}
		else
		{
			downloadsFragment = new NowPlayingDownloadsFragment();
			getChildFragmentManager().beginTransaction().add(R.id.nowplaying_downloads_container, downloadsFragment).commit();
		}
	}

	private void setupToolbar(ColorPalette palette)
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.nowplaying_toolbar);
		toolbar.setBackgroundColor(ColorUtils.parseColor(palette.block));
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.setNavigationContentDescription(R.string.now_playing_close);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().finish();
			}
		});
		// Tints the icon that setNavigationIcon just set, so it is not null here.
		toolbar.getNavigationIcon().setColorFilter(ColorUtils.parseColor(palette.blockAccent), PorterDuff.Mode.SRC_IN);

		tabs = (TabLayout) findViewById(R.id.nowplaying_tabs);
		tabs.addTab(tabs.newTab().setText(R.string.now_playing_tab_player));
		tabs.addTab(tabs.newTab().setText(R.string.now_playing_tab_downloads));
		int accent = ColorUtils.parseColor(palette.blockAccent);
		// Unselected tabs show the accent at 60% alpha, the selected one at full strength.
		tabs.setTabTextColors(ColorUtils.withAlpha(accent, 0.6f), accent);
		tabs.setSelectedTabIndicatorColor(ColorUtils.parseColor(palette.primaryAccent));
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				showPage(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});
	}

	private void setupControls(ColorPalette palette)
	{
		findViewById(R.id.nowplaying_playpause).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getPlayer().playPause();
			}
		});
		findViewById(R.id.nowplaying_previous).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getPlayer().previous();
			}
		});
		findViewById(R.id.nowplaying_next).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getPlayer().next();
			}
		});

		ToggleButton shuffle = (ToggleButton) findViewById(R.id.nowplaying_shuffle);
		// Checked before the listener is attached, so showing the saved value does not call
		// setShuffle and reshuffle the order.
		shuffle.setChecked(getPlayer().isShuffle());
		shuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				getPlayer().setShuffle(isChecked);
			}
		});

		SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only drags update the label here; progress set by updatePosition writes the
				// label itself.
				if (fromUser)
					ViewUtils.setText(contentRootView, R.id.nowplaying_position, FormatUtil.formatDuration(progress, true), false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				isSeeking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				isSeeking = false;
				// The seek happens only on release. If the player is not prepared, seekTo does
				// nothing, and the next position report moves the bar back.
				getPlayer().seekTo(seekBar.getProgress());
			}
		});

		ViewUtils.applyColor(contentRootView, R.id.nowplaying_title, palette.primaryAccent);
		ViewUtils.applyColor(contentRootView, R.id.nowplaying_subtitle, palette.secondaryAccent);
		ViewUtils.applyColor(contentRootView, R.id.nowplaying_position, palette.secondaryAccent);
		ViewUtils.applyColor(contentRootView, R.id.nowplaying_duration, palette.secondaryAccent);
	}

	/**
	 * Shows the player or the downloads, and tells the downloads page whether it is active.
	 */
	private void showPage(int page)
	{
		// Only one container is visible at a time.
		ViewUtils.setVisible(findViewById(R.id.nowplaying_player), page == TAB_PLAYER);
		ViewUtils.setVisible(findViewById(R.id.nowplaying_downloads_container), page == TAB_DOWNLOADS);

		// The grid's own view comes a moment after the player's.
		if (downloadsFragment.getView() != null)
			downloadsFragment.notifyActive(page == TAB_DOWNLOADS);
	}

	/**
	 * Shows the current track, or that nothing plays, with its art and share menu.
	 */
	private void bindTrack()
	{
		AudioPlayer player = getPlayer();
		AudioTrack track = player.getCurrentAudioTrack();

		// With no current track, the title reads the "nothing playing" text.
		ViewUtils.setText(contentRootView, R.id.nowplaying_title, track != null ? track.title : getString(R.string.now_playing_nothing), false);
		ViewUtils.setText(contentRootView, R.id.nowplaying_subtitle, track != null ? track.getSubtitle() : null, true);

		ImageView albumArt = (ImageView) findViewById(R.id.nowplaying_albumart);
		String imageUrl = track != null ? track.getAlbumArtSource() : null;
		// With no art, the tag is cleared too, so a later url is not mistaken for one already
		// loaded.
		if (imageUrl == null)
		{
			albumArt.setImageBitmap(null);
			albumArt.setTag(null);
			albumArt.setBackgroundColor(ColorUtils.parseColor(AppInstance.getThemePalette().block));
		}
		else if (!ImageLoader.isViewTagged(albumArt, imageUrl))
		{
			// bindTrack runs on every state change. The tag check above skips reloading the same
			// url, and clearing here keeps the old art from showing while new art loads.
			albumArt.setImageBitmap(null);
			ImageLoader.loadImage(albumArt, imageUrl, true);
		}

		boolean hasTrack = track != null;
		findViewById(R.id.nowplaying_playpause).setEnabled(hasTrack);
		findViewById(R.id.nowplaying_previous).setEnabled(hasTrack);
		// Next is enabled only when the play order has a following entry; previous can always
		// rewind.
		findViewById(R.id.nowplaying_next).setEnabled(player.hasNext());
		findViewById(R.id.nowplaying_seekbar).setEnabled(hasTrack);

		Toolbar toolbar = (Toolbar) findViewById(R.id.nowplaying_toolbar);
		// Cleared first, because bindTrack runs again and again and share items would otherwise
		// pile up.
		toolbar.getMenu().clear();
		TCAShareActionProvider.setup(getActivity(), toolbar.getMenu(), player.getSharingData(), null);

		((ImageButton) findViewById(R.id.nowplaying_playpause)).setImageResource(player.getPlayerState() == PlayerState.Started ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		// Position labels are refreshed from the player, since this may run before any position
		// report.
		updatePosition(player.getDuration(), player.getCurrentPosition());
	}

	private void updatePosition(int duration, int position)
	{
		// While dragging, reports are dropped so the thumb stays under the finger.
		if (isSeeking)
			return;

		SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seekbar);
		// Clamped to 0 because MediaPlayer may report -1 when a length is unknown.
		seekBar.setMax(Math.max(duration, 0));
		seekBar.setProgress(Math.max(position, 0));
		ViewUtils.setText(contentRootView, R.id.nowplaying_position, FormatUtil.formatDuration(Math.max(position, 0), true), false);
		// The duration label is left empty while the length is 0 or unknown.
		ViewUtils.setText(contentRootView, R.id.nowplaying_duration, duration > 0 ? FormatUtil.formatDuration(duration, true) : null, false);
	}

	@Override
	public void initializeContent()
	{
		bindTrack();

		// A handler opened for the downloads starts on that tab, once.
		AudioHandler audioHandler = (AudioHandler) handler;
		// The flag is cleared so a later initializeContent does not force the downloads tab again.
		if (audioHandler.navigateToDownloads)
		{
			audioHandler.navigateToDownloads = false;
			tabs.getTabAt(TAB_DOWNLOADS).select();
		}
		// The tab listener was attached after the tabs were added, so the first selection never
		// called showPage; this call sets the starting page.
		showPage(tabs.getSelectedTabPosition());

		showContent();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registered and bound again on resume, so changes made while the screen was hidden
		// appear.
		AudioPlayer.addAudioPlayerChangedListener(this);
		bindTrack();
	}

	@Override
	public void onPause()
	{
		// Unregistered before super.onPause, so no callback reaches a paused screen.
		AudioPlayer.removeAudioPlayerChangedListener(this);
		super.onPause();
	}

	// AudioPlayerChangedListener
	// ================================================================================

	@Override
	public void onBufferedChanged(int current)
	{
		SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seekbar);
		// The buffer percent is scaled to the bar's maximum in milliseconds. With a maximum of
		// 200000 and 25%, the secondary progress is 50000.
		seekBar.setSecondaryProgress(seekBar.getMax() * current / 100);
	}

	@Override
	public void onLocalAudioTrackDeleted(AudioTrack track, AudioPlayer player)
	{
		bindTrack();
	}

	@Override
	public void onPlaybackComplete(AudioTrack track)
	{
		bindTrack();
	}

	@Override
	public void onPlayerStateChanged(PlayerState playerState)
	{
		// A new track announces itself by preparing, so the whole track is bound again.
		bindTrack();
	}

	@Override
	public void onPositionChanged(AudioTrack audioTrack, int duration, int position)
	{
		updatePosition(duration, position);
	}

	@Override
	public void onSeekComplete(AudioPlayer audioPlayer)
	{
		// The seek event carries no position, so both values are read again from the player.
		updatePosition(audioPlayer.getDuration(), audioPlayer.getCurrentPosition());
	}
}
