package com.lanmetra.widgets.map;

import android.os.Bundle;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Handler fragment that shows a map screen: its presenter builds the view (with its own loading
 * spinner) and places the locations.
 */
public abstract class MapFragment extends HandlerFragment
{
	protected ContentDelegate presenter = null;

	public MapFragment()
	{
		super();
	}

	public MapFragment(NavigationHandler handler)
	{
		super(handler);
	}

	/**
	 * Creates the presenter, or hands the one kept from before the current activity and image
	 * loader.
	 */
	protected abstract void attachPresenter();

	protected View createView(Bundle savedInstanceState)
	{
		attachPresenter();
		// When attachPresenter leaves no presenter, there is no content view, and the null checks
		// below cover that case.
		return presenter != null ? presenter.getContentView() : null;
	}

	@Override
	public void showError(ActionHandler.LoadFailureReason errorReason)
	{
		super.showError(errorReason);

		// On a failed load the presenter hides its spinner and the empty map stays.
		if (presenter != null)
			presenter.onCancel();
	}

	@Override
	public void onDestroyView()
	{
		// The presenter keeps the map options before the fragment's view goes.
		if (presenter != null)
			presenter.clearViews();

		super.onDestroyView();
	}
}
