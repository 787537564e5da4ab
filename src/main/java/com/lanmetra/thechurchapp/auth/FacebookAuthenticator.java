/*
 * Runs a Facebook login for an AuthProvider. startBrowser sets the app id, installs a callback
 * holder as the AuthActivity's result listener, registers callbacks on the LoginManager and then
 * starts the login with profile and email read permissions. Activity results come back through the
 * holder into the Facebook CallbackManager, which calls the registered callback. Success passes
 * the access token on to postTokenRequest, while cancel and error broadcast a false result.
 */
package com.lanmetra.thechurchapp.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;

import java.util.Arrays;

public class FacebookAuthenticator extends AuthProvider {
    /**
     * Replaced on each startBrowser call; it is the object the AuthActivity forwards activity
     * results to.
     */
    private FacebookCallbackHolder callbackHolder = null;

    /**
     * Reads the Facebook app id from resources; it is passed to FacebookSdk.setApplicationId before each login.
     */
    private String loadSession() {
        return TheChurchApp.getAppContext().getResources().getString(R.string.facebook_app_id);
    }

    @Override
    public void startBrowser(final Context context) {
        FacebookSdk.setApplicationId(loadSession());
        final LoginManager manager = LoginManager.getInstance();

        manager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        // Must be created before registerCallback, which needs its CallbackManager, and before the
        // login starts so the result has somewhere to go.
        callbackHolder = new FacebookCallbackHolder(context);

        // Register a callback to respond to the user
        manager.registerCallback(callbackHolder.getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The request body reads access_token=<token>, with the token text placed by
                // String.format as is.
                String authParams = String.format("%s=%s", "access_token", loginResult.getAccessToken().getToken());
                postTokenRequest(authParams);
            }

            @Override
            public void onCancel() {
                broadcastResult(false);
            }

            @Override
            public void onError(FacebookException exception) {
                // Only FacebookAuthorizationExceptions show a toast; every failure still
                // broadcasts a false result.
                if (exception instanceof FacebookAuthorizationException)
                    Toast.makeText(context, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                broadcastResult(false);
            }
        });

        // The context must be an Activity here, or the cast throws.
        manager.logInWithReadPermissions((Activity) context, Arrays.asList("public_profile", "email"));
    }

    private static class FacebookCallbackHolder implements AuthActivity.ResultListener {
        private CallbackManager callbackManager = null;

        public FacebookCallbackHolder(Context context) {
            // Only an AuthActivity gets a CallbackManager; for any other context it stays null and
            // handleResult reports nothing handled.
            if (context instanceof AuthActivity) {
                ((AuthActivity) context).resultListener = this;
                callbackManager = CallbackManager.Factory.create();
            }
        }

        public CallbackManager getCallbackManager() {
            return callbackManager;
        }

        @Override
        public boolean handleResult(int requestCode, int resultCode, Intent data) {
            boolean handled = false;

            if (callbackManager != null)
                handled = callbackManager.onActivityResult(requestCode, resultCode, data);

            return handled;
        }
    }

}
