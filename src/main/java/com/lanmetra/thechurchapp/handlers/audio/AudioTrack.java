package com.lanmetra.thechurchapp.handlers.audio;

import android.net.Uri;
import android.widget.Toast;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * One audio item of a playlist or of the downloads: what the feed tells about it, and the download
 * and listening state that AudioLibrary keeps for downloaded tracks.
 */
public class AudioTrack
{
	public enum DownloadState
	{
		UNKNOWN,
		ONLINE_FILE,
		DOWNLOAD_PENDING,
		DOWNLOAD_IN_PROGRESS,
		DOWNLOAD_COMPLETE,
		DOWNLOAD_FAILED,
		/** Marked for removal; AudioLibrary.purgeDeletedTracks drops it and its files. */
		DELETED
	}

	@Expose public String title;
	@Expose public String artist;
	@Expose public List<String> alternativeRows;
	@Expose public Date date;
	@Expose @SerializedName("url") private URL audioUrl;
	@Expose @SerializedName("image") public URL albumArtUrl;
	/** Length in seconds. */
	@Expose public long duration;
	@Expose public boolean downloadable;
	@Expose @SerializedName("sapid") public String sapId;

	@Expose public DownloadState downloadState = DownloadState.UNKNOWN;
	/** Where listening stopped, in milliseconds; 0 when not started or finished. */
	@Expose public int lastPlayedPosition;
	@Expose public long downloadTotalBytes;
	@Expose public long downloadBytesComplete;
	/** Estimate in milliseconds while downloading. */
	public long downloadTimeRemaining;

	/** Paths of the downloaded audio and album art files. */
	@Expose String localFile;
	@Expose String localAlbumArtFile;
	/** Set once a downloaded track has been played, which ends its "new" mark. */
	@Expose boolean played;

	public URL getAlbumArtUrl()
	{
		return albumArtUrl;
	}

	/**
	 * The album art to load when the remote art is not in memory: the saved copy of a downloaded
	 * track, which works offline, else the remote url.
	 */
	public String getAlbumArtSource()
	{
		// A saved file that has since gone falls back to the remote art.
		if (localAlbumArtFile != null && new File(localAlbumArtFile).exists())
			return Uri.fromFile(new File(localAlbumArtFile)).toString();

		return NetUtil.urlOrDefault(albumArtUrl, null);
	}

	public String getAudioUrlString()
	{
		return NetUtil.urlOrDefault(audioUrl, null);
	}

	/**
	 * What the player opens: the downloaded file once complete, else the remote url.
	 */
	String getPlaybackSource()
	{
		// Null when the download is incomplete and the feed gave no usable url; startTrack then
		// ends in Error.
		return isDownloadComplete() ? localFile : getAudioUrlString();
	}

	public String getSapId()
	{
		return sapId;
	}

	/**
	 * The artist, else the first extra line.
	 */
	public String getSubtitle()
	{
		if (StringUtils.isNotEmpty(artist))
			return artist;

		// Null when there is neither an artist nor an extra line.
		return alternativeRows != null && !alternativeRows.isEmpty() ? alternativeRows.get(0) : null;
	}

	public boolean isDownloadComplete()
	{
		return downloadState == DownloadState.DOWNLOAD_COMPLETE;
	}

	/**
	 * A downloaded track nobody has played yet.
	 */
	public boolean isNew()
	{
		return isDownloadComplete() && !played;
	}

	/**
	 * The same item: equal sap ids when both have one, else equal audio urls.
	 */
	public boolean matches(AudioTrack other)
	{
		if (other == null)
			return false;

		if (StringUtils.isNotEmpty(sapId) && StringUtils.isNotEmpty(other.sapId))
			return sapId.equals(other.sapId);

		String url = getAudioUrlString();
		// Without an audio url nothing matches, not even the same track.
		return url != null && url.equals(other.getAudioUrlString());
	}

	public void setAudioUrl(URL audioUrl)
	{
		this.audioUrl = audioUrl;
	}

	public void showToastUnableToDownload()
	{
		Toast.makeText(TheChurchApp.getAppContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
	}
}
