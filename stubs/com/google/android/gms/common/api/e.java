// Stand-in for Google Play services' GoogleApiClient (Play services are not here), under the
// obfuscated names GoogleAuthenticator uses. Connecting succeeds only when a test has handed the
// sign-in stand-in an account (GoogleSignInApi.signInNext); otherwise it fails as on a device
// without Play services, and the failure goes to the auto-manage listener.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.util.ArrayList;
import java.util.List;

public class e
{
	/** Connection callbacks: a(Bundle) on connect, a(int) on suspension. */
	public interface b_2
	{
		void a(int cause);

		void a(Bundle connectionHint);
	}

	/** Told when connecting fails. */
	public interface c_2
	{
		void a(com.google.android.gms.common.a_2 result);
	}

	/** Builder. */
	public static class a_2
	{
		private final Context		context;
		private FragmentActivity	autoManageActivity	= null;
		private c_2					failedListener		= null;

		public a_2(Context context)
		{
			this.context = context;
		}

		/**
		 * The stand-in client serves no APIs, so there is nothing to register the API with.
		 */
		public <O> a_2 a(Api<O> api, O options)
		{
			return this;
		}

		/**
		 * Ties the client to the activity and sends connection failures to the listener.
		 */
		public a_2 a(FragmentActivity activity, c_2 listener)
		{
			this.autoManageActivity = activity;
			this.failedListener = listener;
			return this;
		}

		public e b()
		{
			return new e(context, autoManageActivity, failedListener);
		}
	}

	private final Context		context;
	private FragmentActivity	autoManageActivity;
	private c_2					failedListener;
	private final List<b_2>		callbacks	= new ArrayList<b_2>();
	private boolean				connected	= false;

	private e(Context context, FragmentActivity autoManageActivity, c_2 failedListener)
	{
		this.context = context;
		this.autoManageActivity = autoManageActivity;
		this.failedListener = failedListener;
	}

	/** The context the client was built with. */
	public Context b()
	{
		return context;
	}

	/** Unties the client from the activity it was auto-managed with. */
	public void a(FragmentActivity activity)
	{
		if (activity == autoManageActivity)
		{
			autoManageActivity = null;
			failedListener = null;
		}
	}

	public void a(b_2 callback)
	{
		callbacks.add(callback);
	}

	public void b(b_2 callback)
	{
		callbacks.remove(callback);
	}

	public boolean i()
	{
		return connected;
	}

	/**
	 * Connects later on the main thread, as the real client does.
	 */
	public void e()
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
					for (b_2 callback : new ArrayList<b_2>(callbacks))
						callback.a((Bundle) null);
				}
				else if (null != failedListener)
				{
					failedListener.a(new com.google.android.gms.common.a_2());
				}
			}
		});
	}

	public void g()
	{
		connected = false;
	}
}
