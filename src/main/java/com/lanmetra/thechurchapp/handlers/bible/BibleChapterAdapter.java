/*
 * Binds one chapter row: it shows the chapter's name and passes the chapter number and the
 * handler's current chapter, both held as strings, to setCurrentIndicator so the current chapter
 * can be marked.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;

import java.util.List;

public class BibleChapterAdapter extends BibleItemAdapter<BibleChapter> {

	public BibleChapterAdapter(HandlerListFragment container, List<BibleChapter> items, BibleHandler handler) {
		super(container, items, handler);
	}

	@Override
	protected void bindView(int position, View view, BibleChapter item) {
		TextView nameTextView = (TextView) view.findViewById(R.id.bible_chapter_name);
		ImageView currentImageView = (ImageView) view.findViewById(R.id.bible_chapter_current);
		
		nameTextView.setText(item.name);
		setCurrentIndicator(currentImageView, item.number, handler.chapter);
	}

}
