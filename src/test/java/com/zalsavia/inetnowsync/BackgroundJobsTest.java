/*
 * Robolectric tests for the app's background work against an in-process iNet server. They cover
 * the upload job, the purge job, and what LiveService schedules, including the repeating alarm
 * that shows and hides the Bluetooth-off notification. Each test starts a fresh server and store
 * through Host and seeds rows with a chosen upload level and age. It then runs a job service
 * directly and checks the rows, the uploads the server received, the broadcasts sent and the
 * reschedule flag the job reported.
 */
package com.zalsavia.inetnowsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.zalsavia.inetnowsync.inet.Instrument;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobService;

import standin.InetStandInServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Created in setUp and closed in tearDown for every test, so users and uploads never carry
     * over between tests.
     */
    private InetStandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startInet();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Saves an instrument whose time lies ageDays before now, sets its upload level with a NO_NET
     * error, and returns the stored id. Example: ageDays 10 dates the row ten days back, which is
     * what the purge test relies on.
     */
    private static long row(String sn, long ageDays, int level) {
        Instrument instrument = new Instrument();
        instrument.setSn(sn);
        instrument.setEquipmentCode("SC");
        instrument.setTimeWithOffset(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays)), 0);
        InstrumentStore.saveInstrument(instrument);
        InstrumentStore.updateUpload(instrument, level, "NO_NET", null, null);
        return instrument.getId();
    }

    private static int level(long id) {
        return InstrumentStore.getInstrument(id).getUploadStatus();
    }

    /** Runs the job as the scheduler does; the job reads nothing from its parameters. */
    private static ShadowJobService run(Class<? extends android.app.job.JobService> job) throws InterruptedException {
        android.app.job.JobService service = Robolectric.buildService(job).create().get();
        // onStartJob must return true, meaning the work goes on elsewhere until the job reports
        // that it has finished.
        assertTrue(service.onStartJob(null));
        ShadowJobService shadow = shadowOf(service);
        // The main looper is pumped until the shadow records that the job finished, and the test
        // fails after ten seconds.
        Host.await("the job to finish", 10000, shadow::getIsJobFinished);
        return shadow;
    }

    @Test
    public void theUploadJobUploadsEveryPendingRowAndNeedsNoReschedule() throws Exception {
        Host.storeCredentials(server.getUrl(), Host.PASSWORD);
        long first = row("SN-1", 0, Instrument.levelLow);
        long second = row("SN-2", 0, Instrument.levelLow);
        // This row is already at levelMedium, so it counts as uploaded and must be left alone.
        long done = row("SN-3", 0, Instrument.levelMedium);

        ShadowJobService job = run(UploadJobService.class);

        assertFalse(job.getIsRescheduleNeeded());
        assertEquals(2, server.getInstrumentUploads().size());
        assertEquals(Instrument.levelMedium, level(first));
        assertEquals(Instrument.levelMedium, level(second));
        List<Long> updated = new ArrayList<>();
        // Collects the ids from every actionUpdated broadcast; only the two rows just uploaded may
        // appear there.
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (Instrument.actionUpdated.equals(sent.getAction())) {
                updated.add(sent.getLongExtra(Instrument.extraId, 0));
            }
        }
        assertTrue(updated.contains(first) && updated.contains(second) && !updated.contains(done));
    }

    @Test
    public void aRefusedTokenAbortsTheRunAndReschedules() throws Exception {
        Host.storeCredentials(server.getUrl(), Host.PASSWORD);
        // The stored user no longer exists on the server, so the server refuses the token request.
        server.removeUser(Host.USER);
        long first = row("SN-1", 0, Instrument.levelLow);
        long second = row("SN-2", 0, Instrument.levelLow);

        ShadowJobService job = run(UploadJobService.class);

        assertTrue(job.getIsRescheduleNeeded());
        // The first row ends at levelHigh and the run stops. The second row is never tried, and
        // nothing reaches the server.
        assertEquals(Instrument.levelHigh, level(first));
        assertEquals(Instrument.levelLow, level(second));
        assertEquals(0, server.getInstrumentUploads().size());
    }

    @Test
    public void thePurgeRemovesOldUploadedRowsAndKeepsPendingOnes() throws Exception {
        // Ten days old and uploaded must go; ten days old but still pending must stay; one day old
        // and uploaded must stay.
        long oldUploaded = row("SN-1", 10, Instrument.levelMedium);
        long oldPending = row("SN-2", 10, Instrument.levelLow);
        long recent = row("SN-3", 1, Instrument.levelMedium);

        ShadowJobService job = run(PurgeJobService.class);

        assertFalse(job.getIsRescheduleNeeded());
        assertNull(InstrumentStore.getInstrument(oldUploaded));
        assertEquals(Instrument.levelLow, level(oldPending));
        assertEquals(Instrument.levelMedium, level(recent));
    }

    @Test
    public void theServiceSchedulesThePurgeAndTheBluetoothAlarmWhichPostsAndClearsItsNotification() throws Exception {
        Host.storeCredentials(server.getUrl(), Host.PASSWORD);
        Host.startRelay();
        LiveService service = Robolectric.buildService(LiveService.class).create().get();
        // Starts the service as Android would, then lets the main looper run whatever the service
        // posted.
        service.onStartCommand(null, 0, 1);
        Host.idle();
        JobScheduler jobs = (JobScheduler) Host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The purge must be pending under job id 200.
        assertEquals(PurgeJobService.class.getName(), jobs.getPendingJob(200).getService().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        // Android fires the repeating alarm; each firing schedules the next one.
        Runnable fire = () -> {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            Host.idle();
        };
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // With Bluetooth off, one firing must post notification 101 with the Bluetooth-off title.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        fire.run();
        Notification bluetoothOff = shadowOf(notifications).getNotification(101);
        assertEquals(Host.app().getString(R.string.troubleshoot_bluetooth_off),
                bluetoothOff.extras.getString(Notification.EXTRA_TITLE));
        fire.run();
        // A second firing while Bluetooth is still off must leave the very same notification
        // object, so nothing is posted again.
        assertSame(bluetoothOff, shadowOf(notifications).getNotification(101));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        fire.run();
        // Turning Bluetooth on and firing again must remove the notification.
        assertNull(shadowOf(notifications).getNotification(101));

        service.onDestroy();
        // Destroying the service must cancel the alarm and leave no alarm scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
