/*
 * Reads the book list feed into BibleBook objects through BibleItemParser's array parse.
 */
package com.lanmetra.thechurchapp.handlers.bible;

public class BibleBookParser extends BibleItemParser<BibleBook> {

	public BibleBookParser() {
		super(BibleBook[].class);
	}

}
