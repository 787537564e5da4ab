/*
 * Runs Google sign-in for an AuthProvider and also serves as the connection-failure and
 * activity-result listener. startBrowser builds a fresh GoogleApiClient that asks for a server
 * auth code and connects it. Once connected, startSignInIntent signs out and launches the sign-in
 * activity with request code 9001. The result comes back through handleResult into
 * handleSignInResult, which passes the server auth code to postTokenRequest or broadcasts a false
 * result; a failed connection also broadcasts false.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;

public class GoogleAuthenticator extends AuthProvider implements GoogleApiClient.OnConnectionFailedListener, AuthActivity.ResultListener {

    /**
     * Only one client is kept; startBrowser tears down the previous one before building the next.
     */
    private GoogleApiClient googleApiClient = null;

    private void handleSignInResult(GoogleSignInResult result) {
        // A sign-in counts only when the result reports success and carries a non-null server auth
        // code; anything else reports failure.
        if (result != null && result.isSuccess() && result.getSignInAccount().getServerAuthCode() != null) {
            // signed in
            String authParams = String.format("%s=%s", "code", result.getSignInAccount().getServerAuthCode());
            postTokenRequest(authParams);
        }
        else {
            //signed out
            broadcastResult(false);
        }
    }

    /**
     * Does nothing unless the client is connected. The context must be both an AuthActivity and an
     * AppCompatActivity, or the casts throw. Setting resultListener before the launch routes the
     * result to handleResult.
     */
    private void startSignInIntent(Context context) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // Signs the client out before building the sign-in intent.
            Auth.GoogleSignInApi.signOut(googleApiClient);
            ((AuthActivity)context).resultListener = this;
            Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            ((AppCompatActivity) context).startActivityForResult(intent, 9001);
        }
    }

    /**
     * Only an AppCompatActivity context starts anything. An earlier client is released from
     * auto-management and disconnected first, since enableAutoManage below binds the new client to
     * the activity with this object as the failure listener.
     */
    @Override
    public void startBrowser(final Context context) {
        AppCompatActivity activity = null;

        if (context instanceof AppCompatActivity)
            activity = (AppCompatActivity) context;

        if (activity != null) {
            if (googleApiClient != null) {
                if (googleApiClient.getContext() instanceof AppCompatActivity)
                    googleApiClient.stopAutoManage((AppCompatActivity) googleApiClient.getContext());
                googleApiClient.disconnect();
            }

            GoogleSignInOptions gso = new GoogleSignInOptions.
                    Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                    requestServerAuthCode(TheChurchApp.getAppContext().getResources().
                            getString(R.string.default_web_client_id)).
                    build();

            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .enableAutoManage(activity, this)
                    .build()
                    ;

            // Each callback removes itself on first use, so a later reconnect of the same client
            // does not launch the sign-in intent a second time.
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnectionSuspended(int cause) {
                    googleApiClient.unregisterConnectionCallbacks(this);
                }

                @Override
                public void onConnected(Bundle bundle) {
                    googleApiClient.unregisterConnectionCallbacks(this);
                    startSignInIntent(context);
                }
            });

            // Connecting triggers onConnected, which is what actually starts the sign-in.
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        broadcastResult(false);
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // 9001 matches the request code used in startSignInIntent; false is returned even when the
        // result was handled.
        if (requestCode == 9001)
            handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        return false;
    }
}
