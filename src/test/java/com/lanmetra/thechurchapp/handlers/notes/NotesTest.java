package com.lanmetra.thechurchapp.handlers.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import server.AppServer;

/**
 * Sermon notes: the list and its edit mode, creating, editing, deleting and sharing a note, and
 * the deletions the list hides. The note editor is a web page; the test plays its part: the
 * note:// callback when the user types, and the title and markdown it gives when asked.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Kept across openNotes calls in one test, so a second open reuses the running app instead of
     * starting another.
     */
    private MainActivity main;
    /**
     * The list screen followed most recently; the edit-mode tests read its window through
     * screen().
     */
    private ActivityController<FragmentHostActivity> notes;
    /**
     * Set by openNote or the create test; the delete and share tests read its options menu.
     */
    private ActivityController<FragmentHostActivity> editor;
    /**
     * The script callback that pageHolds answered last; it starts as null, so the first wait
     * accepts any callback.
     */
    private ValueCallback<String> answered;

    private static View screen(ActivityController<FragmentHostActivity> activity) {
        // Searches from the decor view cover the whole window, not only the fragment's content.
        return activity.get().getWindow().getDecorView();
    }

    private ActivityController<FragmentHostActivity> openNotes() {
        if (main == null)
            main = AppHost.startApp();
        AppHost.tapInMenu(main, "Sermon Notes");
        notes = AppHost.follow();
        // A known note title marks the list as loaded, before any tap or long press is tried.
        AppHost.runUntil(() -> AppHost.texts(screen(notes)).contains("Walking in the Light"));
        return notes;
    }

    /** Opens the note with the title from the list; its editor page, loaded with the query. */
    private WebView openNote(String title, String query) {
        // Tapping goes through openNotes, so the notes field points at this newest list screen.
        AppHost.tap(openNotes().get().findViewById(android.R.id.list), title);
        editor = AppHost.follow();
        WebView page = AppHost.viewOf(screen(editor), WebView.class);
        // The query names the note by its id, for example ?note=walking-in-the-light; another URL
        // means the wrong note was loaded.
        AppHost.runUntil(() -> (host.base + "/notes/editor.html" + query).equals(shadowOf(page).getLastLoadedUrl()));
        return page;
    }

    /** The page tells the app the user typed, as editor.html does. */
    private static void userTypes(WebView page) {
        // A fixed payload in the form the page sends; every userTypes call sends the same string.
        String content = "{\"inputActive\":true,\"richFormattingEnabled\":true,\"items\":[{\"setting\":{\"feature\":\"none\",\"value\":false}}]}";
        // URL-safe Base64 without wrapping keeps the payload free of +, / and newlines, so it fits
        // in one path segment of the URL.
        String data = Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        // Calls the app's WebViewClient directly, as the page's own navigation to this URL would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "note://callback/" + data);
    }

    /** The page answers the app's next request for its title and markdown. */
    private void pageHolds(WebView page, String title, String markdown) throws Exception {
        ShadowWebView shadow = shadowOf(page);
        // The callback must differ from the one already answered, or a second pageHolds would
        // answer the first request again; the script must also be the markdown request.
        AppHost.runUntil(() -> shadow.getLastEvaluatedJavascriptCallback() != answered && shadow.getLastEvaluatedJavascript().contains("markdownEditor.getMarkdown()"));
        answered = shadow.getLastEvaluatedJavascriptCallback();
        // The answer is a JSON string such as {"title":"Prayer","markdown":"- Pray for the
        // picnic"}, delivered as the script's result.
        answered.onReceiveValue(new JSONObject().put("title", title).put("markdown", markdown).toString());
    }

    private static void longPress(ListView list, String title) {
        // Only children currently laid out are checked; a title found in two rows long-presses
        // both.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(title))
                list.getChildAt(i).performLongClick();
        }
    }

    private List<String> sent(String method) {
        // Keeps only the paths, in upload order and with duplicates.
        return host.server.getUploads().stream().filter(u -> u.method.equals(method)).map(u -> u.path).collect(Collectors.toList());
    }

    private AppServer.Upload awaitUpload(String method, String path) {
        // Waits until the path is sent, so the search after it finds an entry; if none is found,
        // the error lists every upload.
        AppHost.runUntil(() -> sent(method).contains(path));
        return host.server.getUploads().stream().filter(u -> u.method.equals(method) && u.path.equals(path)).findFirst()
                .orElseThrow(() -> new AssertionError(method + " " + path + " not in " + host.server.getUploads()));
    }

    @Test
    public void theListShowsTheNotes() {
        // Titles and their scripture references come back as separate strings.
        List<String> texts = AppHost.texts(openNotes().get().findViewById(android.R.id.list));

        assertTrue(texts.toString(), texts.containsAll(List.of("Walking in the Light", "1 John 1:5-10", "Love One Another", "1 John 4:7-12")));
    }

    @Test
    public void aNewNoteIsPostedAndTheAnswerMakesItAnExistingNote() throws Exception {
        // The create button opens the editor with no ?note= query, which the wait below expects.
        openNotes().get().findViewById(R.id.createNoteButton).performClick();
        editor = AppHost.follow();
        WebView page = AppHost.viewOf(screen(editor), WebView.class);
        AppHost.runUntil(() -> (host.base + "/notes/editor.html").equals(shadowOf(page).getLastLoadedUrl()));

        userTypes(page);
        pageHolds(page, "Prayer", "- Pray for the picnic");
        // The first save of a new note is a POST that carries both the title and the markdown.
        AppServer.Upload created = awaitUpload("POST", "/notes/create.json");
        assertTrue(created.body, created.body.contains("\"title\":\"Prayer\",\"markdown\":\"- Pray for the picnic\""));

        userTypes(page);
        pageHolds(page, "Prayer", "- Pray for the picnic\n- Bring chairs");
        // The second save goes to note-new, the id given by the server's answer to the create. It
        // is a PATCH carrying only what changed.
        AppServer.Upload edited = awaitUpload("PATCH", "/notes/note-new");
        // The \\n in the Java source is JSON's escaped newline inside the body.
        assertTrue(edited.body, edited.body.contains("\"markdown\":\"- Pray for the picnic\\n- Bring chairs\""));
        // The title is the same as in the first save, so it must be left out.
        assertFalse(edited.body, edited.body.contains("title"));
    }

    @Test
    public void anEditSendsWhatChanged() throws Exception {
        WebView page = openNote("Walking in the Light", "?note=walking-in-the-light");

        userTypes(page);
        pageHolds(page, "Walking in the Light", "God is light");

        AppServer.Upload edited = awaitUpload("PATCH", "/notes/walking-in-the-light");
        assertTrue(edited.body, edited.body.contains("\"markdown\":\"God is light\""));
        assertFalse(edited.body, edited.body.contains("title"));
    }

    @Test
    public void deletingANoteAsksFirst() {
        openNote("Love One Another", "?note=love-one-another");

        Menu menu = shadowOf(editor.get()).getOptionsMenu();
        // performIdentifierAction returns true only when the delete item was handled.
        assertTrue(menu.performIdentifierAction(R.id.menuitem_delete, 0));
        // The DELETE is expected only after the confirming dialog's positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        awaitUpload("DELETE", "/notes/love-one-another");
        assertTrue(editor.get().isFinishing());
        assertEquals("Note deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNoteLeftEmptyIsDeleted() throws Exception {
        WebView page = openNote("Love One Another", "?note=love-one-another");

        editor.get().onBackPressed();
        editor.pause();
        // Leaving the editor makes it ask the page for its content; the empty title and markdown
        // answered here turn the save into a DELETE.
        pageHolds(page, "", "");

        awaitUpload("DELETE", "/notes/love-one-another");
        // An emptied note is removed, never sent as a PATCH.
        assertEquals(List.of(), sent("PATCH"));
    }

    @Test
    public void sharingANoteSendsItsMarkdownAsStyledText() {
        // A text/plain ACTION_SEND target gives the share submenu an item at index 0.
        AppHost.deviceHandles(Intent.ACTION_SEND, null, "text/plain");
        openNote("Walking in the Light", "?note=walking-in-the-light");

        Menu menu = shadowOf(editor.get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menuitem_share).isVisible());
        menu.performIdentifierAction(R.id.menuitem_share, 0);
        Menu targets = menu.findItem(R.id.menuitem_share).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);

        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        String html = share.getStringExtra(Intent.EXTRA_HTML_TEXT);
        assertTrue(text, text.startsWith("Walking in the Light"));
        // Markdown bold is absent from the plain text and comes through as <b> in the HTML extra.
        assertFalse(text, text.contains("**"));
        assertTrue(html, html.contains("<b>1 John 1:5-10</b>"));
    }

    @Test
    public void editModeDeletesTheSelectedNotes() {
        ListView list = openNotes().get().findViewById(android.R.id.list);

        // Long presses select rows; two of them make the title read 2 Selected.
        longPress(list, "Walking in the Light");
        longPress(list, "Love One Another");
        AppHost.runUntil(() -> AppHost.texts(screen(notes)).contains("2 Selected"));
        screen(notes).findViewById(R.id.menuitem_delete).performClick();

        // Deletions from the list use the .json path, unlike the editor's delete.
        awaitUpload("DELETE", "/notes/walking-in-the-light.json");
        awaitUpload("DELETE", "/notes/love-one-another.json");
        assertEquals("2 notes deleted", ShadowToast.getTextOfLatestToast());
        AppHost.runUntil(() -> AppHost.texts(screen(notes)).contains("No notes yet"));
        // Edit mode ends once the selected notes are deleted.
        assertFalse(AppHost.texts(screen(notes)).contains("2 Selected"));
    }

    @Test
    public void editModeDeletesARowThatIsNotANoteWithTheNotes() {
        // A feed whose list mixes notes with a page row, Plan Your Visit.
        NavigationHandler.navigate("notes", host.base + "/notes/with-a-page.json", AppHost.startApp());
        notes = AppHost.follow();
        AppHost.runUntil(() -> AppHost.texts(screen(notes)).contains("Plan Your Visit"));
        ListView list = notes.get().findViewById(android.R.id.list);

        longPress(list, "Walking in the Light");
        longPress(list, "Plan Your Visit");
        AppHost.runUntil(() -> AppHost.texts(screen(notes)).contains("2 Selected"));
        screen(notes).findViewById(R.id.menuitem_delete).performClick();

        // Only the note's DELETE is awaited, yet the toast counts both selected rows and both
        // leave the list.
        awaitUpload("DELETE", "/notes/walking-in-the-light.json");
        assertEquals("2 notes deleted", ShadowToast.getTextOfLatestToast());
        AppHost.runUntil(() -> AppHost.texts(screen(notes)).contains("No notes yet"));
        assertFalse(AppHost.texts(screen(notes)).contains("Walking in the Light"));
    }

    @Test
    public void aListRestoredAfterItsProcessEndedTakesANoteEvent() {
        ListView list = openNotes().get().findViewById(android.R.id.list);
        // The handler of row 0 is taken before the screen is destroyed, so the event can name that
        // note.
        NoteHandler note = (NoteHandler) ((TableRow) list.getItemAtPosition(0)).getHandler();
        Bundle saved = new Bundle();
        // The state is saved before the screen is destroyed, as the system does before ending a
        // process.
        notes.saveInstanceState(saved);
        notes.pause().stop().destroy();

        // the system brings the screen back in a new process: its fragment is made anew from the saved state
        ActivityController<FragmentHostActivity> restored = Robolectric.buildActivity(FragmentHostActivity.class, notes.getIntent()).setup(saved);
        AsyncDataUploader.UploadItem delete = new AsyncDataUploader.UploadItem(null, null, "key", 0);
        // Marked DELETE so the broadcast event is about a deletion of the note.
        delete.httpMethod = "DELETE";
        new NoteEventSender(note, delete).broadcast();
        // Idling the main looper delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(restored.get().isFinishing());
        restored.pause().stop().destroy();
    }

    @Test
    public void aNoteDeletedOfflineStaysOffTheListUntilTheDeleteGoesOut() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network puts the app offline before the delete.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        longPress(openNotes().get().findViewById(android.R.id.list), "Love One Another");
        AppHost.runUntil(() -> AppHost.texts(screen(notes)).contains("1 Selected"));
        screen(notes).findViewById(R.id.menuitem_delete).performClick();
        // The list is destroyed and reopened, to show that the hidden deletion outlives the screen
        // that made it.
        notes.pause().stop().destroy();

        openNotes();
        assertFalse(AppHost.texts(screen(notes)).contains("Love One Another"));
        assertEquals(List.of(), sent("DELETE"));

        // Restoring the saved network and starting the app again lets the queued DELETE go out.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        AppHost.startApp();
        awaitUpload("DELETE", "/notes/love-one-another.json");
    }
}
