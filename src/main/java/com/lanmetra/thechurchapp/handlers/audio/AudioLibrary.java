package com.lanmetra.thechurchapp.handlers.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.download.Downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The downloaded audio tracks: downloads them into the app's files, keeps their state and sharing
 * data in preferences, and tells listeners when the list or a track changes. All calls and
 * callbacks happen on the main thread, where Downloader also reports.
 */
public class AudioLibrary implements Downloader.DownloadListener
{
	private static final String TAG = "AudioLibrary";
	private static final String PREFERENCES_NAME = "AudioLibrary";
	private static final String KEY_TRACKS = "tracks";
	private static final String KEY_SHARING_PREFIX = "sharing.";
	private static final String DOWNLOAD_DIRECTORY = "audio";

	public interface AudioLibraryListener
	{
		void onLibraryChanged();

		void onTrackUpdated(AudioTrack track);
	}

	/**
	 * Download of a track's album art, which follows the audio download.
	 */
	private static class AlbumArtDownload
	{
		final AudioTrack track;

		AlbumArtDownload(AudioTrack track)
		{
			this.track = track;
		}
	}

	/**
	 * The single instance is the listener handed to Downloader for every download.
	 */
	private static final AudioLibrary instance = new AudioLibrary();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	/** The one list of tracks; adapters hold it directly, so it is only ever changed in place. */
	private static final List<AudioTrack> tracks = new ArrayList<AudioTrack>();
	private static boolean loaded = false;
	private static boolean downloadsChecked = false;
	/**
	 * Listeners are held until removed, so each one added must be removed again.
	 */
	private static final List<AudioLibraryListener> listeners = new ArrayList<AudioLibraryListener>();

	private AudioLibrary() {}

	public static void addListener(AudioLibraryListener listener)
	{
		listeners.add(listener);
	}

	public static void removeListener(AudioLibraryListener listener)
	{
		listeners.remove(listener);
	}

