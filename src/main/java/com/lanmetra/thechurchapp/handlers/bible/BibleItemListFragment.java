/*
 * Base for the book and chapter pickers. It fetches the feed at getUrl() through ApiManager,
 * parses it with the subclass's parser and lists it with the subclass's adapter. The parsed items
 * stay in a field, so a later initializeContent shows them again without a request. A failed or
 * unparseable response leaves items as they were and shows the error view, so on a first load the
 * next start asks again.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.util.Log;

import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.NetworkUtil;

import java.util.List;
import java.util.Map;

/**
 * A list of books or chapters fetched from getUrl(), for picking the passage the Bible text shows.
 */
public abstract class BibleItemListFragment<T> extends HandlerListFragment implements FeedListener {
	private static final String TAG = "BibleItemListFragment";

	protected BibleHandler handler;
	protected List<T> items;

	public BibleItemListFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public BibleItemListFragment(NavigationHandler handler) {
		super(handler);
		// The NavigationHandler is cast here, so any other handler type throws ClassCastException.
		this.handler = (BibleHandler) handler;
	}

	protected abstract BibleItemAdapter<T> createAdapter(HandlerListFragment container, List<T> items, BibleHandler handler);

	protected abstract BibleItemParser<T> createParser();

	protected abstract String getUrl();

	/**
	 * The list is fetched once; later starts show the items already read.
	 */
	@Override
	public void initializeContent() {
		if (items != null) {
			showItems();
		} else {
			showLoading();
			ApiManager.getInstance().requestFeed(getUrl(), handler.getHandlerName(), this);
		}
	}

	private void showItems() {
		setListAdapter(createAdapter(this, items, handler));
		showContent();
	}

	@Override
	public void FeedLoaded(String response, int status, Map<String, String> headers) {
		// A null body or an error status counts as a failure before any parsing is tried.
		if (response == null || NetworkUtil.isErrorStatus(status)) {
			showError();
			return;
		}

		try {
			// items is assigned only when parsing succeeds.
			items = createParser().parse(response);
		} catch (Exception e) {
			Log.e(TAG, "Bible list parse error: " + e);
			showError();
			return;
		}

		showItems();
	}

	@Override
	public void FeedLoadError(Exception error) {
		showError();
	}
}
