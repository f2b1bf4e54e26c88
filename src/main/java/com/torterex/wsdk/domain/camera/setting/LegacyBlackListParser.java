package com.torterex.wsdk.domain.camera.setting;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to load legacy black lists.
 */
public class LegacyBlackListParser
{
    private static final String KEY_SECTION_BLACK_LIST = "dynamic_settings";

    private static final String KEY_URLS = "urls";
    private static final String KEY_CONDITIONS = "state";

    public static final String TAG = LegacyBlackListParser.class.getSimpleName();

    /**
     * Loads the black lists from the supplied stream.
     * @param in Stream of json data containing settings black lists.
     * @return A list of setting black lists, or null if the data could not be read or parsed.
     */
    public ArrayList<SettingBlackList> parseBlackList(InputStream in)
    {
        // A null stream gives this empty list. Null is returned only when reading or parsing
        // fails.
        ArrayList<SettingBlackList> blackLists = new ArrayList<>();

        if (in != null)
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();

            String line;

            try
            {
                // Lines are joined without their line breaks before being parsed as one JSON
                // document.
                while ((line = reader.readLine()) != null)
                {
                    builder.append(line);
                }

                // The caller's stream is closed here after a full read, so it can't be read again.
                in.close();
            }
            catch (IOException e)
            {
                Log.w(TAG, "Error reading json data from stream");
                // Any read error discards all data and returns null, not a partial list.
                return null;
            }

            String jsonData = builder.toString();

            try
            {
                // Create the main object
                JSONObject json = new JSONObject(jsonData);

                // A missing section gives an empty list rather than null.
                JSONArray blackListByIndex = json.optJSONArray(KEY_SECTION_BLACK_LIST);

                if (blackListByIndex != null)
                {
                    for (int i = 0; i < blackListByIndex.length(); i++)
                    {
                        // A non-object entry still adds an empty black list, so positions in the
                        // result match positions in the array.
                        blackLists.add(parseBlackList(blackListByIndex.optJSONObject(i)));
                    }
                }
            }
            catch (JSONException e)
            {
                Log.w(TAG, "Error loading JsonArray from String");
                blackLists = null;
            }
        }

        return blackLists;
    }

    /**
     * Parses a single setting black list from the supplied json data.
     * @param jObject The settings black list json data.
     * @return A settings black list.
     */
    private SettingBlackList parseBlackList(JSONObject jObject)
    {
        SettingBlackList settingBlackList = new SettingBlackList();

        if (jObject != null)
        {
            JSONObject conditions = jObject.optJSONObject(KEY_CONDITIONS);

            // URLs are read only when conditions exist. An entry without a state object stays
            // empty even if it lists URLs.
            if (conditions != null)
            {
                JSONArray names = conditions.names();

                for (int i = 0; names != null && i < names.length(); i++)
                {
                    String name = names.optString(i);
                    // A condition value that isn't an integer is stored as -1.
                    settingBlackList.addCondition(name, conditions.optInt(name, -1));
                }

                JSONObject urls = jObject.optJSONObject(KEY_URLS);

                if (urls != null)
                {
                    names = urls.names();

                    for (int i = 0; names != null && i < names.length(); i++)
                    {
                        String url = names.optString(i);
                        JSONArray values = urls.optJSONArray(url);

                        // A URL whose value isn't an array gets an empty value list.
                        settingBlackList.addAffected(url, parseBlackListValues(values));
                    }
                }
            }
        }

        return settingBlackList;
    }

    /**
     * Parses black list values from the specified json array
     * @param arr The array of black list values.
     * @return An ArrayList of values indicating which setting values are not supported.
     */
    private ArrayList<Integer> parseBlackListValues(JSONArray arr)
    {
        ArrayList<Integer> values = new ArrayList<>();

        if (arr != null)
        {
            for (int i = 0; i < arr.length(); i++)
            {
                // Non-numeric entries are kept as -1 so every position is still represented.
                values.add(arr.optInt(i, -1));
            }
        }

        return values;
    }
}
