/*
 * Gson adapter that reads SettingsRow objects. Each JSON object is parsed into a tree and loaded
 * into a new SettingsRow through the row's own Gson builder. The row is then finished by
 * commonSetup. The factory supplies the adapter for SettingsRow and its subclasses.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class SettingsRowTypeAdapter extends TypeAdapter
{
	public final static TypeAdapterFactory FACTORY = new TypeAdapterFactory()
	{
		@SuppressWarnings( "unchecked" )
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
		{
			// Returning null for other types lets Gson consult its remaining factories.
			if ( SettingsRow.class.isAssignableFrom(type.getRawType()) )
				return (TypeAdapter<T>) new SettingsRowTypeAdapter(gson, type);

			return null;
		}
	};

	private final Gson gson;
	@SuppressWarnings( "unused" )
	private final TypeToken<?> typeToken;

	public SettingsRowTypeAdapter(Gson gson, TypeToken<?> typeToken)
	{
		this.gson = gson;
		this.typeToken = typeToken;
	}

	public SettingsRow readRow(JsonReader in) throws IOException
	{
		SettingsRow row = null;
		// A JSON null is consumed so the reader advances, and the result is null.
		if (in.peek() == JsonToken.NULL)
		{ 
			in.nextNull();
		}
		else
		{
			// Use Gson to setup from Json object
			JsonObject object = gson.getAdapter(JsonObject.class).read(in);
			// Every JSON object gets its own new row, which the parsed tree is loaded into.
			row = new SettingsRow();
			Gson rowGson = row.createGsonBuilder().create();
			// The row's Gson builder makes fromJson fill the row created above; commonSetup then runs on it.
			rowGson.fromJson(object, row.getClass());
			row.commonSetup();
		}

		return row;
	}

	public void writeRow(JsonWriter out, SettingsRow row)
	{
	}


	@SuppressWarnings( "unchecked" )
	@Override
	public Object read(JsonReader jsonReader) throws IOException
	{
		// Bridges the raw TypeAdapter to readRow.
		return readRow(jsonReader);
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public void write(JsonWriter jsonWriter, Object row)
	{
		writeRow(jsonWriter, (SettingsRow)row);
	}
}
