/*
 * Collects alternative encodings of one piece of media and picks the one to play as audio or as
 * video. Each item's format comes either directly from addItem or from its format string, which is
 * parsed lazily into the MediaFormat enum. Lazily built preference arrays rank formats by their
 * order, and getPreferredMediaItem returns the item whose format ranks highest, ignoring items
 * whose format is absent from the list.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

public class MediaSet extends ArrayList<MediaSet.MediaItem>
{
	private MediaPreference[] audioPreferenceList = null;
	private MediaPreference[] videoPreferenceList = null;

	@SuppressWarnings("unused")
	public class MediaItem
	{
		@Expose
		public URL url;

		@Expose
		public boolean downloadable = true;

		@Expose
		@SerializedName("format")
		public String formatString;

		public MediaFormat format = null;

		@Expose
		public ImageSet images = null;

		@Expose
		@SerializedName("sapid")
		public String sapId;

		@Expose
		public int duration;

		/**
		 * Runs only while format is unset, so the first default passed sticks. A string that
		 * matches no enum name leaves that default in place.
		 */
		public void ensureFormat(MediaFormat defaultFormat)
		{
			if (format == null)
			{
				format = defaultFormat;

				if (StringUtils.hasText(formatString))
				{
					char firstCharacter = formatString.charAt(0);

					// For example, "3gp" becomes "_3GP" after the prefix and upper-casing, which
					// matches _3GP.
					if (firstCharacter >= '0' && firstCharacter <= '9')
						formatString = "_" + formatString; //values cannot begin with a digit

					try
					{
						format = Enum.valueOf(MediaFormat.class, formatString.toUpperCase());
					}
					catch (Exception ignored) { }
				}
			}
		}
	}

	public enum MediaFormat
	{
		_3GP,
		M3U8,
		M4A,
		M4V,
		MP3,
		MP4,
		RTSP,
		AUDIO,
		UNKNOWN,
	}

	private class MediaPreference
	{
		MediaFormat format;
		boolean isVideo;
		boolean isSupported;

		public MediaPreference(MediaFormat format, boolean isVideo, boolean isSupported)
		{
			this.format = format;
			this.isVideo = isVideo;
			this.isSupported = isSupported;
		}
	}

	private void ensureAudioPreferences()
	{
		if (audioPreferenceList == null)
		{
			// MP3 ranks first and UNKNOWN last.
			audioPreferenceList = new MediaPreference[]
					{
							new MediaPreference(MediaFormat.MP3, false, true),
							new MediaPreference(MediaFormat.M4A, false, true),
							new MediaPreference(MediaFormat.AUDIO, false, true),
							new MediaPreference(MediaFormat.UNKNOWN, false, true)
					};
		}
	}

	private void ensureVideoPreferences()
	{
		if (videoPreferenceList == null)
		{
			videoPreferenceList = new MediaPreference[]
					{
							new MediaPreference(MediaFormat.RTSP, true, true),
							new MediaPreference(MediaFormat.MP4, true, true),
							new MediaPreference(MediaFormat.M3U8, true, true),
							new MediaPreference(MediaFormat.M4V, true, true),
							new MediaPreference(MediaFormat._3GP, true, true),
							new MediaPreference(MediaFormat.UNKNOWN, true, true)
					};
		}
	}

	private MediaItem getPreferredMediaItem(MediaPreference[] preferenceList)
	{
		MediaItem selectedMediaItem = null;
		// A lower array index means a higher priority. The strict comparison keeps the earliest
		// item when two items share a format.
		int selectedPriority = Integer.MAX_VALUE;

		for (int i = 0; i < this.size(); i++)
		{
			MediaItem candidate = this.get(i);

			// Items whose format was never set or could not be parsed get UNKNOWN, so they still
			// match the last entry of each list.
			candidate.ensureFormat(MediaFormat.UNKNOWN);

			for (int j = 0; j < preferenceList.length; j++)
			{
				if (preferenceList[j].format == candidate.format)
				{
					if (preferenceList[j].isSupported && j < selectedPriority)
					{
						selectedMediaItem = candidate;
						selectedPriority = j;
					}

					break;
				}
			}
		}

		return selectedMediaItem;
	}

	public MediaSet.MediaItem CreateMediaItem()
	{
		return new MediaItem();
	}

	public void addItem(URL url, MediaFormat format)
	{
		if (url != null && StringUtils.hasText(url.toString()))
		{
			MediaItem mediaItem = new MediaItem();
			mediaItem.url = url;

			mediaItem.format = format;
			this.add(mediaItem);
		}
	}

	/**
	 * The format stays unset here and is parsed from the string the first time an item is
	 * selected.
	 */
	public void addItem(URL url, String formatString)
	{
		if (url != null && StringUtils.hasText(url.toString()))
		{
			MediaItem mediaItem = new MediaItem();
			mediaItem.url = url;

			mediaItem.formatString = formatString;
			this.add(mediaItem);
		}
	}

	/**
	 * An item whose format appears only in the video list, such as MP4, is never returned here.
	 */
	public MediaItem getAudioMediaItem()
	{
		ensureAudioPreferences();
		return getPreferredMediaItem(audioPreferenceList);
	}

	public URL getAudioUrl()
	{
		MediaItem mediaItem = getAudioMediaItem();
		return mediaItem != null ? mediaItem.url : null;
	}

	public MediaItem getVideoMediaItem()
	{
		ensureVideoPreferences();
		return getPreferredMediaItem(videoPreferenceList);
	}

	public URL getVideoUrl()
	{
		MediaItem mediaItem = getVideoMediaItem();
		return mediaItem != null ? mediaItem.url : null;
	}
}
