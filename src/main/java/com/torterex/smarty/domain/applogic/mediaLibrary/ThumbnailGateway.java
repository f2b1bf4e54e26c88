package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.torterex.common.GPFileUtil;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.BatchDownloadActivity;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.domain.model.mediaLibrary.ThumbnailHilightTag;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.service.CameraService;
import com.torterex.smarty.service.GoProMediaService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Perform CRUD operations on the thumbnail content provider given a {@link Context}.
 * Thumbnail files are cached below the external cache directory.
 */
public class ThumbnailGateway {
    public static final String TAG = ThumbnailGateway.class.getSimpleName();

    /**
     * Computed once when the class is loaded, so SmartyApp's instance must exist before any
     * ThumbnailGateway use; the path does not follow later changes to the cache directory.
     */
    private static final String THUMBS_CACHE_ROOT = SmartyApp.getInstance().getExternalCacheDir() + "/cameras";
    /**
     * The %s is filled with the URI-encoded folder name by buildThumbnailFilePath.
     */
    private static final String FORMAT_THUMBS_FILE = THUMBS_CACHE_ROOT + "/%s";

    /**
     * Initiate a thumbnail sync on a given camera
     * @param context {@link Context}
     * @param guid GUID of target camera
     * @param fromEmpty passed to the service as "notify_on_empty"
     * @param callback optional receiver for the result
     */
    public void syncThumbnailsWithCamera(Context context, String guid, boolean fromEmpty, ResultReceiver callback) {
        //Send a fetch command to the CameraService
        Intent fetch = new Intent(context, CameraService.class);
        fetch.putExtra(CameraService.EXTRA_CAMERA_GUID_STRING, guid);
        fetch.putExtra(CameraService.EXTRA_OP_CODE, CameraService.OP_FETCH_THUMBNAIL_LIST);
        fetch.putExtra(CameraService.EXTRA_NOTIFY_ON_EMPTY, fromEmpty);
        // The receiver extra is left out entirely when there is no callback.
        if (callback != null) {
            fetch.putExtra(CameraService.EXTRA_RESULT_RECEIVER, callback);
        }
        context.startService(fetch);
    }

    /**
     * Get the entire library cache, unfiltered
     * @param context {@link Context}
     * @return all cached thumbnails
     */
    public ArrayList<Thumbnail> getCameraThumbnails(Context context) {
        Cursor c = context.getContentResolver().query(GoProColumns.Thumbnail.URI_THUMBNAILS, null, null, null, null);
        return getThumbnails(c);
    }

    /**
     * Gets all media matching folderId and groupId (queries the Thumbnails table)
     * @param context {@link Context}
     * @param folderId folder ID to match media with
     * @param groupId groupId to match media with (0 returns the grouped list instead)
     * @return matching thumbnails
     */
    public ArrayList<Thumbnail> getMedia(Context context, int folderId, int groupId) {
        // A groupId of 0 ignores folderId and returns the whole grouped list.
        if (groupId == 0) {
            return getMediaByGroups(context);
        } else {
            // Both values are ints, so concatenating them into the clause needs no quoting or
            // selection args.
            String selection = "group_id=" + groupId + " AND folder_id=" + folderId;
            return getMediaWhere(context, selection);
        }
    }

    public ArrayList<Thumbnail> getMedia(Context context, List<Integer> group_ids){
        String selection;
        // A null or empty list returns an empty result without querying the provider.
        if (group_ids != null && group_ids.size() != 0) {
            // Arrays.toString gives "[3, 8, 12]"; stripping the brackets leaves "3, 8, 12" for the
            // IN clause.
            selection = "group_id IN (" + Arrays.toString(group_ids.toArray()).replaceAll("[\\[\\]]", "") + ")";
            return getMediaWhere(context, selection);
        }else{
            return new ArrayList<Thumbnail>();
        }
    }
    /** Return a List<Thumbnail> matching a SQL Where clause
     * @param context {@link Context}
     * @param selection SQL Where clause not including WHERE
     * @return matching thumbnails
     */
    public ArrayList<Thumbnail> getMediaWhere(Context context, String selection) {
        return getMediaWhere(context, GoProColumns.Thumbnail.URI_THUMBNAILS, selection, null);
    }

    /** Execute an arbitrary query and return a List<Thumbnail>
     * @param context {@link Context}
     * @param uri {@link android.net.Uri}
     * @param selection SQL Where clause without WHERE
     * @param selectionArgs selection args for insertion into selection clause
     * @return matching thumbnails
     */
    public ArrayList<Thumbnail> getMediaWhere(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor c = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        return getThumbnails(c);
    }

