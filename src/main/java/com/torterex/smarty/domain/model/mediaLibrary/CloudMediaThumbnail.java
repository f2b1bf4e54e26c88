/*
 * Wraps a CloudMedia item as an IThumbnailResource, so cloud items can be ordered and shown next
 * to local thumbnails. It reports no source URI, no 3D position and no group type.
 */
package com.torterex.smarty.domain.model.mediaLibrary;

import android.net.Uri;
import android.text.TextUtils;

import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.wsdk.domain.appRoll.constants.Camera3dPosition;

import java.util.concurrent.TimeUnit;

public class CloudMediaThumbnail implements IThumbnailResource {

    private CloudMedia mCloudMedia;
    private final int mDuration;

    public CloudMediaThumbnail(final CloudMedia cloudMedia) {
        mCloudMedia = cloudMedia;
        // Computed once at construction and truncated to whole seconds, so 1999 ms gives 1.
        mDuration = (int) TimeUnit.MILLISECONDS.toSeconds(cloudMedia.getDuration());
    }

    public CloudMedia getCloudMedia() {
        return mCloudMedia;
    }

    @Override
    public Uri getSourceUri(final int kind) {
        return null;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public int compareTo(IThumbnailResource another) {
        // Orders by capture time, then by cloud ID. It returns only the sign of the long
        // difference, so the result is never cut down by an int cast.
        long diff = getCreated() - another.getCreated();
        if (diff == 0) {
            diff = getId() - another.getId();
        }

        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }

    @Override
    public long getId() {
        return mCloudMedia.getCloudId();
    }

    @Override
    public int getType() {
        return mCloudMedia.getType().getValue();
    }

    @Override
    public boolean isGroupType() {
        return false;
    }

    @Override
    public long getCreated() {
        return mCloudMedia.getCaptureDate().getTime();
    }

    @Override
    public Camera3dPosition get3dPosition() {
        return null;
    }

    public String toString() {
        return TextUtils.isEmpty(mCloudMedia.getTitle()) ? mCloudMedia.getFileName() : mCloudMedia.getTitle();
    }

}
