package com.lanmetra.thechurchapp.handlers.bible;

/**
 * A chapter as the chapter list feed names it; number is the value BibleHandler.chapter holds.
 */
public class BibleChapter {
	/**
	 * Kept as text, like BibleHandler.chapter, which it is copied to.
	 */
	public String number;
	public String name;
}
