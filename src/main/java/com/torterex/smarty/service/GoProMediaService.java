/*
 * Turns media operation intents into CameraServiceProcessor calls, choosing the operation by
 * EXTRA_OP_CODE. It reads ids, camera guid and options from the extras and passes them on with the
 * intent's ResultReceiver. Delete and download-list operations bind CameraConnectedGateService
 * before the processor call and unbind after it returns. The EXTRA_* keys, op codes and RESULT_*
 * codes are public constants for callers that build these intents and read the results.
 */
package com.torterex.smarty.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.torterex.common.Log;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;

/**
 * Runs media operations for a connected camera through CameraServiceProcessor. Queued operations
 * run one at a time on the IntentService worker thread, while cancel operations act ahead of that queue.
 */
public class GoProMediaService extends IntentService {
    public static final String TAG = GoProMediaService.class.getSimpleName();

    /**
     * Op codes for EXTRA_OP_CODE. An intent with any other code, or none, is read as -1, matches
     * no case, and only binds and unbinds the gate in onHandleIntent.
     */
    public static final int OP_CANCEL_DOWNLOAD_MEDIA = 3;
    public static final int OP_CANCEL_ALL_DOWNLOAD_MEDIA = 4;
    public static final int OP_DELETE_MEDIA = 5;
    public static final int OP_DOWNLOAD_MEDIA_LIST = 6;

    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final String EXTRA_OP_CODE = "extra_op_code";
    public static final String EXTRA_THUMBNAIL_ID_LONG = "extra_thumbnail_id";

    public static final String EXTRA_REQUEST_DELETE_IDS = "request_delete_ids";
    public static final String EXTRA_REQUEST_THUMBNAIL_IDS = "request_thumbnail_ids";
    public static final String EXTRA_REQUEST_RESOLUTION = "request_resolution";
    public static final String EXTRA_REQUEST_FORCE_PHOTO_TYPE = "force_photo_type";
    public static final String EXTRA_REQUEST_ENABLE_NOTIFICATIONS = "enable_notifications";
    public static final String EXTRA_REQUEST_APPLY_TO_GROUP_BOOL = "request_delete_groups";
    public static final String EXTRA_CAMERA_GUID_STRING = "extra_guid";
    public static final String EXTRA_REMOTE_URI_BASE = "remote_uri_base";

    /**
     * Keys for progress and result values in result bundles; this class neither reads nor writes
     * them.
     */
    public static final String EXTRA_RESPONSE_PROGRESS_TOTAL = "download_size_total";
    public static final String EXTRA_RESPONSE_PROGRESS_UPDATE = "download_size_update";
    public static final String EXTRA_RESPONSE_PROGRESS_ID = "download_update_id";
    public static final String EXTRA_RESPONSE_AFFECTED_URI = "affected_uri";
    public static final String EXTRA_RESPONSE_AFFECTED_COUNT_INT = "affected_count";

    /**
     * Result codes for callers; none is used by this class itself.
     */
    public static final int RESULT_UNKNOWN = 0;
    public static final int RESULT_PASS = 1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_ONGOING = 3;
    public static final int RESULT_COMPLETE = 4;

    /**
     * Set by mConnection's callbacks: null until the gate service connects and again after it
     * disconnects.
     */
    private CameraConnectedGate mService;
    private ServiceConnection mConnection;
    private CameraServiceProcessor mProcessor;

