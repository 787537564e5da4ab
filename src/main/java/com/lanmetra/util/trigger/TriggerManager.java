package com.lanmetra.util.trigger;

import android.app.Activity;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Runs the actions that the app's config attaches to places in the UI. The config's "triggers"
 * list holds entries such as {"key": "sidemenu", "action": {...handler json...}}. Once the screen
 * has registered the view for a key and set its activity, that key's action is started, once;
 * the view id goes along as the "triggerViewId" extra.
 */
public class TriggerManager {
    private final Map<TriggerKey, JsonObject> actions = new EnumMap<TriggerKey, JsonObject>(TriggerKey.class);
    private final Map<TriggerKey, Integer> viewIds = new EnumMap<TriggerKey, Integer>(TriggerKey.class);
    private Activity activity;

    public void loadTriggers(String json) {
        // A reload replaces all pending actions; ones already run come back only if listed again.
        actions.clear();
        // Malformed JSON or a non-array throws to the caller, with actions already emptied.
        for (JsonElement element : new JsonParser().parse(json).getAsJsonArray()) {
            JsonObject trigger = element.getAsJsonObject();
            String key = StringUtils.getString(trigger, "key");
            JsonElement action = trigger.get("action");
            try {
                // A key naming no TriggerKey, or a missing or non-object action, throws here and
                // only that entry is skipped. A later entry with the same key replaces an earlier
                // one. Locale.US keeps the uppercasing the same in every device locale.
                actions.put(TriggerKey.valueOf(key.toUpperCase(Locale.US)), action.getAsJsonObject());
            } catch (RuntimeException e) {
                Log.w("TriggerManager", "Skipping trigger " + trigger + ": " + e);
            }
        }
        fireTriggers();
    }

    public void registerTrigger(TriggerKey key, int viewId) {
        viewIds.put(key, viewId);
        fireTriggers();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        fireTriggers();
    }

    private void fireTriggers() {
        // Triggers, view ids and activity may come in any order; each setter calls this, so an
        // action starts once the last piece is there.
        if (activity == null || activity.isFinishing())
            return;

        for (Iterator<Map.Entry<TriggerKey, JsonObject>> i = actions.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<TriggerKey, JsonObject> entry = i.next();
            Integer viewId = viewIds.get(entry.getKey());
            if (viewId != null) {
                // The action goes in as a one-element JSON array.
                ActionHandler handler = ActionHandler.CreateHandler("[" + entry.getValue() + "]");
                // Removed before it runs, so each action runs at most once, even when it is not a
                // NavigationHandler. Removing through the iterator keeps the loop valid.
                i.remove();
                if (handler instanceof NavigationHandler) {
                    NavigationHandler navHandler = (NavigationHandler) handler;
                    navHandler.setExtra("triggerViewId", String.valueOf(viewId));
                    navHandler.navigate(activity);
                }
            }
        }
    }
}
