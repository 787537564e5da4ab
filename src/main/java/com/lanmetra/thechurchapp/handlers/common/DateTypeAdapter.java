/*
 * Gson adapter for Date values. Reading passes the JSON string to StringUtils.parseDate and
 * returns null for a JSON null. Writing formats the date as a timestamp with a trailing time zone,
 * or writes null.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTypeAdapter extends TypeAdapter<Date> {

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			if (!Date.class.isAssignableFrom(type.getRawType()))
				return null;

			return (TypeAdapter<T>) new DateTypeAdapter(gson, type);
		}
	};

	private final TypeToken<?> token;
	private final Gson gson;

	public DateTypeAdapter(Gson gson, TypeToken<?> token) {
		super();

		this.gson = gson;
		this.token = token;
	}

	public Date readDate(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();

			return null;
		}

		// nextString also accepts a number token and returns its text, but it throws on booleans,
		// objects and arrays.
		String dateStr = reader.nextString();

		return StringUtils.parseDate(TAG, dateStr);
	}

	public void writeDate(JsonWriter writer, Date date) throws IOException {
		if (date != null) {
			// A new formatter is built on each call and uses the default time zone and locale; the
			// z letter appends a zone name such as "GMT", not a numeric offset.
			writer.value(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz").format(date));
		} else
			writer.nullValue();
	}

	@Override
	public Date read(JsonReader reader) throws IOException {
		return readDate(reader);
	};

	@Override
	public void write(JsonWriter writer, Date value) throws IOException {
		writeDate(writer, value);
	};

	private static final String TAG = "DateTypeAdapter";
}
