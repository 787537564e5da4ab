package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.dataObjects.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * The app an app detail screen shows, as AppDetailParser reads it.
 */
public class AppDetailInfo {
	public String title;
	public String imageUrl;
	public String appKey;
	public String description;
	/**
	 * Starts empty, while otherFields stays null until something sets it.
	 */
	public List<String> alternativeRows = new ArrayList<String>();
	public List<Field> otherFields;
}
