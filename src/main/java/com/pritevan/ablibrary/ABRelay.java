/*
 * Runs a Bluetooth LE GATT server with one advertised relay service that accepts AES-encrypted
 * 128-byte payloads from nearby clients. A client reads a fresh nonce, writes a ciphertext that
 * embeds it, and the server callback decrypts it, checks the nonce's age and a CBC-MAC tag, then
 * passes bytes 16 to 104 to the plain or two-way write callback chosen by a flag bit. Bound
 * clients set callbacks, packet times and the two-way response through Messenger messages. The
 * message handler and the GATT callbacks share these fields. initBluetooth must succeed before
 * setWriteCallback and startAdvertising have any effect.
 */
package com.pritevan.ablibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ABRelay extends Service {
    /**
     * Characteristic UUIDs of the relay service. setWriteCallback and the read and write handlers
     * parse them again on every call, so any reassignment takes effect at the next call.
     */
    public static String timingCharacteristicUuid = "ec43c990-7be6-4d03-858f-045b7f64f8c9";
    public static String nonceCharacteristicUuid = "53351e11-f9e4-49e8-bec2-c5caf938d116";
    public static String writeCharacteristicUuid = "8b4ce84c-86e0-476a-a978-106c4638e387";
    public static String responseCharacteristicUuid = "d77d1f02-af92-40aa-ac82-c7b794fcddaa";

    private static final String logTag = ABRelay.class.getSimpleName();

    /**
     * Called from onConnectionStateChange, and only when the reported status is GATT_SUCCESS.
     */
    public interface ConnectionCallback {
        public void onConnectionStateChanged(BluetoothDevice device, int newState);
    }
    /**
     * Receives the 88 bytes at offsets 16 to 104 of a payload that decrypted and verified, so byte
     * 0 of the array is the flags byte.
     */
    public interface WriteCallback {
        public void onPayloadReceived(byte[] data);
    }

    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    BluetoothLeAdvertiser advertiser;

    AdvertiseSettings.Builder advertiseSettingsBuilder;
    AdvertiseData.Builder advertiseDataBuilder;

    BluetoothGattServer gattServer;

    ConnectionCallback connectionCallback;
    WriteCallback writeCallback;
    WriteCallback twoWayWriteCallback;

    /**
     * Keys are ByteBuffer wrappers because ByteBuffer equality and hashing compare content, while
     * byte[] keys would compare by identity. generateNonce adds entries, purgeExpiredNonces drops
     * them after 60 seconds, and verifyPayload drops one on success.
     */
    private HashMap<ByteBuffer, Long> nonceTimestamps = new HashMap<>();
    /**
     * Per-device reassembly buffers for long writes. Prepared write requests fill them, and
     * onExecuteWrite consumes them.
     */
    private Map<BluetoothDevice, byte[]> preparedWrites = new ConcurrentHashMap<>();
    private Random random = new SecureRandom();
    /**
     * Epoch milliseconds set by message 3. Zero means unset and is reported as 0xFFFF by the
     * timing characteristic.
     */
    private long secondPacketTime = 0;
    private long firstPacketTime = 0;
    /**
     * Bytes served by the response characteristic. They stay 128 zero bytes until message 5
     * replaces the array.
     */
    byte[] responseData = new byte[128];

    /**
     * onBind returns this messenger's binder, so every message a bound client sends is handled by
     * RelayHandler.
     */
    final Messenger messenger = new Messenger(new RelayHandler());

    class RelayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.d(logTag, "Received any message.");
            // Message codes: 1 sets the write callback, 2 the connection callback, 3 the two
            // packet times, 4 the two-way callback and 5 the response bytes. msg.obj is cast to
            // the type each code expects.
            switch (msg.what) {
                case 1:
                    Log.d(logTag, "Received MSG_SET_WRITE_CALLBACK message.");
                    setWriteCallback((WriteCallback)msg.obj);
                    // setWriteCallback stops advertising while it rebuilds the service, so
                    // advertising has to be started again here.
                    startAdvertising();
                    break;
                case 2:
                    Log.d(logTag, "Received MSG_SET_CONNECTION_CALLBACK message.");
                    setConnectionCallback((ConnectionCallback)msg.obj);
                    break;
                case 5:
                    Log.d(logTag, "Received MSG_SET_TWO_WAY_CLOUD_RESPONSE message.");
                    responseData = (byte[])msg.obj;
                    break;
                case 4:
                    Log.d(logTag, "Received MSG_SET_TWO_WAY_WRITE_CALLBACK message.");
                    twoWayWriteCallback = (WriteCallback)msg.obj;
                    break;
                case 3:
                    Log.d(logTag, "Received MSG_SET_PACKET_TIMES message.");
                    // Element 0 is the first packet time and element 1 the second. A list with
                    // fewer than two elements throws IndexOutOfBoundsException.
                    firstPacketTime = ((ArrayList<Long>)msg.obj).get(0);
                    secondPacketTime = ((ArrayList<Long>)msg.obj).get(1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    /**
     * Rebuilds the GATT server after Bluetooth is switched back on. All other adapter states are
     * ignored.
     */
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //When bluetooth is turned on again, reinitialize the gatt server and restart advertising
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        Log.d(logTag, "Received Bluetooth ACTION_STATE_CHANGED, STATE_ON broadcast.");
                        // Closing and nulling gattServer makes initBluetooth open a new server.
                        // The other cached objects are not null, so they are kept.
                        if (gattServer != null) {
                            gattServer.close();
                        }
                        gattServer = null;
                        initBluetooth(context);
                        //Reset callbacks and advertised service
                        if (writeCallback != null) {
                            // Both branches pass on the current callback. The call re-registers
                            // the relay service on the new server without changing who is
                            // notified.
                            setWriteCallback(writeCallback);
                        }
                        else {
                            setWriteCallback(null);
                        }
                        // setWriteCallback cleared advertiser through stopAdvertising, so
                        // startAdvertising fetches a new advertiser from the adapter.
                        startAdvertising();
                        break;
                }
            }
        }
    };


    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate() called.");
        // The receiver is registered before initialisation, so a later STATE_ON can still recover
        // if Bluetooth is off or fails now.
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateChangeReceiver, stateFilter);

        // The return code is ignored. If the server could not be opened, gattServer stays null and
        // the next call returns early.
        initBluetooth(this);
        setWriteCallback(null);

        startAdvertising();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "Stopping ABRelay service.");
        unregisterReceiver(stateChangeReceiver);
        releaseBluetooth();
    }
    /**
     * Stops advertising before closing the server, then drops the cached builders, adapter and
     * manager so that a later initBluetooth would create them again.
     */
    private void releaseBluetooth() {
        if (advertiser != null) {
            stopAdvertising();
        }
        if (gattServer != null) {
            gattServer.close();
        }
        gattServer = null;
        if (advertiseDataBuilder != null) {
            advertiseDataBuilder = null;
        }
        if (advertiseSettingsBuilder != null) {
            advertiseSettingsBuilder = null;
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter = null;
        }
        if (bluetoothManager != null) {
            bluetoothManager = null;
        }
    }

    /**
     * Fills each null field in turn and returns 0, or a negative code at the first failed step: -1
     * no manager, -2 no BLE feature, -3 no multiple advertisement support, -4 server not opened.
     * Fields set before an early return stay set, and fields after it stay null.
     */
    private int initBluetooth(Context context) {
        // Initializes Bluetooth adapter.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return -1;
            }
            else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return -2;
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
                return -3;
            }
        }

        if (advertiseSettingsBuilder == null) {
            advertiseSettingsBuilder = new AdvertiseSettings.Builder();
            // Low-latency, connectable, high-power advertising. A timeout of 0 keeps it running
            // until stopAdvertising is called.
            advertiseSettingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            advertiseSettingsBuilder.setConnectable(true);
            advertiseSettingsBuilder.setTimeout(0);
            advertiseSettingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        }
        if (advertiseDataBuilder == null) {
            advertiseDataBuilder = new AdvertiseData.Builder();
            // The advertised UUID is the same one setWriteCallback registers as the GATT service,
            // so scanners that filter on it find this server.
            advertiseDataBuilder.addServiceUuid(ParcelUuid.fromString("4c52e542-f72c-4269-80a0-980e55275813"));
        }

        if (gattServer == null) {
            // Every read, write, execute and connection event for this server is delivered to
            // gattServerCallback.
            gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
            if (gattServer == null) {
                return -4;
            }
        }

        return 0;
    }

    private void setConnectionCallback(ConnectionCallback callback) {
        connectionCallback = callback;
    }

    /**
     * Stores the callback, then rebuilds the relay service with four characteristics. Advertising
     * is stopped first, and any service already registered under the same UUID is removed so the
     * server never holds two. The characteristics hold no values: onCharacteristicReadRequest
     * answers every read. The method does not restart advertising, so its callers do.
     */
    private void setWriteCallback(WriteCallback callback) {
        writeCallback = callback;
        if (gattServer == null) {
            return;
        }
        stopAdvertising();

        // Replace any previously registered relay service
        BluetoothGattService service = gattServer.getService(UUID.fromString("4c52e542-f72c-4269-80a0-980e55275813"));
        if (service != null) {
            gattServer.removeService(service);
        }

        // Nonce, timing and response are read-only, and the write characteristic is write-only,
        // which matches how the GATT callbacks handle each UUID.
        BluetoothGattCharacteristic nonceChar = new BluetoothGattCharacteristic(UUID.fromString(nonceCharacteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(UUID.fromString(writeCharacteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        BluetoothGattCharacteristic timingChar = new BluetoothGattCharacteristic(UUID.fromString(timingCharacteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattCharacteristic responseChar = new BluetoothGattCharacteristic(UUID.fromString(responseCharacteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattService newService = new BluetoothGattService(UUID.fromString("4c52e542-f72c-4269-80a0-980e55275813"), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        Log.d(logTag, "newService: " + newService.toString());
        Log.d(logTag, "mGattServer: " + gattServer.toString());
        newService.addCharacteristic(timingChar);
        newService.addCharacteristic(nonceChar);
        newService.addCharacteristic(writeChar);
        newService.addCharacteristic(responseChar);

        // addService completes asynchronously, and the result is reported to onServiceAdded.
        gattServer.addService(newService);
    }

    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Log.d(logTag, "onStartFailure to advertise, error code: " + String.valueOf(errorCode));
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(logTag, "onStartSuccess to advertise");
        }
    };

    /**
     * Needs initBluetooth to have set the adapter and both builders. advertiser is fetched lazily
     * because stopAdvertising nulls it.
     */
    private void startAdvertising() {
        if (bluetoothAdapter == null) {
            Log.d(logTag, "Can't start advertise, no BluetoothAdapter.");
            return;
        }
        if (advertiser == null) {
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        }
        if (advertiser == null) {
            Log.d(logTag, "Can't start advertise, no BluetoothLeAdvertiser.");
            return;
        }
        AdvertiseSettings settings = advertiseSettingsBuilder.build();
        AdvertiseData data = advertiseDataBuilder.build();
        advertiser.startAdvertising(settings, data, advertiseCallback);
    }

    /**
     * The same advertiseCallback instance that started advertising identifies the advertising to
     * stop.
     */
    private void stopAdvertising() {
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        advertiser = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Handles every request to the relay service. Its synchronized methods lock this callback
     * object, so nonce issue and verification cannot touch nonceTimestamps at the same time.
     */
    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {

        // Placeholder keys; replace with the provisioned 16-byte AES keys.
        private byte[] decryptionKey = new byte[16];
        // Both keys are 16 bytes, so SecretKeySpec with "AES" gives AES-128. decryptionKey
        // decrypts whole payloads and verificationKey computes the tag.
        private byte[] verificationKey = new byte[16];

        // Decrypted layout: bytes 0 to 16 are the nonce, 16 to 104 are the delivered data
        // (starting with the flags byte), and 112 to 128 are the tag. Bytes 104 to 112 are covered
        // by the tag but never delivered. The checks run in order: length, then nonce, then tag.
        private synchronized boolean verifyPayload(byte[] decryptedPayload) throws Exception {
            if (decryptedPayload.length != 128) {
                return false; //Invalid
            }
            byte[] nonce = Arrays.copyOfRange(decryptedPayload, 0, 16);
            if (!isNonceValid(nonce)) {
                return false;
            }

            byte[] verificationHash = Arrays.copyOfRange(decryptedPayload, 112, 128);

            // The last cipher block of the first 112 bytes acts as a CBC-MAC
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec key = new SecretKeySpec(verificationKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            // The 112 input bytes are exactly 7 AES blocks (112 / 16). In CBC each block chains
            // all earlier ones, so the last ciphertext block at 96 to 112 depends on the whole
            // prefix.
            byte[] encrypted = cipher.doFinal(decryptedPayload, 0, 112);
            byte[] expectedHash = Arrays.copyOfRange(encrypted, 96, 112);
            // MessageDigest.isEqual compares the full arrays, so the time taken does not depend on
            // where the first mismatch falls.
            if (!MessageDigest.isEqual(expectedHash, verificationHash)) {
                return false;
            }
            // Each nonce is accepted for a single payload only
            nonceTimestamps.remove(ByteBuffer.wrap(nonce));
            return true;
        }

        // Purges expired entries first, then accepts only a nonce that is still recorded and at
        // most 60000 ms old. For example, a nonce issued at t=0 passes at 59.9 s and is rejected
        // at 60.1 s.
        private boolean isNonceValid(byte[] nonce) {
            //If nonce was not a valid nonce that we returned, or if nonce timestamp was not acceptable for the nonce duration
            purgeExpiredNonces();
            if (nonceTimestamps.get(ByteBuffer.wrap(nonce)) == null
                    || Calendar.getInstance().getTimeInMillis() - nonceTimestamps.get(ByteBuffer.wrap(nonce)) > 60000L) {
                return false;
            }

            return true;
        }

        // NoPadding returns output the same length as the input, and doFinal throws when the
        // length is not a multiple of 16. The caller catches that, and verifyPayload rejects any
        // result that is not 128 bytes.
        private byte[] decryptPayload(byte[] encryptedPayload) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec key = new SecretKeySpec(decryptionKey, "AES");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16])); //Initialize vector with 0
            byte[] decrypted = cipher.doFinal(encryptedPayload);
            return decrypted;
        }

        // Every read of the nonce characteristic calls this, so each read issues a new
        // SecureRandom nonce. All unexpired nonces stay valid at once.
        private synchronized byte[] generateNonce(int count) {
            byte[] nonce = new byte[count];
            random.nextBytes(nonce);
            nonceTimestamps.put(ByteBuffer.wrap(nonce), Calendar.getInstance().getTimeInMillis());
            return nonce;
        }

        // Removes entries issued more than 60000 ms ago. Removal goes through the iterator, which
        // avoids a ConcurrentModificationException while walking the map.
        private void purgeExpiredNonces() {
            long earliestNonceTime = Calendar.getInstance().getTimeInMillis() - 60000L;
            Iterator it = nonceTimestamps.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<ByteBuffer, Long> nonce = (Map.Entry)it.next();
                if (nonce.getValue() < earliestNonceTime) {
                    it.remove();
                }
            }
        }

        // payload[16] is sign-extended to int, but masking with 1 tests bit 0 the same way for
        // negative bytes.
        private boolean isTwoWayPayload(byte[] payload) {
            int flags = payload[16];

            if ((flags & 1) == 1) {
                //Its two way
                return true;
            }
            return false;
        }

        // Dispatches on characteristic UUID. Each known characteristic gets a GATT_SUCCESS
        // response, while unknown ones only reach the superclass handler.
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(UUID.fromString(nonceCharacteristicUuid))) {
                super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                // A new nonce is generated for every read request, whatever the offset.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, generateNonce(16));
            }
            else if (characteristic.getUuid().equals(UUID.fromString(timingCharacteristicUuid))) {
                //Send number of seconds elapsed, or 0xFFFF when no packet time is set

                long currentTime = Calendar.getInstance().getTimeInMillis();
                // Whole seconds since each packet time. For example, 90500 ms elapsed gives 90,
                // and an unset time gives -1.
                long firstSeconds = firstPacketTime == 0 ? -1 : (currentTime - firstPacketTime) / 1000;
                long secondSeconds = secondPacketTime == 0 ? -1 : (currentTime - secondPacketTime) / 1000;

                // The low 16 bits of each value, low byte first. 300 s gives 0x2C 0x01 and -1
                // gives 0xFF 0xFF. Values of 65536 or more wrap, so 70000 becomes 4464.
                byte[] timingBytes = new byte[]{(byte)(firstSeconds), (byte)(firstSeconds >> 8), (byte)(secondSeconds), (byte)(secondSeconds >> 8)};

                super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, timingBytes);
            }
            else if (characteristic.getUuid().equals(UUID.fromString(responseCharacteristicUuid))) {
                super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                // Returns the bytes from offset to the end, so a client reading in pieces
                // continues where it stopped. For example, offset 22 on 128 bytes returns 106
                // bytes.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(responseData, offset, responseData.length));
            }
            else {
                super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Log.d(logTag, "Payload Received.");
            Log.d(logTag, "data length = "+value.length);

            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            if (responseNeeded) {
                Log.d(logTag, "Sending response to write request.");
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value); //Echo the value back to acknowledge the write.
            }
            if (characteristic.getUuid().equals(UUID.fromString(writeCharacteristicUuid))) {
                if (preparedWrite) {
                    //Keep the chunk at its offset until the client executes the write
                    byte[] prepared = preparedWrites.containsKey(device) ? preparedWrites.get(device) : new byte[0];
                    // Grows the buffer to cover the highest byte written so far. For example,
                    // chunks of 18 bytes at offsets 0 and 18 give a 36-byte buffer, and an
                    // overlapping chunk overwrites earlier bytes.
                    prepared = Arrays.copyOf(prepared, Math.max(prepared.length, offset + value.length));
                    System.arraycopy(value, 0, prepared, offset, value.length);
                    preparedWrites.put(device, prepared);
                    return;
                }
                //Decrypt and verify the payload before handing it to a callback
                try {
                    // Decrypt and verification errors are caught below, logged and dropped without
                    // notifying any callback.
                    byte[] decryptedPayload = decryptPayload(value);
                    if (verifyPayload(decryptedPayload)) {
                        if (!isTwoWayPayload(decryptedPayload)) {
                            if (writeCallback != null) {
                                Log.d(logTag, "Calling callback to display value and post to network.");
                                // Hands over bytes 16 to 104, which is 88 bytes with the flags
                                // byte first. The nonce and the tag are not passed on.
                                writeCallback.onPayloadReceived(Arrays.copyOfRange(decryptedPayload, 16, 104));
                            } else {
                                Log.d(logTag, "No write callback defined!");
                            }
                        } else {
                            if (twoWayWriteCallback != null) {
                                Log.d(logTag, "Calling two-way callback to display value and post to network.");
                                twoWayWriteCallback.onPayloadReceived(Arrays.copyOfRange(decryptedPayload, 16, 104));
                            } else {
                                Log.d(logTag, "No two-way write callback defined!");
                            }
                        }
                    } else {
                        Log.d(logTag, "Payload is invalid Note 4.");
                    }
                }
                catch (Exception e) {
                    Log.d(logTag, "Failed to decrypt payload.");
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Non-success statuses are not forwarded to the connection callback.
            if (connectionCallback != null && status == BluetoothGatt.GATT_SUCCESS) {
                connectionCallback.onConnectionStateChanged(device, newState);
            }
            super.onConnectionStateChange(device, status, newState);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            Log.d(logTag, "Our gatt server descriptor was read.");
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Log.d(logTag, "Our gatt server descriptor was written.");
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            Log.d(logTag, "Our gatt server on execute write.");
            super.onExecuteWrite(device, requestId, execute);
            byte[] prepared = preparedWrites.remove(device);
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            if (execute && prepared != null) {
                onCharacteristicWriteRequest(device, requestId, gattServer.getService(UUID.fromString("4c52e542-f72c-4269-80a0-980e55275813"))
                        .getCharacteristic(UUID.fromString(writeCharacteristicUuid)), false, false, 0, prepared);
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            Log.d(logTag, "onNotificationSent");
            super.onNotificationSent(device, status);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
        }
    };
}
