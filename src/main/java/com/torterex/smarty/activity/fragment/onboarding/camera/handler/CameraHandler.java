/*
 * Delivers camera initialisation results, posted as messages to this handler, to the Callbacks
 * listener currently attached. A pass message carries the GoProCamera in msg.obj and becomes
 * onCameraInitSuccess. A fail message becomes onCameraInitFailure. While no listener is attached,
 * a do-nothing listener takes the results, so handleMessage never needs a null check.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.handler;

import android.os.Handler;
import android.os.Message;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.io.Serializable;

public class CameraHandler extends Handler implements Serializable {
    public static final int WHAT_CAMERA_INIT_PASS = 1;
    public static final int WHAT_CAMERA_INIT_FAIL = 2;
    public static final int WHAT_CAMERA_INIT_PASS_FINISH = 3;

    public interface Callbacks {
        void onCameraInitSuccess(GoProCamera camera);
        void onCameraInitFailure();
    }

    private Callbacks mNullCallbacks = new Callbacks() {
        @Override
        public void onCameraInitSuccess(GoProCamera camera) {
            // nothing
        }

        @Override
        public void onCameraInitFailure() {
            // nothing
        }
    };

    private Callbacks mCallbacks = mNullCallbacks;

    /**
     * Passing null here makes the next handled message throw, so use removeCallbacks to detach.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void removeCallbacks() {
        // Resets to the do-nothing listener rather than null, so messages still queued after
        // detaching are dropped quietly.
        mCallbacks = mNullCallbacks;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_CAMERA_INIT_PASS: {
                Log.d(CameraHandler.class.getSimpleName(), "====> Camera init pass");
                // The sender must put a GoProCamera or null in msg.obj, because any other type
                // throws ClassCastException here.
                GoProCamera camera = (GoProCamera) msg.obj;
                mCallbacks.onCameraInitSuccess(camera);
                break;
            }
            case WHAT_CAMERA_INIT_FAIL:
                Log.d(CameraHandler.class.getSimpleName(), "====> Camera init fail");
                mCallbacks.onCameraInitFailure();
                break;
        }
    }
}
