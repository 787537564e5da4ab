/*
 * Base of a Gson-serialised setting identified by its feature type and sapId. Only a master
 * setting, or a notification-channel setting with a sapId, gets a preferences key; for those,
 * saveValue stores the setting's JSON under it and applySavedValue reads it back. getValue falls
 * back to defaultValue, which is read from JSON but never written out.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.lang.reflect.Type;

public class Setting {
    /**
     * serialize = false keeps the default out of toJson, so saved and uploaded JSON carry only the
     * chosen value.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @Expose(serialize = false)
    protected JsonElement defaultValue;
    @Expose
    @SerializedName("sapid")
    public String sapId;
    @SuppressWarnings("FieldCanBeLocal")
    @Expose
    public JsonElement value;
    @SuppressWarnings("FieldCanBeLocal")
    @Expose
    @SerializedName("feature")
    public FeatureType featureType;

    /**
     * MASTER gives "setting_MASTER"; a channel with sapId "7" gives
     * "setting_NOTIFICATIONS_CHANNEL_7"; every other type, and a channel without a sapId, gives
     * null and cannot be stored.
     */
    private String getSettingKey() {
        String baseKey = null;
        if (featureType == FeatureType.NOTIFICATIONS_CHANNEL && sapId != null) {
            baseKey = String.format("setting_%s_%s", featureType.name(), sapId);
        } else if (featureType == FeatureType.MASTER) {
            baseKey = String.format("setting_%s", featureType.name());
        }
        return baseKey;
    }

    public enum FeatureType {
        @SerializedName("none") NONE,
        @SerializedName("appUser") APP_USER,
        @SerializedName("geofencing") GEOFENCING,
        @SerializedName("master") MASTER,
        @SerializedName("notifications_channel") NOTIFICATIONS_CHANNEL,
        @SerializedName("unknown") UNKNOWN
    }

    public void applySavedValue() {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        if (getSettingKey() != null && preferences.contains(getSettingKey())) {
            String json = preferences.getString(getSettingKey(), null);
            // Because of the instance creator, s is this same object: the saved JSON overwrites
            // its exposed fields such as sapId and featureType, not just value.
            Setting s = createGsonBuilder().create().fromJson(json, getClass());
            value = s.value;
        }
    }

    /**
     * saveValue writes under the key without checking it, so callers use this first.
     */
    public boolean canSaveValue() {
        return getSettingKey() != null;
    }

    public GsonBuilder createGsonBuilder() {
        // The creator is registered for the runtime class and returns this object, so fromJson
        // fills the current instance instead of making a new one.
        final Setting self = this;
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(getClass(), new InstanceCreator<Setting>() {
                    @Override
                    public Setting createInstance(Type type) {
                        return self;
                    }
                })
                .serializeNulls();
    }

    public Setting fromJson(String json) {
        return createGsonBuilder().create().fromJson(json, getClass());
    }

    protected JsonElement getValue() {
        return value != null ? value : defaultValue;
    }

    public void saveValue() {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getSettingKey(), toJson());
        // commit is synchronous, so a getMasterSetting call right after sees the new value.
        editor.commit();
    }

    public String toJson() {
        return createGsonBuilder().create().toJson(this);
    }
}
