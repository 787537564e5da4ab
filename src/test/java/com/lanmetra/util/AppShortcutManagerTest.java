package com.lanmetra.util;

import static org.junit.Assert.assertEquals;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher shortcuts from the setup's "shortcuts" constant: one per titled action, each
 * opening the app at its action through the deep link.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShortcutManagerTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theSetupsShortcutsOpenTheAppAtTheirScreens() {
        MainActivity main = AppHost.startApp();

        // Copied so it can be sorted.
        List<ShortcutInfo> shortcuts = new ArrayList<>(main.getSystemService(ShortcutManager.class).getDynamicShortcuts());
        shortcuts.sort(Comparator.comparing(ShortcutInfo::getId)); // in the order the setup lists them
        List<String> labels = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts)
            labels.add(String.valueOf(shortcut.getShortLabel()));
        assertEquals(List.of("Sermons", "Events"), labels);

        // The second shortcut is Events.
        MainActivity opened = AppHost.startApp(shortcuts.get(1).getIntent());
        // It opens the app at navigation index 2, the Events tab.
        assertEquals(2, opened.getSupportActionBar().getSelectedNavigationIndex());
    }
}
