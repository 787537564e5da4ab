/*
 * Lists the user's notes from listHandler.tableRows, with tap and long-press selection handled by
 * NoteListAdapter. A local broadcast receiver stays registered from onCreate to onDestroy and
 * reacts to note events. A delete event removes the row with the matching sapId and redraws the
 * list. An update event marks the data not loaded and reloads it behind a progress dialog. While
 * the fragment is hidden, an event only marks the data stale, and shouldLoadDataOnResume then
 * reloads it. skipNextLoading stops the base loading view from appearing during these event-driven
 * reloads, and an empty row list shows an empty-state view instead of the list.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.PlainTableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;

/**
 * A fragment that is used to display a list of notes
 */
public class NoteListFragment extends PlainTableFragment implements AdapterView.OnItemLongClickListener {
    /**
     * Created only in setupTableRowAdapter when tableRows is non-null. Both click handlers use it
     * without a check.
     */
    private NoteListAdapter adapter = null;
    /**
     * This is the base handler cast to NoteListHandler. It stays null after the default
     * constructor, so the receiver and most overrides check it.
     */
    private NoteListHandler listHandler = null;
    /**
     * Created on first use by showSyncDialog and then reused for every later show or hide.
     */
    private ProgressDialog syncDialog = null;
    /**
     * One-shot flag. The next showLoading call skips the base loading view and clears the flag
     * either way.
     */
    private boolean skipNextLoading = false;

