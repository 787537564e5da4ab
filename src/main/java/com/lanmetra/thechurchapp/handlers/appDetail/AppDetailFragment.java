/*
 * Renders the app-detail screen from the data an AppDetailHandler has parsed: title, artwork,
 * start button, description, alternate rows and an optional list of extra fields, all coloured
 * from the current AppInstance theme palette. onCreateView lets the superclass inflate the layout,
 * colours the background and the card, and keeps the list view. initializeContent then fills each
 * part in a fixed order and finishes with showContent. When extra fields exist, the description is
 * hidden and the list is given a fixed height that fits all its rows.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.BetterImageView;

public class AppDetailFragment extends HandlerFragment {

	/**
	 * Set only by the handler constructor; the no-argument constructor leaves it null, yet every
	 * show method dereferences it.
	 */
	private AppDetailHandler appHandler = null;
	/**
	 * Read once when the fragment is constructed; every theme colour on this screen comes from its
	 * palette.
	 */
	private AppInstance appInstance = AppInstance.getCurrent();
	/**
	 * Assigned in onCreateView from android.R.id.list; until then it is null and setListAdapter
	 * does nothing.
	 */
	protected ListView listView;

	public AppDetailFragment() {
		super();
	}
		
	/**
	 * Fragments the system recreates are built with the no-argument constructor, which leaves
	 * appHandler unset.
	 */
	@SuppressLint("ValidFragment")
	public AppDetailFragment(AppDetailHandler handler) {
		super(handler);
		this.appHandler = handler;
	}

	private void bindStartButton() {
		Button startButton = (Button) findViewById(R.id.app_detail_start);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openApp();
			}
			
		});
	}
	
	/**
	 * Open the App
	 */ 
	private void openApp() {
		// Uses the appKey read by AppDetailParser, so the handler must have parsed before the
		// button is tapped.
		MainActivity.launch(appHandler.app.appKey, getActivity(), 0);
	}
	
	/**
	 * Measures every adapter row at the list's current width with unbounded height and sums them.
	 * The list height becomes that sum plus 3 plus one divider between each pair of rows, e.g. 4
	 * rows of 50px with 2px dividers give 200 + 3 + 2*3 = 209.
	 */
	private void sizeListViewToContent(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter == null) {
			return;
		}
		// pre-measure the view to determine the total height, given the currently available width
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		View tmpView = null;
		for(int i = 0; i < listAdapter.getCount() ; i++) {
			// Passing a null convertView inflates a new row for each measurement.
			tmpView = listAdapter.getView(i, null, listView);
			tmpView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += tmpView.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int offset = 3;
		params.height = (totalHeight + offset) + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
	
	private void loadArtwork() {
		// Load Artwork	
		BetterImageView icon = (BetterImageView) findViewById(R.id.app_detail_artwork);
		// Rounds the artwork before the image is loaded into it.
		icon.setCornerRadius(15);
		ImageLoader.loadImage(icon, appHandler.app.imageUrl, true, true);
	}
	
	/**
	 * If the cached image already contains the overlays, hide the ones in code.
	 */
	private void hideArtworkOverlays() {
		Log.d("AppDetailFragment", "App Detail Icon Pre-rendered: " + Boolean.toString(this.appHandler.iconPreRendered));
		if (this.appHandler.iconPreRendered) {
			ImageView shadow = (ImageView) findViewById(R.id.app_detail_artwork_shadow);
			ImageView shine = (ImageView) findViewById(R.id.app_detail_artwork_shine);
			
			shadow.setVisibility(View.GONE);
			shine.setVisibility(View.GONE);
		}
	}
	
	private void showTitle() {
		// Sets the title 
		TextView titleTextView = (TextView) findViewById(R.id.app_detail_title);
		
		titleTextView.setText(appHandler.app.title);

		// The title uses primaryAccent, while the description and alternate rows use
		// secondaryAccent.
		ViewUtils.applyColor(titleTextView, appInstance.getThemePalette().primaryAccent);
	}
	
	private void showDescription() {
		TextView descriptionView = (TextView) findViewById(R.id.app_detail_description);

		descriptionView.setText(appHandler.app.description);
		ViewUtils.applyColor(descriptionView, appInstance.getThemePalette().secondaryAccent);
	}
	
	private void showAlternateRows() {
		// Now for the alternative rows
		TextView row1View = (TextView) findViewById(R.id.app_detail_alt1);
		TextView row2View = (TextView) findViewById(R.id.app_detail_alt2);
		row1View.setTextColor(ColorUtils.parseColor(appInstance.getThemePalette().secondaryAccent));
		row2View.setTextColor(ColorUtils.parseColor(appInstance.getThemePalette().secondaryAccent));
		
		// A single row is shown in the second view
		if (appHandler.app.alternativeRows.size() == 1) {
			
			row1View.setText("");
			row2View.setText(appHandler.app.alternativeRows.get(0));
		} else if (appHandler.app.alternativeRows.size() >= 2) {
			row1View.setText(appHandler.app.alternativeRows.get(0));
			row2View.setText(appHandler.app.alternativeRows.get(1));
		}
	}
	
	/**
	 * Otherfields - An unordered list
	 */
	private void showOtherFields() {
		// No Other Fields
		if (this.appHandler.app.otherFields == null || this.appHandler.app.otherFields.size() == 0) {
			hideListView();
			return;
		}

		// Extra fields replace the description, so the two are never shown together.
		hideDescriptionView();
		
		// They exist, show them
		OtherFieldsAdapter adapter = new OtherFieldsAdapter(getActivity(), appHandler.app.otherFields);
		setListAdapter(adapter);
		// Sizing runs right after the adapter is set, so the rows are measured from the new
		// adapter.
		sizeListViewToContent(getListView());
	}

	/**
	 * Hides the description view
	 */
	private void hideDescriptionView() {
		final TextView descriptionView = (TextView) findViewById(R.id.app_detail_description);
		descriptionView.setVisibility(View.GONE);
	}
	
	/**
	 * If the list of other fields is null or zero length, hide the list view
	 */
	private void hideListView() {
		ListView listView = getListView();
		listView.setVisibility(View.GONE);
	}

    public ListView getListView() {
        return this.listView;		
	}
    
    /**
     * Returns silently when called before onCreateView has stored the list.
     */
    public void setListAdapter(ListAdapter listAdapter) {
    	if(this.listView != null) {
    		listView.setAdapter(listAdapter);
    	}
    }
    
	@Override
	public int getLayoutResourceId() {
		return R.layout.app_detail;
	}
	
	@Override
	public void initializeContent() {
		showTitle();
		// Overlays are hidden before the artwork loads. showDescription must run before
		// showOtherFields, which may hide the description again.
		hideArtworkOverlays();
		loadArtwork();
		bindStartButton();
		showDescription();
		showAlternateRows();
		showOtherFields();
		
		// Only called once every part has been filled.
		showContent();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = super.onCreateView(inflater, container, savedInstanceState);
        
    	this.setBackgroundColor(ColorUtils.parseColor(appInstance.getThemePalette().primary));
    	
    	// Must run after super.onCreateView, because the layout is inflated there.
    	this.listView = (ListView) view.findViewById(android.R.id.list);
    	
    	CardView cardView = (CardView) view.findViewById(R.id.otherfields_cardview);
    	cardView.setCardBackgroundColor(ColorUtils.parseColor(appInstance.getThemePalette().block));
    	return view;
    }
    
    @Override
    protected void updateLoadingView(DisplayOptions displayOptions) {
    	// Ignores the argument and always passes the current AppInstance's display options.
    	super.updateLoadingView(AppInstance.getCurrent().displayOptions);
    }
}
