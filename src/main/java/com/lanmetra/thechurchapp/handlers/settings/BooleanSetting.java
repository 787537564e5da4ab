/*
 * A setting whose value is a JSON boolean: reads fall back from the value to the default and then
 * to false, and writes replace the value with a new primitive.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;

public class BooleanSetting extends Setting {
    public BooleanSetting() {

    }

    public BooleanSetting(boolean defaultValue) {
        this.defaultValue = new JsonPrimitive(defaultValue);
    }

    /**
     * New primitives are built instead of sharing the elements, so later changes to the copy leave
     * this setting as it was.
     */
    public BooleanSetting copy() {
        BooleanSetting newCopy = new BooleanSetting();
        newCopy.featureType = featureType;
        newCopy.sapId = sapId;
        if (defaultValue != null)
            newCopy.defaultValue = new JsonPrimitive(defaultValue.getAsBoolean());
        if (value != null)
            newCopy.value = new JsonPrimitive(value.getAsBoolean());
        return newCopy;
    }

    @Override
    public GsonBuilder createGsonBuilder() {
        return super.createGsonBuilder().registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY);
    }

    public boolean getBooleanValue() {
        JsonElement v = getValue();
        // A missing value with no default, or a non-primitive such as an object or array, reads as
        // false instead of throwing.
        if (v == null || !v.isJsonPrimitive()) {
            return false;
        }
        return v.getAsBoolean();
    }

    public boolean getDefaultBooleanValue() {
        return defaultValue != null && defaultValue.getAsBoolean();
    }

    public void setBooleanValue(boolean value) {
        this.value = new JsonPrimitive(value);
    }
}
