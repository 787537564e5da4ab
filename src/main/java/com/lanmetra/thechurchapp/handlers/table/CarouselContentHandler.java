/*
 * Holds the parsed content of one carousel item: description text, an image set, navigation items
 * and sharing data; getParser hands back a CarouselContentParser that fills body and images from
 * XML.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;

import java.util.List;

public class CarouselContentHandler extends ContentHandler {

	@Expose
	public String body;
	@Expose
	public ImageSet images;

	/**
	 * Read from the actionSheet key but left out when serializing.
	 */
	@Expose(serialize=false)
	@SerializedName("actionSheet")
	public SharingData sharingData = null;
	
	@Expose
	public List<NavigationItem> items;
	
	@Override
	public Parser getParser() {
		return new CarouselContentParser();
	}
}
