/*
 * Keeps the reader's position in the Bible, namely language, version, book and chapter, in public
 * fields that the book and chapter list fragments read and change, and updates it from
 * colon-separated commands. UpdateFromUrl and UpdateFromPlaylist need a playlist command of at
 * least six parts, and UpdateFromChapter needs a chapter command of at least four; shorter
 * commands are ignored. getFragment creates one BibleTextFragment on first use, and tapping the
 * action-bar title opens the book list in a new activity.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.net.URLDecoder;

public class BibleHandler extends NavigationHandler {
	protected HandlerFragment fragment = null;
	
	public String language;
	public String version;
	public String book;
	public String bookDisplayName;
	public String chapter;
	public String parameters;
	public boolean shouldReloadBibleText = false;
	private final static String TAG = "BibleHandler";
	public String audioDisplayUrl;
	public int organizationId;
	public String organization;
	
	
	/**
	 * Keeps the first run of digits, so "Chapter 12b" becomes "12"; input with no digits does not
	 * match and is kept whole, and null or blank input leaves chapter unchanged.
	 */
	private void setChapter(String newValue) {
		if(newValue == null || "".equals(newValue.trim())){
			return;
		}
		String tmp = newValue.replaceAll("\\D*(\\d+).*", "$1");
		Log.d("Bible", "setChapter: old value: *" + newValue + "* new value: *" + tmp + "*");
		if(tmp != null && !"".equals(tmp.trim())){
			this.chapter = tmp;
		}
	}
	
	/**
	 * Drops everything up to and including PARAMETERS plus the one character after it, so
	 * "PARAMETERS=v3" becomes "v3"; text without PARAMETERS is kept as it is.
	 */
	private void setParamters(String params) {
		if(params == null || "".equals(params.trim())){
			return;
		}
		//strip out PARAMETERS portion of string
		this.parameters = params.replaceAll(".*PARAMETERS.", "");
	}

	public BibleHandler() {
		type = HandlerType.Bible;
	}
	
	@Override
	public Parser getParser() {
		return new BibleParser();
	}
	
	private static String URL_FORMAT = "fcbhbible:playlist:%s:%s:%s:%s";
	public void UpdateFromUrl(String param) {
		Log.d("Bible", "UpdateFromUrl: " + param);
		// For example, "fcbhbible:playlist:eng:KJV:GEN:3" splits into six parts and gives language
		// eng, version KJV, book GEN and chapter 3; a seventh part, if present, becomes
		// parameters, and the first two parts are not checked.
		String[] parts = param.split(":");
		String[] urlParts = URL_FORMAT.split(":");
		if(parts == null || parts.length < urlParts.length){
			return;
		}
		language = parts[2];
		version = parts[3];
		book = parts[4];
		setChapter(parts[5]);
		setParamters(parts.length > urlParts.length ? parts[6] : null);
	}
	
	private static String CHAPTER_FORMAT = "fcbhbible:newchapter:%s:%s";
	public void UpdateFromChapter(String param){
		// For example, "fcbhbible:newchapter:1+John:4" sets chapter 4 and, after URL-decoding, the
		// display name "1 John"; the book id is left unchanged.
		String[] parts = param.split(":");
		String[] urlParts = CHAPTER_FORMAT.split(":");
		if(parts == null || parts.length < urlParts.length){
			return;
		}
		setChapter(parts[3]);
		String bookName = URLDecoder.decode(parts[2]);
		updateBookDisplayName(bookName);
	}
	private void updateBookDisplayName(String bookName) {
		if (null == bookName){ //set as default if no book information.
			bookName = TheChurchApp.getAppContext().getString(R.string.bible);
		}
		bookDisplayName = bookName;
	}
	
	public void UpdateFromPlaylist(String param){
		UpdateFromUrl(param);
	}
	
	
	@Override
	public HandlerFragment getFragment() {
		if(fragment == null){
			fragment = new BibleTextFragment(this);
		}
		return fragment;
	}
	
	/**
	 * Gives text such as "Genesis 3" once both the name and the chapter are known, and otherwise
	 * the generic Bible string.
	 */
	public String getDisplayName() {
		if (bookDisplayName != null && chapter != null) {
			return String.format("%s %s", bookDisplayName, chapter);
		} else {
			return TheChurchApp.getAppContext().getString(R.string.bible);
		}
	}
	
	@Override
	public boolean supportsActionItem(int itemId) {
		switch(itemId) {
		case R.id.actionbar_title:
			return true;
		}
		return false;
	}

	/**
	 * The book list is started from the fragment's activity, so the click is handled only after
	 * getFragment has created the fragment.
	 */
	@Override
	public boolean onActionItemClicked(int itemId) {
		if (itemId == R.id.actionbar_title && fragment != null) {
			BibleBookListFragment optionsFragment = new BibleBookListFragment(BibleHandler.this);
			FragmentHostActivity.showFragmentInNewActivity(optionsFragment, fragment.getActivity());
			return true;
		} else {
			return false;
		}
	}
}
