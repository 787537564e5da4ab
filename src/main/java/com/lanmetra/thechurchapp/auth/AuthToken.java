/*
 * Holds the token fields returned by an auth exchange under their JSON names and turns them into
 * JSON, a string map and HTTP headers. parseJson fills the existing object in place rather than
 * returning a new one. toHeaders goes through toMap, which round-trips the object through toJson,
 * so a header exists for each field that is non-null when serialized, named by its SerializedName.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AuthToken {
    @Expose
    @SerializedName("access_token")
    public String accessToken;

    @Expose
    @SerializedName("Authorization")
    public String authorization;

    @Expose
    @SerializedName("token_type")
    public String tokenType;

    @Expose
    @SerializedName("sap_token")
    public String sapToken;

    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

    /**
     * Registers an InstanceCreator that hands back this object, so Gson writes the parsed fields
     * into it instead of a new instance, and fields missing from the JSON keep their old values. A
     * null result or any exception, such as malformed JSON, returns false.
     */
    public boolean parseJson(String json) {
        boolean success = false;
        try {
            final AuthToken me = this;
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(getClass(), new InstanceCreator<AuthToken>() {
                        @Override
                        public AuthToken createInstance(Type type) {
                            return me;
                        }

                    }).create();
            final Object result = gson.fromJson(json, getClass());
            success = (result != null);
        } catch (Exception ignored) {}
        return success;
    }

    public List<Header> toHeaders() {
        List<Header> rv = new ArrayList<Header>();
        Map<String, String> map = toMap();

        if (map != null) {
            // Header order follows the HashMap's key order, not the field order.
            for (String name : map.keySet()) {
                rv.add(new BasicHeader(name, map.get(name)));
            }
        }

        return rv;
    }

    public Map<String, String> toMap() {
        String json = toJson();
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        return new Gson().fromJson(json, type);
    }
}
