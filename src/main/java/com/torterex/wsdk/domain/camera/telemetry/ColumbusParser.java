/*
 * Turns raw register values into readings. Each method sign-extends and divides a long holding the
 * register bits, using the ColumbusConstants sensitivity enums for the motion sensors and fixed
 * divisors elsewhere. GNSS coordinates go through Latitude and Longitude, which split a register
 * into direction, degrees and minutes. All methods are static and keep no state.
 */
package com.torterex.wsdk.domain.camera.telemetry;

public class ColumbusParser {

    private static final double[] TWO_BYTE_TWOS_COMPLIMENT_RANGE = new double[] {-32768.0, 32767.0};
    private static final double[] THREE_BYTE_TWOS_COMPLIMENT_RANGE = new double[] {-8388608.0, 8388607.0};

    public static double getAccelerometerValue(long registerValue, ColumbusConstants.AccelerometerSensitivity sensitivity) {
        int registerValueInt = get2Byte2sComplimentValue(registerValue);
        double acceleration;

        // Negative counts are divided by 32768 and positive ones by 32767, so both ends of the
        // 16-bit range land on 2 * multiplier. For example, -16384 at 2G gives -1.0.
        if (registerValueInt < 0) {
            acceleration = (double) 2 * registerValueInt * sensitivity.sensitivity() / 32768;
        } else {
            acceleration = (double) 2 * registerValueInt * sensitivity.sensitivity() / 32767;
        }

        return acceleration;
    }

    public static double getMagnetometerXYValue(long registerValue, ColumbusConstants.MagnetometerSensitivity sensitivity) {
        return (double) get2Byte2sComplimentValue(registerValue) / sensitivity.gainXY();
    }

    public static double getMagnetometerZValue(long registerValue, ColumbusConstants.MagnetometerSensitivity sensitivity) {
        return (double) get2Byte2sComplimentValue(registerValue) / sensitivity.gainZ();
    }

    public static double getGyroscopeValue(long registerValue, ColumbusConstants.GyroscopeSensitivity sensitivity) {
        return (double) get2Byte2sComplimentValue(registerValue) / sensitivity.sensitivity();
    }

    public static double getPressureValue(long registerValue) {
        // The register is a signed 24-bit count of 1/4096 units, so 0x3E8000 = 4096000 gives
        // 1000.0.
        return (double) get3Byte2sComplimentValue(registerValue) / 4096;
    }

    public static double getTemperatureValue(long registerValue) {
        // Zero counts maps to 42.5, and each 480 counts moves the result by one. For example, raw
        // 0xFE20 sign-extends to -480 and gives 41.5.
        return 42.5 + (double) get2Byte2sComplimentValue(registerValue) / 480;
    }

    public static String getGnssLatitudeStringRepresentation(long latitudeRegister) {
        Latitude latitude = new Latitude(latitudeRegister);
        // Degrees carry the sign from bit 30 while the letter comes from bit 31. Minutes always
        // print with five decimals, as in 45 deg 12.34500 min N.
        return latitude.getDegrees() + " deg " + String.format("%.5f",latitude.getMinutes()) + " min " + latitude.getDirection();
    }

    public static double getGnssLatitudeDecimal(long latitudeRegister) {
        Latitude latitude = new Latitude(latitudeRegister);
        return latitude.getDecimalValue();
    }

    public static String getGnssLongitudeStringRepresentation(long longitudeRegister) {
        Longitude longitude = new Longitude(longitudeRegister);
        return longitude.getDegrees() + " deg " + String.format("%.5f",longitude.getMinutes()) + " min " + longitude.getDirection();
    }

    public static double getGnssLongitudeDecimal(long longitudeRegister) {
        Longitude longitude = new Longitude(longitudeRegister);
        return longitude.getDecimalValue();
    }

    public static double getGnssSpeedValueInKph(long registerValue) {
        // These GNSS values get no sign extension; the long is divided as it stands, so 1234 gives
        // 123.4.
        return (double) registerValue / 10;
    }

    public static double getGnssAltitudeInMeters(long registerValue) {
        return (double) registerValue / 10;
    }

    public static double getGnssHdop(long registerValue) {
        // HDOP keeps two decimals, so 125 gives 1.25.
        return (double) registerValue / 100;
    }

    public static String getGnssFixTimeString(long registerValue) {
        // The register holds the time as the decimal digits hhmmss, so 123456 gives 12:34:56 UTC.
        // The cast to int applies before the division, and fields are not zero-padded, so 90501
        // gives 9:5:1 UTC.
        int hours = (int) registerValue / 10000;
        int minutes = ((int) registerValue - hours * 10000) / 100;
        int seconds = (int) registerValue - hours * 10000 - minutes * 100;

        return hours + ":" + minutes + ":" + seconds + " UTC";
    }

    private static double scaleValue(int value, double[] inputRange, double[] outputRange) {
        double m = (outputRange[0] - outputRange[1]) / (inputRange[0] - inputRange[1]);
        double b = (inputRange[0] * outputRange[1] - outputRange[0] * inputRange[1]) / (inputRange[0] - inputRange[1]);
        return value * m + b;
    }

    private static int get2Byte2sComplimentValue(long registerValue) {
        // Only the low 16 bits count. When bit 15 is set, the value is inverted, incremented and
        // negated, so 0xFFFE gives -2 and 0x8000 gives -32768.
        int registerInt = (int) registerValue;
        registerInt = registerInt & 0xffff;
        if ((0x8000 & registerInt) > 0) {
            registerInt = ((registerInt ^ 0xffff) + 1) * -1;
        }
        return registerInt;
    }

    private static int get3Byte2sComplimentValue(long registerValue) {
        // This is the same sign extension over 24 bits: 0x800000 gives -8388608 and 0xFFFFFF gives
        // -1.
        int registerInt = (int) registerValue;
        registerInt = registerInt & 0xffffff;
        if ((0x800000 & registerInt) > 0) {
            registerInt = ((registerInt ^ 0xffffff) + 1) * -1;
        }
        return registerInt;
    }
}
