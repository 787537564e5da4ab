/*
 * Gson adapter for AuthProvider and its subclasses. It reads each provider object, picks a class
 * from its "auth_handler" string, and fills that instance's @Expose fields.
 * AuthManager.loadProviders registers FACTORY so each element of the provider list goes through
 * readProvider. Writing produces no output.
 */
package com.lanmetra.thechurchapp.auth;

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
import java.lang.reflect.Type;

/**
 * Creates the AuthProvider type named by a provider's "auth_handler" value.
 */
public final class AuthProviderAdapter extends TypeAdapter
{
    private final Gson gson;
    private final TypeToken<?> type;

    public AuthProviderAdapter(Gson gson, TypeToken<?> type)
    {
        this.gson = gson;
        this.type = type;
    }

    public AuthProvider readProvider(JsonReader reader) throws IOException
    {
        AuthProvider provider;

        if (reader.peek() == JsonToken.NULL)
        {
            reader.nextNull();
            provider = null;
        }
        else
        {
            // The whole object is buffered first, so "auth_handler" can be read before the class
            // is chosen, whatever the key order.
            JsonObject objectJson = gson.getAdapter(JsonObject.class).read(reader);

            String authHandlerAttr = StringUtils.getString(objectJson, "auth_handler");

            // A missing or unrecognized "auth_handler" gives null, and that list entry becomes
            // null.
            provider = createProvider(authHandlerAttr);

            if (provider != null)
            {
                // The builder's InstanceCreator returns this same provider, so fromJson fills the
                // fields of the object just created. That is why its return value can be ignored.
                // This Gson does not register FACTORY, so the read does not recurse back here.
                Gson newGson = provider.createGsonBuilder().create();
                Type newType = provider.getClass();
                newGson.fromJson(objectJson, newType);
            }
        }

        return provider;
    }

    private AuthProvider createProvider(String providerAttr)
    {
        AuthProvider result = null;

        if (providerAttr != null)
        {
            if (providerAttr.equals("browser"))
            {
                // Browser-based authentication.
                result = new AuthProvider();
            }
            else if (providerAttr.equals("facebook_sdk"))
            {
                // Facebook SDK token.
                result = new FacebookAuthenticator();
            }
            else if (providerAttr.equals("google_sdk"))
            {
                // Google SDK token.
                result = new GoogleAuthenticator();
            }
        }

        return result;
    }

    public void writeProvider(JsonWriter writer, AuthProvider value)
    {
    }

    @Override
    public Object read(JsonReader reader) throws IOException
    {
        return readProvider(reader);
    }

    @Override
    public void write(JsonWriter writer, Object value)
    {
        writeProvider(writer, (AuthProvider)value);
    }

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory()
    {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
        {
            // Matches AuthProvider and any subclass, such as FacebookAuthenticator. For every
            // other type it returns null, so Gson falls back to its other adapters.
            return !AuthProvider.class.isAssignableFrom(type.getRawType()) ? null : (TypeAdapter<T>)new AuthProviderAdapter(gson, type);
        }
    };
}
