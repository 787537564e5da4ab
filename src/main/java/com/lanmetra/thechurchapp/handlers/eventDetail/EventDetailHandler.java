/*
 * Holds one event's parsed detail, meaning its events and location plus the image sources and text
 * inherited from DetailHandler, and serves it to the event screen. It supplies EventDetailParser
 * for parsing, a single lazily created EventDetailFragment, the header image URL, a calendar
 * description and the first event's date text. It also routes Amazon store builds to
 * AmazonEventMapActivity.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.ImageCache;
import com.lanmetra.util.Platform;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

public class EventDetailHandler extends DetailHandler {

	@Expose
	public List<EventItem> events;

	public String printDuration() {
		return "finish";
	}

	@Expose
	public Location location;

	public EventDetailHandler() {
		type = HandlerType.EventDetail;

		// Location starts as an empty object rather than null.
		location = new Location();
	}

	public ImageCache imageResourceSet = null;

	/**
	 * A set ImageCache takes priority and the requested width is then ignored; otherwise the URL
	 * from images best fitting that width is used, and null means there is no header image.
	 */
	public URL getImageUrl(int width) {
		URL imageUrl = null;
		if (this.imageResourceSet != null) {
			imageUrl = this.imageResourceSet.getImageUrl(ImageCache.ImageKind.IMAGE);
		} else if (images != null) {
			imageUrl = images.getOptimalUrl(width, 0);
		}
		return imageUrl;
	}


	@Override
	public Parser getParser() {
		return new EventDetailParser();
	}

	@Override
	public HandlerFragment getFragment() {
		// One fragment per handler, created on first request and reused afterwards.
		if (fragment == null) {
			fragment = new EventDetailFragment(this);
		}

		return fragment;
	}

	private String calendarEventDescription;
	public String getCalendarEventDescription() {
		// Computed once and cached. When neither subtitle nor description has text, the result
		// stays null and is recomputed on each call. For example, subtitle "Youth Night" and
		// description "Bring a friend" give both joined by the platform line separator.
		if (calendarEventDescription == null) {
			Boolean hasSubtitle = StringUtils.hasText(subtitle);
			Boolean hasDescription = StringUtils.hasText(description);
			if (hasSubtitle && hasDescription) {
				calendarEventDescription = String.format("%s%n%s", subtitle, description);
			} else if (hasSubtitle) {
				calendarEventDescription = subtitle;
			} else if (hasDescription) {
				calendarEventDescription = description;
			}
		}
		 
		return calendarEventDescription;
	}

	public String getDateDescription() {
		// Only the first event's date is used; the result is null when the list is null or empty.
		return (events != null && events.size() > 0) ? events.get(0).getDateDescription() : null;
	}

	@Override
	public Class<?> getTargetActivityClass() {
		switch (Platform.getStore()) {
		case AMAZON:
			return AmazonEventMapActivity.class;
		default:
			return super.getTargetActivityClass();
		}
	}
}
