package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;

import java.net.URL;

/**
 * Pager adapter for the items of a carousel table.
 *
 */
public class CarouselTableAdapter extends PagerAdapter {

	
	private CarouselTableHandler handler;
	private Context context;
	private int thumbnailWidth;
	private int thumbnailHeight;
	
	private View.OnClickListener clickListener = null;
	
	private View primaryView = null;
	/**
	 * -1 means no primary item yet.
	 */
	private int primaryPosition = -1;
	
	/**
	 * Constructor for an adapter.
	 */
	public CarouselTableAdapter(Context context, CarouselTableHandler handler, int thumbnailWidth, int thumbnailHeight) {
		this.context = context;
		this.handler = handler;
		this.thumbnailWidth = thumbnailWidth;
		this.thumbnailHeight = thumbnailHeight;
	}

	/**
	 * Loads the image for the carousel item.
	 *
	 * @param container Parent view.
	 * @param imageUrl Image URL to load or null to
	 * load nothing.
	 */
	private void loadCarouselImage(View container, String imageUrl) {
		final Context context = this.context;
		final View spinner = container.findViewById(R.id.loading_spinner);
		ImageView image = (ImageView)container.findViewById(R.id.carousel_image_large);
		
		// The tag holds the URL last loaded into the view, so the same image is not fetched twice.
		if (imageUrl != null && !imageUrl.equals(image.getTag())) {
			spinner.setVisibility(View.VISIBLE);
			ImageLoader.ImageLoadListener listener = new ImageLoader.ImageLoadListener() {

                @Override
                public void imageDownloadFailed(ImageView imageView) {
                }

                @Override
                public void imageLoadComplete(ImageView imageView, boolean isFromCache) {
                    ViewUtils.setVisibleAnimated(spinner, false, context);
                }
            };

			ImageLoader.loadImage(image, imageUrl, true, listener);
		}
	}
	
	/**
	 * Gets the item's image URL.
	 *
	 * @param position Item position to retrieve.
	 * @return Image URL of the item.
	 */
	private String getImageUrl(int position) {
		URL url = null;
		CarouselContentHandler content = handler.getItemContent(position);
		if (content != null && content.hasData()) {
			// Width -1 with height 0 asks the image set for its large image.
			url = content.images.getOptimalUrl(-1, 0);
		}
		
		return url != null ? url.toString() : null;
	}
	
	/**
	 * Removes the thumbnail of each loaded carousel item from the image cache.
	 */
	private void preloadImages() {
		for (int i = 0; i < handler.tableRows.size(); i++) {
			CarouselContentHandler content = handler.getItemContent(i);
			if (content != null && content.hasData()) {
				URL url = content.images.getOptimalUrl(thumbnailWidth, 0);
				// Throws if an item has no thumbnail-width URL.
				ImageLoader.removeFromCache(url.toString());
			}
		}
	}
	
	/**
	 * Clears cached thumbnails and releases references.
	 */
	public void release() {
		// Must run before handler is cleared, since it reads the rows.
		preloadImages();

		context = null;
		primaryView = null;
		handler = null;
	}
	
	/**
	 * Reloads the image of the given item if it is the primary item.
	 *
	 * @param position Position of the item to refresh.
	 */
	public void refreshItem(int position) {
		// Only the shown page is refreshed; other pages update when they become primary.
		if (position == primaryPosition && primaryView != null) {
			String imageUrl = getImageUrl(position);
			loadCarouselImage(primaryView, imageUrl);
		}
	}

	/**
	 * @param clickListener For each of the carousel images.
	 */
	public void setOnImageClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {		
		View view = (View)object;
		ViewUtils.cleanupView(view);

		container.removeView(view);
	}

	@Override
	public int getCount() {
		// Throws once release has cleared the handler.
		return handler.tableRows.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		Log.d("CarouselTableAdapter", "instantiateItem(" + position + ")");
		TableRow row = handler.tableRows.get(position);
		// Stores the one-based page index as the row's position.
		row.setPosition(Integer.toString(position + 1));
		
		View parent = ViewUtils.inflate(R.layout.table_carousel_item, null, context);
		
		container.addView(parent);
		
		ImageView image = (ImageView)parent.findViewById(R.id.carousel_image_large);
		image.setOnClickListener(clickListener);
		String imageUrl = getImageUrl(position);
		// Until the large image is cached, the small thumbnail is shown; the spinner appears only
		// while item content is still loading.
		if (imageUrl == null || !ImageLoader.isCached(imageUrl)) {
			URL url = row.getOptimalUrl((int)context.getResources().getDimension(R.dimen.small_carousel_thumbnail_width), 0);
			// Throws if the row has no image set and no thumbnail URL.
			imageUrl = url.toString();
			CarouselContentHandler content = handler.getItemContent(position);
			if (content != null && !content.hasData())
				parent.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
		}
		ImageLoader.loadImage(image, imageUrl, true);
		
		return parent;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) { }

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Loading the large image here lets it replace the thumbnail for the page now in view.
		primaryView = (ViewGroup)object;
		primaryPosition = position;

		String imageUrl = getImageUrl(position);
		loadCarouselImage(primaryView, imageUrl);

		super.setPrimaryItem(container, position, object);
	}
}
