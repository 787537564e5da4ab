/*
 * Turns the auth service's XML reply, rooted at a response element, into an AuthenticationResult
 * using Android SAX element listeners. Each recognised child sets the status as it closes, so a
 * later element overrides an earlier one; for example, rejected followed by link yields
 * REJECTED_WITH_ACTION with both the message and the link filled in. Any parse exception is
 * logged, and null is returned instead.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

public class AuthenticationResultParser {
	
	public AuthenticationResult parse(String xmlString) {
		final AuthenticationResult authenticationResult = new AuthenticationResult();
		RootElement root = new RootElement("response");
		
		// Only the element's presence matters here; its text is ignored.
		root.getChild("accepted").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				authenticationResult.setStatus(AuthenticationStatus.ACCEPTED);
			}
		});
		
		root.getChild("rejected").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				authenticationResult.setStatus(AuthenticationStatus.REJECTED);
				authenticationResult.setMessage(body);
			}
		});
		
		root.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				authenticationResult.setStatus(AuthenticationStatus.REJECTED_WITH_ACTION);
				authenticationResult.setLink(body);
			}
		});
		
		root.getChild("linkname").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				authenticationResult.setLinkName(body);
			}
		});
		
		try {
			Xml.parse(xmlString, root.getContentHandler());
			Log.i("AuthenticationResultParser", "Parsed");
		} catch (Exception e) {
			Log.e("AuthenticationResultParser", e.toString());
			return null;
		}
		
		return authenticationResult;
	}

}
