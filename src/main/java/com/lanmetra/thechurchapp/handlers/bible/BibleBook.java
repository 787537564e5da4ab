package com.lanmetra.thechurchapp.handlers.bible;

/**
 * A book as the book list feed names it; id is the value BibleHandler.book holds.
 */
public class BibleBook {
	/**
	 * Gson fills these from the JSON keys of the same name.
	 */
	public String id;
	public String name;
}
