package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.creekroad.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as its users see it: the launcher opens SplashActivity, which hands on to
 * MainActivity; that resolves the app key against the server stand-in serving stubs/content, loads
 * the structure and shows a tab per navigation item with the first tab's screen. Prints the text
 * on screen and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void showsTheServedTabsAndTheFirstScreen() throws Exception {
        MainActivity main = AppHost.startApp();

        ActionBar actionBar = main.getSupportActionBar();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            tabs.add(String.valueOf(actionBar.getTabAt(i).getText()));
        }
        // The decor view holds the action bar with its tabs, so the printed texts and the
        // screenshot cover the whole window.
        View screen = main.getWindow().getDecorView();
        System.out.println("Tabs: " + tabs);
        System.out.println("On screen: " + AppHost.texts(screen));

        assertEquals(List.of("Home", "Sermons", "Events", "Bible", "More"), tabs);
        assertTrue(AppHost.texts(main.findViewById(R.id.viewPager)).contains("Plan Your Visit"));

        // Needs the decor view laid out by setup(): createBitmap throws on a zero width or height.
        // NATIVE graphics mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must exist under the working
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
