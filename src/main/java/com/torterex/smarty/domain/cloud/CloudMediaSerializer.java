/*
 * Converts between cloud media model objects and Android database rows. The toContentValues
 * overloads turn media, collections, highlight tags, preview images, proxy videos and queued
 * uploads into column/value maps, and the parse and from methods rebuild objects from Cursor rows
 * using the same column names. Booleans are stored as 1 or 0, and gear ids as one comma-separated
 * string. A media item may span several consecutive cursor rows sharing its cloud_id, each row
 * adding one preview image and one proxy video, so the list parsers group rows by that id.
 * parseHiLights and parseCloudMedia close the cursor they are given; the other readers leave it
 * open.
 */
package com.torterex.smarty.domain.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.adapter.mediaService.model.CloudHiLightTag;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaType;
import com.torterex.cloud.adapter.mediaService.model.CloudPublishingState;
import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;

import java.util.ArrayList;
import java.util.List;

public class CloudMediaSerializer {

    /**
     * Encodes a boolean for an integer column: true is 1 and false is 0.
     */
    public static int toDb(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Any positive value reads as true, so 1 or 2 gives true, while 0 or a negative value gives
     * false.
     */
    public static boolean toBoolean(int bool) {
        return (bool > 0) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Writes the gear ids with the ',' separator that fromMedia splits on when it reads the gear
     * column back.
     */
    public static String gearToString(List<Long> gearIds) {
        return GPTextUtil.join(gearIds, ",");
    }

    /**
     * Only cloud id, owner and title are written; fromCollection also reads a table id and a
     * request state, which come from columns not set here.
     */
    public static ContentValues toContentValues(CloudMediaCollection data) {
        ContentValues result = new ContentValues();
        result.put("cloud_id", data.getCloudId());
        result.put("gopro_user_uuid", data.getGoProUserId());
        result.put("title", data.getTitle());
        return result;
    }

    /**
     * Column names here match those read back by parseHiLight.
     */
    public static ContentValues toContentValues(CloudHiLightTag data) {

        ContentValues result = new ContentValues();
        result.put("hilight_cloud_id", data.getCloudId());
        result.put("gopro_user_uuid", data.getGoProUserId());
        result.put("cloud_media_id", data.getMediaCloudId());
        result.put("tag_time", data.getTime());
        return result;
    }

    /**
     * Preview image and proxy video data are not included here; they are written through their own
     * overloads.
     */
    public static ContentValues toContentValues(CloudMedia media) {

        ContentValues result = new ContentValues();
        result.put("cloud_id", media.getCloudId());
        result.put("gopro_user_uuid", media.getGoProUserId());
        // The type is stored as its integer value and restored by CloudMediaType.getType in
        // fromMedia.
        result.put("media_type", media.getType().getValue());
        result.put("title", media.getTitle());
        result.put("description", media.getDescription());
        result.put("is_public", toDb(media.isPublic()));
        result.put("is_favorited", toDb(media.isFavorited()));
        result.put("hilight_count", media.getHilightCount());
        result.put("duration", media.getDuration());
        // The capture date must not be null, because its millisecond time is taken without a
        // check; the deleted date below is optional.
        result.put("capture_date", media.getCaptureDate().getTime());

        result.put("filename", media.getFileName());
        result.put("location_name", media.getLocationName());
        result.put("latitude", media.getLatitude());
        result.put("longitude", media.getLongitude());

        result.put("activity", media.getActivityId());
        result.put("gear", CloudMediaSerializer.gearToString(media.getGearIds()));

        result.put("share_url", media.getShareUrl());
        result.put("publish_state", media.getPublishingState().getDbValue());

        result.put("source_gumi", media.getGumi());
        result.put("parent_cloud_id", media.getParentCloudId());
        // Without a deleted date the key is not set at all, so the row's deleted_date is not
        // written by these values.
        if (media.getDeletedAt() != null) {
            result.put("deleted_date", media.getDeletedAt().getTime());
        }
        return result;
    }


    /**
     * Links the preview row to its media through mediaId, which the caller supplies.
     */
    public static ContentValues toContentValues(CloudMedia.PreviewImage previewImage, long mediaId) {

        ContentValues result = new ContentValues();
        result.put("preview_cloud_id", previewImage.getCloudId());
        result.put("media_id", mediaId);
        result.put("url", previewImage.getUrl());
        result.put("height", previewImage.getHeight());
        result.put("width", previewImage.getWidth());
        result.put("preview_filename", previewImage.getFilename());
        return result;
    }

    public static ContentValues toContentValues(CloudMedia.ProxyVideo proxyVideo) {

        ContentValues result = new ContentValues();
        result.put("proxy_cloud_id", proxyVideo.getCloudId());
        result.put("proxy_url", proxyVideo.getUrl());
        result.put("proxy_height", proxyVideo.getHeight());
        result.put("proxy_width", proxyVideo.getWidth());
        result.put("proxy_fps", proxyVideo.getFps());
        result.put("proxy_filename", proxyVideo.getFilename());
        return result;
    }


    /**
     * Stores the media Uri in its string form and the status as its numeric id; parseUpload
     * reverses both with Uri.parse and Status.withId.
     */
    public static ContentValues toContentValues(QueuedUpload queuedUpload) {
        ContentValues result = new ContentValues();
        result.put("uri", queuedUpload.getMediaUri().toString());
        result.put("gopro_user_id", queuedUpload.getGoProUserId());
        result.put("status", queuedUpload.getStatus().getId());
        return result;
    }


    /**
     * Returns the plain tags by passing a transform that drops the cache id from each XactData.
     */
    public static List<CloudHiLightTag> parseHiLights(final Cursor c) {
        return parseHiLights(c, new CloudUtil.ITransform<CloudSyncHelper.XactData<CloudHiLightTag>, CloudHiLightTag>() {
            @Override
            public CloudHiLightTag transform(CloudSyncHelper.XactData<CloudHiLightTag> source) {
                return source.getData();
            }
        });
    }


    /**
     * Walks every row from the first, wraps each parsed tag with that row's _id as its cache id,
     * and hands the pair to map; an empty cursor yields an empty list. The cursor is closed in the
     * finally block, even if parsing throws, so callers must not use it afterwards.
     */
    public static <T> List<T> parseHiLights(final Cursor c, CloudUtil.ITransform<CloudSyncHelper.XactData<CloudHiLightTag>, T> map) {

        List<T> result = new ArrayList<T>();
        try {
            if (!c.moveToFirst()) {
                return result;
            }

            do {
                long cacheId = c.getLong(c.getColumnIndex("_id"));
                result.add(map.transform(new CloudSyncHelper.XactData<>(parseHiLight(c), cacheId)));
            } while (c.moveToNext());
        } finally {
            if (c != null) {
                c.close();
            }

        }

        return result;
    }

    /**
     * Reads the tag from the cursor's current row without moving the cursor.
     */
    public static CloudHiLightTag parseHiLight(Cursor c) {
        return new CloudHiLightTag.Builder()
                .setCloudId(c.getLong(c.getColumnIndex("hilight_cloud_id")))
                .setMediaCloudId(c.getLong(c.getColumnIndex("cloud_media_id")))
                .setTime(c.getInt(c.getColumnIndex("tag_time")))
                .setUserId(c.getString(c.getColumnIndex("gopro_user_uuid")))
                .build();
    }

    /**
     * Same as the generic overload, with a transform that keeps only the media object.
     */
    public static List<CloudMedia> parseCloudMedia(final Cursor c) {
        return CloudMediaSerializer.parseCloudMedia(c, new CloudUtil.ITransform<CloudSyncHelper.XactData<CloudMedia>, CloudMedia>() {
            @Override
            public CloudMedia transform(CloudSyncHelper.XactData<CloudMedia> source) {
                return source.getData();
            }
        });
    }

    /**
     * Rows must be ordered so that all rows of one media item are adjacent: each change of
     * cloud_id finishes the previous builder and starts a new one. For rows with cloud ids 5, 5, 7
     * the result has two items; the first is built from two rows and carries the _id of the first
     * row with id 5 as its cache id.
     */
    public static <T> List<T> parseCloudMedia(final Cursor c, CloudUtil.ITransform<CloudSyncHelper.XactData<CloudMedia>, T> map) {

        List<T> result = new ArrayList<T>();
        try {
            if (!c.moveToFirst()) {
                return result;
            }

            int cacheIdIndex = c.getColumnIndex("_id");
            CloudMedia.Builder builder = null;
            // Starts at -1 as the no-previous-item value before the first row is read.
            long prevCloudId = -1;
            long prevCacheId = -1;
            do {
                long cloudId = c.getLong(c.getColumnIndex("cloud_id"));
                long cacheId = c.getLong(cacheIdIndex);
                if (prevCloudId != cloudId) {
                    if (builder != null) {
                        result.add(map.transform(new CloudSyncHelper.XactData<>(builder.build(), prevCacheId)));
                    }
                    builder = CloudMediaSerializer.fromMedia(c);
                    prevCloudId = cloudId;
                    prevCacheId = cacheId;
                }
                // Every row, including the one that opened the builder, contributes one preview
                // image and one proxy video.
                builder.addPreviewImage(CloudMediaSerializer.toPreviewImage(c));
                builder.addProxyVideo(CloudMediaSerializer.toProxyVideo(c));
            } while (c.moveToNext());

            // The loop only emits an item when the next id appears, so the last group is emitted
            // here.
            if (builder != null) {
                result.add(map.transform(new CloudSyncHelper.XactData<>(builder.build(), prevCacheId)));
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }


    /**
     * Reads one upload from the current row. The cursor must also carry the created, bytes_total
     * and bytes_uploaded columns, which the upload overload of toContentValues does not write.
     */
    public static QueuedUpload parseUpload(final Cursor c) {
        QueuedUpload queuedUpload = new QueuedUpload();
        queuedUpload.setMediaUri(Uri.parse(c.getString(c.getColumnIndex("uri"))));
        queuedUpload.setGoProUserId(c.getString(c.getColumnIndex("gopro_user_id")));
        queuedUpload.setCreated(c.getLong(c.getColumnIndex("created")));
        queuedUpload.setStatus(QueuedUpload.Status.withId(c.getInt(c.getColumnIndex("status"))));
        queuedUpload.setFileSize(c.getLong(c.getColumnIndex("bytes_total")));
        queuedUpload.setBytesUploaded(c.getLong(c.getColumnIndex("bytes_uploaded")));
        return queuedUpload;
    }


    /**
     * Parse a single media item together with the preview images and proxy videos of its rows,
     * starting at the cursor's current row
     */
    public static CloudMedia toMediaWithImages(Cursor c) {

        // Media fields come from the starting row, and that row's cloud_id decides which following
        // rows belong to this item.
        CloudMedia.Builder builder = CloudMediaSerializer.fromMedia(c);
        long cloudId = c.getLong(c.getColumnIndex("cloud_id"));
        do {
            long currentCloudId = c.getLong(c.getColumnIndex("cloud_id"));
            // Stops at the first row of the next item and leaves the cursor on it.
            if (currentCloudId != cloudId) {
                return builder.build();
            }
            builder.addPreviewImage(toPreviewImage(c));
            builder.addProxyVideo(toProxyVideo(c));
        } while (c.moveToNext());

        // Running out of rows moves the cursor past the last row, so this steps back to leave it
        // on that last row.
        c.moveToPrevious();
        return builder.build();
    }

    public static CloudMedia.Builder fromMedia(Cursor c) {

        CloudMedia.Builder result = new CloudMedia.Builder()
                .setCloudId(c.getLong(c.getColumnIndex("cloud_id")))
                .setGoProUserId(c.getString(c.getColumnIndex("gopro_user_uuid")))
                .setType(CloudMediaType.getType(c.getInt(c.getColumnIndex("media_type"))))
                .setTitle(c.getString(c.getColumnIndex("title")))
                .setDescription(c.getString(c.getColumnIndex("description")))
                .setFilename(c.getString(c.getColumnIndex("filename")))
                .setLocationName(c.getString(c.getColumnIndex("location_name")))
                .setActivityId(c.getLong(c.getColumnIndex("activity")))
                .setLatitude(c.getFloat(c.getColumnIndex("latitude")))
                .setLongitude(c.getFloat(c.getColumnIndex("longitude")))
                .setFavorited(CloudMediaSerializer.toBoolean(c.getInt(c.getColumnIndex("is_favorited"))))
                .setPublic(CloudMediaSerializer.toBoolean(c.getInt(c.getColumnIndex("is_public"))))
                .setDuration(c.getInt(c.getColumnIndex("duration")))
                .setHiLightCount(c.getInt(c.getColumnIndex("hilight_count")))
                .setShareUrl(c.getString(c.getColumnIndex("share_url")))
                .setPublishingState(CloudPublishingState.fromDb(c.getInt(c.getColumnIndex("publish_state"))))
                .setDeletedAt(c.getLong(c.getColumnIndex("deleted_date")))
                .setCaptureDate(c.getLong(c.getColumnIndex("capture_date")))
                .setGumi(c.getString(c.getColumnIndex("source_gumi")))
                .setParentCloudId(c.getLong(c.getColumnIndex("parent_cloud_id")));


        // Tokens that parse to zero or less, or fail to parse and take the -1 fallback, are
        // skipped; for example, "3,x,0,8" adds gear ids 3 and 8.
        String gear = c.getString(c.getColumnIndex("gear"));
        if (!TextUtils.isEmpty(gear)) {
            String[] gearTokens = gear.split(",");
            for (String token : gearTokens) {
                long gearId = GPNumberUtil.tryParseLong(token, -1L);
                if (gearId > 0) {
                    result.addGearId(gearId);
                }
            }
        }

        return result;
    }


    /**
     * Reads the preview image columns from the current row without moving the cursor.
     */
    public static CloudMedia.PreviewImage toPreviewImage(Cursor c) {
        return new CloudMedia.PreviewImage(c.getLong(c.getColumnIndex("preview_cloud_id")),
                c.getString(c.getColumnIndex("url")),
                c.getInt(c.getColumnIndex("height")),
                c.getInt(c.getColumnIndex("width")),
                c.getString(c.getColumnIndex("preview_filename")),
                c.getString(c.getColumnIndex("preview_gumi"))
        );
    }

    /**
     * Same per-row read for the proxy video; fps is read as a double.
     */
    public static CloudMedia.ProxyVideo toProxyVideo(Cursor c) {
        return new CloudMedia.ProxyVideo(c.getLong(c.getColumnIndex("proxy_cloud_id")),
                c.getString(c.getColumnIndex("proxy_url")),
                c.getInt(c.getColumnIndex("proxy_height")),
                c.getInt(c.getColumnIndex("proxy_width")),
                c.getDouble(c.getColumnIndex("proxy_fps")),
                c.getString(c.getColumnIndex("proxy_filename")),
                c.getString(c.getColumnIndex("proxy_gumi"))
        );
    }

    public static <T> CloudMediaCollection fromCollection(Cursor c) {

        // Accepts cursors whose request-state column is named either collection_flags_state or
        // flags_state, and likewise collection_id or _id for the table id below.
        int indexRequestState = c.getColumnIndex("collection_flags_state");
        if (indexRequestState == -1) {
            indexRequestState = c.getColumnIndex("flags_state");
        }

        CloudMediaCollection result = new CloudMediaCollection(
                c.getLong(c.getColumnIndex("cloud_id")),
                c.getString(c.getColumnIndex("gopro_user_uuid")),
                c.getString(c.getColumnIndex("title")));

        int indexTableId = c.getColumnIndex("collection_id");
        if (indexTableId == -1) {
            indexTableId = c.getColumnIndex("_id");
        }
        result.setTableId(c.getInt(indexTableId));
        result.setRequestStatus(c.getInt(indexRequestState));
        return result;

    }
}
