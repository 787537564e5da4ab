package com.lanmetra.thechurchapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SubAppMainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppInstance;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/**
 * Sign-in through the auth providers of a setup: the members' app (app key CRMEMBERS in
 * stubs/content) has a Directory feed behind the "members" provider, whose 401 asks for a sign-in
 * with a button per enabled provider; the token a sign-in gets is sent with the later requests,
 * and signing out clears it; leaving the sign-in leaves the feed asking, and a member whose sap
 * token is kept gets a new session without a prompt. Google and Facebook sign in through their
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthProviderTest {

    @Rule
    public AppHost host = new AppHost();

    @After
    public void signOut() {
        // the app user and the stand-ins' accounts live as long as the process: leave nobody signed in
        AppInstance.getCurrent().getAppUserHandler().setSapToken(null);
        // Clearing the queued accounts means a test that queues none gets a sign-in without an
        // account.
        GoogleSignInApi.signInNext(null);
        LoginManager.signInNext(null);
    }

    /** Starts the members' app as the app starts a sub-app and returns its sign-in screen. */
    private Activity openDirectory() {
        MainActivity main = AppHost.startApp();
        MainActivity.launch("CRMEMBERS", main, 0);
        SubAppMainActivity app = AppHost.<SubAppMainActivity>follow().get();
        // The sign-in screen is started only after the feed's request is refused, and that happens
        // asynchronously. So this waits until an activity has been started before following it.
        AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        directory = app;
        // The controller is kept so a test can take the sign-in screen through pause, stop and
        // destroy itself.
        signInScreen = AppHost.follow();
        return signInScreen.get();
    }

    private ActivityController<Activity> signInScreen;

    private SubAppMainActivity directory;

    private List<String> directoryTexts() {
        return AppHost.texts(directory.findViewById(R.id.viewPager));
    }

    private boolean posted(String path, String body) {
        // An upload matches only if the method, the path and the whole body are all equal.
        return host.server.getUploads().stream().anyMatch(upload -> upload.method.equals("POST") && upload.path.equals(path) && upload.body.equals(body));
    }

    @Test
    public void feedBehindAProviderAsksForSignInAndSendsTheTokenAfterwards() {
        Activity signIn = openDirectory();
        // One button per enabled provider, in this order.
        assertEquals(List.of("Sign in with Creek Road Members", "Sign in with Google", "Continue with Facebook"), AppHost.texts(signIn.findViewById(R.id.button_container)));

        AppHost.tap(signIn.getWindow().getDecorView(), "Sign in with Creek Road Members");
        Activity browser = AppHost.follow().get();
        WebView webView = (WebView) browser.findViewById(R.id.browser_webview);
        // the member signs in on the provider's page, which hands on to a page with the token in its query
        shadowOf(webView).getWebViewClient().onPageFinished(webView, host.base + "/directory/signed-in.html?access_token=dir-7f3a&token_type=Bearer&sap_token=sap-ruth");

        AppHost.runUntil(() -> directoryTexts().contains("Ruth Alvarez"));
        assertTrue(directoryTexts().toString(), directoryTexts().contains("Ruth Alvarez"));
        assertTrue(browser.isFinishing() && signIn.isFinishing());
        // The reduce keeps the last people.json request, the one made after sign-in, not the
        // earlier refused one.
        AppServer.Request last = host.server.getRequests().stream().filter(request -> request.uri.equals("/directory/people.json")).reduce((first, second) -> second).get();
        assertEquals("Bearer dir-7f3a", last.headers.getFirst("Authorization"));
    }

    @Test
    public void leavingTheSignInLeavesTheFeedAskingAndTryAgainAsksOnceMore() {
        Activity signIn = openDirectory();

        signIn.onBackPressed();
        assertTrue(signIn.isFinishing());
        // The sign-in screen is destroyed so the feed learns the sign-in was left and shows its
        // error with Try Again.
        signInScreen.pause().stop().destroy();
        AppHost.runUntil(() -> directoryTexts().contains("Try Again"));
        assertEquals(List.of(directory.getString(R.string.error_auth_title), directory.getString(R.string.error_auth_text), "Try Again"), directoryTexts());

        AppHost.tap(directory.findViewById(R.id.viewPager), "Try Again");
        // Try Again starts the sign-in screen once more, showing the same provider buttons.
        AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(List.of("Sign in with Creek Road Members", "Sign in with Google", "Continue with Facebook"),
                AppHost.texts(AppHost.follow().get().findViewById(R.id.button_container)));
    }

    /** Starts the members' app for a member an earlier run signed in, whose sap token is kept. */
    private void openDirectoryAsAKeptMember() {
        // Setting the sap token before the start plays the part of a token kept by an earlier run.
        AppInstance.getCurrent().getAppUserHandler().setSapToken("sap-ruth");
        MainActivity.launch("CRMEMBERS", AppHost.startApp(), 0);
        directory = AppHost.<SubAppMainActivity>follow().get();
        AppHost.runUntil(() -> directoryTexts().contains("Ruth Alvarez"));
    }

    @Test
    public void aMemberWhoseSapTokenIsKeptIsSignedInAgainWithoutBeingAsked() {
        openDirectoryAsAKeptMember();

        assertTrue(directoryTexts().toString(), directoryTexts().contains("Ruth Alvarez"));
        assertTrue(host.server.getUploads().toString(), posted("/directory/token.json", "sap_token=sap-ruth"));
        // No started activity means the member was never shown the sign-in screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aKeptMemberWhoseTokenServerCannotBeReachedIsLeftAsking() {
        AppInstance.getCurrent().getAppUserHandler().setSapToken("sap-ruth");
        MainActivity main = AppHost.startApp();
        // The base URL is changed only after the main app has started, so only the members' app is
        // loaded from the setup whose token_url is down.
        System.setProperty("thechurchapp.api.base", host.base + "/setups/notokenserver/%s"); // the members' app's token_url is down
        MainActivity.launch("CRMEMBERS", main, 0);
        directory = AppHost.<SubAppMainActivity>follow().get();

        AppHost.runUntil(() -> directoryTexts().contains("Try Again"));
        assertEquals(List.of(directory.getString(R.string.error_auth_title), directory.getString(R.string.error_auth_text), "Try Again"), directoryTexts());
    }

    @Test
    public void signingOutClearsTheSession() {
        openDirectoryAsAKeptMember();
        AuthManager providers = AppInstance.getCurrent().getAuthProviders();
        assertTrue(providers.isLoggedIn("members"));

        // the settings' Sign Out row
        ((NavigationHandler) ActionHandler.CreateHandler("[{\"handler\": \"appUser\", \"command\": \"logOut\"}]")).navigate(directory);

        assertEquals(directory.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        assertFalse(providers.isLoggedIn("members"));
        // After sign-out the provider has no headers to send, so later feed requests go out
        // without Authorization.
        assertEquals(null, providers.findProvider("members").getHeaders());
        assertEquals(null, AppInstance.getCurrent().getAppUserHandler().getSapToken());
    }

    /** The Google sign-in screen returns to the app, which then loads the Directory. */
    private void finishGoogleSignIn(Activity signIn) {
        AppHost.runUntil(() -> googleScreen(signIn) != null);
        // The result is delivered to the request the app started. The account the result yields
        // comes from the one queued with signInNext.
        shadowOf(signIn).receiveResult(googleScreen, Activity.RESULT_OK, new Intent());
        AppHost.runUntil(() -> directoryTexts().contains("Ruth Alvarez"));
    }

    private Intent googleScreen;

    /** The Google sign-in screen the app started for its result (request code 9001), once started. */
    private Intent googleScreen(Activity signIn) {
        // This drains the activities started for a result until one has request code 9001,
        // dropping the others. The match is cached in googleScreen, so later calls return it
        // without reading the queue again.
        for (ShadowActivity.IntentForResult started; googleScreen == null && (started = shadowOf(signIn).getNextStartedActivityForResult()) != null; )
            googleScreen = (started.requestCode == 9001) ? started.intent : null;
        return googleScreen;
    }

    @Test
    public void googleSignInWithoutAnAccountSignsNobodyIn() {
        Activity signIn = openDirectory();

        AppHost.tap(signIn.getWindow().getDecorView(), "Sign in with Google");
        // With no account queued, the sign-in screen finishes by itself.
        AppHost.runUntil(signIn::isFinishing);

        assertTrue(signIn.isFinishing());
        AppHost.runUntil(() -> directoryTexts().contains(directory.getString(R.string.error_auth_title)));
        assertTrue(directoryTexts().toString(), directoryTexts().contains(directory.getString(R.string.error_auth_title)));
        assertFalse(AppInstance.getCurrent().getAuthProviders().isLoggedIn("members"));
        // The absence of any upload under /directory/ shows that no provider token endpoint was
        // posted to.
        assertTrue(host.server.getUploads().toString(), host.server.getUploads().stream().noneMatch(upload -> upload.path.startsWith("/directory/")));
    }

    @Test
    public void googleSignInPostsTheServerCode() {
        GoogleSignInApi.signInNext("4/google-code");
        Activity signIn = openDirectory();

        AppHost.tap(signIn.getWindow().getDecorView(), "Sign in with Google");
        finishGoogleSignIn(signIn);

        assertTrue(host.server.getUploads().toString(), posted("/directory/google-token.json", "code=4/google-code"));
        // The server code is exchanged first; the sap token the server returns is then posted to
        // the members' token endpoint.
        assertTrue(host.server.getUploads().toString(), posted("/directory/token.json", "sap_token=sap-ruth-google"));
        assertTrue(directoryTexts().toString(), directoryTexts().contains("Ruth Alvarez"));
    }

    @Test
    public void facebookLoginPostsTheAccessToken() {
        LoginManager.signInNext("EAAB-fb-token");
        Activity signIn = openDirectory();

        AppHost.tap(signIn.getWindow().getDecorView(), "Continue with Facebook");
        AppHost.runUntil(() -> directoryTexts().contains("Ruth Alvarez"));

        assertTrue(host.server.getUploads().toString(), posted("/directory/facebook-token.json", "access_token=EAAB-fb-token"));
        assertTrue(directoryTexts().toString(), directoryTexts().contains("Ruth Alvarez"));
    }
}
