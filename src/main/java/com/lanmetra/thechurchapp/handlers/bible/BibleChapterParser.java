/*
 * Reads the chapter list feed into BibleChapter objects through BibleItemParser's array parse.
 */
package com.lanmetra.thechurchapp.handlers.bible;

public class BibleChapterParser extends BibleItemParser<BibleChapter> {

	public BibleChapterParser() {
		super(BibleChapter[].class);
	}

}
