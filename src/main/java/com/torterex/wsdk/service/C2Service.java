/*
 * Runs one camera command per Intent on the IntentService worker thread and reports the outcome.
 * Static factory methods build Intents that carry a camera GUID, an op code and op-specific
 * extras, and withResult can attach a ResultReceiver. onHandleIntent looks the camera up in the
 * shared CameraCollection, dispatches on the op code to a remote call on GoProCamera, and maps
 * that call's boolean to RESULT_OK or RESULT_FAIL. Each request that completes, including an
 * unknown camera or invalid parameters, is broadcast locally under ACTION_RESULT with the
 * request's extras and then passed to any attached ResultReceiver. A null GUID, a missing power
 * value or a wrong receiver type throws instead.
 */
package com.torterex.wsdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

/**
 * This is an IntentService that interacts with the WirelessSdk.  You start this service with an Intent
 * that specifies the operation with an option camera GUID.  Additionally, this service provides a way to observe the result
 * of that operation (success/failure).  To observe the result you subscribe to a BroadcastReceiver via a LocalBroadcastManager.
 * You can also pass a ResultReceiver as an extra parameter to the launching Intent.
 *
 */
public class C2Service extends IntentService {

    //-------------------------------------------------------------------------
    // Public Constants
    // ------------------------------------------------------------------------

    public static final String TAG = C2Service.class.getSimpleName();

    /**
     * Action of the local broadcast sent after each handled request. Receivers read the
     * RESPONSE_EXTRA_* values from it.
     */
    public static final String ACTION_RESULT = "com.torterex.wsdk.action.c2.RESULT";

    /**
     * Result codes stored in RESPONSE_EXTRA_RESULT_CODE and also used as the ResultReceiver result
     * code.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_INVALID_PARAMS = 2;
    public static final int RESULT_FAIL = 3;

    /**
     * Operation name for OP_CODE_SEND_COMMAND_WITH_INT. It is rejected as invalid when null or
     * empty.
     */
    public static final String EXTRA_OPERATION_NAME_STRING = "command_string";

    /**
     * Value for that raw operation, which must be zero or more. A missing extra reads as -1 and is
     * rejected the same way as a negative value.
     */
    public static final String EXTRA_OPERATION_VALUE_INT = "command_value_int";

    /**
     * Power flag for OP_CODE_SET_POWER. The extra must be present, because a missing value throws
     * rather than falling back to a default.
     */
    public static final String EXTRA_OPERATION_VALUE_BOOL = "command_value_bool";

    /**
     * Carries a Serializable CameraModes value, read back with getSerializableExtra and cast. The
     * mode group extra below works the same way with ModeGroup.
     */
    public static final String EXTRA_CAMERA_MODE = "mode_enum";

    public static final String EXTRA_CAMERA_MODE_GROUP = "mode_group_enum";

    /** @see {@link com.torterex.wsdk.domain.camera.CameraCollection} */
    public static final String EXTRA_CAMERA_GUID = "camera_guid";

    /**
     * Must hold a ResultReceiver. Any other Parcelable under this key makes notifyResultReceiver
     * throw.
     */
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";

    /**
     * Op codes stored in EXTRA_OP_CODE. OP_CODE_TOGGLE_MODE has no factory method here, and
     * unknown codes end as RESULT_FAIL.
     */
    public static final int OP_CODE_SEND_COMMAND_WITH_INT = 1;
    public static final int OP_CODE_TOGGLE_SHUTTER = 2;
    public static final int OP_CODE_TOGGLE_MODE = 3;
    public static final int OP_CODE_SET_MODE = 4;
    public static final int OP_CODE_SET_MODE_GROUP = 5;
    public static final int OP_CODE_SET_POWER = 6;

    /**
     * Indicates which operation was requested.
     */
    public static final String EXTRA_OP_CODE = "op_code";

    //
    // Response Extras
    //

    /** The response extra containing the result code of the request. */
    public static final String RESPONSE_EXTRA_RESULT_CODE = "response_result";

    /** The response extra containing the extras of the original request Intent. */
    public static final String RESPONSE_EXTRA_REQUEST_BUNDLE = "response_request_intent";

    /** The response extra containing a failure message. */
    public static final String RESPONSE_EXTRA_FAIL_MESSAGE = "response_result_message";

    //------------------------------------------------------------------------
    // Factory Methods
    //------------------------------------------------------------------------

