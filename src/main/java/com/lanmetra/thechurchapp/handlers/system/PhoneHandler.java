/*
 * Opens the phone dialer on a number taken from the number field, or else from the "number" extra,
 * or else from the "param" extra. The number is reduced to digits and plus signs before it goes
 * into a tel: URI.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

public class PhoneHandler extends NavigationHandler {
	public static final String NUMBER = "number";
	public static final String PARAM = "param";
	
	@Expose
	public String number = null;
	
	public PhoneHandler() {
		super();
		type = HandlerType.Phone;
	}
	
	/**
	 * Fields already set win over the extras, and "number" is checked before "param".
	 */
	private void parseExtras() {
		if (number == null) number = extras.get(NUMBER);
		if (number == null) number = extras.get(PARAM);
	}
	
	@Override
	public Intent getIntent(Context context) {
		Intent intent = null;
		parseExtras();
		
		// Without a number the result is null.
		if (number != null) {
			// Every non-digit but the plus sign is removed, e.g. "(555) 123-4567" becomes
			// "5551234567" and "+44 20 7946 0000" becomes "+442079460000".
			number = number.replaceAll("[^\\d+]", "");
			
			Uri uri = Uri.parse("tel:" + number);
			// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
			intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(uri);
		}

		return intent;
	}
	
	@Override
	public boolean hasData() {
		return true;
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		number = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		
		// Resolves the number from the extras before writing, so the parcel carries it even if
		// getIntent never ran; it is stripped only if getIntent ran first.
		parseExtras();
		out.writeString(number);
	}
}
