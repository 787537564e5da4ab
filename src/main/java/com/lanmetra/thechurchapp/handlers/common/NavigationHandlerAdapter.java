/*
 * Gson adapter, installed through the static factory, that deserializes ActionHandler and any
 * subclass of it. A JSON object read for a concrete subclass goes straight to Gson's delegate
 * adapter; when the declared type is ActionHandler itself, or the delegate yields nothing,
 * ActionHandler.CreateHandler builds the concrete handler from the object or from an array's first
 * element, and the handler's own GsonBuilder then parses that object again. JSON null reads as
 * null.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class NavigationHandlerAdapter extends TypeAdapter {

    private final TypeAdapter delegateAdapter;

    private final TypeToken<?> token;

    private final Gson gson;

    /**
     * Returns null for types not assignable to ActionHandler so Gson moves on to its other
     * factories; getDelegateAdapter skips this factory, so the delegate is the adapter Gson would
     * otherwise use and reading through it does not come back here.
     */
    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {

        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            return ActionHandler.class.isAssignableFrom(type.getRawType()) ? (TypeAdapter<T>) new NavigationHandlerAdapter(
                    gson, type, gson.getDelegateAdapter(this, type)) : null;
        }
    };

    public NavigationHandlerAdapter(Gson gson, TypeToken<?> type,
                                    TypeAdapter typeAdapter) {
        this.gson = gson;
        this.token = type;
        this.delegateAdapter = typeAdapter;
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        return readHandler(in);
    }

    public ActionHandler readHandler(JsonReader in) throws IOException {
        ActionHandler navHandler = null;

        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
        } else {
            // an array for the readArray strategy below; anything else must be an object
            JsonElement jsonElement = in.peek() == JsonToken.BEGIN_ARRAY ? gson.getAdapter(JsonArray.class).read(in) : gson.getAdapter(JsonObject.class).read(in);

            JsonObject jsonObject = null;

            // first, attempt to create using the readFieldAttribute strategy
            if (jsonElement.isJsonObject()) {
                jsonObject = jsonElement.getAsJsonObject();

                // For the declared type ActionHandler the delegate is not used, leaving navHandler
                // null so that CreateHandler below picks the concrete class.
                if(token.getRawType() != ActionHandler.class)
                    navHandler = (ActionHandler) delegateAdapter.fromJsonTree(jsonObject);
            }

            if (navHandler == null) {
                // attempt to create using the readArray strategy
                if (jsonElement.isJsonArray()) {
                    JsonArray jsonArray = (JsonArray) jsonElement;
                    JsonElement firstElement = null;

                    // An empty array, or one whose first element is not an object, leaves
                    // jsonObject null and so the result null; elements after the first are
                    // ignored.
                    if (jsonArray != null && jsonArray.size() > 0) {
                        firstElement = jsonArray.get(0);
                    }

                    if (firstElement != null && firstElement.isJsonObject()) {
                        jsonObject = (JsonObject) firstElement;
                    }
                }

                if (jsonObject != null)
                    navHandler = ActionHandler.CreateHandler(jsonObject);

                // if creation succeeded, parse the object again with the handler's own Gson configuration
                if (navHandler != null) {
                    GsonBuilder gsonBuilder = navHandler.createGsonBuilder();

                    Gson currGson = gsonBuilder.create();

                    // The handler's Gson builder makes this parse fill navHandler itself.
                    currGson.fromJson(jsonObject, navHandler.getClass());
                }
            }
        }

        return navHandler;
    }

    @Override
    public void write(JsonWriter out, Object value) {
        writeHandler(out, (ActionHandler) value);
    }

    public void writeHandler(JsonWriter out, ActionHandler navHandler) {
    }
}
