/*
 * Lets Gson read and write ImageSet fields, including subclasses matched by FACTORY, by handing
 * the JSON to ImageSet's own parsing and printing. Reading first takes the whole value, whatever
 * its shape, as a JsonElement, turns it back into text and passes that to ImageSet.fromJson.
 * Writing inserts the text from toJson as raw JSON.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.io.IOException;

/**
 * Reads and writes an ImageSet with its own JSON form (ImageSet.fromJson and toJson).
 */
public class ImageSetTypeAdapter extends TypeAdapter<ImageSet> {

  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked")
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      if (!ImageSet.class.isAssignableFrom(type.getRawType()))
        return null;
      // The Gson passed in is kept so that reading can get its JsonElement adapter.
      return (TypeAdapter<T>) new ImageSetTypeAdapter(gson);
    }
  };

  private final Gson gson;

  public ImageSetTypeAdapter(Gson gson) {
    this.gson = gson;
  }

  @Override public ImageSet read(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();

      return null;
    }

    JsonElement element = gson.getAdapter(JsonElement.class).read(reader);

    return ImageSet.fromJson(element.toString());
  }

  @Override public void write(JsonWriter writer, ImageSet images) throws IOException {
    if (images == null)
      writer.nullValue();
    else
      writer.jsonValue(images.toJson());
  }
}
