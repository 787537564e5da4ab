package com.lanmetra.thechurchapp.handlers.notes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;

public class NoteListHandler extends TableHandler {

	// OVERRIDES
	// ================================================================================

	//region Overrides

	/**
	 * Retrieves the Fragment used to display the HandlerObject to the user.  Subclasses will override this
	 * method to specify the Fragment to use.  Returning null will result in an Activity which hosts a
	 * Fragment for this Handler, to be finished immediately after launch.
	 *
	 * @return a HandlerFragment for HandlerObject display
	 */
	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new NoteListFragment(this);
		}
		return fragment;
	}

	/**
	 * Drops rows with pending deletions and shows the empty state when no rows remain.
	 */
	@Override
	protected void onParseCompleted() {
		// Rows whose note has a queued or in-flight DELETE are removed before display, so a note
		// deleted offline does not reappear after a refresh.
		if (this.tableRows != null && this.tableRows.size() > 0) {
			removeQueuedDeletions();
		}

		// If the parser didn't find any rows, can't move on
		if (this.tableRows != null && this.tableRows.size() > 0) {
			// The check is repeated because removing pending deletions can empty a list that was
			// not empty before.
			super.onParseCompleted();

			HandlerFragment handlerFragment = getFragment();
			if (handlerFragment instanceof HandlerListFragment) {
				if (((HandlerListFragment) handlerFragment).getView() != null) {
					((HandlerListFragment) handlerFragment).resetScrollPosition();
				}
			}
		} else {
			((NoteListFragment)getFragment()).showEmptyState();
		}
	}

	//endregion Overrides

	// PROPERTIES
	// ================================================================================

	//region Properties

	public @SerializedName("createItem") @Expose TableRow initItem;

	//endregion Properties

	public boolean removeQueuedDeletions () {
		boolean deletionsPending = false;

		HashMap<String, AsyncDataUploader.UploadItem> deletionMap = new HashMap<>();

		Collection<AsyncDataUploader.UploadItem> queuedItems = AsyncDataUploader.getInstance().getQueue();

		for (AsyncDataUploader.UploadItem queuedItem : queuedItems) {
			// Both the waiting queue and the items currently transmitting are scanned, so a delete
			// that is already being sent still hides its row.
			if ("DELETE".equals(queuedItem.httpMethod)) {
				deletionMap.put(queuedItem.key, queuedItem);
			}
		}
		Collection<AsyncDataUploader.UploadItem> transmittingItems = AsyncDataUploader.getInstance().getTransmitData().values();

		for (AsyncDataUploader.UploadItem queuedItem : transmittingItems) {
			if ("DELETE".equals(queuedItem.httpMethod)) {
				deletionMap.put(queuedItem.key, queuedItem);
			}
		}

		if (deletionMap.keySet().size() > 0) {
			// Walks backwards so removing a row does not shift the indices of rows not yet
			// visited.
			for (int rowIx = tableRows.size()-1; rowIx >= 0; rowIx--) {
				TableRow tableRow = tableRows.get(rowIx);
				String noteSapId = null;

				if (tableRow.getHandler() instanceof NoteHandler) {
					noteSapId = ((NoteHandler)tableRow.getHandler()).sapId;
				}

				// Rows without a NoteHandler or without a sapId are never removed.
				if (StringUtils.isPresent(noteSapId)) {
					AsyncDataUploader.UploadItem queuedItem = deletionMap.get(noteSapId);

					if (queuedItem != null) {
						tableRows.remove(rowIx);
						deletionsPending = true;
					}
				}
			}
		}

		return deletionsPending;
	}

}
