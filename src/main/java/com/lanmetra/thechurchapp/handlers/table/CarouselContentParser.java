/*
 * Parses a carousel item's XML into a CarouselContentHandler using SAX element listeners. Image
 * URLs under content are gathered into a local ImageCache, keyed by device class, as each image
 * element closes; the description text goes straight to body. When content itself closes, the
 * cached URLs are turned into the handler's ImageSet, so images is set only if a content element
 * was seen.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.sharing.SharingParser;
import com.lanmetra.util.ImageCache;
import com.lanmetra.util.StringUtils;

import java.io.ByteArrayInputStream;

public class CarouselContentParser implements Parser {

	
	@Override
	public void parse(String rawData, ActionHandler handler) {
		// The handler must be a CarouselContentHandler; any other type throws here, before the try
		// block.
		final CarouselContentHandler carouselHandler = (CarouselContentHandler) handler;

		new SharingParser();
		final ImageCache cache = new ImageCache();

		// Define the XML structure we're parsing
		RootElement root = new RootElement("data");
		Element contentElement = root.getChild("content");
		Element imageElement = contentElement.getChild("image");
		imageElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				cache.store(ImageCache.DeviceClass.NONE, ImageCache.ImageKind.IMAGE, StringUtils.parseUrl("CarouselContentParser", body));
			}

		});
		// Same image tag in the namespace given, stored under the DOUBLE device class instead of
		// NONE.
		Element doubleImageElement = contentElement.getChild("http://dashboard.example/platform/feeds/schemas/double/", "image");
		doubleImageElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				cache.store(ImageCache.DeviceClass.DOUBLE, ImageCache.ImageKind.IMAGE, StringUtils.parseUrl("CarouselContentParser", body));
			}

		});
		
		Element descElement = contentElement.getChild("description");
		descElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				carouselHandler.body = body;
			}
		});
		// Runs after all child image listeners, since children close before their parent, so the
		// cache is complete here.
		contentElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				carouselHandler.images = ImageSet.CreateFromLegacyResourceSet(cache, ImageCache.ImageKind.IMAGE);
			}
		});

		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(rawData.getBytes());
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
			Log.i("CarouselContentParser", "Parsed");
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("CarouselContentParser", "Error Parsing Photo Detail XML: " + e.toString());
		}
	}
}
