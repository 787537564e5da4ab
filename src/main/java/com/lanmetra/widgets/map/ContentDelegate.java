package com.lanmetra.widgets.map;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.imageloader.AppComponentFactory;

/**
 * Builds and fills the content view of a screen for the host that shows it (a HandlerActivity
 * or a ContentFragment), and keeps the map of that content: the map's camera outlives the view,
 * so a view built again (after a rotation, say) shows the map where it was left.
 */
public abstract class ContentDelegate
{
	protected Context context;
	protected AppComponentFactory appComponent = null;
	protected View rootView = null;
	protected MapWidget mapView = null;

	/**
	 * The map options kept from an earlier view of this content; null while the map is fresh.
	 */
	protected MapPosition retainedMapViewOptions = null;



	public ContentDelegate(Context context)
	{
		this.context = context;
	}



	/**
	 * Inflates the content view; called for each new view.
	 */
	public abstract View createView();



	/**
	 * A new content view; the previous one, if any, is dropped first.
	 */
	public View getContentView()
	{
		// The previous view is cleared first, so its map is detached and its camera is kept for
		// the new view.
		if (rootView != null)
			clearViews();

		rootView = createView();
		return rootView;
	}



	/**
	 * Fills the views with the handler's data. By default the map's locations are placed.
	 */
	public void bindContent()
	{
		populateLocations();
	}

	public void onContentBound()
	{
	}

	/**
	 * Places the locations on the map; delegates that show a set of locations override it.
	 */
	public void populateLocations()
	{
	}



	/**
	 * The handler's data has loaded.
	 */
	public void onDone()
	{
		// Content is bound before onContentBound runs, so subclasses see filled views there.
		bindContent();
		onContentBound();
	}

	/**
	 * The handler's data failed to load.
	 */
	public void onCancel()
	{
		showEmptyState();
	}

	public void onResume()
	{
	}

	public void onDetach()
	{
	}



	/**
	 * Drops the views; the map's options are kept for the next view.
	 */
	public void clearViews()
	{
		if (mapView != null)
		{
			// The options are read before the map is detached. A null result, from a map not yet
			// ready, keeps the options saved earlier instead of losing them.
			MapPosition position = mapView.getRetainedMapViewOptions();
			if (position != null)
				retainedMapViewOptions = position;

			// The map is taken out of the old view tree so that it no longer holds the map.
			ViewGroup parent = (ViewGroup)mapView.getParent();
			if (parent != null)
				parent.removeView(mapView);
		}

		mapView = null;
		rootView = null;
	}



	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setConfig(AppComponentFactory component)
	{
		this.appComponent = component;
	}



	/**
	 * Builds the map at the given position, unless an earlier view left one to go back to.
	 */
	public void setInitialMapPosition(MapPosition position)
	{
		// Retained options win over the given position, so a rebuilt view keeps the camera where
		// it was left.
		configureMap(retainedMapViewOptions != null ? retainedMapViewOptions : position);
	}

	protected void setupMap()
	{
		setInitialMapPosition(new MapPosition());
	}

	protected void initializeViews()
	{
		setupMap();
	}

	/**
	 * Builds mapView from the options; subclasses adjust the options first or the view after.
	 */
	public void configureMap(MapPosition currentPosition)
	{
		// The options object is changed in place, so options without a pin keep the default pin
		// from then on.
		if (currentPosition.defaultPin == null)
			currentPosition.defaultPin = ContextCompat.getDrawable(context, R.drawable.map_pin);

		mapView = new MapWidget(context, currentPosition);
		mapView.setEnabled(currentPosition.interactive);
	}



	/**
	 * Nothing to show: the loading spinner goes and the empty map stays.
	 */
	public void showEmptyState()
	{
		// Before a view exists, or in a layout without a spinner, there is nothing to hide.
		View spinner = rootView != null ? rootView.findViewById(R.id.loading_spinner) : null;
		if (spinner != null)
			spinner.setVisibility(View.GONE);
	}
}
