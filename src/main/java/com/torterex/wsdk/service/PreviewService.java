/*
 * Handles preview start and stop requests for one camera, looked up by the GUID string in the
 * intent. The work runs on the IntentService worker thread, one intent at a time. The op code
 * decides whether remoteSetPreview gets true or false, and an optional ResultReceiver is then told
 * RESULT_START or RESULT_STOP.
 */
package com.torterex.wsdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;

/**
 * {@link IntentService} that starts and stops live preview on a camera.
 */
public class PreviewService extends IntentService {

    public final static String TAG = PreviewService.class.getSimpleName();

    // Operation codes
    public final static int OP_PREVIEW_START   = 1;
    public final static int OP_PREVIEW_STOP    = 2;

    // Operation result codes
    public final static int RESULT_START = 5;
    public final static int RESULT_STOP = 6;

    public final static String EXTRA_OP_CODE = "extra_op_code";
    public final static String EXTRA_RESULT_RECEIVER = "result_receiver";
    public final static String EXTRA_CAMERA_GUID_STRING = "extra_guid";

    public final static String EXTRA_RESPONSE_LTP_START_RESULT = "ltp_start_result";

    /**
     * Initializes a new instance of the PreviewService class.
     */
    public PreviewService() {
        super("GoPro Preview Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A default of -1 matches no case, so an intent with no op code or an unknown one does
        // nothing and sends no result.
        int opCode = intent.getIntExtra(EXTRA_OP_CODE, -1);
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        GoProCamera camera = CameraCollection.getInstance().get(intent.getStringExtra(EXTRA_CAMERA_GUID_STRING));

        // If no camera matches the GUID, nothing is sent to the receiver, so the caller gets no
        // reply at all.
        if (camera != null) {
            switch (opCode) {
                case OP_PREVIEW_START:
                    // The result goes out only after remoteSetPreview returns, with no data
                    // bundle; a null receiver simply skips the reply.
                    camera.remoteSetPreview(true);
                    if (resultReceiver != null) {
                        resultReceiver.send(RESULT_START, null);
                    }
                    break;

                case OP_PREVIEW_STOP:
                    camera.remoteSetPreview(false);
                    if (resultReceiver != null) {
                        resultReceiver.send(RESULT_STOP, null);
                    }
                    break;
            }
        }
    }
}
