package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;

/**
 * A field whose value is an address; a tap opens maps with directions to it.
 */
public class DirectionsField extends Field
{
	public Uri getUri()
	{
		// The address is encoded, so spaces and commas stay inside the daddr parameter.
		return Uri.parse(String.format("%s?daddr=%s", "http://maps.google.com/maps", Uri.encode(value)));
	}
}
