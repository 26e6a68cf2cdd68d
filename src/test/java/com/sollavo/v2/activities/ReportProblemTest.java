/*
 * Drives the report screen against the running client: once the client has started, sending with
 * an empty e-mail must flag the field and upload nothing. Sending with an e-mail and a message
 * must then close the screen, show the sent toast and leave exactly one JSON form in the logReport
 * folder under the uploads directory. The form's raw text is checked for the e-mail field and for
 * the message followed by an escaped newline and a user ID line.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.StandInTest;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ReportProblemTest extends StandInTest {

    @Test
    public void aReportWithAnEmailReachesTheServer() throws Exception {
        // A one-element array lets the lambda set the flag, since Java lambdas may only capture
        // effectively final locals; await polls it until the state listener has fired.
        boolean[] started = {false};
        SollavoClient.INSTANCE.start(client -> started[0] = true, false);
        await(() -> started[0]);
        ReportProblemActivity screen = Robolectric.buildActivity(ReportProblemActivity.class).setup().get();
        EditText email = screen.findViewById(R.id.report_email);
        File reports = new File(uploads, "logReport");

        // an empty e-mail is refused
        screen.findViewById(R.id.report_send).performClick();
        assertNotNull(email.getError());
        // With no logReport folder at all, the refused send never reached the server.
        assertFalse(reports.exists());

        email.setText("ann@mail.example");
        ((EditText) screen.findViewById(R.id.report_message)).setText("The stream stops");
        screen.findViewById(R.id.report_send).performClick();
        // the log is copied half a second after it is taken (here, with no logcat, a line saying so)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The toast and file checks below run only once the screen is finishing.
        await(screen::isFinishing);
        assertEquals(LocaleUtils.getInstance().getString(R.string.report_sent_message), ShadowToast.getTextOfLatestToast());
        File[] sent = reports.listFiles((dir, name) -> name.endsWith(".json"));
        assertEquals(1, sent.length);
        String form = Files.readString(sent[0].toPath());
        // The message and the added user ID line are joined by a JSON-escaped newline, so the
        // match is on the serialized text; the whole form is the failure message.
        assertTrue(form, form.contains("\"email\":\"ann@mail.example\"") && form.contains("The stream stops\\nUser ID: "));
    }
}
