/*
 * Deletes app-roll media on request, one intent at a time on the IntentService worker thread, and
 * reports back through an optional ResultReceiver. A caller puts an op code in EXTRA_OP_CODE,
 * either a single media item or a list, and the whole-group flag. onHandleIntent passes these to
 * the MediaStoreHelper created in onCreate. When the helper's batch produced at least one result,
 * the image and video app-roll URIs are notified so observers reload. The receiver then gets
 * RESULT_PASS with the batch results under EXTRA_RESPONSE_BATCH_RESULTS.
 */
package com.torterex.smarty.service;

import android.app.IntentService;
import android.content.ContentProviderResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torterex.common.Log;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaStoreHelper;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.provider.GoProColumns;

public class MediaStoreService extends IntentService
{
    public static final String TAG = MediaStoreService.class.getSimpleName();
    // Request Objects
    public static final String EXTRA_OP_CODE = "extra_op_code";
    /**
     * Key for a ResultReceiver; when it is absent the deletion still runs but no one is told the
     * outcome.
     */
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";

    // List of operation codes:

    /**
     * Request code to delete a media item
     */
    public static final int OP_DELETE_MEDIA_ITEM = 1;

    /**
     * Request code to delete a list of media items
     */
    public static final int OP_DELETE_MEDIA_LIST = 2;

    /**
     * Boolean value to specify whether all media of a given group should be deleted when deleting any part of the group.
     */
    public static final String EXTRA_REQUEST_DELETE_WHOLE_GROUP = "request_delete_whole_group";

    /**
     * Request object with the media item to be deleted
     */
    public static final String EXTRA_REQUEST_DELETE_ITEM = "request_delete_item";

    /**
     * Request object with ArrayList of media items that are to be deleted
     */
    public static final String EXTRA_REQUEST_DELETE_LIST = "request_delete_list";

    public static final String EXTRA_REQUEST_INTENT = "request_intent";

    /**
     * Result codes for ResultReceiver.send; onHandleIntent only ever sends RESULT_PASS.
     */
    public static final int RESULT_UNKNOWN = 0;
    public static final int RESULT_PASS = 1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_ONGOING = 3;
    public static final int RESULT_COMPLETE = 4;
    public static final int RESULT_START = 5;


    // Constructors
    public MediaStoreService()
    {
        super("MediaStoreService");
    }

    /**
     * Built in onCreate, which the framework calls before any intent is handled.
     */
    private MediaStoreHelper mMediaHelper;

    @Override public void onCreate()
    {
        super.onCreate();
        mMediaHelper = new MediaStoreHelper();
    }

    @Override protected void onHandleIntent(final Intent intent)
    {
        Log.d(TAG, "handle intent: " + intent.getIntExtra(EXTRA_OP_CODE, -1));

        Bundle resultData = new Bundle();
        ContentProviderResult[] batchResults;

        // A missing op code reads as -1, which matches no case, so such an intent does nothing and
        // the client is not called.
        int opCode = intent.getIntExtra(EXTRA_OP_CODE, -1);
        ResultReceiver client = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

        switch(opCode){

            case OP_DELETE_MEDIA_ITEM:
                batchResults = mMediaHelper.deleteMedia(this,
                    (AppRollMedia) intent.getParcelableExtra(EXTRA_REQUEST_DELETE_ITEM),
                    intent.getBooleanExtra(EXTRA_REQUEST_DELETE_WHOLE_GROUP, false));

                // Observers are notified only when the helper returned a non-empty array; a null
                // or empty result skips the notification but is still passed to the client.
                if (batchResults != null && batchResults.length > 0){
                    notifyMediaUris();
                }

                resultData.putParcelableArray(EXTRA_RESPONSE_BATCH_RESULTS, batchResults);

                if (client != null)
                {
                    // RESULT_PASS is sent whatever the helper returned, so a client must read the
                    // parcelled batch results to learn what changed.
                    client.send(RESULT_PASS, resultData);
                }
                break;
            case OP_DELETE_MEDIA_LIST:
                // Same flow as the single-item case, but the helper receives the ArrayList of
                // media from EXTRA_REQUEST_DELETE_LIST.
                batchResults = mMediaHelper.deleteMedia(this,
                    intent.getParcelableArrayListExtra(EXTRA_REQUEST_DELETE_LIST),
                    intent.getBooleanExtra(EXTRA_REQUEST_DELETE_WHOLE_GROUP, false));

                if (batchResults != null && batchResults.length > 0){
                    notifyMediaUris();
                }

                resultData.putParcelableArray(EXTRA_RESPONSE_BATCH_RESULTS, batchResults);

                if (client != null)
                {
                    client.send(RESULT_PASS, resultData);
                }
                break;
        }
    }

    /**
     * Notifies both the image and the video app-roll URI, whichever kind of media was deleted.
     */
    private void notifyMediaUris(){
        getContentResolver().notifyChange(GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES, null);
        getContentResolver().notifyChange(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO, null);
    }

    public static final String EXTRA_RESPONSE_BATCH_RESULTS = "batch_results";
    public static final String EXTRA_CAMERA_GUID_STRING = "extra_guid";
    public static final String EXTRA_THUMBNAIL_ID_LONG = "extra_thumbnail_id";
}
