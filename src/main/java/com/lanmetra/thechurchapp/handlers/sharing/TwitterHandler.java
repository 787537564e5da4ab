/*
 * Opens the Twitter flow in `TwitterActivity`. The handler chooses a login or tweet fragment from
 * its `authenticated` flag. It carries the tweet text, the link and that flag through a `Parcel`.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.os.Parcel;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class TwitterHandler extends NavigationHandler {
	
	protected HandlerFragment fragment = null;
	
	public String url = null;
	public String status = null;
	private boolean authenticated = false;
	
	@Override
	public HandlerFragment getFragment() {
		// The fragment is built once and then cached. A later `setAuthenticated` call does not
		// replace a fragment that already exists; only a fresh handler, such as one read back from
		// a parcel, picks again.
		if (fragment == null) {
			if (authenticated)
				fragment = new TwitterTweetFragment(this);
			else
				fragment = new TwitterLoginFragment(this);		}
		
		return fragment;
	}
	
	@Override
	public Class<?> getTargetActivityClass() {
		return TwitterActivity.class;
	}
	
	@Override
	public boolean loadData() {
		return true;
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		// Fields are read in the same order `writeToParcel` writes them: `url`, `status`, then
		// `authenticated` as one byte. Changing either side alone misaligns the parcel.
		url = in.readString();
		status = in.readString();
		authenticated = in.readByte() == 1;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeString(url);
		dest.writeString(status);
		dest.writeByte((byte)(authenticated ? 1 : 0));
	}
	
}
