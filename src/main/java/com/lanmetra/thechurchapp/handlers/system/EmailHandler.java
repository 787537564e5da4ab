/*
 * Builds a chooser intent that sends a plain-text email. The address, body and subject come from
 * the exposed fields or, when those are null, from the extras map. The same three fields travel
 * through a Parcel after the base class's fields.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

public class EmailHandler extends NavigationHandler {
	public static final String ADDRESS = "address";
	public static final String BODY = "body";
	public static final String SUBJECT = "subject";
	public static final String PARAM = "param";
	
	@Expose
	public String address = null;
	
	@Expose
	public String body = null;
	
	@Expose
	public String subject = null;
	
	public EmailHandler() {
		super();
		type = HandlerType.Email;
	}
	
	@Override
	public Intent getIntent(Context context) {
		Intent intent = null;
		
		// Extras fill only null fields, and the values stay in the fields for later calls and for
		// writeToParcel.
		if (address == null) address = extras.get(ADDRESS);
		if (body == null) body = extras.get(BODY);
		if (subject == null) subject = extras.get(SUBJECT);
		
		// Without an address the result is null; a null subject or body is passed as is.
		if (address != null) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			
			intent.setType("text/plain");
			
			final String chooser = TheChurchApp.getAppContext().getString(R.string.email_chooser);
			// The chooser wraps the send intent, and its title comes from a string resource read
			// through the application context.
			intent = Intent.createChooser(intent, chooser);
		}
		
		return intent;
	}
	
	@Override
	public boolean hasData() {
		return true;
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		// Must read in the same order writeToParcel writes: base fields first, then address, body
		// and subject.
		super.readFromParcel(in);
		address = in.readString();
		body = in.readString();
		subject = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		
		out.writeString(address);
		out.writeString(body);
		out.writeString(subject);
	}
}
