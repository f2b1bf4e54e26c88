package com.torterex.smarty.domain.model.mediaLibrary;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.torterex.wsdk.domain.appRoll.CameraMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * The VideoContent class represents all the video content meta data associated with
 * video thumbnails.
 *
 */
public class VideoContent extends Thumbnail {

    /**
     * Paths stay null until set. The getters turn null into "".
     */
    private String mHighResVideoPath;

    private String mLowResVideoPath;

    private List<ThumbnailHilightTag> mHilightTags = new ArrayList<>();

    @Override
    public Uri getDownloadUri(String baseRemoteUri, int mode) {
        Uri source = null;
        switch (mode) {
            case MODE_RESOLUTION_HIGH:
                // Always adds "/" between base and path, unlike Thumbnail. An unset path gives
                // just the base plus "/".
                source = Uri.parse(baseRemoteUri + "/" + getHighResVideoPath());
                break;
            case MODE_RESOLUTION_LOW:
                source = Uri.parse(baseRemoteUri + "/" + getLowResVideoPath());
                break;
            default:
                break;
        }

        return source;
    }

    public String getLowResVideoPath() {
        return mLowResVideoPath != null ? mLowResVideoPath : "";
    }

    public void setLowResVideoPath(String videoLowResPath) {
        mLowResVideoPath = videoLowResPath;
    }

    public String getHighResVideoPath() {
        return mHighResVideoPath != null ? mHighResVideoPath : "";
    }

    public void setHighResVideoPath(String videoHighResPath) {
        mHighResVideoPath = videoHighResPath;
    }

    /**
     * Fill object with data from passed object.
     * @param media Data to fill object
     */
    @Override
    protected void fill(CameraMedia media) {
        super.fill(media);

        // A null path from the camera keeps the earlier value instead of clearing it.
        if (media.getLowResVideoPath() != null) {
            setLowResVideoPath(media.getLowResVideoPath());
        }

        if (media.getHighResVideoPath() != null) {
            setHighResVideoPath(media.getHighResVideoPath());
        }
    }

    /**
     * Fill object with data from database.
     * @param c Cursor to database.
     */
    @Override
    protected void fill(Cursor c) {
        super.fill(c);

        String videoLrvPath = c.getString(c.getColumnIndex("video_lrv_uri"));
        // A null column keeps the earlier value. An empty string is still applied.
        if (videoLrvPath != null) {
            setLowResVideoPath(videoLrvPath);
        }

        String videoHdPath = c.getString(c.getColumnIndex("video_hd_uri"));
        if (videoHdPath != null) {
            setHighResVideoPath(videoHdPath);
        }
    }

    /**
     * Create set of values that can be used to add a new record (or update
     * record) to the database.
     *
     * @return a set of values representing the data in this object.
     */
    @Override
    protected ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Paths are stored only when set, so an update leaves the existing columns alone.
        if (mHighResVideoPath != null) {
            values.put("video_hd_uri", mHighResVideoPath.toString());
        }
        if (mLowResVideoPath != null) {
            values.put("video_lrv_uri", mLowResVideoPath.toString());
        }

        // Super writes no video keys, so the video keys added before super's values are not
        // overwritten.
        values.putAll(super.getContentValues());
        return values;
    }

    /**
     * Create set of values holding the thumbnail uris and the video paths.
     *
     * @return a set of values with the thumbnail uris and video paths
     */
    @Override
    public ContentValues getFileNameValues() {
        ContentValues values = super.getFileNameValues();

        if (mHighResVideoPath != null) {
            values.put("video_hd_uri", mHighResVideoPath.toString());
        }
        if (mLowResVideoPath != null) {
            values.put("video_lrv_uri", mLowResVideoPath.toString());
        }

        return values;
    }
}
