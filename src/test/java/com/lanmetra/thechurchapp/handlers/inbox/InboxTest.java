/*
 * Drives the inbox screen against the AppHost server and checks message rows, their read state by
 * title colour, paging and the screens for an inbox turned off or empty. Each page request is
 * recorded by the server, and pagesAsked reads back the bodies sent for the messages feed in
 * order, so paging is checked by the exact JSON the inbox posted. One test drives InboxHandler
 * directly, calling loadData and loadMore without any screen.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.BooleanSetting;
import com.lanmetra.thechurchapp.handlers.settings.SettingsActivity;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * The inbox: its messages (unread until one is opened), paging with "Show More", a message's
 * detail, and the views for an inbox turned off in the settings or empty.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * The decor view is the window's root, so searches from it cover every view the activity
     * shows.
     */
    private static View screen(ActivityController<? extends Activity> activity) {
        return activity.get().getWindow().getDecorView();
    }

    /**
     * Opens the inbox the way a user does, through the side menu, and waits for a known message,
     * so callers start with the first page loaded.
     */
    private ActivityController<Activity> openMessages() {
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Messages");
        ActivityController<Activity> inbox = AppHost.follow();
        AppHost.runUntil(() -> AppHost.texts(screen(inbox)).contains("Picnic sign-ups"));
        return inbox;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; contentEquals
     * compares the CharSequence content, so styled text matches too, and null means no such view.
     */
    private static TextView textView(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Boxed so titleColor can return null for a missing or hidden row and assertEquals compares
     * values.
     */
    private static final Integer UNREAD = 0xFF212121, READ = 0xFF757575; // the title colours of the two row styles

    private static Integer titleColor(View screen, String title) {
        TextView row = textView(screen, title);
        // A row that exists but is not shown counts as absent, so colours are only reported for
        // rows on screen.
        return row != null && row.isShown() ? row.getCurrentTextColor() : null;
    }

    private List<String> pagesAsked() {
        // The inbox sends its page number in the request body, so the bodies of requests to
        // /inbox/messages.json, in arrival order, record which pages were asked for.
        return host.server.getUploads().stream().filter(u -> u.path.equals("/inbox/messages.json")).map(u -> u.body).collect(Collectors.toList());
    }

    @Test
    public void theInboxShowsItsMessagesUnread() {
        ActivityController<Activity> inbox = openMessages();

        assertTrue(AppHost.texts(screen(inbox)).contains("Welcome to the Creek Road app"));
        assertEquals(UNREAD, titleColor(screen(inbox), "Welcome to the Creek Road app"));
        assertEquals(UNREAD, titleColor(screen(inbox), "Picnic sign-ups"));
        // Opening the inbox sends exactly one request, for page 1.
        assertEquals(List.of("{\"items\":{\"page\":1}}"), pagesAsked());
    }

    @Test
    public void showMoreAsksForTheNextPageAndStopsWhenNoneCame() {
        ActivityController<Activity> inbox = openMessages();

        AppHost.tap(screen(inbox), "Show More");
        // The second request and the removal of Show More happen at different moments, so the wait
        // covers both before asserting.
        AppHost.runUntil(() -> pagesAsked().size() == 2 && !AppHost.texts(screen(inbox)).contains("Show More"));

        assertEquals(List.of("{\"items\":{\"page\":1}}", "{\"items\":{\"page\":2}}"), pagesAsked());
        assertFalse(AppHost.texts(screen(inbox)).contains("Show More"));
        // Messages from the first page stay listed after the later page is loaded.
        assertTrue(AppHost.texts(screen(inbox)).contains("Picnic sign-ups"));
    }

    @Test
    public void aReloadAfterShowMoreStartsAgainFromTheFirstPage() {
        AppHost.startApp();
        // Created through the handler factory without a screen, so its loading methods can be
        // called and its state read directly.
        InboxHandler inbox = (InboxHandler) NavigationHandler.CreateHandler("inbox", host.base + "/inbox/messages.json");
        inbox.loadData();
        AppHost.runUntil(inbox::hasData);
        inbox.loadMore();
        AppHost.runUntil(() -> pagesAsked().size() == 2 && !inbox.canLoadMore);

        inbox.dataState = ActionHandler.DataState.NOT_LOADED; // reloaded as a sign-in that went through or a retry does
        // With dataState reset, loadData must ask for page 1 again and restore canLoadMore, which
        // loading the last page had cleared.
        inbox.loadData();
        AppHost.runUntil(() -> pagesAsked().size() == 3 && inbox.hasData());

        assertEquals("{\"items\":{\"page\":1}}", pagesAsked().get(2));
        assertTrue(inbox.hasData() && inbox.canLoadMore);
    }

    @Test
    @Config(qualifiers = "ar")
    public void thePageIsAskedForInPlainDigitsInAnyLanguage() {
        openMessages();
        assertEquals(List.of("{\"items\":{\"page\":1}}"), pagesAsked());
    }

    @Test
    public void openingAMessageShowsItAndTheListThenShowsItRead() {
        ActivityController<Activity> inbox = openMessages();

        AppHost.tap(screen(inbox), "Picnic sign-ups");
        // The inbox is paused and stopped as it would be under the message screen, so the later
        // restart runs its return path.
        inbox.pause().stop();
        ActivityController<Activity> message = AppHost.follow();
        AppHost.runUntil(() -> AppHost.texts(screen(message)).contains("Picnic details"));
        List<String> texts = AppHost.texts(screen(message));
        assertTrue(texts.toString(), texts.contains("All-Church Picnic, June 14"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Sign-ups for the All-Church Picnic")));

        message.pause().stop().destroy();
        inbox.restart().resume();
        // Read state changes only after the inbox comes back, so the test waits for the colour
        // rather than checking at once.
        AppHost.runUntil(() -> READ.equals(titleColor(screen(inbox), "Picnic sign-ups")));
        assertEquals(READ, titleColor(screen(inbox), "Picnic sign-ups"));
        // Both titles end in the read colour, the welcome message's too, though only the picnic
        // message was opened.
        assertEquals(READ, titleColor(screen(inbox), "Welcome to the Creek Road app"));
    }

    @Test
    public void anInboxTurnedOffOffersTheSettings() {
        // The master notification setting is switched off and saved before the app starts, so the
        // inbox finds it off when opened.
        BooleanSetting master = SettingsHandler.getMasterSetting();
        master.setBooleanValue(false);
        master.saveValue();
        ActivityController<Activity> inbox;
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Messages");
        inbox = AppHost.follow();

        assertTrue(AppHost.texts(screen(inbox)).contains("Notifications are turned off. Turn them on to receive messages in your inbox."));
        AppHost.tap(screen(inbox), "Notification Settings");
        ActivityController<Activity> settings = AppHost.follow();
        // The settings button opens SettingsActivity, whose list then shows the notification
        // topics with the master switch Off.
        assertTrue(settings.get() instanceof SettingsActivity);
        AppHost.runUntil(() -> AppHost.texts(screen(settings)).contains("Event Updates"));
        assertTrue(AppHost.texts(screen(settings)).contains("Off"));
    }

    @Test
    public void anEmptyInboxSaysSo() {
        MainActivity main = AppHost.startApp();
        // This feed returns no messages, so the empty text replaces the list.
        NavigationHandler.navigate("inbox", host.base + "/inbox/empty.json", main);
        ActivityController<Activity> inbox = AppHost.follow();

        AppHost.runUntil(() -> AppHost.texts(screen(inbox)).contains("Your inbox is empty."));
        assertTrue(AppHost.texts(screen(inbox)).contains("Your inbox is empty."));
    }
}
