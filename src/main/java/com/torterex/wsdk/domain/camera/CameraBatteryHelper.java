package com.torterex.wsdk.domain.camera;

/**
 * Helper for obtaining battery levels
 */
/* package */ class CameraBatteryHelper {
    private static final int MAX_BATTERY = 0x0400;
    private static final int MIN_BATTERY = 0x034e;
    private static final int BATTERY_RANGE = MAX_BATTERY - MIN_BATTERY;

    private final GoProCamera mCamera;

    public CameraBatteryHelper(GoProCamera camera) {
        mCamera = camera;
    }

    public boolean isCameraBatteryLow() {
        return isCameraBatteryLow(getCameraBatteryLevel());
    }

    public boolean isSecondaryCameraBatteryLow() {
        return isCameraBatteryLow(mCamera.getSecondaryCameraBatteryLevel());
    }

    private boolean isCameraBatteryLow(int currBatteryLevel) {
        // A level of 0 or below counts as low
        return currBatteryLevel <= 0;
    }

    /**
     * Gets the aggregated battery level for the camera
     * <p/>
     * Value will be > 0 if battery is good
     * <p/>
     * In hero 2 battery levels are:
     * 00 = x <= 888
     * 01 = 888 < x <= 911
     * 02 = 911 < x <= 949
     * 03 = 949 < x <= 1024
     * 04 otherwise
     *
     * @return battery level
     */
    public int getCameraBatteryLevel() {
        // Model 1 uses the Hero2 mapping. Every other model returns the raw value unchanged.
        switch (mCamera.getModel()) {
            case 1:
                return getCameraBatteryLevelHero2();
            default:
                return getCameraBatteryLevelMavericks();
        }
    }


    private int getCameraBatteryLevelMavericks() {
        return mCamera.getCameraBatteryLevelRaw();
    }

    private int getCameraBatteryLevelHero2() {
        final int currBatteryLevel = mCamera.getCameraBatteryLevelRaw();
        // high bit not set
        if ((currBatteryLevel & 0x80) == 0) {
            // Low bit defined as a percent of voltage range between min and max
            // Maps a raw percent onto the voltage range 846 to 1024. For example, raw 50 gives 846
            // + (50 * 178) / 100 = 935, which is level 2.
            final int lowBitValue = MIN_BATTERY + ((currBatteryLevel * BATTERY_RANGE) / 100);

            if (lowBitValue <= 0x0378) {
                return 0;
            } else if (lowBitValue <= 0x038f) {
                return 1;
            } else if (lowBitValue <= 0x03b5) {
                return 2;
            } else if (lowBitValue <= MAX_BATTERY) {
                return 3;
            }
        }
        return 4;
    }
}
