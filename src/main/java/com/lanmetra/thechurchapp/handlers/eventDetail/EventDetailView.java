/*
 * Builds and binds the event detail screen as a ContentDelegate. createView picks a content width
 * and a layout according to whether a header image URL exists. bindContent then fills the header
 * with title, subtitle, time, calendar button and image, and appends detail rows for map, date,
 * location, navigation groups, description and sharing. The class also handles clicks (opening
 * maps, following a row's NavigationHandler, or inserting a calendar event) and receives
 * image-load callbacks that set the header artwork and a transformed background copy made off the
 * UI thread.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.sharing.SharingView;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.util.BitmapTools;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageBinder;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;
import com.lanmetra.widgets.TypefaceTextView;
import com.lanmetra.widgets.map.ContentDelegate;
import com.lanmetra.widgets.map.MapPosition;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class EventDetailView extends ContentDelegate implements View.OnClickListener, ImageLoader.ImageLoadListener {
	
	public EventDetailHandler detailHandler;
	protected Context context;
	/**
	 * Pixel width of the content, set in createView and reused by loadHeaderImage for the header
	 * size.
	 */
	private int contentWidth = 0;
	/**
	 * Header image URL chosen in createView; it decides which layout is inflated.
	 */
	private URL imageUrl = null;
	/**
	 * Layout inflated by createView; later binding steps branch on it.
	 */
	private int layoutResId = 0;
	/**
	 * Filled by ImageLoader for the header image; imageLoadComplete reads its first entry.
	 */
	private ArrayList<Bitmap> bitmaps;

	public EventDetailView(AppComponentFactory component, EventDetailHandler detailHandler, Context context) {
		super(context);

		appComponent = component;

		this.detailHandler = detailHandler;
		this.context = context;

		bitmaps = new ArrayList<Bitmap>();
	}

	/**
	 * Appends one row per NavigationItem in the given group. Only items that have a
	 * NavigationHandler become clickable, and onClick's detailItem case reads the item stored in
	 * the tag.
	 */
	private void addItemGroup(int groupIndex) {
		if (detailHandler != null) {
			ViewGroup container = (ViewGroup) rootView
					.findViewById(R.id.itemsContainer);

			List<NavigationItem> items = null;
			if (detailHandler.itemGroups != null) {
				items = detailHandler.itemGroups.getItems(groupIndex);
			}
			if (items != null) {
				for (NavigationItem item : items) {
					View menuView = ViewUtils.inflate(R.layout.detail_item, null,
							context);
					ViewUtils.setText(menuView, R.id.title,
							item.getName(), false);
					ViewUtils.setText(menuView, R.id.subtitle, item.subtitle,
							false);
					// An empty subtitle is hidden so the row shows only its title.
					if (StringUtils.isEmpty(item.subtitle)) {
						ViewUtils.hideView(menuView, R.id.subtitle);
					}

					NavigationHandler handler = item.getNavigationHandler();
					if (handler != null) {
						menuView.setTag(item);
						menuView.setClickable(true);
						menuView.setOnClickListener(this);

						TypefaceTextView tv = (TypefaceTextView) menuView
								.findViewById(R.id.subtitle);
						tv.setTextColor(0xff1d8dfe);

						// Browser and phone subtitles are kept to one line with a horizontal fade
						// instead of wrapping.
						if (handler instanceof ExternalBrowserHandler
								|| handler instanceof InternalBrowserHandler
								|| handler instanceof PhoneHandler) {
							tv.setSingleLine(true);
							tv.setFadingEdge(TypefaceTextView.FadingEdge.HORIZONTAL);
						}
					}

					container.addView(menuView);
				}
			}
		}
	}

	/**
	 * Fills the header's info block and, for the image layout only, starts the image load.
	 */
	private void bindHeader() {
		ViewGroup headerContainer = (ViewGroup) rootView
				.findViewById(R.id.headerContainer);
		if (headerContainer != null && detailHandler != null) {
			if (layoutResId == R.layout.event_detail) {
				loadHeaderImage();
			}
			
			View infoContainer = headerContainer
					.findViewById(R.id.infoContainer);
			
			// Without an image, the info block is centred vertically with no margins, and text
			// shadows are removed.
			if (layoutResId == R.layout.event_detail_no_image) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoContainer.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				params.topMargin = 0;
				params.bottomMargin = 0;
				infoContainer.setLayoutParams(params);
				
				TextView[] textViews = new TextView[] {
						(TextView) infoContainer.findViewById(R.id.title),
						(TextView) infoContainer.findViewById(R.id.subtitle),
						(TextView) infoContainer.findViewById(R.id.time),
				};
				
				for (TextView textView : textViews) {
					if (textView != null) {
						textView.setShadowLayer(0f, 0f, 0f, 0);
					}
				}
			}

			ViewUtils.setText(infoContainer, R.id.title, detailHandler.title, true);
			ViewUtils.setText(infoContainer, R.id.subtitle, detailHandler.subtitle, true);

			String dateDescription = this.detailHandler.getDateDescription();
			// The time line shows only when title or subtitle lacks text. For example, title
			// "Easter" with an empty subtitle shows the first event's date; a title and subtitle
			// that both have text give null here.
			String description = (StringUtils.hasText(detailHandler.title) && StringUtils.hasText(detailHandler.subtitle)) ? null : dateDescription;
			
			ViewUtils.setText(infoContainer, R.id.time, description, true);

			TypefaceTextView subtitleView = (TypefaceTextView) infoContainer.findViewById(R.id.subtitle);
			TypefaceTextView dateView = (TypefaceTextView) infoContainer.findViewById(R.id.time);
			if (subtitleView != null && dateView != null) {
				// When the subtitle is gone but the time is visible, the time gets an extra top
				// margin from the dimension resource.
				if (subtitleView.getVisibility() == View.GONE && !(dateView.getVisibility() == View.GONE)) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dateView.getLayoutParams();
					params.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.event_detail_time_no_subtitle_margin_top), 0, 0);
					dateView.setLayoutParams(params);
				}
			}
			
			View calendarView = infoContainer.findViewById(R.id.calendar);
			// The calendar button is wired only when the first event has a start date; otherwise
			// it is hidden.
			if (detailHandler.events != null && detailHandler.events.size() > 0 
					&& detailHandler.events.get(0).startDate != null) {
				calendarView.setOnClickListener(this);
			} else {
				calendarView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sizes the header and starts loading its image. It relies on contentWidth and imageUrl from
	 * createView.
	 */
	private void loadHeaderImage() {
		ViewGroup headerContainer = (ViewGroup) rootView.findViewById(R.id.headerContainer);
		int width = contentWidth;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// in landscape the header fills the parent's height
		int containerHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		// In portrait, both the image and the container are width × 0.5625 high. For example,
		// contentWidth 1080 gives 607 after the int cast truncates 607.5.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			height = (int)(width * 0.5625f);
			containerHeight = height;
		} else {
			// In landscape, only the artwork gets the ratio height, while the container keeps
			// MATCH_PARENT.
			ImageView artworkView = (ImageView) headerContainer.findViewById(R.id.artwork);
			
			if (artworkView != null) {
				ViewGroup.LayoutParams artworkParams = artworkView.getLayoutParams();
				artworkParams.height = (int)(width * 0.5625f);
				artworkView.setLayoutParams(artworkParams);
				
				height = artworkParams.height;
			}
		}		
				
		ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
		params.width = width;
		params.height = containerHeight;
		headerContainer.setLayoutParams(params);

		ImageBinder.bind(appComponent, headerContainer,
				contentWidth, height, ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.event_detail_header_logo_loader));
		
		// The list is cleared before loading so the callback's first entry is this image and not
		// an earlier one.
		bitmaps.clear();
		ImageLoader.loadIntoList(bitmaps, imageUrl.toString(), true, this);
	}

	/**
	 * Rebuilds the rows from scratch in a fixed order; the two navigation groups sit before and
	 * after the description.
	 */
	private void populateItems() {
		ViewGroup container = (ViewGroup) rootView
				.findViewById(R.id.itemsContainer);
		container.removeAllViews();
		
		// Without a header image, the row column is limited to the device's smallest dimension.
		if (layoutResId == R.layout.event_detail_no_image) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
			params.width = DeviceUtil.getSmallestDimension();
			container.setLayoutParams(params);
		}
		
		addMapItem();
		addDateItem();
		addLocationItem();
		addItemGroup(ItemGroupList.GROUP_INDEX_PREBUTTONS);
		addDescriptionItem();
		addItemGroup(ItemGroupList.GROUP_INDEX_POSTBUTTONS);
		addSharingItem();
	}

	/**
	 * Adds the map row only for a valid location.
	 */
	private void addMapItem() {
		if (detailHandler != null && detailHandler.location != null
				&& detailHandler.location.isValid()) {
			
			// mapView is detached from any earlier parent, since Android rejects adding a view
			// that already has one.
			final ViewGroup parent = (ViewGroup) mapView.getParent();
			if (parent != null) {
				parent.removeView(mapView);
			}

			ViewGroup container = (ViewGroup) rootView
					.findViewById(R.id.itemsContainer);
			ViewGroup detailItem = (ViewGroup) ViewUtils.inflate(
					R.layout.detail_item, null, context);

			ViewGroup detailContent = (ViewGroup) detailItem
					.findViewById(R.id.detailItemContent);
			detailContent.removeAllViews();
			detailContent.setPadding(0, 0, 0, 0);
			detailContent.addView(mapView);

			container.addView(detailItem);

			// When the map is hidden, the row becomes a clickable directions entry with the
			// mapClickView id, so onClick opens maps.
			if (mapView.getVisibility() == View.GONE) {
				Resources resources = context.getResources();
				ViewUtils.setText(detailItem, R.id.title, resources.getString(R.string.directions_field_text), false);
				detailItem.setId(R.id.mapClickView);
				detailItem.setClickable(true);
				detailItem.setOnClickListener(this);
			} else {
				if (detailHandler.location.hasPosition()) {
					centerMap();
				}
			}
		}
	}
	
	/**
	 * Pins the location, then waits for the map to be ready before moving the camera.
	 */
	private void centerMap() {
		mapView.setLocationPins(Arrays.asList(detailHandler.location));
		
		ViewTreeObserver observer = mapView.getViewTreeObserver();
		
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The listener stays registered until the map is ready, then removes itself so the
				// camera moves once.
				if (mapView.isMapReady()) {
					ViewTreeObserver observer = mapView.getViewTreeObserver();
					if (observer.isAlive()) {
						observer.removeOnPreDrawListener(this);
					}
					
					// The camera target is offset from the pin by +0.001 latitude and −0.0075
					// longitude at zoom 14.
					mapView.moveCamera(
							detailHandler.location.getLatitude() + 0.001d, 
							detailHandler.location.getLongitude() - 0.0075d, 
							14.0f);
				}
				
				// Returning true lets every frame draw whether or not the map is ready yet.
				return true;
			}
		});
	}

	private void addLocationItem() {
		if (detailHandler != null && detailHandler.location != null) {
			
			String description = detailHandler.location.getFormattedDescription();

			// The row is skipped when the location has no formatted description.
			if (description != null) {
				ViewGroup container = (ViewGroup) rootView
						.findViewById(R.id.itemsContainer);
				ViewGroup detailItem = (ViewGroup) ViewUtils.inflate(
						R.layout.detail_item, null, context);

				String locationTitle = "Location";
				ViewUtils.setText(detailItem, R.id.title, locationTitle, false);

				TypefaceTextView subtitleView = (TypefaceTextView) detailItem.findViewById(R.id.subtitle);
				if (subtitleView != null) {
					subtitleView.setText(description);
					// Makes the address text selectable.
					subtitleView.setTextIsSelectable(true);
				}

				container.addView(detailItem);
			}
		}
	}
	
	private void addDateItem() {
		if (detailHandler != null) {
			String dateDescription = detailHandler.getDateDescription();
			// The row appears only when the first event yields a date text.
			if (StringUtils.hasText(dateDescription)) {
				String itemTitle = "Date/Time";

				ViewGroup container = (ViewGroup) rootView.findViewById(R.id.itemsContainer);
				ViewGroup detailItem = (ViewGroup) ViewUtils.inflate(
						R.layout.detail_item, null, context);

				ViewUtils.setText(detailItem, R.id.title, itemTitle, false);
				ViewUtils.setText(detailItem, R.id.subtitle, dateDescription, false);

				container.addView(detailItem);
			}
		}
	}
	
	/**
	 * The sharing row is added only when sharing data exists and the handler has no action sheet
	 * data.
	 */
	private void addSharingItem() {
		if (detailHandler != null && detailHandler.sharing != null &&
				!detailHandler.hasActionSheetData()) {
			SharingView sharingView = new SharingView(context, null);
			sharingView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			sharingView.setGravity(Gravity.CENTER);
			sharingView.setStyle(1);
			sharingView.setSharing(detailHandler.sharing);
			
			ViewGroup container = (ViewGroup) rootView.findViewById(R.id.itemsContainer);
			ViewGroup detailItem = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, context);
			
			// The item's frame background and foreground are removed so only the sharing view
			// shows.
			FrameLayout frame = (FrameLayout) detailItem.findViewById(R.id.detailItemFrame);
			frame.setBackgroundResource(0);
			frame.setForeground(null);
			
			ViewGroup content = (ViewGroup) detailItem.findViewById(R.id.detailItemContent);
			content.addView(sharingView);
			
			container.addView(detailItem);
		}
	}
	
	private void addDescriptionItem() {
		if (detailHandler != null && StringUtils.hasText(detailHandler.description)) {
			ViewGroup container = (ViewGroup) rootView.findViewById(R.id.itemsContainer);
			ViewGroup detailItem = (ViewGroup) ViewUtils.inflate(
					R.layout.detail_item, null, context);

			ViewUtils.setText(detailItem, R.id.subtitle, detailHandler.description, false);
			// The description text goes in the subtitle slot and the title is hidden.
			ViewUtils.hideView(detailItem, R.id.title);
			
			container.addView(detailItem);
		}
	}

	/**
	 * createView must have run first, because both steps read rootView and layoutResId.
	 */
	@Override
	public void bindContent() {
		bindHeader();
		populateItems();
	}
	
	@Override
	public void configureMap(MapPosition currentPosition) {
		// Set before super.configureMap so the base configuration sees a non-interactive position.
		currentPosition.interactive = false;
		
		super.configureMap(currentPosition);
		mapView.setEnabled(false);
		mapView.setHeightRatio(0.3f);
		mapView.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.event_detail_map_item_corner_radius));
		
		// A transparent overlay with the mapClickView id takes taps over the disabled map and
		// routes them to onClick.
		View view = new View(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setId(R.id.mapClickView);
		view.setClickable(true);
		view.setOnClickListener(this);
		
		mapView.addView(view);
	}
	
	@Override
	public View createView() {
		boolean portrait = (context.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_PORTRAIT);
		
		// Portrait uses the smallest screen dimension; landscape uses half the display width. For
		// example, a display 1920 pixels wide gives 960.
		contentWidth = portrait ? DeviceUtil.getSmallestDimension() :
			(int) (DeviceUtil.getDisplayMetrics().widthPixels * 0.5f);
		
		imageUrl = (detailHandler != null) ? detailHandler.getImageUrl(contentWidth) : null;
		
		// A null image URL selects the no-image layout, which changes how the header and rows are
		// laid out.
		layoutResId = (imageUrl != null) ? R.layout.event_detail : R.layout.event_detail_no_image;
				
		rootView = ViewUtils.inflate(layoutResId, null, context);
		initializeViews();
		
		return rootView;
	}

	@Override
	public void imageDownloadFailed(ImageView imageView) {}

	/**
	 * Sets the header artwork from the first loaded bitmap.
	 */
	@Override
	public void imageLoadComplete(ImageView imageView, boolean fromCache) {
		final ImageView artworkView = (ImageView) rootView.findViewById(R.id.artwork);
		final ImageView backgroundArtworkView = (ImageView) rootView.findViewById(R.id.background_artwork);
		
		if (artworkView != null && bitmaps.size() != 0) {
			// Without a background view, the artwork is set directly; otherwise a transformed copy
			// is made on the thread pool.
			if (backgroundArtworkView == null) {
				artworkView.setImageBitmap(bitmaps.get(0));
			} else {
				AsyncTask<Object, Void, Bitmap> task = new AsyncTask<Object, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Object... objects) {
						return decode(objects);
					}
					
					@Override
					protected void onPostExecute(Bitmap result) {
						showResult(result);
					}
					
					protected Bitmap decode(Object... objects) {
						Bitmap bitmap = null;
						
						if (objects.length > 0) {
							try {
								bitmap = BitmapTools.BitmapOps.transform(
										(Bitmap) objects[0]);
							} catch (Exception e) {
								// A failed transform yields null, which is then set as the
								// background bitmap.
								bitmap = null;
							}
						}
						
						return bitmap;
					}
					
					// Runs on the UI thread after the transform, setting both views together.
					protected void showResult(Bitmap result) {
						artworkView.setImageBitmap(bitmaps.get(0));
						backgroundArtworkView.setImageBitmap(result);
					}
				};
				
				Bitmap artwork = bitmaps.get(0);
				
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, artwork);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (detailHandler != null) {
			switch (v.getId()) {
			// Opens the location's Google Maps URI with ACTION_VIEW.
			case R.id.mapClickView:
				Uri uri = detailHandler.location.getGoogleMapsUri();
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				context.startActivity(intent);
				break;
			// Follows the NavigationHandler of the item stored in the row's tag by addItemGroup.
			case R.id.detailItem:
				NavigationItem navigationItem = (NavigationItem) v.getTag();
				NavigationHandler handler = (navigationItem != null) ? 
						navigationItem.getNavigationHandler() : null;
				
				if (handler != null) {
					handler.navigate(context);
				}
				break;
			// Builds an ACTION_INSERT calendar intent from the first event; each optional extra is
			// added only when its value is present.
			case R.id.calendar:
				if (detailHandler != null && detailHandler.events != null 
				&& detailHandler.events.size() != 0) {
					EventItem firstEvent = detailHandler.events.get(0);
					
					if (firstEvent.startDate != null) {
						Date endTime = firstEvent.getCalendarEndDate();
						String formattedAddress = 
								detailHandler.location.getFormattedDescription();
						
						intent = new Intent(Intent.ACTION_INSERT);
						intent.setData(CalendarContract.Events.CONTENT_URI);
						
						intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY,
								firstEvent.allDay);

						intent.putExtra(
								CalendarContract.EXTRA_EVENT_BEGIN_TIME,
								firstEvent.startDate.getTime());

						// The end time is optional and is omitted when getCalendarEndDate returns
						// null.
						if (endTime != null) {
							intent.putExtra(
									CalendarContract.EXTRA_EVENT_END_TIME,
									endTime.getTime());
						}

						if (StringUtils.hasText(detailHandler.title)) {
							intent.putExtra(CalendarContract.Events.TITLE,
									detailHandler.title);
						}

						if (detailHandler.getCalendarEventDescription() != null) {
							intent.putExtra(CalendarContract.Events.DESCRIPTION,
									detailHandler.getCalendarEventDescription());
						}

						if (detailHandler.location != null
								&& formattedAddress != null) {
							intent.putExtra(
									CalendarContract.Events.EVENT_LOCATION,
									formattedAddress);
						}

						context.startActivity(intent);
					}
				}
				break;
			default:
				break;
			}
		}
	}

}
