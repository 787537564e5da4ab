package com.lanmetra.thechurchapp.handlers.bible;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a book or chapter list feed: a JSON array of objects whose keys are the item's fields.
 */
public abstract class BibleItemParser<T> {
	private final Class<T[]> arrayType;

	protected BibleItemParser(Class<T[]> arrayType) {
		this.arrayType = arrayType;
	}

	public List<T> parse(String json) {
		// Copied because Arrays.asList is fixed-size; callers get a list they can change. An empty
		// array gives an empty list.
		return new ArrayList<T>(Arrays.asList(new Gson().fromJson(json, arrayType)));
	}
}
