/*
 * Test fixture that plays the parts of Android, the iNet server and an instrument. Before each
 * test it resets the instrument store and installs a key store. It stores sign-in settings, pumps
 * the main looper, and starts ABRelay so app code can bind to it. It also drives the relay's GATT
 * server as a remote device would: it reads characteristics, writes single or chunked values, and
 * builds the sealed 128-byte frames from reading and registration payloads.
 */
package com.zalsavia.inetnowsync;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pritevan.ablibrary.ABRelay;
import com.pritevan.ablibrary.RelayAccess;
import com.zalsavia.inetnowsync.inet.InetCredentials;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreStandIn;
import standin.InetStandInServer;

/**
 * The host side of the tests: what Android, the iNet service and an instrument do.
 */
final class Host {
    /**
     * storeCredentials always signs in as USER and takes the password as a parameter.
     */
    static final String USER = "alice";
    static final String PASSWORD = "s3cret";

    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each test is a new process: the store's helper, which holds the first context it saw, is
     * made again for this test's application.
     */
    static void newProcess() throws Exception {
        // The open database is closed first, so the old helper is not left holding it once the
        // field is cleared.
        InstrumentStore.closeDatabase();
        // Reflection reaches the static helper field; setting it to null lets initialize make a
        // new helper from this test's application.
        java.lang.reflect.Field helper = InstrumentStore.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        InstrumentStore.initialize();
    }

    /** The device's key store and the iNet service, with one user. */
    static InetStandInServer startInet() throws Exception {
        newProcess();
        // Order matters: first the store reset, then the key store, then a server that knows the
        // app's client id and secret plus one user.
        AndroidKeyStoreStandIn.install();
        InetStandInServer server = new InetStandInServer(InetCredentials.CLIENT_ID, InetCredentials.CLIENT_SECRET);
        server.addUser(USER, PASSWORD);
        return server;
    }

    /** What a sign-in leaves behind. */
    static void storeCredentials(String url, String password) throws Exception {
        // Writes the same settings a sign-in would: EULA accepted, USER, the given password and
        // the server URL.
        AppSettings settings = new AppSettings();
        settings.setEulaAccepted(true);
        settings.setUserId(USER);
        settings.setPassword(password);
        settings.setInetUrl(url);
    }

