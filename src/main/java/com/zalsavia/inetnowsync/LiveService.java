/*
 * Runs a long-lived Android service that takes binary instrument packets from a bound ABRelay
 * service, turns them into Instrument records, stores them and uploads them to the iNet API.
 * Payloads arrive through two ABRelay.WriteCallback objects. Each one is stamped with the time and
 * a recent GPS fix and put on a blocking queue, and one DataQueueWorker thread processes the queue
 * in order: save through InstrumentStore, upload with at most one token refresh, then reply to
 * ABRelay through its Messenger. The first payload puts the service into foreground mode, which
 * starts fused location updates and a ten-second ForegroundRunnable. That task drives the GPS and
 * network notifications and leaves foreground once packets stop. Shared state is guarded by three
 * locks: stateLock for status fields, credentialsLock for credentials and foregroundLock for
 * foreground start and stop.
 */
package com.zalsavia.inetnowsync;

import android.Manifest.permission;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.pritevan.ablibrary.ABRelay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zalsavia.inetnowsync.inet.AccessToken;
import com.zalsavia.inetnowsync.inet.ApiError;
import com.zalsavia.inetnowsync.inet.AuthenticationError;
import com.zalsavia.inetnowsync.inet.GpsPosition;
import com.zalsavia.inetnowsync.inet.Instrument;
import com.zalsavia.inetnowsync.inet.InetCredentials;
import com.zalsavia.inetnowsync.inet.InetError;
import com.zalsavia.inetnowsync.inet.InetLogApi;
import com.zalsavia.inetnowsync.inet.ApiFactory;
import com.zalsavia.inetnowsync.inet.Sensor;

