/*
 * Shows decoded camera telemetry as text: GPS time, position, speed and altitude, temperature,
 * accelerometer, magnetometer and gyroscope readings. setTelemetryHolder must be called first.
 * After that, a CameraVersion change registers TELEMETRY_LISTENER with the holder, and onStop
 * removes it by setting the listener to null. The listener processes at most one buffer per 500
 * ms. It walks the buffer record by record, taking each record's type from the high nibble of its
 * first byte, and decodes payloads with a big-endian or little-endian reader that share one buffer
 * position. It keeps the latest text for each sensor in its own builder and posts the combined
 * text to the shared Handler.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.telemetry.ColumbusConstants;
import com.torterex.wsdk.domain.camera.telemetry.ColumbusParser;
import com.torterex.wsdk.domain.camera.telemetry.Latitude;
import com.torterex.wsdk.domain.camera.telemetry.Longitude;
import com.torterex.wsdk.domain.contract.IModelObserver;
import com.torterex.wsdk.domain.streaming.MediaBuffer;
import com.torterex.wsdk.domain.streaming.contract.IHasTelemetrySink;
import com.torterex.wsdk.domain.streaming.contract.IMediaBufferListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.EnumSet;

public class TelemetryView extends TextView implements IModelObserver<CameraFields> {

    public static final String TAG = TelemetryView.class.getSimpleName();

    private static final boolean WRITE_TO_FILE = false;

    private IHasTelemetrySink mTelemetryHolder;

    /**
     * Handler() binds to the looper of the thread that initializes the class; every setText from
     * the telemetry listener goes through it.
     */
    private static final Handler mHandler = new Handler();

    public TelemetryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TelemetryView(Context context) {
        super(context);
    }

    public void onStart() {
        // Placeholder text, shown until the first parsed buffer replaces it.
        setText("GPS...");
    }

    public void onStop() {
        // Setting a null listener stops the holder from delivering buffers to this view.
        if (mTelemetryHolder != null) {
            mTelemetryHolder.setTelemetryListener(null);
        }
    }

    @Override
    public void onDataChanged(final EnumSet<CameraFields> modifiedFields) {
        // Registration is posted so it runs on this view's thread. A repeated CameraVersion change
        // registers the same listener instance again.
        if (modifiedFields.contains(CameraFields.CameraVersion)) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Once the camera version is known, start receiving telemetry.
                    if (mTelemetryHolder != null) {
                        mTelemetryHolder.setTelemetryListener(TELEMETRY_LISTENER);
                    }
                }
            });
        }
    }

    public void setTelemetryHolder(IHasTelemetrySink telemetryHolder) {
        mTelemetryHolder = telemetryHolder;
    }

    /**
     * Reads unsigned 1-, 2- and 4-byte integers from the buffer given to setBuffer, advancing its
     * position. ByteBuffer.get throws BufferUnderflowException when no bytes remain, and that
     * exception propagates to the caller.
     */
    interface Unpack {
        void setBuffer(ByteBuffer buffer);

        int get1();

        int get2();

        long get4();
    }

    class UnpackLe implements Unpack {
        private ByteBuffer mBuffer;

        @Override
        public void setBuffer(ByteBuffer buffer) {
            mBuffer = buffer;
        }

        @Override
        public int get1() {
            // Masking with 0xFF returns 0..255 instead of a sign-extended negative byte.
            return mBuffer.get() & 0xFF;
        }

        @Override
        public int get2() {
            byte b0 = mBuffer.get();
            byte b1 = mBuffer.get();
            // Little-endian: the first byte is the low one. Bytes 0x34, 0x12 give 0x1234 = 4660.
            return ((b1&0xff)<<8)|(b0&0xff);
        }

        @Override
        public long get4() {
            byte b0 = mBuffer.get();
            byte b1 = mBuffer.get();
            byte b2 = mBuffer.get();
            byte b3 = mBuffer.get();
            // Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678. The value is assembled as an int and
            // then widened to long.
            return ((b3&0xff)<<24)|((b2&0xff)<<16)|((b1&0xff)<<8)|(b0&0xff);
        }
    }

    class UnpackBe implements Unpack {
        private ByteBuffer mBuffer;

        @Override
        public void setBuffer(ByteBuffer buffer) {
            mBuffer = buffer;
        }

        @Override
        public int get1() {
            return mBuffer.get() & 0xFF;
        }

        @Override
        public int get2() {
            byte b0 = mBuffer.get();
            byte b1 = mBuffer.get();
            // Big-endian: the first byte is the high one. Bytes 0x12, 0x34 give 0x1234.
            return ((b0&0xff)<<8)|(b1&0xff);
        }

        @Override
        public long get4() {
            byte b0 = mBuffer.get();
            byte b1 = mBuffer.get();
            byte b2 = mBuffer.get();
            byte b3 = mBuffer.get();
            // Bytes 0x12, 0x34, 0x56, 0x78 give 0x12345678.
            return ((b0&0xff)<<24)|((b1&0xff)<<16)|((b2&0xff)<<8)|(b3&0xff);
        }
    }


    private final IMediaBufferListener TELEMETRY_LISTENER = new IMediaBufferListener() {
        private static final String SYMBOL_DEGREE = "\u00b0";

        private StringBuilder mStringBuilder = new StringBuilder();
        private StringBuilder mStringBuilderAcc = new StringBuilder();
        private StringBuilder mStringBuilderMag = new StringBuilder();
        private StringBuilder mStringBuilderGyr = new StringBuilder();
        private StringBuilder mStringBuilderGps = new StringBuilder();
        private StringBuilder mStringBuilderTemp = new StringBuilder();
        // Starts at creation time, so buffers arriving within 500 ms of the listener's creation
        // are dropped.
        private long mLastUpdate = System.currentTimeMillis();

        private Xyz mXyz = new Xyz();

        // A scratch holder reused for every three-axis record, so parsing allocates nothing per
        // record.
        class Xyz { public int x; public int y; public int z; public void clear() { x=0;y=0;z=0;} }

        void extractXyz(Unpack u, Xyz xyz) {
            try {
                // Clearing first means that any component not reached before an underflow stays 0,
                // and the caller still formats it. The underflow only happens once position has
                // reached the limit, so the outer loop then ends.
                xyz.clear();
                xyz.x = u.get2();
                xyz.y = u.get2();
                xyz.z = u.get2();
            } catch (BufferUnderflowException e) {
                Log.w(TAG, "BufferUnderflowException");
            }
        }


        // Both readers are pointed at the same ByteBuffer in onBufferReady, so reads through
        // either one advance a single shared position.
        private Unpack mUnpackLe = new UnpackLe();
        private Unpack mUnpackBe = new UnpackBe();

        private FileOutputStream mOut;
        private FileChannel mOutChannel;

        // Fixed sensitivities used for every register conversion; nothing in this listener changes
        // them.
        private ColumbusConstants.AccelerometerSensitivity mAccelerometerSensitivity = ColumbusConstants.AccelerometerSensitivity.SENSITIVITY_2G;
        private ColumbusConstants.MagnetometerSensitivity mMagnetometerSensitivity = ColumbusConstants.MagnetometerSensitivity.SENSITIVITY_1_9;
        private ColumbusConstants.GyroscopeSensitivity mGyroscopeSensitivity = ColumbusConstants.GyroscopeSensitivity.SENSITIVITY_2000DPS;

        private Latitude mLatitude = new Latitude();
        private Longitude mLongitude = new Longitude();

        private double getAccelerometerValue(long registerValue) {
            // Accelerometer values are rounded to 3 decimals; the magnetometer and gyroscope
            // helpers below round to 2.
            return GPNumberUtil.roundDecimal(ColumbusParser.getAccelerometerValue(registerValue, mAccelerometerSensitivity), 3);
        }

        private double getMagnetometerXYValue(long registerValue) {
            return GPNumberUtil.roundDecimal(ColumbusParser.getMagnetometerXYValue(registerValue, mMagnetometerSensitivity), 2);
        }

        private double getMagnetometerZValue(long registerValue) {
            return GPNumberUtil.roundDecimal(ColumbusParser.getMagnetometerZValue(registerValue, mMagnetometerSensitivity), 2);
        }

        private double getGyroscopeValue(long registerValue) {
            return GPNumberUtil.roundDecimal(ColumbusParser.getGyroscopeValue(registerValue, mGyroscopeSensitivity), 2);
        }

        @Override
        public void onBufferReady(MediaBuffer mediaBuffer) {
            final long now = System.currentTimeMillis();
            // Throttle: a buffer arriving less than 500 ms after the last accepted one is dropped
            // without parsing. With the last one at 1000 ms, a buffer at 1400 ms is dropped and
            // one at 1500 ms is processed.
            if ((now - mLastUpdate) < 500) {
                return;
            }
            mLastUpdate = now;

            // The per-sensor builders are cleared only when a new record of their type arrives, so
            // a sensor missing from this buffer keeps showing its previous text.
            if (mStringBuilder.length() > 0) {
                mStringBuilder.delete(0, mStringBuilder.length());
            }

            final int size = mediaBuffer.getSize();
            // mLastUpdate has already been advanced, so an empty buffer still uses up its 500 ms
            // slot.
            if (size <= 0) {
                Log.d(TAG, "onBufferReady: empty buffer nothing to do");
                return;
            }

            final double[] degreeOffset = new double[]{-10, 10};

            final ByteBuffer bb = mediaBuffer.asReadOnlyBuffer();
            mUnpackBe.setBuffer(bb);
            mUnpackLe.setBuffer(bb);

            try {
            // Each pass decodes one record. Types not handled below consume only their header
            // byte, so the next byte is read as a new header.
            while (bb.position() < bb.limit()) {
                final int b0 = mUnpackBe.get1();
                // For example, b0 = 0x1F gives type 0x01. For types 1 to 4 the low nibble is
                // ignored.
                final byte type = (byte) ((b0 >>> 4) & 0x0F);
                final int length;

                // Device metadata: its length is read and the payload is skipped.
                if (type == 0x0F) {
                    final int b1 = mUnpackBe.get1();
                    // The length is 12 bits: the low nibble of b0 followed by b1. b0 = 0xF1 and b1
                    // = 0x20 give 0x120 = 288. The new position is capped at the limit, because
                    // ByteBuffer.position throws IllegalArgumentException past the limit.
                    length = ((b0 & 0x0F) << 8) | (b1 & 0xFF);
                    bb.position(Math.min(bb.limit(), bb.position() + length));
                } else if (type == 0x01) {
                    // Six bytes, read as three big-endian 16-bit values.
                    extractXyz(mUnpackBe, mXyz);

                    double x = getAccelerometerValue(mXyz.x);
                    double y = getAccelerometerValue(mXyz.y);
                    double z = getAccelerometerValue(mXyz.z);
                    if (mStringBuilderAcc.length() > 0) {
                        mStringBuilderAcc.delete(0, mStringBuilderAcc.length());
                    }

                    mStringBuilderAcc.append("Accel: ").append(x).append(",").append(y).append(",").append(z).append("\n");
                } else if (type == 0x02) {
                    extractXyz(mUnpackBe, mXyz);

                    double x = getMagnetometerXYValue(mXyz.x);
                    double y = getMagnetometerXYValue(mXyz.y);
                    // Z uses a separate conversion from X and Y.
                    double z = getMagnetometerZValue(mXyz.z);

                    if (mStringBuilderMag.length() > 0) {
                        mStringBuilderMag.delete(0, mStringBuilderMag.length());
                    }

                    mStringBuilderMag.append("Mag: ").append(x).append(",").append(y).append(",").append(z).append("\n");
                } else if (type == 0x03) {
                    extractXyz(mUnpackBe, mXyz);

                    double x = getGyroscopeValue(mXyz.x);
                    double y = getGyroscopeValue(mXyz.y);
                    double z = getGyroscopeValue(mXyz.z);

                    if (mStringBuilderGyr.length() > 0) {
                        mStringBuilderGyr.delete(0, mStringBuilderGyr.length());
                    }
                    mStringBuilderGyr.append("Gyro: ").append(x).append(",").append(y).append(",").append(z).append("\n");

                } else if (type == 0x04) {
                    // The GPS payload is 20 bytes read little-endian, unlike the other record
                    // types. The 2-byte field before speed is read only to skip it.
                    final long gtimestamp = mUnpackLe.get4();
                    final long latitude = mUnpackLe.get4();
                    final long longitude = mUnpackLe.get4();
                    final long altitude = mUnpackLe.get4();
                    mUnpackLe.get2();
                    final int speed = mUnpackLe.get2();

                    // The timestamp is split as decimal hhmmss: 123456 gives 12:34:56. Fields are
                    // appended without zero padding, so 10705 shows as 1:7:5.
                    int ss = (int) ( gtimestamp % 100);
                    int mm = (int) ((gtimestamp / 100)   % 100);
                    int hh = (int) ((gtimestamp / 10000) % 100);

                    // The same Latitude and Longitude objects are reused, with their register
                    // values replaced for each GPS record.
                    mLatitude.setRegisterValue(latitude);
                    mLongitude.setRegisterValue(longitude);

                    if (mStringBuilderGps.length() > 0) {
                        mStringBuilderGps.delete(0, mStringBuilderGps.length());
                    }

                    mStringBuilderGps.append("GPS Time: ").append(hh).append(":").append(mm).append(":").append(ss).append(" UTC").append("\n")
                            .append("Lat: ").append(mLatitude.getDegrees()).append(SYMBOL_DEGREE).append(mLatitude.getMinutes()).append("' ").append(mLatitude.getDirection()).append("\n")
                            .append("Long: ").append(mLongitude.getDegrees()).append(SYMBOL_DEGREE).append(mLongitude.getMinutes()).append("' ").append(mLongitude.getDirection()).append("\n")
                            .append("Speed: ").append(ColumbusParser.getGnssSpeedValueInKph(speed)).append(" kph").append("\n")
                            .append("Alti: ").append(ColumbusParser.getGnssAltitudeInMeters(altitude)).append(" m").append("\n");
                } else if (type == 0x0E) {
                    // The second byte selects the subtype. Ids 0, 2 and 3 read 3, 1 and 2 bytes
                    // only to move past them. Any other id reads nothing more, so the next byte is
                    // taken as a header.
                    final int extendedDataTypeId = mUnpackBe.get1();
                    if (extendedDataTypeId == 0) {
                        // not implemented
                        for (int i = 0; i < 3; ++i) {
                            int offsetDegrees = mUnpackBe.get1();
                        }
                    }
                    else if (extendedDataTypeId == 1) {
                        // A big-endian 16-bit register, converted and rounded to one decimal place
                        // in degrees Celsius.
                        final int temperatureValue = mUnpackBe.get2();
                        if (mStringBuilderTemp.length() > 0) {
                            mStringBuilderTemp.delete(0, mStringBuilderTemp.length());
                        }
                        mStringBuilderTemp.append("Temp: ").append(
                                GPNumberUtil.roundDecimal(ColumbusParser.getTemperatureValue(temperatureValue), 1)).append(SYMBOL_DEGREE).append("C").append("\n");
                    }
                    else if (extendedDataTypeId == 2) {
                        // not implemented
                        int turnRateOfChangeData = mUnpackBe.get1();
                    }
                    else if (extendedDataTypeId == 3) {
                            // not implemented
                        for (int i = 0; i < 2; ++i) {
                            int timeToTurnData = mUnpackBe.get1();
                        }
                    }
                }
            }
            } catch (BufferUnderflowException e) {
                // A truncated record ends parsing of this buffer. The builders updated before it
                // still feed the display below.
                Log.w(TAG, "BufferUnderflowException");
            }

            if (mStringBuilder.length() > 0 || mStringBuilderAcc.length() > 0 || mStringBuilderMag.length() > 0 || mStringBuilderGyr.length() > 0 || mStringBuilderGps.length() > 0) {
                // Display order is GPS, temperature, accelerometer, magnetometer, gyroscope, after
                // four blank lines.
                mStringBuilder.append("\n\n\n\n").append(mStringBuilderGps).append(mStringBuilderTemp).append(mStringBuilderAcc).append(mStringBuilderMag).append(mStringBuilderGyr);
                // The text is copied into an immutable String before posting, because the builders
                // are reused by the next buffer.
                final String text = mStringBuilder.toString();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setText(text);
                    }
                });
            }

            try {
                if (mOutChannel != null) {
                    // When a channel is open, the raw buffer is written and force(true) pushes
                    // both content and metadata to storage after every buffer.
                    mediaBuffer.writeTo(mOutChannel);
                    mOutChannel.force(true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The readers let go of this buffer. A read before the next setBuffer would
            // dereference null.
            mUnpackBe.setBuffer(null);
            mUnpackLe.setBuffer(null);
        }

    };

}
