/*
 * Navigation handler that starts audio playback and shows the now-playing screen. Its playlist and
 * selected index come either from a feed loaded through AudioParser and FeedLoaded, or from data
 * already on the handler. startPlayingPlaylist hands them to the AudioPlayer singleton. loadData
 * picks the start position, then either pauses playback while a feed downloads or marks the data
 * complete and plays at once. The flags, sharing data and JSON-exposed playlist fields go into and
 * out of a Parcel in matching order.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.SharingData;

import java.util.List;
import java.util.Map;

public class AudioHandler extends NavigationHandler
{
	private static final String TAG = "AudioHandler";
	
	protected HandlerFragment fragment = null;
	public boolean autoPlay = false;
	public boolean navigateToDownloads = false;
	/**
	 * -1 means no index was given, so getOriginalPlaylistPosition falls back to the handler name.
	 * In JSON the field is named selectedIndex.
	 */
	@SerializedName("selectedIndex") @Expose public int playlistPosition = -1;
	@Expose public List<AudioTrack> playlist;
	public SharingData sharingData = null;
	
	/**
	 * Created with the name "audio" and no feed URI, so loadData later takes the branch without a
	 * feed.
	 */
	public static AudioHandler createHandlerForLoadedAudio() {
		return (AudioHandler) NavigationHandler.CreateHandler("audio", (Uri) null);
	}
	
	public AudioHandler()
	{
		this.type = HandlerType.PlayAudio;
	}
	

	
	/**
	 * Uses playlistPosition if it is 0 or more. Otherwise it parses the second space-separated
	 * word of the handler name, e.g. "track 3" gives 3. With no such word it returns 0.
	 */
	private int getOriginalPlaylistPosition()
	{
		int trackPosition = 0;
		
		if (this.playlistPosition >= 0)
		{
			trackPosition = this.playlistPosition;
		}
		else
		{
			String handlerName = this.getHandlerName();
			if (handlerName != null && !handlerName.equals(""))
			{
			    String[] parts = handlerName.split(" ");
			    if (parts != null && parts.length > 1)
			    {
			    	String positionPart = parts[1].trim();
			    	trackPosition = StringUtils.parseInt(TAG, positionPart);
			    }
			}
		}
		
		return trackPosition;
	}
	
	@Override
	public void FeedLoaded(String url, int statusCode, Map<String, String> headers) {
		super.FeedLoaded(url, statusCode, headers);
		
		// Playback starts only when the feed produced data.
		if (this.hasData()) {
			startPlayingPlaylist();
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		// The write order must match readFromParcel exactly: two flag bytes, the sharing XML
		// string (null when absent), then the JSON.
		dest.writeByte((byte) (this.autoPlay ? 1 : 0));
		dest.writeByte((byte) (this.navigateToDownloads ? 1 : 0));
		dest.writeString(this.sharingData != null ? SharingData.toXml(sharingData) : null);
		dest.writeString(this.toJson());
	}
	
	@Override 
	public void readFromParcel(Parcel source)
	{
		super.readFromParcel(source);
		
		this.autoPlay = source.readByte() == 1;
		this.navigateToDownloads = source.readByte() == 1;
		this.sharingData = SharingData.parseSharingData(source.readString());
		this.parseJson(source.readString());
	}
	
	@Override
	public Parser getParser() {
		return new AudioParser();
	}

	@Override
	public HandlerFragment getFragment() {
		if(this.fragment == null) {
			this.fragment = new NowPlayingFragment(this);
		}
		return this.fragment;
	}
	
	@Override
	public Intent getIntent(Context context)
	{
		Intent intent = super.getIntent(context);
		// SINGLE_TOP with REORDER_TO_FRONT brings an existing now-playing activity forward instead
		// of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}
	
	@Override
	public Class<?> getTargetActivityClass()
	{
		return NowPlayingActivity.class;
	}
	
	@Override 
	public boolean loadData()
	{
		this.autoPlay = true;
		// The start position is resolved before either branch, so a feed-driven start uses it once
		// FeedLoaded fires.
		this.playlistPosition = this.getOriginalPlaylistPosition();
		
		if (this.feedUri != null)
		{
			// this handler was opened w/ a feedUri
			AudioPlayer.pause();
			
			// start loading the actual playlist
			loadData(this.feedUri.toString());
		}
		else
		{
			// if we're calling loadData(), that implies that it's ok to start playing.  if we didn't do it
			// here, the screen would show a message that says that data was loading even though it would be
			// finished
			this.dataState = DataState.DOWNLOAD_COMPLETE;
			
			if (this.playlist != null && !this.playlist.isEmpty())
			{
				// the handler's playlist is valid
				this.startPlayingPlaylist();
			}
			
			// re-initialize the content to reflect our new playing state
			HandlerFragment handlerFragment = getFragment();
			if (handlerFragment != null)
			{
				View v = handlerFragment.getView();
				// initializeContent runs only once the fragment's view exists, that is after
				// onCreateView.
				if (v != null)
					handlerFragment.initializeContent();
			}
		}
		
		return true;
	}
	
	/**
	 * Returns true only when the player exists and the playlist has tracks. The player's playlist
	 * is replaced even when this playlist is null or empty.
	 */
	public boolean startPlayingPlaylist()
	{
		boolean handled = false;
		int numTracks = this.playlist != null ? this.playlist.size() : 0;
		Log.d(TAG, String.format("Tracks: %d, current Track: %d", numTracks, this.playlistPosition));
		
		AudioPlayer player = AudioPlayer.getInstance();
		if (player != null)
		{
			player.setPlaylist(this.playlist);
			
			if (numTracks > 0)
			{					
				player.startPlaylistAtPosition(this.playlistPosition, this.sharingData);
				player.updatePlaylistShuffle();
				handled = true;
			}
			else
			{
				Log.e(TAG, "this.startPlayingPlaylist(): playlist is empty");
			}
		}
		else
		{
			Log.e(TAG, "this.startPlayingPlaylist(): no player service");
		}
		
		return handled;
	}
}
