package com.lanmetra.host;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Host part: Android writes an intent to a parcel the moment an activity is started, so the new
 * activity reads its own copy of the extras as they stood then; Robolectric keeps the caller's
 * objects. This shadow (registered in robolectric.properties) records the parcelled copy instead.
 */
@Implements(Instrumentation.class)
public class ShadowSentIntents extends ShadowInstrumentation {

    /**
     * Returns null for a null intent, so a start without an intent passes through unchanged.
     */
    private static Intent sent(Intent intent) {
        if (intent == null)
            return null;
        // Writing, rewinding and reading back gives the same detached copy Android hands the new
        // activity, so later changes to the caller's intent or its extras never reach what was
        // recorded.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Reading starts at the current position, which after writing is the end of the data;
            // without the rewind nothing would be read.
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // Parcelled extras are read with this loader, so Parcelable extras of the app's own
            // classes, such as a navigation handler, can be rebuilt.
            copy.setExtrasClassLoader(ShadowSentIntents.class.getClassLoader());
            return copy;
        } finally {
            // Recycled in finally so the parcel goes back to the pool even when writing or reading
            // throws.
            parcel.recycle();
        }
    }

    @Implementation
    @Override
    protected ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
            Intent intent, int requestCode, Bundle options) {
        return super.execStartActivity(who, contextThread, token, target, sent(intent), requestCode, options);
    }
}