    /**
     * Returns the full list of thumbnails sectioned by groups
     * @param context {@link Context}
     * @return resulting List<Thumbnail>
     */
    public ArrayList<Thumbnail> getMediaByGroups(Context context) {
        Cursor c = context.getContentResolver().query(GoProColumns.Thumbnail.URI_THUMBNAILS_GROUPED, null, null, null, null);
        return getThumbnails(c);
    }

    /**
     * Returns all thumbnails with a transaction status of 1 (deleting)
     * @param context {@link Context}
     * @return thumbnails to delete
     */
    public ArrayList<Thumbnail> getThumbnailsToDelete(Context context) {
        Uri deleteUri = GoProColumns.Thumbnail.getItemsByTransactionStatus(GoProColumns.Flags.Transaction.DELETING);
        Cursor c = context.getContentResolver().query(deleteUri, null, null, null, null);
        return getThumbnails(c);
    }

    /**
     * Returns all thumbnails with a transaction status of 6 (copy requested)
     * @param context {@link Context}
     * @return thumbnails to copy
     */
    public ArrayList<Thumbnail> getThumbnailsForCopy(Context context) {
        Uri subsequentUri = GoProColumns.Thumbnail.getItemsByTransactionStatus(
                6);
        Cursor c = context.getContentResolver().query(subsequentUri, null, null, null, null);
        return getThumbnails(c);
    }

