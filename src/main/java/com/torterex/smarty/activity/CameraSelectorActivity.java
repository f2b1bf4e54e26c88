/*
 * Lets the user pick a previously known camera and returns its SSID to the caller as RESULT_OK
 * under RESULT_EXTRA_SELECTED_SSID. A CameraSelectorFragment lists the cameras and reports picks
 * through onCameraSelected; a camera in range finishes at once, others open a troubleshooting
 * screen whose OK result is relayed the same way. Both add buttons start device onboarding and
 * finish with RESULT_CANCELED. The overrides return false from the base class's polling and
 * overlay hooks and leave its connection callbacks empty.
 */
package com.torterex.smarty.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.activity.fragment.CameraSelectorFragment;
import com.torterex.smarty.activity.onboarding.DeviceOnboardingActivity;
import com.torterex.smarty.domain.model.CameraHistoryInfo;
import com.torterex.smarty.service.ICameraConnectedGate;

public class CameraSelectorActivity extends RemoteActivityBase implements CameraSelectorFragment.CameraSelectionListener
{
    private static final String FRAG_TAG = "frag_tag_cameraselector";

    public static final String RESULT_EXTRA_SELECTED_SSID = "selected_ssid";

    private CameraSelectorFragment mCameraSelectorFragment;

    /**
     * mBtnAddCamera is the normal add button; mBtnAddCameraEmpty replaces it when the fragment
     * reports no cameras.
     */
    private Button mBtnAddCamera;
    private Button mBtnAddCameraEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_full_page_fragment_with_btn);
        setTitle(this.getString(R.string.title_camera_selector));

        mBtnAddCamera = (Button)this.findViewById(R.id.btn);
        bindButton(mBtnAddCamera);

        mBtnAddCameraEmpty = (Button)this.findViewById(R.id.btn_primary);
        bindButton(mBtnAddCameraEmpty);

        init();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After coming back to this screen the list is reloaded and the buttons reset to the
        // non-empty layout; onDataEmpty switches them again if the list is still empty.
        mCameraSelectorFragment.refresh();
        mBtnAddCamera.setVisibility(View.VISIBLE);
        mBtnAddCameraEmpty.setVisibility(View.GONE);
    }

    @Override
    protected boolean shouldShowNoCameraSdCardOverlay()
    {
        return false;
    }

    @Override
    protected boolean shouldShowRecordingOverlay()
    {
        return false;
    }

    @Override
    protected boolean shouldShowDualErrors()
    {
        return false;
    }

    @Override
    protected boolean shouldPollCamera()
    {
        return false;
    }

    @Override
    protected void onWiFiConnectionLost()
    {
    }

    @Override
    protected void onNetworkStateUpdate(ICameraConnectedGate.CameraNetworkState networkState, Bundle extras)
    {
    }

    // region Event Handlers
    @Override
    public void onCameraSelected(CameraHistoryInfo info, boolean inRange)
    {
        if (inRange)
        {
            // A camera in range ends the screen immediately with its SSID.
            finishWithResult(info.getSsid());
        }
        else
        {
            Intent troubleshooting = new Intent(this, TroubleshootConnectionActivity.class);
            troubleshooting.putExtra(TroubleshootConnectionActivity.EXTRA_SSID, info.getSsid());
            troubleshooting.putExtra(TroubleshootConnectionActivity.EXTRA_MODEL_STRING, info.getModelString());
            // onActivityResult does not check the request code; it relays the SSID of any OK
            // result.
            startActivityForResult(troubleshooting, 1);
        }
    }

    @Override
    public void onDataEmpty()
    {
        mBtnAddCamera.setVisibility(View.GONE);
        mBtnAddCameraEmpty.setVisibility(View.VISIBLE);
    }

    // endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK)
        {
            // Expects the returned intent to carry the SSID under RESULT_EXTRA_SELECTED_SSID; any
            // other result code leaves this screen open.
            finishWithResult(data.getStringExtra(RESULT_EXTRA_SELECTED_SSID));
        }
    }

    private void bindButton(Button btnAddCamera)
    {
        btnAddCamera.setText(this.getString(R.string.add_a_new_device));
        // Both buttons get the same text and click behavior.
        btnAddCamera.setAllCaps(true);
        btnAddCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(v.getContext(), DeviceOnboardingActivity.class);
                intent.putExtra("keyOnlyShowCameras", true);
                startActivity(intent);
                // Reports that no camera was chosen and closes this screen, so the onboarding
                // activity replaces it.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void finishWithResult(String ssid)
    {
        Intent result = new Intent();
        result.putExtra(RESULT_EXTRA_SELECTED_SSID, ssid);
        setResult(RESULT_OK, result);
        finish();
    }

    private void init()
    {
        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction xact = fragManager.beginTransaction();

        // Reuses the fragment kept across recreation; mCameraSelectorFragment must be set here
        // because onRestart calls refresh on it.
        mCameraSelectorFragment = (CameraSelectorFragment)fragManager.findFragmentByTag(FRAG_TAG);
        if (mCameraSelectorFragment == null)
        {
            mCameraSelectorFragment = new CameraSelectorFragment();
            xact.add(R.id.wrapper_frag, mCameraSelectorFragment, FRAG_TAG);
        }
        xact.commit();
    }
}
