/*
 * Checks the intents the app starts for mail and phone actions by reading them back from
 * Robolectric's record of started activities. nextStarted takes the next intent recorded. The
 * home-row tests first use AppHost.deviceHandles to declare a chooser or tel dialer, then tap the
 * row by its text. The detail tests open their screen from the menu and click a control on it. One
 * test builds a PhoneHandler directly to check how a number is normalised, without any screen.
 */
package com.lanmetra.thechurchapp.handlers.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Mail and calls: the home rows mail the office through the chooser and dial it, the media
 * detail's mail button writes to the address its sharing names, and the app detail's phone field
 * dials its number.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailPhoneTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Pops the next started intent from the record, and returns null when none is left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void homeRowMailsTheOfficeThroughTheChooser() {
        // The chooser handler is registered before startApp, so the mail row has somewhere to
        // launch.
        AppHost.deviceHandles(Intent.ACTION_CHOOSER, null, null);
        MainActivity main = AppHost.startApp();
        AppHost.tap(main.findViewById(R.id.viewPager), "Email the Office");

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send email with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The actual mail intent is nested inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "office@creekroad.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello from the Creek Road app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void homeRowDialsTheOffice() {
        // Only tel URIs are declared for the dialer here.
        AppHost.deviceHandles(Intent.ACTION_DIAL, "tel", null);
        MainActivity main = AppHost.startApp();
        AppHost.tap(main.findViewById(R.id.viewPager), "Call the Office");

        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The home row shows (555) 010-2200, but the dialer receives digits only: tel:5550102200.
        assertEquals(Uri.parse("tel:5550102200"), dial.getData());
    }

    @Test
    public void aNumberWithItsCountryCodeIsDialledWithThePlus() {
        // Creating the handler by name with a null source gives a bare PhoneHandler, whose number
        // is then set directly on the field.
        PhoneHandler phone = (PhoneHandler) NavigationHandler.CreateHandler("phone", (String) null);
        phone.number = "+44 20 7946 0000";

        // The spaces are dropped but the leading plus is kept, so +44 20 7946 0000 becomes
        // tel:+442079460000.
        assertEquals(Uri.parse("tel:+442079460000"), phone.getIntent(RuntimeEnvironment.getApplication()).getData());
    }

    @Test
    public void mediaDetailMailButtonWritesToItsAddress() {
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Latest Message");
        View detail = AppHost.follow().get().getWindow().getDecorView();
        detail.findViewById(R.id.email).performClick();

        // The media detail's mail also arrives wrapped in a chooser. It is SENDTO with a bare
        // mailto: URI, the address goes in EXTRA_EMAIL, and the media title becomes the subject.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[] { "office@creekroad.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Walking in the Light", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void appDetailPhoneFieldDialsItsNumber() {
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Students App");
        View detail = AppHost.follow().get().getWindow().getDecorView();
        // The click goes to the list row, not to the text view inside it, because rowShowing
        // returns the item that sits directly under the AdapterView.
        rowShowing(detail, "(555) 010-2240").performClick();

        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The data string is decoded so it can be compared with plain text. Unlike the home row,
        // this number keeps its parentheses, space and dash.
        assertEquals("tel:(555) 010-2240", Uri.decode(dial.getDataString()));
    }

    /** The list row that shows the text; the row takes the tap itself. */
    private static View rowShowing(View view, String text) {
        // This is a depth-first search. A TextView whose text equals the target is walked up one
        // parent at a time until its parent is an AdapterView, so the view returned is the list
        // item.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!(view.getParent() instanceof AdapterView))
                view = (View) view.getParent();
            return view;
        }
        // The loop condition also covers leaf views: for a view that is not a ViewGroup the
        // instanceof check fails and the loop runs zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = rowShowing(((ViewGroup) view).getChildAt(i), text);
            if (row != null)
                return row;
        }
        // Null means there is no match in this subtree, so the caller goes on to its next child.
        return null;
    }
}
