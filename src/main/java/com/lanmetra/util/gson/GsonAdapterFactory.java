package com.lanmetra.util.gson;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collection;

/**
 * Lets a single JSON object stand where a list is expected: it is read as a list holding that one
 * object. Everything else is read and written by the adapter gson would otherwise use.
 */
public class GsonAdapterFactory implements TypeAdapterFactory {

	public static final TypeAdapterFactory FACTORY = new GsonAdapterFactory();

	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Null means this factory does not handle the type, and gson asks the next factory.
		if (!Collection.class.isAssignableFrom(type.getRawType()))
			return null;

		// Skips this factory, so it returns the adapter gson would use without it and does not
		// call back into this one.
		final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
		final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

		return new TypeAdapter<T>() {
			@Override
			public T read(JsonReader reader) throws IOException {
				// Arrays, null and everything else go to the regular adapter unchanged.
				if (reader.peek() != JsonToken.BEGIN_OBJECT)
					return delegate.read(reader);

				JsonArray array = new JsonArray();
				// The whole object is read as a tree: {"a":1} becomes [{"a":1}], then a list of
				// one.
				array.add(elementAdapter.read(reader));

				return delegate.fromJsonTree(array);
			}

			@Override
			public void write(JsonWriter writer, T value) throws IOException {
				// Writing is unchanged, so a list of one is written as an array.
				delegate.write(writer, value);
			}
		};
	}
}
