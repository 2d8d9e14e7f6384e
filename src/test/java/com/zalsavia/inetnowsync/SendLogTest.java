/*
 * Checks the log upload path. The screen's send menu item starts SendLogService; send() builds
 * that service from the started intent and runs onHandleIntent on the test thread, then idles so
 * the toast or error dialog reaches the activity. setUp stores valid credentials before the
 * activity is built. The server records log comments and zipped bodies, and can be set to omit its
 * location reply or to refuse bodies.
 */
package com.zalsavia.inetnowsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.InetStandInServer;

@RunWith(RobolectricTestRunner.class)
public class SendLogTest {
    private InetStandInServer server;
    private SendLogActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Host.startInet();
        Host.storeCredentials(server.getUrl(), Host.PASSWORD);
        activity = Robolectric.buildActivity(SendLogActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Types the comment, taps send, and runs the service the screen starts as Android would. */
    private void send(String comment) {
        ((TextView) activity.findViewById(R.id.comments)).setText(comment);
        shadowOf(activity).clickMenuItem(R.id.menu_action_send_log);
        // The intent the screen started is taken back and handled here at once, so the test runs
        // the whole send before asserting.
        Intent started = shadowOf(activity).getNextStartedService();
        SendLogService service = Robolectric.buildService(SendLogService.class, started).create().get();
        service.onHandleIntent(started);
        Host.idle();
    }

    private String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theCommentAndTheZippedLogReachInet() throws Exception {
        send("Readings stopped at noon");

        assertEquals(Arrays.asList("Readings stopped at noon"), server.getLogComments());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.getLogBodies().get(0)));
        ZipEntry entry = zip.getNextEntry();
        // The single entry is named log_, then a yyyy-MM-dd date, an underscore, a six-digit time
        // and .txt.
        assertTrue(entry.getName().matches("log_\\d{4}-\\d{2}-\\d{2}_\\d{6}\\.txt"));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        zip.transferTo(log);
        // The zipped text includes the service's own onCreate line, so lines written during this
        // send are in it.
        assertTrue(log.toString("UTF-8").contains("SendLogService - onCreate"));
        assertNull(zip.getNextEntry());

        assertEquals(activity.getString(R.string.log_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingLocationOrARefusedUploadEndsInTheErrorAndTheScreenStays() {
        // With no location in the reply, the service stops before sending any body.
        server.omitLogLocation(true);
        send("first");
        assertEquals("No \"Location\" URL returned by iNet.", alertMessage());
        assertTrue(server.getLogBodies().isEmpty());

        server.omitLogLocation(false);
        // A refused body gives the connection-failure text, and the screen stays open for another
        // try.
        server.refuseLogBodies(true);
        send("second");
        assertEquals(activity.getString(R.string.unable_to_connect_to_inet), alertMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEmptyCommentStartsNothing() {
        ((TextView) activity.findViewById(R.id.comments)).setText("   ");
        shadowOf(activity).clickMenuItem(R.id.menu_action_send_log);

        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(activity.getString(R.string.error_field_required),
                ((TextView) activity.findViewById(R.id.comments)).getError().toString());
    }
}
