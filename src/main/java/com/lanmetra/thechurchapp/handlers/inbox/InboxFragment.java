/*
 * Inbox list screen built on PlainTableFragment: it binds the InboxHandler's rows through an
 * InboxRowAdapter, picks inbox layouts for the disabled and empty errors, and manages a show-more
 * footer. Paging starts when the footer button calls InboxHandler.loadMore. After a later page
 * loads or fails, the handler calls refreshItems, which resets the adapter's items and rebuilds
 * the footer from canLoadMore. On resume, a reload also happens when the notification setting
 * differs from the one seen at the last load.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.LoadFailureReason;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.PlainTableFragment;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;

/**
 * Table fragment that handles inbox specific logic.
 */
public class InboxFragment extends PlainTableFragment {

  public InboxFragment() {}

  public InboxFragment(NavigationHandler handler) {
    super(handler);
    // Only this constructor sets inboxHandler; the empty constructor leaves it null.
    inboxHandler = (InboxHandler) handler;
  }

  @Override
  protected void setupTableRowAdapter() {
    // While the handler has no rows, no adapter is created or set.
    if (inboxHandler.tableRows != null) {
      adapter = new InboxRowAdapter<>(this.getActivity(),
          AppComponentFactory.create(this), this.getRowLayoutResourceId(),
          inboxHandler.tableRows);
      setListAdapter(adapter);
    }
  } // setupTableRowAdapter

  @Override
  public int getLayoutResourceId() {
    return R.layout.inbox;
  } // getLayoutResourceId

  @Override
  public int getRowLayoutResourceId() {
    return R.layout.inbox_row;
  } // getRowLayoutResourceId

  @Override
  protected int getErrorLayoutResourceId(LoadFailureReason loadFailureReason) {
    // DISABLED and EMPTY get inbox-specific layouts; every other reason falls back to the parent's
    // layout.
    switch (loadFailureReason) {
      case DISABLED:
        return R.layout.inbox_error_disabled;
      case EMPTY:
        return R.layout.inbox_error_empty;
      default:
        return super.getErrorLayoutResourceId(loadFailureReason);
    }
  } // getErrorLayoutResourceId

  @Override
  protected boolean shouldLoadDataOnResume() {
    // For example, if the last load saw notifications off (inboxEnabled false) and the user has
    // since turned them on, the values differ and resuming reloads the data.
    return super.shouldLoadDataOnResume()
        || (inboxHandler != null && inboxHandler.inboxEnabled != SettingsHandler.notificationsEnabled());
  } // shouldLoadDataOnResume

  @Override
  protected boolean updateErrorView(LoadFailureReason loadFailureReason) {

    boolean result = super.updateErrorView(loadFailureReason);

    // This applies only when the parent actually updated the error view for a DISABLED reason. The
    // edit button then opens a "settings" handler for settingsUrl and is hidden when no url is
    // known.
    if (result && loadFailureReason == LoadFailureReason.DISABLED) {

      Button editButton = (Button) errorView.findViewById(R.id.edit_settings_button);
      editButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          NavigationHandler handler = NavigationHandler.CreateHandler(
              "settings", inboxHandler.settingsUrl);
          handler.navigate(InboxFragment.this.getActivity());
        }
      });

      if (inboxHandler == null || inboxHandler.settingsUrl == null) {
        editButton.setVisibility(View.GONE);
      }

    }

    return result;
  } // updateErrorView

  @Override
  public void initializeContent() {
    if (inboxHandler != null) {
      // The saved read time is refreshed from preferences and the footer rebuilt before the parent
      // initializes the content.
      InboxHandler.loadSavedReadTime();
      this.updateLoadMoreFooter();
    }
    super.initializeContent();
  } // initializeContent

  public void refreshItems() {
    // This hands the adapter the handler's current row list and rebuilds the footer. After a
    // failed page, the footer therefore comes back with its button visible and the spinner hidden.
    adapter.setItems(inboxHandler.tableRows);
    this.updateLoadMoreFooter();
  } // refreshItems

  // private methods

  private void updateLoadMoreFooter() {
    // add load more button as footer
    if (this.getListView() != null) {
      // remove existing footer
      if (this.getListView().getFooterViewsCount() > 0) {
        // The previous footer is removed before a new one is built; otherwise each refresh would
        // stack another footer under the list.
        this.getListView().removeFooterView(footerView);
      }
      // bind a new one
      footerView = (inboxHandler.canLoadMore) ? this.createLoadMoreFooter() : null;
      // show if available
      if (footerView != null) {
        // The footer is added as not selectable, so it does not act as a list row.
        this.getListView().addFooterView(footerView, null, false);
      }
    }
  } // updateLoadMoreFooter

  private View createLoadMoreFooter() {
    ViewGroup footer = (ViewGroup) ViewUtils.inflate(R.layout.inbox_list_footer, null, this.getActivity());
    final Button showMoreButton = (Button) footer.findViewById(R.id.show_more_button);
    final ProgressBar loadingIndicator = (ProgressBar) footer.findViewById(R.id.show_more_loading);
    showMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the button requests the next page and swaps the button for the spinner; the
        // footer rebuilt on the next refresh starts with the button shown again.
        inboxHandler.loadMore();
        ViewUtils.setVisibleAnimated(showMoreButton, false, InboxFragment.this.getActivity());
        ViewUtils.setVisibleAnimated(loadingIndicator, true, InboxFragment.this.getActivity());
      }
    });
    // A fresh footer always starts with the button visible and the spinner invisible but still
    // taking its space.
    showMoreButton.setVisibility(View.VISIBLE);
    loadingIndicator.setVisibility(View.INVISIBLE);
    return footer;
  } // createLoadMoreFooter

  // data

  private InboxRowAdapter adapter = null;

  // support

  private InboxHandler inboxHandler = null;

  // keep a reference to the footer view, so we can remove/add it when
  // refreshing the list
  private View footerView = null;

} // class
