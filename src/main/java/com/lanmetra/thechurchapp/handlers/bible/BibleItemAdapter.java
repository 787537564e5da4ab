package com.lanmetra.thechurchapp.handlers.bible;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.util.ViewUtils;

import java.util.List;

/**
 * Rows of a book or chapter list, in the container's row layout; subclasses bind each item.
 */
public abstract class BibleItemAdapter<T> extends ArrayAdapter<T> {
	protected BibleHandler handler;
	private int rowLayoutResId;

	public BibleItemAdapter(HandlerListFragment container, List<T> items, BibleHandler handler) {
		super(container.getActivity(), container.getRowLayoutResourceId(), items);
		this.handler = handler;
		// Kept so getView inflates new rows with the same layout the superclass was given.
		this.rowLayoutResId = container.getRowLayoutResourceId();
	}

	protected abstract void bindView(int position, View view, T item);

	/**
	 * Shows the indicator only on the row of the item the handler is currently on.
	 */
	protected void setCurrentIndicator(ImageView indicator, String value, String currentValue) {
		// A null value never counts as current, even when currentValue is also null. INVISIBLE
		// keeps the indicator's space, so rows stay aligned.
		indicator.setVisibility(value != null && value.equals(currentValue) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows keep the previous item's state, so bindView must set everything it shows.
		if (view == null)
			view = ViewUtils.inflate(rowLayoutResId, null, getContext());

		bindView(position, view, getItem(position));

		return view;
	}
}
