/*
 * Callback contract reporting whether an action finished or was cancelled.
 */
package com.lanmetra.thechurchapp.api;

public interface ActionCallback {
	public void onDone();
	public void onCancel();
}
