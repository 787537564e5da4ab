package com.lanmetra.thechurchapp.api;

import java.util.List;

/**
 * An entry of a sectioned list: shown as a header row followed by a row for each of its items.
 */
public interface ContentSection {
	/**
	 * Untyped, so sections can hold items of different types.
	 */
	public List<?> getItems();
}
