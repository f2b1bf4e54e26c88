/*
 * Reads and maintains OTA settings in the app's default SharedPreferences: the global download
 * switch, a watch-list entry per model, and the mobile-data setting. It also registers change
 * listeners and removes watch-list entries for a fixed set of older numeric model codes. Keys come
 * from string resources of the application instance, and the key base is read when the class
 * loads, so that instance must exist before the class is first used.
 */
package com.torterex.smarty.domain.applogic.ota;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;

public class OtaPreferenceUtil {
    /**
     * Resolved once at class load; each watch-list key is this base, an underscore and a model
     * identifier, e.g. model string M1 gives base_M1.
     */
    private static final String KEY_BASE = SmartyApp.getInstance().getString(
            R.string.prefs_key_watchlist);

    public static String getWatchListKey(String cameraModelString) {
        return KEY_BASE + "_" + cameraModelString;
    }

    public static boolean isOtaEnabled() {
        return isOtaEnabled(PreferenceManager.getDefaultSharedPreferences(SmartyApp
                .getInstance()));
    }

    /**
     * OTA counts as enabled only when the build flag is set and the stored preference is true;
     * when no value is stored, the default comes from the boolean resource.
     */
    public static boolean isOtaEnabled(SharedPreferences prefs) {
        String key = SmartyApp.getInstance().getString(R.string.prefs_key_ota_download);
        return SmartyApp.ENABLE_OTA
                && prefs.getBoolean(
                        key,
                        SmartyApp.getInstance().getResources()
                                .getBoolean(R.bool.prefs_default_ota_download));
    }

    // Models are watched unless explicitly set otherwise.
    public static boolean isModelWatched(String cameraModelString) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(SmartyApp.getInstance());
        String key = getWatchListKey(cameraModelString);
        // A missing entry yields true, so a model is watched until false is stored for its key.
        return prefs.getBoolean(key, true);
    }

    public static boolean isWifiOnly() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(SmartyApp.getInstance());
        String key = SmartyApp.getInstance().getString(R.string.prefs_key_ota_mobile_enabled);
        // The stored setting allows mobile data and defaults to true, so with nothing stored this
        // returns false; it returns true only after false has been stored.
        return !prefs.getBoolean(key, true);
    }

    public static void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(SmartyApp.getInstance())
                .registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Removal only works when the same listener object that was registered is passed in.
     */
    public static void unRegisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(SmartyApp.getInstance())
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    /*******************************************************************************
     * Legacy OTA preferences
     ******************************************************************************/
    /* Legacy camera models whose watch list prefs are cleared. */
    private static final int[] LEGACY_MODELS = { 1, 2, 3, 4, 10, 11 };

    /**
     * Removes each legacy watch-list key that is present, using numeric keys such as base_10;
     * absent keys are skipped, and each removal is applied asynchronously on its own edit.
     */
    public static void clearOtaLegacyPrefs() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(SmartyApp.getInstance());

        for (int i = 0; i < LEGACY_MODELS.length; i++) {
            if (prefs.contains(getWatchListKey(LEGACY_MODELS[i]))) {
                Log.d("DatabaseUpgrade", "deleting shared preference with key: " + getWatchListKey(LEGACY_MODELS[i]));
                prefs.edit().remove(getWatchListKey(LEGACY_MODELS[i])).apply();
            }
        }
    }

    /**
     * Integer form of the key builder for the legacy cleanup; String.valueOf(10) yields the same
     * key that a model string of "10" would.
     */
    private static String getWatchListKey(int cameraModel) {
        return KEY_BASE + "_" + String.valueOf(cameraModel);
    }
}
