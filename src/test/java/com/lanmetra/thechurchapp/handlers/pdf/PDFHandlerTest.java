/*
 * Starts the app with a handler declared for viewing http PDFs and taps the bulletin row in the
 * main view pager. It then checks the intent that leaves the app: ACTION_VIEW on the served
 * bulletin.pdf, typed application/pdf.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bulletin row opens the PDF in the device's PDF viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFHandlerTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void bulletinRowOpensThePdfViewer() {
        AppHost.deviceHandles(Intent.ACTION_VIEW, "http", "application/pdf");
        MainActivity main = AppHost.startApp();
        AppHost.tap(main.findViewById(R.id.viewPager), "This Week's Bulletin");

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(host.base + "/files/bulletin.pdf"), view.getData());
        // The type is set on the intent alongside the data, matching the handler declared at the
        // start.
        assertEquals("application/pdf", view.getType());
    }
}
