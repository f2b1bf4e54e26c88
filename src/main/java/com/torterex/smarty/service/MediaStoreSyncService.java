/*
 * Mirrors the device MediaStore into the app-roll provider tables on a background thread, then
 * fills in video playability. Each start runs syncWithMediaStore unless a sync is already running.
 * Its worker reconciles videos, then images, and notifies both app-roll URIs when rows were
 * flagged for removal. It then records the completion time, sends a local "sync_done" broadcast
 * and checks playability before stopping the service. Reconciliation walks MediaStore rows and
 * app-roll rows side by side with a CursorJoiner keyed on the MediaStore id: ids found only in
 * MediaStore are inserted, and ids found only in the app roll get xact_flag set to 1. New videos
 * start with playable_flag -1, which the later playability pass replaces with 1 or 0.
 */
package com.torterex.smarty.service;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaStoreHelper;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.provider.GoProColumns;

import java.util.ArrayList;

public class MediaStoreSyncService extends Service
{

    /**
     * Columns read from MediaStore for videos; the LEFT branch of sync reads them back by name,
     * and only this projection includes duration.
     */
    private static final String[] VIDEO_PROJECTION = new String[] {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.DESCRIPTION,
        MediaStore.Video.Media.MIME_TYPE,
        MediaStore.Video.Media.BUCKET_ID,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME
    };

    private static final String[] IMAGE_PROJECTION = new String[] {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.DESCRIPTION,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };

    /**
     * Static and volatile because the worker thread writes it while any thread may read it through
     * getLastSyncCompletionTime; it stays 0 until a sync completes without throwing.
     */
    private static volatile long mLastSyncCompletionTime = 0;
    /**
     * Set before the worker starts and cleared in its finally block; while it is true,
     * onStartCommand starts no second worker.
     */
    private boolean mRunning = false;

    @Override public IBinder onBind(final Intent intent)
    {
        return null;
    }