    /**
     * Reads all rows of a cursor into thumbnails and closes the cursor
     * @param cursor Cursor returned by the thumbnail provider, may be null
     * @return resulting List<Thumbnail>
     */
    private ArrayList<Thumbnail> getThumbnails(Cursor cursor) {
        ArrayList<Thumbnail> thumbnails = new ArrayList<>();
        try {
            // A null or empty cursor yields an empty list, and rows for which newInstance returns
            // null are skipped.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Thumbnail newThumb = Thumbnail.newInstance(cursor);
                    if (newThumb != null){
                        thumbnails.add(newThumb);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if building a Thumbnail throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnails;
    }

    /**
     * Insert a Collection of thumbnails using bulkInsert
     * @param context {@link Context}
     * @param thumbnails Collection of Thumbnail objects
     * @return number of successful inserts
     */
    public int insertThumbnails(Context context, Collection<Thumbnail> thumbnails) {
        // Array slots are filled in the collection's iteration order and the whole array goes to
        // the provider in one bulkInsert call.
        ContentValues[] cvArray = new ContentValues[thumbnails.size()];
        int index = 0;
        for (Thumbnail thumbnail : thumbnails) {
            cvArray[index++] = Thumbnail.getContentValues(thumbnail);
        }
        return context.getContentResolver().bulkInsert(GoProColumns.Thumbnail.URI_THUMBNAILS, cvArray);
    }

    /**
     * Insert a Collection of HiLightTags using bulkInsert
     * @param context {@link Context}
     * @param hiLightTags Collection of HiLightTag objects
     * @return number of successful inserts
     */
    public int insertHilightTags(Context context, Collection<ThumbnailHilightTag> hiLightTags) {
        ContentValues[] cvArray = new ContentValues[hiLightTags.size()];
        int index = 0;
        for (ThumbnailHilightTag tag : hiLightTags) {
            cvArray[index++] = tag.getContentValues();
        }
        return context.getContentResolver().bulkInsert(GoProColumns.HiLightTag.URI_HILIGHT_TAGS, cvArray);
    }

    /**
     * Marks every (folder_id, file_id) pair reported by the chapters-counted query with
     * is_chaptered=1 in one batch; returns null if the batch fails.
     */
    public ContentProviderResult[] setIsChapteredFlags(Context context){
        List<Pair<Integer, Integer>> chapterIdPair = getChapterIds(context);
        ContentProviderResult[] result = null;
        ContentValues chapters = new ContentValues();
        chapters.put("is_chaptered", 1);

        ArrayList<ContentProviderOperation> batchUpdate = new ArrayList<>();
        // One builder is reused for every operation; withSelection replaces the previous
        // selection, so each build() gets only its own pair's clause.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GoProColumns.Thumbnail.URI_THUMBNAILS);
        builder.withValues(chapters);
        for (Pair<Integer, Integer> id : chapterIdPair) {
            // For the pair (100, 3) this selects the videos with "folder_id=100 AND file_id=3".
            builder.withSelection("folder_id=" + id.first + " AND file_id=" + id.second + " AND media_type=2", null);
            batchUpdate.add(builder.build());
        }

        // Any exception from applyBatch is logged and swallowed, so callers must accept a null
        // result.
        try{
            result = context.getContentResolver().applyBatch(GoProColumns.AUTHORITY, batchUpdate);
        } catch(Exception e) {
            Log.w(CameraService.TAG, "Bulk Update Failed", e);
        }

        return result;
    }

    private List<Pair<Integer, Integer>> getChapterIds(Context context){
        Cursor chapters = null;
        List<Pair<Integer, Integer>> chapterIds = new ArrayList<>();
        try {
            chapters = context.getContentResolver().query(GoProColumns.Thumbnail.URI_THUMBNAILS_CHAPTERS_COUNTED, null, null, null, null);
            // A non-null cursor is expected here; no rows gives an empty list.
            if (!chapters.moveToFirst()) {
                return chapterIds;
            }
            do {
                // Each pair is (folder_id, file_id), one per row of the chapters-counted query.
                Pair<Integer, Integer> current = new Pair<>(chapters.getInt(chapters.getColumnIndex("folder_id")),
                        chapters.getInt(chapters.getColumnIndex("file_id")));
                chapterIds.add(current);
            } while (chapters.moveToNext());
        } finally {
            if(chapters != null) {
                chapters.close();
            }
        }
        return chapterIds;
    }

    /**
     * Update a thumbnail and its attributes
     * @param context {@link Context}
     * @param id (GoProMedia) to update
     * @param cv {@link android.content.ContentValues} containing attributes to update
     * @return the number of rows affected
     */
    public int updateThumbnail(Context context, long id, ContentValues cv) {
        return context.getContentResolver().update(GoProColumns.Thumbnail.getSingleItemUri(id), cv, null, null);
    }

    /**
     * Start {@link GoProMediaService} to delete indicated media items
     * @param context {@link android.content.Context}
     * @param guid of source camera
     * @param gpMediaIds IDs of items to delete
     * @param isGroup True if group delete
     * @param callback receiver for the result
     */
    public void deleteThumbnails(Context context, String guid, long[] gpMediaIds, boolean isGroup, ResultReceiver callback) {
        Intent deleteRequest = new Intent(context, GoProMediaService.class);
        deleteRequest.putExtra(GoProMediaService.EXTRA_OP_CODE, GoProMediaService.OP_DELETE_MEDIA);
        deleteRequest.putExtra(GoProMediaService.EXTRA_CAMERA_GUID_STRING, guid);
        deleteRequest.putExtra(GoProMediaService.EXTRA_REQUEST_DELETE_IDS, gpMediaIds);
        deleteRequest.putExtra(GoProMediaService.EXTRA_REQUEST_APPLY_TO_GROUP_BOOL, isGroup);
        // Unlike the sync request, the receiver extra is added even when callback is null.
        deleteRequest.putExtra(GoProMediaService.EXTRA_RESULT_RECEIVER, callback);
        context.startService(deleteRequest);
    }

    /**
     * Start {@link BatchDownloadActivity} to download indicated media items
     * @param context {@link android.content.Context}
     * @param guid GUID of owner camera
     * @param ids IDs of items as listed in database
     * @param resolutions Requested resolutions
     * @param isGroup True if group download
     * @param allPhotoType True if the thumnails are all photos
     */
    public void downloadThumbnails(Context context, String guid, long[] ids, int resolutions, boolean isGroup, boolean allPhotoType){
        Intent downloadRequest = new Intent(context, BatchDownloadActivity.class);
        downloadRequest.putExtra("camera_guid", guid);
        downloadRequest.putExtra("media_download_ids", ids);
        downloadRequest.putExtra("media_resolution_int", resolutions);
        downloadRequest.putExtra("media_download_groups", isGroup);
        downloadRequest.putExtra("force_photo_type", allPhotoType);
        context.startActivity(downloadRequest);
    }

    /**
     * Delete all cached database rows and files
     * @param context {@link Context}
     * @return number of rows deleted
     */
    public int deleteAllThumbnails(Context context) {
        // Cached files go first, then every thumbnail row; a null selection deletes all rows.
        File thumbCache = new File(THUMBS_CACHE_ROOT);
        if (thumbCache.exists()) {
            GPFileUtil.deleteFile(thumbCache);
        }
        return context.getContentResolver().delete(GoProColumns.Thumbnail.URI_THUMBNAILS, null, null);
    }

    /**
     * Delete all HiLight tags associated with a given GpMedia
     * @param context {@link Context}
     * @param gpMediaId Thumbnail ID who's tags are to be deleted
     * @return number of rows deleted
     */
    public int deleteHilightTagsForThumbnail(Context context, long gpMediaId) {
        // gpMediaId is a long, so it is concatenated directly into the clause.
        String deleteString = "thumbnail_id="+gpMediaId;
        return context.getContentResolver().delete(GoProColumns.HiLightTag.URI_HILIGHT_TAGS, deleteString, null);
    }

    /**
     * Get a Thumbnail given a WiFi URI
     * @param context {@link Context}
     * @param remoteUri WiFi URI
     * @return Thumbnail
     */
    public Thumbnail getThumbnail(Context context, Uri remoteUri){
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // The URI string is passed as a bound argument and must match the stored value
            // exactly; only the first matching row is returned.
            cursor = contentResolver.query(GoProColumns.Thumbnail.URI_THUMBNAILS, null, "remote_thumb_uri =?",
                    new String[]{remoteUri.toString()}, null);
            // No match returns null rather than an empty Thumbnail.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return Thumbnail.newInstance(cursor);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Get a Thumbnail given a GoProMedia ID
     * @param context {@link Context}
     * @param gpMediaID GoProMedia ID
     * @return Thumbnail
     */
    public Thumbnail getThumbnail(Context context, long gpMediaID){
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(GoProColumns.Thumbnail.getSingleItemUri(gpMediaID), null, null, null, null);
            // Returns null when no row has this ID.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return Thumbnail.newInstance(cursor);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public List<Thumbnail> getThumbnails(Context context, long[] gpMediaID){
        List<Long> ids = new ArrayList<>();
        if (gpMediaID != null) {
            for (long id : gpMediaID) {
                ids.add(id);
            }
        }
        // TextUtils.join inserts no spaces, so {4, 7} gives "_id IN (4,7)".
        return getMediaWhere(context, "_id IN (" + TextUtils.join(",", ids) + ")");
    }

    /**
     * Gets a list of HiLight tags given a GoProMedia ID
     * @param context {@link Context}
     * @param gpMediaId GPMedia ID
     * @return list of HilightTag
     */
    public List<ThumbnailHilightTag> getHilightTagsForId(Context context, long gpMediaId){
        ArrayList<ThumbnailHilightTag> hilightTag = new ArrayList<>();
        Cursor c = null;
        try {
          // Rows come back sorted by tag_time, so the tags are in clip order.
          c = context.getContentResolver().query(GoProColumns.HiLightTag.URI_HILIGHT_TAGS,
                    null,
                    "thumbnail_id=" + gpMediaId,
                    null,
                    "tag_time ASC");

            if (c.moveToFirst()){
                do{
                    // The thumbnail ID comes from the argument, not from the row; only tag_time is
                    // read from the cursor.
                    hilightTag.add(new ThumbnailHilightTag.Builder()
                    .setThumnailId(gpMediaId)
                    .setTagTime(c.getInt(c.getColumnIndex("tag_time")))
                    .build());
                }while (c.moveToNext());
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return hilightTag;
    }

    /** Get a list of hilight times as int (time from start of clip)
     * @param context {@link Context}
     * @param gpMediaId GPMedia ID
     * @return list of hilight times
     */
    public List<Integer> getHilightTagTimesForId(Context context, long gpMediaId){
        ArrayList<Integer> hilightTimes = new ArrayList<>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(GoProColumns.HiLightTag.URI_HILIGHT_TAGS,
                    null,
                    "thumbnail_id=" + gpMediaId,
                    null,
                    "tag_time ASC");

            // Times are in ascending order because of the "tag_time ASC" sort.
            if (c.moveToFirst()){
                do{
                    hilightTimes.add(c.getInt(c.getColumnIndex("tag_time")));
                }while (c.moveToNext());
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return hilightTimes;
    }

    /**
     * Only ensures the parent directory exists and builds a file-scheme URI for the path; no bytes
     * are written and the file itself is not created here.
     */
    public Uri saveFileToDisk(Context context, final String folderName, final String fileName){
        File outFile = new File(buildThumbnailFilePath(folderName), fileName);
        // The result of mkdirs is ignored, so an existing directory is fine.
        outFile.getParentFile().mkdirs();

        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_FILE)
                .authority(context.getString(R.string.package_name))
                .path(outFile.getPath())
                .build();
    }

    public String buildThumbnailFilePath(final String folderName) {
        // Uri.encode escapes "/" and other reserved characters, so a folder name always becomes a
        // single directory right below THUMBS_CACHE_ROOT; "100GOPRO" maps to
        // ".../cameras/100GOPRO".
        return String.format(FORMAT_THUMBS_FILE, Uri.encode(folderName));
    }

    /**
     * Counts are looked up by folder ID first, then by group ID.
     */
    public MediaItemDuration.GroupCounter<Thumbnail> createGroupCounter(Context context) {
        return createCountMap(context, GoProColumns.Thumbnail.URI_THUMBNAILS_GROUPS_COUNTED, "group_id", new KeyStrategy() {
            @Override
            public int getKey(Thumbnail media) {
                return media.getGroupId();
            }
        });
    }

    /**
     * Counts are looked up by folder ID first, then by file ID, so all chapters of one file share
     * a count.
     */
    public MediaItemDuration.GroupCounter<Thumbnail> createChapterCounter(Context context) {
        return createCountMap(context, GoProColumns.Thumbnail.URI_THUMBNAILS_CHAPTERS_COUNTED, "file_id", new KeyStrategy() {
            @Override
            public int getKey(Thumbnail media) {
                return media.getFileId();
            }
        });
    }

    /**
     * Builds a two-level map, folder_id to (groupColumn value to _count); the keyStrategy must
     * read the same field from a Thumbnail that groupColumn names in the cursor.
     */
    private MediaItemDuration.GroupCounter<Thumbnail> createCountMap(Context context, Uri queryUri, String groupColumn, KeyStrategy keyStrategy) {
        SparseArray<SparseIntArray> countByFolderMap = new SparseArray<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(queryUri, null, null, null, null);
            // A null cursor from the provider is not handled here; an empty cursor gives a map
            // that returns 0 for every item.
            if (cursor.moveToFirst()) {
                do {
                    final int folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));
                    final int groupId = cursor.getInt(cursor.getColumnIndex(groupColumn));
                    final int count = cursor.getInt(cursor.getColumnIndex("_count"));

                    // Inner maps are created on demand, one per distinct folder_id.
                    SparseIntArray groupCountMap = countByFolderMap.get(folderId);

                    if (groupCountMap == null) {
                        groupCountMap = new SparseIntArray();
                        countByFolderMap.put(folderId, groupCountMap);
                    }
                    // If two rows share folder and key, the later row's count wins.
                    groupCountMap.put(groupId, count);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The same map class serves both group and chapter counts; only the key strategy differs.
        return new FolderChapterCountMap(countByFolderMap, keyStrategy);
    }

    /**
     * Chooses which Thumbnail field is used as the inner key of the count map.
     */
    private interface KeyStrategy {
        int getKey(Thumbnail media);
    }

    /**
     * Count lookup keyed by folder ID, then group ID; items whose folder or group is absent count
     * as 0.
     */
    public static class FolderGroupCountArray extends SparseArray<GroupCountArray> implements MediaItemDuration.GroupCounter<Thumbnail> {
        @Override
        public int getCount(Thumbnail mediaItem) {
            int numElements = 0;
            GroupCountArray groupCountArray = get(mediaItem.getFolderId());

            if (groupCountArray != null) {
                // SparseIntArray.get returns 0 for a missing key.
                numElements = groupCountArray.get(mediaItem.getGroupId());
            }
            return numElements;
        }
    }

    /**
     * Count lookup keyed by folder ID, then by whatever key the strategy extracts; the map is held
     * as given, not copied.
     */
    public static class FolderChapterCountMap implements MediaItemDuration.GroupCounter<Thumbnail> {
        private final SparseArray<? extends SparseIntArray> mFolderCountMap;
        private final KeyStrategy mKeyStrategy;

        private FolderChapterCountMap(SparseArray<? extends SparseIntArray> folderCountMap, KeyStrategy keyStrategy) {
            mFolderCountMap = folderCountMap;
            mKeyStrategy = keyStrategy;
        }

        @Override
        public int getCount(Thumbnail mediaItem) {
            // Stays 0 when either the folder or the inner key is absent.
            int numElements = 0;
            SparseIntArray groupCountArray = mFolderCountMap.get(mediaItem.getFolderId());

            if (groupCountArray != null) {
                numElements = groupCountArray.get(mKeyStrategy.getKey(mediaItem));
            }
            return numElements;
        }
    }

    /**
     * Marker subclass so FolderGroupCountArray has a named value type; it adds no behaviour.
     */
    public static class GroupCountArray extends SparseIntArray {}

}
