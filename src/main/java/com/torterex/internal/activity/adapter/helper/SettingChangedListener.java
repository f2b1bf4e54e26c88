/*
 * Applies an option chosen in the settings UI to the camera and shows the outcome on an optional
 * progress bar. onOptionSelected shows the bar, then gives the camera an operation that reports
 * the choice to an optional tracker and sends the option's operation and value. On success or
 * failure, the callbacks update the bar and use the handler to dismiss it 500 ms later. With no
 * bar, the outcome is only logged.
 */
package com.torterex.internal.activity.adapter.helper;

import android.os.Handler;
import android.util.Log;

import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;

public class SettingChangedListener {
    /**
     * Receives the section label, setting name and option name for each selection.
     */
    public interface ISettingTracker {
        void trackSetting(String section, String name, String value);
    }
    
    private final SmartyProgressBar mPd;
    private final GoProCamera mCamera;
    private final Handler mHandler;
    /**
     * Stays null with the three-argument constructor, which turns tracking off.
     */
    private ISettingTracker mTracker = null;

    public SettingChangedListener(SmartyProgressBar pd, final GoProCamera camera, Handler handler) {
        mPd = pd;
        mCamera = camera;
        mHandler = handler;
    }
    
    public SettingChangedListener(SmartyProgressBar pd, final GoProCamera camera, Handler handler, ISettingTracker tracker) {
        this(pd, camera, handler);
        mTracker = tracker;
    }
    
    /**
     * Callback from UI when user changes a setting via one of our helpers
     * @param setting Parent setting which this option acts upon.
     * @param value New value to set
     */
    public void onOptionSelected(final GoProSetting setting, final SettingOption value) {
        if (mPd != null) mPd.show();
        mCamera.sendCommand(new GoProCamera.OperationResponse() {
            @Override
            public boolean execute() {
                // Tracking happens before the command is sent, so the selection is recorded
                // whether or not the send succeeds.
                if (mTracker != null) {
                    SettingSection section = mCamera.findSettingSection(setting);
                    // A setting that belongs to no section is tracked with an empty label.
                    mTracker.trackSetting(section == null ? "" : section.getLabel(), setting.getDisplayName(), value.getDisplayName());
                }
                // The result of remoteSendCommand becomes the result of execute.
                return mCamera.remoteSendCommand(value.getOperation(), value.getValue());
            }
            @Override
            public void onSuccess() {
                if (mPd != null) {
                    mPd.onSuccess();
                    // onComplete is reached only when mPd is non-null, so the runnable can use mPd
                    // without a null check.
                    onComplete();
                } else {
                    Log.i("gpsettings", "success");
                }
            }
            @Override
            public void onFail() {
                if (mPd != null) {
                    mPd.onFail();
                    onComplete();
                } else {
                    Log.i("gpsettings", "fail");
                }
            }
            private void onComplete() {
                // The 500 ms delay keeps the success or failure state visible before the bar
                // closes.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips dismiss if the bar has already been closed.
                        if (mPd.isShowing()) {
                            mPd.dismiss();
                        }
                      }
                    }, 500);
            }
        }, mHandler);
    }

}
