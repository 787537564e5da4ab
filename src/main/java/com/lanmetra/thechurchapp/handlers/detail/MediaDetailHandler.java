package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Detail of one media item (a sermon, say): its audio and video come from the media set, next to
 * the DetailHandler text, images and buttons.
 */
public class MediaDetailHandler extends DetailHandler {

	@Expose
	public MediaSet media;

	@Expose
	public Date date;

	/**
	 * Extra subtitle lines under the subtitle; the detail screen shows the first three.
	 */
	@Expose
	public List<String> alternativeRows;

	@Expose
	public ImageSet castImages;

	public MediaDetailHandler() {
		// Gson creates instances through this constructor, so parsed handlers get this type too.
		type = HandlerType.MediaDetail;
	}

	private MediaSet.MediaItem getAudioItem() {
		return media != null ? media.getAudioMediaItem() : null;
	}

	private MediaSet.MediaItem getVideoItem() {
		return media != null ? media.getVideoMediaItem() : null;
	}

	/**
	 * Null when there is no media or no audio item.
	 */
	public String getAudioSapId() {
		MediaSet.MediaItem item = getAudioItem();
		return item != null ? item.sapId : null;
	}

	public URL getAudioUrl() {
		return media != null ? media.getAudioUrl() : null;
	}

	/**
	 * The subtitle shown while casting the video: the subtitle, else the first extra line.
	 */
	public String getCastSubtitle() {
		// An empty subtitle also falls through; the result is null when there is no extra line
		// either.
		return StringUtils.isNotEmpty(subtitle) ? subtitle : getExtraSubtitle(0);
	}

	/**
	 * The feed gives the audio duration in seconds.
	 */
	public long getDurationMsec() {
		MediaSet.MediaItem item = getAudioItem();
		// 1000L makes the product long. E.g. 95 s gives 95000 ms; no audio item gives 0.
		return item != null ? item.duration * 1000L : 0;
	}

	public String getExtraSubtitle(int index) {
		// Past the end gives null; a negative index throws.
		return alternativeRows != null && index < alternativeRows.size() ? alternativeRows.get(index) : null;
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new MediaDetailFragment(this);
		}
		return fragment;
	}

	/**
	 * The screen title comes from the header, not from the item's own title.
	 */
	public String getHeaderTitle() {
		// Null when there is no header.
		return header != null ? header.title : null;
	}

	/**
	 * Square images suit album art; the others are picked for the 16:9 poster.
	 */
	public URL getImageUrl(boolean square, int width) {
		if (images == null) {
			return null;
		}
		// Height is floored: width 1280 gives 720, width 1000 gives 562.
		return images.getOptimalUrl(width, square ? width : width * 9 / 16);
	}

	public String getVideoSapId() {
		MediaSet.MediaItem item = getVideoItem();
		return item != null ? item.sapId : null;
	}

	public URL getVideoUrl() {
		return media != null ? media.getVideoUrl() : null;
	}

	public boolean hasAudio() {
		// Decided by the URL alone, not by whether an audio item exists.
		return getAudioUrl() != null;
	}

	public boolean hasButtons(int groupId) {
		List<NavigationItem> buttons = getButtons(groupId);
		return buttons != null && !buttons.isEmpty();
	}

	public boolean hasVideo() {
		return getVideoUrl() != null;
	}

	public boolean isDownloadable() {
		MediaSet.MediaItem item = getAudioItem();
		// False when there is no audio item.
		return item != null && item.downloadable;
	}
}
