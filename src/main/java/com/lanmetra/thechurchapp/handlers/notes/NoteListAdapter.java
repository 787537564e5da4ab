package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.inbox.InboxRowAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;

import java.util.List;

/**
 * An adapter to display note rows in a ListView. This adapter has edit-mode functionality.
 *
 * @param <T> the row type
 */
public class NoteListAdapter<T> extends InboxRowAdapter<T> {
    /**
     * Constructor for this adapter. Delegates to its super and sets up the {@link #selectedItems} array (this is what keeps track of which rows have been selected)
     */
    public NoteListAdapter(Context context, AppComponentFactory imageLoader, int layoutResource, List<T> data) {
        super(context, imageLoader, layoutResource, data);

        // One flag per row, by position; notifyDataSetChanged resets it whenever the row count
        // changes.
        selectedItems = new boolean[data.size()];
    }

    /**
     * A convenience method to update the selection state of the row (just sets/removes highlighting on the row).
     */
    private void updateRowSelection(View convertView, TableRow row) {
        View rowView = convertView.findViewById(R.id.row_container);
        int index = getPosition((T) row);
        // Rows not found in the adapter are drawn unselected.
        boolean isSelected = index >= 0 ? selectedItems[index] : false;

        if (rowView != null) {
            rowView.setBackgroundResource(isSelected ? R.color.note_list_item_background_selected : 0);
        }
    }

    // region Shared

    public void deleteSelectedItems() {
        // Change notifications are held until all removals are done, then sent once.
        setNotifyOnChange(false);

        int totalDeleted = 0;
        final int totalCount = getCount();
        // Walks from the end so removing a row does not shift the indices of rows still to be
        // checked.
        for (int i = totalCount - 1; i >= 0; --i) {
            if (selectedItems[i]) {
                final TableRow tableRow = (TableRow) getItem(i);

                // Add the item to the deletion queue
                final AsyncDataUploader.UploadItem uploadItem = new AsyncDataUploader.UploadItem();
                uploadItem.providerId = tableRow.getHandler().authProviderId;
                uploadItem.url = tableRow.getHandler().getFeedSource();
                uploadItem.httpMethod = "DELETE";
                // Notes are keyed by sapId so the queue identifies each note; other rows fall back
                // to their URL.
                uploadItem.key = (tableRow.getHandler() instanceof NoteHandler ? ((NoteHandler) tableRow.getHandler()).sapId : uploadItem.url);
                uploadItem.retriesLeft = 3;
                AsyncDataUploader.getInstance().queueItem(uploadItem);

                // Remove the item from the shared list (for immediate visual benefit)
                remove((T) tableRow);

                // Broadcast a deletion event for the note (a row that is not a note has none)
                if (tableRow.getHandler() instanceof NoteHandler)
                    new NoteEventSender((NoteHandler) (tableRow.getHandler()), uploadItem).broadcast();

                // Update the total count and continue
                totalDeleted += 1;
            }
        }

        // Now try to actually delete the items
        AsyncDataUploader.transmitQueuedItems();
        // The count has shrunk, so this call also clears all selections and ends edit mode.
        notifyDataSetChanged();

        Resources r = getContext().getResources();
        String message = null;
        if (totalDeleted == 1) {
            message = r.getString(R.string.notes_delete_one);
        }
        else if (totalDeleted > 1) {
            // Single and multiple deletions use different strings; zero deletions show no toast.
            message = String.format(r.getString(R.string.notes_delete_multiple), totalDeleted);
        }

        if (message != null) {
            Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * A method for toggling the selection state of a row
     *
     * @param convertView the view that is being displayed (also used as an easy reference to the TableRow)
     */
    public void toggleSelection(View convertView) {
        // The row's TableRow is read from the view tag; views without one are ignored.
        if (convertView != null && convertView.getTag() != null) {
            final TableRow row = (TableRow) convertView.getTag();
            final int position = getPosition((T) row);
            if (position >= 0 && position < selectedItems.length) {
                selectedItems[position] = !selectedItems[position];

                updateRowSelection(convertView, row);

                // The action mode starts on the first selection, refreshes its title on later
                // changes, and ends when nothing is left selected.
                if (countSelectedItems() > 0) {
                    // The action mode can only be started when the adapter's context is a
                    // FragmentHostActivity.
                    if (editMode == null && getContext() instanceof FragmentHostActivity) {
                        editMode = (((FragmentHostActivity) getContext()).startSupportActionMode(new NoteEditModeCallback(this)));
                    }
                    else if (editMode != null) {
                        editMode.invalidate();
                    }
                }
                else {
                    endEditMode();
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // A changed row count invalidates position-based selection, so flags are cleared and edit
        // mode ends.
        if (selectedItems.length != this.getCount()) {
            selectedItems = new boolean[this.getCount()];
            endEditMode();
        }

        super.notifyDataSetChanged();
    }

    // endregion

    // region Overrides

    @Override
    protected void setupReusableView(int position, View convertView, T item) {
        // Call the base class
        super.setupReusableView(position, convertView, item);

        // Now setup the Note-specific logic
        if (item instanceof TableRow) {
            final TableRow row = (TableRow) item;
            updateRowSelection(convertView, row);

            // Setup the name (title)
            final TextView nameView = (TextView) convertView.findViewById(R.id.row_name);
            if (nameView != null) {
                ViewUtils.applyTextStyle(nameView, R.style.NoteListRowTitle);
                nameView.setSingleLine();
            }

            // Configure the 'alt' text based on whether the name (title) is set
            final TextView altView = (TextView) convertView.findViewById(R.id.row_alt);
            if (altView != null) {
                ViewUtils.applyTextStyle(altView, R.style.NoteListRowAlt);
                final int lineCount;
                // Rows with both a title and a date leave two lines for the preview text;
                // otherwise three.
                if (StringUtils.isNotEmpty(row.getName()) && row.getDate() != null) {
                    lineCount = 2;
                }
                else {
                    lineCount = 3;
                }
                altView.setSingleLine(false);
                altView.setMaxLines(lineCount);
            }

            // Skin the date
            ViewUtils.applyTextStyle(convertView.findViewById(R.id.row_date), R.style.NoteListRowDate);
        }
    }

    // endregion

    // region Nested Classes

    /**
     * A class that contains all of the logic for how the Edit Mode Actionbar is displayed
     */
    private class NoteEditModeCallback implements ActionMode.Callback {
        private NoteListAdapter owner;

        /**
         * Constructor
         *
         * @param owner the adapter that this Edit Mode instance is associated with
         */
        public NoteEditModeCallback(NoteListAdapter owner) {
            this.owner = owner;
        }

        private void updateActionTitle(ActionMode mode) {
            mode.setTitle(String.format("%d Selected", owner.countSelectedItems()));
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;

            switch (item.getItemId()) {
                case R.id.menuitem_delete:
                    // Delete the selected items from the list view.
                    owner.deleteSelectedItems();
                    handled = true;
                    break;
            }

            return handled;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.note_list_editmode, menu);
            updateActionTitle(mode);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Dismissing the action bar, e.g. with back, ends edit mode in the adapter too.
            owner.endEditMode();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateActionTitle(mode);
            return true;
        }
    }

    // endregion
}
