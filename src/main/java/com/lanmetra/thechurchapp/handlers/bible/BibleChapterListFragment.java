/*
 * Lists the chapters of the handler's current book, titled with the book's display name; a tap
 * records the chapter on the shared BibleHandler and finishes the host activity.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

public class BibleChapterListFragment extends BibleItemListFragment<BibleChapter> {
	private static String chapterListUrlFormat = "/bible/chapters/%s/%s/%s.json";
	
	public BibleChapterListFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public BibleChapterListFragment(NavigationHandler handler) {
		super(handler);
	}

	@Override
	protected BibleItemAdapter<BibleChapter> createAdapter(HandlerListFragment container, List<BibleChapter> items, BibleHandler handler) {
		return new BibleChapterAdapter(container, items, handler);
	}

	@Override
	protected BibleItemParser<BibleChapter> createParser() {
		return new BibleChapterParser();
	}

	@Override
	protected String getUrl() {
		// For example, language eng, version KJV and book GEN give base plus
		// /bible/chapters/eng/KJV/GEN.json.
		return String.format(System.getProperty("thechurchapp.bible.base", "http://bible.example") + chapterListUrlFormat, handler.language, handler.version, handler.book);
	}

	@Override
	public int getRowLayoutResourceId() {
		return R.layout.bible_chapter_row;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		// The title is set after super.onCreateView has built the view.
		setTitle(handler.bookDisplayName);
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BibleChapter chapter = items.get(position);
		handler.chapter = chapter.number;
		handler.shouldReloadBibleText = true;
		// The book list shows this fragment in its own activity, so finishing closes that activity
		// and returns to the screen beneath it with the reload flag set.
		getActivity().finish();
	}
}
