/*
 * Turns XML with a location root into a Location, using Android SAX listeners. Name, latitude,
 * longitude and each address line fill the location directly, while link, phone and service-times
 * elements become field items. After one successful parse, those items are added, and then the
 * same data is handed to FieldItemsParser, whose items follow. If the SAX parse throws, null is
 * returned.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;

/**
 * Parses a location
 */
public class LocationParser {
	
	public Location parse(String data) {
		final Location location = new Location();
		final ArrayList<FieldItem> items = new ArrayList<FieldItem>();
		
		//Setup the parser
		RootElement element = new RootElement("location");
		// Address lines are nested under address, so this element is kept to attach the line
		// listener below.
		Element addressElement = element.getChild("address");
		
		//Name
		element.getChild("name").setEndTextElementListener(new EndTextElementListener() {   
			@Override
			public void end(String text) {
				location.title = StringUtils.parseText("LocationParser", text);
			}				
		});
		
		//Latitude
		element.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {   
			@Override
			public void end(String text) {
				// A missing coordinate stays 0, and Location.hasPosition treats a zero latitude or
				// longitude as no position.
				location.setLatitude(StringUtils.parseNumber("LocationParser", text));
			}				
		});
		
		//Longitude
		element.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {   
			@Override
			public void end(String text) {
				location.setLongitude(StringUtils.parseNumber("LocationParser", text));
			}				
		});
		
		//Link
		element.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				//Make sure this text is valid
				if(StringUtils.isNotEmpty(body)) {
					//Build the item
					FieldItem item = new FieldItem();
					// A non-empty link becomes a Website item for the external browser, with the
					// raw text used as both subtitle and URI.
					item.handlerName = "externalBrowser";
					item.title = "Website";
					item.subtitle = body;
					item.uri = Uri.parse(body);
					
					//Add to collection
					items.add(item);
				}
			}
		});
		
		//Phone
		element.getChild("phone").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				//Make sure this text is valid
				if(StringUtils.isNotEmpty(body)) {
					//Build the item
					FieldItem item = new FieldItem();
					// The number is shown as the subtitle and also passed to the phone handler as
					// its param entry.
					item.handlerName = "phone";					
					item.title = "Phone";
					item.subtitle = body;
					item.putParam("param", body);
					
					//Add to collection
					items.add(item);
				}
			}
		});
		
		//Services Times
		element.getChild("servicetimes").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				//Make sure this text is valid
				if(StringUtils.isNotEmpty(body)) {
					//Build the item
					FieldItem item = new FieldItem();
					// Service times carry no handler name, so they show as plain text.
					item.title = "Service Times";
					item.subtitle = body;

					//Add to collection
					items.add(0, item);
				}
			}
		});
		
		//Address (line)
		addressElement.getChild("line").setEndTextElementListener(new EndTextElementListener() {   
			@Override
			public void end(String text) {
				// Lines are appended in document order; getAddressLine reads only the first three.
				location.addAddressLine(StringUtils.parseText("LocationParser", text));
			}				
		});
		
		//Parse it!
		try { 
			Xml.parse(data, element.getContentHandler());
			Log.i("LocationParser", "Parsed");
		}
		catch(Exception e) {
			Log.e("LocationParser", "Error processing location: " + e.toString());
			// Any parse failure discards the partially filled location.
			return null;
		}
		
		//Properly handle fields for this location
		location.addFieldItems(items);
		// The raw data is parsed a second time here, and these items land after the link, phone
		// and service-time items.
		location.addFieldItems(FieldItemsParser.parse(data));
		
		return location;
	}
}
