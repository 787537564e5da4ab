/*
 * Gson adapter for Boolean values that turns a JSON null into a null Boolean and reads and writes
 * every other value as a plain JSON boolean. Gson uses FACTORY to create the adapter, and read and
 * write hand off to readBoolean and writeBoolean.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BooleanTypeAdapter extends TypeAdapter<Boolean> {

  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked")
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // Returning null tells Gson this factory does not handle the type, so Gson tries its other
      // adapters.
      if (!Boolean.class.isAssignableFrom(type.getRawType()))
        return null;
      return (TypeAdapter<T>) new BooleanTypeAdapter(gson, type);
    }
  };

  private final TypeToken<?> token;
  private final Gson gson;

  public BooleanTypeAdapter(Gson gson, TypeToken<?> token) {
    this.gson = gson;
    this.token = token;
  }
  
  public Boolean readBoolean(JsonReader reader) throws IOException {
    // The null token must be consumed with nextNull, or the reader stays on it.
    if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();
      
        return null;
    }

    // nextBoolean throws if the token is a string or a number, so a quoted "true" is rejected
    // rather than converted.
    return new Boolean(reader.nextBoolean());
  }

  public void writeBoolean(JsonWriter writer, Boolean boolValue) throws IOException {
    if (boolValue == null)
      writer.nullValue();
    else {
    	writer.value(boolValue.booleanValue());
    } 
  }

  @Override public Boolean read(JsonReader reader) throws IOException {
    return readBoolean(reader);
  }

  @Override public void write(JsonWriter writer, Boolean boolVal) throws IOException {
    writeBoolean(writer, boolVal);
  }
}
