/*
 * Checks BLE support, scans for devices with a time limit and connects a GATT client that
 * subscribes to notifications on one characteristic. init must run first, because it sets the
 * adapter that pairing checks, device lookup and scanning use. registerNetworkMonitor stores the
 * searcher, schedules a stop after TIMEOUT_DEFAULT and starts the scan. Each advertisement is
 * parsed for service UUIDs and forwarded to the searcher. connect opens a GATT whose callback
 * stops the scan, cancels the timeout and tells the listener once connected, then discovers
 * services and enables notifications. The listener is only the default one set in the constructor,
 * which returns false.
 */
package com.torterex.wsdk.domain.camera.connection;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.torterex.common.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleReconnectHelper {

    public static final String TAG = BleReconnectHelper.class.getSimpleName();
    /**
     * Milliseconds, passed to Handler.postDelayed as the scan time limit.
     */
    private static final long TIMEOUT_DEFAULT = 5000;


    /**
     * onLeScanReceived gets every scan result together with its parsed UUIDs. onLeScanStopped runs
     * on each stopScanning call, whether from the timeout, an explicit unregister or a connection.
     */
    public interface NetworkSearcher {
        public void onLeScanReceived(BluetoothDevice device, int rssi, List<UUID> uuids, byte[] scanRecord);
        void onLeScanStopped();
    }

    public interface ConnectionListener {
        boolean onConnect(boolean success);
    }

    private static final UUID SERVICE_AP = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_ENABLED = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    private NetworkSearcher mNetworkSearcher;
    /**
     * Static, so it is shared by all instances and bound to the Looper of the thread that loads
     * the class. removeCallbacksAndMessages(null) on it also cancels timeouts posted by other
     * instances.
     */
    private final static Handler mHandler = new Handler();
    /**
     * The descriptor written with ENABLE_NOTIFICATION_VALUE to turn on notifications, and the one
     * whose write is logged in onDescriptorWrite.
     */
    private static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context mContext;
    private ConnectionListener mConnectionListener;
    private BluetoothGatt mBluetoothGatt;

    public BleReconnectHelper(Context context){
        mContext = context;
        // The default listener ignores the outcome, so onConnect calls from the timeout never meet
        // a null listener.
        mConnectionListener = new ConnectionListener() {
            @Override
            public boolean onConnect(boolean success) {
                return false;
            }
        };
    }

    /**
     * Checks run in order: feature, then manager, then adapter. On any failure false is returned,
     * and the adapter is left null or as it was.
     */
    public boolean init() {
        boolean value = true;
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "BLE not supported");
            value = false;
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager == null){
                Log.d(TAG, "no bluetooth manager");
                value = false;
            } else {
                mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    Log.d(TAG, "no bluetooth adapter");
                    value = false;
                }
            }
        }
        return value;
    }

    /**
     * Throws until init has set an adapter. When the adapter is disabled, getDevice returns null,
     * so the result is false rather than an error.
     */
    public boolean isDevicePaired(String deviceAddress){
        if(mBluetoothAdapter == null) {
            throw new IllegalStateException("Adapter is null, can't determine device state.  Call 'init' before using.");
        }

        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        BluetoothDevice cameraDevice = getDevice(deviceAddress);
        return cameraDevice != null && devices.contains(cameraDevice);
    }

    public BluetoothDevice getDevice(String deviceAddress){
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        return (isEnabled()? mBluetoothAdapter.getRemoteDevice(deviceAddress) : null);
    }

    public boolean isEnabled(){
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Starts a BLE scan reporting results to the given searcher. The scan is stopped after a timeout.
     *
     * @param networkSearcher listener interface
     * @param uuids filter for what to scan for
     */
    public void registerNetworkMonitor(NetworkSearcher networkSearcher, UUID... uuids) {
        mNetworkSearcher = networkSearcher;
        // The timeout is posted before the scan starts. On expiry it stops scanning and reports
        // failure; onConnection or unregisterNetworkMonitor cancels it first if either runs in
        // time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanning();
                mConnectionListener.onConnect(false);
            }
        }, TIMEOUT_DEFAULT);
        Log.d(TAG, "start scan");
        startScanning(uuids);
    }

    public void unregisterNetworkMonitor() {
        stopScanning();
        // Removes every pending callback on the shared handler, including the scan timeout.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void connect(BluetoothDevice device) {
        if (mBluetoothGatt != null) {
            // Any earlier client is closed first, so this helper holds at most one GATT.
            mBluetoothGatt.close();
        }
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Perform BLE scanning, filtered by the given service UUIDs if any are given
     */
    private void startScanning(UUID[] uuids) {
        // With UUIDs the adapter reports only devices advertising those services; an empty array
        // scans unfiltered.
        if (uuids != null && uuids.length > 0) {
            mBluetoothAdapter.startLeScan(uuids, mLeScanCallback);
        } else {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    private void stopScanning(){
        Log.d(TAG, "stop scanning");
        if(mBluetoothAdapter != null){
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if(mNetworkSearcher != null){
            mNetworkSearcher.onLeScanStopped();
        }
    }

    Runnable scan = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "ble start scan...");
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mHandler.postDelayed(this, 2000l);
        }
    };



    /**
     * Runs from the GATT callback when the link comes up, so a connection ends the scan and
     * cancels the timeout before reporting success.
     */
    private void onConnection(){
        stopScanning();
        mHandler.removeCallbacksAndMessages(null);
        Log.d(TAG, "connected to camera, exiting ");
        if(mConnectionListener != null) {
            mConnectionListener.onConnect(true);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "gatt callback - status: " + status + ", new state: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery is requested only after the listener has been told of the connection.
                onConnection();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The field is cleared only if it still refers to this client, so a newer GATT
                // opened by connect is not lost when an older one reports disconnection.
                gatt.close();
                if (mBluetoothGatt == gatt) {
                    mBluetoothGatt = null;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "service discovered: " + gatt.toString());
            final BluetoothGattService apService = gatt.getService(SERVICE_AP);
            if(apService != null) {
                final BluetoothGattCharacteristic apEnabled = apService.getCharacteristic(CHARACTERISTIC_ENABLED);
                if(apEnabled != null){
                    int properties = apEnabled.getProperties();
                    // Both the local setCharacteristicNotification call and the descriptor write
                    // are needed before the remote side sends notifications, and they happen only
                    // if the characteristic declares NOTIFY.
                    if((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        boolean result = gatt.setCharacteristicNotification(apEnabled, true);
                        Log.d(TAG, "enable AP enabled notifications: " + result);
                        final BluetoothGattDescriptor descriptor = apEnabled.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "on descriptor write");
            if(descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG)){
                // Logs only the first byte of the written descriptor value.
                Log.d(TAG, "on descriptor write: " + descriptor.getValue()[0]);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "characteristic changed: " + characteristic.getUuid().toString());
            if(CHARACTERISTIC_ENABLED.equals(characteristic.getUuid())) {
                int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                int format;
                // Format is chosen from bit 0 of the value's flag byte; the value is
                // read from offset 1. With UINT8, bytes 00 48 give 72.
                if ((flag & 0x01) != 0) {
                    format = BluetoothGattCharacteristic.FORMAT_UINT16;
                    Log.d(TAG, "Heart rate format UINT16.");
                } else {
                    format = BluetoothGattCharacteristic.FORMAT_UINT8;
                    Log.d(TAG, "Heart rate format UINT8.");
                }
                // getIntValue reads little-endian, so with flag 01 the bytes 48 01 at offsets 1
                // and 2 give 0x0148, which is 328.
                final int heartRate = characteristic.getIntValue(format, 1);
                Log.d(TAG, String.format("Received heart rate: %d", heartRate));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "characteristic read: " + characteristic.getUuid().toString());
        }
    };






    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback(){
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            // Each result goes to the searcher from the most recent registerNetworkMonitor call.
            List<UUID> uuids = parseUUIDs(scanRecord);
            mNetworkSearcher.onLeScanReceived(device, rssi, uuids, scanRecord);
        }
    };


    /**
     * Walks the advertising record as a sequence of structures: a length byte, a type byte, then
     * len minus 1 data bytes. The length counts the type byte. For example, 03 03 34 12 gives len
     * 3, type 3 and uuid16 0x1234, which becomes 00001234-0000-1000-8000-00805f9b34fb.
     */
    private List<UUID> parseUUIDs(final byte[] advData) {
        List<UUID> uuids = new ArrayList<UUID>();

        int offset = 0;
        // Parsing stops at a zero length or at a length that runs past the end of the array, which
        // covers zero padding at the end of a record.
        while (offset < (advData.length - 2)) {
            int len = advData[offset++] & 0xFF;
            if (len == 0 || len > advData.length - offset)
                break;

            // The type byte is not masked, so types above 0x7F become negative and take the
            // default branch.
            int type = advData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (len > 1 && offset + 1 < advData.length) {
                        int uuid16 = advData[offset++] & 0xFF;
                        // 16-bit UUIDs are little-endian: the low byte comes first.
                        uuid16 += ((advData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        try {
                            // Wrap the advData bytes into a ByteBuffer to make it easier to do little
                            // endian conversion.
                            ByteBuffer buffer = ByteBuffer.wrap(advData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);

                            // First 8 bytes: the low 64 bits of the little-endian UUID.
                            long leastSignificantBits = buffer.getLong();

                            // Next 8 bytes: the high 64 bits of the little-endian UUID.
                            long mostSignificantBits = buffer.getLong();

                            uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
                        } catch(IndexOutOfBoundsException e) {
                            Log.e(TAG, e.toString());
                            continue;
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;

                default:
                    // Skips the data bytes only, since the type byte was already consumed and is
                    // counted in len.
                    offset += (len - 1);
                    break;
            }
        }

        return uuids;
    }
}
