package com.lanmetra.thechurchapp.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.c.i;
import com.facebook.c.m;
import com.facebook.c.o;
import com.facebook.e;
import com.facebook.g;
import com.facebook.h;
import com.facebook.j;
import com.facebook.n;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;

import java.util.Arrays;

public class FacebookAuthenticator extends AuthProvider {
    private FacebookCallbackHolder callbackHolder = null;

    /**
     * Reads the Facebook app id from resources; it is passed to n.a before each login.
     */
    private String loadSession() {
        return TheChurchApp.getAppContext().getResources().getString(R.string.facebook_app_id);
    }

    @Override
    public void startBrowser(final Context context) {
        n.a(loadSession());
        final m manager = m.a();

        // The login behavior must be set before the callback and login call so it applies to this
        // attempt.
        manager.a(i.NATIVE_WITH_FALLBACK);
        // The holder registers itself as the activity's result listener; without it the login
        // result returned to the activity never reaches the callback manager.
        callbackHolder = new FacebookCallbackHolder(context);

        // Register a callback to respond to the user
        manager.a(callbackHolder.getCallbackManager(), new h<o>() {
            @Override
            public void a(o loginResult) {
                // The SDK token is forwarded to the token endpoint as an access_token form
                // parameter.
                String authParams = String.format("%s=%s", "access_token", loginResult.a().b());
                postTokenRequest(authParams);
            }

            @Override
            public void a() {
                broadcastResult(false);
            }

            @Override
            public void a(j exception) {
                // Only g exceptions show a toast; every failure still broadcasts a false result.
                if (exception instanceof g)
                    Toast.makeText(context, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                broadcastResult(false);
            }
        });

        // The cast requires context to be an Activity, or this throws ClassCastException.
        manager.a((Activity) context, Arrays.asList("public_profile", "email"));
    }

    /**
     * Bridges activity results to the Facebook callback manager; it only hooks up when the context
     * is an AuthActivity, otherwise callbackManager stays null and results are not handled.
     */
    private static class FacebookCallbackHolder implements AuthActivity.ResultListener {
        private e callbackManager = null;

        public FacebookCallbackHolder(Context context) {
            if (context instanceof AuthActivity) {
                ((AuthActivity) context).resultListener = this;
                callbackManager = e.a_2.a();
            }
        }

        public e getCallbackManager() {
            return callbackManager;
        }

        @Override
        public boolean handleResult(int requestCode, int resultCode, Intent data) {
            boolean handled = false;

            if (callbackManager != null)
                handled = callbackManager.a(requestCode, resultCode, data);

            return handled;
        }
    }

}
