/*
 * Represents a featured item with a title, an update time and thumbnails at several sizes, built
 * either directly or from a JSON object. The JSON factory reads the title and time first, then
 * collects the sized thumbnails, falling back to a single unsized one. getThumbnail then chooses
 * among them by a requested width or height.
 */
package com.torterex.smarty.domain.model.experience;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaOfTheDay {

    private static final String TAG_TITLE = "title";
    private static final String TAG_UPDATED = "updated_at";
    private static final String TAG_THUMBNAIL = "thumbnail";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_WIDTH = "width";
    private static final String TAG_HEIGHT = "height";

    public enum SizingStrategy {
        HEIGHT, WIDTH
    }
    private static final String TAG_L = "l";
    private static final String TAG_M = "m";
    private static final String TAG_S = "s";
    private static final String TAG_XL = "xl";
    private static final String TAG = MediaOfTheDay.class.getSimpleName();
    /**
     * The pattern ends in Z, so the time string must carry a numeric zone offset such as +0000.
     */
    private static final SimpleDateFormat mJsonTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private ArrayList<MODThumbnail> mThumbnails;
    private String mTitle;
    private Date mUpdated;

    public MediaOfTheDay(){
        mThumbnails = new ArrayList<MODThumbnail>();
    }

    public static MediaOfTheDay newInstance(String title, Date updated){
        MediaOfTheDay result = new MediaOfTheDay();
        result.setTitle(title);
        result.setUpdated(updated);
        return result;
    }

    public static MediaOfTheDay newInstance(JSONObject json){
        MediaOfTheDay result = new MediaOfTheDay();
        try {
            // A missing title or update time throws here. Any failure before the loop skips the
            // thumbnail step and leaves an object with no thumbnails; parse errors are logged, not
            // thrown.
            result.setTitle(json.getString(TAG_TITLE));
            final String updated = json.getString(TAG_UPDATED);
            result.setUpdated(mJsonTimeFormat.parse(updated));

            // Keys are read in the order s, m, l, xl, so mThumbnails keeps that order. Keys that
            // are absent or not objects are skipped, and a missing image, width or height defaults
            // to an empty string or zero.
            for(String key : new String[]{TAG_S, TAG_M, TAG_L, TAG_XL}){
                JSONObject obj = json.optJSONObject(key);
                if(obj != null){
                    result.addThumbnail(new MODThumbnail(obj.optString(TAG_IMAGE),
                            obj.optInt(TAG_WIDTH), obj.optInt(TAG_HEIGHT)));
                }
            }
            // The fallback thumbnail gets width and height -1 and is added only when no sized
            // entry was found.
            if(result.getThumbnails().size() == 0){
                result.addThumbnail(new MODThumbnail(json.optString(TAG_THUMBNAIL),-1,-1));
            }

        } catch (JSONException e) {
            Log.e(TAG, "Json error", e);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse Date from Json", e);
        }
        return result;
    }

    public void addThumbnail(MODThumbnail thumbnail){
        mThumbnails.add(thumbnail);
    }

    /**
     * Returns the first thumbnail added, which after JSON parsing is the s entry when it is
     * present.
     */
    public String getThumbail(){
        return mThumbnails.get(0).getThumbnail();
    }

    /**
     * Retrieve the thumbnail based on the size target
     * @param strategy -- Sorting Strategy -- Possible values are Height and Width
     * @param size -- Target image size
     * @return The url to the thumbnail
     */
    public String getThumbnail(SizingStrategy strategy, int size){
        final int length = mThumbnails.size();
        // Sorting a copy keeps mThumbnails in insertion order for getThumbail and getThumbnails.
        List<MODThumbnail> thumbnails = new ArrayList<MODThumbnail>(mThumbnails);

        if(strategy == SizingStrategy.HEIGHT){
            Collections.sort(thumbnails, new Comparator<MODThumbnail>() {
                @Override
                public int compare(MODThumbnail lhs, MODThumbnail rhs) {
                    return GPNumberUtil.compare(lhs.getHeight(), rhs.getHeight());
                }
            });
        }
        else if(strategy == SizingStrategy.WIDTH){
            Collections.sort(thumbnails, new Comparator<MODThumbnail>() {
                @Override
                public int compare(MODThumbnail lhs, MODThumbnail rhs) {
                    return GPNumberUtil.compare(lhs.getWidth(), rhs.getWidth());
                }
            });
        }
        // The first sorted thumbnail whose chosen dimension is at least size wins. With widths
        // sorted as 320, 640 and 1280, a size of 500 returns the 640 one.
        for(int i = 0; i < length; ++i){
            switch(strategy){
                case WIDTH:
                    if(thumbnails.get(i).getWidth() >= size){
                        return thumbnails.get(i).getThumbnail();
                    }
                    break;
                case HEIGHT:
                    if(thumbnails.get(i).getHeight() >= size){
                        return thumbnails.get(i).getThumbnail();
                    }
                    break;
            }
        }
        // When no entry is large enough, the last sorted entry is returned: 1280 in the example
        // for a size of 2000. An empty list gives null.
        return length > 0 ? thumbnails.get(length - 1).getThumbnail() : null;
    }

    /**
     * Returns the backing list itself, so changes made through it alter this object.
     */
    public ArrayList<MODThumbnail> getThumbnails(){
        return mThumbnails;
    }

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    public Date getUpdated() {
        // A missing time is replaced with the current time and kept, so later calls return that
        // same instant.
        if(mUpdated == null){
            mUpdated = new Date();
        }
        return mUpdated;
    }
    public void setUpdated(Date updated) { mUpdated = updated; }
}
