package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

/**
 * <p>
 * This class contains calls to check for the current battery level.
 * <p>
 * It also provides the ability to register for low battery warnings with a
 * callback when entering and exiting the warning.
 */
public class LowBatteryHelper {
    public static interface LowBatteryListener {
        void onEnterLowBatteryMode(Intent battInfoIntent);

        void onExitLowBatteryMode(Intent battInfoIntent);
    }

    /**
     * Only BATTERY_LOW and BATTERY_OKAY are forwarded, and nothing happens while the listener is
     * null.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (mLowBatteryListener != null) {
                final String action = intent.getAction();

                if (TextUtils.equals(action, Intent.ACTION_BATTERY_LOW)) {
                    mLowBatteryListener.onEnterLowBatteryMode(intent);

                } else if (TextUtils.equals(action, Intent.ACTION_BATTERY_OKAY)) {
                    mLowBatteryListener.onExitLowBatteryMode(intent);
                }
            }
        }
    };

    /**
     * This is a percentage and the test is inclusive, so 15% counts as low.
     */
    private static final int LOW_BATTERY_THRESHOLD = 15;

    private final Context mContext;

    private final LowBatteryListener mLowBatteryListener;

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering a null receiver returns the last broadcast
     * without subscribing.
     */
    private static final IntentFilter BATTERY_CHANGED = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    public LowBatteryHelper(Context context, LowBatteryListener lowBatteryListener) {
        super();
        mLowBatteryListener = lowBatteryListener;
        mContext = context;
    }

    /**
     * <p>
     * Register a callback to be informed when entering and exiting low battery
     * power.
     * <p>
     * Note, separate registration is needed for each activity using this.
     */
    public void registerLowBatteryWarnings() {
        // LOW and OKAY fire only when the level crosses the threshold, so the current state is
        // reported right away from the sticky intent. The listener always gets exactly one
        // callback here and must not be null.
        mContext.registerReceiver(mReceiver, createLowBatteryFilter());

        // check if low battery is set for that time
        final Intent statsIntent = mContext.registerReceiver(null, BATTERY_CHANGED);
        if (isLowBattery(statsIntent)) {
            mLowBatteryListener.onEnterLowBatteryMode(statsIntent);

        } else {
            mLowBatteryListener.onExitLowBatteryMode(statsIntent);
        }
    }

    /**
     * Unregisters from low battery warnings.
     */
    public void unregisterLowBatteryWarnings() {
        // Must be paired with a register call on the same context, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Checks the context for the battery level.
     * 
     * @param context context used to query the battery state
     * @return <code>true</code> if the battery below a certain level,
     *         <code>false</code> otherwise. This information can be obtained
     *         sooner by using the
     *         {@link #registerLowBatteryWarnings()} method.
     */
    public static boolean isLowBatteryLevel(Context context) {
        boolean isLowBattery;

        // A null context is reported as not low.
        if (context == null) {
            isLowBattery = false;

        } else {
            // check if low battery is set for that time
            final Intent statsIntent = context.registerReceiver(null, BATTERY_CHANGED);

            isLowBattery = isLowBattery(statsIntent);
        }
        return isLowBattery;
    }

    /**
     * Get the current battery level of the phone. Must pass a context for
     * checking.
     * 
     * @return the battery level in percent
     */
    public static int getCurrentBatteryLevel(Context context) {
        final Intent battery = context.registerReceiver(null, BATTERY_CHANGED);

        return getCurrentBatteryLevel(battery);
    }

    private static int getCurrentBatteryLevel(Intent battery) {

        final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The float cast avoids integer division. Level 45 with scale 100 gives 45, and level 149
        // with scale 1000 gives 14.9, truncated to 14.
        float batteryPct = (level / (float) scale) * 100;
        return (int) batteryPct;
    }

    private static boolean isLowBattery(Intent battery) {
        int percent = getCurrentBatteryLevel(battery);

        return (percent <= LOW_BATTERY_THRESHOLD);
    }

    public boolean isCharging(Context context) {
        // are we charging / charged?
         Intent batteryStatus = context.registerReceiver(null, BATTERY_CHANGED);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging too.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                             status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * A new filter is built for each registration.
     */
    private static IntentFilter createLowBatteryFilter() {
        final IntentFilter returnVal = new IntentFilter();

        returnVal.addAction(Intent.ACTION_BATTERY_LOW);
        returnVal.addAction(Intent.ACTION_BATTERY_OKAY);

        return returnVal;
    }
}
