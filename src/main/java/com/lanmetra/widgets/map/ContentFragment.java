package com.lanmetra.widgets.map;

import android.os.Bundle;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Handler fragment whose content view is built and filled by a ContentDelegate.
 */
public abstract class ContentFragment extends HandlerFragment
{
	protected ContentDelegate contentDelegate = null;

	public ContentFragment()
	{
		super();
	}

	public ContentFragment(NavigationHandler handler)
	{
		super(handler);
	}

	/**
	 * Sets contentDelegate, for the activity the fragment is attached to.
	 */
	protected abstract void createContentDelegate();

	protected View createContentView(Bundle savedInstanceState)
	{
		// createContentDelegate must set contentDelegate, or the next line throws.
		createContentDelegate();
		return contentDelegate.getContentView();
	}

	@Override
	public void onDestroyView()
	{
		// The delegate can be null if no view was ever built. Clearing keeps its map options for
		// the next view.
		if (contentDelegate != null)
			contentDelegate.clearViews();

		super.onDestroyView();
	}

	/**
	 * The delegate holds the activity, so a retained fragment makes a new one for its next
	 * activity.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();

		if (contentDelegate != null)
		{
			// The delegate hears of the detach before the fragment lets go of it.
			contentDelegate.onDetach();
			contentDelegate = null;
		}
	}
}
