/*
 * Turns shutter and mode requests for one camera into C2Service command intents, addresses each
 * one by the camera's guid, and starts it through the context. Shutter requests check the camera's
 * current state before anything is sent. Mode and mode-group requests are always sent.
 */
package com.torterex.wsdk.domain.camera;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.service.C2Service;

/**
 * Gateway to the C2Service
 */
public class C2Gateway {
    private final Context mContext;
    private final GoProCamera mCamera;

    public C2Gateway(Context context, GoProCamera camera) {
        mContext = context;
        mCamera = camera;
    }

    public void remoteToggleShutter() {
        // Asks for the opposite of the current shutter state, so setShutter always sends exactly
        // one toggle unless the camera is in Settings mode.
        setShutter(!mCamera.isShutterOn());
    }

    public void setShutter(boolean shutterStatus) {
        // A toggle is sent only when the camera is not in Settings mode and the requested state
        // differs from the current one, so repeating a request does nothing.
        if (mCamera.getMode() != CameraModes.Settings &&
            mCamera.isShutterOn() != shutterStatus) {
            mContext.startService(C2Service.newToggleShutterCommand(mContext, mCamera.getGuid()));
        }
    }

    public void setMode(CameraModes mode) {
        mContext.startService(C2Service.newSetModeCommand(mContext, mCamera.getGuid(),
                                                          mode));
    }

    public void setMode(CameraModes mode, ResultReceiver resultReceiver) {
        final Intent command = C2Service.newSetModeCommand(mContext, mCamera.getGuid(),
                                                           mode);
        // The caller's receiver travels inside the intent under C2Service's result-receiver key.
        command.putExtra(C2Service.EXTRA_RESULT_RECEIVER, resultReceiver);
        mContext.startService(command);
    }

    public void setModeGroup(CameraModes.ModeGroup modeGroup) {
        mContext.startService(C2Service.newSetModeGroupCommand(mContext, mCamera.getGuid(),
                                                               modeGroup));
    }
}
