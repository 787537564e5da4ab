/*
 * Lets Gson read any Uri-typed field from a JSON string via Uri.parse and write it back with
 * toString; a JSON null maps to null in both directions.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes a Uri as its JSON string.
 */
public class UriTypeAdapter extends TypeAdapter<Uri> {

  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked")
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // Non-Uri types get null, so Gson picks another adapter.
      if (!Uri.class.isAssignableFrom(type.getRawType()))
        return null;
      return (TypeAdapter<T>) new UriTypeAdapter();
    }
  };

  @Override public Uri read(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();

      return null;
    }

    // nextString also accepts a JSON number as text; any other token, such as an object, throws
    // IllegalStateException.
    return Uri.parse(reader.nextString());
  }

  @Override public void write(JsonWriter writer, Uri uri) throws IOException {
    if (uri == null)
      writer.nullValue();
    else
      writer.value(uri.toString());
  }
}
