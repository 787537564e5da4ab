/*
 * Pairs a note with the kind of change an upload made to it, derived from the upload's HTTP
 * method. Both are sent as a local broadcast under the "noteEvent" action to any receiver
 * registered for it.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;

public class NoteEventSender {

	public static final String EXTRA_NOTE = "noteEventNote";
	public static final String EXTRA_EVENT_TYPE = "noteEventType";
	public static final String ACTION_NAME = "noteEvent";

	// EVENTS
	// ================================================================================

	public enum NoteEventType {
		NONE,
		DELETE,
		UPDATE
	}

	// CONSTRUCTORS
	// ================================================================================

	//region Constructors

	public NoteHandler note = null;
	public NoteEventType eventType = NoteEventType.NONE;

	public NoteEventSender(NoteHandler note, AsyncDataUploader.UploadItem queueItem) {
		this.note = note;
		// queueItem must be non-null; only its httpMethod is read.
		this.eventType = resolveEventType(queueItem.httpMethod);
	}

	//endregion Constructors

	// INTERNAL METHODS
	// ================================================================================

	//region Internal Methods

	private NoteEventType resolveEventType(String httpMethod) {

		NoteEventType foundEventType = NoteEventType.NONE;

		// Comparing from the literal side sends a null method to NONE. POST and PATCH both map to
		// UPDATE, so receivers cannot tell a creation from an edit.
		if ("PATCH".equals(httpMethod) || "POST".equals(httpMethod)) {
			foundEventType = NoteEventType.UPDATE;
		}
		else if ("DELETE".equals(httpMethod)){
			foundEventType = NoteEventType.DELETE;
		}

		return foundEventType;
	}

	public void broadcast () {
		Intent intent = new Intent(ACTION_NAME);

		intent.putExtra(EXTRA_NOTE, this.note);
		// The enum is carried through the Serializable putExtra overload.
		intent.putExtra(EXTRA_EVENT_TYPE, this.eventType);

		// LocalBroadcastManager delivers the intent only inside this app's process.
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
	}

	//endregion Internal Methods
}
