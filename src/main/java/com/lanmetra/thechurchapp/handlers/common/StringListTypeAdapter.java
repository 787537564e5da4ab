package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list of strings from a JSON array, or from one comma separated string such as "a,b"
 * (the form provider id lists take in response headers). Writes a JSON array.
 */
public class StringListTypeAdapter extends TypeAdapter<List<String>> {

  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked")
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // Only List<String> fields (or those an ArrayList fits) are handled.
      Type listType = type.getType();
      // The raw type must accept an ArrayList, so List, Collection and ArrayList fields match, a
      // LinkedList does not, and an unparameterized List is left to Gson.
      if (!type.getRawType().isAssignableFrom(ArrayList.class) || !(listType instanceof ParameterizedType)
          || ((ParameterizedType) listType).getActualTypeArguments()[0] != String.class)
        return null;
      return (TypeAdapter<T>) new StringListTypeAdapter();
    }
  };

  @Override public List<String> read(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();

      return null;
    }

    ArrayList<String> list = new ArrayList<String>();

    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
      reader.beginArray();
      while (reader.hasNext()) {
        // Each element must be a string or number; null or nested elements throw.
        list.add(reader.nextString());
      }
      reader.endArray();
    } else {
      // "a, b" gives [a, b]. split drops trailing empties, so "a,b," gives [a, b], while "" gives
      // one empty item and ",a" gives ["", a].
      for (String item : reader.nextString().split(",")) {
        list.add(item.trim());
      }
    }

    return list;
  }

  @Override public void write(JsonWriter writer, List<String> list) throws IOException {
    if (list == null) {
      writer.nullValue();
    } else {
      // Always written as an array, even when it was read from a comma separated string.
      writer.beginArray();
      for (String item : list) {
        writer.value(item);
      }
      writer.endArray();
    }
  }
}
