package com.lanmetra.thechurchapp.handlers.location;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Represents a single location.
 *
 */
public class Location implements Parcelable, Comparable<Location> {
	
	private static final String TAG = "Location";
	@Expose
	public String title;
	@Expose
	private ArrayList<String> address;
	@Expose
	private double latitude;
	@Expose
	private double longitude;
	@Expose
	private ArrayList<FieldItem> items;
	
	//Transient objects
	private Drawable mapPin = null;

	
	/**
	 * Constructor
	 */
	public Location() {
		// Both lists start empty so that add methods and hasAddress never see null when a Location
		// is built in code or by the parser.
		address = new ArrayList<String>();
		items = new ArrayList<FieldItem>();
	}
	
	
	/******************************************************************************************************
	 * Parcelable
	 */
	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
		
		@Override
		public Location createFromParcel(Parcel in) {
			return new Location(in);
		}

		@Override
		public Location[] newArray(int size) {
			return new Location[size];
		}
	};
	
	
	/**
	 * Fields must be read in exactly the order writeToParcel writes them: title, latitude,
	 * longitude, address, items.
	 */
	private Location(Parcel in) {
		title = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		address = in.createStringArrayList();
		
		items = new ArrayList<FieldItem>();
		in.readTypedList(items, FieldItem.CREATOR);
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeStringList(address);
		dest.writeTypedList(items);
	}

	
	
	/******************************************************************************************************
	 * Comparable
	 */
	/**
	 * Compares this location to another
	 * 
	 * @param l The location to compare to
	 * @return A negative value if this location precedes the given location, a positive value if this location
	 * follows the given location, or 0 if both are considered the same
	 */
	@Override
	public int compareTo(Location l) {
		//If this location has an actual distance specified, use the difference between the two.
		float distance = LocationUtil.getDistance(this);
		if(distance >= 0) {
			// The distance difference is cast to int, so locations less than one distance unit
			// apart compare as equal. If this location has a distance but l does not, l's negative
			// value is subtracted and l sorts first.
			return (int)(distance - LocationUtil.getDistance(l));
		}
		//Otherwise, use names, if they exist; a location with a name sorts before one without.
		else if(title != null) {
			return l.title != null ? title.compareTo(l.title) : -1;
		}
		//Finally, just call them the same, unless only l has a name
		else {
			return l.title != null ? 1 : 0;
		}
	}

	
	
	/******************************************************************************************************
	 * Public
	 */
	/**
	 * Adds a line of data to the address.
	 * 
	 * @param line The data to add.
	 */
	public void addAddressLine(String line) {
		address.add(line);
	}

	
	/**
	 * Adds items to the collection
	 * 
	 * @param items The field items
	 */
	public void addFieldItems(List<FieldItem> items) {
		this.items.addAll(items);
	}

	
	/**
	 * Retrieves a single line of the address.
	 * 
	 * @param address_number The line number. 1 is the first line, 2 is the second, and so on.
	 * @return The address line, or an empty string if no such line exists.
	 */
	public String getAddressLine(int address_number) {
		// Line numbers start at 1. An argument of 0 or less gives a negative index, and get then
		// throws.
		int index = address_number - 1;
		String addressLine = index < address.size() ? address.get(index) : null;
		
		// A missing or null line becomes "", so the format strings always receive three values.
		return addressLine != null ? addressLine : "";
	}
	
	
	/**
	 * @return The full, complete address with each component separated by a whitespace.
	 */
	public String getCompleteAddress() {
		return getFormattedAddress("%s %s %s");
	}
	
	
	/**
	 * @return The address formatted with line breaks.
	 */
	public String getDisplayAddress() {
		String address = getFormattedAddress("%s%n%s%n%s");
		// When all three lines are empty, only the separators remain, trim removes them, and the
		// method returns null instead of an empty string.
		return StringUtils.isNotEmpty(address) ? address : null;
	}

	
	/**
	 * Combines the title and the address of this location into a single string, which is then returned
	 * for display purposes on the map.
	 * 
	 * @return The text.
	 */
	public String getFormattedDescription() {
		//Combine the address and the location name
		boolean hasTitle = StringUtils.isNotEmpty(title);
		String address = getDisplayAddress();
		boolean hasAddress = StringUtils.isNotEmpty(address);
		String formatted_text;
		
		//Set the formatted text
		if(hasTitle && hasAddress) {
			formatted_text = String.format("%s%n%s", title, address);
		}
		else if(hasTitle) {
			formatted_text = title;
		}
		else if(hasAddress) {
			formatted_text = address;
		}
		else {
			formatted_text = null;
		}
		
		//Return
		return formatted_text;
	}
	
	
	/**
	 * @return The Uri for launching Google Maps to provide directions to this location
	 */
	public Uri getGoogleMapsUri() {
		//Use the current location as the start address, if it is known
		Uri uri = null;
		// With a known device position, the URL asks for directions from it. Without one, the URL
		// only searches for this place at zoom 16.
		android.location.Location my_location = LocationUtil.getInstance().getLastLocation(null);
		String saddr, daddr, sll;
		
		if(my_location != null) {
			if(hasPosition()) {
				// Locale.US keeps decimal points, e.g. "47.600000", whatever the device's locale.
				saddr = String.format(Locale.US, "%f,%f", my_location.getLatitude(), my_location.getLongitude());
				daddr = URLEncoder.encode(getCompleteAddress());
				sll = String.format(Locale.US, "%f,%f", getLatitude(), getLongitude());
				String url = String.format("%s?saddr=%s&daddr=%s&sll=%s", "http://maps.google.com/maps", saddr, daddr, sll);
				uri = Uri.parse(url);
			}
			else {
				saddr = String.format(Locale.US, "%f,%f", my_location.getLatitude(), my_location.getLongitude());
				daddr = URLEncoder.encode(getCompleteAddress());
				String url = String.format("%s?saddr=%s&daddr=%s", "http://maps.google.com/maps", saddr, daddr);
				uri = Uri.parse(url);
			}
		}
		else {
			if(hasPosition()) {
				saddr = URLEncoder.encode(getCompleteAddress());
				sll = String.format(Locale.US, "%f,%f", getLatitude(), getLongitude());
				String url = String.format("%s?q=%s&ll=%s&z=16", "http://maps.google.com/maps", saddr, sll);
				uri = Uri.parse(url);
			}
			else {
				saddr = URLEncoder.encode(getCompleteAddress());
				String url = String.format("%s?q=%s&z=16", "http://maps.google.com/maps", saddr);
				uri = Uri.parse(url);
			}
		}
		Log.d(TAG, "Google Maps Uri: " + uri);
		
		return uri;
	}
	
	
	/**
	 * Retrieves the collection of FieldItems associated with this location.
	 * 
	 * @return The collection.
	 */
	public List<FieldItem> getItems() {
		return items;
	}
	

	/**
	 * @return The latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	
	/**
	 * @return The longitude
	 */
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * @return The drawable for the pin
	 */
	public Drawable getMapPin() {
		return mapPin;
	}
	
	
	/**
	 * @return TRUE if this location has an address
	 */
	public boolean hasAddress() {
		return !address.isEmpty();
	}
	
	
	/** 
	 * @return TRUE if the position data is valid
	 */
	public boolean hasPosition() {
		// A coordinate of exactly 0 on either axis counts as having no position, so points on the
		// equator or prime meridian are treated as unpositioned.
		return latitude != 0 && longitude != 0;
	}
	
	
	/**
	 * @return True if either position or address data is valid
	 */
	public boolean isValid() {
		return hasPosition() || hasAddress();
	}
	
	
	/**
	 * Sets the latitude.
	 * 
	 * @param latitude
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	
	/**
	 * Sets the longitude.
	 * 
	 * @param longitude
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	
	/**
	 * Sets the drawable for the pin
	 */
	public void setMapPin(Drawable pin) {
		this.mapPin = pin;
	}
	

	
	/******************************************************************************************************
	 * Private
	 */
	/**
	 * Given a format string, inserts the address data and then returns it.
	 * 
	 * @param format 
	 * @return The formatted string.
	 */
	private String getFormattedAddress(String format) {
		// Example: lines "1 Main", "Town" and a missing third line format as "1 Main Town " with
		// "%s %s %s", and trim removes the trailing space.
		return String.format(format, getAddressLine(1), getAddressLine(2), getAddressLine(3)).trim();
	}

}
