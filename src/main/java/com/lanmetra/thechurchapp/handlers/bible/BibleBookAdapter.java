/*
 * Binds one book row: it shows the book's name and passes the book id and the handler's current
 * book to setCurrentIndicator, so the book being read can be marked.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;

import java.util.List;

public class BibleBookAdapter extends BibleItemAdapter<BibleBook> {

	public BibleBookAdapter(HandlerListFragment container, List<BibleBook> items, BibleHandler handler) {
		super(container, items, handler);
	}

	@Override
	protected void bindView(int position, View view, BibleBook item) {
		TextView nameTextView = (TextView) view.findViewById(R.id.bible_book_name);
		ImageView currentImageView = (ImageView) view.findViewById(R.id.bible_book_current);
		
		nameTextView.setText(item.name);
		setCurrentIndicator(currentImageView, item.id, handler.book);
	}

}
