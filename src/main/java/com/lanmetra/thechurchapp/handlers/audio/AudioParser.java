package com.lanmetra.thechurchapp.handlers.audio;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a playlist feed into the AudioHandler's playlist:
 * data/playlist/track, each track with title, artist, link (the audio url), image, duration in
 * seconds and sapid.
 */
public class AudioParser implements Parser {
	private static final String TAG = "AudioParser";

	@Override
	public void parse(String xml, ActionHandler actionHandler) {
		final AudioHandler handler = (AudioHandler) actionHandler;
		final List<AudioTrack> tracks = new ArrayList<AudioTrack>();
		// The track being read; a new one is made at each track start.
		final AudioTrack[] track = new AudioTrack[1];

		// requireChild makes a feed without a playlist element fail the parse. Tracks are
		// optional, so an empty playlist gives an empty list.
		RootElement root = new RootElement("data");
		Element playlistElement = root.requireChild("playlist");
		Element trackElement = playlistElement.getChild("track");

		trackElement.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				track[0] = new AudioTrack();
			}
		});
		trackElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				track[0].title = body;
			}
		});
		trackElement.getChild("artist").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				track[0].artist = body;
			}
		});
		trackElement.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				track[0].setAudioUrl(StringUtils.parseUrl(TAG, body));
			}
		});
		trackElement.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				track[0].albumArtUrl = StringUtils.parseUrl(TAG, body);
			}
		});
		trackElement.getChild("duration").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Seconds, as the feed gives them; AudioPlayer.getDuration turns them into
				// milliseconds.
				track[0].duration = StringUtils.parseInt(TAG, body);
			}
		});
		trackElement.getChild("sapid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				track[0].sapId = body;
			}
		});
		trackElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// A track without an audio url cannot be played and is skipped.
				if (track[0].getAudioUrlString() != null) {
					tracks.add(track[0]);
				}
			}
		});

		// The handler's playlist is replaced only when the playlist element closes. A parse that
		// fails before then leaves the previous playlist as it was.
		playlistElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				handler.playlist = tracks;
			}
		});

		try {
			Xml.parse(xml, root.getContentHandler());
			// The count is of playable tracks only; tracks without an audio url were dropped at
			// their end element.
			Log.i(TAG, "Parsed " + tracks.size() + " tracks");
		} catch (Exception e) {
			Log.e(TAG, "Unable to parse playlist XML", e);
			// Rethrown like the table parser does, so the load is reported as failed.
			throw new RuntimeException(e);
		}
	}
}
