// Stand-in for Google Play services' GoogleApiClient (Play services are not here). Connecting
// succeeds only when a test has handed the sign-in stand-in an account
// (GoogleSignInApi.signInNext); otherwise it fails as on a device without Play services, and the
// failure goes to the auto-manage listener.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	/** Connection callbacks: onConnected on connect, onConnectionSuspended on suspension. */
	public interface ConnectionCallbacks
	{
		void onConnectionSuspended(int cause);

		void onConnected(Bundle connectionHint);
	}

	/** Told when connecting fails. */
	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	/** Builder. */
	public static class Builder
	{
		private final Context				context;
		private FragmentActivity			autoManageActivity	= null;
		private OnConnectionFailedListener	failedListener		= null;

		public Builder(Context context)
		{
			this.context = context;
		}

		/**
		 * The stand-in client serves no APIs, so there is nothing to register the API with.
		 */
		public <O> Builder addApi(Api<O> api, O options)
		{
			return this;
		}

		/**
		 * Ties the client to the activity and sends connection failures to the listener.
		 */
		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener)
		{
			this.autoManageActivity = activity;
			this.failedListener = listener;
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(context, autoManageActivity, failedListener);
		}
	}

	private final Context					context;
	private FragmentActivity				autoManageActivity;
	private OnConnectionFailedListener		failedListener;
	private final List<ConnectionCallbacks>	callbacks	= new ArrayList<ConnectionCallbacks>();
	private boolean							connected	= false;

	private GoogleApiClient(Context context, FragmentActivity autoManageActivity, OnConnectionFailedListener failedListener)
	{
		this.context = context;
		this.autoManageActivity = autoManageActivity;
		this.failedListener = failedListener;
	}

	/** The context the client was built with. */
	public Context getContext()
	{
		return context;
	}

	/** Unties the client from the activity it was auto-managed with. */
	public void stopAutoManage(FragmentActivity activity)
	{
		if (activity == autoManageActivity)
		{
			autoManageActivity = null;
			failedListener = null;
		}
	}

	public void registerConnectionCallbacks(ConnectionCallbacks callback)
	{
		callbacks.add(callback);
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callback)
	{
		callbacks.remove(callback);
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Connects later on the main thread, as the real client does.
	 */
	public void connect()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (GoogleSignInApi.hasNextSignIn())
				{
					connected = true;
					// a copy, since callbacks may unregister themselves
					for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks))
						callback.onConnected(null);
				}
				else if (null != failedListener)
				{
					failedListener.onConnectionFailed(new ConnectionResult());
				}
			}
		});
	}

	public void disconnect()
	{
		connected = false;
	}
}
