package com.lanmetra.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.creekroad.R;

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
        server = new AppServer(new File("stubs/content"));
        base = server.start(0);
        System.setProperty("thechurchapp.api.base", base + "/%s");
        System.setProperty("thechurchapp.bible.base", base);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds or about 30 s have passed. */
    public static void runUntil(BooleanSupplier condition) {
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
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        runUntil(() -> main.getSupportActionBar().getTabCount() > 0);
        runUntil(() -> !texts(main.findViewById(R.id.viewPager)).isEmpty());
        return main;
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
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
