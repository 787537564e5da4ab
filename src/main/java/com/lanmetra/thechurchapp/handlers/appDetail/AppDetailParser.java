/*
 * Fills an AppDetailHandler from XML that has a data root, an optional header and a required
 * content element. Android SAX listeners copy each element's text into the handler as its end tag
 * is reached. After a successful parse, the same whitespace-stripped XML goes to OtherFieldsParser
 * for the extra fields. If parsing throws, the error is logged and otherFields is left as it was.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

public class AppDetailParser implements Parser {

	@Override
	public void parse(String xml, ActionHandler handler) {
		// remove whitespace between tags
		xml = xml.replaceAll(">\\s*<", "><");
		
		// Throws ClassCastException if given any other kind of handler.
		AppDetailHandler h = (AppDetailHandler)handler;
		RootElement root = new RootElement("data");
		Element header = root.getChild("header");
		// A missing content or alternativerows element makes Xml.parse throw, which the catch
		// below logs.
		Element content = root.requireChild("content");
		Element alternativeRows = content.requireChild("alternativerows");
		
		header.getChild("iconprerendered").setEndTextElementListener(new EndTextElementListener() {
			public void end(String str) {
				h.iconPreRendered = Boolean.parseBoolean(str);
			}
		});
		
		content.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String str) {
				h.app.title = str;
			}
		});
		
		content.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String str) {
				h.app.imageUrl = str;
			}
		});
		
		content.getChild("appkey").setEndTextElementListener(new EndTextElementListener() {
			public void end(String str) {
				h.app.appKey = str;
			}
		});
		
		content.getChild("description").setEndTextElementListener(new EndTextElementListener() {
			public void end(String str) {
				h.app.description = str;
			}
		});
		
		alternativeRows.getChild("row").setEndTextElementListener(new EndTextElementListener() {
			public void end(String str) {
				// Rows are appended in document order, so the fragment shows the first two.
				h.app.alternativeRows.add(str);
			}
		});
		
		// Both description and summary write the same field, so whichever element ends later in
		// the document wins.
		content.getChild("summary").setEndTextElementListener(new EndTextElementListener() {
			public void end(String str) {
				h.app.description = str;
			}
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
			Log.i("AppDetailParser", "Parsed");
		}
		catch(Exception e) {
			Log.e("AppDetailParser", e.toString());
			// Returning here skips the extra-field parsing.
			return;
		}

		// Parse for Other Fields
		h.app.otherFields = OtherFieldsParser.getOtherFields(xml);
	}
}
