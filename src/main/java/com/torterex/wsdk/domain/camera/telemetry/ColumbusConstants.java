/*
 * Defines the fixed values used to talk to a sensor module through the camera: request paths for
 * reading and writing, start and stop parameters, two-digit hex register addresses, and enums that
 * pair each binary configuration code with the scale factors ColumbusParser applies to raw
 * readings. Nothing here keeps state. The enums are constant tables, and gyroscopeDataRates builds
 * a fresh lookup array on each call. A caller picks a sensitivity constant to set up a sensor, and
 * the parser takes that same constant to scale the raw register counts.
 */
package com.torterex.wsdk.domain.camera.telemetry;

public class ColumbusConstants {
    /**
     * The read and write paths differ only in letter case, so any code building requests must keep
     * the exact casing of each.
     */
    public static final String COLUMBUS_BACPAC_READ = "camera/tb";
    public static final String COLUMBUS_BACPAC_WRITE = "camera/TB";

    /**
     * Both parameters are written in URL percent-escape form and differ only in their second byte,
     * 01 versus 02.
     */
    public static final String PARAM_START_DATA_COLLECTION = "%00%01";
    public static final String PARAM_STOP_DATA_COLLECTION = "%00%02";

    /**
     * Register addresses are kept as lowercase two-digit hexadecimal strings, not numbers, so they
     * can be placed in a request string as they stand. Letters in entries such as 0a and 1a stay
     * lowercase.
     */
    public static final String REG_ADD_BACPAC_HW_VERSION = "00"; //BACpac HW Revision
    public static final String REG_ADD_BACPAC_SW_VERSION = "01"; //Columbus SW Revision
    public static final String REG_ADD_BATTERY_STATUS = "02"; //Battery Status
    public static final String REG_ADD_EXTERNAL_TEMP = "03"; //External Temperature Reading
    public static final String REG_ADD_INTERNAL_TEMP = "04";  //Internal Temperature Reading
    public static final String REG_ADD_BACPAC_CONTROL = "05";  //BACPac Configuration Utility Reg.
    public static final String REG_ADD_INTERRUPT_STATUS = "06"; //Interrupt Status
    public static final String REG_ADD_INTERRUPT_MASK = "07"; //Interrupt Mask Register
    public static final String REG_ADD_GNSS_STATUS = "08"; //GNSS Status
    public static final String REG_ADD_ACCEL_CONFIG = "09";  //Accel Config Register
    public static final String REG_ADD_MAGNETO_CONFIG = "0a";  //Magneto Config Register
    public static final String REG_ADD_GYROS_CONFIG = "0b";  //Gyros Config Register
    public static final String REG_ADD_GNSS_CONFIG = "0c";  //GNSS Configuration Register
    public static final String REG_ADD_INT_PRESSURE_CONFIG = "0d"; //Internal Pressure Sensor Config
    public static final String REG_ADD_ACCEL_X = "0e"; //Accel X
    public static final String REG_ADD_ACCEL_Y = "0f"; //Accel Y
    public static final String REG_ADD_ACCEL_Z = "10"; //Accel Z
    public static final String REG_ADD_MAGNETO_X = "11"; //Magneto X
    public static final String REG_ADD_MAGNETO_Y = "12"; //Magneto Y
    public static final String REG_ADD_MAGNETO_Z = "13"; //Magneto Z
    public static final String REG_ADD_GYRO_X = "14"; //Gyro X
    public static final String REG_ADD_GYRO_Y = "15"; //Gyro Y
    public static final String REG_ADD_GYRO_Z = "16"; //Gyro Z
    public static final String REG_ADD_PRESSURE = "17"; //Pressure
    public static final String REG_ADD_GNSS_FIX_TIME_STAMP_LSB = "18"; //GNSS Time Stamp LS Bytes
    public static final String REG_ADD_GNSS_FIX_LATITUDE = "19"; //GNSS Fix Latitude
    public static final String REG_ADD_GNSS_FIX_LONGITUDE = "1a"; //GNSS Fix Longitude
    public static final String REG_ADD_GNSS_ALTITUDE = "1b"; //GNSS Altitude measurement
    public static final String REG_ADD_GNSS_HDOP = "1c"; //GNSS HDOP
    public static final String REG_ADD_GNSS_SPEED = "1d"; //GNSS Speed estimation
    public static final String REG_ADD_BT_CLASSIC_CONTROL = "1e"; //BT Classic Control
    public static final String REG_ADD_BT_CLASSIC_WHITELIST_MGMT = "1f"; //BT Classic Whitelist management
    public static final String REG_ADD_BT_CLASSIC_GENERIC_DATA = "21"; //BT Generic Data register
    public static final String REG_ADD_BTLE_CONTROL = "22"; //BTLE Control
    public static final String REG_ADD_BTLE_WHITELIST_MGMT = "23"; //BTLE Whitelist management
    public static final String REG_ADD_BTLE_MAC_ADD = "24"; //BTLE MAC Address
    public static final String REG_ADD_BTLE_GENERIC_DATA = "25"; //BTLE Generic Data register
    public static final String REG_ADD_DATA_STREAM_WATERMARK_LEVEL = "27";//Data Stream Watermark Level
    /**
     * The virtual register sits at the top of the one-byte address space, since ff is 255, apart
     * from the real registers below it.
     */
    public static final String REG_ADD_VIRTUAL = "ff"; //Virtual Register

