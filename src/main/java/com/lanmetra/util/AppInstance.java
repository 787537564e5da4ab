/*
 * Keeps a process-wide list of app configurations, one per app key, and tracks which one is
 * active. The first entry in the list is the primary app and every later entry is a sub app.
 * getOrCreate appends new instances, setCurrent selects one and drops everything added after it,
 * and removeCurrent pops the selected one. applyConfig fills an instance from a JSON document in
 * this order: constants, display options, a delayed cache-manifest load, triggers, the user
 * handler and auth providers. The user handler is a static field, so every instance shares it, and
 * whichever instance last applied an app_user block replaces it.
 */
package com.lanmetra.util;

import android.graphics.Color;
import android.util.Log;

import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.trigger.TriggerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// this is basically a multi-application instance manager.
public class AppInstance {
    /**
     * Ordered oldest first. Index 0 is the primary app, so isSubApp and getPrimary depend on this
     * order.
     */
    private static ArrayList<AppInstance> instances = new ArrayList<AppInstance>();
    /**
     * A value of -1 means nothing is selected. getCurrent treats any out-of-range value as the
     * newest instance.
     */
    private static int currentIndex = -1;
    private HashMap<String, String> constants;
    private boolean blockAppLaunch;
    private static AppUserHandler appUserHandler;

    private LocalCache localCache;

    /**
     * Each instance gets its own constants map, auth manager and trigger manager, so applying one
     * app's config leaves another app's config unchanged.
     */
    protected AppInstance(String appKey) {
        this.appKey = appKey;
        constants = new HashMap<String, String>();
        authProviders = new AuthManager();
        triggerManager = new TriggerManager();
    }

    public static AppInstance getCurrent() {
        // With an empty list, an instance with a fixed default key is created, so this never
        // returns null. Example: if removeCurrent left the index at -1 with two instances, this
        // selects index 1.
        if (instances.size() == 0)
            instances.add(new AppInstance("YOUR_APP_KEY"));
        if (currentIndex < 0 || currentIndex > instances.size() - 1)
            currentIndex = instances.size() - 1;

        return instances.get(currentIndex);
    }

    /**
     * The most recently added AppInstance for the specified appKey.
     * Creates a new one if none is found.
     *
     * @param appKey The application key
     * @return The most recently added AppInstance for the specified appKey.
     */
    public static AppInstance getOrCreate(String appKey) {
        // Scans newest first, so when several instances share a key the latest one wins.
        for (int i = instances.size() - 1; i >= 0; i--) {
            AppInstance current = instances.get(i);
            if (current.getAppKey().equals(appKey)) {
                return current;
            }
        }

        AppInstance result = new AppInstance(appKey);
        instances.add(result);

        return result;
    }

    public static void setCurrent(AppInstance current) {
        AppInstance clean = null;
        // Walks back from the end and removes every instance above the target. With [A, B, C] and
        // target B, C is dropped and the index becomes 1. If the target isn't in the list, every
        // instance is removed and the index keeps its old value.
        for (int i = instances.size() - 1; i >= 0; i--) {
            AppInstance temp = instances.get(i);
            if (temp == current) {
                currentIndex = i;
                clean = temp;
                break;
            } else {
                instances.remove(i);
            }
        }

        if (clean != null) {
            Log.d("ApplicationInstance", String.format("setCurrentInstance:: App Key: %s Is Sub App: %b", clean.getAppKey(), clean.isSubApp()));

            // update the session header
            if (clean.constants.containsKey("sessionid")) {
                NetworkUtil.setHeader(new BasicHeader("sap-session-id", clean.constants.get("sessionid")));
            }
        }
    }

    // return true if this is a sub app
    public boolean isSubApp() {
        // Compares object identity with the first entry, so a different object with the same key
        // still counts as a sub app.
        if (instances.size() > 0)
            return instances.get(0) != this;
        else
            return false;
    }

    public static AppInstance getPrimary() {
        // With zero or one instance this falls back to getCurrent, which may create the default
        // instance.
        if (instances.size() > 1)
            return instances.get(0);
        else
            return getCurrent();
    }

