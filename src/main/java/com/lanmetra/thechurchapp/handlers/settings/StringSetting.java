package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A Setting whose value is a JSON string primitive, edited in a text input row.
 */
public class StringSetting extends Setting {
    public String getStringValue() {
        JsonElement v = getValue();
        // A missing or non-primitive value reads as null.
        if (v == null || !v.isJsonPrimitive()) {
            return null;
        }
        // A number or boolean primitive is also returned, as its text.
        return v.getAsString();
    }

    public void setStringValue(String value) {
        this.value = new JsonPrimitive(value);
    }
}
