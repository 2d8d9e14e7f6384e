/*
 * Drives the relay and LiveService end to end under Robolectric. setUp starts the server and an
 * ABRelay; each test sends sealed instrument packets through a Host.Instrument bound to that
 * relay. It then polls the InstrumentStore rows and the server's recorded requests until the
 * expected upload level appears. Tests that need LiveService restart it with a null intent so it
 * reads the stored settings, and keep it in a field so tearDown can destroy it. The lower-level
 * tests skip LiveService and give callbacks to the relay's messenger directly, to check sealing,
 * nonce reuse and chunked reads and writes.
 */
package com.zalsavia.inetnowsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pritevan.ablibrary.ABRelay;
import com.zalsavia.inetnowsync.inet.AccessToken;
import com.zalsavia.inetnowsync.inet.InetCredentials;
import com.zalsavia.inetnowsync.inet.Instrument;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.InetStandInServer;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private InetStandInServer server;
    private ABRelay relay;
    /**
     * Set only by tests that start LiveService; it stays null otherwise, which tearDown checks
     * before calling onDestroy.
     */
    private LiveService service;

    @Before
    public void setUp() throws Exception {
        server = Host.startInet();
        relay = Host.startRelay();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy();
        }
        server.close();
    }

    /** Android creates LiveService and restarts it with no intent: it reads the stored settings. */
    private Host.Instrument restartService() {
        // create runs onCreate only; the null intent in onStartCommand is the restart path, so
        // credentials come from what Host.storeCredentials wrote, not from intent extras.
        service = Robolectric.buildService(LiveService.class).create().get();
        service.onStartCommand(null, 0, 1);
        // The start command's queued work is run before the Host.Instrument is built on the relay,
        // so the service is listening before any packet is sent.
        Host.idle();
        return new Host.Instrument(relay);
    }

    /**
     * Rows come back in the order getInstrumentIds gives. The first test expects index 0 to be the
     * newest, since only the second reading carries a position and rows().get(0) is asserted to
     * have one.
     */
    private static List<Instrument> rows() {
        List<Instrument> rows = new ArrayList<>();
        for (long id : InstrumentStore.getInstrumentIds()) {
            rows.add(InstrumentStore.getInstrument(id));
        }
        return rows;
    }

    /**
     * Waits up to 10 s until there are exactly count rows and every one has reached level. A row
     * still at a lower level, or an extra row, keeps it waiting. The string is only the label
     * handed to Host.await.
     */
    private static void awaitRows(int count, int level) throws InterruptedException {
        Host.await(count + " rows at level " + level, 10000, () -> {
            List<Instrument> rows = rows();
            return rows.size() == count && rows.stream().allMatch(row -> row.getUploadStatus() == level);
        });
    }

    @Test
    public void aReadingIsStoredAndUploadedWithThePhonesPosition() throws Exception {
        Host.storeCredentials(server.getUrl(), Host.PASSWORD);
        // The fine-location grant and an enabled GPS provider give the service a provider it may
        // register with, so simulateLocation below reaches it.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Host.Instrument instrument = restartService();
        // Before any packet, the timing characteristic reads as four 0xFF bytes; the await further
        // down waits for it to change from that value.
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, instrument.read(ABRelay.timingCharacteristicUuid));

        // Two sensors: G0001 at 20.9 (one decimal, status 0x02), G0002 at 5, alarm code 3.
        long foregroundSince = System.currentTimeMillis();
        // Going by the comment above, each sensor array holds the gas number, sensor status, alarm
        // code, decimal count and raw value: 209 with one decimal is the 20.9 asserted below, and
        // the second array's third element is the alarm code 3.
        instrument.send(Host.reading("SN-100", 0x21, "Ann", "Mine", new int[] {1, 2, 0, 1, 209}, new int[] {2, 0, 3, 0, 5}));
        // levelMedium is where a successful upload leaves a row. The no-network test stops at
        // levelLow and the rejected-credentials test at levelCritical.
        awaitRows(1, Instrument.levelMedium);
        // Foreground notification id 100 shows the service entered the foreground when the reading
        // arrived.
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());

        Instrument row = rows().get(0);
        assertEquals("SN-100", row.getSn());
        assertEquals("Ann", row.getUser());
        assertEquals(0x21, row.getStatus());
        assertEquals(2, row.getSensors().length);
        // getInstrumentUploads holds the raw JSON bodies in arrival order, so index 0 is this
        // first reading and index 1 the next.
        JsonObject upload = new JsonParser().parse(server.getInstrumentUploads().get(0)).getAsJsonObject();
        assertEquals("SN-100", upload.get("sn").getAsString());
        assertEquals("Mine", upload.get("site").getAsString());
        assertEquals("SC", upload.get("equipmentCode").getAsString());
        JsonObject first = upload.getAsJsonArray("sensors").get(0).getAsJsonObject();
        assertEquals("G0001", first.get("gasCode").getAsString());
        assertEquals(20.9f, first.get("gasReading").getAsFloat(), 0.001f);
        assertEquals(3, upload.getAsJsonArray("sensors").get(1).getAsJsonObject().get("alarmCode").getAsInt());
        // No fix has been delivered yet, so the upload leaves out the devicePosition key entirely
        // rather than sending an empty one.
        assertFalse(upload.has("devicePosition"));
        // The timing characteristic leaves its all-0xFF start value once the relay has handled a
        // packet.
        Host.await("the packet times", 5000,
                () -> !Arrays.equals(new byte[] {-1, -1, -1, -1}, instrument.read(ABRelay.timingCharacteristicUuid)));

        // The phone's fix, from the platform's GPS provider, goes into the next reading.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        fix.setAccuracy(4f);
        fix.setTime(System.currentTimeMillis());
        // Stamping both the wall time and the elapsed-realtime clock with now makes the fix zero
        // seconds old when it is delivered.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        Host.idle();
        // The service rebroadcasts each fix under LOCATION_ACTION with the Location itself in
        // LOCATION_EXTRA.
        Intent located = Host.lastBroadcast(LiveService.LOCATION_ACTION);
        assertEquals(47.5, ((Location) located.getParcelableExtra(LiveService.LOCATION_EXTRA)).getLatitude(), 0);

        // Ten seconds on, the fix is still well within the notification delay (180 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // idleFor moved the looper clock 10 s on, so the fix is 10 s old when this reading
        // arrives, well under 180 s, and it is attached.
        instrument.send(Host.reading("SN-100", 0, "Ann", "Mine", new int[] {1, 0, 0, 1, 208}));
        awaitRows(2, Instrument.levelMedium);
        JsonObject position = new JsonParser().parse(server.getInstrumentUploads().get(1)).getAsJsonObject()
                .getAsJsonObject("devicePosition");
        assertEquals(47.5, position.get("latitude").getAsDouble(), 0);
        // Index 0 is the newest row, the second reading, which is the one that got the phone's
        // longitude.
        assertEquals(8.25, rows().get(0).getDevicePosition().getLongitude(), 0);

        // The foreground task, every ten seconds, finds the fix fresh: no no-coverage notification.
        Thread.sleep(Math.max(0, foregroundSince + 12000 - System.currentTimeMillis()));
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification under id 102 means the no-coverage notification was never posted.
        assertNull(shadowOf(notifications).getNotification(102));
    }

    @Test
    public void aRegistrationIsRegisteredAndItsAckStandsInTheResponseCharacteristic() throws Exception {
        Host.storeCredentials(server.getUrl(), Host.PASSWORD);
        Host.Instrument instrument = restartService();
        // The bytes 0xA0 to 0xAF are sixteen distinct values, so the ack can be matched byte for
        // byte.
        byte[] ackId = new byte[16];
        for (int i = 0; i < 16; i++) {
            ackId[i] = (byte) (0xA0 + i);
        }

        instrument.send(Host.registration("SN-200", ackId));
        // A registration also becomes a stored row, reaching levelMedium like a reading.
        awaitRows(1, Instrument.levelMedium);

        assertEquals(Arrays.asList("SN-200"), server.getRegistrations());
        // It goes to the registration endpoint only; no instrument upload is made for it.
        assertEquals(0, server.getInstrumentUploads().size());
        // A zero first byte means no ack yet; the expected ack starts with 0xA0, so the poll ends
        // only once it is written.
        Host.await("the ack", 5000, () -> instrument.read(ABRelay.responseCharacteristicUuid)[0] != 0);
        byte[] ack = instrument.read(ABRelay.responseCharacteristicUuid);
        // The response holds the 16 ack-id bytes, then byte 16 equal to 1 and byte 17 equal to 0.
        assertArrayEquals(ackId, Arrays.copyOfRange(ack, 0, 16));
        assertEquals(1, ack[16]);
        assertEquals(0, ack[17]);
    }

    @Test
    public void aPayloadWithABadMacOrAUsedNonceReachesNoCallback() throws Exception {
        List<byte[]> received = new ArrayList<>();
        ABRelay.WriteCallback recorder = received::add;
        // Both messages hand the same recorder to the relay through a bound messenger. After the
        // idle, received gets one entry per payload the relay accepts.
        new android.os.Messenger(relay.onBind(new Intent())).send(android.os.Message.obtain(null, 1, recorder));
        new android.os.Messenger(relay.onBind(new Intent())).send(android.os.Message.obtain(null, 4, recorder));
        Host.idle();
        Host.Instrument instrument = new Host.Instrument(relay);
        byte[] payload = Host.reading("SN-300", 0, "", "");

        byte[] nonce = instrument.read(ABRelay.nonceCharacteristicUuid);
        // The correct seal is built first but written only after the tampered one, so the nonce is
        // still unused when it arrives.
        byte[] plain = Host.seal(nonce, payload);
        // The three-argument seal, which the test name ties to a bad MAC, must reach no callback.
        instrument.write(Host.seal(nonce, payload, 1));
        assertEquals(0, received.size());

        instrument.write(plain);
        assertEquals(1, received.size());
        assertArrayEquals(payload, received.get(0));
        // The same sealed bytes again are refused, because their nonce has already been used.
        instrument.write(plain);
        assertEquals(1, received.size());
        // A nonce the relay never handed out is refused as well.
        instrument.write(Host.seal(new byte[16], payload));
        assertEquals(1, received.size());
    }

    @Test
    public void atTheDefaultMtuTheAckIsReadInPiecesAndAPayloadIsWrittenInPreparedChunks() throws Exception {
        List<byte[]> received = new ArrayList<>();
        ABRelay.WriteCallback recorder = received::add;
        android.os.Messenger messenger = new android.os.Messenger(relay.onBind(new Intent()));
        messenger.send(android.os.Message.obtain(null, 1, recorder));
        // Each byte equals its index, so a piece read at the wrong offset would show up in the
        // comparison.
        byte[] ack = new byte[128];
        for (int i = 0; i < ack.length; i++) {
            ack[i] = (byte) i;
        }
        // Message code 5 hands the 128 bytes to the relay; the reads below then return them from
        // the response characteristic.
        messenger.send(android.os.Message.obtain(null, 5, ack));
        Host.idle();
        Host.Instrument instrument = new Host.Instrument(relay);

        // The client keeps at most 22 bytes of each response and reads on at the next offset.
        java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
        // Each read starts at the bytes gathered so far and keeps at most 22. For 128 bytes that
        // is offsets 0, 22, 44, 66, 88 and 110; the last read yields 18 bytes, which Math.min
        // allows for.
        while (read.size() < ack.length) {
            byte[] piece = instrument.read(ABRelay.responseCharacteristicUuid, read.size());
            read.write(piece, 0, Math.min(22, piece.length));
        }
        assertArrayEquals(ack, read.toByteArray());

        byte[] payload = Host.reading("SN-350", 0, "", "");
        byte[] sealed = Host.seal(instrument.read(ABRelay.nonceCharacteristicUuid), payload);
        // The sealed payload goes out as prepared-write chunks. The recorder must then get the
        // whole payload exactly once, rebuilt from the chunks.
        assertEquals(1, instrument.writeInChunks(sealed));
        assertEquals(1, received.size());
        assertArrayEquals(payload, received.get(0));
    }

    @Test
    public void withoutANetworkTheRowStaysPendingAndTheUploadJobIsScheduled() throws Exception {
        Host.storeCredentials(server.getUrl(), Host.PASSWORD);
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the service sees no connectivity when the reading arrives.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.Instrument instrument = restartService();

        instrument.send(Host.reading("SN-400", 0, "", "", new int[] {1, 0, 0, 0, 1}));
        // The row stays at levelLow, pending, because no upload could be tried.
        awaitRows(1, Instrument.levelLow);

        assertEquals(0, server.getInstrumentUploads().size());
        JobScheduler jobs = (JobScheduler) Host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 100 is polled for, since the job is scheduled after the row is stored.
        Host.await("the upload job", 5000, () -> jobs.getPendingJob(100) != null);
        JobInfo job = jobs.getPendingJob(100);
        // The pending job runs UploadJobService, which will upload the row later.
        assertEquals(UploadJobService.class.getName(), job.getService().getClassName());
    }

    @Test
    public void rejectedCredentialsAreMarkedInvalidWithTheirNotification() throws Exception {
        // The server rejects this password, so sign-in fails while the reading is handled.
        Host.storeCredentials(server.getUrl(), "wrong");
        Host.Instrument instrument = restartService();

        instrument.send(Host.reading("SN-500", 0, "", "", new int[] {1, 0, 0, 0, 1}));
        // A credential rejection leaves the row at levelCritical.
        awaitRows(1, Instrument.levelCritical);

        assertTrue(new AppSettings().isCredentialsInvalid());
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 103 is the credentials notification; it is polled for because it is
        // posted after the row update.
        Host.await("the credentials notification", 5000, () -> shadowOf(notifications).getNotification(103) != null);
        assertEquals(0, server.getInstrumentUploads().size());
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheUploadRetried() throws Exception {
        InetCredentials signedIn = new InetCredentials(Host.USER, Host.PASSWORD, server.getUrl(), null);
        // Signs in once directly, so the server records a password grant and the credentials hold
        // an access token.
        AccessToken.authenticate(signedIn);
        // Every token issued so far is now expired, so the token passed to the service below is
        // stale on first use.
        server.expireAccessTokens();
        // The start intent that LiveServiceStarter sends after a sign-in.
        Bundle settings = new Bundle();
        settings.putString("inet_userid", Host.USER);
        settings.putString("inet_password", Host.PASSWORD);
        settings.putString("inet_url", server.getUrl());
        settings.putInt("no_instrument_delay", 300);
        settings.putInt("notif_delay", 180);
        settings.putParcelable(LiveService.ACCESS_TOKEN_EXTRA, signedIn.getAccessToken());
        service = Robolectric.buildService(LiveService.class).create().get();
        // A SETTINGS_ACTION intent, unlike the null-intent restart, hands the service the settings
        // and token directly.
        service.onStartCommand(new Intent(LiveService.SETTINGS_ACTION).putExtras(settings), 0, 1);
        Host.Instrument instrument = new Host.Instrument(relay);
        Host.idle();

        instrument.send(Host.reading("SN-600", 0, "", "", new int[] {1, 0, 0, 0, 1}));
        awaitRows(1, Instrument.levelMedium);
        instrument.send(Host.reading("SN-600", 0, "", "", new int[] {1, 0, 0, 0, 2}));
        awaitRows(2, Instrument.levelMedium);

        // Grants in order: the password grant from authenticate, then one refresh_token grant
        // after the expired token. No second refresh for the second reading, so the refreshed
        // token is reused.
        assertEquals(Arrays.asList("password", "refresh_token"), server.getGrantTypes());
        // Both readings were uploaded, the first one after its retry.
        assertEquals(2, server.getInstrumentUploads().size());
    }

    @Test
    public void withNoDataForTheIdleDelayTheServiceGoesIdleAndLeavesTheForeground() throws Exception {
        Host.storeCredentials(server.getUrl(), Host.PASSWORD);
        // With a delay of 1, the first ten-second check after the reading finds it overdue; the 15
        // s await below covers one check period and a margin.
        new AppSettings().setNoInstrumentDelay(1);
        Host.Instrument instrument = restartService();
        instrument.send(Host.reading("SN-700", 0, "", "", new int[] {1, 0, 0, 0, 1}));
        awaitRows(1, Instrument.levelMedium);
        // The reading has just put the service in the foreground, so it has not left yet.
        assertFalse(shadowOf(service).isForegroundStopped());

        // The service checks every ten seconds.
        Host.await("the service to leave the foreground", 15000, () -> shadowOf(service).isForegroundStopped());
        // Going idle broadcasts actionLast with an empty serial, which the main screen shows as no
        // instrument.
        Intent status = Host.lastBroadcast(Instrument.actionLast);
        assertEquals("", status.getStringExtra(Instrument.extraSn));
    }
}
