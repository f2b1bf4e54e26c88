/*
 * A toggle button that sends a camera power command when clicked, disabling itself at once and, if
 * the command fails, reverting its checked state and re-enabling. Every setEnabled call goes
 * through one static handler: enabling waits one second, while disabling is posted at once and
 * drops pending enables for this button. Clicks send the power command only after setCamera
 * installs the listener.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;

public class OnOffToggleButton extends ToggleButton {
    static final String TAG = OnOffToggleButton.class.getSimpleName();
    /**
     * Shared by all instances, so msg.obj names the target button and removeMessages filters by
     * this.
     */
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((OnOffToggleButton)msg.obj).forceEnabled(msg.what == WHAT_ENABLE);
        }
    };
    public static final int WHAT_DISABLE = 0;
    public static final int WHAT_ENABLE =  1;
    private GoProCamera mCamera;

    public OnOffToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        final Message msg = new Message();
        msg.what = enabled?WHAT_ENABLE:WHAT_DISABLE;
        msg.obj = OnOffToggleButton.this;
        // For example, setEnabled(true) then setEnabled(false) within a second removes the queued
        // enable, so the button stays disabled.
        if (enabled) {
            //Doing a slight debounce here
            mHandler.sendMessageDelayed(msg, 1000);
        } else {
            //remove any enables from queue
            mHandler.removeMessages(WHAT_ENABLE, this);
            //disabling is immediate
            mHandler.sendMessage(msg);
        }
    }

    public void setCamera(GoProCamera camera) {
        mCamera = camera;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                forceEnabled(false);
                mCamera.sendCommand(new GoProCamera.OperationResponse() {
                    @Override
                    public boolean execute() {
                        // ToggleButton flips its checked state before onClick runs, so isChecked()
                        // is the requested new power state.
                        return mCamera.remoteSetCameraPower(isChecked());
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail() {
                        Log.w(TAG, "onFail");
                        // Undoes the click's toggle, then re-enables through the delayed path.
                        setChecked(!isChecked());
                        setEnabled(true);
                    }
                }, mHandler);
            }
        });
    }
    /**
     * Bypasses the handler and its delay.
     */
    private void forceEnabled(boolean forceState) {
        super.setEnabled(forceState);
    }
}
