/*
 * Tests MainActivity's status and activity tabs. setUp starts the server and turns on a Bluetooth
 * LE adapter, so the main screen starts without the Bluetooth-off state. The status tests feed the
 * screen a real LiveService run or hand-built actionLast broadcasts and check the status text and
 * which cards show. The activity-tab tests write rows straight into InstrumentStore with stored(),
 * then read each row's views.
 */
package com.zalsavia.inetnowsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritevan.ablibrary.ABRelay;
import com.zalsavia.inetnowsync.inet.GpsPosition;
import com.zalsavia.inetnowsync.inet.Instrument;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import standin.InetStandInServer;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private InetStandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Host.startInet();
        Host.bluetoothLe();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void openMainScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
    }

    private String statusText() {
        return ((TextView) activity.findViewById(R.id.tv_status)).getText().toString();
    }

    private boolean cardShown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void receive(Intent status) {
        // Idles after the broadcast so the screen's receiver has run before the assertions.
        activity.sendBroadcast(status);
        Host.idle();
    }

    @Test
    public void theStatusTabShowsMonitoringWhenTheServiceReportsAnInstrument() throws Exception {
        Host.storeCredentials(server.getUrl(), Host.PASSWORD);
        ABRelay relay = Host.startRelay();
        LiveService service = Robolectric.buildService(LiveService.class).create().get();
        // The null intent makes the service read the credentials stored just above.
        service.onStartCommand(null, 0, 1);
        Host.idle();
        new Host.Instrument(relay).send(Host.reading("SN-800", 0, "", "", new int[] {1, 0, 0, 0, 1}));
        Host.await("the upload", 10000, () -> server.getInstrumentUploads().size() == 1);
        openMainScreen();
        // The screen opened after the upload still says idle, because the service has not reported
        // to it yet.
        assertEquals(activity.getString(R.string.status_idle), statusText());

        // The status request that the main screen sends when it pings the service.
        service.onStartCommand(new Intent(Instrument.actionLast), 0, 2);
        Host.idle();

        assertEquals(activity.getString(R.string.status_monitoring), statusText());
        // The cloud icon's tag names the drawable it shows.
        assertEquals("draw_connection_yes_active", activity.findViewById(R.id.iv_cloud_connection).getTag());
        // No tearDown destroys this service, so the test destroys it itself.
        service.onDestroy();
    }

    @Test
    public void errorsFromTheServiceShowTheirCards() {
        openMainScreen();
        // An AuthenticationError with the invalid-credential string shows the invalid-credentials
        // card.
        Intent invalid = new Intent(Instrument.actionLast).putExtra(Instrument.extraSn, "SN-1")
                .putExtra(LiveService.ERROR_EXTRA, "AuthenticationError")
                .putExtra(LiveService.ERROR_STRING_EXTRA, "invalid_resource_owner_credential")
                .putExtra(LiveService.ERROR_DESCRIPTION_EXTRA, "invalid_resource_owner_credential");
        receive(invalid);
        assertEquals(activity.getString(R.string.status_error), statusText());
        assertTrue(cardShown(R.id.cv_invalid_credentials));

        // ERROR_IS_EXCEPTION set to true shows the network-error card, with the description text
        // as its details.
        Intent exception = new Intent(Instrument.actionLast).putExtra(Instrument.extraSn, "SN-1")
                .putExtra(LiveService.ERROR_EXTRA, "ApiError")
                .putExtra(LiveService.ERROR_IS_EXCEPTION_EXTRA, true)
                .putExtra(LiveService.ERROR_STRING_EXTRA, "java.net.ConnectException: refused")
                .putExtra(LiveService.ERROR_DESCRIPTION_EXTRA, "refused");
        receive(exception);
        assertTrue(cardShown(R.id.cv_network_error));
        assertEquals("refused", ((TextView) activity.findViewById(R.id.tv_network_error_details)).getText().toString());

        // The same serial with no error extras clears both cards and returns to monitoring.
        receive(new Intent(Instrument.actionLast).putExtra(Instrument.extraSn, "SN-1"));
        assertEquals(activity.getString(R.string.status_monitoring), statusText());
        assertTrue(!cardShown(R.id.cv_invalid_credentials) && !cardShown(R.id.cv_network_error));
    }

    @Test
    public void bluetoothTurnedOffShowsItsCard() {
        openMainScreen();
        assertTrue(!cardShown(R.id.cv_bluetooth_off));

        // The adapter is disabled before the broadcast so its state agrees with what the broadcast
        // says.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        receive(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));

        assertEquals(activity.getString(R.string.status_bluetooth_off), statusText());
        assertTrue(cardShown(R.id.cv_bluetooth_off));
    }

    @Test
    public void losingOneNetworkWhileAnotherStaysUpIsNoLossOfConnectivity() {
        openMainScreen();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered callback is told one network was lost, while the active network stays
        // up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        Host.idle();

        Intent last = Host.lastBroadcast(NetworkMonitor.ACTION_NETWORK_AVAILABILITY);
        // The default is true, so a broadcast missing the extra would also fail.
        assertFalse(last.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    }

    /**
     * Saves a row and then sets its upload level with updateUpload. A non-null deviceId marks it
     * as a registered instrument's row.
     */
    private static Instrument stored(String sn, long time, int status, int level, GpsPosition position, String deviceId) {
        Instrument instrument = new Instrument();
        instrument.setSn(sn);
        instrument.setDeviceId(deviceId);
        instrument.setEquipmentCode("SC");
        instrument.setStatus(status);
        instrument.setUser("Ann");
        instrument.setSite("Mine");
        instrument.setTimeWithOffset(new Date(time), 0);
        instrument.setDevicePosition(position);
        InstrumentStore.saveInstrument(instrument);
        InstrumentStore.updateUpload(instrument, level, null, null, null);
        return instrument;
    }

    private ViewGroup rows() {
        // The list's rows are the children of activityRecyclerView's first child, so row i is that
        // view's child i.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.activityRecyclerView)).getChildAt(0);
    }

    private String text(int row, int id) {
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    private boolean shown(int row, int id) {
        return rows().getChildAt(row).findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theActivityTabListsRowsNewestFirstWithTheirIcons() throws Exception {
        long now = System.currentTimeMillis();
        // SN-OLD is a minute older, with status 0x21 and levelMedium; SN-NEW is now, with status
        // 0, levelLow and a position. Newest first puts SN-NEW at row 0.
        stored("SN-OLD", now - 60000, 0x21, Instrument.levelMedium, null, null);
        stored("SN-NEW", now, 0, Instrument.levelLow, new GpsPosition(47.5, 8.25, null, null, null), null);
        openMainScreen();
        Host.await("the rows", 5000, () -> rows().getChildCount() == 2);

        assertEquals("SN-NEW", text(0, R.id.tv_sn));
        assertEquals("Ann @ Mine", text(0, R.id.tv_personal));
        // Status 0 shows the no-alarm icon, levelLow shows the cloud-status text, and the position
        // shows the location icon.
        assertTrue(shown(0, R.id.iv_alarm_none) && shown(0, R.id.tv_cloud_status) && shown(0, R.id.tv_location));
        assertEquals("SN-OLD", text(1, R.id.tv_sn));
        // Status 0x21 shows both the sensor-alarm and low-battery icons. levelMedium hides the
        // cloud-status text, and with no position there is no location icon.
        assertTrue(shown(1, R.id.iv_alarm_sensor) && shown(1, R.id.iv_alarm_low_battery));
        assertTrue(!shown(1, R.id.iv_alarm_none) && !shown(1, R.id.tv_cloud_status) && !shown(1, R.id.tv_location));

        // A registered instrument's row (it has a device id) shows the unknown-alarm icon.
        Instrument newest = stored("SN-NEWEST", now + 1000, 0, Instrument.levelNone, null, "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF");
        // The new-row broadcast adds the row to the open list without reopening the screen, so
        // there are three rows with it on top.
        receive(newest.buildNewIntent());
        assertEquals(3, rows().getChildCount());
        assertEquals("SN-NEWEST", text(0, R.id.tv_sn));
        assertTrue(shown(0, R.id.iv_alarm_unknown) && !shown(0, R.id.iv_alarm_none));
    }

    @Test
    public void theLocationIconOpensTheMapOrSaysNoMapsAppIsThere() throws Exception {
        stored("SN-GEO", System.currentTimeMillis(), 0, Instrument.levelMedium, new GpsPosition(47.5, 8.25, null, null, null), null);
        openMainScreen();
        Host.await("the row", 5000, () -> rows().getChildCount() == 1);

        // No app handles geo links yet, so the tap only shows the no-maps toast.
        rows().getChildAt(0).findViewById(R.id.tv_location).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.google_maps_not_installed), ShadowToast.getTextOfLatestToast());

        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        // Registers the maps component with a VIEW filter for the geo scheme, so the next tap
        // resolves to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, geo);
        rows().getChildAt(0).findViewById(R.id.tv_location).performClick();

        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", map.getPackage());
        // The query is the latitude and longitude to six decimals, then the serial, "(user @
        // site)", "on" and the row's time.
        assertTrue(map.getData().toString().startsWith("geo:0,0?q=47.500000,8.250000(SN-GEO (Ann @ Mine) on "));
    }
}