import okhttp3.ResponseBody;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveService extends Service {

    private static final Logger LOG = LoggerFactory.getLogger(LiveService.class);
    /**
     * Read once when the class loads, through App's context, and stamped on every parsed
     * Instrument as its device.
     */
    private static final String deviceId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    /**
     * Action and extra keys carry the class name as a prefix. LOCATION_ACTION and
     * Instrument.actionLast serve both as requests handled in onStartCommand and as the actions of
     * the broadcasts this service sends back.
     */
    static final String NOTIFICATION_ACTION = LiveService.class.getName() + ".NOTIFICATION";
    static final String SETTINGS_ACTION = LiveService.class.getName() + ".ACTION_SETTINGS";
    static final String ACCESS_TOKEN_EXTRA = LiveService.class.getName() + ".ACCESS_TOKEN";

    static final String LOCATION_ACTION = LiveService.class.getName() + ".ACTION_LOCATION";
    static final String TIMESTAMP_EXTRA = LiveService.class.getName() + ".EXTRA_TIMESTAMP";
    /**
     * The ERROR_* extras are filled by broadcastStatus only while a last error is recorded, so
     * receivers must treat them as optional.
     */
    static final String ERROR_EXTRA = LiveService.class.getName() + ".EXTRA_ERROR";
    static final String ERROR_IS_EXCEPTION_EXTRA = LiveService.class.getName() + ".EXTRA_ERROR_ISEXCEPTION";
    static final String ERROR_STRING_EXTRA = LiveService.class.getName() + ".EXTRA_ERROR_STRING";
    static final String ERROR_CODE_EXTRA = LiveService.class.getName() + ".EXTRA_ERROR_CODE";
    static final String ERROR_DESCRIPTION_EXTRA = LiveService.class.getName() + ".EXTRA_ERROR_DESCRIPTION";
    static final String LOCATION_EXTRA = LiveService.class.getName() + ".EXTRA_LOCATION";

    /**
     * Created lazily by setForegroundMode(true) and shut down by setForegroundMode(false) or
     * onDestroy, so it exists only while the service is in foreground mode.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Non-null only between entering and leaving foreground mode; ForegroundRunnable calls connect
     * on it every sixth tick.
     */
    private GpsLocationListener locationListener;
    private int notificationColor;
    /**
     * Handle to the periodic ForegroundRunnable; the runnable cancels it itself when it decides
     * the service has gone idle.
     */
    ScheduledFuture<?> foregroundTask;
    /**
     * Serves as the "already in foreground" flag: setForegroundMode(true) does nothing while it is
     * non-null, and setForegroundMode(false) clears it.
     */
    private volatile Notification foregroundNotification;

    private final Object credentialsLock = new Object();
    /**
     * Replaced wholesale by setCredentials; the upload thread works only on clones from
     * getCredentialsCopy and writes back through updateCredentials or markCredentialsInvalid.
     */
    private volatile InetCredentials credentials;

    /**
     * Seconds without any packet before ForegroundRunnable leaves foreground; the default 300
     * becomes 300000 ms in its comparison.
     */
    private volatile int noInstrumentDelay = 300;
    /**
     * Seconds after which a location counts as stale (so it is not attached to payloads) and after
     * which network or error notifications are shown; default 180 s.
     */
    private volatile int notificationDelay = 180;

    private final Object foregroundLock = new Object();

    private final Object stateLock = new Object();
    /**
     * Wall-clock milliseconds of the most recently enqueued payload, 0 until the first one;
     * ForegroundRunnable measures idleness from it.
     */
    private volatile long packetTime;
    private volatile String instrumentSerial = "";
    private volatile InetError lastError;
    /**
     * Time of the first error in a run of consecutive exception errors, or 0 when the last error
     * is absent or is not an exception (see setLastError).
     */
    private volatile long lastErrorTime;
    private volatile boolean networkConnected;
    /**
     * SystemClock.elapsedRealtime when networkConnected last actually changed, used to tell how
     * long the network has been down.
     */
    private volatile long networkChangedTime;
    /**
     * Starts as the null-marker location from LocationUtils rather than null, so broadcastLocation
     * can always copy it.
     */
    private volatile Location lastLocation = LocationUtils.createNullLocation();
    /**
     * Wall-clock time of the last successful upload, sent to ABRelay with the packet time by
     * sendPacketTimes.
     */
    private volatile long lastUploadTime;

    /**
     * True between onServiceConnected and disconnect or unbind; the send helpers check it together
     * with the messenger.
     */
    private volatile boolean abRelayBound;

    private PowerManager powerManager;
    /**
     * Partial wake lock acquired and released in pairs around payload callbacks, each queued
     * message and each foreground tick, so the CPU keeps running while that work is in progress.
     */
    private PowerManager.WakeLock wakeLock;

    private Thread workerThread;
    /**
     * Also acts as the "worker already started" flag in onStartCommand; onDestroy nulls it after
     * interrupting the thread.
     */
    private DataQueueWorker dataQueueWorker;

    ConnectivityManager connectivityManager;
    private NetworkMonitor networkWatcher;

    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver deviceIdleReceiver;
    private BroadcastReceiver providersReceiver;

    @Override
    public void onCreate() {

        LOG.info("onCreate");

        Utils.logDeviceInfo();
        notificationColor = ContextCompat.getColor(this, R.color.colorPrimary);

        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // One partial wake lock keeps the CPU on with the screen off; it is created once and
        // shared by the ABRelay callback threads, the worker and the scheduler.
        wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());

        // The store is initialised before ABRelay is bound, so it is ready before the first
        // payload callback can arrive.
        InstrumentStore.initialize();

        LOG.debug("Binding to ABRelay service.");
        // BIND_AUTO_CREATE starts ABRelay if needed. The binding finishes asynchronously in
        // abRelayConnection, which registers the write callbacks, so no payloads arrive before
        // then.
        boolean bindResult = bindService(new Intent(this, ABRelay.class), abRelayConnection, BIND_AUTO_CREATE);
        LOG.error("ABRelay binding result = " + bindResult);

        networkWatcher = NetworkMonitor.getInstance();
        networkReceiver = new NetworkAvailabilityReceiver();
        providersReceiver = new ProvidersChangedReceiver();

        // PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED exists only from API 23, so this receiver
        // is created and registered only there; onDestroy unregisters it only when non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceIdleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        LOG.info(intent.getAction() + ", DeviceIdleMode=" + powerManager.isDeviceIdleMode());
                    }
                }
            };
            registerReceiver(deviceIdleReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        }

        // Registered and later unregistered through NetworkMonitor rather than directly, so both
        // calls must go through the same watcher.
        networkWatcher.register(this, networkReceiver);
        registerReceiver(providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // Seeds networkConnected right away instead of leaving it false until the first
        // connectivity broadcast.
        checkConnectivity("onCreate");
    }

    @Override
    public void onDestroy() {
        LOG.info("onDestroy");

        // Location updates and the scheduler stop first so no foreground tick runs while
        // receivers, the worker and the database are being torn down.
        if (locationListener != null) { locationListener.disconnect(); }
        if (scheduler != null) { scheduler.shutdownNow(); scheduler = null; }

        if (deviceIdleReceiver != null) { unregisterReceiver(deviceIdleReceiver); }
        if (networkWatcher != null) { networkWatcher.unregister(this, networkReceiver); }
        if (providersReceiver != null) { unregisterReceiver(providersReceiver); }

        // Interrupting makes queue.take throw InterruptedException, which ends
        // DataQueueWorker.run; any messages still queued are dropped.
        if (workerThread != null) { workerThread.interrupt(); dataQueueWorker = null; }

        BluetoothOffAlarmReceiver.cancel();
        Toast.makeText(this, "Service Destroyed", Toast.LENGTH_SHORT).show();

        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is called only while abRelayBound is true.
        if (abRelayBound) {
            unbindService(abRelayConnection);
            abRelayBound = false;
        }

        InstrumentStore.closeDatabase();

        // Releasing a wake lock that is not held throws, hence the isHeld check.
        if (wakeLock != null && wakeLock.isHeld()) { wakeLock.release(); }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        LOG.info("onStartCommand: intent=" + (intent == null ? "null" : intent.toString()) + ", flags=" + flags + ", startId=" + startId);

        // A null intent means the system recreated this START_STICKY service after killing it, so
        // there are no extras and everything is rebuilt from AppSettings.
        if (intent == null) {

            LOG.warn("onStartCommand: OH NO! THE INTENT IS NULL!");

            // Android has restarted us, so we need to read the app settings
            // and construct our credentials
            AppSettings settings = new AppSettings();
            String userId = "";
            String password = "";
            // A KeyStore decryption failure leaves the empty string in place, so the service still
            // starts, with blank credentials instead of throwing.
            try { userId = settings.getUserId(); } catch (KeyStoreEncrypter.KeyStoreEncrypterException e) { }
            try { password = settings.getPassword(); } catch (KeyStoreEncrypter.KeyStoreEncrypterException e) { }

            // No access token is passed here; uploadWithRetry goes through
            // AccessToken.ensureValidToken before every upload.
            InetCredentials creds = new InetCredentials(userId, password, settings.getInetUrl(), null);
            creds.setCredentialsInvalid(settings.isCredentialsInvalid());
            setCredentials(creds);

            noInstrumentDelay = settings.getNoInstrumentDelay();
            notificationDelay = settings.getNotifDelay();

            LOG.warn(String.format(Locale.US, "noInstrumentDelay=%d and notificationDelay=%d", noInstrumentDelay, notificationDelay));

        } else {

            // Status and location requests only rebroadcast the current state and return before
            // the worker setup below, so they never start the worker on their own.
            if (TextUtils.equals(Instrument.actionLast, intent.getAction()))
            {
                // The current status was requested.
                broadcastStatus();
                return START_STICKY;
            } else if (TextUtils.equals(LOCATION_ACTION, intent.getAction())) {
                broadcastLocation();
                return START_STICKY;
            } else if (TextUtils.equals(SETTINGS_ACTION, intent.getAction())) {

                // For SETTINGS_ACTION the extras are assumed present; a missing bundle would throw
                // a NullPointerException here.
                Bundle extras = intent.getExtras();

                InetCredentials creds = new InetCredentials(
                        extras.getString("inet_userid"),
                        extras.getString("inet_password"),
                        extras.getString("inet_url"),
                        extras.getParcelable(ACCESS_TOKEN_EXTRA));

                creds.setCredentialsInvalid(extras.getBoolean("inet_credentials_invalid"));

                setCredentials(creds);

                // In PROD and STG the delays keep their current values (the defaults or those read
                // on restart), whatever the extras contain.
                if(App.getEnvironment() != App.Environment.PROD && App.getEnvironment() != App.Environment.STG )
                {
                    // Only set the following values outside of Production and Staging...
                    noInstrumentDelay = extras.getInt("no_instrument_delay");
                    notificationDelay = extras.getInt("notif_delay");

                    LOG.warn(String.format(Locale.US, "Using custom values of noInstrumentDelay=%d and notificationDelay=%d", noInstrumentDelay, notificationDelay));
                }
            }
        }

        // Only the first start creates the worker thread, schedules the purge job and
        // Bluetooth-off alarm, and rechecks connectivity; later starts just update settings.
        if (dataQueueWorker == null) {
            dataQueueWorker = new DataQueueWorker();
            workerThread = new Thread(dataQueueWorker, DataQueueWorker.class.getSimpleName());
            workerThread.start();
            PurgeJobService.scheduleCleanupJob();

            BluetoothOffAlarmReceiver.schedule();
            checkConnectivity("onStartCommand");
        }

        // START_STICKY asks the system to recreate the service after it is killed, which delivers
        // the null intent handled at the top.
        return START_STICKY;
    }

    private class NetworkAvailabilityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The no-connectivity extra is only logged; checkConnectivity re-reads the active
            // network from ConnectivityManager.
            LOG.info("NetworkAvailabilityReceiver: " + !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
            checkConnectivity("EXTRA_NO_CONNECTIVITY");
        }
    }

    private class ProvidersChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Clears the stored location when fine-location permission is gone or location mode is
            // off, so a stale fix is not reported as current.
            if (intent == null) { return; }

            final boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(LiveService.this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            LOG.info("ProvidersChangedReceiver: ACCESS_FINE_LOCATION=" + hasFineLocationPermission);

            if (!hasFineLocationPermission) {

                updateLastLocation(null);

            } else {

                try {
                    // If LOCATION_MODE cannot be read, SettingNotFoundException is logged and the
                    // location is left unchanged.
                    int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                    LOG.debug("ProvidersChangedReceiver: Settings.Secure.LOCATION_MODE=" + locationMode);

                    if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {

                        // Location is off - Clear our last location
                        updateLastLocation(null);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    LOG.error("ProvidersChangedReceiver: Unable to get LOCATION_MODE", e);
                }
            }
        }
    }

    /**
     * Created on each entry into foreground mode and discarded on exit. connect does nothing while
     * connected or after disconnect, so the periodic connect calls from ForegroundRunnable cannot
     * revive a listener that was shut down.
     */
    private class GpsLocationListener implements LocationListener,
                                                 GoogleApiClient.ConnectionCallbacks,
                                                 GoogleApiClient.OnConnectionFailedListener {

        private GoogleApiClient apiClient;
        private volatile boolean connected = false;

        private volatile boolean disconnectRequested = false;

        private boolean requestSucceeded;

        private void connect() {

            if (disconnectRequested) {
                return;
            }
            else if(connected) {
                return;
            }
            else if(!hasLocationPermission()) {
                LOG.warn("LocationListener.connect - No permission!");
                return;
            }

            LOG.info("LocationListener.connect - GoogleApiClient.connect");

            // The client is built once and reused across reconnects until disconnect nulls it.
            if (apiClient == null) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(LiveService.this);
                builder.addApi(LocationServices.API);
                builder.addConnectionCallbacks(this);
                builder.addOnConnectionFailedListener(this);

                apiClient = builder.build();
            }
            apiClient.connect();
        }

        private void disconnect() {

            // The flag is set first, so any later connect, such as one from a pending
            // ForegroundRunnable tick, returns early.
            disconnectRequested = true;

            if(apiClient == null) {
                LOG.info("LocationListener.disconnect - no client to disconnect.");
                return;
            }

            LOG.info("Invoking GoogleApiClient.disconnect");

            if (apiClient != null) {
                apiClient.disconnect();
                apiClient = null;
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            LOG.error("LocationListener.onConnectionFailed - " + connectionResult);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            LOG.warn("LocationListener.onConnectionSuspended cause=" + cause);
            // Clearing connected lets the next periodic connect from ForegroundRunnable reconnect
            // the client.
            connected = false;
        }

        @Override
        public void onConnected(Bundle bundle) {

            LOG.info("LocationListener.onConnected - GoogleApiClient.isConnected=" + apiClient.isConnected());

            // connected is set even when permission is missing below, so connect stays a no-op
            // until the connection is suspended.
            connected = true;

            if (ContextCompat.checkSelfPermission(LiveService.this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LOG.warn("LocationListener.onConnected - Permission not granted");
                return;
            }

            // Asks for high-accuracy fixes every 30 s; with the fastest interval also 30 s,
            // updates come no more often than that.
            LocationRequest locRequest = LocationRequest.create();
            locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locRequest.setInterval(TimeUnit.SECONDS.toMillis(30));
            locRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(30));

            PendingResult<Status> requestUpdatesResult =
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locRequest, this, null);

            LOG.info("requestLocationUpdates invoked.");

            requestUpdatesResult.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    LOG.info(String.format(Locale.US, "requestLocationUpdates ResultCallback isSuccess=%b, StatusCode=%d, StatusMessage=\"%s\"", status.isSuccess(), status.getStatusCode(), status.getStatusMessage()));
                    requestSucceeded = status.isSuccess();
                }
            });
        }

        boolean hasLocationPermission() {
            return ContextCompat.checkSelfPermission(LiveService.this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public void onLocationChanged(Location location) {

            // A null update is ignored so it cannot clear a good stored location.
            if (location == null) {
                LOG.debug("onLocationChanged: (null)");
                return;
            }

            LOG.info("onLocationChanged: " + location);
            // The fix is stored first, and broadcastLocation then sends a copy of the stored
            // value.
            updateLastLocation(location);

            // Broadcast our location to all interested components / manually added runtime receivers
            broadcastLocation();
        }
    }

    /**
     * Volatile because the worker thread reads it in sendPacketTimes and sendAck while binder
     * callbacks set and clear it.
     */
    private volatile Messenger abRelayMessenger = null;
    private ServiceConnection abRelayConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            LOG.debug("onServiceConnected() called.");

            abRelayMessenger = new Messenger(service);
            abRelayBound = true;

            // This first message hands writeCallback to ABRelay, the one its log line calls
            // MSG_SET_WRITE_CALLBACK; a RemoteException is only logged, which leaves that callback
            // unregistered.
            Message msg = Message.obtain(null, 1, 0, 0, writeCallback );

            try {
                LOG.debug("onServiceConnected: Sending MSG_SET_WRITE_CALLBACK to ABRelay.");
                abRelayMessenger.send(msg);
            } catch (RemoteException e) {
                LOG.error("onServiceConnected: Failed to send MSG_SET_WRITE_CALLBACK to ABRelay.", e);
            }

            // The second message registers twoWayWriteCallback, which the worker treats as
            // carrying registration payloads.
            Message msg2 = Message.obtain(null, 4, 0, 0, twoWayWriteCallback );

            try {
                LOG.debug("onServiceConnected: Sending MSG_SET_TWO_WAY_WRITE_CALLBACK to ABRelay.");
                abRelayMessenger.send(msg2);
            } catch (RemoteException e) {
                LOG.error("onServiceConnected: Failed to send MSG_SET_TWO_WAY_WRITE_CALLBACK to ABRelay.", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.debug("onServiceDisconnected() called.");
            abRelayMessenger = null;
            abRelayBound = false;
        }
    };

    private ABRelay.WriteCallback writeCallback = new ABRelay.WriteCallback() {

        @Override
        public void onPayloadReceived(byte[] payload) {

            try {

                // Runs on ABRelay's calling thread and does only quick work: it enqueues and
                // returns, and all parsing and networking happens on the worker thread.
                wakeLock.acquire();

                Location location = getLastLocation();
                boolean isNull = LocationUtils.isNullLocation(location);
                long age = LocationUtils.getElapsedRealtimeMillis(location);
                // A fix is attached only if it is a real location no older than notificationDelay.
                // With 180 s, a fix 200 s old gives 200000 > 180000, so the payload is queued with
                // no location and uploaded without a device position.
                boolean isOld = age > TimeUnit.SECONDS.toMillis(notificationDelay);

                LOG.debug(String.format(Locale.US, "onWrite: %s, age=%d, old=%b", location, age, isOld));

                dataQueueWorker.enqueue(payload, false, (isNull || isOld) ? null : location);
                // Every payload enters or stays in foreground mode; the call does nothing while
                // foregroundNotification is already set.
                setForegroundMode(true);

            } finally {
                // Released in finally so the acquire above stays balanced even if enqueue or
                // setForegroundMode throws.
                wakeLock.release();
            }
        }
    };

    private ABRelay.WriteCallback twoWayWriteCallback = new ABRelay.WriteCallback() {
        @Override
        public void onPayloadReceived(byte[] payload) {

            try {
                wakeLock.acquire();
                LOG.error("abRelayRegistrationCallback called");

                // Registration payloads carry no location; the true flag routes them to
                // processRegistrationMessage.
                dataQueueWorker.enqueue(payload, true, null);
                setForegroundMode(true);

            } finally {
                wakeLock.release();
            }

        }
    };

    /**
     * Single consumer of an unbounded queue, so messages are processed strictly in arrival order
     * and no two uploads ever overlap.
     */
    private class DataQueueWorker implements Runnable {

        private class QueuedMessage {

            private boolean isRegistration;
            private byte[] payload;
            Location location;
            private long timestamp;
            private int utcOffset;

            /**
             * Captures the read time and UTC offset at enqueue time, so the stored instrument time
             * is when the packet arrived, not when it was processed.
             */
            private QueuedMessage(boolean isRegistration, byte[] payload, Location location, long timestamp, int utcOffset) {
                this.isRegistration = isRegistration;
                this.payload = payload;
                this.location = location;
                this.timestamp = timestamp;
                this.utcOffset = utcOffset;
            }
        }

        /**
         * Unbounded LinkedBlockingQueue, so put never waits for capacity and the ABRelay callbacks
         * return promptly.
         */
        private final BlockingQueue<QueuedMessage> queue = new LinkedBlockingQueue<>();

        DataQueueWorker() {
        }

        void enqueue(byte[] payload, boolean isRegistration, Location location) {
            try {
                LOG.info("Queuing " + Utils.toHexString(payload));

                // Keep the packetTime updated while continuously receiving data
                // Specifying the UTC offset and the timestamp of the read
                Pair<Long, Integer> timepair = Utils.getCurrentTimeAndOffset();
                // packetTime is set on arrival, not after processing, so idleness in
                // ForegroundRunnable reflects incoming data even while uploads are slow.
                setPacketTime(timepair.first, timepair.second);

                QueuedMessage message = new QueuedMessage(isRegistration, payload, location, timepair.first, timepair.second);

                // Transfer to working thread
                queue.put(message);

            } catch (Exception e) {
                LOG.error("Error adding to BlockingQueue", e);
            }
        }

        private int toUnsigned(byte data) {
            // Turns a signed byte into 0..255; for example (byte)0xC8, which is -56, becomes 200.
            return data & 0xFF;
        }

        private String parseAscii(byte[] buf, int offset, int length) {

            String result = "";

            try {
                // US-ASCII is a charset every Java platform must support, so the catch branch does
                // not run in practice. Offsets past the buffer throw IndexOutOfBoundsException,
                // which reaches the catch in run.
                result = new String(buf, offset, length, "US-ASCII");
            } catch (UnsupportedEncodingException ex) {
                LOG.error("parseStringFromByteArray", ex);
            }

            return result;
        }

        /**
         * Reads one 5-byte sensor entry: byte 0 is the gas id, byte 1 the status, byte 2 holds the
         * alarm code in its high nibble and the decimal places in its low nibble, and bytes 3 and
         * 4 are the signed reading.
         */
        private Sensor parseSensor(byte[] payload, int offset) {

            Sensor sensor = new Sensor();

            // Read Gas ID
            int gasIdCode = toUnsigned( payload[offset + 0] );
            // The gas id is zero-padded to four digits, so id 5 becomes "G0005".
            sensor.setGasCode( "G" + String.format(Locale.US, "%04d", gasIdCode) );

            // Read Alarm code and decimal places of reading
            int tmp = toUnsigned(payload[offset + 2]);
            sensor.setAlarmCode( tmp >> 4 ); // Shift out the decimal places and leave just the alarm code
            // For tmp 0x31, the alarm code is 3 and the scale is -1, meaning one decimal place.
            int scale = (tmp & 0x0F) * -1;

            // Read reading
            short normalized = ByteBuffer.wrap(payload, offset + 3, 2).getShort();
            // ByteBuffer reads big-endian, so bytes 0xFF 0x38 give -200, and scale -1 turns that
            // into -20.0; bytes 0x00 0xC8 with scale -2 give 2.0.
            float reading = new BigDecimal(normalized).scaleByPowerOfTen(scale).floatValue();
            sensor.setGasReading( reading );

            // Read status byte
            sensor.setStatus( toUnsigned(payload[offset + 1]) );

            return sensor;
        }

        /**
         * Parses, stamps and saves the packet, then either records why no upload happened or
         * uploads it and sorts the result into success, auth error or API error.
         */
        private void processInstrumentMessage(QueuedMessage message) {

            Instrument instrument = parseInstrument(message.payload);

            // Don't do anything more if the payload could not be parsed
            if (instrument == null) {
                return;
            }
            setInstrumentSerial(instrument.getSn());

            instrument.setDevice(deviceId);
            // Uses the time and offset captured at enqueue, not the current time.
            instrument.setTimeWithOffset( new Date(message.timestamp), message.utcOffset );

            // Make sure the GPS position is set on the Instrument
            if (message.location != null) {
                instrument.setDevicePosition(new GpsPosition(message.location));
            }

            // The record is saved before any upload so it survives network or server failures; an
            // id of -1 afterwards means the save failed.
            InstrumentStore.saveInstrument(instrument);
            sendBroadcast(instrument.buildNewIntent());

            // Not saved to the device DB
            if (instrument.getId() == -1) {
                LOG.error(String.format("%s - Unable to save to device DB. Discarding!", instrument.getSn()));
                sendPacketTimes();
                return;
            }

            // With no network, the record is marked low with NO_NET and the upload job is
            // scheduled to retry later. lastError is cleared so the network notification depends
            // on how long the network has been down.
            if (!isNetworkConnected()) {
                LOG.warn(String.format("%s - No upload attempted due to no network.", instrument.getSn()));
                sendPacketTimes();
                InstrumentStore.updateUpload(instrument, Instrument.levelLow, "NO_NET", null, null);
                setLastError( null );
                sendBroadcast(instrument.buildUpdatedIntent());
                UploadJobService.scheduleUploadJob();
                return;
            }


            // Works on a clone so token changes made during upload never touch the shared
            // credentials directly.
            InetCredentials creds = getCredentialsCopy();

            // Once credentials are marked invalid no network call is made; the record is marked
            // critical and the credentials notification is shown until new settings arrive.
            if (creds.isCredentialsInvalid()) {
                final String msg = "No upload attempted due to previously failed iNet credentials.";
                LOG.warn(String.format("%s - %s", instrument.getSn(), msg));
                sendPacketTimes();
                InstrumentStore.updateUpload(instrument, Instrument.levelCritical, "AUTH_INVALID", null, msg);
                setLastError(new AuthenticationError(null, "invalid_resource_owner_credential") );
                NotificationHelper.setCredentialsNotification(true);
            } else {

                // The result is a retrofit2.Response on success, an AuthenticationError, or an
                // ApiError, and the branches below pick the handler by its runtime type.
                Object result = uploadWithRetry(instrument, creds);

                if (result instanceof retrofit2.Response) {
                    @SuppressWarnings("unchecked")
                    retrofit2.Response<ResponseBody> response = (retrofit2.Response<ResponseBody>)result;
                    handleSuccess(instrument, response);

                } else if (result instanceof AuthenticationError) {
                    handleAuthError(instrument, (AuthenticationError)result);
                } else {
                    handleApiError(instrument, (ApiError)result);
                }
            }

            // Every path that got past the save and network checks reports packet times, the
            // status and the updated record.
            sendPacketTimes();
            broadcastStatus();
            sendBroadcast(instrument.buildUpdatedIntent());
        }

        /**
         * Handles a registration handshake the same way as an instrument packet, but also works
         * out an ack status for ABRelay.
         */
        private void processRegistrationMessage(QueuedMessage message) {

            Instrument instrument = parseRegistration(message.payload);
            if (instrument == null) {
                return;
            }

            setInstrumentSerial(instrument.getSn());

            instrument.setDevice(deviceId);
            instrument.setTimeWithOffset( new Date(message.timestamp), message.utcOffset );

            InstrumentStore.saveInstrument(instrument);
            sendBroadcast(instrument.buildNewIntent());

            if(instrument.getId() == -1) {
                LOG.error(String.format("Unable to save \"%s\". Tossing it away!", instrument.getSn()));
                return;
            }

            // Ack values: 0 on success, 1 when iNet answered with an error, 2 with no network, 3
            // after an exception, 4 for invalid credentials or an auth error without an exception.
            // sendAck transmits only 0 and 1.
            byte ackStatus = 0;

            if(!isNetworkConnected()) {

                LOG.warn(String.format("%s - No upload attempted due to no network.", instrument.getSn()));
                // Status 2 is not transmitted; sendAck only sends the packet times in this case.
                sendAck(instrument, (byte) 2);
                InstrumentStore.updateUpload(instrument, Instrument.levelLow, "NO_NET", null, null);
                setLastError(null);
                sendBroadcast(instrument.buildUpdatedIntent());
                return;
            }

            InetCredentials creds = getCredentialsCopy();


            // Compute the value for the ack status byte
            if (creds.isCredentialsInvalid()) {
                final String msg = "No upload attempted due to previously failed iNet credentials.";
                LOG.warn(String.format("%s - %s", instrument.getSn(), msg));
                sendPacketTimes();
                InstrumentStore.updateUpload(instrument, Instrument.levelCritical, "AUTH_INVALID", null, msg);
                setLastError( new AuthenticationError(null, "invalid_resource_owner_credential") );
                NotificationHelper.setCredentialsNotification(true);
                ackStatus = 4;
            } else {
                Object result = uploadWithRetry(instrument, creds);

                if (result instanceof retrofit2.Response) {
                    @SuppressWarnings("unchecked")
                    retrofit2.Response<ResponseBody> response = (retrofit2.Response<ResponseBody>)result;
                    handleSuccess(instrument, response);

                } else if (result instanceof AuthenticationError) {
                    AuthenticationError authError = (AuthenticationError)result;
                    handleAuthError( instrument, authError );
                    // An auth error with invalid credentials or no exception means iNet rejected
                    // the login, which gives 4; a thrown exception gives 3.
                    if(authError.isInvalidCredentials() || authError.getException() == null) {
                        // There was an authentication error (so it wasn't an exception).
                        ackStatus = 4;
                    } else {
                        ackStatus = 3;
                    }
                } else {
                    final ApiError apiError = (ApiError)result;
                    handleApiError(instrument, apiError);
                    // No exception means the server answered with an error status, which gives ack
                    // 1.
                    if (apiError.getException() == null) {
                        // iNet answered our request
                        ackStatus = 1;
                    } else {
                        ackStatus = 3;
                    }
                }
            }
            sendAck(instrument, ackStatus);
            broadcastStatus();

            sendBroadcast(instrument.buildUpdatedIntent());
        }

        private void handleSuccess(Instrument instrument, final retrofit2.Response<ResponseBody> response) {

            // This time goes to ABRelay alongside the packet time in every later sendPacketTimes.
            lastUploadTime = System.currentTimeMillis();
            // The record is stored at medium level with the HTTP code and message of the
            // successful response.
            InstrumentStore.updateUpload(instrument, Instrument.levelMedium, null, String.valueOf(response.code()), response.message());

            // Update state fields
            setLastError(null);
            NotificationHelper.setCredentialsNotification(false);
        }

        private void handleApiError(Instrument instrument, final ApiError apiError) {

            // An exception (no answer from iNet) gives the low level and a retry job, and it is
            // recorded as the last error. An error answer from the server gives the high level, no
            // retry, and no recorded error.
            final int status = apiError.getException() != null ? Instrument.levelLow : Instrument.levelHigh;

            InstrumentStore.updateUpload(instrument, status, apiError.getException() != null ? "EXCEPTION" : "API_ERROR",
                    apiError.getStatusCode(), apiError.getReason());

            // If an exception was thrown, record as our last error.
            setLastError(apiError.getException() != null? apiError : null);
            NotificationHelper.setCredentialsNotification(false);

            if(status == Instrument.levelLow) {
                UploadJobService.scheduleUploadJob();
            }
        }

        private void handleAuthError(Instrument instrument, final AuthenticationError authError) {

            // Invalid credentials give critical, a thrown exception gives low with a retry job,
            // and any other auth error gives high.
            final boolean invalidCreds = authError.isInvalidCredentials();

            final int status = invalidCreds ? Instrument.levelCritical :
                                    (authError.getException() != null ? Instrument.levelLow : Instrument.levelHigh);

            InstrumentStore.updateUpload(instrument, status, authError.getException() != null ? "EXCEPTION" : "AUTH_ERROR",
                    authError.getError(), authError.getErrorDescription());

            // Record invalid credentials or a thrown exception as our last error.
            setLastError( (status == Instrument.levelCritical || status == Instrument.levelLow) ? authError : null);
            NotificationHelper.setCredentialsNotification(invalidCreds);

            if(status == Instrument.levelLow) {
                UploadJobService.scheduleUploadJob();
            }

        }

        /**
         * Returns one of three types: the retrofit2.Response on success, an AuthenticationError
         * when a token cannot be obtained, or an ApiError for a bad response or an exception.
         */
        private Object uploadWithRetry(Instrument instrument, final InetCredentials creds) {

            AuthenticationError authError = AccessToken.ensureValidToken(creds);
            if (authError != null) {

                LOG.error("AccessToken.authenticateOrPredictRefresh FAILURE - " + authError);

                if (authError.isInvalidCredentials()) {
                    // markCredentialsInvalid changes the shared credentials only if they still
                    // hold the same user and password as this copy.
                    markCredentialsInvalid(creds);
                }

                return authError;
            }

            // If we made it here, the token either existed and was valid or a new one was created OR had to be refreshed/retrieved
            updateCredentials(creds);

            // Do not allow more than 2 consecutive iNet API calls per execution to
            // prevent infinite retry cycles
            int retryAttempt = 0;

            while (true) {
                // The API is rebuilt on every pass so a retry uses the refreshed token in creds.
                InetLogApi service = ApiFactory.createInetLogApi(creds);

                final String operation;
                final retrofit2.Call<ResponseBody> request;

                // Only parseRegistration sets a device id, so a non-empty one selects the
                // registration call instead of the data upload.
                if (!TextUtils.isEmpty(instrument.getDeviceId())) {
                    // This is actually a registration handshake
                    operation = "iNet.registerInstrument";
                    LOG.info("Calling " + operation + "...");
                    request = service.registerInstrument(instrument.getSn());

                } else {
                    operation = "iNet.upload";
                    LOG.info("Calling " + operation + "...");
                    request = service.uploadInstrument(instrument);
                }

                long requestStartTime = SystemClock.elapsedRealtime();

                try {
                    final retrofit2.Response<ResponseBody> response = request.execute();
                    long elapsedTime = SystemClock.elapsedRealtime() - requestStartTime;
                    final boolean succeeded = response.isSuccessful();

                    LOG.info(operation + " completed in " + elapsedTime + "ms. isSuccessful=" + succeeded);

                    if (succeeded) {

                        // Success must be exactly 201 for an upload and 204 for a registration.
                        // Any other 2xx, for example 200 on an upload, becomes an ApiError with no
                        // exception, so the record is marked high and not retried.
                        final int expectedCode = TextUtils.isEmpty(instrument.getDeviceId()) ? 201 : 204;
                        if (response.code() != expectedCode) {
                            ApiError err = new ApiError(response.code(), response.message());
                            LOG.error(operation + " ERROR: " + err.toString());
                            return err;
                        }

                        LOG.info(operation + " SUCCESS: Code=" + response.code() + ", Message=" + response.message());
                        return response;
                    } else {
                        ApiError err = ApiError.fromResponse(response);
                        LOG.error(operation + " ERROR: " + err.toString());

                        if (err.isUnauthorized()) {
                            retryAttempt++;

                            if (retryAttempt == 1) {
                                // This is the first time, and we got an HTTP Unauthorized response
                                LOG.info("Server says token is expired.");

                                // The refresh updates creds in place; an invalid-credentials
                                // failure marks the shared credentials invalid, as in the first
                                // token check.
                                authError = AccessToken.refreshToken(creds);

                                if (authError != null) {
                                    LOG.error("AccessToken.refresh FAILURE - " + authError);

                                    if(authError.isInvalidCredentials()) {
                                        markCredentialsInvalid(creds);
                                    }

                                    return authError;
                                }

                                // If we made it here, then the refresh succeeded and we need to retry
                                // the service call again.
                                updateCredentials(creds);
                                LOG.info("AccessToken.refresh successful. Need to retry upload.");
                                continue;

                            } else {
                                LOG.info("Server says token is still expired, even after a retry.");
                            }
                        }
                        return err;
                    }

                } catch (Exception e) {
                    // Any exception from execute becomes an ApiError carrying it, which
                    // handleApiError treats as the low level and schedules for retry.
                    LOG.error(operation + " EXCEPTION: " + e);
                    return new ApiError(e);
                }
            }
        }

        private void sendPacketTimes() {

            // The messenger is read into a local once, so a concurrent onServiceDisconnected
            // cannot null it between the check and send.
            final Messenger messenger = abRelayMessenger;
            if (!abRelayBound || messenger == null) {
                LOG.debug("No bound ABRelay service to send packet times to.");
                return;
            }

            final long pTime = getPacketTime();

            // The message carries a list of [packetTime, lastUploadTime] as its obj.
            Message msg = Message.obtain(null, 3, 0, 0, new ArrayList<>(Arrays.asList(pTime, lastUploadTime)));

            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                LOG.error("sendTimesToABRelay: Failed to send.", e);
            }
        }

        private void sendAck(Instrument instrument, byte ackStatus) {
            // Packet times are always sent first, even when the ack itself is skipped.
            sendPacketTimes();

            final Messenger messenger = abRelayMessenger;
            if ((ackStatus != 0) && (ackStatus != 1)) {
                LOG.info(String.format(Locale.US, "Not sending ack to %s (ackId=%s, status=%d)", instrument.getSn(), instrument.getDeviceId(), ackStatus));
            } else if (!abRelayBound || messenger == null) {
                LOG.debug("No bound ABRelay service to send ack to.");
            } else {
                // Give 128 bytes of room for the first (and only) ack entry
                byte[] buf = new byte[128];
                Arrays.fill(buf, 0, 128, (byte) 0);

                // Write the AckId at the start of the buffer
                byte[] ackIdBytes = okio.ByteString.decodeHex(instrument.getDeviceId()).toByteArray();
                System.arraycopy(ackIdBytes, 0, buf, 0, ackIdBytes.length);

                // The version byte follows the AckId, then the status code.
                buf[ackIdBytes.length] = (byte) 1;
                buf[ackIdBytes.length + 1] = ackStatus;

                LOG.info(String.format(Locale.US, "Sending ack to %s (v%d, ackId=%s, status=%d)", instrument.getSn(), (byte) 1, instrument.getDeviceId(), ackStatus));
                Message msg = Message.obtain(null, 5, 0, 0, buf);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    LOG.error("sendAckToABRelay: Failed to send.", e);
                }
            }
        }

        /**
         * Packet layout: byte 0 holds the version in its upper bits, byte 1 the type, byte 2 the
         * total packet size, bytes 3 to 18 the serial, 19 the sequence, 20 the status, 21 to 36
         * the user and 37 to 52 the site. Sensors follow from 53.
         */
        private Instrument parseInstrument(byte[] payload) {

            Instrument retval;
            // Arithmetic shift on the signed byte: 0x04 to 0x07 give 1 and 0x00 to 0x03 give 0,
            // both accepted; anything yielding more than 1 is rejected with null.
            int protocolVersion = (payload[0] >> 2); // Drop the lower 2 bits of the first byte

            if (protocolVersion > 1) {
                LOG.error("parseInstrument: Unsupported message version (" + protocolVersion + ") encountered.");
                return null;
            }

            retval = new Instrument();

            byte instType = payload[1];
            String instTypeString = "";

            switch (instType) {
                case 0x12: // "SC"
                    instTypeString = "SC";
                    break;
                case 0x13: // "VPRO"
                    instTypeString = "VPRO";
                    break;
                default:
                    // An unknown type is stored as its signed decimal value, so 0x20 becomes "32".
                    instTypeString = String.valueOf(instType); // Unknown type: keep the raw value
            }

            retval.setEquipmentCode(instTypeString);

            // The serial is trimmed of whitespace, while user and site have only trailing NUL
            // padding stripped.
            final String serialNumber = parseAscii(payload, 3, 16).trim();
            retval.setSn(serialNumber);

            byte sequence = payload[19];
            byte status = payload[20];

            retval.setSequence( toUnsigned(sequence) );
            retval.setStatus(toUnsigned(status));

            final String userName = parseAscii(payload, 21, 16);
            final String siteName = parseAscii(payload, 37, 16);

            retval.setUser(Utils.stripTrailingChar(userName, '\0'));
            retval.setSite(Utils.stripTrailingChar(siteName, '\0'));

            // The size counts the whole packet including the 53-byte header. A size of 63 leaves
            // 10 data bytes, which is two sensors at offsets 53 and 58; a size of 53 or less reads
            // no sensors and leaves the instrument's sensors unset.
            int packetSize = toUnsigned(payload[2]);
            int dataSize = packetSize - 53;
            int sensorCount = dataSize / 5;

            LOG.info(
                    String.format(Locale.US, "v%d sn=\"%s\",seq=%d,status=0x%02X,user=\"%s\",site=\"%s\",sensors=%d",
                            protocolVersion, retval.getSn(), retval.getSequence(), retval.getStatus(),
                            retval.getUser(), retval.getSite(), sensorCount));

            // Read sensors
            List<Sensor> newList = new ArrayList<>();
            for (int i = 53; i < packetSize; i += 5) {
                Sensor sensor = parseSensor(payload, i);
                LOG.info(String.format(Locale.US, "...Sensor %s: r=%f,u=%s,s=0x%02X", sensor.getGasCode(), sensor.getGasReading(), sensor.getUom(), sensor.getStatus()));
                newList.add(sensor);
            }

            if (newList.size() > 0) {
                retval.setSensors(newList.toArray(new Sensor[0]));
            }

            return retval;
        }

        /**
         * Registration layout: bytes 0 to 2 as in a data packet, bytes 3 to 18 the ack id, 19 to
         * 34 the serial and 35 the sequence.
         */
        private Instrument parseRegistration(byte[] payload) {

            Instrument retval;
            int protocolVersion = (payload[0] >> 2); // Drop the lower 2 bits of the first byte

            if (protocolVersion > 1) {
                LOG.error("parseRegistration: Unsupported message version (" + protocolVersion + ") encountered.");
                return null;
            }

            retval = new Instrument();

            byte instType = payload[1];
            String instTypeString = "";

            switch (instType) {
                case 0x12: // "SC"
                    instTypeString = "SC";
                    break;
                case 0x13: // "VPRO"
                    instTypeString = "VPRO";
                    break;
                default:
                    instTypeString = String.valueOf(instType); // Unknown type: keep the raw value
            }

            retval.setEquipmentCode(instTypeString);

            final String serialNumber = parseAscii(payload, 19, 16).trim();
            retval.setSn(serialNumber);

            // The ack id is kept as hex so it can be stored on the Instrument and decoded back
            // into bytes by sendAck.
            String ackId = Utils.toHexString(Arrays.copyOfRange(payload, 3, 19));
            retval.setDeviceId(ackId);

            retval.setSequence(toUnsigned(payload[35]));

            LOG.info(
                    String.format(Locale.US, "v%d sn=\"%s\",ackId=%s,, seq=%d",
                            protocolVersion, retval.getSn(), retval.getDeviceId(), retval.getSequence()));

            return retval;
        }

        /**
         * Takes queued messages and processes them, one at a time, until the thread is interrupted.
         */
        @Override
        public void run() {

            LOG.info("run() invoked, " + Utils.getThreadInfo());

            while (true) {
                // take blocks without the wake lock so the device can sleep while idle; the flag
                // ensures finally releases only a lock this pass acquired.
                boolean wakelockHeld = false;
                try {
                    QueuedMessage msg = queue.take();
                    wakeLock.acquire();
                    wakelockHeld = true;

                    LOG.info("Parsing " + Utils.toHexString(msg.payload));

                    if(msg.isRegistration) {
                        processRegistrationMessage(msg);
                    } else {
                        processInstrumentMessage(msg);
                    }

                } catch (InterruptedException e) {
                    LOG.info("ABDataQueue.run interrupted, stopping.");
                    return;
                } catch (Exception e) {
                    LOG.error("Exception caught by ABDataQueue.run", e);
                } finally {
                    if (wakelockHeld) { wakeLock.release(); }
                }
            }
        }
    }

    /**
     * Runs every 10 seconds while in foreground. It leaves foreground when packets stop, shows or
     * hides the GPS and network notifications, and every sixth tick asks the location listener to
     * connect.
     */
    private class ForegroundRunnable implements Runnable {
        // This task runs every 10 seconds.

        private long iterationCount = 0;
        /**
         * Remembers the previous staleness so a location broadcast goes out only on the change
         * from fresh to stale.
         */
        private boolean wasOld = false;

        @Override
        public void run() {
            wakeLock.acquire();
            iterationCount++;
            try {
                // With noInstrumentDelay 300, a last packet 301 s ago gives 301000 > 300000, and
                // the service goes idle.
                final long idleness = System.currentTimeMillis() - getPacketTime();
                LOG.info("Fore iteration " + iterationCount + ", idleness = " + idleness);

                // If we have NOT received data from any instrument after [noInstrumentDelay] seconds,
                // go idle and stop location updates
                if (idleness > TimeUnit.SECONDS.toMillis(noInstrumentDelay)) {

                    LOG.info("IDLE!");

                    // Stop the ScheduledExecutorService that is executing this task
                    foregroundTask.cancel(false);

                    // Simulate the state of LiveService when it's first started
                    setInstrumentSerial(null);
                    updateLastLocation( null );
                    setLastError(null);

                    // Stop the foreground service completely
                    setForegroundMode(false);

                    // Clear any notifications that remained on the device
                    NotificationHelper.clearAllNotifications();

                    // Update listeners on the status and current location changes
                    broadcastStatus();
                    broadcastLocation();

                    return;
                }

                // The age of the current location
                long locAge = LocationUtils.getElapsedRealtimeMillis(getLastLocation());
                final boolean isOld = locAge > TimeUnit.SECONDS.toMillis(notificationDelay);

                LOG.debug(String.format(Locale.US,"locAge=%d, isOld=%b, wasOld=%b, notificationDelay=%d", locAge, isOld, wasOld, notificationDelay));

                if (wasOld != isOld) {
                    // Location goes from good to bad, or back
                    wasOld = isOld;
                    if (isOld) {
                        // Location goes from good to bad
                        broadcastLocation();
                    }
                }

                // Show a notification if the GPS signal is poor/lost
                NotificationHelper.setGpsNoCoverageNotification(isOld);

                // Show a notification if we've been failing to contact the iNet service for a certain time
                final boolean displayNetworkError;
                Pair<InetError, Long> lastErrorInterval = getLastErrorPair();
                // lastErrorTime is non-zero only during consecutive exception errors. With a 180 s
                // delay, a failure streak that began 200 s ago shows the network-error
                // notification.
                if (lastErrorInterval != null && lastErrorInterval.second > 0 && Utils.elapsedSecondsSinceMillis(lastErrorInterval.second) > notificationDelay) {
                    displayNetworkError = true;
                } else {
                    // Show error if the network is disconnected for longer than notificationDelay
                    Pair<Boolean, Long> pair = getNetworkConnectedState();
                    // Otherwise the notification shows only when the network has been down for
                    // longer than notificationDelay; being disconnected for a shorter time hides
                    // it.
                    displayNetworkError = !pair.first && (Utils.elapsedSecondsSinceMillis(pair.second) > notificationDelay);
                }
                NotificationHelper.setNetworkErrorNotification(displayNetworkError);

                // Re-Request location updates every 60 seconds
                if(iterationCount % 6 == 0) {
                    locationListener.connect();
                }

            } catch (Exception e) {
                LOG.error("ForegroundRunnable", e);
            } finally {
                wakeLock.release();
            }
        }
    }

    private void setForegroundMode(boolean enableForeground) {

        // Locked because both the ABRelay callback threads and the scheduler thread switch
        // foreground mode.
        synchronized (foregroundLock) {

            if (enableForeground) {

                if (foregroundNotification == null) {
                    LOG.info("startForeground");
                    foregroundNotification = buildForegroundNotification();
                    // Starts foreground with a fixed notification id; the listener and the
                    // scheduled task are created in the same step, so they exist exactly while in
                    // foreground.
                    startForeground(100, foregroundNotification);
                    if (locationListener == null) {
                        locationListener = new GpsLocationListener();
                        locationListener.connect();
                    } else {
                        LOG.error("setForeground(true) - liveLocationListener not null!");
                    }

                    if (scheduler == null) {
                        scheduler = Executors.newSingleThreadScheduledExecutor();
                    }

                    // The first tick comes 10 s after entering foreground and then every 10 s at a
                    // fixed rate.
                    foregroundTask = scheduler.scheduleAtFixedRate(new ForegroundRunnable(), 10L, 10L, TimeUnit.SECONDS);
                }
            }
            else
            {
                LOG.info("stopForeground");

                if (locationListener != null) {
                    locationListener.disconnect();
                    locationListener = null;
                } else {
                    LOG.error("setForeground(false) - liveLocationListener is null!");
                }

                if (scheduler != null) {
                    scheduler.shutdownNow();
                    scheduler = null;
                }

                if (foregroundNotification != null) {
                    // Remove the foreground status icon
                    stopForeground(true);
                    foregroundNotification = null;
                }
            }
        }
    }

    private Notification buildForegroundNotification() {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra(NOTIFICATION_ACTION, true);

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this request, so the new
        // extras are the ones delivered.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this);

        builder.setContentTitle(getString(R.string.app_name));
        builder.setTicker(getString(R.string.app_name) + " started.");
        builder.setContentText(getString( R.string.notification_touch_to_open ));
        builder.setSmallIcon(R.drawable.ic_status_inetnow);
        builder.setColor(notificationColor);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(Notification.PRIORITY_HIGH);
        // Ongoing means the user cannot swipe it away while the service is in foreground.
        builder.setOngoing(true);

        return builder.build();
    }

    // ==========================
    // Accessor Methods
    // ==========================

    private void setNetworkConnected(boolean value) {

        synchronized (stateLock) {

            LOG.info(String.format("setNetworkConnected: old=%b, new=%b", networkConnected, value));

            // Only update the changed time if the value actually changed
            if (networkConnected != value) {
                networkConnected = value;
                networkChangedTime = SystemClock.elapsedRealtime();
            }
        }
    }

    private void updateLastLocation(Location l) {
        synchronized (stateLock) {
            // A real stored location can be replaced by a new fix or reset to the null marker by
            // null. A null-marker location is replaced only by one LocationUtils does not treat as
            // the null marker.
            if (!LocationUtils.isNullLocation(lastLocation)) {
                // if the current location is NOT null, then update it to the new location value
                lastLocation = l == null ? LocationUtils.createNullLocation() : l;
            } else {
                // only update the current location to non-null values
                if (!LocationUtils.isNullLocation(l)) {
                    lastLocation = l;
                }
            }
        }
    }

    Pair<InetError, Long> getLastErrorPair() {
        synchronized (stateLock) {
            // Returns a snapshot pair taken under the lock so the error and its time stay
            // consistent; null when no error is recorded.
            return lastError == null ? null : new Pair<>(lastError, lastErrorTime);
        }
    }

    void setLastError(InetError error) {
        synchronized (stateLock) {

            // Keeps the start of an exception streak. A first exception at time T sets
            // lastErrorTime to T, later exceptions keep T, and a null or non-exception error
            // resets it to 0.
            if (error == null || error.getException() == null) {
                lastErrorTime = 0;
            } else if(error.getException() != null && lastErrorTime == 0) {
                lastErrorTime = error.getTimestamp();
            }

            lastError = error;
        }
    }

    String getInstrumentSerial() {
        synchronized (stateLock) {
            return instrumentSerial;
        }
    }

    void setInstrumentSerial(String value) {
        synchronized (stateLock) {
            // null and empty are both stored as the empty string, so readers never see null.
            instrumentSerial = TextUtils.isEmpty(value) ? "" : value;
        }
    }

    long getPacketTime() {
        synchronized (stateLock) {
            return packetTime;
        }
    }

    void setPacketTime(long packetTime, int utcOffsetMinutes) {
        synchronized (stateLock) {
            this.packetTime = packetTime;
        }
    }

    private boolean isNetworkConnected() {
        synchronized (stateLock) {
            return networkConnected;
        }
    }

    private Pair<Boolean, Long> getNetworkConnectedState() {
        synchronized (stateLock) {
            return new Pair<>(networkConnected, networkChangedTime);
        }
    }

    private Location getLastLocation() {
        synchronized (stateLock) {
            return lastLocation;
        }
    }

    private void setCredentials(final InetCredentials creds) {
        synchronized (credentialsLock) {
            credentials = creds;
        }
    }

    private InetCredentials getCredentialsCopy() {
        synchronized (credentialsLock) {
            // The clone is taken under the lock so the upload thread never sees a half-replaced
            // credentials object; credentials must already be set when the worker runs.
            return (InetCredentials)credentials.clone();
        }
    }

    private void markCredentialsInvalid(final InetCredentials creds) {
        synchronized (credentialsLock) {

            // Do not mark the credentials invalid unless the iNet
            // credentials request was for the authenticated user
            // (same credentials stored in RAM)

            if( TextUtils.equals(this.credentials.getUserId(), creds.getUserId()) &&
                TextUtils.equals(this.credentials.getPassword(), creds.getPassword()) &&
                !this.credentials.isCredentialsInvalid()) {

                this.credentials.setCredentialsInvalid(true);
                AppSettings settings = new AppSettings();
                settings.setCredentialsInvalid(true);
            }
        }
    }

    // This is run after obtaining or refreshing an access token from iNet
    private void updateCredentials(final InetCredentials creds) {
        synchronized (credentialsLock) {

            // Only for the same UserId and Password
            if( TextUtils.equals(this.credentials.getUserId(), creds.getUserId()) &&
                TextUtils.equals(this.credentials.getPassword(), creds.getPassword())) {
                this.credentials.setAccessToken(creds.getAccessToken());
            }
        }
    }

    private void broadcastStatus() {

        Intent result = new Intent(Instrument.actionLast);

        // stateLock is reentrant, so the nested getters inside this block take it again without
        // blocking, and all fields come from one snapshot.
        synchronized (stateLock) {

            result.putExtra(Instrument.extraSn, getInstrumentSerial());
            result.putExtra(TIMESTAMP_EXTRA, getPacketTime());

            Pair<InetError, Long> pair = getLastErrorPair();

            if (pair != null) {
                InetError error = pair.first;

                if (error.getException() != null) {
                    result.putExtra(ERROR_IS_EXCEPTION_EXTRA, true);
                }

                result.putExtra(ERROR_EXTRA, error.getClass().getSimpleName());
                result.putExtra(ERROR_STRING_EXTRA, getLastErrorPair().first.describe(App.getContext()));

                // Add specifics to the Intent if it's an HTTP error
                if (error instanceof AuthenticationError) {
                    AuthenticationError authError = (AuthenticationError) error;
                    result.putExtra(ERROR_CODE_EXTRA, authError.getError());
                    result.putExtra(ERROR_DESCRIPTION_EXTRA, authError.getErrorDescription());
                } else if (error instanceof ApiError) {
                    ApiError apiError = (ApiError) error;
                    result.putExtra(ERROR_CODE_EXTRA, apiError.getStatusCode());
                    result.putExtra(ERROR_DESCRIPTION_EXTRA, apiError.getReason());
                }
            }
        }

        sendBroadcast(result);
    }

    private void broadcastLocation() {
        synchronized (stateLock) {
            Intent result = new Intent(LOCATION_ACTION);
            // The copy constructor sends a separate Location object rather than the stored one.
            result.putExtra(LOCATION_EXTRA, new Location(lastLocation)); // use copy-constructor
            sendBroadcast(result);
        }
    }

    private void checkConnectivity(String methodName) {

        if (connectivityManager == null) {
            LOG.error(methodName + ": connectivityManager is null");
            setNetworkConnected(false);
        }

        // A null active network, as in airplane mode, is treated as disconnected; otherwise
        // isConnected decides.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        LOG.info(methodName + ": " + netInfo);

        if (netInfo != null) {
            setNetworkConnected(netInfo.isConnected());
        } else {
            setNetworkConnected(false);
        }
    }
}
