package com.torterex.smarty.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.view.MenuItem;

import com.torterex.android.preference.CustomSwitchPreference;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.applogic.ota.OtaGateway;
import com.torterex.smarty.domain.applogic.ota.OtaPreferenceUtil;
import com.torterex.smarty.provider.GoProColumns;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity to manage which devices the user wants to receive firmware updates
 * for.
 */
public class OtaWatchListActivity extends PreferenceActivity {
    /**
     * Maps each generated preference key to its model string. The change listener only acts on
     * keys in this map.
     */
    private Map<String, String> mKeyModelMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The home button enables the Up action handled in onOptionsItemSelected. The null check
        // is there because getActionBar can return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (getActionBar() != null) {
                getActionBar().setHomeButtonEnabled(true);
            }
        }
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.watch_list_preferences);
        mKeyModelMap = addWatchList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsDispatcher.getInstance().start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered while resumed and removed in onPause. SharedPreferences holds listeners only
        // weakly, so the listener is kept in a field to stay reachable.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsDispatcher.getInstance().stop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }
        // Up/home is consumed here by going back. Other items are passed to super.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            if (mKeyModelMap.containsKey(key)) {
                // The default of true matches the switches' default, so a key with no stored value
                // counts as watched.
                boolean isWatching = sharedPreferences.getBoolean(key, true);
                if (!isWatching) {
                    // Turning a model off deletes its stored firmware. Turning it on broadcasts a
                    // request to refresh firmware information.
                    OtaGateway.deleteFirmwareForModel(
                            OtaWatchListActivity.this,
                            mKeyModelMap.get(key));
                } else {
                    Intent fwRefresh = new Intent(
                            "gopro.wtf");
                    OtaWatchListActivity.this.sendBroadcast(fwRefresh);
                }
            }
        }
    };

    /**
     * Gets the id of the section to add the watch list preferences to, then
     * builds and adds them.
     *
     * @return a map of generated keys to model strings
     */
    private Map<String, String> addWatchList() {
        PreferenceCategory watchList = (PreferenceCategory) findPreference(getString(R.string.prefs_key_watchlist));
        Map<String, String> nameMap = buildModelNameMap();
        return addWatchList(watchList, nameMap);
    }

    /**
     * Builds a map of model/display name pairs for all cameras. This will be
     * used for determining the best display name to use when building the watch
     * list preferences.
     *
     * @return the model display name map
     */
    private Map<String, String> buildModelNameMap() {
        // For duplicate model strings the last row's name wins. An empty table gives an empty map,
        // and every model then falls back to getModelName.
        Map<String, String> result = new HashMap<>();
        Cursor c = null;
        try {
            c = getContentResolver()
                    .query(GoProColumns.ModelName.URI_MODEL_NAMES,
                            null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    result.put(
                            c.getString(c
                                    .getColumnIndex("model_string")),
                            c.getString(c
                                    .getColumnIndex("name")));
                } while (c.moveToNext());
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Adds entries for each OTA-capable model we have seen.
     *
     * @param watchList
     *            the widget to add the items to.
     * @param nameMap
     *            the map of model strings to display names
     * @return the map of preference keys to model strings
     */
    private Map<String, String> addWatchList(
            PreferenceCategory watchList, Map<String, String> nameMap) {
        Map<String, String> result = new HashMap<>();

        Cursor c = null;
        try {
            c = getContentResolver()
                    .query(GoProColumns.Camera.URI_CAMERA_MODELS,
                            null,
                            "has_ota=1",
                            null, null);
            if (c.moveToFirst()) {
                do {
                    String modelString = c.getString(c
                            .getColumnIndex("model_string"));
                    String name;
                    // A name from the model-name table takes precedence over the built-in names in
                    // getModelName.
                    if (nameMap.containsKey(modelString)) {
                        name = nameMap.get(modelString);
                    } else {
                        name = getModelName(modelString);
                    }
                    final String key = OtaPreferenceUtil
                            .getWatchListKey(modelString);
                    createTwoStatePrefICS(this, watchList, true, key, name);
                    // The key is recorded only after its switch has been added, so every recorded
                    // key has a switch on screen.
                    result.put(key, modelString);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    private String getModelName(final String modelString) {
        String result;
        // Model strings not listed here get the generic unknown-camera name.
        if (TextUtils.equals(modelString, "HD3.11")) {
            result = getString(R.string.camera_display_name_hero3plus_black);
        } else if (TextUtils.equals(modelString, "HD3.10")) {
            result = getString(R.string.camera_display_name_hero3plus_silver);
        } else if (TextUtils.equals(modelString, "HD4.02")) {
            result = getString(R.string.camera_display_name_hero4_black);
        } else if (TextUtils.equals(modelString, "HD4.01")) {
            result = getString(R.string.camera_display_name_hero4_silver);
        } else if (TextUtils.equals(modelString, "HX1.01")) {
            result = getString(R.string.camera_display_name_rocky_point);
        } else {
            result = getString(R.string.camera_display_name_unknown);
        }
        return result;
    }

    /**
     * Creates a {@link CustomSwitchPreference} with the specified parameters and
     * adds it to the specified widget.
     *
     * @param context
     *            the activity context.
     * @param list
     *            the list to add the item to.
     * @param defaultValue
     *            the default value of the preference.
     * @param key
     *            the key of the preference.
     * @param title
     *            the title to use.
     */
    @SuppressWarnings("deprecation")
    private void createTwoStatePrefICS(final Context context,
            final PreferenceCategory list, final boolean defaultValue,
            final String key, final String title) {
        final CustomSwitchPreference result = new CustomSwitchPreference(
                context);
        // Always true, so a newly added switch starts on, consistent with the listener's default.
        result.setDefaultValue(true);
        result.setKey(key);
        result.setTitle(title);
        list.addPreference(result);
    }
}
