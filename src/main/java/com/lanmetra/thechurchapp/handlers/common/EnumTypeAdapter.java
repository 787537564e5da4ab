/*
 * A Gson adapter for any enum type, handed out by FACTORY. Reading walks the enum's constants in
 * declaration order and returns the first whose serialized name (from @SerializedName, else the
 * constant name) or constant name matches the JSON string. Writing emits that serialized name. A
 * JSON null reads as null, and a null value writes as JSON null.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads an enum constant from its serialized name or its Java name, ignoring case, e.g. "online",
 * "Online" and "ONLINE" all give ConnectionMode.Online. An unknown name gives null. Writes the
 * serialized name.
 */
public class EnumTypeAdapter extends TypeAdapter<Enum<?>> {

  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked")
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // Returning null lets Gson try its other factories for non-enum types.
      if (!type.getRawType().isEnum())
        return null;
      return (TypeAdapter<T>) new EnumTypeAdapter(type.getRawType());
    }
  };

  private final Class<?> enumClass;

  public EnumTypeAdapter(Class<?> enumClass) {
    this.enumClass = enumClass;
  }

  private static String getSerializedName(Enum<?> constant) {
    try {
      // Enum constants are public static fields, so the field with the constant's name carries its
      // annotation.
      SerializedName annotation = constant.getDeclaringClass().getField(constant.name()).getAnnotation(SerializedName.class);
      return annotation != null ? annotation.value() : constant.name();
    } catch (NoSuchFieldException e) {
      return constant.name();
    }
  }

  @Override public Enum<?> read(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();

      return null;
    }

    String value = reader.nextString();

    for (Object constant : enumClass.getEnumConstants()) {
      Enum<?> e = (Enum<?>) constant;
      // A constant FOO annotated @SerializedName("x") matches both "X" and "foo".
      if (value.equalsIgnoreCase(getSerializedName(e)) || value.equalsIgnoreCase(e.name()))
        return e;
    }

    return null;
  }

  @Override public void write(JsonWriter writer, Enum<?> value) throws IOException {
    if (value == null)
      writer.nullValue();
    else
      writer.value(getSerializedName(value));
  }
}
