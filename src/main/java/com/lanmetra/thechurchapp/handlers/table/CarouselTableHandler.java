package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Handler for a carousel table on a page.
 *
 */
public class CarouselTableHandler extends TableHandler {

	/** Tag for logging. */
	@SuppressWarnings("unused")
	private static final String TAG = "CarouselTableHandler";
	
	/**
	 * Constructor.
	 */
	public CarouselTableHandler() {
		super();
		type = HandlerType.CarouselTable;
	}
	
	@Override
	public Class<?> getTargetActivityClass() {
		return FullscreenFragmentActivity.class;
	}
	
	@Override
	public HandlerFragment getFragment() {
		// The fragment is created once and reused on later calls.
		if (fragment == null)
			fragment = new CarouselTableFragment(this);
		return fragment;
	}
	
    /**
     * Gets the individual carousel item.
     *
     * @param position Position to get.
     * @return The carousel item handler at the specified position.
     */
	public CarouselContentHandler getItemContent(int position) {
		CarouselContentHandler content = null;
		
		if (tableRows != null && position >= 0 && position < tableRows.size()) {
			TableRow row = tableRows.get(position);
			ActionHandler actionHandler = row.getHandler();
			// A row whose handler reports "nohandler" is swapped for a carousel content handler on
			// the same feed URI, so later calls find the cached instance and its loaded data.
			if (actionHandler != null && actionHandler instanceof NavigationHandler && "nohandler".equals(actionHandler.toString())) {
				ContentHandler handler = ContentHandler.CreateHandler("carousel", actionHandler.getFeedUri());
				row.setHandler(handler);
				actionHandler = handler;
			}
			
			// Any other handler type yields null, as does an out-of-range position or missing
			// rows.
			if (actionHandler != null && actionHandler instanceof CarouselContentHandler) {
				content = (CarouselContentHandler)actionHandler;
			}
		}
		
		return content;
	}
	
    /**
     * Gets an individual carousel item.
     *
     * @param position Position of item.
     * @param listener Listener to receive callback when carousel item
	 * has been downloaded.
     */
	public void loadItemContent(int position, ContentHandler.OnContentLoadedListener listener) {
		// Does nothing when the item is missing or the listener is null.
		CarouselContentHandler itemContent = getItemContent(position);
		if (itemContent != null && listener != null) {
			// Already-loaded content answers at once; otherwise the listener waits for loadData to
			// finish.
			if (itemContent.hasData()) {
				listener.onLoaded(itemContent);
			} else {
				itemContent.setOnContentLoadedListener(listener);
				itemContent.loadData();
			}
		}
	}

}
