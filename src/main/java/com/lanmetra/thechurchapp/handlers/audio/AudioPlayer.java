/*
 * Keeps one player for the whole process and turns a list of AudioTrack items into playback, using
 * one MediaPlayer at a time. setPlaylist builds a play order, and startPlaylistAtPosition, next or
 * previous picks an entry. startTrack then swaps in the AudioLibrary copy of that track, builds a
 * fresh MediaPlayer and prepares it asynchronously, and onPrepared seeks a downloaded track and
 * starts it. Every state change goes through setPlayerState to the static listener list. A
 * self-posting Runnable reports the position once a second for as long as the state stays Started.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.SharingData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's one audio player. It plays a playlist through Android's MediaPlayer, in order or
 * shuffled, resumes downloaded tracks where listening stopped, reports plays for analytics and
 * tells its listeners about every change. It runs on the main thread.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener
{
	private static final String TAG = "AudioPlayer";
	private static final String PREFERENCES_NAME = "AudioPlayer";
	private static final String KEY_SHUFFLE = "shuffle";

	/** Positions are reported once a second while playing. */
	private static final int POSITION_INTERVAL_MS = 1000;

	/** "Previous" past this point restarts the track instead. */
	private static final int RESTART_THRESHOLD_MS = 3000;

	public interface AudioPlayerChangedListener
	{
		void onBufferedChanged(int current);

		void onLocalAudioTrackDeleted(AudioTrack track, AudioPlayer player);

		void onPlaybackComplete(AudioTrack track);

		void onPlayerStateChanged(PlayerState playerState);

		void onPositionChanged(AudioTrack audioTrack, int duration, int position);

		void onSeekComplete(AudioPlayer audioPlayer);
	}

	private static AudioPlayer instance = null;
	/**
	 * Static, so listeners registered before getInstance is first called still hear the player;
	 * addAudioPlayerChangedListener refuses duplicates.
	 */
	private static final List<AudioPlayerChangedListener> listeners = new ArrayList<AudioPlayerChangedListener>();

	/**
	 * Bound to the main looper, so position reports run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer mediaPlayer = null;
	private PlayerState playerState = PlayerState.Idle;
	private List<AudioTrack> playlist = new ArrayList<AudioTrack>();
	/** Playlist indexes in playing order. */
	private List<Integer> playOrder = new ArrayList<Integer>();
	/**
	 * Index into playOrder, not into playlist. It is -1 until a playlist is started, which makes
	 * hasNext false and updatePlaylistShuffle a no-op.
	 */
	private int orderPosition = -1;
	private AudioTrack currentTrack = null;
	private SharingData sharingData = null;
	private PlayTrackingData trackingData = null;

	private final Runnable positionUpdate = new Runnable()
	{
		@Override
		public void run()
		{
			// The runnable reposts itself only while Started, so a pause, completion or error that
			// changes the state ends the loop.
			if (playerState == PlayerState.Started)
			{
				int position = getCurrentPosition();
				// Only library tracks keep a position; here it is held in memory, and it is
				// written to storage only by saveProgress or completion.
				if (AudioLibrary.contains(currentTrack))
					currentTrack.lastPlayedPosition = position;
				trackingData.trackPlayPosition(position);

				for (AudioPlayerChangedListener listener : copyListeners())
					listener.onPositionChanged(currentTrack, getDuration(), position);

				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	private AudioPlayer() {}

	/**
	 * Created lazily with no synchronization, so it relies on all callers being on the main
	 * thread.
	 */
	public static AudioPlayer getInstance()
	{
		if (instance == null)
			instance = new AudioPlayer();
		return instance;
	}

	/**
	 * Pauses the player if one exists.
	 */
	public static void pause()
	{
		// Does not create a player, so pausing before any playback has ever happened does nothing.
		if (instance != null)
			instance.pausePlayback();
	}

	public static void addAudioPlayerChangedListener(AudioPlayerChangedListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static void removeAudioPlayerChangedListener(AudioPlayerChangedListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Callbacks iterate over a copy, so a listener may add or remove itself inside a callback
	 * without a ConcurrentModificationException.
	 */
	private static List<AudioPlayerChangedListener> copyListeners()
	{
		return new ArrayList<AudioPlayerChangedListener>(listeners);
	}

	private static SharedPreferences getPreferences()
	{
		return TheChurchApp.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	// PLAYLIST
	// ================================================================================

	/**
	 * Plays the one track; when it is the current track already, playback just goes on.
	 */
	public void play(AudioTrack track, SharingData sharingData)
	{
		// A track counts as the current one when matches finds the same sap id or url, not only
		// when it is the same object. In Started or Preparing, resumePlayback does nothing, so
		// only a paused track is actually resumed and a second tap during loading does not restart
		// it.
		if (track.matches(currentTrack)
				&& (playerState == PlayerState.Started || playerState == PlayerState.Paused || playerState == PlayerState.Preparing))
		{
			this.sharingData = sharingData;
			resumePlayback();
			return;
		}

		// Any other track replaces the playlist with a list of one, so hasNext is false
		// afterwards.
		setPlaylist(Collections.singletonList(track));
		startPlaylistAtPosition(0, sharingData);
	}

	public void setPlaylist(List<AudioTrack> playlist)
	{
		// The list is copied so later changes by the caller cannot shift the indexes in playOrder;
		// a null list gives an empty playlist.
		this.playlist = playlist != null ? new ArrayList<AudioTrack>(playlist) : new ArrayList<AudioTrack>();
		this.playOrder = new ArrayList<Integer>();
		for (int i = 0; i < this.playlist.size(); i++)
			this.playOrder.add(i);
		// This does not stop the current track. Until startPlaylistAtPosition runs, next does
		// nothing and previous only rewinds.
		this.orderPosition = -1;
	}

	/**
	 * Starts the playlist at the position, which is brought into range.
	 */
	public void startPlaylistAtPosition(int position, SharingData sharingData)
	{
		this.sharingData = sharingData;
		if (playlist.isEmpty())
			return;

		// Clamped: in a 3-track playlist, -5 starts track 0 and 7 starts track 2. The playlist
		// index is also used as the order index, which matches the identity order that setPlaylist
		// builds.
		position = Math.max(0, Math.min(position, playlist.size() - 1));
		orderPosition = position;

		startTrack(playlist.get(position));
	}

	/**
	 * Orders the rest of the playlist after the current track: shuffled when shuffle is on, else in
	 * playlist order.
	 */
	public void updatePlaylistShuffle()
	{
		if (playlist.isEmpty() || orderPosition < 0)
			return;

		// The playing track keeps its place. With shuffle on, it moves to the front and the rest
		// are shuffled after it, so next never repeats it. With shuffle off, the order goes back
		// to 0..n-1 and the position becomes its playlist index. Example: 4 tracks playing index 2
		// with shuffle on gives an order like [2, 0, 3, 1] at position 0; turning shuffle off
		// gives [0, 1, 2, 3] at position 2.
		int currentIndex = playOrder.get(orderPosition);
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < playlist.size(); i++)
			order.add(i);

		if (isShuffle())
		{
			// Integer.valueOf makes remove drop the value, not the element at that index.
			order.remove(Integer.valueOf(currentIndex));
			Collections.shuffle(order);
			order.add(0, currentIndex);
			orderPosition = 0;
		}
		else
			orderPosition = currentIndex;

		playOrder = order;
	}

	public boolean isShuffle()
	{
		return getPreferences().getBoolean(KEY_SHUFFLE, false);
	}

	public void setShuffle(boolean shuffle)
	{
		// apply updates the in-memory preferences at once, so isShuffle already reads the new
		// value when updatePlaylistShuffle runs.
		getPreferences().edit().putBoolean(KEY_SHUFFLE, shuffle).apply();
		updatePlaylistShuffle();
	}

	public boolean hasNext()
	{
		// Example: with 3 entries at position 1, position 2 exists, so this is true; at position 2
		// it is false.
		return orderPosition >= 0 && orderPosition + 1 < playOrder.size();
	}

	public void next()
	{
		if (hasNext())
		{
			orderPosition++;
			startTrack(playlist.get(playOrder.get(orderPosition)));
		}
	}

	public void previous()
	{
		// Within the first 3000 ms and with an earlier entry, previous steps back; otherwise it
		// rewinds the current track. At 5000 ms the track restarts, and the first entry always
		// restarts. Before preparing, the position reads 0, so previous steps back.
		if (orderPosition > 0 && getCurrentPosition() <= RESTART_THRESHOLD_MS)
		{
			orderPosition--;
			startTrack(playlist.get(playOrder.get(orderPosition)));
		}
		else
			seekTo(0);
	}

	// PLAYBACK
	// ================================================================================

	private void startTrack(AudioTrack track)
	{
		// Releasing first saves the old track's position while its state is still Started or
		// Paused.
		releasePlayer();

		// The library's copy carries the downloaded file and the listening position.
		currentTrack = AudioLibrary.getAudioTrack(track);
		// Each track gets a fresh tracking object, so events are never reported against the
		// previous track.
		trackingData = new PlayTrackingData(currentTrack);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);

		try
		{
			// The source is a local file path for a finished download, else the remote url. If
			// setDataSource fails, the state is Error and the unprepared MediaPlayer stays held
			// until the next startTrack releases it.
			mediaPlayer.setDataSource(currentTrack.getPlaybackSource());
			mediaPlayer.prepareAsync();
			// Preparing is announced only after prepareAsync returns; onPrepared arrives later.
			setPlayerState(PlayerState.Preparing);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Unable to play " + currentTrack.getPlaybackSource() + ": " + e);
			setPlayerState(PlayerState.Error);
		}
	}

	/**
	 * Keeps the listening position of a downloaded track, then lets the MediaPlayer go.
	 */
	private void releasePlayer()
	{
		// Removed first, so no position report runs against a released player.
		handler.removeCallbacks(positionUpdate);
		if (mediaPlayer != null)
		{
			// Must come before release, because saveProgress reads the position from the live
			// player.
			saveProgress();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Only while playing or paused; a finished track keeps the 0 that onCompletion set.
	 */
	private void saveProgress()
	{
		if (currentTrack != null && AudioLibrary.contains(currentTrack) && mediaPlayer != null
				&& (playerState == PlayerState.Started || playerState == PlayerState.Paused))
		{
			currentTrack.lastPlayedPosition = getCurrentPosition();
			AudioLibrary.save();
		}
	}

	private boolean isPrepared()
	{
		// These are the states in which MediaPlayer accepts getCurrentPosition, getDuration and
		// seekTo. Idle, Preparing, Error and Stopped are left out so those calls are never made in
		// states the player rejects.
		return mediaPlayer != null && (playerState == PlayerState.Prepared || playerState == PlayerState.Started
				|| playerState == PlayerState.Paused || playerState == PlayerState.Completed);
	}

	private void setPlayerState(PlayerState playerState)
	{
		this.playerState = playerState;
		for (AudioPlayerChangedListener listener : copyListeners())
			listener.onPlayerStateChanged(playerState);
	}

	public void pausePlayback()
	{
		// Only a Started player pauses. The position is saved and the pause event is recorded with
		// that same position before listeners hear Paused.
		if (mediaPlayer != null && playerState == PlayerState.Started)
		{
			mediaPlayer.pause();
			handler.removeCallbacks(positionUpdate);
			saveProgress();
			trackingData.trackEvent(PlayTrackingData.EVENT_PAUSE, getCurrentPosition());
			setPlayerState(PlayerState.Paused);
		}
	}

	/**
	 * Goes on after a pause or the end, or starts the current track again after an error or stop.
	 */
	public void resumePlayback()
	{
		// From Completed, which is where a finished last track stays because next had nothing,
		// start plays the same track again from its beginning.
		if (mediaPlayer != null && (playerState == PlayerState.Paused || playerState == PlayerState.Completed))
		{
			mediaPlayer.start();
			trackingData.trackEvent(PlayTrackingData.EVENT_PLAY, getCurrentPosition());
			setPlayerState(PlayerState.Started);
			handler.post(positionUpdate);
		}
		else if (currentTrack != null && (playerState == PlayerState.Error || playerState == PlayerState.Stopped))
		{
			// Error and Stopped leave no usable player, so the track is built again with a new
			// MediaPlayer.
			startTrack(currentTrack);
		}
	}

	public void playPause()
	{
		// Preparing does not count as playing, so a tap while loading reaches resumePlayback,
		// which does nothing in that state.
		if (isPlaying())
			pausePlayback();
		else
			resumePlayback();
	}

	public void seekTo(int position)
	{
		if (isPrepared())
			mediaPlayer.seekTo(position);
	}

	public boolean isPlaying()
	{
		return playerState == PlayerState.Started;
	}

	public PlayerState getPlayerState()
	{
		return playerState;
	}

	public AudioTrack getCurrentAudioTrack()
	{
		return currentTrack;
	}

	public SharingData getSharingData()
	{
		return sharingData;
	}

	/**
	 * Milliseconds played of the current track.
	 */
	public int getCurrentPosition()
	{
		return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * Milliseconds, from the player once prepared, else from the feed.
	 */
	public int getDuration()
	{
		if (isPrepared())
			return mediaPlayer.getDuration();
		// The feed duration is in seconds, so a value of 245 gives 245000 ms before the player is
		// ready.
		return currentTrack != null ? (int) currentTrack.duration * 1000 : 0;
	}

	/**
	 * Opens the now playing screen.
	 */
	public void show(Context context)
	{
		AudioHandler.createHandlerForLoadedAudio().navigate(context);
	}

	/**
	 * Called by AudioLibrary once a downloaded track and its file are gone; playing it stops.
	 */
	void onLocalAudioTrackDeleted(AudioTrack track)
	{
		// Compared by identity with the object that AudioLibrary.getAudioTrack handed to
		// startTrack. No position is saved because the file is gone; Stopped lets resumePlayback
		// rebuild the track later.
		if (track == currentTrack && mediaPlayer != null)
		{
			handler.removeCallbacks(positionUpdate);
			mediaPlayer.release();
			mediaPlayer = null;
			setPlayerState(PlayerState.Stopped);
		}

		// Listeners hear about every deletion, including tracks that are not playing.
		for (AudioPlayerChangedListener listener : copyListeners())
			listener.onLocalAudioTrackDeleted(track, this);
	}

	// MEDIA PLAYER CALLBACKS
	// ================================================================================

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from an older, already released player fail this identity check and are
		// ignored.
		if (mp != mediaPlayer)
			return;

		setPlayerState(PlayerState.Prepared);

		// played is set here, so isNew turns false once a downloaded track starts, even if it is
		// stopped at once.
		if (currentTrack.isDownloadComplete())
		{
			currentTrack.played = true;
			// A downloaded track goes on where listening stopped.
			if (currentTrack.lastPlayedPosition > 0 && currentTrack.lastPlayedPosition < mp.getDuration())
				mp.seekTo(currentTrack.lastPlayedPosition);
			// Persists the played flag.
			AudioLibrary.save();
		}

		mp.start();
		trackingData.trackEvent(PlayTrackingData.EVENT_PLAY, getCurrentPosition());
		setPlayerState(PlayerState.Started);
		handler.post(positionUpdate);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Same check against a stale player as in onPrepared.
		if (mp != mediaPlayer)
			return;

		handler.removeCallbacks(positionUpdate);
		// Kept because next replaces currentTrack before the listeners could read it.
		AudioTrack finished = currentTrack;
		if (AudioLibrary.contains(finished))
		{
			// A finished track starts from 0 next time; saveProgress will not overwrite this,
			// because the state is then Completed.
			finished.lastPlayedPosition = 0;
			AudioLibrary.save();
		}

		// Completed is announced before next. If there is a next entry, Preparing follows at once;
		// otherwise the state stays Completed.
		setPlayerState(PlayerState.Completed);
		for (AudioPlayerChangedListener listener : copyListeners())
			listener.onPlaybackComplete(finished);

		next();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Errors from a released older player are still swallowed but change nothing.
		if (mp == mediaPlayer)
		{
			Log.e(TAG, String.format("Playback error %d/%d", what, extra));
			handler.removeCallbacks(positionUpdate);
			setPlayerState(PlayerState.Error);
		}
		// Handled, so onCompletion is not called as well.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// percent runs from 0 to 100 and is passed on unchanged.
		for (AudioPlayerChangedListener listener : copyListeners())
			listener.onBufferedChanged(percent);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		for (AudioPlayerChangedListener listener : copyListeners())
			listener.onSeekComplete(this);
	}
}
