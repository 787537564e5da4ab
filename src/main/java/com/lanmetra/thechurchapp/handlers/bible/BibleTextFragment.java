package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.NetworkUtil;

import java.util.Map;

/**
 * Shows the current chapter's text in a web view. The page's fcbhbible: links move the handler to
 * another chapter or passage; tapping the title opens the book and chapter lists.
 */
public class BibleTextFragment extends HandlerFragment implements FeedListener {

	/**
	 * Placeholders in order: language, version, book, chapter. E.g. "eng", "v1", "john", "3" give
	 * base + "/bible/text/eng/v1/john/3.html".
	 */
	private static String textUrlFormat = "/bible/text/%s/%s/%s/%s.html";
	private static final String NEW_CHAPTER_LINK = "fcbhbible:newchapter:";
	private static final String PLAYLIST_LINK = "fcbhbible:playlist:";

	private BibleHandler bibleHandler;
	private WebView webView;
	private String textUrl;

	public BibleTextFragment() {
	}

	@SuppressLint("ValidFragment")
	public BibleTextFragment(BibleHandler handler) {
		super(handler);
		bibleHandler = handler;
	}

	/**
	 * Loaded once per view, and again after a failed load; a book or chapter picked in the lists
	 * sets shouldReloadBibleText.
	 */
	@Override
	public void initializeContent() {
		// The flag is cleared before loading, so one pick causes one reload.
		if (textUrl == null || bibleHandler.shouldReloadBibleText) {
			bibleHandler.shouldReloadBibleText = false;
			loadText();
		}
	}

	private void loadText() {
		setTitle(bibleHandler.getDisplayName());
		// The base comes from a system property, falling back to the default given here.
		textUrl = String.format(System.getProperty("thechurchapp.bible.base", "http://bible.example") + textUrlFormat, bibleHandler.language, bibleHandler.version, bibleHandler.book, bibleHandler.chapter);
		showLoading();
		ApiManager.getInstance().requestFeed(textUrl, bibleHandler.getHandlerName(), this);
	}

	/**
	 * True stops the web view from following the link; false lets it load the URL itself.
	 */
	private boolean onBibleLink(String url) {
		if (url.startsWith(NEW_CHAPTER_LINK)) {
			// The page itself has moved on; only the title follows it.
			bibleHandler.UpdateFromChapter(url);
			setTitle(bibleHandler.getDisplayName());
			return true;
		} else if (url.startsWith(PLAYLIST_LINK)) {
			// A playlist link names a different passage, so the whole text is fetched again.
			bibleHandler.UpdateFromPlaylist(url);
			loadText();
			return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);

		webView = new WebView(getActivity());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return onBibleLink(url);
			}
		});
		((ViewGroup) contentRootView).addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// A new web view has no text yet.
		textUrl = null;

		return root;
	}

	@Override
	public void FeedLoaded(String response, int status, Map<String, String> headers) {
		if (response == null || NetworkUtil.isErrorStatus(status)) {
			// Cleared so the next initializeContent retries the load.
			textUrl = null;
			showError();
		} else {
			// textUrl as base URL makes relative links and resources in the page resolve against
			// the feed location.
			webView.loadDataWithBaseURL(textUrl, response, "text/html", "UTF-8", null);
			showContent();
		}
	}

	@Override
	public void FeedLoadError(Exception error) {
		textUrl = null;
		showError();
	}
}
