package com.lanmetra.thechurchapp.handlers.subtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabHost;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Sermons tab: a subtab per tab of its feed, the first one's grid shown, and another subtab's
 * feed (the podcast) shown in its place once that subtab is picked.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtabsScreenTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void sermonsTabShowsItsSubtabsAndSwitchesBetweenThem() {
        MainActivity main = AppHost.startApp();
        // Navigation index 1 is the Sermons tab.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        // The content view exists only after the tab's fragment is attached, so it is null-checked
        // before its texts are read.
        AppHost.runUntil(() -> main.findViewById(R.id.realtabcontent) != null
                && AppHost.texts(main.findViewById(R.id.realtabcontent)).contains("Psalms for the Road"));
        TabHost subtabs = main.findViewById(android.R.id.tabhost);
        View content = main.findViewById(R.id.realtabcontent);

        // (Robolectric's TabHost keeps the tab indicators beside the content rather than in the TabWidget)
        List<String> texts = AppHost.texts(subtabs);
        // Only the last three texts are the subtab labels, in feed order. Earlier texts belong to
        // the shown content.
        assertEquals(List.of("Series", "Listen", "Podcast"), texts.subList(texts.size() - 3, texts.size()));
        assertTrue(AppHost.texts(content).containsAll(List.of("Walking in the Light", "The Sermon on the Mount", "Psalms for the Road")));

        // Index 2 is the Podcast subtab.
        subtabs.setCurrentTab(2);
        AppHost.runUntil(() -> AppHost.texts(content).contains("Love One Another"));
        assertTrue(AppHost.texts(content).toString(), AppHost.texts(content).containsAll(List.of("Love One Another", "Walking in the Light")));
        // The podcast replaces the first subtab's grid rather than sitting beside it.
        assertFalse(AppHost.texts(content).contains("Psalms for the Road"));
    }
}
