package com.lanmetra.thechurchapp.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives push messages from the push service (declared in the manifest) and hands each one,
 * with its extras, to PushIntentService.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {
    /**
     * The receiver is declared in the manifest, so there is nothing left to set up when
     * PushIntentService starts.
     */
    public static void initialize() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A copy of the received intent, so the service gets every extra; only the target
        // component changes.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setComponent(new ComponentName(context, PushIntentService.class));
        // The work goes to a service because a receiver must return quickly from onReceive.
        context.startService(serviceIntent);
    }
}
