package com.lanmetra.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's launcher shortcuts (Android 7.1 and later). The config constant "shortcuts" lists
 * them as a JSON array of actions, each an action's JSON (handler, url...) with a "title". A
 * shortcut opens the app through its deep link, which starts the action.
 */
public class AppShortcutManager {
    private static AppShortcutManager instance;

    public static AppShortcutManager getInstance() {
        if (instance == null) {
            instance = new AppShortcutManager();
        }
        return instance;
    }

    /**
     * Replaces the app's shortcuts with those of the current app's config.
     */
    public void loadData() {
        // ShortcutManager exists only from API 25 (Android 7.1), so older versions get no
        // shortcuts at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        Context context = TheChurchApp.getAppContext();
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        // Starts empty, so a missing or unreadable config clears every dynamic shortcut.
        List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
        String json = AppInstance.getCurrent().getConstant("shortcuts");
        if (json != null) {
            try {
                JSONArray actions = new JSONArray(json);
                // Stops at the launcher's limit, since setDynamicShortcuts throws when given more
                // shortcuts than it allows.
                for (int i = 0; i < actions.length() && shortcuts.size() < manager.getMaxShortcutCountPerActivity(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    String title = action.optString("title", null);
                    if (StringUtils.isNotEmpty(title)) {
                        // the deep link SplashActivity reads: sapyourappkey://sap/<base64 of the action>
                        String encoded = Base64.encodeToString(action.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sapyourappkey://sap/" + encoded), context, SplashActivity.class);
                        // The id comes from the position in the array, so moving an action in the
                        // config gives it a new id. Entries without a title leave gaps in the ids.
                        shortcuts.add(new ShortcutInfo.Builder(context, "shortcut" + i).setShortLabel(title).setIntent(intent).build());
                    }
                }
            } catch (Exception e) {
                // Shortcuts built before the failing entry are still set below.
                Log.e("AppShortcutManager", "Bad shortcuts in the config: " + e);
            }
        }

        manager.setDynamicShortcuts(shortcuts);
    }
}
