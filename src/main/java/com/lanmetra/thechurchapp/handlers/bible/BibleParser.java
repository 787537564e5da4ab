/*
 * Copies the trimmed text of five elements under data/content into the BibleHandler's fields as
 * each element closes, through SAX listeners on fixed paths. Elements that are absent leave their
 * fields as they were, and a repeated element keeps its last value. bookname fills the display
 * name separately from book.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

/**
 * Reads the Bible feed, data/content, into the language, version, book and chapter the text opens
 * on.
 */
public class BibleParser implements Parser {

	private final static String TAG = "BibleParser";

	@Override
	public void parse(String xml, ActionHandler handler) {
		final BibleHandler bibleHandler = (BibleHandler) handler;

		RootElement root = new RootElement("data");
		// If data/content is missing, the parse fails, and below that failure becomes a
		// RuntimeException.
		Element content = root.requireChild("content");

		content.getChild("language").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				bibleHandler.language = body.trim();
			}
		});

		content.getChild("version").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				bibleHandler.version = body.trim();
			}
		});

		content.getChild("book").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				bibleHandler.book = body.trim();
			}
		});

		content.getChild("bookname").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				bibleHandler.bookDisplayName = body.trim();
			}
		});

		content.getChild("chapter").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				bibleHandler.chapter = body.trim();
			}
		});

		try {
			Xml.parse(xml, root.getContentHandler());
			Log.i(TAG, "Parsed");
		}
		catch (Exception e) {
			// Any parse error reaches the caller wrapped as an unchecked exception, and fields set
			// before the error keep their new values.
			throw new RuntimeException(e);
		}
	}
}
