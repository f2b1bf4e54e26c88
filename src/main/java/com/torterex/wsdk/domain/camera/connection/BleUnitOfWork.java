/*
 * Describes one batch of BLE GATT work for a single device: the services it touches, the
 * characteristics to read, write (with the bytes to write) or watch for change notifications, and
 * the descriptors to write, each paired with a callback. A unit is assembled through Builder,
 * whose collections become unmodifiable views when build() runs. The nested command classes wrap
 * single GATT operations under string keys so they can run through SynchronousWorker, with
 * BleSynchronousCommand binding a BleCommand to a BluetoothGatt. Characteristic callbacks return
 * the next BleUnitOfWork, so handling one response can chain further work.
 */
package com.torterex.wsdk.domain.camera.connection;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.torterex.wsdk.domain.camera.connection.ble.BleDescriptors;
import com.torterex.wsdk.domain.camera.connection.ble.IBleCharacteristic;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleUnitOfWork {

    /**
     * Reuses BleCommandManager's log tag, so entries from these commands and from that manager
     * share one log filter.
     */
    public static final String TAG = BleCommandManager.TAG;

    /**
     * Handles a read, write or change response for a characteristic; a non-null return lets the
     * handler chain more GATT work.
     */
    public interface CharCallback {
        /**
         * @return the next unit of work to be processed
         */
        BleUnitOfWork onCharacterResponse(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

    /**
     * Receives the result of a descriptor write; unlike CharCallback it returns nothing, so it
     * cannot chain a further unit.
     */
    public interface DescriptorCallback {
        void onDescriptorResponse(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }


    private final BluetoothDevice mDevice;

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Null unless Builder.setHandler was called; the builder does not require one.
     */
    private final Handler mHandler;


    /**
     * Filled only by the characteristic add methods; addDescriptorWrite does not add its service
     * here.
     */
    private final Set<UUID> mServices;

    public Set<UUID> getServices() {
        return mServices;
    }

    public Map<UUID, CharCallback> getReadCallbacksForChar() {
        return mReadCallbacksForChar;
    }

    /**
     * Keyed by characteristic UUID alone, so the same characteristic UUID under two services maps
     * to a single entry.
     */
    private final Map<UUID, CharCallback> mReadCallbacksForChar;

    public Map<UUID, WriteCharCallback> getWriteCallbacksForChar() {
        return mWriteCallbacksForChar;
    }

    /**
     * Each entry carries the bytes to write together with the response callback.
     */
    private final Map<UUID, WriteCharCallback> mWriteCallbacksForChar;

    public Map<UUID, CharCallback> getChangeCallbacksForChar() {
        return mChangeCallbacksForChar;
    }

    private final Map<UUID, CharCallback> mChangeCallbacksForChar;

    public Map<UUID, Map<UUID, Map<UUID, WriteDescriptorCallback>>> getWriteCallbacksForDescriptors() {
        return mWriteCallbacksForDescriptors;
    }

    /**
     * Nested as service UUID, then characteristic UUID, then descriptor UUID, then the write
     * callback with its value. Only the outer map is wrapped as unmodifiable; the inner maps
     * created by the builder stay mutable.
     */
    private final Map<UUID, Map<UUID, Map<UUID, WriteDescriptorCallback>>> mWriteCallbacksForDescriptors;

    /**
     * The unmodifiable wrappers are views over the builder's collections, not copies, so anything
     * added to the builder after build() also appears in this unit.
     */
    private BleUnitOfWork(Builder builder) {
        mDevice = builder.device;
        mHandler = builder.handler;
        mServices = Collections.unmodifiableSet(builder.services);
        mWriteCallbacksForChar = Collections.unmodifiableMap(builder.writeCallbacksForChar);
        mReadCallbacksForChar = Collections.unmodifiableMap(builder.readCallbacksForChar);
        mChangeCallbacksForChar = Collections.unmodifiableMap(builder.changeCallbacksForChar);
        mWriteCallbacksForDescriptors = Collections.unmodifiableMap(builder.writeCallbacksForDescriptor);
    }


    /**
     * Each add method returns the builder for chaining; a later add for the same characteristic or
     * descriptor UUID replaces the earlier callback in that map.
     */
    public static class Builder {
        private final BluetoothDevice device;
        private final Set<UUID> services;
        private Handler handler;
        private final HashMap<UUID, CharCallback> readCallbacksForChar;
        private final HashMap<UUID, WriteCharCallback> writeCallbacksForChar;
        private final HashMap<UUID, CharCallback> changeCallbacksForChar;
        private final Map<UUID, Map<UUID, Map<UUID, WriteDescriptorCallback>>> writeCallbacksForDescriptor;


        public Builder(BluetoothDevice device) {
            services = new HashSet<>();
            readCallbacksForChar = new HashMap<>();
            writeCallbacksForChar = new HashMap<>();
            changeCallbacksForChar = new HashMap<>();
            writeCallbacksForDescriptor = new HashMap<>();
            this.device = device;
        }

        public Builder addCharWrite(BleServices service, IBleCharacteristic characteristic,
                                    byte[] value,
                                    CharCallback callback) {
            services.add(service.getUuid());
            // The bytes and the callback are paired in one WriteCharCallback, so the value to
            // write travels with its response handler.
            writeCallbacksForChar.put(characteristic.getUuid(), new WriteCharCallback(value, callback));
            return this;
        }

        public Builder addCharRead(BleServices service, IBleCharacteristic characteristic,
                                   CharCallback callback) {
            services.add(service.getUuid());
            readCallbacksForChar.put(characteristic.getUuid(), callback);
            return this;
        }

        public Builder addCharChangedNotification(BleServices service,
                                                  IBleCharacteristic characteristic,
                                                  CharCallback callback) {
            services.add(service.getUuid());
            changeCallbacksForChar.put(characteristic.getUuid(), callback);
            return this;
        }

        public Builder addDescriptorWrite(BleServices service, IBleCharacteristic characteristic,
                                          BleDescriptors descriptor,
                                          byte[] valueToWrite,
                                          DescriptorCallback callback) {
            // Creates the service and characteristic levels on first use, so several descriptors
            // of one characteristic collect in the same inner map.
            if (!writeCallbacksForDescriptor.containsKey(service.getUuid())) {
                writeCallbacksForDescriptor.put(service.getUuid(), new HashMap<>());
            }

            if (!writeCallbacksForDescriptor.get(service.getUuid()).containsKey
                    (characteristic.getUuid()))
            {
                writeCallbacksForDescriptor.get(service.getUuid()).put(characteristic.getUuid(), new HashMap<>());
            }
            writeCallbacksForDescriptor.get(service.getUuid()).get(characteristic.getUuid())
                    .put(descriptor.getUuid(), new WriteDescriptorCallback(valueToWrite, callback));
            return this;
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }


        public BleUnitOfWork build() {
            return new BleUnitOfWork(this);
        }
    }

    /**
     * Abstraction for OS commands.
     * These commands can be wrapped for synchronous execution.
     */
    abstract static class BleCommand {
        /**
         * Built by each subclass from the operation type and UUID, so a read and a write of the
         * same characteristic get different keys.
         */
        private final String mKey;

        public BleCommand(String key) {
            this.mKey = key;
        }


        public String getKey() {
            return mKey;
        }

        /**
         * Only starts the GATT operation; the result arrives later through the gatt callback, not
         * as a return value.
         */
        public abstract void execute(BluetoothGatt gatt);
    }


    static class ReadCharCommand extends BleCommand {

        private final BluetoothGattCharacteristic mCharacteristic;

        public ReadCharCommand(BluetoothGattCharacteristic characteristic) {
            super(toKey(characteristic));
            mCharacteristic = characteristic;
        }

        /**
         * Gives "READ_" + name + "_" + UUID; getCharacteristicName falls back to the UUID string,
         * so an unknown characteristic yields "READ_<uuid>_<uuid>".
         */
        public static String toKey(BluetoothGattCharacteristic characteristic) {
            return "READ_" + BleUtil.getCharacteristicName(characteristic.getUuid()) + "_" + characteristic.getUuid()
                    .toString();
        }

        @Override
        public void execute(BluetoothGatt gatt) {
            Log.d(TAG, "request read: " + BleUtil.getCharacteristicName(mCharacteristic.getUuid()));
            gatt.readCharacteristic(mCharacteristic);
        }
    }


    static class WriteCharCommand extends BleCommand {

        private final BluetoothGattCharacteristic mCharacteristic;
        private final byte[] mValueToWrite;

        public WriteCharCommand(BluetoothGattCharacteristic characteristic,
                                byte[] valueToWrite) {
            super(toKey(characteristic));
            mCharacteristic = characteristic;
            mValueToWrite = valueToWrite;
        }

        public static String toKey(BluetoothGattCharacteristic characteristic) {
            return "WRITE_" + BleUtil.getCharacteristicName(characteristic.getUuid()) + "_" + characteristic.getUuid()
                    .toString();
        }

        @Override
        public void execute(BluetoothGatt gatt) {
            // setValue stores the bytes on the characteristic object that writeCharacteristic then
            // sends, so it has to come first.
            mCharacteristic.setValue(mValueToWrite);
            Log.d(TAG, "request write: " + BleUtil.getCharacteristicName(mCharacteristic.getUuid()) +
                    ", uuid: " + mCharacteristic.getUuid().toString());

            // If the stack refuses to start the write, this is logged and execute returns.
            if (!gatt.writeCharacteristic(mCharacteristic)) {
                Log.e(TAG, "write not started: " + BleUtil.getCharacteristicName(mCharacteristic.getUuid()));
            }
        }

    }


    /**
     * Unlike the characteristic commands, it captures its BluetoothGatt at construction and
     * extends SynchronousCommand directly.
     */
    static class WriteDescriptorCommand extends SynchronousWorker.SynchronousCommand {
        private final BluetoothGatt mGatt;
        private final BluetoothGattDescriptor mDescriptor;
        private final byte[] mValueToWrite;

        public WriteDescriptorCommand(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      byte[] valueToWrite) {
            super(toKey(descriptor));

            this.mGatt = gatt;
            mDescriptor = descriptor;
            mValueToWrite = valueToWrite;
        }

        public static String toKey(BluetoothGattDescriptor descriptor) {
            // Carries only the descriptor UUID and shares the "WRITE_" prefix with characteristic
            // writes, so equal descriptor UUIDs on different characteristics produce the same key.
            return "WRITE_" + descriptor.getUuid().toString();
        }

        @Override
        public void execute() {
            // The value is stored on the descriptor object before writeDescriptor, which sends
            // what the object holds.
            mDescriptor.setValue(mValueToWrite);
            Log.d(TAG, "request write descriptor: " + BleUtil.getCharacteristicName(mDescriptor
                    .getUuid()));
            mGatt.writeDescriptor(mDescriptor);
        }
    }

    /**
     * Adapts a BleCommand to SynchronousWorker by binding it to a gatt and reusing the command's
     * own key.
     */
    static class BleSynchronousCommand extends SynchronousWorker.SynchronousCommand {
        private final BleCommand mCommand;
        private final BluetoothGatt mGatt;

        public BleSynchronousCommand(BluetoothGatt gatt, BleCommand command) {
            super(command.getKey());
            mCommand = command;
            mGatt = gatt;

        }

        @Override
        public void execute() {
            mCommand.execute(mGatt);
        }
    }


    /**
     * Holds the bytes for a characteristic write next to an optional delegate, exposing the bytes
     * through getValueToWrite.
     */
    public static class WriteCharCallback
            implements BleUnitOfWork.CharCallback {

        public byte[] getValueToWrite() {
            return mValueToWrite;
        }

        private final byte[] mValueToWrite;

        private final BleUnitOfWork.CharCallback mCallback;

        public WriteCharCallback(byte[] valueToWrite, BleUnitOfWork.CharCallback callback) {
            mValueToWrite = valueToWrite;
            mCallback = callback;
        }

        @Override
        public BleUnitOfWork onCharacterResponse(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // With no delegate the result is null, meaning no follow-up unit.
            if (mCallback != null) {
                return mCallback.onCharacterResponse(gatt, characteristic, status);
            }
            return null;
        }

    }



    /**
     * Descriptor counterpart of WriteCharCallback; with a null delegate the response is ignored.
     */
    public static class WriteDescriptorCallback
            implements BleUnitOfWork.DescriptorCallback {

        public byte[] getValueToWrite() {
            return mValueToWrite;
        }

        private final byte[] mValueToWrite;

        private final BleUnitOfWork.DescriptorCallback mCallback;

        public WriteDescriptorCallback(byte[] valueToWrite, DescriptorCallback callback) {
            mValueToWrite = valueToWrite;
            mCallback = callback;
        }

        @Override
        public void onDescriptorResponse(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mCallback != null) {
                mCallback.onDescriptorResponse(gatt, descriptor, status);
            }
        }
    }

}