    public static Intent newSetSettingOptionCommand(Context context, String cameraGuid, SettingOption option) {
        // Builds a raw command from the option's operation name and int value. Both are validated
        // only when the Intent is handled, not here.
        Intent intent = new Intent(context, C2Service.class);
        intent.putExtra(EXTRA_CAMERA_GUID, cameraGuid);
        intent.putExtra(EXTRA_OP_CODE, OP_CODE_SEND_COMMAND_WITH_INT);
        intent.putExtra(EXTRA_OPERATION_NAME_STRING, option.getOperation());
        intent.putExtra(EXTRA_OPERATION_VALUE_INT, option.getValue());
        return intent;
    }

    public static Intent newToggleShutterCommand(Context context, String cameraGuid) {
        // Carries no value, because the new shutter state is computed from the camera's state when
        // the Intent is handled.
        Intent intent = new Intent(context, C2Service.class);
        intent.putExtra(EXTRA_CAMERA_GUID, cameraGuid);
        intent.putExtra(EXTRA_OP_CODE, OP_CODE_TOGGLE_SHUTTER);
        return intent;
    }

    public static Intent newSetModeCommand(Context context, String cameraGuid, CameraModes mode) {
        Intent intent = new Intent(context, C2Service.class);
        intent.putExtra(EXTRA_CAMERA_GUID, cameraGuid);
        intent.putExtra(EXTRA_OP_CODE, OP_CODE_SET_MODE);
        intent.putExtra(EXTRA_CAMERA_MODE, mode);
        return intent;
    }

    public static Intent newSetModeGroupCommand(Context context, String cameraGuid, CameraModes.ModeGroup modeGroup) {
        Intent intent = new Intent(context, C2Service.class);
        intent.putExtra(EXTRA_CAMERA_GUID, cameraGuid);
        intent.putExtra(EXTRA_OP_CODE, OP_CODE_SET_MODE_GROUP);
        intent.putExtra(EXTRA_CAMERA_MODE_GROUP, modeGroup);
        return intent;
    }

    public static Intent newSetPowerCommand(Context context, String cameraGuid, boolean powerOn) {
        Intent intent = new Intent(context, C2Service.class);
        intent.putExtra(EXTRA_CAMERA_GUID, cameraGuid);
        intent.putExtra(EXTRA_OP_CODE, OP_CODE_SET_POWER);
        intent.putExtra(EXTRA_OPERATION_VALUE_BOOL, powerOn);
        return intent;
    }

    /**
     * Sets a ResultReceiver on the intent.
     */
    public static Intent withResult(Intent intent, ResultReceiver resultReceiver) {
        // Returns the same Intent so it can wrap a factory call. The receiver later gets the
        // request's extras as its result data.
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        return intent;
    }

    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------

    public C2Service() {
        // Name given to the IntentService worker thread.
        super("C2 Service");
    }

    //-------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, which handles one Intent at a time.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent result = new Intent(ACTION_RESULT);
        // Echoes the request extras so broadcast receivers can match the result to their request.
        result.putExtra(RESPONSE_EXTRA_REQUEST_BUNDLE, intent.getExtras());

        final String cameraGuid = intent.getStringExtra(EXTRA_CAMERA_GUID);
        final CameraCollection cameraCollection = CameraCollection.getInstance();
        final GoProCamera camera = cameraCollection.get(cameraGuid);
        if (camera == null) {
            // A null GUID is a caller error and throws without any broadcast. An unknown non-null
            // GUID is reported as RESULT_FAIL with a message.
            if (cameraGuid == null) {
                throw new IllegalArgumentException("You need to pass a camera guid to the C2 service");
            }
            // Return failure to broadcast receiver
            result.putExtra(RESPONSE_EXTRA_RESULT_CODE, RESULT_FAIL);
            result.putExtra(RESPONSE_EXTRA_FAIL_MESSAGE, "camera collection does not contain a camera with guid: " + cameraGuid);
            // On this path and the early returns below, the broadcast is sent and the
            // ResultReceiver, if given, is notified.
            localBroadcastManager.sendBroadcast(result);
            notifyResultReceiver(intent, RESULT_FAIL);
            return;
        }

        // Stays false for unknown op codes, so those requests report RESULT_FAIL.
        boolean goproCommandResult = false;

