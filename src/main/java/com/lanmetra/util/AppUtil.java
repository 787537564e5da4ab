package com.lanmetra.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lanmetra.thechurchapp.BlankFragment;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;

import java.util.Date;
import java.util.UUID;

/**
 * App-wide helpers: messages to the user, intents to other apps (dialer, email, browser), the
 * install's ids and version, and the now playing menu button.
 */
public class AppUtil {
    /**
     * The preference key. Changing it makes every install generate a new id.
     */
    private static final String PREF_INSTALL_ID = "installId";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Shows the error screen in a new activity, for when the app itself cannot be loaded.
     */
    public static void launchErrorActivity(Activity activity) {
        FragmentHostActivity.showFragmentInNewActivity(new ErrorFragment(), activity);
    }

    /**
     * The default error layout, whose retry button starts the app again from its splash screen.
     */
    public static class ErrorFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout view = new FrameLayout(getActivity());
            ViewUtils.inflate(R.layout.error, view, getActivity());
            BlankFragment.populateError(view, 0, R.string.error_default_title, R.string.error_content_is_unavailable, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SplashActivity.class);
                    // CLEAR_TOP drops any activities above an existing SplashActivity in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Finished so that Back does not return to the error screen.
                    getActivity().finish();
                }
            });
            return view;
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A dialog with an OK button; the title may be null.
     */
    public static void showAlert(Context context, String title, String message) {
        // Skipped for a null context or a finishing activity, since showing a dialog on a
        // finishing activity can throw.
        if (context != null && !(context instanceof Activity && ((Activity) context).isFinishing())) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void dialNumber(Context context, String number) {
        // Encoded so that characters such as # stay part of the number in the tel: uri.
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
    }

    public static void openInBrowser(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(Context context, String address, String subject) {
        email(context, address, subject, null);
    }

    public static void shareByEmail(Context context, String subject, String body) {
        email(context, null, subject, body);
    }

    private static void email(Context context, String address, String subject, String body) {
        // ACTION_SENDTO with a mailto: uri limits the choice to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (address != null)
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null)
            intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(context, Intent.createChooser(intent, context.getString(R.string.email_chooser)));
    }

    private static void startActivity(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity, such as the app context,
        // throws without NEW_TASK.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w("AppUtil", "No activity for " + intent);
        }
    }

    /**
     * A random id made on first use and kept in the preferences, so it lasts as long as the
     * install.
     */
    public static String getInstallId() {
        SharedPreferences prefs = TheChurchApp.getPreferences();
        String installId = prefs.getString(PREF_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString(PREF_INSTALL_ID, installId).commit();
        }
        return installId;
    }

    /**
     * The device's Android id, or null when it has none.
     */
    public static String getInstallUid() {
        return Settings.Secure.getString(TheChurchApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionCode() {
        Context context = TheChurchApp.getAppContext();
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to "0", so callers always get a number.
            return "0";
        }
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * A float value resource, such as a width ratio.
     */
    public static float getResourceFloat(int resId) {
        TypedValue value = new TypedValue();
        // The final true resolves references, so the resource may point to another value.
        TheChurchApp.getAppContext().getResources().getValue(resId, value, true);
        return value.getFloat();
    }

    public static int getActionBarIconId() {
        return R.mipmap.icon;
    }

    public static int getNotificationIconId() {
        return R.mipmap.icon;
    }

    /**
     * True when Google Play services is installed.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        try {
            // This checks only that the package is installed, not its version.
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Nothing to do: the security provider is updated by Google Play services' provider
     * installer, which this build does not include.
     */
    public static void updateSecurityProvider(Activity activity) {
    }

    /**
     * Shows the now playing button while the player has a track; the activity handles its click.
     */
    public static void addNowPlayingButton(Menu menu, Activity activity) {
        // Removed first, so repeated calls never add a second button and the button goes away when
        // no track is loaded.
        menu.removeItem(R.id.nowPlayingButton);
        if (AudioPlayer.getInstance().getCurrentAudioTrack() != null) {
            MenuItem item = menu.add(Menu.NONE, R.id.nowPlayingButton, Menu.NONE, activity.getString(R.string.now_playing));
            item.setIcon(android.R.drawable.ic_media_play);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }
}
