/*
 * Fills a ContentExperience with its photo and video of the day from JSON. parse reads the whole
 * stream into a string, parses it and passes the object to fromJson. fromJson sets both entries
 * from the "pod" and "vod" child objects. Every failure is logged and returns null rather than
 * throwing.
 */
package com.torterex.smarty.domain.network;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.smarty.domain.model.experience.ContentExperience;
import com.torterex.smarty.domain.model.experience.MediaOfTheDay;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentExperienceParser {
    public static final String TAG = ContentExperienceParser.class.getSimpleName();
    
    private static final String TAG_POD = "pod";
    private static final String TAG_VOD = "vod";
    
    public ContentExperience parse(final InputStream data, final ContentExperience experience) {
        ContentExperience ret = null;
        final String jsonData = GPStreamUtil.readString(data);
        // A null string from readString skips parsing entirely, and null is returned.
        if (jsonData != null) {
            try {
                final JSONObject jsonObj = new JSONObject(jsonData);
                ret = fromJson(jsonObj, experience);
            }
            catch (JSONException e) {
                Log.e(TAG, "Error creating JSON object", e);
            }
        }
        return ret;
    }
    
    public ContentExperience fromJson(final JSONObject json, final ContentExperience experience) {
        // The passed instance is changed in place and returned, not copied; if "pod" parses but
        // "vod" is missing, the photo is already set on the caller's object when null comes back.
        ContentExperience ret = experience;
        try {
            ret.setPhotoOfTheDay(MediaOfTheDay.newInstance(json.getJSONObject(TAG_POD)));
            ret.setVideoOfTheDay(MediaOfTheDay.newInstance(json.getJSONObject(TAG_VOD)));
        }
        catch (JSONException e) {
            Log.d(TAG, "Error creating ContentExperience", e);
            ret = null;
        }
        return ret;
    }
    
}
