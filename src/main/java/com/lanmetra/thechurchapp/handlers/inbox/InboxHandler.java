/*
 * Loads the inbox feed page by page as a TableHandler. Each request posts JSON naming the current
 * page. Page 1 goes through the parent's normal feed handling; later pages are parsed into this
 * handler and passed to the fragment through refreshItems. canLoadMore is recomputed after every
 * successful parse by comparing the row count with the count from the previous parse. Loading is
 * refused with a DISABLED error when notifications are off, and the last read time is kept in a
 * static field backed by shared preferences.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.SharedPreferences;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.LoadFailureReason;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.http.HttpRequest;

import java.util.Locale;
import java.util.Map;

/**
 * An ActionHandler that displays a feed of inbox items.
 */
public class InboxHandler extends TableHandler {

  public static final String JSON_VALUE = "inbox";

  public InboxHandler() {
    super();
    type = HandlerType.Inbox;
    handlerName = JSON_VALUE;
  }

  @Override
  public HandlerFragment getFragment() {
    if (fragment == null) {
      fragment = new InboxFragment(this);
    }
    return fragment;
  }

  @Override
  public Class<?> getTargetActivityClass() {
    return InboxActivity.class;
  }

  @Override
  public HttpRequest getHttpURLConnectionOptions() {
    HttpRequest connectionOptions = new HttpRequest();
    connectionOptions.contentType = "application/json";
    // For example, pageCount 3 gives the body {"items":{"page":3}}; Locale.US keeps the digits
    // ASCII.
    String json = String.format(Locale.US, "{\"items\":{\"page\":%d}}", pageCount);
    connectionOptions.body = json.getBytes();
    return connectionOptions;
  }

  @Override
  public void FeedLoaded(String resourceData, int responseCode, Map<String, String> headers) {
    // if it's the first page, use standard processing
    if (pageCount == 1) {
      super.FeedLoaded(resourceData, responseCode, headers);
    } else {
      // otherwise load the new page
      this.parseJson(resourceData);
      // The fragment is refreshed only when its view exists, so rows parsed while the view is gone
      // show up the next time content is initialized.
      InboxFragment fragment = (InboxFragment) this.getFragment();
      if (fragment != null && fragment.getView() != null) {
        fragment.refreshItems();
      }
    }
  } // FeedLoaded

  @Override
  public boolean parseJson(String json) {
    boolean result = super.parseJson(json);
    if (result) {
      // Example: 20 rows after page 1 gives 0 < 20, so more can load and prevItemCount becomes 20;
      // if the next parse still leaves 20 rows, 20 < 20 is false and the footer is dropped.
      canLoadMore = tableRows != null && prevItemCount < tableRows.size();
      if (tableRows != null) {
        prevItemCount = tableRows.size();
      }
    }
    return result;
  }

  @Override
  protected void onParseCompleted() {
    // A null or empty row list shows the EMPTY layout in place of the parent's completion step.
    if (tableRows != null && tableRows.size() > 0) {
      super.onParseCompleted();
    } else {
      // show the empty layout
      this.getFragment().showError(LoadFailureReason.EMPTY);
    }
  } // onParseCompleted

  // overrriden to handle errors differently
  @Override
  public void loadDataFailed(LoadFailureReason loadFailureReason) {
    // Failures on later pages leave the rows already shown on screen; the page is given back
    // and the footer rebuilt, so "Show More" can ask for it again.
    if (pageCount == 1) {
      super.loadDataFailed(loadFailureReason);
    } else {
      pageCount--;
      InboxFragment fragment = (InboxFragment) this.getFragment();
      if (fragment != null && fragment.getView() != null) {
        fragment.refreshItems();
      }
    }
  } // loadDataFailed

  @Override
  public boolean loadData() {
    // The setting is recorded on every call, so that InboxFragment.shouldLoadDataOnResume can
    // later detect a change.
    inboxEnabled = SettingsHandler.notificationsEnabled();
    if (!inboxEnabled) {
      this.getFragment().showError(LoadFailureReason.DISABLED);
      return false;
    }
    // A load that goes out again starts over from the first page.
    if (dataState != DataState.DOWNLOADING && dataState != DataState.DOWNLOAD_COMPLETE) {
      pageCount = 1;
      prevItemCount = 0;
    }
    // While the state is DOWNLOADING or DOWNLOAD_COMPLETE, the paging counters are left as they
    // are.
    return super.loadData(this.getFeedSource());
  } // loadData

  public static void loadSavedReadTime() {
    // This reads 0 when no read time has been saved yet.
    lastReadTime = TheChurchApp.getPreferences().getLong(INBOX_LAST_READ_TIME_KEY, 0);
  } // loadSavedReadTime

  public static void saveReadTime() {
    // The current time in milliseconds is stored in the static field and written synchronously
    // with commit.
    lastReadTime = AppUtil.getCurrentDate().getTime();
    SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
    editor.putLong(INBOX_LAST_READ_TIME_KEY, lastReadTime);
    editor.commit();
  } // saveReadTime

  public static long getLastReadTime() {
    return lastReadTime;
  } // getLastReadTime

  public void loadMore() {
    // The counter is raised before the request, so the request options carry the new page;
    // loadDataFailed lowers it again on failure.
    pageCount++;
    // This goes straight to ApiManager rather than through loadData, so the notification check and
    // the counter reset are skipped.
    ApiManager.getInstance().requestFeedWithOptions(this.getFeedSource(), getHandlerName(), this,
        this.getHttpURLConnectionOptions());
  } // loadMore
  
  // Implementation of Parcelable interface
  
  @Expose public String settingsUrl = null;
  
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);
    // settingsUrl is written after the parent's data, and readFromParcel must read it back in the
    // same order.
    parcel.writeString(settingsUrl);
  } // writeToParcel
  
  @Override
  public void readFromParcel(Parcel parcel) {
    super.readFromParcel(parcel);
    settingsUrl = parcel.readString();
  } // readFromParcel
  
  // Fields
  
  protected HandlerFragment fragment = null;
  
  // flag indicating whether inbox is enabled
  public boolean inboxEnabled = false;
  
  // caching
  private static final String INBOX_LAST_READ_TIME_KEY = "inbox_last_read_time";
  /**
   * This is static, so it is shared by every InboxHandler and by the detail fragment that updates
   * it.
   */
  private static long lastReadTime = 0;
  
  // paging
  private int pageCount = 1;
  private int prevItemCount = 0;
  /**
   * InboxFragment reads this flag to decide whether to add the show-more footer.
   */
  public boolean canLoadMore = false;
  
  private static final String TAG = "InboxHandler";
} // class
