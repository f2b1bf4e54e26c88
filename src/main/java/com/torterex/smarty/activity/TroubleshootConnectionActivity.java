package com.torterex.smarty.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.service.ICameraConnectedGate;

/**
 * Activity shown when the user needs to prepare the camera in
 * order to connect to the app. Not actually connected to the camera, just
 * helping the user get there.
 */
public class TroubleshootConnectionActivity extends RemoteActivityBase {
    // Constants
    /**
     * The model string of the current camera
     */
    public static final String EXTRA_MODEL_STRING = "model_string";
    /**
     * The Wi-Fi SSID of the current camera
     */
    public static final String EXTRA_SSID = "extra_ssid";
    /**
     * The result for an extra denoting the selected SSID to connect to.
     */
    public static final String RESULT_EXTRA_SELECTED_SSID = "selected_ssid";

    // Private Members
    // UI Elements
    /** Button to return control back to the parent activity/fragment */
    private Button mBtnAddCamera;
    /**
     * Camera Model string of the current camera
     */
    private String mModelString;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.a_troubleshooting_wifi);

        this.setTitle(getString(R.string.prepare_your_camera));

        // May be null when the caller passes no model; TextUtils.equals below accepts null.
        mModelString = getIntent().getStringExtra(EXTRA_MODEL_STRING);

        TextView msg = (TextView) findViewById(R.id.txt_troubleshoot_primary);
        // The SSID extra is passed to the format string as given, so a missing extra arrives there
        // as null.
        msg.setText(getString(R.string.troubleshoot_camera_primary, getIntent().getStringExtra(EXTRA_SSID)));

        TextView secondMsgTv = (TextView) findViewById(R.id.txt_camera_not_in_range);
        ImageView cameraImage = (ImageView) findViewById(R.id.camera_iv);
        // Only this model string swaps the picture and the secondary message. Any other value,
        // including null, keeps what the layout defines.
        if (TextUtils.equals(mModelString, "HX1.01")) {
            cameraImage.setImageResource(R.drawable.img_hero4_session_cycle_to_app);
            secondMsgTv.setText(getString(R.string.troubleshoot_camera_cycle_to_app));
        }

        // Allow user to contact customer support.
        TextView contactSupport = (TextView) findViewById(R.id.txt_contact_support);
        contactSupport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsDispatcher.getInstance().dispatch("user-selects-contact-support");
                Intent i = new Intent(v.getContext(), CustomerSupportActivity.class);
                startActivity(i);
            }
        });

        // Allow the user to add the camera directly from this screen again for
        // people who
        // presumably already got the camera working as instructed.
        mBtnAddCamera = (Button) findViewById(R.id.btn);
        mBtnAddCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // Hands back the SSID this screen was opened with, unchanged. It is null if the
                // caller sent none.
                result.putExtra(RESULT_EXTRA_SELECTED_SSID, getIntent().getStringExtra(EXTRA_SSID));
                // The result has to be set before finish() for the calling activity to receive it.
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Sent from onStart, so it fires each time the screen becomes visible again, not just on
        // creation.
        AnalyticsDispatcher.getInstance().dispatch("helper-screen-shown");
    }


    @Override
    protected void onNetworkStateUpdate(ICameraConnectedGate.CameraNetworkState networkState, Bundle dispatchState) {
        // Nothing needed here...user is instructed to connect manually.
    }


    @Override
    protected void onWiFiConnectionLost() {
        // Don't care if connection is lost on this screen.
    }


    /**
     * No camera is connected on this screen, so the recording, dual-error and SD card overlays are
     * all turned off.
     */
    @Override
    protected boolean shouldShowRecordingOverlay() {
        return false;
    }


    @Override
    protected boolean shouldShowDualErrors() {
        return false;
    }


    @Override
    protected boolean shouldShowNoCameraSdCardOverlay() {
        return false;
    }


    @Override
    protected boolean shouldPollCamera() {
        // Not connected and not trying to be, so no polling on this screen.
        return false;
    }
}
