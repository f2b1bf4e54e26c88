/*
 * Hosts the flow for changing a camera's Wi-Fi name and password. init adds an
 * EditWifiConfigFragment once, and its listener callbacks drive the rest. onWifiConfigChanging
 * records the new SSID and password, sets the transitioning flag and shows the progress bar. While
 * that flag is set, Wi-Fi loss is ignored and the progress bar is shown again on resume, and the
 * flag survives recreation through the saved state. onReconnectResult either runs the result
 * handling after a short delay or, for the listed camera models, stores it in mCommand, resets the
 * camera and waits for onDataChanged. handleReconnectResult either restores default connection
 * mode and finishes, or swaps in ManualConnectionFragment.
 */
package com.torterex.smarty.activity;

import android.content.DialogInterface;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.activity.fragment.EditWifiConfigFragment;
import com.torterex.smarty.activity.fragment.ManualConnectionFragment;
import com.torterex.smarty.service.ICameraConnectedGate;
import com.torterex.wsdk.domain.camera.constants.CameraFields;

import java.util.EnumSet;

public class EditWifiConfigActivity extends RemoteActivityBase implements EditWifiConfigFragment.WifiConfigListener,
        ManualConnectionFragment.ManualConnectListener {
    private static final String STATE_WIFI_TRANSITION = "state_transitioning";
    /**
     * Set when new settings start being applied and cleared only on a successful reconnect; a
     * failed reconnect leaves it set.
     */
    private volatile boolean mIsWifiTransitioning = false;
    private String mNewSsid = "";
    private String mNewPassword = "";
    private SmartyProgressBar mPd;
    /**
     * Deferred result handling for the camera models that are reset first; onDataChanged runs it
     * at most once and clears it.
     */
    private ReconnectResultCommand mCommand;
    private boolean mFinishOnStart = false;

    /**
     * Shared by every instance; it carries the delayed and posted result handling and is passed to
     * mCamera.init.
     */
    private static Handler mHandler = new Handler();

    private static final String FRAG_TAG = "frag_tag_editconfig";
    public static final String EXTRA_IS_FORCED = "is_forced";
    /**
     * Read from EXTRA_IS_FORCED; when true, Back is swallowed and the value is also handed to the
     * edit fragment.
     */
    private boolean mIsForced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_single_fragment);

        mIsForced = getIntent().getBooleanExtra(EXTRA_IS_FORCED, false);

        if (savedInstanceState != null) {
            // Restoring the flag lets onResume show the progress bar again after the activity is
            // recreated mid-change.
            mIsWifiTransitioning = savedInstanceState.getBoolean(STATE_WIFI_TRANSITION, false);
        }

        mPd = new SmartyProgressBar(this);
        // Cancelling the progress bar counts as a failed reconnect, which opens the manual
        // connection screen with the entered SSID and password.
        mPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handleReconnectResult(false, mNewSsid, mNewPassword);
            }
        });

        //Turn on image tiling for the window background
        Drawable bg = getWindow().getDecorView().getBackground();
        if (bg instanceof BitmapDrawable) {
            ((BitmapDrawable)bg).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_WIFI_TRANSITION, mIsWifiTransitioning);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set by onManualConnectionFinish, so the camera reset and finish happen on the next
        // onStart rather than immediately.
        if(mFinishOnStart){
            mCamera.reset();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mIsWifiTransitioning) {
            mPd.show();
        }
    }

    @Override
    protected void onGateServiceConnected(ICameraConnectedGate service) {
        // Connection mode stays None while this screen is bound; only a successful reconnect in
        // handleReconnectResult sets Default with the new SSID.
        service.setConnectionMode(ICameraConnectedGate.CameraConnectionMode.None);
    }

    @Override
    public void onBackPressed() {
        if (!mIsForced) {
            super.onBackPressed();
        }
    }

    @Override
    public void onWifiConfigChanging(String ssid, String password) {
        mIsWifiTransitioning = true;
        mNewSsid = ssid;
        mNewPassword = password;
        mPd.show();
    }

    @Override
    public void onWifiConfigChanged(Boolean success) {
        // Three-state result: null and false both cancel and finish. true sets RESULT_OK and
        // records the success event but keeps the activity open for the reconnect result.
        if (success == null){
            setResult(RESULT_CANCELED);
            finish();
        } else if (success) {
            setResult(RESULT_OK);
            mTracker.trackEvent("Camera Settings - " + mCamera.getCameraVersion(), "Camera Info - Edit WiFi Configuration", "Succeeded", 0L);

        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onReconnectResult(final boolean reconnected, final String ssid) {
        if (reconnected) {
            mIsWifiTransitioning = false;
            mPd.onSuccess();
        } else {
            mPd.onFail();
        }

        // Wraps the handling so it can run now or later; ssid is fixed here, but mNewPassword is
        // read only when the runnable runs.
        ReconnectResultCommand command = new ReconnectResultCommand() {

            @Override
            public void execute() {
                //give it a sec to make sure everything is reset and ready
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleReconnectResult(reconnected, ssid, mNewPassword);
                    }
                }, 500);
            }
        };

        // These camera models need a reset before the result is handled
        if (mCamera.getModel() == 3 || mCamera.getModel() == 2
                || mCamera.getModel() == 4 || mCamera.getModel() == 10) {
            // The command waits in mCommand until onDataChanged sees the BacPac field change with
            // the camera attached but off.
            mCommand = command;
            mCamera.reset();
            startPollingCamera();
        } else {
            command.execute();
        }
    }

    @Override
    protected boolean shouldPollCamera() {
        return false;
    }

    @Override
    protected void onWiFiConnectionLost() {
        // While the flag is set, a Wi-Fi drop skips the base class handling.
        if (mIsWifiTransitioning) {
            // Do nothing
        } else {
            super.onWiFiConnectionLost();
        }
    }

    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields) {
        //If the BacPac came back, fire the setup request finally
        if (changedFields.contains(CameraFields.BacPac) && mCamera.isCameraAttached() &&
                !mCamera.isCameraOn()) {
            mCamera.remoteSetCameraPower(true);

            // mCommand is cleared before execute, so a later BacPac change cannot run the same
            // command twice.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCommand != null) {
                        ReconnectResultCommand command = mCommand;
                        mCommand = null;
                        command.execute();
                    }

                }
            });
        }
    }


    private void handleReconnectResult(boolean reconnected, String ssid, String password){
        if(mPd.isShowing()) {
            mPd.dismiss();
        }
        if (reconnected) {
            // If the gate service is not bound yet, the connection mode is left as is and only the
            // camera is reset and reinitialised.
            if (mService != null) {
                mService.setConnectionMode(ICameraConnectedGate.CameraConnectionMode.Default,
                        ssid);
            }

            mCamera.reset();
            mCamera.init(0,1,mHandler);
            finish();
        } else {
            //Launch custom UI to reconnect manually
            FragmentManager fragManager = getSupportFragmentManager();
            FragmentTransaction xact = fragManager.beginTransaction();

            Fragment fragment = ManualConnectionFragment.newInstance(ssid, password);
            // replace swaps the edit fragment out of the same container without a back stack
            // entry, so Back does not return to it.
            xact.replace(R.id.wrapper_frag, fragment);
            xact.commit();
        }
    }

    private void init() {
        String guid = (getIntent().getStringExtra(EXTRA_CAMERA_GUID));

        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction xact = fragManager.beginTransaction();

        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // added only on first creation; the possibly empty transaction is still committed.
        Fragment fragment = fragManager.findFragmentByTag(FRAG_TAG);

        if (fragment == null) {
            fragment = EditWifiConfigFragment.newInstance(guid, mIsForced);
            xact.add(R.id.wrapper_frag, fragment, FRAG_TAG);
        }

        xact.commit();

    }

    /**
     * Lets onReconnectResult hand its delayed result handling over to onDataChanged for later
     * execution.
     */
    private interface ReconnectResultCommand {
        void execute();
    }

    @Override
    public void onManualConnectionFinish() {
        // Only sets the flag; the reset and finish happen in onStart.
        mFinishOnStart = true;
    }
}