	private static SharedPreferences getPreferences()
	{
		return TheChurchApp.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static File getDownloadDirectory()
	{
		File directory = new File(TheChurchApp.getAppContext().getFilesDir(), DOWNLOAD_DIRECTORY);
		if (!directory.exists())
			directory.mkdirs();
		return directory;
	}

	private static void ensureLoaded()
	{
		if (!loaded)
		{
			// Set before reading, so a list that cannot be read is tried only once and the library
			// starts empty.
			loaded = true;
			String json = getPreferences().getString(KEY_TRACKS, null);
			if (json != null)
			{
				try
				{
					List<AudioTrack> saved = gson.fromJson(json, new TypeToken<List<AudioTrack>>() {}.getType());
					if (saved != null)
						tracks.addAll(saved);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Unable to read the saved tracks: " + e);
				}
			}
		}
	}

	static void save()
	{
		// The whole list is written on each change. apply writes in the background.
		getPreferences().edit().putString(KEY_TRACKS, gson.toJson(tracks)).apply();
	}

	private static void notifyLibraryChanged()
	{
		// A copy is iterated, so a listener may add or remove listeners while it is being told.
		for (AudioLibraryListener listener : new ArrayList<AudioLibraryListener>(listeners))
			listener.onLibraryChanged();
	}

	private static void notifyTrackUpdated(AudioTrack track)
	{
		for (AudioLibraryListener listener : new ArrayList<AudioLibraryListener>(listeners))
			listener.onTrackUpdated(track);
	}

	public static List<AudioTrack> getAudioTracks()
	{
		ensureLoaded();
		return tracks;
	}

	/**
	 * The library's own copy of the track, which carries the current download state, or the given
	 * track when the library does not hold it.
	 */
	public static AudioTrack getAudioTrack(AudioTrack track)
	{
		for (AudioTrack libraryTrack : getAudioTracks())
		{
			// Compared by matches, whereas contains compares by equals.
			if (libraryTrack.matches(track))
				return libraryTrack;
		}
		return track;
	}

	static boolean contains(AudioTrack track)
	{
		// Once a track is removed or purged it no longer counts, which makes late download
		// callbacks do nothing.
		return getAudioTracks().contains(track);
	}

	/**
	 * The sap id, else the audio url.
	 */
	public static String getSharingDataKey(AudioTrack track)
	{
		return StringUtils.isNotEmpty(track.getSapId()) ? track.getSapId() : track.getAudioUrlString();
	}

	public static SharingData getSavedSharingData(String key)
	{
		String xml = getPreferences().getString(KEY_SHARING_PREFIX + key, null);
		return xml != null ? SharingData.parseSharingData(xml) : null;
	}

	/**
	 * Adds a track the library does not hold yet and starts its download. The sharing data is kept
	 * for the downloads screen.
	 */
	public static void downloadTrack(AudioTrack track, SharingData sharingData)
	{
		// Duplicates are not checked; the caller must pass a track not yet held.
		getAudioTracks().add(track);

		// Sharing data with no content is not stored, so getSavedSharingData returns null for that
		// track.
		if (sharingData != null && sharingData.hasContent())
			getPreferences().edit().putString(KEY_SHARING_PREFIX + getSharingDataKey(track), SharingData.toXml(sharingData)).apply();

		startDownload(track);
		notifyLibraryChanged();
	}

	private static void startDownload(AudioTrack track)
	{
		// Progress is reset and saved before downloading, so a run that ends early leaves PENDING
		// for the next start.
		track.downloadState = AudioTrack.DownloadState.DOWNLOAD_PENDING;
		track.downloadBytesComplete = 0;
		track.downloadTotalBytes = 0;
		track.downloadTimeRemaining = 0;
		save();

		// The track is the userdata that each callback uses to find it.
		Downloader.download(track.getAudioUrlString(), track, instance);
	}

	/**
	 * Drops the tracks marked DELETED, with their files and sharing data.
	 */
	public static void purgeDeletedTracks()
	{
		// One editor collects every removal and is applied once after the loop.
		SharedPreferences.Editor editor = getPreferences().edit();
		for (Iterator<AudioTrack> i = getAudioTracks().iterator(); i.hasNext(); )
		{
			AudioTrack track = i.next();
			if (track.downloadState == AudioTrack.DownloadState.DELETED)
			{
				// Removed through the iterator, because the list is changed in place during the
				// loop.
				i.remove();
				if (track.localFile != null)
					new File(track.localFile).delete();
				if (track.localAlbumArtFile != null)
					new File(track.localAlbumArtFile).delete();
				editor.remove(KEY_SHARING_PREFIX + getSharingDataKey(track));
				AudioPlayer.getInstance().onLocalAudioTrackDeleted(track);
			}
		}
		editor.apply();
		save();
		notifyLibraryChanged();
	}

	/**
	 * Run at start-up: drops finished downloads whose file is gone, and restarts the downloads that
	 * the last run left unfinished. Only the first call of a process does this, so downloads running
	 * already are not started twice.
	 */
	public static void checkAndMigrateAudioDownloads(Context context)
	{
		if (downloadsChecked)
			return;
		downloadsChecked = true;

		boolean changed = false;

		for (Iterator<AudioTrack> i = getAudioTracks().iterator(); i.hasNext(); )
		{
			AudioTrack track = i.next();

			// A complete track whose file is gone cannot play, so it is dropped, not downloaded
			// again.
			if (track.downloadState == AudioTrack.DownloadState.DOWNLOAD_COMPLETE
					&& (track.localFile == null || !new File(track.localFile).exists()))
			{
				Log.w(TAG, "Dropping a download whose file is gone: " + track.title);
				i.remove();
				getPreferences().edit().remove(KEY_SHARING_PREFIX + getSharingDataKey(track)).apply();
				changed = true;
			}
			else if (track.downloadState == AudioTrack.DownloadState.DOWNLOAD_PENDING
					|| track.downloadState == AudioTrack.DownloadState.DOWNLOAD_IN_PROGRESS)
			{
				// Restarting resets the track to PENDING. FAILED and DELETED tracks are left as
				// they are.
				startDownload(track);
				changed = true;
			}
		}

		if (changed)
		{
			save();
			notifyLibraryChanged();
		}
	}

	/**
	 * The file name keeps the url's extension, which the media player may need, e.g. ".mp3".
	 */
	private static File newFile(String url, String prefix)
	{
		String extension = "";
		String path = Uri.parse(url).getLastPathSegment();
		int dot = path != null ? path.lastIndexOf('.') : -1;
		// E.g. "sermon.mp3": dot at 6, length 10, 10 - 6 = 4, so ".mp3" is kept. "file.backup": 11
		// - 4 = 7, so no extension. This allows a dot plus up to four characters.
		if (dot >= 0 && path.length() - dot <= 5)
			extension = path.substring(dot);
		// The prefix keeps audio apart from album art, and the time in milliseconds tells
		// downloads apart.
		return new File(getDownloadDirectory(), prefix + System.currentTimeMillis() + extension);
	}

	/**
	 * Writes the bytes off the main thread, then finishes on it; a failed write reports false.
	 */
	private static void storeBytes(final byte[] data, final File file, final StoreCallback callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean stored;
				try
				{
					OutputStream out = new FileOutputStream(file);
					try
					{
						out.write(data);
					}
					finally
					{
						// Closed in finally, so a failed write does not leave the file open.
						out.close();
					}
					stored = true;
				}
				catch (IOException e)
				{
					Log.e(TAG, "Unable to write " + file + ": " + e);
					stored = false;
				}

				// A final copy, because the posted runnable can only read final locals.
				final boolean result = stored;
				// The result is handed back to the main thread, where the track list is changed.
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onStored(result);
					}
				});
			}
		}).start();
	}

	private interface StoreCallback
	{
		void onStored(boolean stored);
	}

	/** When each running download sent its first progress. */
	private final Map<AudioTrack, Long> downloadStartTimes = new HashMap<AudioTrack, Long>();

	@Override
	public boolean shouldBeginDownload(String url, String method, Object userdata)
	{
		return true;
	}

	@Override
	public void onProgressChanged(String url, Object userData, long bytesReceived, long totalBytes, long MD5Progress)
	{
		// Album art progress is ignored; only audio tracks show progress.
		if (!(userData instanceof AudioTrack))
			return;

		AudioTrack track = (AudioTrack) userData;
		if (!contains(track))
			return;

		// The first progress of a download starts its clock and marks it in progress.
		if (!downloadStartTimes.containsKey(track))
		{
			track.downloadState = AudioTrack.DownloadState.DOWNLOAD_IN_PROGRESS;
			downloadStartTimes.put(track, SystemClock.elapsedRealtime());
		}

		track.downloadBytesComplete = bytesReceived;
		track.downloadTotalBytes = totalBytes;

		// The rest takes as long as the part done so far took per byte.
		long elapsed = SystemClock.elapsedRealtime() - downloadStartTimes.get(track);
		// E.g. 20 s for 2 MB of 10 MB: 20 s × 8 / 2 = 80 s left. No bytes yet, an unknown total,
		// or a reached total gives 0.
		track.downloadTimeRemaining = bytesReceived > 0 && totalBytes > bytesReceived
				? (long) (elapsed * ((double) (totalBytes - bytesReceived) / bytesReceived)) : 0;

		notifyTrackUpdated(track);
	}

	@Override
	public void onDownloadComplete(byte[] data, String url, String md5, Object userdata)
	{
		// Album art carries an AlbumArtDownload; any other userdata is taken to be an audio track.
		if (userdata instanceof AlbumArtDownload)
			storeAlbumArt(((AlbumArtDownload) userdata).track, data);
		else
			storeAudio((AudioTrack) userdata, data);
	}

	private void storeAudio(final AudioTrack track, byte[] data)
	{
		// The clock is dropped first, even for a track deleted meanwhile.
		downloadStartTimes.remove(track);
		// A track deleted while it was downloading is not stored.
		if (!contains(track))
			return;

		final File file = newFile(track.getAudioUrlString(), "track_");
		storeBytes(data, file, new StoreCallback()
		{
			@Override
			public void onStored(boolean stored)
			{
				// The track may have been deleted during the write, in which case its file is
				// deleted too.
				if (!stored || !contains(track))
				{
					file.delete();
					// Only a failed write marks the track failed; a deleted track is left alone.
					if (!stored)
						onDownloadFailed(null, null, track);
					return;
				}

				track.localFile = file.getPath();
				track.downloadState = AudioTrack.DownloadState.DOWNLOAD_COMPLETE;
				// Both counts take the stored size, so the progress shows complete.
				track.downloadBytesComplete = track.downloadTotalBytes = file.length();
				track.downloadTimeRemaining = 0;
				save();
				notifyTrackUpdated(track);
				notifyLibraryChanged();

				// The album art is saved too, so the downloads screen shows it offline.
				if (track.albumArtUrl != null)
					Downloader.download(track.albumArtUrl.toString(), new AlbumArtDownload(track), AudioLibrary.this);
			}
		});
	}

	private void storeAlbumArt(final AudioTrack track, byte[] data)
	{
		if (!contains(track))
			return;

		// albumArtUrl is not null here, since this download starts only when it is set.
		final File file = newFile(track.albumArtUrl.toString(), "art_");
		storeBytes(data, file, new StoreCallback()
		{
			@Override
			public void onStored(boolean stored)
			{
				// Art that finishes after its track was deleted is removed, because purge has
				// already run for that track.
				if (stored && contains(track))
				{
					track.localAlbumArtFile = file.getPath();
					save();
					notifyTrackUpdated(track);
				}
				else
					file.delete();
			}
		});
	}

	@Override
	public void onDownloadFailed(String url, String method, Object userdata)
	{
		// A missing album art copy only means the remote art is used.
		if (!(userdata instanceof AudioTrack))
			return;

		AudioTrack track = (AudioTrack) userdata;
		downloadStartTimes.remove(track);
		if (!contains(track))
			return;

		// The byte counts are kept; only the state and the time remaining change.
		track.downloadState = AudioTrack.DownloadState.DOWNLOAD_FAILED;
		track.downloadTimeRemaining = 0;
		save();
		notifyTrackUpdated(track);
	}
}