    public GoProMediaService() {
        super("GoPro Media Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single processor per service instance. It is called from onStart on the main thread
        // for cancels and from onHandleIntent on the worker thread for everything else.
        mProcessor = new CameraServiceProcessor(this);

        // Created once and reused for every bindService and unbindService pair in onHandleIntent.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast requires the binder to be a LocalCameraGateBinder, which holds only for
                // a binding within the same process.
                CameraConnectedGateService.LocalCameraGateBinder binder = (CameraConnectedGateService.LocalCameraGateBinder) service;
                mService = (CameraConnectedGate) binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
    }

    // cancel requests are handled right away in onStart and only pass through the queue
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "start: " + intent.getIntExtra(EXTRA_OP_CODE, -1));
        // Cancel intents are acted on here before being queued. That way they can act on a download
        // already running in onHandleIntent; once queued they lead to no processor call there.
        if (intent.hasExtra(EXTRA_OP_CODE)) {
            // Codes other than the two cancels match no case here and are simply queued by
            // super.onStart.
            switch (intent.getIntExtra(EXTRA_OP_CODE, -1)) {
                case OP_CANCEL_DOWNLOAD_MEDIA:
                    // A missing thumbnail-id extra yields null, which is passed to cancelDownload
                    // as it is.
                    long[] thumbnailIds = intent.getLongArrayExtra(EXTRA_REQUEST_THUMBNAIL_IDS);
                    mProcessor.cancelDownload(this, thumbnailIds);
                    break;
                case OP_CANCEL_ALL_DOWNLOAD_MEDIA:
                    mProcessor.cancelAllDownloads();
                    break;
            }
        }
        // Every intent, cancels included, is queued for onHandleIntent by this call.
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "handle intent: " + intent.getIntExtra(EXTRA_OP_CODE, -1));
        int op = intent.getIntExtra(EXTRA_OP_CODE, -1);
        // Null when the sender supplied no receiver; it is passed to the processor unchanged.
        ResultReceiver result = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        // A cancel was already acted on in onStart; it is queued only so its start id reaches
        // stopSelf, and must not bind the camera gate.
        if (op == OP_CANCEL_DOWNLOAD_MEDIA || op == OP_CANCEL_ALL_DOWNLOAD_MEDIA) {
            return;
        }

        Intent intentGate = new Intent(this, CameraConnectedGateService.class);
        // BIND_AUTO_CREATE starts the gate service if it is not already running. The binding is
        // released by the unbindService call at the end of this method.
        bindService(intentGate, mConnection, Context.BIND_AUTO_CREATE);

        switch (op) {
            case OP_DELETE_MEDIA:
                long[] ids = intent.getLongArrayExtra(EXTRA_REQUEST_DELETE_IDS);
                boolean deleteGroups = intent.getBooleanExtra(EXTRA_REQUEST_APPLY_TO_GROUP_BOOL, false);
                String guid = intent.getStringExtra(EXTRA_CAMERA_GUID_STRING);
                mProcessor.deleteMedia(this, guid, ids, deleteGroups, result);
                break;
            case OP_DOWNLOAD_MEDIA_LIST:
                long[] idsDownload = intent.getLongArrayExtra(EXTRA_REQUEST_THUMBNAIL_IDS);
                // guid and deleteGroups are the variables declared in the OP_DELETE_MEDIA case;
                // switch-block scope lets this case reuse them, and each is assigned again before
                // use here.
                guid = intent.getStringExtra(EXTRA_CAMERA_GUID_STRING);
                // Without a resolution extra the download uses Thumbnail.MODE_RESOLUTION_LOW.
                int resolutionId = intent.getIntExtra(EXTRA_REQUEST_RESOLUTION, Thumbnail.MODE_RESOLUTION_LOW);
                // The same group extra used for deletion is passed here as batchDownload's group
                // flag.
                deleteGroups = intent.getBooleanExtra(EXTRA_REQUEST_APPLY_TO_GROUP_BOOL, false);
                boolean forcePhotoType = intent.getBooleanExtra(EXTRA_REQUEST_FORCE_PHOTO_TYPE,
                        false);
                // Notifications default to on, unlike the other boolean options, which default to
                // false.
                boolean enableNoti = intent.getBooleanExtra(EXTRA_REQUEST_ENABLE_NOTIFICATIONS, true);
                // Null when the sender did not set a remote URI base.
                String remote_base = intent.getStringExtra(EXTRA_REMOTE_URI_BASE);
                mProcessor.batchDownload(this, guid, idsDownload, resolutionId, deleteGroups,
                        forcePhotoType, enableNoti, remote_base, result);
                break;
        }

        unbindService(mConnection);
    }
}
