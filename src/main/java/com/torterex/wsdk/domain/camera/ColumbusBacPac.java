package com.torterex.wsdk.domain.camera;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.telemetry.ColumbusConstants;
import com.torterex.wsdk.domain.contract.IColumbusObserver;
import com.torterex.wsdk.domain.contract.SafeStateObservable;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * This class holds all functionality and data the user sets or reads from Columbus BacPac
 *
 */

public class ColumbusBacPac extends SafeStateObservable<IColumbusObserver> {

    /**
     * Listed in the same order as the mask bits below, from bit 0 (SENSOR_CAPTURE_STOP) to bit 8
     * (HEART_RATE); observers receive these values to learn which flag changed.
     */
    public enum Sensor {
        SENSOR_CAPTURE_STOP("Sensor Capture Stop"),
        OVERRUN ("Overrun Enabled"),
        ACCELEROMETER ("Accelerometer"),
        MAGNETOMETER ("Magentometer"),
        GYROSCOPE ("Gyroscope"),
        GPS ("GPS"),
        PRESSURE("Pressure Sensor"),
        TEMPERATURE ("Temperature Sensor"),
        HEART_RATE ("Heart Rate Monitor");

        private String displayName;

        Sensor(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() { return displayName; };
    }
    /**
     * Stays null when the no-argument constructor is used, so every remote method then throws
     * NullPointerException.
     */
    private LegacyCameraCommandSender mConnection;
    private String mCameraAddress;
    private String mToken;

    /**
     * Local copies of the bits in register 05. All start false until remoteRefreshSensorStatus
     * reads the device, and each toggle method flips its own flag only after the write succeeds.
     */
    private boolean overrunEnabled,  accelerometerEnabled, magnetometerEnabled, gyroscopeEnabled,
            gpsEnabled, pressureEnabled, temperatureEnabled, heartRateEnabled, sensorCaptureStopped;

    /**
     * Each mask is 1 << n for bit n of register 05. remoteRefreshSensorStatus reads the same
     * positions, so a changed mask must be matched there.
     */
    private int maskStop = 1;
    private int maskOverrun = 2;
    private int maskAccel = 4;
    private int maskMag = 8;
    private int maskGyro = 16;
    private int maskGps = 32;
    private int maskPress  = 64;
    private int maskTemp = 128;
    private int maskHeart = 256;


    /**
     * Leaves connection, address and token null; only the three-argument constructor makes the
     * remote methods usable.
     */
    public ColumbusBacPac(){

    }

    public ColumbusBacPac(String cameraAddress, LegacyCameraCommandSender connection, String token){
        mCameraAddress = cameraAddress;
        mConnection = connection;
        mToken = token;
    }

    /**
     * Promulgate sensor changes to all observers
     */
    public void notifySensorStatusChanged(EnumSet<Sensor> sensorList) {

        // Observers are called in list order on the caller's thread while the lock on mObservers
        // is held.
        synchronized(mObservers)
        {
            for(IColumbusObserver cob : mObservers)
            {
                cob.onSettingsChanged(sensorList);
            }

        }
    }

    /**
     * The start data collection command.  Starts the columbus.
     *
     * @return success or failure of command
     */
    public boolean remoteStartDataCollection(){
        // Sends a fixed raw parameter string; unlike the register setters, nothing is read from
        // the device first.
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE,ColumbusConstants.PARAM_START_DATA_COLLECTION, ParameterFlag.FLAG_NONE);
    }

