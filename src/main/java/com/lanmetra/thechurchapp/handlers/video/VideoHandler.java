package com.lanmetra.thechurchapp.handlers.video;

import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.SharingData;

import java.net.URL;

/**
 * Plays the video at the feed uri (http or rtsp) in the device's video player, and records the
 * play for analytics.
 */
public class VideoHandler extends NavigationHandler
{
	@Expose public String title;
	public String subtitle;
	public ImageSet castImages;
	@Expose @SerializedName("sapid") public String sapId;
	public SharingData sharingData;

	public VideoHandler()
	{
		type = HandlerType.PlayVideo;
	}

	public String getSapId()
	{
		return sapId;
	}

	/**
	 * Null without a feed uri, so navigate shows its error toast instead.
	 */
	@Override
	public Intent getIntent(Context context)
	{
		if (getFeedUri() == null)
			return null;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getFeedUri(), "video/*");
		if (title != null)
			intent.putExtra(Intent.EXTRA_TITLE, title);
		return intent;
	}

	/**
	 * The outside player reports no positions, so the play is recorded once, at position 0, when a
	 * player takes the video.
	 */
	@Override
	public void navigate(Context context, int errorMsgId, int intentFlags)
	{
		Intent intent = getIntent(context);
		// Checked before super.navigate, so the play is recorded only when some activity can take
		// the intent.
		boolean playable = intent != null && intent.resolveActivity(context.getPackageManager()) != null;

		super.navigate(context, errorMsgId, intentFlags);

		if (playable)
			new PlayTrackingData(this).trackPlayPosition(0);
	}

	/**
	 * Builds a VideoHandler for a video url, as the media detail screen does.
	 */
	public static class VideoBuilder
	{
		private final VideoHandler handler;

		public VideoBuilder(URL videoUrl)
		{
			// The cast holds only while CreateHandler makes a VideoHandler for "video". Any other
			// type throws ClassCastException here.
			handler = (VideoHandler) NavigationHandler.CreateHandler("video", videoUrl);
		}

		public VideoBuilder setCastImages(ImageSet castImages)
		{
			handler.castImages = castImages;
			return this;
		}

		public VideoBuilder setHeaderTitle(String headerTitle)
		{
			// This goes to the handler's setTitle, not to the title field. setTitle below fills
			// that field, and getIntent sends it as EXTRA_TITLE.
			handler.setTitle(headerTitle);
			return this;
		}

		public VideoBuilder setSapId(String sapId)
		{
			handler.sapId = sapId;
			return this;
		}

		public VideoBuilder setSharingData(SharingData sharingData)
		{
			handler.sharingData = sharingData;
			return this;
		}

		public VideoBuilder setSubtitle(String subtitle)
		{
			handler.subtitle = subtitle;
			return this;
		}

		public VideoBuilder setTitle(String title)
		{
			handler.title = title;
			return this;
		}

		public VideoHandler build()
		{
			// Returns the same handler each time, so setters called afterwards change a handler
			// that is already built.
			return handler;
		}
	}
}
