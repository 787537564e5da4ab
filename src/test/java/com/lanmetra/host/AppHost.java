package com.lanmetra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.PushUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import server.AppServer;

/**
 * Test host: the server stand-in on stubs/content with the app (and its Bible) pointed at it, the main looper run
 * while the app's requests go out, the app started as its launcher does, and the text on screen.
 * Use as a JUnit @Rule.
 */
public class AppHost extends ExternalResource {

    public AppServer server;
    public String base;

    // Host part: Android's HttpURLConnection sends PATCH (note edits use it) and the JDK's refuses
    // it, so PATCH takes TRACE's place in the JDK's list of methods (surefire opens java.net).
    static {
        try {
            // The JDK's array is edited in place, so the change holds for every connection in this
            // JVM. Without a TRACE entry indexOf gives -1 and the store throws, which is caught
            // below.
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            methods[Arrays.asList(methods).indexOf("TRACE")] = "PATCH";
        } catch (ReflectiveOperationException | IndexOutOfBoundsException e) {
            // already allowed
        }
    }

    @Override
    protected void before() throws Exception {
        // Static state from an earlier test is cleared before this test's server and app start.
        endProcess();
        server = new AppServer(new File("stubs/content"));
        base = server.start(0);
        // The app reads its bases from these properties, so they must be set before any activity
        // is built.
        System.setProperty("thechurchapp.api.base", base + "/%s");
        System.setProperty("thechurchapp.bible.base", base);
    }

    @Override
    protected void after() {
        // the user leaves the app: MainActivity finishes and drops its app instance (its config,
        // triggers and cache), so the next test starts the app afresh
        if (mainController != null && !mainController.get().isDestroyed()) {
            mainController.get().finish();
            mainController.destroy();
            mainController = null;
        }
        server.stop();
    }

    /**
     * The app's process ends, as between two tests: its process-wide uploader, push
     * registration, app instances and a fragment waiting for its activity go with it (what they
     * stored stays in the app's preferences, which Robolectric gives each test afresh).
     */
    public static void endProcess() throws ReflectiveOperationException {
        Field uploader = AsyncDataUploader.class.getDeclaredField("instance");
        uploader.setAccessible(true);
        uploader.set(null, null);
        Field registering = PushUtil.class.getDeclaredField("registering");
        registering.setAccessible(true);
        registering.set(null, false);
        Field instances = AppInstance.class.getDeclaredField("instances");
        // The instance list is emptied in place and currentIndex goes back to -1 with it.
        instances.setAccessible(true);
        ((List<?>) instances.get(null)).clear();
        Field currentIndex = AppInstance.class.getDeclaredField("currentIndex");
        currentIndex.setAccessible(true);
        currentIndex.set(null, -1);
        Field pendingFragment = FragmentHostActivity.class.getDeclaredField("pendingFragment");
        pendingFragment.setAccessible(true);
        pendingFragment.set(null, null);
    }

    /** Runs the main looper (and its clock) until the condition holds or about 30 s have passed. */
    public static void runUntil(BooleanSupplier condition) {
        // 300 rounds of 100 ms of looper time make the 30 s. The 20 ms sleep gives the server's
        // threads real time to answer. A condition that never holds just ends the loop, and the
        // caller's next step fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Launches SplashActivity as the launcher does and MainActivity as it hands on, until the tabs show. */
    public static MainActivity startApp() {
        return startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Launches SplashActivity with the intent (a deep link, say) and MainActivity as it hands on, until the tabs show. */
    public static MainActivity startApp(Intent launch) {
        // setup() takes the activity through create, start and resume. Robolectric starts no
        // activity itself, so the one SplashActivity asked for is built by hand.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainController.get();
        // Tabs come first; the pager's page fills only after that, so there are two waits.
        runUntil(() -> main.getSupportActionBar().getTabCount() > 0);
        runUntil(() -> !texts(main.findViewById(R.id.viewPager)).isEmpty());
        return main;
    }

    /** The MainActivity startApp() launched, to take it through its lifecycle as other screens come and go. */
    public static ActivityController<MainActivity> mainController;

    /** Starts the activity the app last asked for, as the system does, and runs until it shows some text. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An intent without a component, such as an implicit one for an outside app, cannot be
        // built here, so it counts as no activity.
        if (next == null || next.getComponent() == null)
            throw new AssertionError("no activity was started");
        try {
            // The cast is unchecked: a T that does not match the started class fails only where
            // the caller uses it.
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
            runUntil(() -> !texts(controller.get().getWindow().getDecorView()).isEmpty());
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the shown text under the view as a touch lands: its nearest clickable view, else its row when it sits in a list. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        ListView scrolled = viewOf(root, ListView.class); // a row below the screen's end is scrolled to first
        // Up to 20 half-screen scrolls, idling after each so the list lays out the new rows.
        for (int i = 0; view == null && scrolled != null && i < 20; i++) {
            scrolled.scrollListBy(scrolled.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            view = find(root, text);
        }
        if (view == null)
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.isClickable()) { // a clickable view in the row (a grid cell, say) takes the touch first
                child.performClick();
                return;
            }
            // A list row is clicked through its AdapterView so that the item click listener runs.
            // performClick on the row would not call that listener.
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Reaching here means nothing below the root was clickable, so the root takes the click.
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
    }

    /** Opens the side menu, scrolls to its row with the title and taps it as a user does; follow() starts the screen it opens. */
    public static void tapInMenu(Activity activity, String title) {
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);
        // openDrawer only starts the slide. It is run to the end before the rows are tapped, and
        // afterwards the test waits until the drawer is out of sight.
        drawer.openDrawer(Gravity.LEFT);
        slide(drawer, () -> drawer.isDrawerOpen(Gravity.LEFT));
        tap(activity.findViewById(R.id.app_menu_container), title);
        slide(drawer, () -> !drawer.isDrawerVisible(Gravity.LEFT));
    }

    // Host part: the drawer slides as it is drawn (computeScroll), and no frames are drawn here.
    /** Runs the drawer's slide (opened or closed by the app or the test) until done holds. */
    public static void slide(DrawerLayout drawer, BooleanSupplier done) {
        // At most 50 steps of 50 ms. Each computeScroll advances the slide as a drawn frame would,
        // and the final idle runs what the finished slide posted.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type under the view (the view itself included), depth first, or null. */
    public static <T extends View> T viewOf(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        // Depth first: a match nested in an earlier child is found before a later direct child.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = viewOf(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        // Only shown views match, and the text must match exactly. Text on a hidden page or in a
        // closed drawer cannot be tapped.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Puts an outside app on the device that takes the action (on the scheme, of the MIME type, each optional), as a mail app, dialer, browser or viewer does. */
    public static void deviceHandles(String action, String scheme, String type) {
        // Each call adds a new component, so several apps can take the same action.
        ComponentName app = new ComponentName("device.apps", "device.apps.App" + (++deviceApps));
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        // addDataType throws a checked exception on a malformed MIME type; any failure here fails
        // the test.
        try {
            if (type != null)
                filter.addDataType(type);
            ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            packageManager.addActivityIfNotPresent(app);
            packageManager.addIntentFilterForActivity(app, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int deviceApps;

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Empty texts are left out, so a view with only blank labels counts as showing no text,
        // and runUntil keeps waiting.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
