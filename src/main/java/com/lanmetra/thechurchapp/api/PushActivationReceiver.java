/*
 * Handles the broadcast fired when a push notification is opened. An "actions" extra is turned
 * into an ActionHandler, and anything other than a NavigationHandler is discarded. The handler is
 * then parked on the app when no activity is showing, given to MainActivity to select, or used to
 * navigate from any other activity, with an error message if the content is unavailable. With no
 * current activity, SplashActivity is also started in a new task.
 */
package com.lanmetra.thechurchapp.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class PushActivationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Activity activeActivity = TheChurchApp.getCurrentActivity();

        ActionHandler handler = null;
            if (intent.hasExtra("actions")) {
                String jsonString = intent.getStringExtra("actions");
                // A parse failure is swallowed and leaves handler null, which still flows through
                // the routing below.
                try {
                    handler = ActionHandler.CreateHandler(jsonString);
                    Log.d("PushActivationReceiver",
                            "ActionHandler is " + ((handler == null) ? "NULL" : "NOT NULL"));
                }catch(Exception e) {
                }
                if(!(handler == null || handler instanceof NavigationHandler)) {
                    handler = null;
                }
                if (activeActivity == null) {
                    //hang it on the app instance until we get into the app
                    TheChurchApp.pendingActionHandler = handler;
                } else if (activeActivity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activeActivity;
                    mainActivity.selectActionHandler(handler);
                } else {
                    NavigationHandler.navigateOrShowError(
                            (NavigationHandler) handler, activeActivity,
                            R.string.error_content_is_unavailable, 0);
                }
            }
        if (activeActivity == null) {
            Intent i = new Intent(context, SplashActivity.class);
            // NEW_TASK is required when starting an activity from a receiver's context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