    /**
     * The stop data collection command.
     *
     * @return success or failure of command
     */
    public boolean remoteStopDataCollection(){
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE,ColumbusConstants.PARAM_STOP_DATA_COLLECTION, ParameterFlag.FLAG_NONE);
    }

    /**
     * Get the hardware version of the columbus BacPac
     *
     * @return hardware version
     */
    public String remoteGetBacPacHardwareVersion(){

        // Returns null if the read throws, HTTP is not 2xx, or the first byte is not exactly 2.
        ColumbusData data;
        String hardwareVersion = null;

        try {
            data = readColumbusRegisterAddress(ColumbusConstants.REG_ADD_BACPAC_HW_VERSION);
        } catch (Exception e) {
            return hardwareVersion;
        }

        if (data.isSuccessful()){
            GoProProtocolParser parser = data.getParser();
            int responseType = parser.extractUnsignedByte();

            // Minor comes before major on the wire, e.g. bytes 2, 3, 1 give "1.3".
            if (responseType == 2){
                short minor = parser.extractUnsignedByte();
                short major = parser.extractUnsignedByte();

                hardwareVersion = major + "." + minor;
            }
        }
        return hardwareVersion;
    }

    /**
     * Get the software version of the columbus BacPac
     *
     * @return software version
     */
    public String remoteGetBacPacSoftwareVersion(){

        // Same layout and null rules as the hardware version, read from register 01.
        ColumbusData data;
        String softwareVersion = null;

        try {
            data = readColumbusRegisterAddress(ColumbusConstants.REG_ADD_BACPAC_SW_VERSION);
        } catch (Exception e) {
            return softwareVersion;
        }

        if (data.isSuccessful()){
            GoProProtocolParser parser = data.getParser();
            int responseType = parser.extractUnsignedByte();

            if (responseType == 2){
                short minor = parser.extractUnsignedByte();
                short major = parser.extractUnsignedByte();

                softwareVersion = major + "." + minor;
            }
        }
        return softwareVersion;
    }

    /**
     * Temperature sensor value of the ambient temperature
     *
     * @return uncalibrated temperature reading
     * @throws Exception threw in subroutine
     */
    public Short remoteGetColumbusExternalTemperatureUncalibrated() throws Exception {
        // The pair's first element is the uncalibrated reading and the second the calibrated one;
        // any read failure propagates as Exception.
        return remoteGetColumbusTemperature(ColumbusConstants.REG_ADD_EXTERNAL_TEMP).first;
    }

    /**
     * Temperature sensor value of the ambient temperature
     *
     * @return calibrated temperature reading
     * @throws Exception threw in subroutine
     */
    public Short remoteGetColumbusExternalTemperatureCalibrated() throws Exception {
        return remoteGetColumbusTemperature(ColumbusConstants.REG_ADD_EXTERNAL_TEMP).second;
    }

    /**
     * Temperature sensor value of the columbus BacPac's internal temperature
     *
     * @return uncalibrated temperature reading
     * @throws Exception threw in subroutine
     */
    public Short remoteGetColumbusInternalTemperatureUncalibrated() throws Exception {
        return remoteGetColumbusTemperature(ColumbusConstants.REG_ADD_INTERNAL_TEMP).first;
    }

    /**
     * Temperature sensor value of the columbus BacPac's internal temperature
     *
     * @return calibrated temperature reading
     * @throws Exception threw in subroutine
     */
    public Short remoteGetColumbusInternalTemperatureCalibrated() throws Exception {
        return remoteGetColumbusTemperature(ColumbusConstants.REG_ADD_INTERNAL_TEMP).second;
    }

    /**
     * The x value of the accelerometer.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of x acceleration
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusAccelerometerX() throws Exception {
        // The value is the 4-byte integer that follows the status byte, returned without sign
        // conversion.
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_ACCEL_X);
    }

    /**
     * The y value of the accelerometer.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of y acceleration
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusAccelerometerY() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_ACCEL_Y);
    }

    /**
     * The z value of the accelerometer.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of z acceleration
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusAccelerometerZ() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_ACCEL_Z);
    }

    /**
     * The x value of the magnetometer.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of x direction
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusMagnetometerX() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_MAGNETO_X);
    }

    /**
     * The y value of the magnetometer.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of y direction
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusMagnetometerY() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_MAGNETO_Y);
    }

    /**
     * The z value of the magnetometer.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of z direction
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusMagnetometerZ() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_MAGNETO_Z);
    }

    /**
     * The x value of the gyroscope.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of x gyroscope reading
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusGyroscopeX() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GYRO_X);
    }

    /**
     * The y value of the gyroscope.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of y gyroscope reading
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusGyroscopeY() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GYRO_Y);
    }

    /**
     * The z value of the gyroscope.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of z gyroscope reading
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusGyroscopeZ() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GYRO_Z);
    }

    /**
     * The pressure value.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of the pressure reading
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusPressure() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_PRESSURE);
    }

    /**
     * The GNSS fix timestamp.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of the GNSS fix timestamp reading
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusGnssFixTimeStamp() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GNSS_FIX_TIME_STAMP_LSB);
    }

    /**
     * The gnss latitude value.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of latitude
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusGnssLatitude() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GNSS_FIX_LATITUDE);
    }

    /**
     * The gnss longitude value.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of longitude
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusGnssLongitude() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GNSS_FIX_LONGITUDE);
    }

    /**
     * The gnss altitude value.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of altitude
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusGnssAltitude() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GNSS_ALTITUDE);
    }

    /**
     * The gnss horizontal dilution of precision value.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of horizontal dilution of precision
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusGnssHdop() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GNSS_HDOP);
    }

    /**
     * The gnss speed value.  Note: raw bytes need to be converted to a signed int
     * to get the true value.
     *
     * @return raw value of speed
     * @throws Exception threw in subroutine
     */
    public long remoteGetColumbusGnssSpeed() throws Exception {
        return remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GNSS_SPEED);
    }

    /**
     * Toggle stop capture of data
     *
     * @return state of this request
     * @throws Exception threw in subroutine
     */

    public boolean remoteToggleStopSensorDataCapture() throws Exception {
        // Reads register 05 again and flips one bit, so the other sensor bits keep the device's
        // current values.
        boolean answer = this.toggleBacPacSensor(maskStop);

        if (answer) {
            // The local flag is flipped rather than reread. It only matches the device if it was
            // in sync before; remoteRefreshSensorStatus resyncs it.
            sensorCaptureStopped = !sensorCaptureStopped;
            // Observers are told only on success. A failed command, or an exception from the read,
            // leaves the flag unchanged.
            EnumSet<Sensor> changedSensor = EnumSet.of(Sensor.SENSOR_CAPTURE_STOP);
            notifySensorStatusChanged(changedSensor);
        }
        return answer;
    }

    /**
     * Turns the overrun feature on or off
     *
     * @return state of this request
     * @throws Exception threw in subroutine
     */
    public boolean remoteToggleOverrun() throws Exception {
        boolean answer = this.toggleBacPacSensor(maskOverrun);

        if (answer) {
            overrunEnabled = !overrunEnabled;
            EnumSet<Sensor> changedSensor = EnumSet.of(Sensor.OVERRUN);
            notifySensorStatusChanged(changedSensor);
        }
        return answer;
    }

    /**
     * Toggles accelerometer status
     *
     * @return state of this request
     * @throws Exception threw in subroutine
     */
    public boolean remoteToggleAccelerometer() throws Exception {
        boolean answer = this.toggleBacPacSensor(maskAccel);

        if (answer) {
            accelerometerEnabled = !accelerometerEnabled;
            EnumSet<Sensor> changedSensor = EnumSet.of(Sensor.ACCELEROMETER);
            notifySensorStatusChanged(changedSensor);
        }
        return answer;
    }

    /**
     * Toggles magnetometer status
     *
     * @return state of this request
     * @throws Exception threw in subroutine
     */
    public boolean remoteToggleMagnetometer() throws Exception {
        boolean answer = this.toggleBacPacSensor(maskMag);

        if (answer) {
            magnetometerEnabled = !magnetometerEnabled;
            EnumSet<Sensor> changedSensor = EnumSet.of(Sensor.MAGNETOMETER);
            notifySensorStatusChanged(changedSensor);
        }
        return answer;
    }

    /**
     * Toggles gyroscope status
     *
     * @return state of this request
     * @throws Exception threw in subroutine
     */
    public boolean remoteToggleGyroscope() throws Exception {
        boolean answer = this.toggleBacPacSensor(maskGyro);

        if (answer) {
            gyroscopeEnabled = !gyroscopeEnabled;
            EnumSet<Sensor> changedSensor = EnumSet.of(Sensor.GYROSCOPE);
            notifySensorStatusChanged(changedSensor);
        }
        return answer;
    }

    /**
     * Toggles gps status
     *
     * @return state of this request
     * @throws Exception threw in subroutine
     */
    public boolean remoteToggleGps() throws Exception {
        boolean answer = this.toggleBacPacSensor(maskGps);

        if (answer) {
            gpsEnabled = !gpsEnabled;
            EnumSet<Sensor> changedSensor = EnumSet.of(Sensor.GPS);
            notifySensorStatusChanged(changedSensor);
        }
        return answer;
    }

    /**
     * Toggles pressure status
     *
     * @return state of this request
     * @throws Exception threw in subroutine
     */
    public boolean remoteTogglePressure() throws Exception {
        boolean answer = this.toggleBacPacSensor(maskPress);

        if (answer) {
            pressureEnabled = !pressureEnabled;
            EnumSet<Sensor> changedSensor = EnumSet.of(Sensor.PRESSURE);
            notifySensorStatusChanged(changedSensor);
        }
        return answer;
    }

    /**
     * Toggles temperature status
     *
     * @return state of this request
     * @throws Exception threw in subroutine
     */
    public boolean remoteToggleTemperature() throws Exception {
        boolean answer = this.toggleBacPacSensor(maskTemp);

        if (answer) {
            temperatureEnabled = !temperatureEnabled;
            EnumSet<Sensor> changedSensor = EnumSet.of(Sensor.TEMPERATURE);
            notifySensorStatusChanged(changedSensor);
        }
        return answer;
    }

    /**
     * Toggles heart rate status
     *
     * @return state of this request
     * @throws Exception threw in subroutine
     */
    public boolean remoteToggleHeartRate() throws Exception {
        boolean answer = this.toggleBacPacSensor(maskHeart);

        if (answer) {
            heartRateEnabled = !heartRateEnabled;
            EnumSet<Sensor> changedSensor = EnumSet.of(Sensor.HEART_RATE);
            notifySensorStatusChanged(changedSensor);
        }
        return answer;
    }

    /**
     * Turns accelerometer's high resolution mode on
     *
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteTurnAccelerometerHighResolutionModeOn() throws Exception {
        return remoteSetAccelerometerHighResolutionMode(true);
    }

    /**
     * Turns the accelerometer's high resolution mode off
     *
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteTurnAccelerometerHighResolutionModeOff() throws Exception {
        return remoteSetAccelerometerHighResolutionMode(false);
    }

    /**
     * Set the sensitivity of the accelerometer
     *
     * @param sensitivity The sensitivity to setup
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteSetAccelerometerSensitivity(ColumbusConstants.AccelerometerSensitivity sensitivity) throws Exception {
        // Register 09 also holds the data rate and high-resolution bits, so it is read first and
        // only this field's characters are replaced.
        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_ACCEL_CONFIG);
        // Index 0 of the string is bit 15 and index 15 is bit 0, so the comment's "bits" are
        // string positions.
        String stateString = intToTwoByteBinaryString(state);

        // replace bits 9 thru 11 with the sensitivity code
        int modifiedState = Integer.parseInt(stateString.substring(0,9) + sensitivity.code() + stateString.substring(12),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_ACCEL_CONFIG,modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE,p, ParameterFlag.FLAG_NONE);
    }

    /**
     * Set the data rate of the accelerometer
     *
     * @param rate The data rate to setup
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteSetAccelerometerDataRate(ColumbusConstants.AccelerometerRate rate) throws Exception {
        // Read first because register 09 is shared with sensitivity and high-resolution mode.
        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_ACCEL_CONFIG);
        String stateString = intToTwoByteBinaryString(state);

        // bit mask = 0000 0000 0000 1111
        // make sure to only change bits 12 thru 15 with mask
        int modifiedState = Integer.parseInt(stateString.substring(0,12) + rate.code(),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_ACCEL_CONFIG,modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE,p, ParameterFlag.FLAG_NONE);
    }

    /**
     * Set the sensitivity of the magnetometer
     *
     * @param sensitivity The sensitivity to setup
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteSetMagnetometerSensitivity(ColumbusConstants.MagnetometerSensitivity sensitivity) throws Exception {
        // Register 0a is shared by sensitivity and data rate, so each setter rereads it before
        // writing.
        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_MAGNETO_CONFIG);
        String stateString = intToTwoByteBinaryString(state);

        // replace bits 8 thru 11 with the sensitivity code
        int modifiedState = Integer.parseInt(stateString.substring(0,8) + sensitivity.code() + stateString.substring(12),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_MAGNETO_CONFIG,modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE,p, ParameterFlag.FLAG_NONE);
    }

    /**
     * Set the data rate of the magnetometer
     *
     * @param dataRate The data rate to setup
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteSetMagnetometerDataRate(ColumbusConstants.MagnetometerOutputDataRate dataRate) throws Exception{
        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_MAGNETO_CONFIG);
        String stateString = intToTwoByteBinaryString(state);

        // replace the bits from 11 on with the data rate code
        int modifiedState = Integer.parseInt(stateString.substring(0,11) + dataRate.code() + stateString.substring(15,15),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_MAGNETO_CONFIG,modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE, p, ParameterFlag.FLAG_NONE);
    }

    /**
     * Set the data rate of the gyroscope
     *
     * @param rateInHz The data rate to setup in hz.  We will find the closest hz mapped to
     * a gyroscope key.
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteSetGyroscopeRate(double rateInHz) throws Exception {
        // The requested rate is first snapped to the nearest supported rate's key.
        int key = getClosestGyroscopeDataRateKey(rateInHz);
        return remoteSetGyroscopeDataRate(key);
    }

    /**
     * Returns the closest gyroscope dataRate to hz passed in.  This method would be best to use
     * in conjunction with remoteSetGyroscopeRate()
     *
     * @param rate double of the data rate to match.
     * @return closest gyroscope dataRate
     */
    public double getClosestGyroscopeDataRate(double rate){
        double[] dataRates = ColumbusConstants.gyroscopeDataRates();

        int index = getClosestGyroscopeDataRateKey(rate);

        return dataRates[dataRates.length - 1 - index];
    }

    /**
     * Finds the key of the data rate nearest to the given rate
     *
     * @param rate double of data rate we are wanting to match up with a key value
     * @return int key value to dataRate
     */
    public int getClosestGyroscopeDataRateKey(double rate){
        // Arrays.binarySearch below requires this array to be sorted ascending.
        double[] dataRates = ColumbusConstants.gyroscopeDataRates();

        int size = dataRates.length;
        int index;

        // Keys run in reverse of array order. A rate at or below the lowest entry gets the last
        // key (size-1), and one at or above the highest entry gets key 0.
        if (rate <= dataRates[0]) {
            index = size-1;
        }
        else if (rate >= dataRates[size-1]){
            index = 0;
        }
        else {

            // bsearch doc:
            // index of search key, if it is contained in the array;
            // otherwise, (-(insertion point) - 1)
            index = Arrays.binarySearch(dataRates, rate);
            if (index < 0) {
                // The insertion point is the first entry above rate. Because rate lies strictly
                // between the ends, it is in 1..size-1, so index-1 below stays in bounds.
                index = -index - 1;
            }

            // rate != dataRates[index]
            if (rate != dataRates[index]) {

                // difference in actual rate value for index above
                double upperErr = dataRates[index] - rate;

                // difference for find value for index below
                double lowerErr = rate - dataRates[index - 1];

                // A tie goes to the higher neighbour.
                if (upperErr <= lowerErr) {
                    // Maps array position to key, e.g. with 4 rates, position 2 gives key 1.
                    index = size - index - 1;
                }
                else {
                    index = size - index;
                }
            }
            else {
                // An exact match uses the same reversal as the upper neighbour.
                index = size - index - 1;
            }
        }

        return index;
    }


    /**
     * Set the sensitivity of the gyroscope
     *
     * @param sensitivity The sensitivity to setup
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteSetGyroscopeSensitivity(ColumbusConstants.GyroscopeSensitivity sensitivity) throws Exception {
        // Register 0b holds sensitivity, bandwidth and data rate, so it is read first.
        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GYROS_CONFIG);
        String stateString = intToTwoByteBinaryString(state);

        // replace bits 8 thru 11 with the sensitivity code
        int modifiedState = Integer.parseInt(stateString.substring(0,8) + sensitivity.code() + stateString.substring(12),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_GYROS_CONFIG,modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE, p, ParameterFlag.FLAG_NONE);
    }

    /**
     * Set the data bandwidth of the gyroscope
     *
     * @param bandwidth The data rate to setup
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteSetGyroscopeBandwidth(ColumbusConstants.GyroscopeBandwidth bandwidth) throws Exception {
        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GYROS_CONFIG);
        String stateString = intToTwoByteBinaryString(state);

        // replace the bits from 11 on with the bandwidth code
        int modifiedState = Integer.parseInt(stateString.substring(0,11) + bandwidth.code(),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_GYROS_CONFIG,modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE, p, ParameterFlag.FLAG_NONE);
    }


    /**
     * Re-set the GNSS
     *
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteResetGNSS() throws Exception{
        // Read first so that only the reset bit is changed in register 0d's neighbour 0c.
        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GNSS_CONFIG);
        String stateString = intToTwoByteBinaryString(state);

        // set the first bit
        int modifiedState = Integer.parseInt("1" + stateString.substring(1),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_GNSS_CONFIG,modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE, p, ParameterFlag.FLAG_NONE);
    }

    /**
     * Set the output data rate of the pressure sensor
     *
     * @param dataRate The data rate to setup
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteSetPressureSensorOutputDataRate(ColumbusConstants.PressureSensorDataRate dataRate) throws Exception {
        // Register 0d holds data rate, temperature averaging and pressure averaging, so each
        // setter rereads it.
        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_INT_PRESSURE_CONFIG);
        String stateString = intToTwoByteBinaryString(state);

        // replace bits 8 thru 11 with the data rate code
        int modifiedState = Integer.parseInt(stateString.substring(0,8) + dataRate.code() + stateString.substring(12),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_INT_PRESSURE_CONFIG,modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE,p, ParameterFlag.FLAG_NONE);
    }


    /**
     * Set the temperature averaging of the pressure sensor
     *
     * @param tempAveraging The temperature averaging to setup
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteSetPressureSensorTemperatureAveraging(ColumbusConstants.PressureSensorTemperatureAveraging tempAveraging) throws Exception{
        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_INT_PRESSURE_CONFIG);
        String stateString = intToTwoByteBinaryString(state);

        // replace bits 11 thru 13 with the averaging code
        int modifiedState = Integer.parseInt(stateString.substring(0,11) + tempAveraging.code() + stateString.substring(14),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_INT_PRESSURE_CONFIG,modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE, p, ParameterFlag.FLAG_NONE);
    }

    /**
     * Set the pressure averaging of the pressure sensor
     *
     * @param pressureAveraging The pressure averaging to setup
     * @return success or failure of command
     * @throws Exception threw in subroutine
     */
    public boolean remoteSetPressureSensorPressureAveraging(ColumbusConstants.PressureSensorPressureAveraging pressureAveraging) throws Exception{
        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_INT_PRESSURE_CONFIG);
        String stateString = intToTwoByteBinaryString(state);

        // replace the bits from 13 on with the averaging code
        int modifiedState = Integer.parseInt(stateString.substring(0,13) + pressureAveraging.code(),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_INT_PRESSURE_CONFIG, modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE, p, ParameterFlag.FLAG_NONE);
    }

    /**
     * Register address followed by four value bytes, most significant first, e.g. ("09", 300)
     * gives "%09%00%00%01%2c".
     */
    private String buildWriteString(String registerAddress, int value){
        return "%"+registerAddress+percentFormatHexByteString(intToFourByteHexString(value));
    }

    /**
     * Read-modify-write of register 05. XOR with a single-bit mask flips that sensor's bit and
     * keeps the rest; applying it twice restores the original.
     */
    private boolean toggleBacPacSensor(int settingMask) throws Exception {
        int bacPacControlRegister = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_BACPAC_CONTROL);
        bacPacControlRegister ^= settingMask;
        String p = buildWriteString(ColumbusConstants.REG_ADD_BACPAC_CONTROL,bacPacControlRegister);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE, p, ParameterFlag.FLAG_NONE);
    }

    /**
     * Overwrites all nine local flags from register 05 without notifying observers.
     */
    public void remoteRefreshSensorStatus() throws  Exception {

        int bacPacControlRegister = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_BACPAC_CONTROL);

        String sensorStatus = intToTwoByteBinaryString(bacPacControlRegister);
        int size = sensorStatus.length();

        // charAt(size-1-n) is bit n, matching the mask 1 << n for the same sensor.
        sensorCaptureStopped = (sensorStatus.charAt(size-1) == '1');
        overrunEnabled = (sensorStatus.charAt(size-2) == '1');
        accelerometerEnabled = (sensorStatus.charAt(size-3) == '1');
        magnetometerEnabled = (sensorStatus.charAt(size-4) == '1');
        gyroscopeEnabled = (sensorStatus.charAt(size-5) == '1') ;
        gpsEnabled = (sensorStatus.charAt(size-6) == '1');
        pressureEnabled = (sensorStatus.charAt(size-7) == '1');
        temperatureEnabled  = (sensorStatus.charAt(size-8) == '1');
        heartRateEnabled = (sensorStatus.charAt(size-9) == '1');
    }

    /**
     * Reply layout after the status byte: two skipped bytes, then uncalibrated, then calibrated
     * temperature.
     */
    private Pair<Short, Short> remoteGetColumbusTemperature(String registerAddress) throws Exception {

        ColumbusData data = readColumbusRegisterAddress(registerAddress);

        if (data.isSuccessful()){
            GoProProtocolParser parser = data.getParser();

            short wifiResponse = parser.extractUnsignedByte();

            // Only care about response codes in the 200 range
            if ((wifiResponse / 100) == 2){
                parser.extractUnsignedByte();
                parser.extractUnsignedByte();
                Short temperature = parser.extractUnsignedByte();
                Short calibratedTemperature = parser.extractUnsignedByte();

                return Pair.create(temperature,calibratedTemperature);
            }
        }
        // Thrown without a message for non-2xx HTTP or a non-2xx status byte, so callers cannot
        // tell the two apart.
        throw new Exception();
    }


    private boolean remoteSetAccelerometerHighResolutionMode(boolean modeOn) throws Exception {
        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_ACCEL_CONFIG);
        String stateString = intToTwoByteBinaryString(state);
        // One character replaces the mode position in the 16-character string of register 09.
        String onOff = (modeOn) ? "1" : "0";

        // replace bit 8 with the mode bit
        int modifiedState = Integer.parseInt(stateString.substring(0,8) + onOff + stateString.substring(9),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_ACCEL_CONFIG,modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE,p, ParameterFlag.FLAG_NONE);
    }

    private boolean remoteSetGyroscopeDataRate(int key) throws Exception {

        int state = (int) remoteGetColumbusFourByteValue(ColumbusConstants.REG_ADD_GYROS_CONFIG);
        String stateString = intToTwoByteBinaryString(state);

        // The key is turned into the same 16-character binary form as the register so positions
        // can be combined.
        String rateIntString = intToTwoByteBinaryString(key);

        // low bits of the key followed by the low bits of the current state
        int modifiedState = Integer.parseInt(rateIntString.substring(8) + stateString.substring(8),2);

        String p = buildWriteString(ColumbusConstants.REG_ADD_GYROS_CONFIG,modifiedState);
        return mConnection.sendCommand(ColumbusConstants.COLUMBUS_BACPAC_WRITE, p, ParameterFlag.FLAG_NONE);
    }

    /**
     * Throws a plain Exception when HTTP is not 2xx or the status byte is outside 200..299.
     * Callers cast the result to int, keeping its low 32 bits.
     */
    private long remoteGetColumbusFourByteValue(String registerAddress) throws Exception {

        ColumbusData data = readColumbusRegisterAddress(registerAddress);

        if (data.isSuccessful()){
            GoProProtocolParser parser = data.getParser();

            short wifiResponse = parser.extractUnsignedByte();

            // Only care about response codes in the 200 range
            if ((wifiResponse / 100) == 2){
                // Only reached after the status byte has been consumed, so the parser is
                // positioned at the value.
                return parser.extractInteger();
            }
        }
        throw new Exception();
    }

    /**
     * Holds one register read. parser is null whenever successful is false, so callers must check
     * isSuccessful before getParser.
     */
    private static class ColumbusData {

        GoProProtocolParser parser;
        boolean successful;
        int httpCode;

        public ColumbusData(GoProProtocolParser parser, boolean successful, int httpCode){

            this.parser = parser;
            this.successful = successful;
            this.httpCode = httpCode;

        }

        public GoProProtocolParser getParser() {
            return parser;
        }

        public void setParser(GoProProtocolParser parser) {
            this.parser = parser;
        }

        public boolean isSuccessful() {
            return successful;
        }

        public void setSuccessful(boolean successful) {
            this.successful = successful;
        }

        public int getHttpCode() {
            return httpCode;
        }

        public void setHttpCode(int httpCode) {
            this.httpCode = httpCode;
        }
    }

    private ColumbusData readColumbusRegisterAddress(String registerAddress) throws Exception
    {
        // The register address is sent as a percent-prefixed hex string, e.g. "05" becomes
        // "p=%05".
        String getCommand = mCameraAddress+"/camera/tb?t="+mToken+"&p=%"+registerAddress;

        // Receive array of payload data per HTTP response
        Pair<byte[], Number> arrayResponse = mConnection.sendGETHttpResponse(getCommand);

        // The second element of the pair carries the HTTP status code.
        int httpCode = arrayResponse.second.intValue();
        ColumbusData data;
        // Only care about http code in 200 range
        if ((httpCode / 100) == 2) {
            // The parser is created only for 2xx replies. Other codes keep the status but no
            // payload.
            GoProProtocolParser parser = new GoProProtocolParser(arrayResponse.first);
            data = new ColumbusData(parser, true, httpCode);
        } else {
            data = new ColumbusData(null, false, httpCode);
        }
        return data;
    }

    private String intToTwoByteBinaryString(int data){
        // Keeps the low 16 bits and left-pads with zeros to exactly 16 characters, e.g. 5 gives
        // "0000000000000101".
        return String.format("%16s", Integer.toBinaryString(data & 0xFFFF)).replace(' ','0');
    }

    private String intToFourByteHexString(int data){
        // Always eight lowercase hex digits; a negative int gives its two's-complement form, e.g.
        // -1 gives "ffffffff".
        return String.format("%08x", data & 0xFFFFFFFF);
    }

    /**
     * Turns hex digits into %-prefixed byte pairs, e.g. "0000012c" gives "%00%00%01%2c".
     */
    private String percentFormatHexByteString(String input) {

        StringBuilder buffer = new StringBuilder();
        int length = input.length();
        int position = 0;
        // An odd-length input gets a leading zero on its first byte, e.g. "abc" gives "%0a%bc".
        // Input from intToFourByteHexString is always even.
        if (length % 2 > 0) {
            buffer.append("%0");
            buffer.append(input.charAt(position++));
        }
        while (position < length - 1) {
            buffer.append("%");
            buffer.append(input.charAt(position++));
            buffer.append(input.charAt(position++));

        }
        return buffer.toString();
    }


}