    /** The last broadcast the app sent with this action, or null. */
    static Intent lastBroadcast(String action) {
        // Scans every broadcast sent so far and keeps the last match, so earlier broadcasts with
        // the same action are passed over.
        Intent last = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                last = sent;
            }
        }
        return last;
    }

    static void idle() {
        // Runs the tasks that are currently due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // The deadline is on the wall clock. The condition is checked after each pump, and the 20
        // ms sleep gives other threads time between checks. For example, 10000 ms allows at most
        // about 500 rounds.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The phone's Bluetooth LE as ABRelay needs it. */
    static void bluetoothLe() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
    }

    /** Creates ABRelay and hands its binder to whoever binds it, as Android does. */
    static ABRelay startRelay() {
        bluetoothLe();
        ABRelay relay = Robolectric.buildService(ABRelay.class).create().get();
        // Registers the relay's binder for its component, so bindService from app code gets this
        // relay rather than a new one.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ABRelay.class), relay.onBind(new Intent(app(), ABRelay.class)));
        return relay;
    }

    /** An instrument talking to ABRelay's GATT server. */
    static final class Instrument {
        private final BluetoothGattServer gatt;
        private final BluetoothGattServerCallback callback;
        /**
         * One fixed remote device for every request, so the relay sees all reads and writes come
         * from the same peer.
         */
        private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        /**
         * Incremented before each request, so request ids run 1, 2, 3 and so on.
         */
        private int requestId;

        Instrument(ABRelay relay) {
            gatt = RelayAccess.gattServer(relay);
            callback = shadowOf(gatt).getGattServerCallback();
        }

        private BluetoothGattCharacteristic characteristic(String uuid) {
            return gatt.getService(UUID.fromString("4c52e542-f72c-4269-80a0-980e55275813"))
                    .getCharacteristic(UUID.fromString(uuid));
        }

        byte[] read(String uuid) {
            return read(uuid, 0);
        }

        byte[] read(String uuid, int offset) {
            // The callback answers through the GATT server, whose shadow records every response;
            // the newest recorded response is this read's answer.
            callback.onCharacteristicReadRequest(device, ++requestId, offset, characteristic(uuid));
            List<byte[]> responses = shadowOf(gatt).getResponses();
            return responses.get(responses.size() - 1);
        }

        void write(byte[] value) {
            // A plain write that is not prepared, asks for no response and uses offset 0, so the
            // whole value goes in one request.
            callback.onCharacteristicWriteRequest(device, ++requestId,
                    characteristic(ABRelay.writeCharacteristicUuid), false, false, 0, value);
        }

        /** A long write at the default MTU: prepared writes of 18 bytes, then the execute. */
        int writeInChunks(byte[] value) {
            // Each chunk is a prepared write at its own offset that asks for a response. 18 bytes
            // is the 23-byte default ATT MTU less the 5-byte prepare-write header. A 128-byte
            // frame goes as seven chunks of 18 bytes and one of 2.
            for (int offset = 0; offset < value.length; offset += 18) {
                callback.onCharacteristicWriteRequest(device, ++requestId, characteristic(ABRelay.writeCharacteristicUuid),
                        true, true, offset, java.util.Arrays.copyOfRange(value, offset, Math.min(value.length, offset + 18)));
            }
            // Counts only the responses that the execute itself produced, not the per-chunk ones.
            int before = shadowOf(gatt).getResponses().size();
            callback.onExecuteWrite(device, ++requestId, true);
            return shadowOf(gatt).getResponses().size() - before;
        }

        /** Reads a fresh nonce and writes the payload sealed with it. */
        byte[] send(byte[] payload) throws Exception {
            // The nonce is read first because the seal must carry the nonce the relay has just
            // issued.
            byte[] nonce = read(ABRelay.nonceCharacteristicUuid);
            byte[] sealed = seal(nonce, payload);
            write(sealed);
            return sealed;
        }
    }

    /**
     * The 128 bytes an instrument writes: nonce, the 88-byte payload, padding and the CBC-MAC of
     * the first 112 bytes, all AES-CBC encrypted with ABRelay's keys.
     */
    static byte[] seal(byte[] nonce, byte[] payload) throws Exception {
        return seal(nonce, payload, 0);
    }

    /** As above, with macError xor-ed into the MAC's first byte. */
    static byte[] seal(byte[] nonce, byte[] payload, int macError) throws Exception {
        // Layout: nonce in bytes 0 to 15, payload in 16 to 103, zeros in 104 to 111, MAC in 112 to
        // 127. The nonce needs at least 16 bytes and the payload at least 88, or arraycopy throws.
        byte[] plain = new byte[128];
        System.arraycopy(nonce, 0, plain, 0, 16);
        System.arraycopy(payload, 0, plain, 16, 88);
        // CBC over the first 112 bytes (seven blocks); its last output block, bytes 96 to 111, is
        // the MAC.
        byte[] chain = aes(Cipher.ENCRYPT_MODE, plain, 112);
        System.arraycopy(chain, 96, plain, 112, 16);
        // macError 0 leaves the MAC unchanged; any nonzero value below 256 makes the MAC wrong.
        plain[112] ^= macError;
        // The second pass encrypts all eight blocks, MAC included, with the same key and IV as the
        // first.
        return aes(Cipher.ENCRYPT_MODE, plain, 128);
    }

    private static byte[] aes(int mode, byte[] data, int length) throws Exception {
        // NoPadding requires a length that is a multiple of 16, which both 112 and 128 are.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data, 0, length);
    }

    private static void ascii(byte[] buf, int offset, String text) {
        // There is no length check. Text longer than its field runs into the next field, and text
        // running past the end of buf throws.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, buf, offset, bytes.length);
    }

    /**
     * An instrument reading (LiveService.parseInstrument): sensors are {gas id, status, alarm code,
     * decimals, reading}.
     */
    static byte[] reading(String sn, int status, String user, String site, int[]... sensors) {
        // Layout: serial number in bytes 3 to 18, user in 21 to 36, site in 37 to 52, and from
        // byte 53 one 5-byte record per sensor. The 88 bytes hold at most seven records; an eighth
        // throws.
        byte[] p = new byte[88];
        p[1] = 0x12;
        // The offset just past the last sensor record. Example: two sensors give 53 + 10 = 63.
        p[2] = (byte) (53 + 5 * sensors.length);
        ascii(p, 3, sn);
        p[19] = 7;
        p[20] = (byte) status;
        ascii(p, 21, user);
        ascii(p, 37, site);
        for (int i = 0; i < sensors.length; i++) {
            int at = 53 + 5 * i;
            p[at] = (byte) sensors[i][0];
            p[at + 1] = (byte) sensors[i][1];
            // Alarm code goes in the high nibble and decimals in the low nibble, so both must fit
            // in 4 bits. Example: alarm 2 and decimals 1 give 0x21.
            p[at + 2] = (byte) (sensors[i][2] << 4 | sensors[i][3]);
            // The reading is stored as a big-endian 16-bit value. Example: 1234 becomes 0x04 then
            // 0xD2, and values above 65535 lose their high bits.
            p[at + 3] = (byte) (sensors[i][4] >> 8);
            p[at + 4] = (byte) sensors[i][4];
        }
        return p;
    }

    /** A registration (LiveService.parseRegistration), two-way: flag bit 0 set. */
    static byte[] registration(String sn, byte[] ackId) {
        byte[] p = new byte[88];
        p[0] = 1;
        p[1] = 0x13;
        p[2] = 3;
        // ackId must have at least 16 bytes. It fills bytes 3 to 18, and the serial number follows
        // in 19 to 34.
        System.arraycopy(ackId, 0, p, 3, 16);
        ascii(p, 19, sn);
        p[35] = 4;
        return p;
    }
}
