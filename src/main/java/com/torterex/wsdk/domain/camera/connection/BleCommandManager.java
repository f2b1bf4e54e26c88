/*
 * Keeps one shared GATT connection and runs the BLE work described by BleUnitOfWork objects
 * through a SynchronousWorker. connect opens the link. When services are discovered, a new worker
 * is built, and addToWorker fills it with read, write and descriptor-write commands for the
 * characteristics that exist on the device. addToWorker also merges the unit's callbacks into the
 * four UUID-keyed maps. Each GATT completion event hands the resulting characteristic to the
 * worker under the key its command uses, then runs any registered callback. A read or write
 * callback may return more work, which is queued and the worker started again. disconnect clears
 * every map and stops the worker.
 */
package com.torterex.wsdk.domain.camera.connection;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torterex.common.GPCommon;
import com.torterex.wsdk.domain.camera.connection.ble.GoProAPChars;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleCommandManager {
    public static final String TAG = BleCommandManager.class.getSimpleName();
    public static final int GATT_ERROR = 133;
    public static final int GATT_AUTH_FAIL = 137;

    /**
     * Created eagerly, so every caller shares the same GATT, worker and callback maps.
     */
    private static final BleCommandManager INSTANCE = new BleCommandManager();
    /**
     * Set only by connect. addWork does nothing while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Replaced on each service discovery. The GATT callbacks use it without a null check, so they
     * rely on onServicesDiscovered having created it first.
     */
    private SynchronousWorker<BluetoothGattCharacteristic> mBleWorker;
    /**
     * Keyed by characteristic UUID and merged from every unit of work added. putAll lets a later
     * unit replace an earlier callback for the same UUID.
     */
    private final Map<UUID, BleUnitOfWork.CharCallback> mChangeCallbacksForChar = new ConcurrentHashMap<>();
    private final Map<UUID, BleUnitOfWork.CharCallback> mReadCallbacksForChar = new ConcurrentHashMap<>();
    private final Map<UUID, BleUnitOfWork.WriteCharCallback> mWriteCallbacksForChar = new ConcurrentHashMap<>();
    /**
     * Nested as service UUID, then characteristic UUID, then descriptor UUID. putAll merges only
     * at the service level, so a second unit naming the same service replaces that service's whole
     * inner map.
     */
    private final Map<UUID, Map<UUID, Map<UUID, BleUnitOfWork.WriteDescriptorCallback>>> mWriteCallbacksForDescriptors = new ConcurrentHashMap<>();

    private BleCommandManager() {}

    public static BleCommandManager getInstance() {
        return INSTANCE;
    }

    public interface Callback {
        BleUnitOfWork onServicesDiscovered(Collection<BluetoothGattService> services);
    }

    public interface CommandFactory {
        Collection<SynchronousWorker.SynchronousCommand> createCommands(BluetoothGatt gatt, BluetoothGattService service);
    }

    /**
     * workToDo is captured by the anonymous callback. It stays the source of the Handler and the
     * initial commands for every event on this connection, including events after later addWork
     * calls.
     */
    public void connect(final Context context, final BleUnitOfWork workToDo) {
        final BluetoothDevice device = workToDo.getDevice();
        mBluetoothGatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "ble - state connected: " + device.getName());
                    // The boolean only says whether discovery was requested; the services
                    // themselves arrive in onServicesDiscovered.
                    boolean result = gatt.discoverServices();
                    Log.d(TAG, "service discovered started: " + result);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(TAG, "ble - state disconnected: " + device.getName());
                    // Only change callbacks are dropped on a link loss; read, write and descriptor
                    // callbacks stay until disconnect() is called.
                    mChangeCallbacksForChar.clear();
                }
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                Log.d(TAG, "services discovered: \n" + GPCommon.join(gatt.getServices(), new GPCommon.IPrintDelegate<BluetoothGattService>() {
                    @Override
                    public String print(BluetoothGattService obj) {
                        return BleUtil.getServiceName(obj.getUuid());
                    }
                }, ", \n"));
                // The old worker is stopped before the field is overwritten, since nothing else
                // keeps a reference to it.
                if(mBleWorker != null){
                    mBleWorker.stop();
                }

                mBleWorker = new SynchronousWorker<>();
                // The worker is started only when at least one command matched a discovered
                // service; otherwise it stays idle until addWork or a callback adds something.
                if(addToWorker(gatt, workToDo)){
                    mBleWorker.start();
                }
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                // The read value goes to the worker first, then to any read callback, whose
                // returned work is queued by handleCharCallback.
                mBleWorker.offer(BleUnitOfWork.ReadCharCommand.toKey(characteristic), characteristic);
                Log.d(TAG, "read characteristic: " + BleUtil.getCharacteristicName(characteristic.getUuid()) + ", uuid: " + characteristic.getUuid().toString());
                if(mReadCallbacksForChar.containsKey(characteristic.getUuid())){
                    handleCharCallback(gatt, characteristic, status, mReadCallbacksForChar.get(characteristic.getUuid()), workToDo);
                }
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                mBleWorker.offer(BleUnitOfWork.ReadCharCommand.toKey(characteristic), characteristic);
                // Only the first byte is read, as unsigned, for the log; value bytes 05 01 log 5.
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Log.d(TAG, "received indication: " + BleUtil.getCharacteristicName(characteristic.getUuid()) + ", value: " + value);
                // Change callbacks always get status 0 because this event carries none. Their
                // return value is dropped, so unlike read and write callbacks a notification never
                // queues more work.
                if(mChangeCallbacksForChar.containsKey(characteristic.getUuid())){
                    final BleUnitOfWork.CharCallback callback = mChangeCallbacksForChar.get(characteristic.getUuid());
                    // With a Handler the callback runs on that Handler's thread; otherwise it runs
                    // on the thread that delivered the GATT event.
                    if(workToDo.getHandler() != null){
                        workToDo.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCharacterResponse(gatt, characteristic, 0);
                            }
                        });
                    } else{
                        callback.onCharacterResponse(gatt, characteristic, 0);
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                mBleWorker.offer(BleUnitOfWork.WriteCharCommand.toKey(characteristic), characteristic);
                Log.d(TAG, "write characteristic: " + BleUtil.getCharacteristicName(characteristic.getUuid()));
                if(mWriteCallbacksForChar.containsKey(characteristic.getUuid())){
                    // A WriteCharCallback is passed where a CharCallback is expected, so it must
                    // be a subtype of CharCallback.
                    handleCharCallback(gatt, characteristic, status, mWriteCallbacksForChar.get(characteristic.getUuid()), workToDo);
                }
            }

            // Whatever descriptor was written, this hands over the GoPro AP State characteristic
            // when the device has it.
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Log.d(TAG, "descriptor write completed");
                // releases the pending descriptor command, handing it the GoPro AP state characteristic,
                // or the descriptor's own characteristic when that is absent
                BluetoothGattService apService = gatt.getService(BleServices.GoProAP.getUuid());
                // Both lookups tolerate a device without this service or characteristic and fall
                // back to null.
                BluetoothGattCharacteristic stateChar = apService != null ? apService.getCharacteristic(GoProAPChars.State.getUuid()) : null;
                mBleWorker.offer(BleUnitOfWork.WriteDescriptorCommand.toKey(descriptor), stateChar != null ? stateChar : descriptor.getCharacteristic());
            }
        });
    }

    /**
     * The callback's return value is treated as a follow-up unit of work. A null return adds
     * nothing because addToWorker returns false, and the worker is started only when commands were
     * actually queued.
     */
    private void handleCharCallback(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status, final BleUnitOfWork.CharCallback callback, final BleUnitOfWork workToDo) {
        if(workToDo.getHandler() != null) {
            workToDo.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(addToWorker(gatt, callback.onCharacterResponse(gatt, characteristic, status))){
                        mBleWorker.start();
                        Log.d(TAG, "added work from callback");
                    }
                }
            });
        } else {
            if (addToWorker(gatt, callback.onCharacterResponse(gatt, characteristic, status))) {
                mBleWorker.start();
                Log.d(TAG, "added work from callback");
            }
        }

    }

    public void disconnect(){
        if(mBluetoothGatt != null){
            mBluetoothGatt.close();
            mBluetoothGatt.disconnect();
        }
        mChangeCallbacksForChar.clear();
        mReadCallbacksForChar.clear();
        mWriteCallbacksForChar.clear();
        mWriteCallbacksForDescriptors.clear();
        if(mBleWorker != null){
            mBleWorker.stop();
        }
    }

    public void addWork(BleUnitOfWork work){
        if(mBluetoothGatt != null && addToWorker(mBluetoothGatt, work)){
            mBleWorker.start();
        }
    }

    /**
     * Callbacks are merged before any command is built, so they stay registered even when nothing
     * is queued. For example, with services {A}, read callbacks {c1, c2}, and service A holding
     * only c1, exactly one read command is added and the method returns true.
     */
    private boolean addToWorker(BluetoothGatt gatt, BleUnitOfWork workToDo){
        if(workToDo == null){
            return false;
        }
        mChangeCallbacksForChar.putAll(workToDo.getChangeCallbacksForChar());
        mReadCallbacksForChar.putAll(workToDo.getReadCallbacksForChar());
        mWriteCallbacksForChar.putAll(workToDo.getWriteCallbacksForChar());
        mWriteCallbacksForDescriptors.putAll(workToDo.getWriteCallbacksForDescriptors());

        boolean added = false;
        // Before discovery has finished this collection may be empty, in which case only callbacks
        // are merged.
        final Collection<BluetoothGattService> currentServices = gatt.getServices();
        final Map<UUID, Map<UUID, Map<UUID, BleUnitOfWork.WriteDescriptorCallback>>> descriptors = workToDo.getWriteCallbacksForDescriptors();
        for(BluetoothGattService service : currentServices){
            // Read and write commands are built only for services the unit of work lists. Within a
            // service, reads are queued before writes, and writes before descriptor writes.
            if(workToDo.getServices().contains(service.getUuid())) {
                for (UUID charUuid : workToDo.getReadCallbacksForChar().keySet()) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
                    if (characteristic != null) {
                        BleUnitOfWork.ReadCharCommand readCommand = new BleUnitOfWork.ReadCharCommand(characteristic);
                        mBleWorker.addCommand(new BleUnitOfWork.BleSynchronousCommand(gatt, readCommand));
                        added = true;
                    }
                }
                for (UUID charUuid : workToDo.getWriteCallbacksForChar().keySet()) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
                    if (characteristic != null) {
                        BleUnitOfWork.WriteCharCallback callback = workToDo.getWriteCallbacksForChar().get(charUuid);
                        // Each write uses the value its callback supplies at queue time.
                        BleUnitOfWork.WriteCharCommand writeCommand = new BleUnitOfWork.WriteCharCommand(characteristic, callback.getValueToWrite());
                        mBleWorker.addCommand(new BleUnitOfWork.BleSynchronousCommand(gatt, writeCommand));
                        added = true;
                    }
                }
            }
            // Descriptor writes are gated by the descriptor map's own service keys, not by
            // getServices().
            if (descriptors.containsKey(service.getUuid())) {
                for (UUID charUuid : descriptors.get(service.getUuid()).keySet()) {
                    BluetoothGattCharacteristic foundChar = service.getCharacteristic(charUuid);
                    if (foundChar != null) {
                        for(UUID descriptorUuid : descriptors.get(service.getUuid()).get(charUuid).keySet()) {
                            BluetoothGattDescriptor foundDescriptor = foundChar.getDescriptor(descriptorUuid);
                            if (foundDescriptor != null) {
                                BleUnitOfWork.WriteDescriptorCallback callback = descriptors.get(service.getUuid()).get(charUuid).get(descriptorUuid);
                                BleUnitOfWork.WriteDescriptorCommand command = new BleUnitOfWork.WriteDescriptorCommand(gatt, foundDescriptor, callback.getValueToWrite());
                                // Queued directly rather than wrapped in BleSynchronousCommand,
                                // because this command already holds the gatt.
                                mBleWorker.addCommand(command);
                                added = true;
                            }
                        }
                    }
                }
            }
        }
        return added;
    }
}
