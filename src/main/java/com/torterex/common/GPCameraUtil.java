/*
 * Reads Wi-Fi-related system settings by key and turns them into booleans. Each method reads from
 * Settings.Global on API 17 and later, from Settings.Secure on API 15–16, and returns false on
 * anything older. A missing setting reads as -1. Each method then decides how to treat that
 * unknown value.
 */
package com.torterex.common;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;

public class GPCameraUtil
{
    /**
     * Setting keys passed to the Settings getInt lookups below.
     */
    public static final String AVOID_POOR = "wifi_watchdog_poor_network_test_enabled";
    public static final String WIFI_FREQUENCY_BAND = "wifi_frequency_band";

    /**
     * The lint suppression covers Settings.Global, which is API 17 only and is reached here only
     * behind the SDK check.
     */
    @SuppressLint("NewApi")
    public static boolean isPoorNetworkAvoidanceEnabled(Context context)
    {
        boolean result = false;
        final ContentResolver cr = context.getContentResolver();

        // The sentinel -1 lies outside the 0/1 values, so it can tell whether the setting was
        // stored.
        final int settingUnknown = -1;
        int setting = settingUnknown;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            setting = Settings.Global.getInt(cr, AVOID_POOR, settingUnknown);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            setting = Settings.Secure.getInt(cr, AVOID_POOR, settingUnknown);
        }
        else
        {
            return result;
        }

        // A stored value counts as enabled only when it equals 1; 0 or any other value gives
        // false.
        if (setting != settingUnknown)
        {
            result = setting == 1;
        }
        else
        {
            // With no stored value on API 17+, the method reads the platform default by
            // reflection. If any of the caught failures occurs, the result stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // Follow Android source code for default value here
                try
                {
                    Class aClass = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
                    Field defaultness = aClass.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
                    if (!defaultness.isAccessible())
                    {
                        defaultness.setAccessible(true);
                    }
                    result = defaultness.getBoolean(null);
                }
                catch (IllegalAccessException ignored) {}
                catch (NoSuchFieldException ignored) {}
                catch (ClassNotFoundException ignored) {}
                catch (IllegalArgumentException ignored) {}
            }
            else
            {
                result = true; // otherwise "unknown" means "1"
            }
        }

        return result;
    }

    /**
     * Returns true only when the frequency-band setting is stored as 1; an unknown value or any
     * other band gives false.
     */
    public static boolean isWifi5GhzOnly(Context context)
    {
        boolean result = false;
        final ContentResolver cr = context.getContentResolver();

        final int settingUnknown = -1;
        int setting = settingUnknown;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            setting = Settings.Global.getInt(cr, WIFI_FREQUENCY_BAND, settingUnknown);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            setting = Settings.Secure.getInt(cr, WIFI_FREQUENCY_BAND, settingUnknown);
        }
        else
        {
            return result;
        }
        if (setting == 1)
        {// {@link android.provider.Settings.Global#WIFI_FREQUENCY_BAND_5GHZ}
            result = true;
        }
        return result;
    }

    /**
     * Returns true when the suspend optimization setting is above 0 (0 means off).
     */
    public static boolean isWifiOptimizationEnabled(Context context)
    {
        // Unlike the poor-network check, an unknown value of -1 fails the greater-than-zero test,
        // so a missing setting reads as disabled.
        boolean result = false;
        final ContentResolver cr = context.getContentResolver();

        final int settingUnknown = -1;
        int setting = settingUnknown;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            setting = Settings.Global.getInt(cr, WIFI_OPTIMIZATION, settingUnknown);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            setting = Settings.Secure.getInt(cr, WIFI_OPTIMIZATION, settingUnknown);
        }
        else
        {
            return result;
        }

        result = setting > 0;
        return result;
    }

    /**
     * Key for the suspend-optimization setting; it is declared after the method that uses it,
     * which is allowed for a static constant.
     */
    public static final String WIFI_OPTIMIZATION = "wifi_suspend_optimizations_enabled";
}
