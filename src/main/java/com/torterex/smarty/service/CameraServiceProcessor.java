/*
 * Copies media from a connected camera to local storage, deletes media on the camera, and keeps a
 * cached thumbnail table in a content provider in step with the camera's media list. Each
 * operation first marks the affected rows with a transaction flag through batched provider
 * updates. It then reads the flagged rows back through the thumbnail gateway, works through them,
 * and finally resets or deletes those rows and notifies observers. Progress and results go to a
 * ResultReceiver and, for downloads, to a notification. Cancellation is shared state: ids in a
 * synchronized set, plus a sentinel meaning all, are checked between and during downloads and
 * cleared only when a batch download ends.
 */
package com.torterex.smarty.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.AtomicFile;
import android.text.TextUtils;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.BatchDownloadActivity;
import com.torterex.smarty.activity.CameraContentListActivity;
import com.torterex.smarty.activity.MediaLibraryListActivity;
import com.torterex.smarty.domain.analytics.GATracker;
import com.torterex.smarty.domain.applogic.mediaLibrary.GoProMediaFacade;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaStoreHelper;
import com.torterex.smarty.domain.applogic.mediaLibrary.ThumbnailGateway;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.wsdk.domain.appRoll.CameraMedia;
import com.torterex.wsdk.domain.appRoll.ICameraMediaFactory;
import com.torterex.wsdk.domain.appRoll.MediaGateway;
import com.torterex.wsdk.domain.appRoll.MediaResponse;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Runs camera media operations: downloads, remote deletes and syncing of the thumbnail list.
 */
public class CameraServiceProcessor {
    public static final String TAG = CameraServiceProcessor.class.getSimpleName();
    /**
     * Shared-preferences key under which checkSdCardChanged stores the last seen SD card guid.
     */
    public static final String PREF_SDCARD_GUID = "sdcard_guid_pref";
    /**
     * Upper bound on tries per file in batchDownload. The condition attempt++ < 2 lets attempts 0
     * and 1 run, so a file gets at most one retry.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 2;
    /**
     * Resolved from resources once, when the class is initialized, so the app instance must
     * already exist by then; the same holds for mTracker.
     */
    private static final String REQUEST_MEDIA_LIST = SmartyApp.getInstance().getString(R.string.approll_media_list);
    

    /**
     * Talks to the camera: it fetches the media list, builds thumbnail and screennail uris and
     * deletes remote files.
     */
    private final MediaGateway mMediaGateway;
    /**
     * Reads and writes the cached thumbnail rows in the provider.
     */
    private final ThumbnailGateway mGateway;
    private final MediaStoreHelper mMediaHelper;
    /**
     * Holds the ids whose download was cancelled, and possibly ALL_IDS. It is always accessed
     * under its own monitor and emptied only at the end of batchDownload, so entries added while
     * no batch runs stay until the next batch finishes.
     */
    private final HashSet<Long> mCancelledIds = new HashSet<Long>();
    /**
     * Sentinel stored in mCancelledIds to cancel every item. isCancelled treats its presence as a
     * match for any id, and getCancelledCount counts it as one entry.
     */
    private final static Long ALL_IDS = Long.MIN_VALUE; 
    private static GATracker mTracker = SmartyApp.getTracker();
    
    
    /**
     * The context is passed only to the media gateway; the thumbnail gateway and media store
     * helper are created without it.
     */
    public CameraServiceProcessor(Context context)
    {
        mGateway = new ThumbnailGateway();
        mMediaHelper = new MediaStoreHelper();
        mMediaGateway = new MediaGateway(context);
    }

    /**
     * Marks the given ids as cancelled and resets their rows' transaction flag to none, one row
     * per id with no group expansion. A download in progress sees the cancellation through
     * isCancelled on its next progress callback, and items not yet reached are skipped by the loop
     * in batchDownload.
     */
    public void cancelDownload(Context context, long[] ids)
    {
        synchronized (mCancelledIds) {
            for (long id : ids)
            {
                mCancelledIds.add(id);
            }
        }
        ContentValues values = new ContentValues();
        values.put(GoProColumns.Thumbnail.FLAG_TRANSACTION, GoProColumns.Flags.NONE);
        this.updateThumbnails(context, ids, values);
    }