    @Override public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if(!mRunning){
            syncWithMediaStore();
        }
        // START_REDELIVER_INTENT asks the system to restart the service and redeliver the last
        // intent if the process is killed before the service stops itself.
        return START_REDELIVER_INTENT;
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
    }

    public static long getLastSyncCompletionTime()
    {
        return mLastSyncCompletionTime;
    }

    private void syncWithMediaStore()
    {
        mRunning = true;
        Runnable worker = new Runnable()
        {
            @Override public void run()
            {
                try {
                    // Only the counts from deleteWhere or deleteAll add up here; inserted rows
                    // notify their own URI inside sync.
                    int rowsChanged = 0;
                    rowsChanged += sync(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO, true);
                    rowsChanged += sync(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES, false);

                    if(rowsChanged > 0){
                        notifyMediaUris();
                    }

                    // Reached only when both syncs return normally; an exception skips the
                    // timestamp, the broadcast and the playability check, but the finally block
                    // still runs.
                    mLastSyncCompletionTime = System.currentTimeMillis();

                    LocalBroadcastManager.getInstance(MediaStoreSyncService.this).sendBroadcast(new Intent().setAction("sync_done"));
                    // Runs after the broadcast, so listeners hear about the sync before new videos
                    // have their playable_flag filled in.
                    checkPlayability(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO);

                } finally {
                    // Cleared before stopSelf so that a later start command can launch a new sync.
                    mRunning = false;
                    stopSelf();
                }
            }
        };
        new Thread(worker).start();
    }

    /**
     * Returns the number of app-roll rows flagged for removal, or 0 if MediaStore could not be
     * queried. Example with ids sorted as text: MediaStore holds 10 and 7, and the app roll holds
     * 7 and 9. The joiner yields 10 as LEFT (inserted), 7 as BOTH (left alone) and 9 as RIGHT
     * (flagged), so the method returns what deleteWhere reports for id 9.
     */
    private int sync(Uri mediaStoreUri, Uri goproAlbumUri, boolean isVideo)
    {
        ContentResolver cr = getContentResolver();
        Cursor mediaStoreMetaData = null;
        Cursor goProMetaData = null;
        int rowsAffected = 0;

        try
        {
            // Only MediaStore rows whose file path contains the package name are read. Sorting by
            // _id as text matters because the joiner compares keys as strings while walking both
            // cursors in step.
            mediaStoreMetaData = cr.query(mediaStoreUri, isVideo ? VIDEO_PROJECTION : IMAGE_PROJECTION, MediaStore.MediaColumns.DATA + " LIKE \"%com.torterex.smarty%\"", null,
                "CAST(" + MediaStore.MediaColumns._ID + " AS TEXT) ASC");

            if (mediaStoreMetaData == null)
            {
                return rowsAffected;
            }

            // An empty MediaStore result means none of the app's files are listed, so every
            // app-roll row under this URI is flagged.
            if (!mediaStoreMetaData.moveToFirst())
            {
                return deleteAll(goproAlbumUri);
            }

            goProMetaData = cr.query(goproAlbumUri, new String[] {"_media_store_id"}, null, null, "CAST(_media_store_id AS TEXT) ASC");

            // CursorJoiner needs both cursors sorted ascending on their join columns, which both
            // queries give through the same text cast.
            CursorJoiner joiner = new CursorJoiner(mediaStoreMetaData, new String[]{"_id"}, goProMetaData, new String[]{"_media_store_id"});

            ArrayList<Long> idsToDelete = new ArrayList<>();
            ArrayList<ContentValues> mediaToAdd = new ArrayList<>();
            for (CursorJoiner.Result joinerResult : joiner)
            {
                switch (joinerResult)
                {
                    case LEFT:
                    {
                        //add
                        String dataPath = mediaStoreMetaData.getString(mediaStoreMetaData.getColumnIndex("_data"));
                        // Builds the app-roll row from the current MediaStore row; the file's
                        // modification time becomes the created value.
                        ContentValues value = new ContentValues();
                        value.put("_media_store_id", mediaStoreMetaData.getLong(mediaStoreMetaData.getColumnIndex("_id")));
                        value.put("created", mediaStoreMetaData.getLong(mediaStoreMetaData.getColumnIndex("date_modified")));
                        value.put("_data", dataPath);
                        value.put("mime_type", mediaStoreMetaData.getString(mediaStoreMetaData.getColumnIndex("mime_type")));
                        value.put("album_id", mediaStoreMetaData.getString(mediaStoreMetaData.getColumnIndex("bucket_id")));
                        value.put("album_name", mediaStoreMetaData.getString(mediaStoreMetaData.getColumnIndex("bucket_display_name")));
                        String jsonMetaData;
                        if(isVideo) {
                            value.put("duration", mediaStoreMetaData.getLong(mediaStoreMetaData.getColumnIndex("duration")));
                            // -1 marks playability as not yet checked
                            value.put("playable_flag", -1);
                            jsonMetaData = mediaStoreMetaData.getString(mediaStoreMetaData.getColumnIndex("description"));
                        }
                        else {
                            jsonMetaData = mediaStoreMetaData.getString(mediaStoreMetaData.getColumnIndex("description"));
                        }
                        if(!TextUtils.isEmpty(jsonMetaData))
                        {
                            // The description column may hold JSON; keys parsed from it replace
                            // any keys of the same name already set above.
                            ContentValues contentValues = AppRollMedia.getValuesFromJson(jsonMetaData);
                            value.putAll(contentValues);
                        }

                        mediaToAdd.add(value);
                        break;
                    }
                    case RIGHT:
                    {
                        //remove
                        idsToDelete.add(goProMetaData.getLong(goProMetaData.getColumnIndex("_media_store_id")));
                        break;
                    }
                    default:
                    {
                        //BOTH
                        break;
                    }
                }

            }

            //add missing values
            int rowsAdded = addMissing(mediaToAdd, goproAlbumUri);
            // Insertions notify the album URI here, because the count this method returns covers
            // only removals.
            if (rowsAdded > 0)
            {
                cr.notifyChange(goproAlbumUri, null);
            }

            //remove not existing values
            rowsAffected = deleteWhere(goproAlbumUri, idsToDelete);

            return rowsAffected;
        }
        finally
        {
            if(mediaStoreMetaData != null)
            {
                mediaStoreMetaData.close();
            }

            if(goProMetaData != null){
                goProMetaData.close();
            }
        }
    }

    /**
     * Inserts all collected rows in one applyBatch call and returns the number of results. An
     * empty list skips the call, and any exception is logged and yields 0.
     */
    private int addMissing(ArrayList<ContentValues> missing, Uri uri)
    {
        int rowsAffected = 0;
        if (!missing.isEmpty())
        {
            ContentProviderOperation.Builder builder;
            ArrayList<ContentProviderOperation> batchAdd = new ArrayList<>();
            for (ContentValues values : missing)
            {
                builder = ContentProviderOperation.newInsert(uri);
                builder.withValues(values);
                batchAdd.add(builder.build());
            }
            try
            {
                ContentProviderResult[] providerResults = getContentResolver().applyBatch(GoProColumns.AUTHORITY, batchAdd);
                rowsAffected = providerResults.length;
            }
            catch (Exception e)
            {
                Log.w(CameraService.TAG, "Bulk Add Failed", e);
            }
        }
        return rowsAffected;
    }

    /**
     * Sets xact_flag to 1 on every row under the URI instead of deleting rows, and returns the
     * number of rows updated.
     */
    private int deleteAll(Uri uri){
        ContentValues values = new ContentValues();
        values.put("xact_flag", 1);
        return getContentResolver().update(uri, values, null, null);
    }

    /**
     * Flags only the listed MediaStore ids; for example, ids 9 and 12 give the selection
     * _media_store_id IN (9,12). An empty list returns 0 without calling the provider.
     */
    private int deleteWhere(Uri uri, ArrayList<Long> ids){
        int rowsAffected;
        if (!ids.isEmpty())
        {
            ContentValues values = new ContentValues();
            values.put("xact_flag", 1);
            rowsAffected = getContentResolver().update(uri, values, "_media_store_id IN (" + TextUtils.join(",", ids) + ")", null);
        } else
        {
            rowsAffected = 0;
        }
        return rowsAffected;
    }

    /**
     * Finds rows whose playable_flag is -1, tests each file with MediaStoreHelper.isVideoPlayable
     * and writes 1 or 0 back in one batch keyed by _media_store_id. Returns the batch result
     * count, or 0 when nothing was pending or the batch threw.
     */
    private int checkPlayability(Uri goproAlbumUri){
        ContentResolver cr = getContentResolver();
        Cursor goProMediaToBeChecked = null;
        int rowsAffected;
        try{
            goProMediaToBeChecked = cr.query(goproAlbumUri, new String[] {"_data", "_media_store_id"}, "playable_flag=-1", null, "_media_store_id ASC");
            if(goProMediaToBeChecked.moveToFirst()) {
                ArrayList<ContentProviderOperation> batchUpdate = new ArrayList<>();
                do {
                    // Column 1 is _media_store_id and column 0 is _data, following the projection
                    // order in the query above.
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(goproAlbumUri)
                            .withSelection("_media_store_id=?", new String[] {goProMediaToBeChecked.getString(1)});
                    ContentValues value = new ContentValues();
                    value.put("playable_flag", MediaStoreHelper.isVideoPlayable(goProMediaToBeChecked.getString(0)) ? 1 : 0);
                    builder.withValues(value);
                    batchUpdate.add(builder.build());
                } while(goProMediaToBeChecked.moveToNext());

                try
                {
                    ContentProviderResult[] providerResults = getContentResolver().applyBatch(GoProColumns.AUTHORITY, batchUpdate);
                    rowsAffected = providerResults.length;
                }
                catch (Exception e)
                {
                    Log.w(CameraService.TAG, "Bulk Playability Update Failed", e);
                    return 0;
                }

                return rowsAffected;
            }
        } finally
        {
            if(goProMediaToBeChecked != null) {
                goProMediaToBeChecked.close();
            }
        }
        return 0;
    }

    /**
     * Tells observers of both app-roll tables to reload, the same pair of notifications the delete
     * service sends.
     */
    private void notifyMediaUris(){
        getContentResolver().notifyChange(GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES, null);
        getContentResolver().notifyChange(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO, null);
    }
}
