/*
 * Shows a searching progress dialog while the discovery base class looks for cameras, then hands
 * the results to the next onboarding stage. The dialog drops its title and uses a transparent
 * window background, so only the inflated progress layout is visible. The discovery callbacks
 * ignore Wi-Fi state changes. When cameras are found, they send an analytics event and pass the
 * result list on to the SCAN_FOR_CAMERAS stage.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.camera.model.CameraScanResult;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.smarty.service.DeviceDiscoveryService;

import java.util.ArrayList;

/**
 * Show a progress dialog while we scan for cameras.
 */
public class ScanForCameraFragment extends CameraDiscoveryFragmentBase {

    private TextView mProgressBarTv;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent window background leaves only the progress layout visible, not the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The title feature is requested before the dialog's content is set up, which happens
        // after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, because the dialog takes it as its content.
        View view = inflater.inflate(R.layout.f_dialog_onboarding_progress, null, false);
        mProgressBarTv = (TextView) view.findViewById(R.id.progress_bar_tv);
        mProgressBarTv.setText(getString(R.string.progress_searching));
        return view;
    }

    /**
     * The discovery base class uses these callbacks, and this class only acts on found cameras.
     */
    @Override
    protected DeviceDiscoveryService.DeviceDiscoveryCallbacks getDiscoveryServiceCallbacks() {
        return new DeviceDiscoveryService.DeviceDiscoveryCallbacks() {
            @Override
            public void wifiStateChanged(boolean enabled) {
            }

            @Override
            public void onCamerasDiscovered(ArrayList<CameraScanResult> result) {
                AnalyticsDispatcher.getInstance().dispatch("selects-scanned-device",
                        Analytics.GTM.CameraSetup.getEmptyMap());
                Bundle extras = new Bundle();
                // The result list is stored as a Serializable under DEVICE_LIST for the next
                // stage. An ArrayList of CameraScanResult needs its elements to be serializable
                // for this to work.
                extras.putSerializable(FlowBundleKeys.DEVICE_LIST, result);
                gotoNext(FlowKey.SCAN_FOR_CAMERAS, extras);
            }
        };
    }

    @Override
    public int getTitleId() {
        return 0;
    }

}