        // Reads -1 when the extra is absent, which falls into the default branch.
        final int op = intent.getIntExtra(EXTRA_OP_CODE, -1);
        switch(op) {
            //--- Send a Raw C2 Operation
            case OP_CODE_SEND_COMMAND_WITH_INT:

                final String operation = intent.getStringExtra(EXTRA_OPERATION_NAME_STRING);
                final int intValue = intent.getIntExtra(EXTRA_OPERATION_VALUE_INT, -1);

                // Invalid-parameter results carry no failure message, unlike the unknown-camera
                // path.
                if (TextUtils.isEmpty(operation)){
                    result.putExtra(RESPONSE_EXTRA_RESULT_CODE, RESULT_INVALID_PARAMS);
                    localBroadcastManager.sendBroadcast(result);
                    notifyResultReceiver(intent, RESULT_INVALID_PARAMS);
                    return;
                }
                if(intValue < 0) {
                    result.putExtra(RESPONSE_EXTRA_RESULT_CODE, RESULT_INVALID_PARAMS);
                    localBroadcastManager.sendBroadcast(result);
                    notifyResultReceiver(intent, RESULT_INVALID_PARAMS);
                    return;
                }

                goproCommandResult = camera.remoteSendCommand(operation, intValue);
                break;

            case OP_CODE_TOGGLE_SHUTTER:
                Log.d(TAG, "Sent shutter");
                // Requests the opposite of the cached shutter state. For example, if isShutterOn()
                // is true, false is sent.
                goproCommandResult = camera.remoteSetShutter(!camera.isShutterOn());
                break;

            case OP_CODE_TOGGLE_MODE:
                Log.d(TAG, "Sent mode");
                // Example: a current mode of Photo requests Burst, and TimeLapse wraps around to
                // Video.
                goproCommandResult = camera.remoteSetMode(getNextMode(camera.getMode()));
                break;

            case OP_CODE_SET_MODE:
                // Gives null when the extra is missing, and that null is passed on to
                // remoteSetMode.
                CameraModes mode = (CameraModes) intent.getSerializableExtra(EXTRA_CAMERA_MODE);
                goproCommandResult = camera.remoteSetMode(mode);
                break;

            case OP_CODE_SET_MODE_GROUP:
                CameraModes.ModeGroup modeGroup = (CameraModes.ModeGroup) intent.getSerializableExtra(EXTRA_CAMERA_MODE_GROUP);
                goproCommandResult = camera.remoteSetModeGroup(modeGroup);
                break;

            case OP_CODE_SET_POWER:
                // getBooleanExtra cannot tell a missing value from its default, so presence is
                // checked first. The extras bundle exists here because the GUID was read from it.
                if (!intent.getExtras().containsKey(EXTRA_OPERATION_VALUE_BOOL)) {
                    throw new IllegalArgumentException("Set Power command requires a boolean value extra: EXTRA_OPERATION_VALUE_BOOL");
                }
                boolean doPower = intent.getBooleanExtra(EXTRA_OPERATION_VALUE_BOOL, true);
                goproCommandResult = camera.remoteSetCameraPower(doPower);
                Log.d(TAG, "set power - " + doPower + ", result - " + goproCommandResult);
                break;

            default:
                break;
        }

        // Any false from the remote call becomes RESULT_FAIL, with no failure message attached.
        int resultCode = goproCommandResult ? RESULT_OK : RESULT_FAIL;

        result.putExtra(RESPONSE_EXTRA_RESULT_CODE, resultCode);
        // Broadcasts first and then notifies the optional ResultReceiver, the same order as the
        // early-return paths.
        localBroadcastManager.sendBroadcast(result);
        notifyResultReceiver(intent, resultCode);
    }

    //
    // Optionally notify the receiver if given one with an extra
    //
    private static void notifyResultReceiver(Intent intent, int resultCode) {
        // Does nothing without the extra. With a value that is not a ResultReceiver it throws,
        // after the broadcast has already gone out.
        if (intent.hasExtra(EXTRA_RESULT_RECEIVER)) {
            final Parcelable parcelable = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
            if (parcelable instanceof ResultReceiver) {
                ResultReceiver receiver = (ResultReceiver) parcelable;
                // Sends the original request extras rather than the result Intent, so the receiver
                // never sees a failure message.
                receiver.send(resultCode, intent.getExtras());
            } else {
                throw new IllegalArgumentException("Expecting type "
                        + ResultReceiver.class.getSimpleName() +
                        " for extra: EXTRA_RESULT_RECEIVER");
            }
        }
    }

    //-------------------------------------------------------------------------
    // Get Next Mode Helper
    //-------------------------------------------------------------------------

    private CameraModes getNextMode(CameraModes currentMode) {
        // Cycles Video, Photo, Burst, TimeLapse and back to Video. Any other mode restarts the
        // cycle at Video.
        switch (currentMode) {
            case Video:
                return CameraModes.Photo;

            case Photo:
                return CameraModes.Burst;

            case Burst:
                return CameraModes.TimeLapse;

            case TimeLapse:
                return CameraModes.Video;

            default:
                return CameraModes.Video;
        }
    }
}
