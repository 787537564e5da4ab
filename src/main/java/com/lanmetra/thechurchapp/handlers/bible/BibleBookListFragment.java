/*
 * Lists the books for the handler's language and version, and on a tap moves the shared
 * BibleHandler to that book and opens its chapter list in the same activity.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

public class BibleBookListFragment extends BibleItemListFragment<BibleBook> {
	
	private static String bookListUrlFormat = "/bible/books/%s/%s.json";
	
	public BibleBookListFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public BibleBookListFragment(NavigationHandler handler) {
		super(handler);
	}
	
	@Override
	protected BibleItemAdapter<BibleBook> createAdapter(HandlerListFragment container, List<BibleBook> items, BibleHandler handler) {
		return new BibleBookAdapter(container, items, handler);
	}
	
	@Override
	protected String getUrl() {
		// The base comes from the thechurchapp.bible.base system property, with a fallback;
		// language eng and version KJV give base plus /bible/books/eng/KJV.json.
		return String.format(System.getProperty("thechurchapp.bible.base", "http://bible.example") + bookListUrlFormat, handler.language, handler.version);
	}
	
	@Override
	protected BibleItemParser<BibleBook> createParser() {
		return new BibleBookParser();
	}
	
	/**
	 * Keeps the current chapter when the tapped book is already the current one, and otherwise
	 * starts at chapter 1.
	 */
	private String getChapterForBook(BibleBook book) {
		String chapter = "1";
		if(book.id.equals(handler.book))
			chapter = handler.chapter;
		return chapter;
	}

	@Override
	public int getRowLayoutResourceId() {
		return R.layout.bible_book_row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BibleBook book = items.get(position);
		// The chapter must be chosen before handler.book is overwritten, because getChapterForBook
		// compares against the old book; swapped, every tap would keep the old chapter.
		handler.chapter = getChapterForBook(book);
		handler.book = book.id;
		handler.bookDisplayName = book.name;
		handler.shouldReloadBibleText = true;
		
		BibleChapterListFragment chapterListFragment = new BibleChapterListFragment(handler);
		FragmentHostActivity hostActivity = (FragmentHostActivity)getActivity();
        hostActivity.showFragmentInCurrentActivity(chapterListFragment);
	}

}
