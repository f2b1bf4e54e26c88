/*
 * Runs camera requests one at a time on the IntentService worker thread, keyed by an op code
 * extra; the only op handled is fetching a camera's thumbnail list. The fetch passes the camera
 * guid and notify-on-empty flag to a CameraServiceProcessor created in onCreate. It then replies
 * through the caller's ResultReceiver, if one was supplied: the thumbnails URI and count on
 * success, or the original intent on failure.
 */
package com.torterex.smarty.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.torterex.smarty.provider.GoProColumns;

public class CameraService extends IntentService {
    public static final String TAG = CameraService.class.getSimpleName();

    /**
     * A missing op code reads as -1, which matches no case, so nothing runs and no reply is sent.
     */
    public static final String EXTRA_OP_CODE = "extra_op_code";

    public static final String EXTRA_REQUEST_INTENT = "request_intent";
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final String EXTRA_RESPONSE_AFFECTED_URI = "affected_uri";
    public static final String EXTRA_RESPONSE_AFFECTED_COUNT_INT = "affected_count";

    public static final String EXTRA_CAMERA_GUID_STRING = "extra_guid";
    public static final String EXTRA_MEDIA_COUNT = "media_count";
    public static final String EXTRA_NOTIFY_ON_EMPTY = "notify_on_empty";
    public static final int OP_FETCH_THUMBNAIL_LIST = 1;

    public static final String EXTRA_RESPONSE_PROGRESS_ID = "download_update_id";
    public static final String EXTRA_RESPONSE_PROGRESS_UPDATE = "download_size_update";
    public static final String EXTRA_RESPONSE_PROGRESS_TOTAL = "download_size_total";

    /**
     * Result codes delivered to the ResultReceiver; this service itself sends RESULT_PASS or
     * RESULT_FAIL.
     */
    public static final int RESULT_UNKNOWN = 0;
    public static final int RESULT_PASS = 1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_ONGOING = 3;
    public static final int RESULT_COMPLETE = 4;
    public static final int RESULT_START = 5;
    public static final int RESULT_FAIL_AND_REFRESH = 6;
    public static final int RESULT_MEDIA_COUNT = 7;

    private CameraServiceProcessor mProcessor;

    public CameraService() {
        // IntentService uses this name for its worker thread.
        super("GoProMediaIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance and reused for every queued intent, which are handled
        // serially.
        mProcessor = new CameraServiceProcessor(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final int opCode = intent.getIntExtra(EXTRA_OP_CODE, -1);
        final ResultReceiver client = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        Uri affectedUri = null;
        int affectedCount = 0;

        switch (opCode) {
            case OP_FETCH_THUMBNAIL_LIST: {
                try {
                    String guid = intent.getStringExtra(EXTRA_CAMERA_GUID_STRING);
                    // A null or empty guid breaks out of the try, but the finally block still runs
                    // with a null affectedUri, so the client gets RESULT_FAIL.
                    if (TextUtils.isEmpty(guid)) {
                        break;
                    }
                    boolean onlyNotifyMediaCountOnZero = intent.getBooleanExtra(EXTRA_NOTIFY_ON_EMPTY, false);

                    // A non-null affectedUri is what makes the finally block reply RESULT_PASS,
                    // and it is set only once the fetch has returned.
                    affectedCount = mProcessor.fetchThumbnails(this, guid, onlyNotifyMediaCountOnZero);
                    affectedUri = GoProColumns.Thumbnail.URI_THUMBNAILS;

                } finally {
                    // The finally also runs when fetchThumbnails throws; the client is told
                    // RESULT_FAIL and the exception then propagates.
                    if (client != null) {
                        if (affectedUri != null) {
                            Bundle b = new Bundle();
                            b.putParcelable(EXTRA_RESPONSE_AFFECTED_URI, affectedUri);
                            b.putInt(EXTRA_RESPONSE_AFFECTED_COUNT_INT, affectedCount);
                            client.send(RESULT_PASS, b);

                        } else {
                            Bundle b = new Bundle();
                            // On failure the client gets back the original request intent rather
                            // than a count.
                            b.putParcelable(EXTRA_REQUEST_INTENT, intent);
                            client.send(RESULT_FAIL, b);
                        }
                    }
                }
            }
            break;
        }
    }
}
