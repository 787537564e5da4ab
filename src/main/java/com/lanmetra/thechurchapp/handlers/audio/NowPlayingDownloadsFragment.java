/*
 * Shows the audio library as a grid through NowPlayingDownloadsAdapter and plays a track when it
 * is clicked, or toggles its selection while edit mode is active. The fragment listens to
 * AudioLibrary from onCreateView and to AudioPlayer from onResume, and removes both listeners in
 * onDestroyView. It refreshes the grid on library changes, track updates, playback completion, the
 * Prepared player state and position changes of fully downloaded tracks. An empty-library
 * background is shown whenever there are no tracks.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;

import java.util.List;

public class NowPlayingDownloadsFragment extends GridFragment implements AudioLibrary.AudioLibraryListener, AudioPlayer.AudioPlayerChangedListener
{
	public static final String TAG = "NowPlayingDownloadsFragment";
	/**
	 * Created in setupTableRowAdapter during onCreateView; only onTrackUpdated checks it for null.
	 */
	private NowPlayingDownloadsAdapter adapter;

    public NowPlayingDownloadsFragment() { super(); }

	@SuppressLint("ValidFragment")
	public NowPlayingDownloadsFragment(NavigationHandler navigationHandler) { super(navigationHandler); }
	
	@Override
	protected void ensureHeaderViews()
	{
		// Adds the spacer only once, so calling initializeContent again does not stack headers;
		// the header is passed as not selectable.
		if (getListView().getHeaderViewsCount() <= 0)
		{
			// Add an empty header view
			View header  = new View(getActivity());
			getListView().addHeaderView(header, null, false);
		}
	}
	
	@Override
	public int getBackgroundResourceId()
	{
		return R.color.transparent; 
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.now_playing_downloads_grid;
	}

	@Override
	public void initializeContent()
	{
		// The header is added before the adapter is set.
		ensureHeaderViews();
		setupTableRowAdapter();
		showContent();
	}
	
	public void notifyActive(boolean isActive)
	{
		if (!isActive)
		{
			// Leaving the page cancels any selection and restores the toolbar.
			adapter.endEditMode();
		}
	}

	@Override
	public void onBufferedChanged(int current) {}

	@Override
	public void onClick(View v)
	{
		// Toggle selected state if in edit mode
		if (adapter.isEditMode())
		{
			// While selecting, a tap toggles the track instead of playing it.
			adapter.toggleSelection(v);
		}
		else if(super.canClickItem(v))
		{
			AudioTrack track = (AudioTrack)v.getTag();

			if (track != null)
			{
				// The track's saved sharing data goes to the player with it.
				AudioPlayer.getInstance().play(track, AudioLibrary.getSavedSharingData(AudioLibrary.getSharingDataKey(track)));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		initializeContent();
		AudioLibrary.addListener(this);
		
		return view;
	}

	@Override
	public void onDestroyView()
	{
		AudioLibrary.removeListener(this);
		AudioPlayer.removeAudioPlayerChangedListener(this);
		super.onDestroyView();
	}

	@Override
	public void onLibraryChanged()
	{
	    // Fades the empty-library background in or out before the grid refreshes.
	    ViewUtils.setVisibleAnimated(findViewById(R.id.downloads_background), AudioLibrary.getAudioTracks().size() == 0, getActivity());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLocalAudioTrackDeleted(AudioTrack track, AudioPlayer player) {}

	@Override
	public void onPlaybackComplete(AudioTrack track)
	{
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPlayerStateChanged(PlayerState playerState)
	{
		if (playerState == PlayerState.Prepared)
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPositionChanged(AudioTrack audioTrack, int duration, int position)
	{
		// Only update for downloaded tracks, which show a listen bar
		if(audioTrack != null && audioTrack.isDownloadComplete())
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The player listener is added on resume but removed only in onDestroyView; the player
		// ignores a listener it already holds.
		AudioPlayer.addAudioPlayerChangedListener(this);
	}

	@Override
	public void onSeekComplete(AudioPlayer audioPlayer) {}

	@Override
	public void onTrackUpdated(AudioTrack track)
	{
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void setupTableRowAdapter()
	{
		List<AudioTrack> tracks = AudioLibrary.getAudioTracks();

		// Logs the track count used for the new adapter.
		Log.d(TAG, "Setting up adapter with " + tracks.size() + "tracks");

		ListDisplayOptions options = new ListDisplayOptions();

		// Always use the grid style
		options.style = DisplayOptions.Style.Grid;
		
		// Limit the item width
		options.itemOptions.maxWidth = 220f;
		
		// Re-validate after changing the options
		options.validate();
		
		// The fragment is the click listener, so taps on grid cells arrive in onClick above.
		adapter = new NowPlayingDownloadsAdapter(getActivity(), getListView(), this, options, AppComponentFactory.create(this), tracks);
		setListAdapter(adapter);

		// Set without animation when the grid is first built; onLibraryChanged animates later
		// changes.
		ViewUtils.setVisible(findViewById(R.id.downloads_background), AudioLibrary.getAudioTracks().size() == 0);
	}
}
