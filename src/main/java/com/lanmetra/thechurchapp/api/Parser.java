package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

/**
 * Reads a feed's XML into the handler that loaded it.
 */
public interface Parser {
	/**
	 * Fills the handler from the raw XML text. The structure parser throws unchecked on bad XML.
	 */
	public void parse(String data, ActionHandler handler);
}