    /**
     * Adds only the sentinel and leaves row flags untouched; batchDownload resets every row's flag
     * when it ends.
     */
    public void cancelAllDownloads() {
        synchronized (mCancelledIds) {
            mCancelledIds.add(ALL_IDS);
        }
    }
    
    /**
     * Flags the chosen rows as copying and reads the flagged rows back as the copy list. It then
     * downloads each item to DCIM storage, inserts it into the media store and reports through
     * callback, which must be non-null here. The calling thread is held for the whole batch.
     * Successes and failures are counted and summarised in up to two notifications at the end.
     */
    public void batchDownload(final Context context, String cameraGuid, long[] ids, int copyOption, boolean applyToGroups, boolean copyAllToPhoto, final boolean shouldNotify, String myRemoteUriBase, final ResultReceiver callback)
    {
        final GoProCamera cam = CameraCollection.getInstance().get(cameraGuid);
        ContentValues values = new ContentValues();
        // If copyOption matches neither mode, values stays empty and no transaction flag is
        // written here.
        switch (copyOption)
        {
        case Thumbnail.MODE_RESOLUTION_LOW:
            values.put(GoProColumns.Thumbnail.FLAG_TRANSACTION, GoProColumns.Flags.Transaction.COPYING_LOW_RES);
            break;
        case Thumbnail.MODE_RESOLUTION_HIGH:
            values.put(GoProColumns.Thumbnail.FLAG_TRANSACTION, GoProColumns.Flags.Transaction.COPYING_HIGH_RES);
            break;
        }
        
        // With applyToGroups, each id also flags the other members of its group in the same
        // folder, so the copy list can be longer than ids.
        updateThumbnails(context, ids, values, applyToGroups);
        Uri affectedUri = GoProColumns.Thumbnail.getItemsByTransactionStatus(6);
        context.getContentResolver().notifyChange(affectedUri, null);
        // The list comes from rows flagged in the provider, not from ids directly, so it reflects
        // the update just made.
        final ArrayList<Thumbnail> mediaToCopy = mGateway.getThumbnailsForCopy(context);
        Bundle bundle = new Bundle();
        bundle.putInt(CameraService.EXTRA_MEDIA_COUNT, mediaToCopy.size());
        // The count is sent before any download starts so the receiver can size its progress
        // display.
        callback.send(CameraService.RESULT_MEDIA_COUNT, bundle);
        
        // One timestamp per batch, passed into every destination file name of this batch.
        final String sessionId = String.valueOf(System.currentTimeMillis());

        // Id 0 is used for progress and results. It becomes 1 only for the failure summary when
        // there were also successes, so that both summaries stay visible.
        int notificationId = 0;
        Intent intent = new Intent(context, BatchDownloadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final NotificationManager notificationManger = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        // The initial title formats position 1 against the full list size; the progress callback
        // rewrites it as items are cancelled.
        notificationBuilder.setContentTitle(context.getResources().getQuantityString(R.plurals.notification_downloading, mediaToCopy.size(), 1, mediaToCopy.size()))
                   .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                   .setContentText(context.getString(R.string.camera_service_processor_download_in_progress))
                   .setSmallIcon(R.drawable.icon_notification);
        
        // Without a supplied base, the remote root is built from the camera's IP address, which
        // needs the camera to be found in CameraCollection.
        if (TextUtils.isEmpty(myRemoteUriBase)) {
            myRemoteUriBase = context.getString(R.string.approll_remote_content_root, cam.getIpAddress());
        }
        
        boolean hasVideo = false;
        boolean hasPhoto = false;
        int position = 0;
        int successTotal = 0;
        int failTotal = 0;
        // Collects the absolute paths of finished downloads for a single media scan after the
        // loop.
        ArrayList<String> newFiles = new ArrayList<String>(ids.length);
        for (final Thumbnail thumb : mediaToCopy) {
            position++;
            // The type flags are set before the cancellation check, so cancelled items still count
            // toward the analytics event in trackCopy.
            hasVideo |= thumb.isVideo();
            hasPhoto |= thumb.isVideo() == false;
            if (isCancelled(thumb.getId()))
            {
                continue;
            }
            // A fresh bundle per item. The progress listener and the pass or fail send reuse this
            // same bundle, so the final message for the item also carries its last byte counts.
            bundle = new Bundle();
            bundle.putLong(CameraService.EXTRA_RESPONSE_PROGRESS_ID, thumb.getId());
            callback.send(CameraService.RESULT_START, bundle);
            
            final Uri remoteFile = thumb.getDownloadUri(myRemoteUriBase, copyOption);
            final File destinationFile = resolveDestinationFile(context, remoteFile, sessionId, thumb.getType(), copyOption);
            // The download writes through an AtomicFile; its base file is the path later inserted
            // into the media store and scanned.
            AtomicFile destination = new AtomicFile(destinationFile);
            
            int attempt = 0;
            boolean success = false;
            Log.d(CameraService.TAG, "download id " + thumb.getId() + " " + remoteFile.toString());
            final Bundle downloadProgress = bundle;
            
            final int positionForNotification = position;
            // Stops early on the first success. The loop does not check cancellation itself, so a
            // cancelled item with no success can start its second attempt, whose listener again
            // reports the cancellation.
            while (attempt++ < MAX_DOWNLOAD_ATTEMPTS && success == false)
            {
                success = GPStreamUtil.downloadUrlToStream(remoteFile.toString(), destination, new GPStreamUtil.ProgressUpdateListener() {
                    
                    @Override
                    public boolean onProgressUpdate(long bytesRead, long bytesTotal) {
                        
                        // called after every block: refresh the title, then check for cancellation
                        final int numberOfFilesToCopy = mediaToCopy.size() - getCancelledCount();
                        // Example: 5 items with 2 ids in the cancel set, at position 3, gives a
                        // title for 3 of 3. Once the cancelled entries reach the list size, the
                        // count is zero or less and the progress notification is removed instead.
                        if (numberOfFilesToCopy > 0 && positionForNotification <= mediaToCopy.size())
                        {    
                            notificationBuilder.setContentTitle(context.getResources().getQuantityString(R.plurals.notification_downloading, numberOfFilesToCopy, positionForNotification, numberOfFilesToCopy));
                        }
                        else
                        {
                            notificationManger.cancel(0);
                        }
                        
                        
                        boolean isCancelled = isCancelled(thumb.getId());
                        if (!isCancelled)
                        {
                            // The percentage is set only while bytes remain, which also skips the
                            // division when both counts are 0. For example, 512 of 2048 bytes
                            // gives 25; the multiplication is done in long before the cast.
                            if (bytesRead < bytesTotal)
                            {
                                int progress = (int) ((bytesRead * 100) / bytesTotal);
                                notificationBuilder.setProgress(100, progress, false);
                            }
                            if (shouldNotify)
                            {
                                notificationManger.notify(0, notificationBuilder.build());
                            }
                            
                            downloadProgress.putLong(CameraService.EXTRA_RESPONSE_PROGRESS_TOTAL, bytesTotal);
                            downloadProgress.putLong(CameraService.EXTRA_RESPONSE_PROGRESS_UPDATE, bytesRead);
                            callback.send(CameraService.RESULT_ONGOING, downloadProgress);
                        }
                        
                        // Returns false once this item, or every item, is cancelled.
                        return !isCancelled;
                    }
                });
            }
            
            // Cancellation takes priority over success: an item cancelled after its last block is
            // neither counted nor inserted into the media store.
            if (isCancelled(thumb.getId()))
            {
                Log.d(CameraService.TAG, "download cancelled: " + thumb.getId());
            }
            else if (success)
            {
            	successTotal++;
            	
            	// When everything is copied as photos, each non-video item is given type 1 and
            	// group id 0 before the media store insert, so it is recorded with those values.
            	if (copyAllToPhoto && thumb.isVideo() == false)
            	{
            	    thumb.setType(1);
            	    thumb.setGroupId(0);
            	}
            	String filePath = destination.getBaseFile().getAbsolutePath();
                Uri mediaUri = mMediaHelper.insertMedia(context, thumb, filePath);
                newFiles.add(filePath);
                downloadProgress.putParcelable(CameraService.EXTRA_RESPONSE_AFFECTED_URI, mediaUri);
                callback.send(CameraService.RESULT_PASS, downloadProgress);
                
                
            }
            else
            {
            	Log.d(CameraService.TAG, "finish download, fail: " + thumb.getId());
            	failTotal++;
            	mTracker.trackView("Copy Failed");
                downloadProgress.putParcelable(CameraService.EXTRA_RESPONSE_AFFECTED_URI, remoteFile);
                callback.send(CameraService.RESULT_FAIL, downloadProgress);
                // The failure title uses the current position against the remaining count. For
                // example, position 2 with 4 items and 1 cancelled gives 2 and 3. Tapping it then
                // opens the camera content list.
                final int numberOfFilesToCopy = mediaToCopy.size() - getCancelledCount();
                notificationBuilder.setContentTitle(context.getResources().getQuantityString(R.plurals.notification_downloading_failed, numberOfFilesToCopy, position, numberOfFilesToCopy));
                notificationBuilder.setContentText("").setProgress(0, 0, false);
                notificationBuilder.setContentIntent(getCameraRollPendingIntent(context));
                if (shouldNotify)
                {
                    notificationManger.notify(0, notificationBuilder.build());
                }
            }
        }
        
        // The size passed includes cancelled and failed items, so a batch of two with one
        // cancelled is still tracked as a batch.
        trackCopy(copyOption, mediaToCopy.size(), hasPhoto, hasVideo);
        
        // The pass summary replaces the progress notification under id 0 and opens the media
        // library list, with the album fragment requested by its extra.
        if (successTotal > 0)
        {
            notificationBuilder.setContentTitle(context.getResources().getQuantityString(R.plurals.notification_download_pass, successTotal, successTotal));
            notificationBuilder.setContentText("").setProgress(0, 0, false);
            Intent appRollDetailIntent = new Intent(context, MediaLibraryListActivity.class);
            appRollDetailIntent.putExtra("extra_key_for_fragment_to_add", "tag_fragment_gopro_album");
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(appRollDetailIntent);
            appRollDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
            
            notificationBuilder.setContentIntent(resultPendingIntent);
            if (shouldNotify)
            {
                notificationManger.notify(0, notificationBuilder.build());
            }
        }
        
        // The failure summary goes to id 1 when a pass summary already occupies id 0; otherwise it
        // replaces id 0.
        if (failTotal > 0)
        {
            notificationBuilder.setContentTitle(context.getResources().getQuantityString(R.plurals.notification_download_summary_failed, failTotal, failTotal));
            notificationBuilder.setContentText("").setProgress(0, 0, false);
            notificationBuilder.setContentIntent(getCameraRollPendingIntent(context));
            if (successTotal > 0)
                notificationId = 1;
            if (shouldNotify)
            {
                notificationManger.notify(notificationId, notificationBuilder.build());
            }
        }
        
        // Clearing here also drops the all-items sentinel, so a later batch starts with no
        // cancellations.
        synchronized (mCancelledIds)
        {
            mCancelledIds.clear();
        }
        // Resets the transaction flag on every thumbnail row, not just this batch's, since the
        // update has no selection.
        values.put(GoProColumns.Thumbnail.FLAG_TRANSACTION, GoProColumns.Flags.NONE);
        context.getContentResolver().update(GoProColumns.Thumbnail.URI_THUMBNAILS, values, null, null);
        // One scan request for all successful files, made after the provider reset.
        MediaStoreHelper.requestScan(newFiles);
        // Sent with a null bundle, so receivers get no extras on completion.
        callback.send(CameraService.RESULT_COMPLETE, null);
    }
    
    /**
     * Builds a pending intent to the camera content list, with its parent activities as the back
     * stack.
     */
    private PendingIntent getCameraRollPendingIntent(Context context)
    {
        Intent cameraRollIntent = new Intent(context, CameraContentListActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(cameraRollIntent);
        cameraRollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
    /**
     * Chooses one of four event names: high versus any other mode, and batch when more than one
     * item was in the list. Example: one high-resolution photo gives the File High event with the
     * photo flag set.
     */
    private void trackCopy(int copyOption, int numberOfMedia, boolean photoCopied, boolean videoCopied) {
        // Track the copy in analytics
        if (copyOption == Thumbnail.MODE_RESOLUTION_HIGH) {
            if (numberOfMedia > 1) {
                mTracker.trackView(Analytics.MediaType.getMediaMessage("Copy Batch High", photoCopied, videoCopied));
            }
            else {
                mTracker.trackView(Analytics.MediaType.getMediaMessage("Copy File High", photoCopied, videoCopied));
            }
        } else {
            if (numberOfMedia > 1) {
                mTracker.trackView(Analytics.MediaType.getMediaMessage("Copy Batch Low", photoCopied, videoCopied));
            }
            else {
                mTracker.trackView(Analytics.MediaType.getMediaMessage("Copy File Low", photoCopied, videoCopied));
            }
        }
    }
    
    /**
     * Batch versus File is chosen by applyToGroups, not by how many ids were passed.
     */
    private void trackDelete(boolean applyToGroups) {
        if (applyToGroups) {
            mTracker.trackView("Delete Batch");
        }
        else {
            mTracker.trackView("Delete File");
        }
    }
    
    private File resolveDestinationFile(Context context, Uri downloadUri, String sessionId, int type, int copyOption)
    {
        String fileName = context.getString(R.string.album_default_album_name);
        File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File albumRootFolder = new File(documentsDir, context.getString(R.string.package_name));
        File goproRootFolder = new File(albumRootFolder, fileName);

        File destinationFile = null;
        if (copyOption == Thumbnail.MODE_RESOLUTION_LOW && type != 2)
        {
            // the download url carries the file name in query parameter p; keep that name
            String origName = downloadUri.getQueryParameter("p");
            int index = origName.lastIndexOf(File.separator);
            // Keeps only the part after the last separator, so DIR/NAME.EXT becomes NAME.EXT, and
            // a name without a separator is used whole. This branch needs the p parameter on the
            // uri.
            String lowResName = index < 0 ? origName : origName.substring(index+1, origName.length());
            destinationFile = new File(goproRootFolder, AppRollMedia.createFileId(lowResName, sessionId, copyOption, type));
        }
        else
        {
            // Other cases, including high resolution and type 2 items, name the file after the
            // last path segment of the download uri.
            destinationFile = new File(goproRootFolder, AppRollMedia.createFileId(downloadUri.getLastPathSegment(), sessionId, copyOption, type));
        }
        
        // Creates the album folders on first use; folders that already exist are left as they are.
        destinationFile.getParentFile().mkdirs();
        
        return destinationFile;
    }

    /**
     * Returns the number of rows inserted by the gateway, or 0 when the camera is unknown or the
     * list fetch throws IOException.
     */
    public int fetchThumbnails(Context context, String cameraGuid, boolean shouldForceNotify)
    {
        MediaResponse<Thumbnail> mediaResponse;
        final GoProCamera cam = CameraCollection.getInstance().get(cameraGuid);
        if (cam == null)
        {
            return 0;
        }
        
		try
		{
			// The factory builds each Thumbnail and attaches remote thumbnail and screennail uris
			// from the camera's IP address and the file path. The thumbnail uri is the key the
			// diff below matches on.
			mediaResponse = mMediaGateway.fetchMediaList(cam.getIpAddress(), new ICameraMediaFactory<Thumbnail>(){

                @Override
                public Thumbnail createCameraMedia(CameraMedia media) {
                    Thumbnail thumb = Thumbnail.newInstance(media);
                    thumb.setRemoteThumbnailUri(mMediaGateway.getThumbnailUri(cam.getIpAddress(), media.getFilePathOnCamera()));
                    thumb.setRemoteScreennailUri(mMediaGateway.getScreennailUri(cam.getIpAddress(), media.getFilePathOnCamera(), media.isVideo()));
                    return thumb;
                }});
			
			
		} catch (IOException e)
		{
		    Log.w(CameraService.TAG, "Failed to retrieve media list", e);
		    return 0;
		}

        // On IOException the cache is left as it is. The guid check and diff below run against the
        // fetched list. A changed guid wipes the cache and forces a change
        // notification.
        if (checkSdCardChanged(mediaResponse.getSdCardGuid()))
        {
            clearDatabaseCache(context);
            shouldForceNotify = true;
        }

        int rowsAffected = 0;
        List<Thumbnail> thumbsFromGopro = mediaResponse.getData();
        LinkedHashMap<String, Thumbnail> editThumbs = new LinkedHashMap<String, Thumbnail>(); // maintain insertion order
        ArrayList<Long> deleteIds = new ArrayList<Long>();

        for (Thumbnail thumb : thumbsFromGopro)
        {
            // The map is keyed by remote thumbnail uri. If two entries share a uri, the later one
            // replaces the earlier but keeps the first position.
            editThumbs.put(thumb.getRemoteThumbnailUri().toString(), thumb);
        }

        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(GoProColumns.Thumbnail.URI_THUMBNAILS, null, null, null, null);
            if (cursor.moveToFirst())
            {
                do
                {
                    // A cached row whose uri is in the map is already stored and is dropped from
                    // the map; any other row is gone from the camera and is queued for deletion.
                    // Example: camera A, B, C and cache B, D give inserts A and C and delete D.
                    String uri = cursor.getString(cursor.getColumnIndex("remote_thumb_uri"));
                    if (editThumbs.containsKey(uri))
                    {
                        editThumbs.remove(uri);
                    }
                    else
                    {
                        deleteIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                    }

                } while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }

        // Only new items remain in the map, and they are inserted in camera order.
        rowsAffected = mGateway.insertThumbnails(context, editThumbs.values());
        deleteThumbnails(context, deleteIds);

        // Chapter flags are recomputed only when new rows arrived; deletions alone do not trigger
        // it.
        if (editThumbs.size() > 0)
        {
            mGateway.setIsChapteredFlags(context);
        }

        // Observers are notified once for the whole sync, and only when rows changed, the SD card
        // guid changed, or the caller forced it.
        if (shouldForceNotify || editThumbs.size() > 0 || deleteIds.size() > 0)
        {
            context.getContentResolver().notifyChange(GoProColumns.Thumbnail.URI_THUMBNAILS, null);
        }

        return rowsAffected;
    }

    @SuppressWarnings("unused")
    private void debugDump(Collection<Thumbnail> thumbsToInsert)
    {
        for (Thumbnail thumb : thumbsToInsert)
        {
            Log.d("dump", thumb.getRemoteThumbnailUri().toString());
        }
    }

    /**
     * Returns true, and stores the new guid, when it differs from the stored one. Before any guid
     * is stored, the comparison is against the default none, so the first real guid counts as a
     * change. commit writes synchronously before returning.
     */
    private boolean checkSdCardChanged(String sdCardGuid)
    {
        SharedPreferences sp = SmartyApp.getInstance().getDefaultSharedPreferences();
        if (TextUtils.equals(sdCardGuid, sp.getString(PREF_SDCARD_GUID, "none")))
        {
            return false;
        }
        else
        {
            sp.edit().putString(PREF_SDCARD_GUID, sdCardGuid).commit();
            return true;
        }
    }

    /**
     * Unboxes the list into an array and delegates; deleteMedia uses it for the clear-id list.
     */
    private void updateThumbnails(Context context, ArrayList<Long> ids, ContentValues values, boolean applyToGroups)
    {
        long[] id = new long[ids.size()];
        for (int i = 0; i < id.length; i++)
        {
            id[i] = ids.get(i);
        }
        updateThumbnails(context, id, values, applyToGroups);
    }
    
    /**
     * Routes to either the group-wide update or the single-row update.
     */
    private void updateThumbnails(Context context, long[] ids, ContentValues values, boolean applyToGroups)
    {
        if (applyToGroups)
        {
            updateThumbnailGroups(context, ids, values);
        }
        else
        {
            updateThumbnails(context, ids, values);
        }
    }
    
    
    /**
     * Removes all cached thumbnail rows through the gateway; fetchThumbnails then inserts the
     * whole camera list again.
     */
    private void clearDatabaseCache(Context context)
    {
        mGateway.deleteAllThumbnails(context);
    }

    /**
     * Builds one update per id with the selection _id=<id>, all applied in one batch. Returns null
     * and logs when the batch throws; an empty id array gives an empty batch.
     */
    private ContentProviderResult[] updateThumbnails(Context context, long[] ids, ContentValues values)
    {
        ContentProviderResult[] results = null;
        
        ContentProviderOperation.Builder builder;
        ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
        
        builder = ContentProviderOperation.newUpdate(GoProColumns.Thumbnail.URI_THUMBNAILS);
        builder.withValues(values);
        
        for (long id : ids)
        {
            builder.withSelection("_id=" + id, null);
            updateOperations.add(builder.build());
        }
        
        try
        {
            results = context.getContentResolver().applyBatch(GoProColumns.AUTHORITY, updateOperations);
        }
        catch (Exception e1)
        {
            Log.w(CameraService.TAG, "Bulk Update Failed", e1);
        }
        
        return results;
    }
    
    /**
     * Same batch pattern as updateThumbnails, but each selection also covers the item's group in
     * its folder; returns null when the batch throws.
     */
    private ContentProviderResult[] updateThumbnailGroups(Context context, long[] ids, ContentValues values)
    {
        ContentProviderResult[] results = null;
        
        ContentProviderOperation.Builder builder;
        ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
        
        builder = ContentProviderOperation.newUpdate(GoProColumns.Thumbnail.URI_THUMBNAILS);
        builder.withValues(values);
        
        // matches the item itself, or every item of its group in the same folder
        StringBuilder sb = new StringBuilder();
        sb.append("_id=?");
        sb.append(" OR (group_id IN(");
        sb.append(" SELECT group_id");
        sb.append(" FROM thumbnails");
        sb.append(" WHERE _id=?");
        sb.append(" AND group_id>0");
        sb.append(")");
        sb.append(" AND folder_id IN(");
        sb.append(" SELECT folder_id");
        sb.append(" FROM thumbnails");
        sb.append(" WHERE _id=?))");
        
        String selectionClause = sb.toString();
        for (long id : ids)
        {
            String temp = String.valueOf(id);
            // All three placeholders bind the same id. A row with group_id 0 matches only itself,
            // because the subquery requires group_id>0. A new builder each time: a built operation
            // shares its builder's argument map.
            builder = ContentProviderOperation.newUpdate(GoProColumns.Thumbnail.URI_THUMBNAILS).withValues(values)
                    .withSelection(selectionClause, new String[]{temp, temp, temp});
            updateOperations.add(builder.build());
        }
        
        try
        {
            results = context.getContentResolver().applyBatch(GoProColumns.AUTHORITY, updateOperations);
        }
        catch (Exception e1)
        {
            Log.w(CameraService.TAG, "Bulk Update Failed", e1);
        }
        
        return results;
    }

    /**
     * One delete operation per id, all in a single batch. A failure is logged and not reported to
     * the caller, and an empty list gives an empty batch.
     */
    public void deleteThumbnails(Context context, List<Long> ids)
    {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(GoProColumns.Thumbnail.URI_THUMBNAILS);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (Long id : ids)
        {
            builder.withSelection("_id=" + id, null);
            ops.add(builder.build());
        }

        try
        {
            context.getContentResolver().applyBatch(GoProColumns.AUTHORITY, ops);
        }
        catch (Exception e1)
        {
            Log.w(CameraService.TAG, "Bulk Delete Failed", e1);
        }
    }

    /**
     * The high-resolution delete decides the result. On success, the id is queued for row
     * deletion, and low-resolution and thumbnail deletes are attempted with their results ignored.
     * On failure, the id is queued for flag clearing and nothing else is tried.
     */
    private boolean deleteChapter(Context context, String myRemoteUriBase, Thumbnail chapteredMedia, ArrayList<Long> deleteIds, ArrayList<Long> clearIds)
    {
        boolean highSuccess = GoProMediaFacade.deleteChapter(myRemoteUriBase, chapteredMedia, GoProMediaFacade.VideoFileType.HighRes);
        boolean success = false;
        if (highSuccess)
        {
            deleteIds.add(chapteredMedia.getId());
            GoProMediaFacade.deleteChapter(myRemoteUriBase, chapteredMedia, GoProMediaFacade.VideoFileType.LowRes);
            GoProMediaFacade.deleteChapter(myRemoteUriBase, chapteredMedia, GoProMediaFacade.VideoFileType.Thumbnail);
            success = true;
        }
        else
        {
            clearIds.add(chapteredMedia.getId());
            success = false;
        }
        
        return success;
    }
    
    /**
     * Flags the chosen rows as deleting, reads the flagged rows back and deletes each one on the
     * camera. It then removes the rows that were deleted and clears the flag on the rest. Unlike
     * batchDownload, callback may be null here. The final result is pass only when every item
     * succeeded.
     */
    public void deleteMedia(Context context, String cameraGuid, long[] ids, boolean applyToGroups, ResultReceiver callback)
    {
        trackDelete(applyToGroups);
        
        Bundle b = new Bundle();
        b.putInt(CameraService.EXTRA_RESPONSE_PROGRESS_TOTAL, ids.length);
        
        final GoProCamera cam = CameraCollection.getInstance().get(cameraGuid);
        // An unknown camera fails at once, with only the total in the bundle, and no rows are
        // flagged.
        if (cam == null)
        {
            if (callback != null)
            {
                callback.send(CameraService.RESULT_FAIL, b);
            }
            return;
        }
        
        ContentValues values = new ContentValues();
        values.put(GoProColumns.Thumbnail.FLAG_TRANSACTION, GoProColumns.Flags.Transaction.DELETING);
        updateThumbnails(context, ids, values, applyToGroups);

        ArrayList<Thumbnail> mediaToDelete = mGateway.getThumbnailsToDelete(context);
        ArrayList<Long> deleteIds = new ArrayList<Long>();
        ArrayList<Long> clearIds = new ArrayList<Long>();

        ContentValues cleared = new ContentValues();
        cleared.put(GoProColumns.Thumbnail.FLAG_TRANSACTION, GoProColumns.Flags.NONE);
        
        boolean success = true;
        int idx = 0;
        for (Thumbnail media : mediaToDelete)
        {
            String filePath = media.getDeletePath();

            // Chaptered items go through deleteChapter; they send no progress update and do not
            // advance idx. Example: three items with one chaptered give updates 1 and 2.
            if (media.isChaptered())
            {
                success &=  deleteChapter(context, cam.getIpAddress(), media, deleteIds, clearIds);
            }
            else
            {
                boolean deleteSuccess = mMediaGateway.deleteFileRemote(cam, filePath);
                success &= deleteSuccess;
                if (deleteSuccess)
                {
                    deleteIds.add(media.getId());
                }
                else
                {
                    clearIds.add(media.getId());
                }
                idx++;

                b.putLong(CameraService.EXTRA_RESPONSE_PROGRESS_UPDATE, idx);
                
                if (callback != null)
                {
                    callback.send(CameraService.RESULT_ONGOING, b);
                }
            }
        }

        // Rows are deleted before flags are cleared, so the group-wide clear touches only rows
        // still in the table.
        deleteThumbnails(context, deleteIds);
        updateThumbnails(context, clearIds, cleared, applyToGroups);
        
        // Notifies even when nothing was deleted, since the flags changed.
        context.getContentResolver().notifyChange(GoProColumns.Thumbnail.URI_THUMBNAILS, null);
        
        if (callback != null)
        {
            // The bundle is reused, so the final message carries the total and the last progress
            // index.
            callback.send((success ? CameraService.RESULT_PASS : CameraService.RESULT_FAIL), b);
        }
    }

    /**
     * Counts entries in the cancel set, including the sentinel and any ids outside the current
     * list.
     */
    private int getCancelledCount()
    {
        synchronized (mCancelledIds)
        {
            return mCancelledIds.size();
        }
    }

    /**
     * True for an id in the set, or for any id once the sentinel is present.
     */
    public boolean isCancelled(long id) {
        synchronized (mCancelledIds)
        {
            return mCancelledIds.contains(id) || mCancelledIds.contains(ALL_IDS);
        }
    }
    
}
