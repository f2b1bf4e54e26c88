/*
 * Reads the app's own photos and videos from the app-roll image and video content URIs and turns
 * them into AppRollMedia lists, counts and album names. It also starts background services for
 * downloads, cancels and deletes by sending them Intents. Most reads query images first and videos
 * second, so combined results list images before videos. Grouped media, meaning items with a
 * non-zero group id, is collapsed to one representative per session, folder and group through
 * nested maps, and the same nesting backs the per-group counter. Reads that go through
 * parseMediaFromUri honour the album filter set with setBucketIds, and they hand rows flagged for
 * deletion to the delete service instead of returning them.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.loader.MergeCursorLoader;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.service.GoProMediaService;
import com.torterex.smarty.service.MediaStoreService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AppRollGateway {

    public static final String TAG = AppRollGateway.class.getSimpleName();

    /** When set, only media of these albums (album_id values) are listed. */
    private String[] mBucketIds;

    /**
     * The array is stored as given and read on every later parseMediaFromUri call, so it affects
     * getMedia, getThumbnailsWhere, getThumbnails and createGroupCounter until it is replaced;
     * passing null removes the album filter.
     */
    public void setBucketIds(String[] bucketIds) {
        mBucketIds = bucketIds;
    }

    /**
     * Same as the full overload with enableNotifications set to true.
     */
    public void downloadFiles(Context context, String guid, long[] mediaIds, int resolution, boolean delete, boolean forcePhoto, String remotePrefix, ResultReceiver receiver) {
        downloadFiles(context, guid, mediaIds, resolution, delete, forcePhoto, true, remotePrefix, receiver);
    }

    /**
     * Packs every argument into one Intent for the media download service and returns at once. The
     * receiver travels inside the Intent so the service can report back; nothing is returned here.
     * The delete flag is sent under the apply-to-group extra key.
     */
    public void downloadFiles(Context context, String guid, long[] mediaIds, int resolution, boolean delete, boolean forcePhoto, boolean enableNotifications, String remotePrefix, ResultReceiver receiver) {
        Intent intent = new Intent(context, GoProMediaService.class);
        intent.putExtra(GoProMediaService.EXTRA_OP_CODE, GoProMediaService.OP_DOWNLOAD_MEDIA_LIST);
        intent.putExtra(GoProMediaService.EXTRA_REQUEST_THUMBNAIL_IDS, mediaIds);
        intent.putExtra(GoProMediaService.EXTRA_REQUEST_RESOLUTION, resolution);
        intent.putExtra(GoProMediaService.EXTRA_RESULT_RECEIVER, receiver);
        intent.putExtra(GoProMediaService.EXTRA_CAMERA_GUID_STRING, guid);
        intent.putExtra(GoProMediaService.EXTRA_REQUEST_APPLY_TO_GROUP_BOOL, delete);
        intent.putExtra(GoProMediaService.EXTRA_REQUEST_FORCE_PHOTO_TYPE, forcePhoto);
        intent.putExtra(GoProMediaService.EXTRA_REQUEST_ENABLE_NOTIFICATIONS, enableNotifications);
        intent.putExtra(GoProMediaService.EXTRA_REMOTE_URI_BASE, remotePrefix);
        context.startService(intent);
    }

    /**
     * Sends only the op code and the ids; no receiver or camera guid goes with a cancel.
     */
    public void cancelDownload(Context context, long[] mediaIds) {
        Intent intent = new Intent(context, GoProMediaService.class);
        intent.putExtra(GoProMediaService.EXTRA_OP_CODE, GoProMediaService.OP_CANCEL_DOWNLOAD_MEDIA);
        intent.putExtra(GoProMediaService.EXTRA_REQUEST_THUMBNAIL_IDS, mediaIds);
        context.startService(intent);

    }

    /**
     * Carries only the op code, so the service gets no ids to narrow the cancel.
     */
    public void cancelAllDownloads(Context context) {
        Intent intent = new Intent(context, GoProMediaService.class);
        intent.putExtra(GoProMediaService.EXTRA_OP_CODE, GoProMediaService.OP_CANCEL_ALL_DOWNLOAD_MEDIA);
        context.startService(intent);
    }

    /**
     * Takes the groupId 0 path of the four-argument getMedia, so the session and folder arguments
     * are ignored. The result is the collapsed list of ungrouped items plus one item per group,
     * and the elapsed time is only logged.
     */
    public ArrayList<AppRollMedia> getMedia(Context context) {
        long time = System.currentTimeMillis();
        ArrayList<AppRollMedia> mediaList = getMedia(context, "", 0, 0);

        long time2 = System.currentTimeMillis();
        Log.i(TAG, String.format("getThumbnails duration %d msecs", time2 - time));
        return mediaList;

    }

    /**
     * With groupId 0 it returns every ungrouped item plus the first-seen item of each (session,
     * folder, group). With a non-zero groupId it returns all members that match the given session,
     * folder and group. For example, sessionId "5", folderId 100 and groupId 3 build the selection
     * (session_id=5) AND (folder_id=100) AND (group_id=3). An empty sessionId or a zero folderId
     * drops that term.
     */
    public ArrayList<AppRollMedia> getMedia(Context context, String sessionId, int folderId, int groupId) {

        ArrayList<AppRollMedia> thumbnails = new ArrayList<AppRollMedia>();

        SessionMap sessions = new SessionMap();

        // Getting ALL thumbnails headers
        if (groupId == 0) {
            // Ungrouped items and group representatives end up in this one collection; the
            // collection type decides the final order, and the returned list is copied from it.
            AppRollMedia.DateModifiedCollection resultSet = new AppRollMedia.DateModifiedCollection();

            ArrayList<AppRollMedia> mediaListAllGoPro = getThumbnailsWhere(context, null);

            // Iterate through all headers and create a hash map consisting of session/folder/group
            for (AppRollMedia media : mediaListAllGoPro) {
                // Group id 0 marks an ungrouped item, which is listed as is and never enters the
                // session map.
                if (media.getGroupId() == 0) {
                    resultSet.add(media);
                    continue;
                }

                FolderMap folders = sessions.get(media.getSessionId());
                if (folders == null) {
                    folders = new FolderMap();
                    sessions.put(media.getSessionId(), folders);
                }

                GroupMap groups = folders.get(media.getFolderId());
                if(groups == null) {
                    groups = new GroupMap();
                    folders.put(media.getFolderId(), groups);
                }

                // Only the first item seen for a group is kept. In query order, with images before
                // videos, that item becomes the group's representative.
                if (groups.get(media.getGroupId()) == null) {
                    groups.put(media.getGroupId(), media);
                }
            }

            // Flattens the three-level index into the result. SparseArray.valueAt walks keys in
            // ascending order, but HashMap session order is unspecified, so the final order comes
            // only from the collection.
            for (Map.Entry<String, FolderMap> session : sessions.entrySet()) {
                FolderMap folders = session.getValue();

                for(int i = 0; i < folders.size(); i++) {
                    GroupMap groups = folders.valueAt(i);

                    for(int j = 0; j < groups.size(); j++) {
                        resultSet.add(groups.valueAt(j));
                    }
                }
            }

            thumbnails = new ArrayList<AppRollMedia>(resultSet);
        }
        else {
            StringBuilder sbSelection = new StringBuilder();
            if(!TextUtils.isEmpty(sessionId)){
                sbSelection.append("(").append("session_id")
                        .append("=").append(sessionId).append(")");
            }

            // Each later term adds " AND " only when an earlier term exists, so any subset of the
            // filters yields valid SQL; for example, group 3 alone gives (group_id=3).
            if(folderId != 0) {
                if(sbSelection.length() > 0){
                    sbSelection.append(" AND ");
                }

                sbSelection.append("(").append("folder_id")
                        .append("=").append(folderId).append(")");
            }

            if(groupId != 0) {
                if(sbSelection.length() > 0){
                    sbSelection.append(" AND ");
                }

                sbSelection.append("(").append("group_id")
                        .append("=").append(groupId).append(")");
            }

            // obtain thumbnail headers for the group of thumbnails
            Log.i(TAG, "before SFG query");
            long time = System.currentTimeMillis();
            // getThumbnailsWhere adds the album filter from setBucketIds but not the package-path
            // filter that appendGpWhere builds.
            thumbnails = getThumbnailsWhere(context, sbSelection.toString());
            long time2 = System.currentTimeMillis();
            Log.i(TAG, String.format("SFG query duration %d msecs", time2 - time));
        }
        return thumbnails;
    }

    /**
     * Counts every item under the package-path filter; the album filter from setBucketIds is not
     * applied to counts.
     */
    public int getMediaCount(Context context) {
        return getMediaCountWhere(context, null);
    }

    /**
     * Runs count(*) against the image URI and then the video URI with the same selection and adds
     * the two results; for example, 12 images and 5 videos give 17. Any runtime exception is
     * printed and the count reached so far is returned, so a failure on the video query still
     * returns the image count.
     */
    public int getMediaCountWhere(Context context, String selection) {
        int count = 0;
        // The caller's selection is wrapped, so "group_id>0" becomes the package-path LIKE test
        // AND (group_id>0); a null or empty selection leaves only the LIKE test.
        selection = appendGpWhere(context, selection);
        Log.d(TAG, "getThumbnailsCountWhere " + selection);
        Cursor ci = null;
        Cursor cv = null;

        try {
            ci = context.getContentResolver().query(GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES,
                    new String[]{"count(*) AS _count"}, selection, null,
                    null);
            if (ci.moveToFirst()) {
                // The alias _count in the projection lets the value be read by name, however the
                // provider would otherwise name the expression column.
                count += ci.getInt(ci.getColumnIndex("_count"));
            }
            cv = context.getContentResolver().query(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO,
                    new String[]{"count(*) AS _count"}, selection, null,
                    null);
            if (cv.moveToFirst()) {
                count += cv.getInt(cv.getColumnIndex("_count"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (ci != null) {
                ci.close();
            }
            if (cv != null) {
                cv.close();
            }
        }
        Log.i(TAG, "getMediaCountWhere count " + count);
        return count;
    }

    /**
     * Opens the full merged image-plus-video cursor on every call, so position counts images first
     * and videos after. A position outside the rows returns null. The item is built before the
     * finally closes the cursor, and rows flagged for deletion are not filtered out here.
     */
    public AppRollMedia getMediaAt(Context context, int position) {
        Cursor cur = null;
        try {
            cur = queryAllMedia(context);
            Log.d(TAG, String.format("cur count %d position %d", cur.getCount(), position));
            if (!cur.moveToPosition(position)) {
                return null;
            }
            return AppRollMedia.newInstance(cur);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Searches forward from position for the first photo or playable item, then wraps to the start
     * and checks rows 0 to position minus 1. For position 3, when rows 3 onward are all
     * unplayable, rows 0, 1 and 2 are tried. If position lies outside the cursor, no row is tested
     * and null is returned.
     */
    public AppRollMedia getPlayableMediaNearPosition(Context context, int position) {
        Cursor cur = null;
        try {
            cur = queryAllMedia(context);
            if(cur.moveToPosition(position)) {
                do {
                    AppRollMedia media = AppRollMedia.newInstance(cur);
                    if(media.isPhoto() || media.isPlayable()) {
                        return media;
                    }
                } while(cur.moveToNext());

                // Nothing playable from position onward, now try from the start
                if(cur.moveToPosition(0)) {
                    int curr = 0;
                    do {
                        AppRollMedia media = AppRollMedia.newInstance(cur);
                        if(media.isPhoto() || media.isPlayable()) {
                            return media;
                        }
                    } while(++curr < position && cur.moveToNext());
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return null;
    }

    /**
     * Queries images and then videos with the same selection plus the album filter, splitting rows
     * into kept results and items to delete. The delete runs asynchronously, but the returned list
     * already leaves out the flagged rows.
     */
    public ArrayList<AppRollMedia> getThumbnailsWhere(Context context, String selection) {
        ArrayList<AppRollMedia> result = new ArrayList<AppRollMedia>();
        ArrayList<AppRollMedia> toDelete = new ArrayList<AppRollMedia>();
        parseMediaFromUri(context, GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES, selection, result, toDelete);
        parseMediaFromUri(context, GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO, selection, result, toDelete);

        // delete media marked for deletion
        if (!toDelete.isEmpty()) {
            // wholeGroup is false and the receiver is null, so the delete service sends no reply
            // to this caller.
            deleteMedia(context, toDelete, false, null);
        }
        return result;
    }

    /**
     * Works like the grouped branch of getMedia, but on one caller-supplied URI and without
     * ungrouped items. Rows whose group id is not positive are dropped, and each (session, folder,
     * group) contributes its first row.
     */
    public ArrayList<AppRollMedia> getThumbnailsByGroup(Context context, Uri uri,
                                                        String selection, String[] selectionArgs) {
        ArrayList<AppRollMedia> thumbnails = getThumbnails(context, uri, selection, selectionArgs);

        AppRollMedia.DateModifiedCollection resultSet = new AppRollMedia.DateModifiedCollection();

        SessionMap sessions = new SessionMap();

        // Iterate through all headers and create a hash map consisting of session/folder/group
        for (AppRollMedia media : thumbnails) {
            // Only positive group ids are indexed, so ungrouped rows with id 0 never reach the
            // result.
            if(media.getGroupId() > 0) {
                FolderMap folders = sessions.get(media.getSessionId());
                if (folders == null) {
                    folders = new FolderMap();
                    sessions.put(media.getSessionId(), folders);
                }

                GroupMap groups = folders.get(media.getFolderId());
                if(groups == null) {
                    groups = new GroupMap();
                    folders.put(media.getFolderId(), groups);
                }

                if (groups.get(media.getGroupId()) == null) {
                    groups.put(media.getGroupId(), media);
                }
            }
        }

        for (Map.Entry<String, FolderMap> session : sessions.entrySet()) {
            FolderMap folders = session.getValue();

            for(int i = 0; i < folders.size(); i++) {
                GroupMap groups = folders.valueAt(i);

                for(int j = 0; j < groups.size(); j++) {
                    resultSet.add(groups.valueAt(j));
                }
            }
        }

        return new ArrayList<AppRollMedia>(resultSet);
    }

    /**
     * Runs one query on uri with the album filter added and returns the non-flagged rows in
     * provider order; flagged rows go to the delete service.
     */
    public ArrayList<AppRollMedia> getThumbnails(Context context, Uri uri, String selection,
                                                 String[] selectionArgs) {
        ArrayList<AppRollMedia> thumbnails = new ArrayList<AppRollMedia>();
        ArrayList<AppRollMedia> toDelete = new ArrayList<AppRollMedia>();

        parseMediaFromUri(context, uri, selection, selectionArgs, thumbnails, toDelete);

        // delete media marked for deletion
        if (!toDelete.isEmpty()) {
            deleteMedia(context, toDelete, false, null);
        }

        return thumbnails;
    }

    /**
     * Builds two queries with the same package-path filter and no projection or sort order; the
     * merged cursor returns all image rows before all video rows.
     */
    private Cursor queryAllMedia(Context context) {
        String selection = appendGpWhere(context);
        QueryParams qi = new QueryParams(GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES, null, selection, null, null);
        QueryParams qv = new QueryParams(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO, null, selection, null, null);
        return mergeQueries(context, new QueryParams[] {qi, qv} );
    }

    private void parseMediaFromUri(Context context, Uri queryUri, String selection,
                                   ArrayList<AppRollMedia> thumbnails, ArrayList<AppRollMedia> toDelete) {
        parseMediaFromUri(context, queryUri, selection, null, thumbnails, toDelete);
    }

    /**
     * Appends the album filter to the caller's selection and arguments, runs the query, and routes
     * each row into toDelete or thumbnails. Both lists belong to the caller and are appended to,
     * never cleared, so two calls with the same lists accumulate images then videos.
     */
    private void parseMediaFromUri(Context context, Uri queryUri, String selection, String[] selectionArgs,
                                   ArrayList<AppRollMedia> thumbnails, ArrayList<AppRollMedia> toDelete) {

        String args = "{";
        if(selectionArgs != null) {
            for(int i = 0; i < selectionArgs.length; i++) {
                if(i > 0) {
                    args += "; ";
                }

                args += selectionArgs[i];
            }
        }
        args += "}";

        // DatabaseUtils.concatenateWhere parenthesises both sides, so "group_id>0" with two album
        // ids becomes (group_id>0) AND (album_id IN (?,?)). The ids are added after any caller
        // arguments so the placeholders line up in order. With a null selection only the IN clause
        // remains.
        if (mBucketIds != null) {
            selection = DatabaseUtils.concatenateWhere(selection,
                    "album_id IN (" + TextUtils.join(",", Collections.nCopies(mBucketIds.length, "?")) + ")");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, mBucketIds);
        }

        Cursor cv = null;
        try {
            cv = context.getContentResolver().query(queryUri, null, selection, selectionArgs,
                    null);
            // An empty result returns without touching either list; the finally still closes the
            // cursor.
            if (!cv.moveToFirst()) {
                return;
            }
            do {
                // get thumbnail object
                AppRollMedia current = AppRollMedia.newInstance(cv);

                // check if the file has been marked for deletion. if true add to delete queue
                if (cv.getInt(cv.getColumnIndex("xact_flag")) == 1
                        && current.checkForDeletion(context)) {
                    toDelete.add(current);
                } else {
                    thumbnails.add(current);
                }
            } while (cv.moveToNext());

        }
        finally
        {
            if(cv != null) cv.close();
        }
    }

    /**
     * Builds the single-item URI from id and view and reads it without the package-path or album
     * filters.
     */
    public AppRollMedia getMedia(Context context, long id, int view) {
        Uri iuri = MediaStoreHelper.getGoProAlbumUri(id, view);
        return getMedia(context, iuri);
    }

    /**
     * Returns the first row of uri as an AppRollMedia, or null when the query has no rows; any
     * extra rows are ignored.
     */
    public AppRollMedia getMedia(Context context, Uri uri) {
        AppRollMedia result = null;
        Cursor cms = null;
        try {
            cms = context.getContentResolver().query(uri, null, null, null,
                    null);
            if (!cms.moveToFirst()) {
                return null;
            }

            result = AppRollMedia.newInstance(cms);
        } finally {
            if(cms != null) cms.close();
        }

        return result;
    }

    /**
     * Counts items per (session, folder, group) over rows with a positive group id. It uses
     * getThumbnailsWhere, so the album filter applies and flagged rows are not counted. For
     * example, three rows in session "a", folder 2, group 7 give a count of 3 for any item with
     * those ids.
     */
    public MediaItemDuration.GroupCounter<AppRollMedia> createGroupCounter(Context context) {
        GroupCountSessionMap sessions = new GroupCountSessionMap();

        StringBuilder sbSelection = new StringBuilder();
        sbSelection.append("(").append("group_id")
                .append(">0)");

        ArrayList<AppRollMedia> mediaList = getThumbnailsWhere(context, sbSelection.toString());

        for (AppRollMedia media : mediaList) {
            GroupCountFolderMap folders = sessions.get(media.getSessionId());
            if (folders == null) {
                folders = new GroupCountFolderMap();
                sessions.put(media.getSessionId(), folders);
            }

            GroupCountArray groups = folders.get(media.getFolderId());
            if(groups == null) {
                groups = new GroupCountArray();
                folders.put(media.getFolderId(), groups);
            }

            int groupId = media.getGroupId();
            // SparseIntArray.get returns 0 for a missing key, so the first item of a group stores
            // 1 without a separate check.
            groups.put(groupId, groups.get(groupId) + 1);
        }

        return sessions;
    }

    /**
     * The three classes below form a session id to folder id to group id index, with the leaf
     * holding one AppRollMedia per group.
     */
    private static class SessionMap extends HashMap<String, FolderMap> {
    }

    private static class FolderMap extends SparseArray<GroupMap> {
    }

    private static class GroupMap extends SparseArray<AppRollMedia> {
    }

    /**
     * createGroupCounter returns this as its GroupCounter. getCount falls back to 0 when any level
     * of the index is missing, for example for an ungrouped item.
     */
    public static class GroupCountSessionMap extends HashMap<String, GroupCountFolderMap> implements MediaItemDuration.GroupCounter<AppRollMedia> {

        @Override
        public int getCount(AppRollMedia media) {
            int count = 0;
            GroupCountFolderMap folders = this.get(media.getSessionId());
            if(folders != null) {
                GroupCountArray groups = folders.get(media.getFolderId());
                if(groups != null) {
                    count = groups.get(media.getGroupId());
                }
            }

            return count;
        }
    }

    public static class GroupCountFolderMap extends SparseArray<GroupCountArray> {
    }

    public static class GroupCountArray extends SparseIntArray {
    }

    /**
     * Gathers distinct album names from images and then videos into a TreeSet, which merges names
     * found in both tables and sorts them in natural String order. It returns null, not an empty
     * list, when neither table yields a name. No package-path or album filter is applied.
     */
    public ArrayList<String> getAlbumNames(Context context) {

        Cursor cur = null;
        String colName = null;
        Uri uri = null;
        String selection = null;
        TreeSet<String> albumSet = new TreeSet<String>();

        try {
            uri = GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES;
            colName = "album_name";
            // The "DISTINCT album_name" projection makes each table return a name once; the
            // TreeSet removes duplicates across the two tables.
            String[] projection = new String[] { "DISTINCT " + colName };
            String sortOrder = colName + " ASC";
            cur = context.getContentResolver().query(uri, projection,
                    null, null, sortOrder);
            if (cur.moveToFirst()) {
                do {
                    albumSet.add(cur.getString(cur.getColumnIndex(colName)));
                } while (cur.moveToNext());
            }
        }
        finally
        {
            if(cur != null) cur.close();
        }

        try {

            uri = GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO;
            colName = "album_name";
            String[] projection = new String[] { "DISTINCT " + colName };
            String sortOrder = colName + " ASC";
            cur = context.getContentResolver().query(uri, projection,
                    selection, null, sortOrder);
            if (cur.moveToFirst()) {
                do {
                    albumSet.add(cur.getString(cur.getColumnIndex(colName)));
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return albumSet.size() > 0 ? new ArrayList<String>(albumSet) : null;
    }

    /**
     * Sends the list as a parcelable extra to the media store service and returns immediately; the
     * delete happens outside this call.
     */
    public void deleteMedia(Context context, ArrayList<AppRollMedia> thumbnails,
                            boolean wholeGroup, ResultReceiver receiver) {
        Intent intent = new Intent(context, MediaStoreService.class);
        intent.putExtra(MediaStoreService.EXTRA_OP_CODE, MediaStoreService.OP_DELETE_MEDIA_LIST);
        intent.putParcelableArrayListExtra(MediaStoreService.EXTRA_REQUEST_DELETE_LIST, thumbnails);
        intent.putExtra(MediaStoreService.EXTRA_REQUEST_DELETE_WHOLE_GROUP, wholeGroup);
        intent.putExtra(MediaStoreService.EXTRA_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }

    /**
     * Splits items by whether the file at their remote thumbnail path exists. The missing ones are
     * deleted from the provider in one batch under the provider authority, and the existing ones
     * are returned in input order. A failed batch is only logged, and the returned list still
     * leaves out the missing items.
     */
    public ArrayList<AppRollMedia> syncWithFileSystem(Context context, List<AppRollMedia> thumbnails) {
        ArrayList<AppRollMedia> updatedList = new ArrayList<AppRollMedia>(thumbnails.size());
        ArrayList<AppRollMedia> deleteList = new ArrayList<AppRollMedia>(thumbnails.size());

        // determine which items to remove
        for(AppRollMedia nail : thumbnails) {
            // Only the URI's path part is checked as a local file; the scheme and authority are
            // ignored.
            File f = new File(nail.getRemoteThumbnailUri().getPath());
            if(f.exists()) {
                updatedList.add(nail);
            }
            else {
                deleteList.add(nail);
            }
        }

        ArrayList<ContentProviderOperation> deleteOps = new ArrayList<ContentProviderOperation>(deleteList.size());

        // build a ContentProviderBatch to remove files from MediaStore
        for(AppRollMedia media : deleteList) {
            deleteOps.add(ContentProviderOperation.newDelete(media.getGoProAlbumUri()).build());
        }

        // execute batch of media store deletes
        try {
            // The batch is applied even when deleteOps is empty.
            context.getContentResolver().applyBatch(GoProColumns.AUTHORITY, deleteOps);
        } catch (RemoteException e) {
            Log.w(TAG, e.getMessage());
        } catch (OperationApplicationException e) {
            Log.w(TAG, e.getMessage());
        }

        return updatedList;
    }

    /**
     * Maps each album name to the album ids seen for it, in row order. On the merged
     * images-then-videos cursor, an album present in both tables gets its id twice; for example,
     * rows (7, "Trip") and (7, "Trip") give "Trip" to ["7", "7"]. The name column is looked up by
     * the expression text "MIN (album_name)" because the projection gives it no alias.
     */
    public static HashMap<String, ArrayList<String>> getAlbumBuckets(Cursor cursor) {
        HashMap<String, ArrayList<String>> mapNameToBucketIds = new HashMap<String, ArrayList<String>>();

        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor
                        .getColumnIndex(AlbumBucket.MediaColumns.Album.NAME));
                ArrayList<String> ids = mapNameToBucketIds.get(name);
                if (ids == null) {
                    ids = new ArrayList<String>();
                }
                ids.add(cursor.getString(cursor
                        .getColumnIndex(AlbumBucket.MediaColumns.Album._ID)));
                // The put is needed only for a new list; for an existing one it stores the same
                // list again.
                mapNameToBucketIds.put(name, ids);
            } while (cursor.moveToNext());
        }
        return mapNameToBucketIds;
    }

    /**
     * Runs the album-bucket queries, groups the ids by name and flattens them. The order across
     * names follows HashMap iteration and is unspecified, and ids found in both images and videos
     * appear more than once.
     */
    public ArrayList<String> getGpBucketIds(Context context) {

        ArrayList<String> bucketIdList = new ArrayList<String>();
        Cursor cur = null;
        try {

            cur = mergeQueries(context, AlbumBucket.QUERY_PARAMS);

            HashMap<String, ArrayList<String>> bucketMap = getAlbumBuckets(cur);
            // The cursor is closed and then cleared so the finally does not close it a second
            // time; if getAlbumBuckets throws, the finally closes it instead.
            cur.close();

            cur = null;
            for (ArrayList<String> list : bucketMap.values()) {
                bucketIdList.addAll(list);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return  bucketIdList;
    }

    private String appendGpWhere(Context context) {
        return appendGpWhere(context, null);
    }

    /**
     * The caller's selection must be a complete expression, since it is wrapped in parentheses and
     * ANDed after the LIKE test. With the package_name string P and selection "group_id>0", the
     * result is _data LIKE '%P%' AND (group_id>0), where the % on both sides matches P anywhere in
     * the stored path.
     */
    private String appendGpWhere(Context context, String selection) {
        String packageName = context.getString(R.string.package_name);
        StringBuilder sbSelection = new StringBuilder();
        sbSelection.append("_data").append(" LIKE '%").append(packageName).append("%'");
        if (!TextUtils.isEmpty(selection)) {
            sbSelection.append(" AND (").append(selection).append(")");
        }
        return sbSelection.toString();
    }

    /**
     * Holds the fixed queries that list albums, one row per album from images and one from videos,
     * shared by getGpBucketIds and newAlbumLoader.
     */
    private static class AlbumBucket {
        public static class MediaColumns {
            public static class Album {
                /**
                 * Both projections give album_id this alias, and getAlbumBuckets reads it back
                 * under that name.
                 */
                public static final String _ID = "_media_store_id";
                /**
                 * Serves both as an aggregate over each album group and as the column name the
                 * cursor exposes for it.
                 */
                public static final String NAME = "MIN (album_name)";
            }
        }

        /**
         * Images and video both alias album_id to "_media_store_id", so getAlbumBuckets reads both
         * halves of the merged cursor with one column lookup.
         */
        public static final String IMAGES_PROJ_ID = "album_id AS _media_store_id";
        public static final String IMAGES_PROJ_NAME = MediaColumns.Album.NAME;
        public static final String IMAGES_PROJ_DATA = "_data";
        public static final String VIDEO_PROJ_ID = "album_id AS _media_store_id";
        public static final String VIDEO_PROJ_NAME = MediaColumns.Album.NAME;
        public static final String VIDEO_PROJ_DATA = "_data";

        private static final String[] IMAGES_PROJECTION = { IMAGES_PROJ_ID,
                IMAGES_PROJ_DATA, IMAGES_PROJ_NAME };

        /**
         * The selection closes a parenthesis it never opened and opens one it never closes. It
         * relies on the provider wrapping the selection as "WHERE (selection)", so the final SQL
         * reads "WHERE (_data LIKE '%com.torterex.smarty%') GROUP BY (album_id)". That gives one row
         * per album. It only works if the provider wraps the selection exactly once.
         */
        private static final String IMAGES_SELECTION = "_data"
                + " LIKE '%com.torterex.smarty%') GROUP BY (album_id";

        /**
         * There are no selection arguments or sort order, so the row order within each table is
         * whatever the grouped query returns.
         */
        private static final QueryParams IMAGES_QUERY = new QueryParams(
                GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES, IMAGES_PROJECTION, IMAGES_SELECTION, null, null);

        private static final String[] VIDEO_PROJECTION = { VIDEO_PROJ_ID,
                VIDEO_PROJ_DATA, VIDEO_PROJ_NAME };

        private static final String VIDEO_SELECTION = "_data"
                + " LIKE '%com.torterex.smarty%') GROUP BY (album_id";

        private static final QueryParams VIDEO_QUERY = new QueryParams(
                GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO, VIDEO_PROJECTION, VIDEO_SELECTION, null, null);

        /**
         * Images come first and videos second; this order fixes the row order of the merged
         * cursor.
         */
        private static final QueryParams[] QUERY_PARAMS = new QueryParams[] { IMAGES_QUERY,
                VIDEO_QUERY };
    }


    /**
     * Bundles the five arguments of ContentResolver.query so that several queries can be merged;
     * query() reads the package-private fields directly.
     */
    public static class QueryParams {
        Uri uri;
        String[] projection;
        String selection;
        String[] selectionArgs;
        String sortOrder;

        public QueryParams(Uri uri, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder) {
            super();
            this.uri = uri;
            this.projection = projection;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.sortOrder = sortOrder;
        }
    }

    /**
     * No observer is registered on the sub-cursors.
     */
    public Cursor mergeQueries(Context context, QueryParams[] params) {
        return mergeQueries(context, params, null);
    }

    /**
     * Runs each query in array order and joins the results in a MergeCursor, so rows of params[0]
     * come first. Every query runs before the MergeCursor is returned. The caller must close the
     * merged cursor, and closing it closes every sub-cursor.
     */
    public Cursor mergeQueries(Context context, QueryParams[] params,
                               ContentObserver observer) {
        Cursor curs[] = new Cursor[params.length];
        int i = 0;
        for (QueryParams qp : params) {
            Cursor cur = query(context, qp, observer);
            curs[i++] = cur;
        }

        return new MergeCursor(curs);
    }

    /**
     * Returns the provider's cursor unchanged, which may be null. When an observer is given, it is
     * registered on this sub-cursor rather than on the merged one.
     */
    protected Cursor query(Context context, QueryParams qp,
                           ContentObserver observer) {
        Cursor cur = context.getContentResolver().query(qp.uri,
                qp.projection, qp.selection, qp.selectionArgs, qp.sortOrder);

        if (cur != null) {
            // forces the cursor to run its query and fill its window
            cur.getCount();

            if (observer != null) {
                cur.registerContentObserver(observer);
            }
        }
        return cur;
    }

    // Loaders
    public static MergeCursorLoader newAlbumLoader(Context context) {
        return new MergeCursorLoader(context, AlbumBucket.QUERY_PARAMS);
    }
}