    private void loadConstants(JSONObject jsonObject) throws JSONException {
        // The map is cleared first, so keys absent from the new config disappear. If reading a
        // value throws partway through, the map keeps only the pairs read so far.
        constants.clear();
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
            String key = iter.next();
            String val = jsonObject.getString(key);
            constants.put(key, val);
        }
    }

    public LocalCache getLocalCache() {
        // Created lazily and bound to this instance's app key.
        if (localCache == null) {
            localCache = new LocalCache(appKey);
        }
        return localCache;
    }

    private void initializeManifest(JSONObject manifest) {
        blockAppLaunch = manifest.optBoolean("block_app_launch", false);
        final LocalCache cache = getLocalCache();
        final String url = manifest.optString("url", null);
        final String hash = manifest.optString("hash", null);
        // A blocking manifest loads at once; otherwise it loads after 20 seconds. new Handler()
        // binds to the calling thread's Looper, so this must run on a thread that has one, such as
        // the main thread.
        final int delay = blockAppLaunch ? 0 : 20000;
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        cache.initializePendingManifest(url, hash);
                    }
                },
                delay);
    }

    public int getBrandColor() {
        String color = displayOptions.getPalette("brand").primary;
        // An invalid or missing color yields 0, a fully transparent ARGB value, rather than an
        // exception.
        if (ColorUtils.isValidColor(color))
            return Color.parseColor(color);
        else
            return 0;
    }

    public int getTopBarColor() {
        String color = displayOptions.getPalette("topBar").primary;
        if (ColorUtils.isValidColor(color))
            return Color.parseColor(color);
        else
            return 0;
    }

    public void applyBrandColor(String hexColor) {
        // Empty input leaves the palettes unchanged. Otherwise the brand palette gets a white
        // accent, and then bar palettes are derived and validated, in that order.
        if (StringUtils.isNotEmpty(hexColor)) {
            ColorPalette palette = new ColorPalette();
            palette.primary = hexColor;
            palette.primaryAccent = "#FFFFFF";
            displayOptions.setPalette("brand", palette);

            displayOptions.ensureBarPalettes();
            displayOptions.validate();
        }
    }

    private String appKey;

    public String getAppKey() {
        return appKey;
    }

    public DisplayOptions displayOptions = new DisplayOptions();

    // remove the current app instance -- only call this if you know what you're doing
    public static AppInstance removeCurrent() {
        AppInstance result = null;
        // An index past the end means the newest instance, as in getCurrent.
        if (currentIndex > instances.size() - 1)
            currentIndex = instances.size() - 1;
        if (currentIndex >= 0) {
            result = instances.get(currentIndex);
            Log.d("ApplicationInstance", "Removing instance " + result.getAppKey());
            instances.remove(currentIndex);
            // Decrementing keeps the index on the instance below the removed one. Removing index 0
            // leaves -1, so the next getCurrent selects the newest remaining instance.
            currentIndex--;
        }
        return result;
    }

    public static ColorPalette getThemePalette() {
        return AppInstance.getCurrent().displayOptions.getPalette("theme");
    }

    public void applyConfig(String json) throws JSONException {
        JSONObject jsonRoot = new JSONObject(json);

        // getJSONObject throws JSONException when "constants" is absent, so every config must
        // carry that object. The other sections are optional.
        JSONObject jsonConstants = jsonRoot.getJSONObject("constants");
        if (null != jsonConstants && null != constants) {
            loadConstants(jsonConstants);
        }

        if (jsonRoot.has("displayOptions")) {
            JSONObject jsonDisplayOptions = jsonRoot.getJSONObject("displayOptions");
            if (null != jsonDisplayOptions) {
                displayOptions.parseJson(jsonDisplayOptions.toString());
            }
        }
        // Runs even without a displayOptions section, so a theme palette exists after any
        // successful applyConfig.
        displayOptions.ensureThemePalette();
        displayOptions.validate();

        if (jsonRoot.has("cache_manifest")) {
            JSONObject jsonManifest = jsonRoot.getJSONObject("cache_manifest");
            if (null != jsonManifest) {
                initializeManifest(jsonManifest);
            }
        }

        // triggers and auth_providers may be JSON null and are then skipped. The object sections
        // are checked only with has.
        if (jsonRoot.has("triggers") && !jsonRoot.isNull("triggers")) {
            JSONArray jsonTriggers = jsonRoot.getJSONArray("triggers");
            if (null != jsonTriggers) {
                triggerManager.loadTriggers(jsonTriggers.toString());
            }
        }

        if (jsonRoot.has("app_user")) {
            JSONObject jsonUser = jsonRoot.getJSONObject("app_user");
            if (null != jsonUser) {
                // Writes the static field, which replaces the handler for every instance.
                appUserHandler = AppUserHandler.createWithJson(jsonUser.toString());
            }
        }

        if (jsonRoot.has("auth_providers") && !jsonRoot.isNull("auth_providers")) {
            JSONArray jsonAuthProviders = jsonRoot.getJSONArray("auth_providers");
            if (null != jsonAuthProviders) {
                authProviders.loadProviders(jsonAuthProviders.toString());
            }
        }
    }

    public HashMap<String, String> getConstants() {
        // Returns the instance's own map, so edits by the caller change its constants.
        return constants;
    }

    public String getConstant(String key) {
        String val = null;
        if (key != null) {
            // A value from the config wins. Only app_version has a built-in fallback, a fixed
            // version string; any other missing key or a null key gives null.
            if (constants != null && constants.get(key) != null)
                val = constants.get(key);
            else if (key.equals("app_version"))
                val = "3.6.0";
        }

        return val;
    }

    private AuthManager authProviders = null;

    public AuthManager getAuthProviders() {
        return authProviders;
    }

    private TriggerManager triggerManager = null;

    public TriggerManager getTriggerManager() {
        return triggerManager;
    }

    public void setBlockAppLaunch(boolean val) {
        blockAppLaunch = val;
    }

    public boolean isBlockAppLaunch() {
        return blockAppLaunch;
    }

    public AppUserHandler getAppUserHandler() {
        // Lazily creates an empty handler when no config supplied one. Like the field, it is
        // shared across instances.
        if (appUserHandler == null) {
            appUserHandler = new AppUserHandler();
        }
        return appUserHandler;
    }
}
