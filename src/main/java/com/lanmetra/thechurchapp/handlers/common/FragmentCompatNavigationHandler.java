/*
 * Sends load results to an ActionCallback when one is set, instead of through the normal
 * NavigationHandler path, and keeps the header title across parceling.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Parcel;
import android.util.Log;

import com.lanmetra.thechurchapp.api.ActionCallback;

public class FragmentCompatNavigationHandler extends NavigationHandler
{
	public final static String TAG = "FragmentCompatNavigationHandler";
	private ActionCallback fragmentCompatCallback = null;
	
	@Override
	public void loadDataFailed(LoadFailureReason loadFailureReason)
	{
		// With a callback set, super is skipped, so the fragment's error display never runs; only
		// the state and onCancel are updated.
		if (fragmentCompatCallback != null)
		{
			dataState = DataState.DOWNLOAD_FAILED;
			fragmentCompatCallback.onCancel();
		}
		else
			super.loadDataFailed(loadFailureReason);
	}
	
	@Override
	protected void onParseCompleted()
	{
		Log.d(TAG, "Parse completed");
		
		if (fragmentCompatCallback != null)
		{
			dataState = DataState.DOWNLOAD_COMPLETE;
			fragmentCompatCallback.onDone();
		}
		else
			super.onParseCompleted();
	}
	
	@Override
	public void readFromParcel(Parcel source)
	{
		super.readFromParcel(source);
		// The title is read after the superclass fields, the same order writeToParcel writes it.
		this.setTitle(source.readString());
	}
	
	public void setHandlerFragmentCompatCallback(ActionCallback callback)
	{
		fragmentCompatCallback = callback;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(this.getTitle());
	}
}
