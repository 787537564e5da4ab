/*
 * Fills an AuthenticationHandler from XML by registering one end-of-text listener per element path
 * under data/content and data/content/banner, then running a single SAX parse. Each listener
 * copies its element's text, untrimmed, into the handler as soon as that element closes. The
 * handler therefore changes in document order, and a repeated element overwrites the earlier
 * value. Parse errors are logged, not thrown, so a failed parse can leave the handler partly
 * filled.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

/**
 * Reads the authentication XML into an AuthenticationHandler: the sign-in service URL, the handler
 * opened after a successful sign-in, and the optional banner with the handler it opens.
 */
public class AuthenticationParser implements Parser {

	@Override
	public void parse(String xml, ActionHandler handler) {
		// The cast throws ClassCastException if any other handler type is passed in.
		final AuthenticationHandler h = (AuthenticationHandler) handler;
		RootElement root = new RootElement("data");
		Element content = root.requireChild("content");
		// Listeners are bound to paths, so banner/handler and content/handler set different
		// fields.
		Element banner = content.getChild("banner");

		content.getChild("authurl").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				h.setAuthServiceURL(body);
			}
		});

		content.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				h.setAuthHandlerName(body);
			}
		});

		content.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				h.setHandlerURL(body);
			}
		});

		banner.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				h.setBannerImageURL(body);
			}
		});

		banner.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				h.setBannerHandlerType(body);
			}
		});

		banner.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				h.setBannerHandlerURL(body);
			}
		});

		try {
			Xml.parse(xml, root.getContentHandler());
			Log.i("AuthenticationParser", "Parsed");
		} catch (Exception e) {
			Log.e("AuthenticationParser", e.toString());
		}
	}
}
