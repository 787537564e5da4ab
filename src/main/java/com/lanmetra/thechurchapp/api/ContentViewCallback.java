package com.lanmetra.thechurchapp.api;

/**
 * Implemented by the activities that show a handler's content under their action bar title.
 */
public interface ContentViewCallback {
	/**
	 * Called with the title of the content being shown.
	 */
	public void setActionBarTitle(String title);
}