    /* GyroScope */
    public enum GyroscopeSensitivity {
        /**
         * Each constant holds a three-bit config code, the range its name gives, and an integer
         * divisor that ColumbusParser.getGyroscopeValue applies to the signed 16-bit reading. For
         * example, a raw 480 at SENSITIVITY_62_5DPS gives 480 / 480 = 1.0. Codes 011 and 100 both
         * map to the 250 range with the same divisor, so a lookup by range or divisor alone cannot
         * tell them apart.
         */
        SENSITIVITY_2000DPS("000", new double[] {-2000.0, 2000.0}, 15), SENSITIVITY_1000DPS("001", new double[] {-1000.0, 1000.0}, 30), SENSITIVITY_500DPS("010", new double[] {-500.0, 500.0}, 60), SENSITIVITY_250DPS(
            "011", new double[] {-250.0, 250.0}, 120), SENSITIVITY_250DPS_2("100", new double[] {-250.0, 250.0}, 120), SENSITIVITY_125DPS("101", new double[] {-125.0, 125.0}, 240), SENSITIVITY_62_5DPS(
                    "110", new double[] {-62.5, 62.5}, 480), SENSITIVITY_31_25DPS("111", new double[] {-31.25, 31.25}, 960);

        private final String code;
        private final double[] range;
        private final int sensitivity;

        GyroscopeSensitivity(String code, double[] range, int sensitivity) {
            this.code = code;
            this.range = range;
            this.sensitivity = sensitivity;
        }

        public String code() {
            return this.code;
        }

        public double[] range() {
            return this.range;
        }

        public int sensitivity() {
            return this.sensitivity;
        }
    }

    public enum GyroscopeBandwidth {
        /**
         * The codes run through all sixteen four-bit patterns in declaration order, so a
         * constant's ordinal equals its code's binary value. For example, BW_50HZ is ordinal 8
         * with code 1000.
         */
        BW_2Hz("0000"), BW_4HZ("0001"), BW_6HZ("0010"), BW_8HZ("0011"), BW_10HZ("0100"), BW_14HZ("0101"), BW_22HZ("0110"), BW_33HZ("0111"), BW_50HZ("1000"), BW_75HZ("1001"), BW_100HZ("1010"), BW_150HZ(
                "1011"), BW_200HZ("1100"), BW_250HZ("1101"), BW_300HZ("1110"), BW_400HZ("1111");

        private String code;

        GyroscopeBandwidth(String code) {
            this.code = code;
        }

        public String code() {
            return this.code;
        }
    }

    /**
     * Builds a new 256-entry table mapping a one-byte register setting to a data rate, where index
     * i holds the rate for register value 0xff - i. Each call allocates its own array, so callers
     * can keep or change their copy without affecting others.
     */
    public static double[] gyroscopeDataRates() {
        double[] dataRates = new double[256];

        // Register values are stored in descending order; each range uses its own step size
        for (int n = 0xff; n >= 0; n--) {
            // The top band, 0xb4 to 0xff, steps the divisor by 20. For n = 0xff this gives 500 +
            // 76 * 20 = 2020, and 10000 / 2020 = 4 is stored at index 0. For n = 0xb4 the divisor
            // is 520, giving 19.
            if (n >= 0xb4) {
                // The division is between ints, so the fraction is dropped before the store into
                // the double array, and every entry is a whole number.
                dataRates[0xff - n] = 10000 / (500 + (n - 179) * 20);
            } else if (n >= 0x64) {
                // The middle band, 0x64 to 0xb3, steps by 5. For n = 0xb3 the divisor is 100 + 80
                // * 5 = 500, giving a rate of 20. For n = 0x64 the divisor is 105, giving 95.
                dataRates[0xff - n] = 10000 / (100 + (n - 99) * 5);
            } else {
                // The lowest band divides by n + 1, so n = 0x63 gives 100 and n = 0 gives 10000 at
                // index 255. No band's divisor can reach zero.
                dataRates[0xff - n] = 10000 / (1 + n);
            }
        }

        return dataRates;
    }

    /* Pressure Sensor */
    public enum PressureSensorDataRate {
        /**
         * The codes rise in binary order, and only five of the eight three-bit patterns have a
         * constant.
         */
        ONE_SHOT("000"), RATE_1HZ("001"), RATE_7HZ("010"), RATE_12_5HZ("011"), RATE_25HZ("100");

        private String code;

        PressureSensorDataRate(String code) {
            this.code = code;
        }

        public String code() {
            return this.code;
        }
    }

