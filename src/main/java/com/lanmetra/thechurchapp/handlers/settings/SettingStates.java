/*
 * Gathers the settings to upload from a list of rows into one JSON body. A setting is kept only if
 * it has a sapId and a value, and notification-channel switches are combined with the saved master
 * switch, so turning the master off reports every channel switch as off.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingStates {

    public SettingStates(List<SettingsRow> tableRows) {
        BooleanSetting masterSetting = SettingsHandler.getMasterSetting();
        for (SettingsRow tableRow : tableRows) {
            if (tableRow.settings == null)
                continue;
            for (Setting setting : tableRow.settings) {
                // Each setting is kept or skipped by its own sapId; a setting of an unknown type is
                // read as null and skipped.
                if (setting == null || !StringUtils.isNotEmpty(setting.sapId))
                    continue;
                Setting toUse = setting;
                if (toUse instanceof BooleanSetting
                        && toUse.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL
                        && (toUse.value != null || masterSetting.value != null)) {
                    // The AND goes into a copy so the row keeps the user's own choice: a channel
                    // set to true with the master saved as false uploads false while its row still
                    // shows true.
                    BooleanSetting newCopy = ((BooleanSetting) toUse).copy();
                    newCopy.setBooleanValue(newCopy.getBooleanValue() && masterSetting.getBooleanValue());
                    toUse = newCopy;
                }
                // Settings that still have no value, including non-boolean ones never set, are
                // left out.
                if (toUse.value != null)
                    settings.add(toUse);
            }
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    @Expose
    List<Setting> settings = new ArrayList<>();

    public GsonBuilder createGsonBuilder() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(SettingTypeAdapter.FACTORY)
                .serializeNulls();
    }

    public String toJson() {
        // With nothing to upload this returns null rather than an empty list; SettingsHandler then
        // treats the state as hash 0.
        return settings.isEmpty() ? null : createGsonBuilder().create().toJson(this);
    }
}
