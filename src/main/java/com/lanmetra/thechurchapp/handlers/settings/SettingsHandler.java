/*
 * Loads a settings screen from JSON, adds a master notification switch when any row is a
 * notification channel, and uploads changed setting states. parseJson records a JSON snapshot of
 * the states; uploadSettings rebuilds it, compares, and queues an upload to updateUrl only when it
 * differs. The master switch is read from preferences on each getMasterSetting call, so its saved
 * value drives both the row shown and the channel values sent.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.os.Build;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class SettingsHandler extends NavigationHandler {

    public SettingsHandler() {
        super();
        this.type = HandlerType.Settings;
    }

    /**
     * Taken from JSON; when notification rows exist and none is given, parseJson fills in the
     * API's settings URL.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @Expose
    public String updateUrl;
    @SuppressWarnings("FieldCanBeLocal")
    @Expose
    @SerializedName("items")
    public List<SettingsRow> tableRows;
    /**
     * Set by parseJson; it decides both the upload key and the HTTP method.
     */
    public boolean hasNotificationSettings = false;
    /**
     * Copies the master switch at parse time.
     */
    public boolean itemsEnabled = true;
    /**
     * Each call builds a fresh setting defaulting to true and overlays any saved value, so a
     * master that was never saved reads as on.
     */
    public static BooleanSetting getMasterSetting() {
        BooleanSetting master = new BooleanSetting(true);
        master.featureType = Setting.FeatureType.MASTER;
        master.applySavedValue();
        return master;
    }
    public static boolean notificationsEnabled() {
        BooleanSetting master = getMasterSetting();
        return master.getBooleanValue();
    }

    @Override
    public GsonBuilder createGsonBuilder() {
        return super.createGsonBuilder().registerTypeAdapterFactory(SettingsRowTypeAdapter.FACTORY);
    }

    protected SettingsFragment fragment = null;

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null)
            fragment = new SettingsFragment(this);

        return fragment;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? SettingsActivity.class : super.getTargetActivityClass();
    }

    @Override
    public String getTitle() {
        // With the ICON header style the title comes from the header's first item.
        if (getHeaderStyle() == Header.HeaderStyle.ICON)
            return header.getItem(0).getName();
        return super.getTitle();
    }

    @Override
    public boolean parseJson(String json) {
        // The extra setup below runs only when the base parse succeeded.
        boolean result = super.parseJson(json);
        if (result) {
            if (tableRows != null) {
                for (SettingsRow row : tableRows) {
                    // Only each row's single setting is checked, not its settings list.
                    if (row.setting != null && row.setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL) {
                        hasNotificationSettings = true;
                        break;
                    }
                }
            }
            if (hasNotificationSettings) {
                if (StringUtils.isEmpty(updateUrl)) {
                    updateUrl = ApiManager.getInstance().getSettingsUrl();
                }
                // insert a master row for notifications at position 0
                BooleanSetting masterSetting = getMasterSetting();
                // This needs tableRows to be a mutable list. The master row's setting has no
                // sapId, so SettingStates never uploads it; it only gates the channel values.
                tableRows.add(0, new SettingsRow(masterSetting));
                itemsEnabled = masterSetting.getBooleanValue();
            }
            // The baseline is taken once; a later parseJson keeps the first snapshot, so changes
            // made since then still count.
            if (tableRows != null && initialSettingStatesJson == null)
                initialSettingStatesJson = getSettingStatesJson();
        }
        return result;
    }

    private String initialSettingStatesJson;

    private String getSettingStatesJson() {
        return tableRows == null ? null : new SettingStates(tableRows).toJson();
    }

    public void uploadSettings() {
        // SettingStates reads the master from preferences, so a master change must be saved before
        // this call to affect the channel values sent.
        String settingStatesJson = getSettingStatesJson();
        // States are compared by hashCode only, with a null snapshot counting as 0.
        int prevHashCode = initialSettingStatesJson == null ? 0 : initialSettingStatesJson.hashCode();
        int currHashCode = settingStatesJson == null ? 0 : settingStatesJson.hashCode();
        if (prevHashCode == currHashCode)
            // no changes, no need to upload
            return;
        // The baseline moves before the URL check, so with no updateUrl the change is absorbed and
        // not sent on a later call.
        initialSettingStatesJson = settingStatesJson;
        if (updateUrl == null)
            return;

        AsyncDataUploader.UploadItem item = new AsyncDataUploader.UploadItem();
        item.providerId = authProviderId;
        item.body = settingStatesJson;
        item.retriesLeft = 3;
        item.url = updateUrl;
        if (!hasNotificationSettings) {
            item.key = "Settings_";
            item.httpMethod = "PUT";
            // append the feature type of the first row with a setting to key
            for (SettingsRow row : tableRows) {
                if (row.setting == null)
                    continue;
                // For example, a first setting row of type GEOFENCING gives the key
                // "Settings_GEOFENCING".
                item.key = String.format("%s%s", item.key, row.setting.featureType.name());
                break;
            }
        } else {
            // notification settings
            item.key = "NotificationSettings";
            item.httpMethod = "POST";
        }
        // The item is queued and transmission is started straight away.
        AsyncDataUploader.getInstance().queueItem(item);
        AsyncDataUploader.transmitQueuedItems();
    }
}