    public enum PressureSensorTemperatureAveraging {
        /**
         * All four two-bit patterns are used. The pressure averaging enum below has the same codes
         * and constant names, so the two are told apart only by their type.
         */
        AVERAGING_8_SAMPLE("00"), AVERAGING_32_SAMPLE("01"), AVERAGING_128_SAMPLE("10"), AVERAGING_512_SAMPLE("11");

        private String code;

        PressureSensorTemperatureAveraging(String code) {
            this.code = code;
        }

        public String code() {
            return this.code;
        }
    }

    public enum PressureSensorPressureAveraging {
        AVERAGING_8_SAMPLE("00"), AVERAGING_32_SAMPLE("01"), AVERAGING_128_SAMPLE("10"), AVERAGING_512_SAMPLE("11");

        private String code;

        PressureSensorPressureAveraging(String code) {
            this.code = code;
        }

        public String code() {
            return this.code;
        }
    }

    /* Accelerometer */
    public enum AccelerometerSensitivity {
        /**
         * Each constant holds a two-bit code, the range its name gives, and a multiplier that
         * ColumbusParser.getAccelerometerValue applies as 2 * raw * multiplier over 32768 or
         * 32767. For example, raw 0x4000 at 4G gives 2 * 16384 * 2 / 32767, about 2.0.
         */
        SENSITIVITY_2G("00", new double[] {-2.0, 2.0}, 1), SENSITIVITY_4G("01", new double[] {-4.0, 4.0}, 2), SENSITIVITY_8G("10", new double[] {-8.0, 8.0}, 4), SENSITIVITY_16G("11", new double[] {-16.0,
            16.0}, 12);

        private final String code;
        private final int value;
        private final double[] range;
        private final int sensitivity;

        AccelerometerSensitivity(String code, double[] range, int sensitivity) {
            this.code = code;
            // The value is the code read in base 2, so 10 gives 2 and 11 gives 3. A code with a
            // digit other than 0 or 1 would throw NumberFormatException while the enum
            // initialises.
            this.value = Integer.parseInt(code, 2);
            this.range = range;
            this.sensitivity = sensitivity;
        }

        public String code() {
            return this.code;
        }

        public int value() {
            return this.value;
        }

        public double[] range() {
            return this.range;
        }

        public int sensitivity() {
            return this.sensitivity;
        }
    }

    public enum AccelerometerRate {
        /**
         * The codes cover all eight three-bit patterns, with 000 as POWER_DOWN and the rates
         * rising from there.
         */
        POWER_DOWN("000"), RATE_1_HZ("001"), RATE_10_HZ("010"), RATE_25_HZ("011"), RATE_50_HZ("100"), RATE_100_HZ("101"), RATE_200_HZ("110"), RATE_400_HZ("111");

        private String code;

        AccelerometerRate(String code) {
            this.code = code;
        }

        public String code() {
            return this.code;
        }
    }

    /* MagnetoMeter */
    public enum MagnetometerSensitivity {
        /**
         * Each constant holds a three-bit code from 001 upward, the range its name gives, and
         * separate divisors for the X/Y and Z axes used by ColumbusParser. At SENSITIVITY_1_3, a
         * raw 1100 on X gives 1.0, but Z needs a raw 980 for the same result. No constant uses
         * code 000.
         */
        SENSITIVITY_1_3("001", new double[] {-1.3, 1.3}, 1100, 980), SENSITIVITY_1_9("010", new double[] {-1.9, 1.9}, 855, 760), SENSITIVITY_2_5("011", new double[] {-2.5, 2.5}, 670, 600), SENSITIVITY_4_0(
            "100", new double[] {-4.0, 4.0}, 450, 400), SENSITIVITY_4_7("101", new double[] {-4.7, 4.7}, 400, 355), SENSITIVITY_5_6("110", new double[] {-5.6, 5.6}, 330, 295), SENSITIVITY_8_1("111",
                    new double[] {-8.1, 8.1}, 230, 205);

        private final String code;
        private final double[] range;
        private final int gainXY;
        private final int gainZ;

        MagnetometerSensitivity(String code, double[] range, int gainXY, int gainZ) {
            this.code = code;
            this.range = range;
            this.gainXY = gainXY;
            this.gainZ = gainZ;
        }

        public String code() {
            return this.code;
        }

        public double[] range() {
            return this.range;
        }

        public int gainXY() {
            return this.gainXY;
        }

        public int gainZ() {
            return this.gainZ;
        }
    }

    public enum MagnetometerOutputDataRate {
        /**
         * The codes run through all eight three-bit patterns in declaration order, so the ordinal
         * equals the code's binary value.
         */
        RATE_0_75HZ("000"), RATE_1_5HZ("001"), RATE_3HZ("010"), RATE_7_5HZ("011"), RATE_15HZ("100"), RATE_30HZ("101"), RATE_75HZ("110"), RATE_220HZ("111");

        private String code;

        MagnetometerOutputDataRate(String code) {
            this.code = code;
        }

        public String code() {
            return this.code;
        }
    }

    private ColumbusConstants() {
    }
}