    // region Shared
    private BroadcastReceiver noteEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final NoteEventSender.NoteEventType eventType = (NoteEventSender.NoteEventType) intent.getSerializableExtra(NoteEventSender.EXTRA_EVENT_TYPE);
            // Events of type NONE are ignored. A note extra is still required below before
            // anything changes.
            if (eventType != NoteEventSender.NoteEventType.NONE) {
                final NoteHandler sender = intent.getParcelableExtra(NoteEventSender.EXTRA_NOTE);
                // A list the system restored through the default constructor has no handler to update.
                if (sender != null && listHandler != null) {
                    if (isVisible()) {
                        if (eventType == NoteEventSender.NoteEventType.DELETE) {
                            // Identify the row to remove.
                            int indexToRemove = -1;
                            // Linear search for the first row whose NoteHandler sapId matches the
                            // sender's. Rows that are not notes are skipped.
                            for (int i = 0; i < listHandler.tableRows.size(); ++i) {
                                final TableRow row = listHandler.tableRows.get(i);
                                if (row.getHandler() instanceof NoteHandler && FormatUtil.equalsSafe(((NoteHandler)row.getHandler()).sapId, sender.sapId)) {
                                    indexToRemove = i;
                                    break;
                                }
                            }
                            // If no row matches, the list is unchanged but is still redrawn below.
                            if (indexToRemove != -1) {
                                listHandler.tableRows.remove(indexToRemove);
                            }

                            // Redraws the list. If the deleted row was the last one,
                            // initializeContent shows the empty state instead.
                            initializeContent();
                        }
                        else if (eventType == NoteEventSender.NoteEventType.UPDATE) {
                            // Force a reload.
                            listHandler.dataState = ActionHandler.DataState.NOT_LOADED;
                            // The sync dialog stands in for the loading view during this reload.
                            // It is dismissed when the reload ends in initializeContent or
                            // showEmptyState.
                            skipNextLoading = true;
                            showSyncDialog(true);
                            listHandler.loadData();
                        }
                    }
                    else {
                        // While hidden, the data is only marked stale. shouldLoadDataOnResume sees
                        // NOT_LOADED and reloads when the fragment resumes, and the flag keeps the
                        // loading view hidden.
                        skipNextLoading = true;
                        listHandler.dataState = ActionHandler.DataState.NOT_LOADED;
                    }
                }
            }
        }
    };

    /** Default constructor. */
    public NoteListFragment() {
    }

    /**
     * Another constructor to set the NoteListHandler
     * @param handler The NavigationHandler to set
     */
    public NoteListFragment(NavigationHandler handler) {
        super(handler);
        // The cast throws ClassCastException if the handler is not a NoteListHandler.
        this.listHandler = (NoteListHandler) handler;
    }

    /**
     * Needs an attached activity the first time, because that is when the dialog is built. Hiding
     * it when it is not showing does nothing.
     */
    private void showSyncDialog(boolean shouldShow) {
        if (syncDialog == null) {
            syncDialog = new ProgressDialog(getActivity());
            syncDialog.setMessage(getString(R.string.notes_syncing));
            syncDialog.setTitle(null);
        }

        if (shouldShow) {
            syncDialog.show();
        }
        else if (syncDialog.isShowing()) {
            syncDialog.dismiss();
        }
    }

    // endregion

    /**
     * Shows an empty state view in the table.
     * This should give the user something to see besides a blank screen
     */
    public void showEmptyState() {
        // An emptied reload ends the UPDATE reload flow too.
        if (syncDialog != null)
            showSyncDialog(false);
        // Calls the base showContent, not this class's override. That override would hide the
        // empty-state view and show the list again.
        super.showContent();

        ViewUtils.setVisible(findViewById(R.id.emptyStateView), true);
        ViewUtils.setVisible(findViewById(android.R.id.list), false);
    }

    // region Overrides

    @Override
    public int getLayoutResourceId() {
        return R.layout.notes;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.inbox_row;
    }

    @Override
    public void initializeContent() {
        // Dismissing first ends any UPDATE reload that brought rows back.
        showSyncDialog(false);

        // Zero rows show the empty state. A null handler falls through to the base initialization.
        if (listHandler != null && listHandler.tableRows.size() <= 0) {
            showEmptyState();
        }
        else {
            super.initializeContent();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and not in onResume, so delete and update events still arrive while the
        // fragment is hidden.
        super.onCreate(savedInstanceState);

        // Listen for note updates and deletions.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(noteEventReceiver, new IntentFilter(NoteEventSender.ACTION_NAME));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // Long-click selection and the create button are set up only when the fragment has a
        // handler.
        if (this.listHandler != null) {
            // Listen for long-clicks.
            if (this.listView != null) {
                this.listView.setOnItemLongClickListener(this);
            }

            // Set up the floating action button.
            final FloatingActionButton createNoteButton = (FloatingActionButton)result.findViewById(R.id.createNoteButton);
            if (this.listHandler.initItem != null) {
                createNoteButton.setContentDescription(this.listHandler.initItem.getName());
            }
            createNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // initItem can be null. The button then shows an error toast instead of
                    // navigating.
                    if (listHandler.initItem != null) {
                        NavigationHandler.navigate(listHandler.initItem, getActivity());
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.notes_error_unable_to_create, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Set the button color, if specified.
            final int brandColor = AppInstance.getCurrent().getBrandColor();
            // A brand color of 0 counts as unset. The tint and white icon are applied only when
            // white contrasts with the brand color, and otherwise the theme colors stay.
            if (brandColor != 0 && ColorUtils.hasContrast(brandColor, Color.WHITE)) {
                createNoteButton.setBackgroundTintList(ColorStateList.valueOf(brandColor));
                createNoteButton.setColorFilter(Color.WHITE);
            }
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate, so the receiver stops getting events once the
        // fragment is destroyed.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(noteEventReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a tap toggles the row's selection instead of opening the note.
        if (this.adapter.isEditMode()) {
            this.adapter.toggleSelection(view);
        }
        else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press always toggles selection, which starts edit mode on the first selected row.
        // Returning true consumes the press, so no click follows.
        adapter.toggleSelection(view);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check to see if any items should be removed.
        if (this.listHandler != null && this.listHandler.hasData() && this.listHandler.removeQueuedDeletions()) {
            // Redraws only when removeQueuedDeletions reports that it removed something, and only
            // once data has loaded.
            initializeContent();
        }
    }

    @Override
    protected void setupTableRowAdapter() {
        // With null rows no adapter is created, and the click handlers then have no adapter to
        // use.
        if (listHandler.tableRows != null) {
            adapter = new NoteListAdapter<TableRow>(getActivity(), AppComponentFactory.create(this), getRowLayoutResourceId(), listHandler.tableRows);
            setListAdapter(adapter);
        }
    }

    @Override
    protected boolean shouldLoadDataOnResume() {
        // Also reloads when the receiver has marked the data NOT_LOADED, as long as the handler is
        // authorized.
        return super.shouldLoadDataOnResume() || ((listHandler != null) && listHandler.dataState == ActionHandler.DataState.NOT_LOADED && listHandler.isAuthorized());
    }

    @Override
    public void showContent() {
        // The reverse of showEmptyState: the list is shown and the empty-state view is hidden.
        super.showContent();

        ViewUtils.setVisible(findViewById(R.id.emptyStateView), false);
        ViewUtils.setVisible(findViewById(android.R.id.list), true);
    }

    @Override
    public void showLoading() {
        if (!skipNextLoading) {
            super.showLoading();
        }

        // Cleared whether or not the loading view was skipped, so only one showLoading call is
        // suppressed.
        skipNextLoading = false;
    }

    // endregion
}
