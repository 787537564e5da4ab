/*
 * Gson adapter that reads a JSON object of named color palettes into a ColorPaletteMap and writes
 * one back out. Reading takes two passes: first each object value becomes a ColorPalette, then
 * each value that refers to another entry is pointed at that entry's palette. Writing does the
 * reverse, using the map's template mapping to emit reference strings and writing full palette
 * JSON for the rest. Palettes go through a separate Gson that honours only @Expose fields.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ColorPaletteMap;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.Map;

public class ColorPaletteMapTypeAdapter extends TypeAdapter<ColorPaletteMap> {

  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked")
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      if (!ColorPaletteMap.class.isAssignableFrom(type.getRawType()))
        return null;

      // getDelegateAdapter returns the adapter Gson would use if this factory were skipped, so the
      // lookup does not return this adapter again.
      TypeAdapter delegateAdapter = gson.getDelegateAdapter(this, type);
      return (TypeAdapter<T>) new ColorPaletteMapTypeAdapter(gson, type, delegateAdapter);
    }
  };

  private final TypeToken<?> token;
  private final Gson gson;

  private final TypeAdapter delegateAdapter;

  public ColorPaletteMapTypeAdapter(Gson gson, TypeToken<?> token, TypeAdapter delegateAdapter) {
    super();

    this.gson = gson;
    this.token = token;
    this.delegateAdapter = delegateAdapter;
  }
  
  public ColorPaletteMap readMap(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();

        return null;
    }

    // The whole object is read into a tree first, because references can only be resolved after
    // every palette has been built.
    JsonElement jeMaps = gson.getAdapter(JsonObject.class).read(reader);
    ColorPaletteMap maps = new ColorPaletteMap();
    JsonObject joMaps = jeMaps.isJsonObject() ? jeMaps.getAsJsonObject() : null;
    Gson exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    if (joMaps != null) {
        // Only the exact ColorPaletteMap type is filled; a token for a subclass gets the empty map
        // back.
        if (token.getRawType() == ColorPaletteMap.class) {

            for (Map.Entry<String, JsonElement> entry : joMaps.entrySet()) {
                // Values that are not objects, such as reference strings, are skipped here and
                // handled in the second pass.
                if (entry.getKey() instanceof String && entry.getValue() instanceof JsonObject) {
                    ColorPalette map = exposeGson.fromJson((JsonObject) entry.getValue(), ColorPalette.class);
                    maps.put(entry.getKey().toString(), map);
                }
            }

            // resolve mappings
            for (Map.Entry<String, JsonElement> entry : joMaps.entrySet()) {
                String key = (entry.getKey() instanceof String) ? entry.getKey().toString() : null;

                // Each entry's string value is passed to extractTemplateKey for the "colors"
                // template; if the result names a palette already in the map, the key is pointed
                // at that same palette object. A reference to another reference resolves only if
                // that target was resolved earlier in the iteration.
                String mappingIdentifier = StringUtils.extractTemplateKey(StringUtils.getString(joMaps, key), "colors");
                if (StringUtils.isNotEmpty(mappingIdentifier) && maps.get(mappingIdentifier) != null) {
                    maps.put(key, maps.get(mappingIdentifier));
                }
            }
        }
    }

    return maps;
  }

  public void writeMap(JsonWriter writer, ColorPaletteMap maps) throws IOException {
    if (maps != null) {
        Map<String, String> mappings = maps.getTemplateMapping();
        writer.beginObject();

        Gson exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        for (Map.Entry<String, ColorPalette> mapEntry : maps.entrySet()) {
            String label = mapEntry.getKey();
            String identifier = null;

            try {
                writer.name(label);

                // A label with a non-empty template mapping is written as a reference instead of a
                // full palette; for example, label "b" mapped to "a" becomes "b": "{{colors:a}}".
                if (StringUtils.isNotEmpty((identifier = mappings.get(label)))) {
                    writer.value(String.format("{{colors:%s}}", identifier));
                } else {
                    exposeGson.toJson(mapEntry.getValue(), ColorPalette.class, writer);
                }
            } catch (Exception e) {

            }
        }

        writer.endObject();
    } else
        writer.nullValue();
  }

  @Override public ColorPaletteMap read(JsonReader reader) throws IOException {
    return readMap(reader);
  };

  @Override public void write(JsonWriter writer, ColorPaletteMap maps) throws IOException {
    writeMap(writer, maps);
  };
}
