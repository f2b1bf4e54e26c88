package com.torterex.wsdk.domain.camera;

import android.content.Context;
import android.text.TextUtils;

import com.torterex.wsdk.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for translating user interface.
 *
 */
public class TranslateHelper {
    private static TranslateHelper instance;
    protected Map<String, String> dictionary;
    private Context context;

    protected TranslateHelper(Context context) {

        this.context = context;
        dictionary = initDictionary(context, R.raw.dictionary);
    }

    /**
     * Get instance of TranslateHelper
     *
     * @return instance
     */
    public static TranslateHelper getInstance() {
        // Without an earlier init call, this creates an instance with no context; its dictionary
        // stays null, so translate returns text unchanged.
        if(instance == null){
            instance = new TranslateHelper(null);
        }
        return instance;
    }

    /**
     * Init TranslateHelper with Android context
     *
     * @param context {@link Context}
     */
    public static void init(Context context) {
        // Each call replaces the shared instance and reads the dictionary again.
        instance = new TranslateHelper(context);
    }

    /**
     * Init dictionary
     *
     * @param context   {@link Context}
     * @param jsonResId resource id of JSON file
     * @return {@code Map<String, String>} dictionary
     */
    private Map<String, String> initDictionary(Context context, int jsonResId) {

        Map<String, String> dictionary = null;

        // A null context leaves the dictionary null, which translate treats as no translation.
        if (context != null) {
            //load json file from raw in to InputStream
            InputStream inputStream = context.getResources().openRawResource(jsonResId);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                int i = inputStream.read();
                while (i != -1) {
                    byteArrayOutputStream.write(i);
                    i = inputStream.read();
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //convert json to map
            try {
                // toString decodes with the platform default charset; if reading failed partway,
                // the partial bytes are parsed, and a JSON error leaves the dictionary null.
                JSONObject jsonObject = new JSONObject(byteArrayOutputStream.toString());
                dictionary = jsonToMap(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dictionary;
    }

    /**
     * Translate english text to chinese
     *
     * @param text english text to be translated
     * @return translated text
     */
    public String translate(String text) {

        String label = text;
        // Falls back to the input when the language is not "zh" or the entry is missing or empty;
        // the null check also keeps isChinese from running without a context.
        if (dictionary != null && isChinese() && !TextUtils.isEmpty(dictionary.get(text))) {
            label = dictionary.get(text);
        }

        return label;
    }

    /**
     * Check if application used chinese language
     *
     * @return if device uses chinese language
     */
    private boolean isChinese() {

        // Read on every call, so a locale change takes effect without reloading.
        String currentLanguage = context.getResources().getConfiguration().locale.getLanguage();

        return "zh".equals(currentLanguage);
    }

    /**
     * Convert json object to map
     *
     * @param jsonObject JSON object to be converted
     * @return {@code Map<String, String>}
     * @throws JSONException
     */
    private Map<String, String> jsonToMap(JSONObject jsonObject) throws JSONException {

        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keysItr = jsonObject.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            // Every value must be a JSON string; any other type fails this cast.
            String value = (String) jsonObject.get(key);
            map.put(key, value);
        }

        return map;
    }
}
