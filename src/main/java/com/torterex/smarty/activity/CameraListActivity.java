package com.torterex.smarty.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.internal.domain.model.ota.OtaFirmware;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.domain.applogic.OpeningScreenHelper;
import com.torterex.smarty.domain.applogic.ota.OtaGateway;
import com.torterex.smarty.service.ICameraConnectedGate;
import com.torterex.smarty.view.BatteryView;
import com.torterex.smarty.view.C2Button;
import com.torterex.smarty.view.CameraModePopup;
import com.torterex.smarty.view.ModeSelectorView;
import com.torterex.smarty.view.OnOffCheckableImageButton;
import com.torterex.smarty.view.OtaInstallView;
import com.torterex.smarty.view.SdCardStatusView;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.contract.IAction;
import com.torterex.wsdk.view.PreviewWindow;

import java.util.EnumSet;

/**
 * The camera hub: live preview, mode, battery, SD card, power and shutter of the connected camera,
 * and the way to its media, its settings, a firmware install and the other known cameras.
 */
public class CameraListActivity extends RemoteActivityBase {

    /** OpeningScreenHelper starts the forced Wi-Fi config with this request code. */
    private static final int REQUEST_WIFI_CONFIG = 1;
    private static final int REQUEST_SELECT_CAMERA = 2;
    private static final int WHAT_INIT_SUCCESS = 1;
    private static final int WHAT_INIT_FAIL = 2;

    private PreviewWindow mPreview;
    private ModeSelectorView mModeSelector;
    private View mModeButton;
    private BatteryView mBattery;
    private SdCardStatusView mSdCard;
    private OnOffCheckableImageButton mPower;
    private C2Button mShutter;
    private OtaInstallView mOtaInstall;

    private MultiSubjectObservable mCameraConnected;
    /** SSID to hand to the gate service as a Manual connection once it is bound. */
    private String mConnectToSsid;
    private boolean mInitPending;
    private boolean mCameraOpened;
    private boolean mPowerShown;

    private final Handler mInitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mInitPending = false;
            if (msg.what == WHAT_INIT_FAIL) {
                onWiFiConnectionLost();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_camera_list);

        mPreview = (PreviewWindow) findViewById(R.id.preview_window);
        mModeSelector = (ModeSelectorView) findViewById(R.id.mode_selector);
        mBattery = (BatteryView) findViewById(R.id.battery_view);
        mSdCard = (SdCardStatusView) findViewById(R.id.sdcard_status_view);
        mPower = (OnOffCheckableImageButton) findViewById(R.id.power_switch);
        mShutter = (C2Button) findViewById(R.id.btn_shutter);
        mOtaInstall = (OtaInstallView) findViewById(R.id.ota_install_view);
        mModeButton = findViewById(R.id.btn_camera_mode);
        mPreview.setOnPlaybackError(new DefaultPlaybackErrorListener());

        mShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mC2Gateway.remoteToggleShutter();
            }
        });
        mModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraModePopup popup = new CameraModePopup(v.getContext());
                popup.init(mCamera, getWindowManager().getDefaultDisplay(), null);
                popup.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });
        mOtaInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(fillNavIntent(new Intent(v.getContext(), InstallWizardActivity.class)));
            }
        });
        findViewById(R.id.btn_camera_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(fillNavIntent(new Intent(v.getContext(), CameraContentListActivity.class)));
            }
        });
        findViewById(R.id.btn_camera_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(fillNavIntent(new Intent(v.getContext(), CameraSettingsActivity.class)));
            }
        });
        findViewById(R.id.btn_camera_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(fillNavIntent(new Intent(v.getContext(), CameraSelectorActivity.class)),
                        REQUEST_SELECT_CAMERA);
            }
        });

        useCamera(mCamera);
        if (savedInstanceState == null && getIntent().hasExtra("preferred_ssid")) {
            connectTo(getIntent().getStringExtra("preferred_ssid"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Onboarding brings an existing hub to the front with the camera it has just set up.
        if (intent.hasExtra("preferred_ssid")) {
            connectTo(intent.getStringExtra("preferred_ssid"));
        } else if (intent.hasExtra(EXTRA_CAMERA_GUID)) {
            useCamera(getCamera(null));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The base observes only an initialised camera; the hub also waits for the init to finish.
        if (!mCamera.isInitialized()) {
            mCamera.registerObserver(this);
        }
        mModeSelector.onStart();
        mCamera.registerObserver(mBattery);
        mCamera.registerObserver(mSdCard);
        mPower.setCamera(mCamera);
        mPowerShown = false;
        mCamera.registerObserver(mPower);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPreview.onResume();
    }

    @Override
    protected void onPause() {
        mPreview.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mModeSelector.onStop();
        mCamera.unregisterObserver(mBattery);
        mCamera.unregisterObserver(mSdCard);
        mCamera.unregisterObserver(mPower);
        mPower.onPause();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_CAMERA && resultCode == RESULT_OK) {
            connectTo(data.getStringExtra(CameraSelectorActivity.RESULT_EXTRA_SELECTED_SSID));
        } else if (requestCode == REQUEST_WIFI_CONFIG && resultCode == RESULT_OK && mCameraConnected != null) {
            mCameraConnected.taskCompleted("camera_connected_default_config");
        }
    }

    @Override
    protected void onGateServiceConnected(ICameraConnectedGate service) {
        if (mConnectToSsid != null) {
            service.setConnectionMode(ICameraConnectedGate.CameraConnectionMode.Manual, mConnectToSsid);
            mConnectToSsid = null;
        } else {
            super.onGateServiceConnected(service);
        }
    }

    @Override
    protected void onNetworkStateUpdate(ICameraConnectedGate.CameraNetworkState state, Bundle data) {
        super.onNetworkStateUpdate(state, data);
        // The base initialises the camera in Restart and Manual mode; a camera the gate reached in
        // Default mode is initialised here.
        if (state == ICameraConnectedGate.CameraNetworkState.Connected && !mCamera.isInitialized() && !mInitPending
                && data.getSerializable(ICameraConnectedGate.EXTRA_CAMERA_CONNECTION_MODE) == ICameraConnectedGate.CameraConnectionMode.Default) {
            mInitPending = true;
            mCamera.init(WHAT_INIT_SUCCESS, WHAT_INIT_FAIL, mInitHandler);
        }
    }

    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields) {
        super.onDataChanged(changedFields);
        runOnUiThread(mSyncControls);
    }

    /** The hub shows recording and the SD card itself, so the base's overlays stay off. */
    @Override
    protected boolean shouldShowRecordingOverlay() {
        return false;
    }

    @Override
    protected boolean shouldShowNoCameraSdCardOverlay() {
        return false;
    }

    private final Runnable mSyncControls = new Runnable() {
        @Override
        public void run() {
            boolean found = mCamera.isCameraAttached() && mCamera.isCameraOn();
            mShutter.setCameraFound(found);
            mShutter.setEnabled(found);
            mShutter.setSelected(mCamera.isShutterOn());

            // The power switch starts disabled and must be enabled by its host; while a power
            // command is pending it re-enables itself.
            if (mCamera.isCameraAttached() && (!mPowerShown || mPower.isEnabled())) {
                mPowerShown = true;
                mPower.setEnabled(true);
                if (mPower.isChecked() != mCamera.isCameraOn()) {
                    mPower.toggle();
                }
            }

            if (mCamera.isInitialized() && !mCameraOpened) {
                mCameraOpened = true;
                // Models 12 and above have mode groups (CameraModeHelper) for the selector's
                // buttons; older cameras pick from their flat mode list in the popup (setMode).
                boolean modeGroups = mCamera.getModel() >= 12;
                mModeSelector.setVisibility(modeGroups ? View.VISIBLE : View.GONE);
                mModeButton.setVisibility(modeGroups ? View.GONE : View.VISIBLE);
                // Polling of a camera that was not yet reachable has stopped, so it starts again.
                startPollingCamera();
                openCamera();
            }
        }
    };

    /**
     * A forced Wi-Fi config or pairing comes first; once the camera runs on its own password the
     * firmware install is offered if a newer firmware has been downloaded for it.
     */
    private void openCamera() {
        mCameraConnected = new MultiSubjectObservable();
        new OpeningScreenHelper(this, mCamera, mService, mCameraConnected).checkDefaultCameraConfig();
        mCameraConnected.register(new ICompletable() {
            @Override
            public void onComplete() {
                OtaGateway.hasFirmwareAvailable(CameraListActivity.this, mCamera, new IAction<OtaFirmware>() {
                    @Override
                    public void execute(OtaFirmware firmware) {
                        mOtaInstall.setVisibility(firmware != null ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Connects to the camera network ssid through the gate service. Another camera than the one
     * held gets a new instance, so its state does not read as a lost connection.
     */
    private void connectTo(String ssid) {
        if (mCamera.isInitialized() && !TextUtils.equals(ssid, mCamera.getBacPacSSID())) {
            useCamera(CameraCollection.getInstance().createCamera(SmartyApp.getInstance(),
                    GoProCamera.ProtocolVersion.Unknown, SmartyApp.getTracker()));
        }
        if (mService != null) {
            mService.setConnectionMode(ICameraConnectedGate.CameraConnectionMode.Manual, ssid);
        } else {
            mConnectToSsid = ssid;
        }
    }

    /**
     * Binds the hub and its views to camera. Called while stopped, so the observers are
     * registered with it on the next start.
     */
    private void useCamera(GoProCamera camera) {
        mCamera = camera;
        onNewCameraInstance();
        mCameraOpened = false;
        mOtaInstall.setVisibility(View.GONE);
        mPreview.setCamera(camera);
        mModeSelector.setCamera(camera);
        mBattery.setCamera(camera);
        mSdCard.setCamera(camera);
    }
}
