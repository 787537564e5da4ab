package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.a_2;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.b_2;
import com.google.android.gms.common.api.e;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;

public class GoogleAuthenticator extends AuthProvider implements e.c_2, AuthActivity.ResultListener {

    private e googleApiClient = null;

    private void handleSignInResult(b_2 result) {
        // A sign-in counts only when the result reports success and carries a non-null code from
        // h(); anything else reports failure.
        if (result != null && result.c() && result.a().h() != null) {
            // signed in
            String authParams = String.format("%s=%s", "code", result.a().h());
            postTokenRequest(authParams);
        }
        else {
            //signed out
            broadcastResult(false);
        }
    }

    /**
     * Runs only on a connected client. The cast assumes context is an AuthActivity, so
     * handleResult receives the 9001 result.
     */
    private void startSignInIntent(Context context) {
        if (googleApiClient != null && googleApiClient.i()) {
            // Calls b on the client before building the sign-in intent.
            a_2.h.b(googleApiClient);
            ((AuthActivity)context).resultListener = this;
            Intent intent = a_2.h.a(googleApiClient);
            ((AppCompatActivity) context).startActivityForResult(intent, 9001);
        }
    }

    @Override
    public void startBrowser(final Context context) {
        AppCompatActivity activity = null;

        if (context instanceof AppCompatActivity)
            activity = (AppCompatActivity) context;

        if (activity != null) {
            // A client left from an earlier attempt is released from its activity and then
            // disconnected before a new one is built, so two clients never stay registered.
            if (googleApiClient != null) {
                if (googleApiClient.b() instanceof AppCompatActivity)
                    googleApiClient.a((AppCompatActivity) googleApiClient.b());
                googleApiClient.g();
            }

            // Requests a server code for the web client id; handleSignInResult sends it as "code".
            GoogleSignInOptions gso = new GoogleSignInOptions.
                    a_2(GoogleSignInOptions.d_3).
                    a(TheChurchApp.getAppContext().getResources().
                            getString(R.string.default_web_client_id)).
                    c();

            googleApiClient = new e.a_2(activity)
                    .a(a_2.e_3, gso)
                    .a(activity, this)
                    .b()
                    ;

            // Each callback unregisters itself, so it fires at most once per client; the sign-in
            // intent only starts after the connection succeeds.
            googleApiClient.a(new e.b_2() {
                @Override
                public void a(int i) {
                    googleApiClient.b(this);
                }

                @Override
                public void a(Bundle bundle) {
                    googleApiClient.b(this);
                    startSignInIntent(context);
                }
            });

            googleApiClient.e();
        }
    }

    @Override
    public void a(com.google.android.gms.common.a_2 connectionResult) {
        broadcastResult(false);
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9001)
            handleSignInResult(a_2.h.a(data));
        // Always returns false, even after handling request 9001.
        return false;
    }
}
