package com.torterex.wsdk.domain.camera.setting;

import android.text.TextUtils;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to load and deserialize legacy settings structures.
 */
public class LegacySettingParser
{
    // The following constants are used to parse the settings and are used to reference specific
    // points in the JSON data structure.
    private static final String KEY_SECTION_SETTINGS = "master_settings";

    private static final String KEY_VALUES = "values";
    private static final String KEY_SETTING_REF = "SETTING_REF";
    private static final String KEY_TYPE = "type";

    private static final String KEY_ITEMS = "items";

    private static final String KEY_URL = "url";

    private static final String KEY_ID = "id";
    private static final String KEY_LABEL = "label";
    private static final String KEY_KEYS = "keys";

    private static final String KEY = "key";

    public static final String TAG = LegacySettingParser.class.getSimpleName();

    /**
     * Optional. When null, every label comes from the JSON data or falls back to the key.
     */
    private final ILabelLookup mLabelLookup;

    public LegacySettingParser()
    {
        this(null);
    }

    public LegacySettingParser(ILabelLookup labelLookup)
    {
        mLabelLookup = labelLookup;
    }

    /**
     * Creates a map of all settings sections using the supplied streams.
     * @param jsonAppStream Stream containing json data for all application settings sections.
     * @param jsonSettingStream Stream containing json data for all shared settings.
     * @param factory Abstract factory that will be used to create setting instances used in the setting sections.
     * @return A map of setting sections and their settings.
     */
    public <TSettingCategory, TSetting, TOption> Map<TSettingCategory, ArrayList<TSetting>> parseSettingSections(
            InputStream jsonAppStream,
            InputStream jsonSettingStream,
            ISettingFactory<TSettingCategory, TSetting, TOption> factory)
    {
        // Insertion order is kept, so sections come out in the order of the app JSON array.
        LinkedHashMap<TSettingCategory, ArrayList<TSetting>> sections = new LinkedHashMap<>();

        if (jsonAppStream != null)
        {
            String jsonData = GPStreamUtil.readString(jsonAppStream);

            if (jsonData != null)
            {
                // Shared settings are parsed before any section so that SETTING_REF items can
                // resolve. Parse errors there are swallowed, leaving whatever was read before the
                // error. Items whose reference is not found are then built from their own fields.
                Map<String, TSetting> settings = parseSettings(jsonSettingStream, factory);

                try
                {
                    JSONArray settingsSecByUrl = new JSONArray(jsonData);

                    for (int index = 0; index < settingsSecByUrl.length(); index++)
                    {
                        JSONObject jObject = settingsSecByUrl.optJSONObject(index);

                        if (jObject != null)
                        {
                            String sid = jObject.optString(KEY_ID);

                            if (sid != null)
                            {
                                TSettingCategory category = factory.createSettingCategory(sid, getLabel(sid, jObject));
                                ArrayList<TSetting> list = parseSection(jObject, factory, settings);

                                if (list != null)
                                {
                                    // If the factory returns equal categories for two ids, the
                                    // later list replaces the earlier one but keeps the earlier
                                    // position.
                                    sections.put(category, list);
                                }
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.w(TAG, "Error loading JsonArray from String");
                    // A JSON error in the app data discards all sections and returns null. A
                    // missing stream or unreadable data returns the empty map instead.
                    sections = null;
                }
            }
        }

        return sections;
    }

    /**
     * Parses the settings of a single settings section, reusing shared settings where referenced.
     * @param jObject The settings section json data.
     * @param factory Setting factory that creates setting instances.
     * @param settingLookup Map containing all shared settings.
     * @return An ordered list of settings from the specified section.
     */
    private <TSettingCategory, TSetting, TOption> ArrayList<TSetting> parseSection(
            JSONObject jObject,
            ISettingFactory<TSettingCategory, TSetting, TOption> factory,
            Map<String, TSetting> settingLookup)
    {
        ArrayList<TSetting> settings = new ArrayList<>();

        JSONArray items = jObject.optJSONArray(KEY_ITEMS);

        for (int index = 0; items != null && index < items.length(); index++)
        {
            JSONObject setObj = items.optJSONObject(index);
            String ref = setObj.optString(KEY_SETTING_REF);

            TSetting setting = null;
            if (!TextUtils.isEmpty(ref))
            {
                // The lookup returns the shared instance itself. Every section that references it
                // gets the same object, and each section's setDisplayName and setType calls run on
                // it again.
                setting = settingLookup.get(ref);

                if (setting != null)
                {
                    factory.setDisplayName(setting, getLabel(ref, setObj));
                }
            }

            // No usable reference: a new setting is built from the item, with its id passed as
            // both of the first two arguments.
            if (setting == null)
            {
                setting = factory.createSetting(setObj.optString(KEY_ID), setObj.optString(KEY_ID), setObj.optString(KEY_LABEL));
            }

            String type = setObj.optString(KEY_TYPE);

            if (!TextUtils.isEmpty(type))
            {
                factory.setType(setting, type);
            }

            settings.add(setting);
        }

        return settings;
    }

    /**
     * Loads settings from the supplied data stream creating immutable settings.
     * @param in Stream consisting of all application settings.
     * @param factory Setting factory that creates setting instances.
     * @return A map of settings keyed by their display key.
     */
    private <TSettingCategory, TSetting, TOption> Map<String, TSetting> parseSettings(
            InputStream in,
            ISettingFactory<TSettingCategory, TSetting, TOption> factory)
    {
        HashMap<String, TSetting> settings = new HashMap<>();

        String jsonData = GPStreamUtil.readString(in);

        if (jsonData != null)
        {
            try
            {
                JSONObject jObject = new JSONObject(jsonData);
                JSONObject appSettings = jObject.optJSONObject(KEY_SECTION_SETTINGS);

                JSONArray names = appSettings != null ? appSettings.names() : null;

                for (int index = 0; names != null && index < names.length(); index++)
                {
                    String keyName = names.getString(index);
                    JSONObject json = appSettings.optJSONObject(keyName);

                    if (json != null)
                    {
                        // Keyed by the JSON property name, which is what SETTING_REF values are
                        // looked up by.
                        settings.put(keyName, parseSetting(json, keyName, factory));
                    }
                }
            }
            catch (JSONException e)
            {
                //Do nothing.
            }
        }

        return settings;
    }

    /**
     * Parses setting json data into a setting model object with its options.
     * @param jObject The json data for this setting
     * @param keyName The display key for this setting
     * @param factory Setting factory that creates setting instances
     * @return A setting instance.
     */
    private <TSettingCategory, TSetting, TOption> TSetting parseSetting(
            JSONObject jObject,
            String keyName,
            ISettingFactory<TSettingCategory, TSetting, TOption> factory)
    {
        // The URL is passed as both of the first two arguments.
        TSetting setting = factory.createSetting(jObject.optString(KEY_URL), jObject.optString(KEY_URL), getLabel(keyName, jObject));

        JSONArray valueArr = jObject.optJSONArray(KEY_VALUES);

        if (valueArr != null)
        {
            JSONArray keys = jObject.optJSONArray(KEY_KEYS);

            for (int index = 0; index < valueArr.length(); index++)
            {
                // -1 means absent, so entries that aren't integers are skipped. Labels still use
                // the value's own index. For example, values [1, "x", 3] with keys ["a", "b", "c"]
                // give options (1, "a") and (3, "c").
                int value = valueArr.optInt(index, -1);

                if (value != -1)
                {
                    String label = "";

                    // When there are fewer keys than values, the remaining options get an empty
                    // label.
                    if (keys != null && keys.length() > index)
                    {
                        label = keys.optString(index);
                    }

                    factory.createOption(setting, value, label);
                }
            }
        }

        return setting;
    }

    /**
     * The label lookup method gives the client the opportunity to provide localized strings.  This
     * method can be used to replace the label text with friendly strings that are more appropriate
     * for the client.
     * @param key The key of interest
     * @param jObject The json model data from where to search for the 'key' value.
     * @return The localized value of the supplied key.
     */
    private String getLabel(String key, JSONObject jObject)
    {
        String label = null;

        // A non-null label from the lookup wins. Otherwise the JSON label is used.
        if (mLabelLookup != null && mLabelLookup.getLabel(key) != null)
        {
            label = mLabelLookup.getLabel(key);
        }
        else
        {
            // A missing JSON label gives an empty string here, not null.
            label = jObject.optString(KEY_LABEL);
        }

        if (label == null)
        {
            label = key;
        }

        return label;
    }
}
