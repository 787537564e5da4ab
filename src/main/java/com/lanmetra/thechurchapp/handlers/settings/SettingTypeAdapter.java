/*
 * Gson adapter that turns JSON objects into Setting instances and back. The factory hands it to
 * Gson for Setting and every subclass. Reading parses each object into a tree, picks a concrete
 * class from its "type" field, lets that setting's own Gson builder fill it, then applies the
 * saved value. Writing goes through a Gson built from the setting's builder, so each setting
 * controls its own field mapping.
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
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public class SettingTypeAdapter extends TypeAdapter
{
    /**
     * Returning null for any other type lets Gson fall through to its other adapter factories.
     */
    public final static TypeAdapterFactory FACTORY = new TypeAdapterFactory()
    {
        @SuppressWarnings( "unchecked" )
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
        {
            if ( Setting.class.isAssignableFrom(type.getRawType()) )
                return (TypeAdapter<T>) new SettingTypeAdapter(gson, type);

            return null;
        }
    };

    private final Gson gson;
    @SuppressWarnings( "unused" )
    private final TypeToken<?> typeToken;

    public SettingTypeAdapter(Gson gson, TypeToken<?> typeToken)
    {
        this.gson = gson;
        this.typeToken = typeToken;
    }
    
    /**
     * Maps the JSON type string to an empty instance. A missing type or "bool" gives a
     * BooleanSetting and "string" gives a StringSetting. Any other value gives null, which
     * readSetting returns unchanged.
     */
    private Setting createSetting(String type)
    {
    	Setting setting = null;
    	
    	if(type == null || type.equals("bool"))
    		setting = new BooleanSetting();
    	else if(type.equals("string"))
    		setting = new StringSetting();
    	
    	return setting;
    }

    public Setting readSetting(JsonReader in) throws IOException
    {
        Setting setting = null;
        // A JSON null must be consumed with nextNull so the reader advances past it; the method
        // then returns null.
        if (in.peek() == JsonToken.NULL)
        { 
        	in.nextNull();
        }
        else
        {
        	// Reading the whole object first lets the "type" field be inspected before choosing a
        	// class, wherever that field appears in the JSON.
        	JsonObject object = gson.getAdapter(JsonObject.class).read(in);
        	String settingType = StringUtils.getString(object, "type");
        	setting = createSetting(settingType);
        	// For an unknown type nothing is filled, but the object has already been consumed, so
        	// the stream stays in step for the next element.
        	if(setting != null)
        	{
        		// Use Gson to setup from Json object
        		Gson settingGson = setting.createGsonBuilder().create();
        		// The setting's Gson builder makes fromJson fill the instance created above.
        		settingGson.fromJson(object, setting.getClass());
        		// Apply value from app user cache, if needed
        		setting.applySavedValue();
        	}
        }
        return setting;
    }
    
    public void writeSetting(JsonWriter out, Setting setting) throws IOException
    {
        if (setting == null)
        {
            out.nullValue();
        }
        else
        {
        	// Serializing with the runtime class rather than Setting makes Gson include the
        	// subclass's fields.
        	Gson settingGson = setting.createGsonBuilder().create();
        	settingGson.toJson(setting, setting.getClass(), out);
        }
    }

    /**
     * Bridges the raw TypeAdapter to readSetting.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public Object read(JsonReader jsonReader) throws IOException
    {
        return readSetting(jsonReader);
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void write(JsonWriter jsonWriter, Object settingValue) throws IOException
    {
        // The cast means a value that is not a Setting fails here with ClassCastException.
        writeSetting(jsonWriter, (Setting)settingValue);
    }
}
