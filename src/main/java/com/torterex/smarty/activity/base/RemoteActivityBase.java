/*
 * Base activity for screens that remote-control a connected camera, tying together a bound camera
 * gate service, local broadcasts and camera model callbacks. The gate service is bound in onStart
 * and unbound in onStop. The network-state receiver is registered, and the service asked to resend
 * its state, only after both the service connection and onResume have been reported to a
 * MultiSubjectObservable. Network-state broadcasts, battery threshold broadcasts and onDataChanged
 * then drive tagged dialogs and overlays: lost-WiFi and reconnecting alerts, recording and SD-card
 * overlays, dual-camera error lists, firmware alerts and a warning about an installed app listed
 * as blocking camera traffic. Subclasses change behaviour through the should... hooks and by
 * overriding onNetworkStateUpdate, onWiFiConnectionLost and onReconnection.
 */
package com.torterex.smarty.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.fragment.MessageOverlayDialog;
import com.torterex.smarty.activity.fragment.TextBlockAlertFragment;
import com.torterex.smarty.activity.fragment.dialog.DontRemindMsgDialogFragment;
import com.torterex.smarty.domain.applogic.CameraGateway;
import com.torterex.smarty.domain.applogic.DualHeroErrorsTracker;
import com.torterex.smarty.domain.applogic.IDualHeroErrorObserver;
import com.torterex.smarty.domain.applogic.UiLogicHelper;
import com.torterex.smarty.domain.applogic.ota.OtaGateway;
import com.torterex.smarty.domain.applogic.setting.SettingFacade;
import com.torterex.smarty.domain.cameraanalytics.AnalyticsHelper;
import com.torterex.smarty.service.CameraConnectedGateService;
import com.torterex.smarty.service.ICameraConnectedGate;
import com.torterex.smarty.util.PackageUtil;
import com.torterex.wsdk.domain.camera.C2Gateway;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.operation.SetDateTimeOperation;
import com.torterex.wsdk.domain.contract.IModelObserver;
import com.torterex.wsdk.view.PreviewWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class RemoteActivityBase extends SmartyActivityBase implements IModelObserver<CameraFields>, IDualHeroErrorObserver,
        DontRemindMsgDialogFragment.DontRemindMeClickListener {

    /**
     * Task names that mRegisterCameraGateReceiver waits on. Each one is completed when its event
     * happens and registered again when that event is undone: service disconnect or unbind for the
     * first, onPause for the second.
     */
    private static final String SUBJECT_TASK_SERVICE_CONNECTED = "service_connected";
    private static final String SUBJECT_TASK_RESUMED = "activity_resumed";

    /**
     * Set in onRestart from whether the app reports this activity's key as the top activity.
     * onGateServiceConnected reads it to choose Restart over Default mode. A freshly created
     * activity does not pass through onRestart, so the flag stays false.
     */
    protected boolean mRestoreFromBackground;
    private boolean mIsOverlayShowing;
    /**
     * Orientation captured in onResume and in onPause. onStop compares the two values and calls
     * ignoreNextExit on the service when they differ.
     */
    private int mInitialOrientation;
    private int mPausedOrientation;

    /**
     * Tags identify each dialog for the inherited showDialog, dismissDialog and isDialogShowing,
     * so a dialog must be dismissed with the same tag it was shown with.
     */
    private static final String TAG_PREVIEW_WINDOW_ERROR = "preview_window_error";
    private static final String TAG_ALERT_3D_IMCOMPATIBLE = "3d_incompatible";
    private static final String TAG_ALERT_DUAL_ERRORS = "dual_hero_error";
    private static final String TAG_ALERT_RECONNECTING = "dialog_reconnecting";
    protected static final String TAG_ALERT_OTA_FAILED = "alert_update_fw_outcome";
    private static final String TAG_ALERT_WIFI = "lost_wifi";
    private static final String TAG_ALERT_LOW_CAMERA_BATTERY = "low_camera_battery";
    private static final String TAG_ALERT_OFFENDER_APPS = "alert_offender_app";
    private static final String TAG_OVERLAY_NO_SDCARD = "overlay_no_sdcard";
    private static final String TAG_OVERLAY_CAMERA_OFF = "overlay_camera_off";
    private static final String TAG_OVERLAY_RECORDING = "overlay_recording";

    /**
     * Message codes handed to mCamera.init. mConnectionLostHandler turns success into a fresh
     * WiFi-state inspection and failure into the lost-connection dialog.
     */
    private static final int WHAT_CAM_INIT_SUCCESS = 1;
    private static final int WHAT_CAM_INIT_FAIL = 2;
    /**
     * Labels passed to the dual error tracker to say which camera of the pair an error belongs to.
     * Primary checks in the facade use the first label and secondary checks use the second.
     */
    private static final String DUAL_CAMERA_NAME_PRIMARY = "Right";
    private static final String DUAL_CAMERA_NAME_SECONDARY = "Left";

    /**
     * Resolved from a string resource through the app singleton when the class is initialised, so
     * that singleton must already exist by then.
     */
    private static final String PREFS_KEY_PREVIEW_SHOW_INIT_ERROR = SmartyApp.getInstance().getString(
            R.string.prefs_key_preview_show_init_error);

    private static final String OFFENDER_ATT = "com.att.android.attsmartwifi";

    /**
     * Static, so it is shared by all instances. It is passed to mCamera.init after a Restart or
     * Manual connect. Its handleMessage is not overridden, so init results posted to it cause no
     * further action here.
     */
    private static Handler mHandler = new Handler();

    private CameraWifiManager mWifi;
    /**
     * Gate over the two tasks registered in onCreate. The completion callback registered there
     * runs once both are reported done.
     */
    private MultiSubjectObservable mRegisterCameraGateReceiver;
    protected C2Gateway mC2Gateway;
    protected SettingFacade mSettingFacade;

    /**
     * Receives the outcome of mCamera.init started from isConnectedToCamera. It also hosts the
     * delayed checkForReconnect posts.
     */
    private Handler mConnectionLostHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CAM_INIT_SUCCESS:
                    // Passing a null receiver returns the last sticky NETWORK_STATE_CHANGED
                    // broadcast without registering anything. This is a one-shot read of the
                    // current WiFi state, and the result may be null.
                    Intent intent = registerReceiver(null, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    inspectNetworkInfo(intent);
                    break;
                case WHAT_CAM_INIT_FAIL:
                    onWiFiConnectionLost();
                    break;
                default:
                    break;
            }
        }
    };

    protected String mTimerGuid = null;
    protected GoProCamera mCamera = null;
    protected CameraFacade mCameraFacade = null;
    private final CameraGateway mCameraGateway = new CameraGateway();
    private DualHeroErrorsTracker mDualErrorTracker = new DualHeroErrorsTracker();
    protected UiLogicHelper mUiHelper;

    /**
     * Ignores broadcasts until the gate service is bound. The intent carries the connection state
     * enum plus an extras bundle, which is forwarded whole so onNetworkStateUpdate can read the
     * mode and SSID from it.
     */
    private BroadcastReceiver mCameraNetworkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mService != null && "com.torterex.smarty.wifi_NETWORK_STATE_CHANGED".equals(intent.getAction())) {
                doOnNetworkStateUpdate((ICameraConnectedGate.CameraNetworkState) intent.getSerializableExtra("camera_network_state"), intent.getExtras());
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop. For the primary battery, a paired 3D setup
     * routes the state into the dual error tracker. Otherwise a low reading shows the single
     * battery dialog and an okay reading dismisses it. The tracker value is re-read from the
     * facade rather than taken from the action, so the low and okay branches run the same update.
     * Observers are notified only when update reports a change. WIFI_LOW and WIFI_OKAY are in the
     * filter but match no branch here.
     */
    protected BroadcastReceiver mCameraThresholdListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "gopro.intent.action.BATTERY_LOW")) {
                if (mCamera.is3dReady()) {
                    if (mDualErrorTracker.update(mCameraFacade.isCameraBatteryLow(), DualHeroErrorsTracker.Error.LowBattery, DUAL_CAMERA_NAME_PRIMARY)) {
                        mDualErrorTracker.notifyErrorsChanged();
                    }
                } else {
                    showCameraBatteryLowWarning();
                }
            } else if (TextUtils.equals(intent.getAction(), "gopro.intent.action.BATTERY_OKAY")) {
                if (mCamera.is3dReady()) {
                    if (mDualErrorTracker.update(mCameraFacade.isCameraBatteryLow(), DualHeroErrorsTracker.Error.LowBattery, DUAL_CAMERA_NAME_PRIMARY)) {
                        mDualErrorTracker.notifyErrorsChanged();
                    }
                } else {
                    dismissDialog(TAG_ALERT_LOW_CAMERA_BATTERY);
                }
            } else if (TextUtils.equals(intent.getAction(), "gopro.intent.action.SECONDARY_BATTERY_LOW") ||
                    TextUtils.equals(intent.getAction(), "gopro.intent.action.SECONDARY_BATTERY_OKAY")) {
                if (mDualErrorTracker.update(mCameraFacade.isSecondaryCameraBatteryLow(), DualHeroErrorsTracker.Error.LowBattery, DUAL_CAMERA_NAME_SECONDARY)) {
                    mDualErrorTracker.notifyErrorsChanged();
                }
            }

        }
    };

    /**
     * Posted 3000 ms after inspectNetworkInfo sees a network that is not the camera's. It shows
     * the lost-connection dialog only if the sticky WiFi state still does not match the camera, so
     * a short drop that recovers within that window shows nothing. removeCallbacks clears any
     * other queued copies of this runnable once the dialog is shown.
     */
    private Runnable checkForReconnect = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Is connected from delayed post");
            boolean isConnected = isConnectedToCamera(registerReceiver(null, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
            if (!isConnected) {
                Log.d(TAG, "show from delayed post");
                onWiFiConnectionLost();
                mConnectionLostHandler.removeCallbacks(this);
            }
        }
    };

    protected ICameraConnectedGate mService;

    /**
     * On connect, stores the service, sets its connection mode and completes the service task. On
     * an unexpected disconnect, marks the task pending again, so the receiver registration waits
     * for the next bind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "service bound");
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            CameraConnectedGateService.LocalCameraGateBinder binder = (CameraConnectedGateService.LocalCameraGateBinder) service;
            mService = binder.getService();
            // The mode is set before the task is completed, because completing it can immediately
            // run the callback that calls sendCurrentState.
            onGateServiceConnected(mService);

            // synchronize the camera state previous to binding
            mRegisterCameraGateReceiver.taskCompleted(SUBJECT_TASK_SERVICE_CONNECTED);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "service unbound");
            mRegisterCameraGateReceiver.registerTask(SUBJECT_TASK_SERVICE_CONNECTED);
            // only called if service is killed unexpectedly
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The most common case is when you're on our UI, you want the screen to
        // always be on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // onSaveInstanceState writes the camera GUID under EXTRA_CAMERA_GUID into the bundle that
        // arrives here on recreation.
        mCamera = getCamera(savedInstanceState);
        // Must follow the assignment of mCamera, since the facade, UI helper, C2 gateway and
        // setting facade are each built around that camera instance.
        onNewCameraInstance();
        mWifi = new CameraWifiManager(this);

        // get all the dependencies that need to be registered with the service
        mRegisterCameraGateReceiver = new MultiSubjectObservable();
        // Both tasks start pending, so the receiver registration waits for the bind from onStart
        // and for onResume, whichever comes last.
        mRegisterCameraGateReceiver.registerTask(SUBJECT_TASK_RESUMED);
        mRegisterCameraGateReceiver.registerTask(SUBJECT_TASK_SERVICE_CONNECTED);
        mRegisterCameraGateReceiver.register(new ICompletable() {
            @Override
            public void onComplete() {
                // all dependencies are reported to be met - synchronize
                LocalBroadcastManager.getInstance(RemoteActivityBase.this).registerReceiver(mCameraNetworkStateListener,
                        new IntentFilter("com.torterex.smarty.wifi_NETWORK_STATE_CHANGED"));

                // mService is non-null here because completion requires the service task, which
                // onServiceConnected completes only after assigning mService.
                mService.sendCurrentState();
            }
        });
    }

    /**
     * Rebuilds every helper that wraps mCamera. Call it again whenever mCamera is replaced so none
     * of them keeps the old camera.
     */
    protected final void onNewCameraInstance() {
        mCameraFacade = new CameraFacade(this, mCamera);
        mUiHelper = new UiLogicHelper(this, mCamera);
        mC2Gateway = new C2Gateway(this, mCamera);
        mSettingFacade = new SettingFacade(mCamera);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only runs when returning from the stopped state, so the flag reflects a return from the
        // background.
        mRestoreFromBackground = SmartyApp.getInstance().isTopActivity(getActivityKey());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with unbindGateService in onStop, so the service is bound once per visible
        // period.
        bindGateService();

        if (shouldPollCamera()) {
            startPollingCamera();
        }

        IntentFilter cameraThresholdStateChange = new IntentFilter();
        cameraThresholdStateChange.addAction("gopro.intent.action.BATTERY_LOW");
        cameraThresholdStateChange.addAction("gopro.intent.action.BATTERY_OKAY");
        cameraThresholdStateChange.addAction("gopro.intent.action.WIFI_LOW");
        cameraThresholdStateChange.addAction("gopro.intent.action.WIFI_OKAY");
        cameraThresholdStateChange.addAction("gopro.intent.action.SECONDARY_BATTERY_LOW");
        cameraThresholdStateChange.addAction("gopro.intent.action.SECONDARY_BATTERY_OKAY");
        // The threshold broadcasts are local to the app process and are received only between
        // onStart and onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCameraThresholdListener, cameraThresholdStateChange);

        // The observer is added only for an initialized camera, while onStop removes it
        // unconditionally.
        if (mCamera.isInitialized()) {
            mCamera.registerObserver(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_CAMERA_GUID, mCamera.getGuid());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInitialOrientation = getResources().getConfiguration().orientation;
        // If the service is already bound, this completion fires the gate callback right away.
        mRegisterCameraGateReceiver.taskCompleted(SUBJECT_TASK_RESUMED);

        // Checked on resume so overlays match the current camera state before any new change
        // arrives.
        checkOverlays();

        // display current error messages
        mDualErrorTracker.registerObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPausedOrientation = getResources().getConfiguration().orientation;
        mDualErrorTracker.unregisterObserver(this);
        // Marking the resumed task pending again, together with unregistering the receiver, stops
        // network-state handling while paused. The next onResume re-registers the receiver through
        // the gate callback.
        mRegisterCameraGateReceiver.registerTask(SUBJECT_TASK_RESUMED);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCameraNetworkStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCameraThresholdListener);
        stopPollingCamera();
        mCamera.unregisterObserver(this);

        // A change between resume and pause orientation makes the service ignore its next exit.
        // The check needs mService, so it must run before unbindGateService clears it.
        if (mInitialOrientation != mPausedOrientation && mService != null) {
            mService.ignoreNextExit();
        }

        unbindGateService();

    }

    /**
     * The extra passes the subclass hook's answer to the service. BIND_AUTO_CREATE makes the bind
     * start the service when it is not running.
     */
    public void bindGateService() {
        Intent gate = new Intent(this, CameraConnectedGateService.class);
        gate.putExtra("should_connect_on_enter", shouldConnectToPreviousCamera());

        // The service is created if it is not already running.
        bindService(gate, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindGateService() {
        // unbind just in case, to stop receiving messages
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound. The
            // exception is swallowed, so a second call is harmless.
            unbindService(mConnection);
        } catch (IllegalArgumentException e) {
        }

        // in case it was called after unbinding
        mRegisterCameraGateReceiver.registerTask(SUBJECT_TASK_SERVICE_CONNECTED);
        mService = null;
    }

    /**
     * Keeps the id returned by startPolling so stopPollingCamera can cancel exactly that timer.
     */
    protected void startPollingCamera() {
        // Incase we somehow reach here without clearing our previous stay,
        // cleanup
        stopPollingCamera();
        mTimerGuid = mCamera.startPolling();
    }

    protected void stopPollingCamera() {
        if (mTimerGuid != null) {
            mCamera.stopPolling(mTimerGuid);
        }
    }

    /**
     * Acts only when the intent and its NetworkInfo extra are both present. A camera network
     * dismisses the lost-WiFi dialog; any other network schedules checkForReconnect instead of
     * reporting a loss at once.
     */
    private void inspectNetworkInfo(Intent intent) {
        if (intent != null) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                boolean isConnected = isConnectedToCamera(intent);
                if (!isConnected) {
                    mConnectionLostHandler.postDelayed(checkForReconnect, 3000);
                } else {
                    dismissDialog(TAG_ALERT_WIFI);
                }
            }
        }
    }

    /**
     * Get a list of packages who block us from communicating with the camera.
     */
    private List<String> getOffenderAppList() {
        // A fixed one-element list holding the single package name in OFFENDER_ATT.
        return Collections.unmodifiableList(Arrays.asList(OFFENDER_ATT));
    }

    /**
     * Compares the connected network's SSID with the camera's stored SSID. Android usually reports
     * SSIDs in double quotes, so the comparison tries the raw value and the unquoted one. For
     * example, a reported "CAM1" with quotes fails the first test but matches a stored CAM1 after
     * unquoting.
     */
    private boolean isConnectedToCamera(Intent intent) {
        boolean isConnected = false;
        if (intent != null) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                if (TextUtils.isEmpty(mCamera.getBacPacSSID())) {
                    // With no known camera SSID, this starts an init and reports "connected" so
                    // the caller does not treat it as a loss. The real result arrives later as a
                    // handler message.
                    mCamera.init(WHAT_CAM_INIT_SUCCESS, WHAT_CAM_INIT_FAIL, mConnectionLostHandler);
                    isConnected = true;
                } else {
                    WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
                    // Only the CONNECTED state counts. States such as CONNECTING or DISCONNECTED
                    // leave the result false even on the camera's network.
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        String networkSsid = wifiInfo.getSSID();
                        if (TextUtils.equals(networkSsid, mCamera.getBacPacSSID())
                                || TextUtils.equals(GPTextUtil.unquote(networkSsid), mCamera.getBacPacSSID())) {
                            isConnected = true;
                        }
                    }

                }
            }
        }
        return isConnected;
    }

    /**
     * Subclass hook. The default shows the lost-WiFi alert.
     */
    protected void onWiFiConnectionLost() {
        showDisconnectedDialog();
    }

    /**
     * Subclass hook. The default shows the reconnecting alert naming the SSID being searched for.
     */
    protected void onReconnection(final String ssid) {
        showReconnectingDialog(ssid);
    }

    private void showDisconnectedDialog() {
        // A retained dialog whose OK button leaves for the camera home screen.
        showDialog(TAG_ALERT_WIFI, new DialogFactory() {
            @Override
            public DialogFragment createDialog() {
                TextBlockAlertFragment result = TextBlockAlertFragment.newInstance(
                        getString(R.string.alert_wifi_connection_lost_title), getString(R.string.alert_wifi_connection_lost_msg));
                result.setOnOkClick(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToCameraHome();
                    }
                });
                result.setRetainInstance(true);
                return result;
            }
        });
    }

    /**
     * Shown from onDataChanged after a failed reconnect out of firmware update mode.
     */
    private void showOtaFailedDialog() {
        showAlertDialog(TAG_ALERT_OTA_FAILED, getString(R.string.ota_update_failed),
                getString(R.string.ota_update_failed_dialog_msg));
    }

    private void show3dImcompatibleDialog() {
        // Title and body are literal strings rather than resources, and OK leads to the camera
        // home screen.
        showDialog(TAG_ALERT_3D_IMCOMPATIBLE, new DialogFactory() {
            @Override
            public DialogFragment createDialog() {
                TextBlockAlertFragment result = TextBlockAlertFragment.newInstance("Firmware Update Required",
                        "The camera's in the Dual Hero system need to have the same firmware version.");
                result.setOnOkClick(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToCameraHome();
                    }
                });
                result.setRetainInstance(true);
                return result;
            }
        });
    }

    private void showReconnectingDialog(final String ssid) {
        showDialog(TAG_ALERT_RECONNECTING, new DialogFactory() {
            @Override
            public DialogFragment createDialog() {
                TextBlockAlertFragment result = TextBlockAlertFragment.newInstance(getString(R.string.reconnecting),
                        getString(R.string.reconnecting_msg, ssid), false, true);
                // Cancelling the reconnect wait leaves for the camera home screen.
                // onNetworkStateUpdate dismisses this dialog on any connect or disconnect.
                result.setOnCancelClick(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToCameraHome();
                    }
                });
                return result;
            }
        });
    }


    /**
     * Used only when the camera is not in a paired 3D setup. Paired setups report low battery
     * through the dual error list instead.
     */
    private void showCameraBatteryLowWarning() {
        showDialog(TAG_ALERT_LOW_CAMERA_BATTERY, new DialogFactory() {
            @Override
            public DialogFragment createDialog() {
                return TextBlockAlertFragment.newInstance(getString(R.string.approll_alert_low_gopro_battery_title), getString(R.string.approll_alert_low_gopro_battery_body));
            }
        });
    }

    /**
     * Posts to the UI thread, so callers on other threads can use it. Each overlay pair shows or
     * dismisses by its own tag, driven by the boolean.
     */
    protected void showCameraOffOverlay(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    showOverlay(TAG_OVERLAY_CAMERA_OFF, getString(R.string.preview_camera_off));
                } else {
                    dismissDialog(TAG_OVERLAY_CAMERA_OFF);
                }
            }
        });
    }

    protected void showRecordingOverlay(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    showOverlay(TAG_OVERLAY_RECORDING, getString(R.string.recording));
                } else {
                    dismissDialog(TAG_OVERLAY_RECORDING);
                }
            }
        });
    }

    protected void showNoCameraSdCardOverlay(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    showOverlay(TAG_OVERLAY_NO_SDCARD, getString(R.string.no_camera_sdcard));
                } else {
                    dismissDialog(TAG_OVERLAY_NO_SDCARD);
                }
            }
        });

    }

    /**
     * Overlays use MessageOverlayDialog with only the message text.
     */
    private void showOverlay(String tag, final String msg) {
        showDialog(tag, new DialogFactory() {

            @Override
            public DialogFragment createDialog() {
                return MessageOverlayDialog.newInstance(msg);
            }
        }, false);
    }

    /**
     * Adds the camera GUID so the next screen can find the same camera. Both navigation overrides
     * below pass their intents through here.
     */
    public Intent fillNavIntent(Intent nav) {
        nav.putExtra(EXTRA_CAMERA_GUID, mCamera.getGuid());
        return nav;
    }

    /**
     * Override if you do not want the recording overlay shown for the activity
     * 
     * @return False to suppress the recording overlay
     */
    protected boolean shouldShowRecordingOverlay() {
        return true;
    }

    /**
     * @return False to suppress the no camera sdcard overlay
     */
    protected boolean shouldShowNoCameraSdCardOverlay() {
        return true;
    }

    /**
     * @return False to suppress the camera off overlay
     */
    protected final boolean shouldShowCameraOffOverlay() {
        return false;
    }

    protected boolean shouldShowDualErrors() {
        return true;
    }

    /**
     * @return true for a screen that should get details about the camera the
     *         user left when they navigate back.
     */
    protected boolean shouldConnectToPreviousCamera() {
        return true;
    }

    /**
     * @return true for a screen that should poll for changes related to WiFi
     *         and camera data
     */
    protected boolean shouldPollCamera() {
        return true;
    }

    /**
     * Each field flag is handled on its own, so one update can trigger several branches. An update
     * containing only BatteryLevels returns before the overlay and dual-error checks. For example,
     * {BatteryLevels} stops early, while {BatteryLevels, General} goes on to checkOverlays.
     */
    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields) {
        if (changedFields.contains(CameraFields.OtaReconnectFailed)) {
            // The camera leaves OTA mode first. The dialog is posted to the UI thread because this
            // callback is not assumed to run there.
            mCamera.remoteExitOtaMode();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOtaFailedDialog();
                }
            });

        }

        if (changedFields.contains(CameraFields.CameraReady) && mCameraFacade.isCameraReadyForPreview()) {
            // We're previewing, set camera time
            new SetDateTimeOperation(mCamera).execute();
        }

        if (changedFields.contains(CameraFields.ServiceStatusUpdated)) {
            // Passes the camera's analytics state, serial number, IP address and its two analytics
            // service URLs to the helper.
            AnalyticsHelper.downloadAnalyticsFromCamera(
                    this,
                    mCamera.getAnalyticsReady(),
                    mCamera.getCameraSerialNumber(), 
                    mCamera.getIpAddress(),
                    mCamera.getCameraServiceUrl("analytics_file_get"),
                    mCamera.getCameraServiceUrl("analytics_file_clear"));
        }

        if (changedFields.contains(CameraFields.ArchiveCamera)) {
            // Persists the camera record, then reports the model string to the OTA gateway.
            mCameraGateway.insertOrUpdate(this, mCamera);

            OtaGateway.newCameraInserted(this, mCamera.getModelString());
        }

        if (changedFields.contains(CameraFields.BatteryLevels) && changedFields.size() == 1) {
            // Nothing to do for an update that only touches battery levels.
            return;
        }

        if (changedFields.contains(CameraFields.General) ||
                changedFields.contains(CameraFields.GeneralExtended) ||
                changedFields.contains(CameraFields.BacPac)) {
            checkOverlays();
            checkDualHeroErrors();

            // The incompatibility dialog is suppressed in debug builds but still checked on every
            // General, GeneralExtended or BacPac update.
            if (mCamera.is3dCamerasIncompatible()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Do not alert on incompatible cameras if debug build.
                        if (!SmartyApp.getInstance().isDebugBuild()) {
                            show3dImcompatibleDialog();
                        }
                    }
                });
            }
        }

        if (changedFields.contains(CameraFields.SecondaryCamera)) {
            checkDualHeroErrors();
        }
    }

    /**
     * Runs when the service reports Disconnected. The warning appears only if a listed package is
     * installed and the user has not set the ignore flag, which the two dialog callbacks below
     * write. The event label is the first package found.
     */
    protected void checkOffenderApps() {
        List<String> badApps = getInstalledOffenderApps();
        if (!badApps.isEmpty() && !SmartyApp.getInstance().isIgnoreAttSmartWiFiWarning()) {
            mTracker.trackEvent("Connectivity", "Smart WiFi App Installed - Disconnected", badApps.get(0), 0L);
            showDialog(TAG_ALERT_OFFENDER_APPS, new DialogFactory() {
                @Override
                public DialogFragment createDialog() {
                    return DontRemindMsgDialogFragment.newInstance(
                            getString(R.string.warning_problem_app_title),
                            getString(R.string.warning_problem_app_msg, "AT&T Smart WiFi"),
                            getString(android.R.string.cancel).toUpperCase());
                }
            });

        }
    }

    /**
     * Keeps the listed packages that PackageUtil finds installed, in list order, and returns an
     * empty list when none are.
     */
    protected List<String> getInstalledOffenderApps() {
        List<String> result = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        for (String packageName : getOffenderAppList()) {
            PackageInfo info = PackageUtil.isAppInstalled(packageManager, packageName);
            if (info != null) {
                result.add(packageName);
            }
        }
        return result;
    }

    // From DontRemindMeClickListener
    @Override
    public void onDontRemindMeOkClick(boolean checked) {
        SmartyApp.getInstance().setIgnoreAttSmartWiFiWarning(checked);
        String url = getString(R.string.url_problem_apps_support);
        boolean result = PackageUtil.openBrowser(this, url);
        if (!result) {
            // No browser could be opened, show the help url instead
            Toast.makeText(this, getString(R.string.find_help) + ": " + url, Toast.LENGTH_LONG).show();
        }
        SmartyApp.getTracker().trackEvent(
                "Connectivity", "Smart WiFi App Installed - Web Help", OFFENDER_ATT + " | " + checked, 0L);
    }

    @Override
    public void onDontRemindMeCancelClick(boolean checked) {
        // Cancel only records the checkbox as the ignore flag and tracks the choice, without
        // opening anything.
        SmartyApp.getInstance().setIgnoreAttSmartWiFiWarning(checked);
        SmartyApp.getTracker().trackEvent(
                "Connectivity", "Smart WiFi App Installed - Ignored", OFFENDER_ATT + " | " + checked, 0L);
    }

    /**
     * Applies only to a paired 3D setup when the subclass allows dual errors. It feeds six SD-card
     * conditions, missing, full and bad for each camera, into the tracker.
     */
    private void checkDualHeroErrors() {
        if (mCamera.is3dReady() && shouldShowDualErrors()) {
            boolean changed = false;
            // Unlike ||, the compound |= evaluates every update call, so all six states are
            // written even after one reports a change. Observers are then notified once on the UI
            // thread.
            changed |= mDualErrorTracker.update(mCameraFacade.isSDMissing(), DualHeroErrorsTracker.Error.MissingSdCard, DUAL_CAMERA_NAME_PRIMARY);
            changed |= mDualErrorTracker.update(mCameraFacade.isSecondarySDMissing(), DualHeroErrorsTracker.Error.MissingSdCard, DUAL_CAMERA_NAME_SECONDARY);
            changed |= mDualErrorTracker.update(mCameraFacade.isSDFull(), DualHeroErrorsTracker.Error.FullSdCard, DUAL_CAMERA_NAME_PRIMARY);
            changed |= mDualErrorTracker.update(mCameraFacade.isSecondarySdFull(), DualHeroErrorsTracker.Error.FullSdCard, DUAL_CAMERA_NAME_SECONDARY);
            changed |= mDualErrorTracker.update(mCamera.isSdError(), DualHeroErrorsTracker.Error.BadSdCard, DUAL_CAMERA_NAME_PRIMARY);
            changed |= mDualErrorTracker.update(mCamera.isSecondarySdError(), DualHeroErrorsTracker.Error.BadSdCard, DUAL_CAMERA_NAME_SECONDARY);

            if (changed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDualErrorTracker.notifyErrorsChanged();
                    }
                });
            }
        }
    }

    @Override
    protected Intent createNavToParent(Class<? extends Activity> destinationActivity) {
        return fillNavIntent(super.createNavToParent(destinationActivity));
    }

    @Override
    protected Intent createNavToSibling(Class<? extends Activity> destinationActivity) {
        return fillNavIntent(super.createNavToSibling(destinationActivity));
    }

    /**
     * Restart mode is chosen when the activity came back from the background as the top activity.
     * Otherwise Default mode is used. onNetworkStateUpdate later reads the mode to decide whether
     * to re-init the camera.
     */
    protected void onGateServiceConnected(ICameraConnectedGate service) {
        if (mRestoreFromBackground) {
            Log.d(TAG, "gate service connected - restart");
            // restored from background, so determine if we should reconnect to the camera
            service.setConnectionMode(ICameraConnectedGate.CameraConnectionMode.Restart);
        } else {
            Log.d(TAG, "gate service connected - default");
            // just got the gate service connected, make sure we're in default mode
            service.setConnectionMode(ICameraConnectedGate.CameraConnectionMode.Default);
        }
    }

    /**
     * @return If we have one or more overlays showing
     */
    protected boolean isScreenOverlayShowing() {
        return mIsOverlayShowing;
    }

    /*
     * Shutter, SD card, and camera on/off screen overlays.
     */
    private void checkOverlays() {
        if (mWifi.isConnectedToCamera()) {
            if (!isDialogShowing(TAG_ALERT_RECONNECTING) && !isDialogShowing(TAG_ALERT_WIFI)) {
                boolean isShutterOn = mCamera.isShutterOn();
                boolean isSDMissing = mCameraFacade.isSDMissing();
                boolean isCameraOff = !mCameraFacade.isCameraOn();

                if (shouldShowRecordingOverlay()) {
                    showRecordingOverlay(isShutterOn);
                }

                if (shouldShowNoCameraSdCardOverlay()) {
                    showNoCameraSdCardOverlay(isSDMissing);
                }

                if (shouldShowCameraOffOverlay()) {
                    showCameraOffOverlay(isCameraOff);
                }

                mIsOverlayShowing = (isShutterOn || isSDMissing || isCameraOff);
            }
        }
    }

    public CameraFacade getCameraFacade() {
        return mCameraFacade;
    }

    /**
     * Handler for when dual hero errors change.
     */
    @Override
    public void onDualHeroErrorsChanged(DualHeroErrorsTracker tracker) {
        String errors = TextUtils.join("\n", tracker.getErrorMessages("- "));
        if (TextUtils.isEmpty(errors)) {
            dismissDialog(TAG_ALERT_DUAL_ERRORS);
        } else {
            showAlertDialog(TAG_ALERT_DUAL_ERRORS, "Dual Hero Error", errors);
        }
    }

    /**
     * Final, so the offending-app warning is always checked on disconnect and dismissed on connect
     * before the overridable onNetworkStateUpdate runs.
     */
    protected final void doOnNetworkStateUpdate(ICameraConnectedGate.CameraNetworkState state, Bundle data) {
        switch (state) {
        case Disconnected:
            checkOffenderApps();
            break;
        case Connected:
            dismissDialog(TAG_ALERT_OFFENDER_APPS);
            break;
        default:
            break;
        }
        onNetworkStateUpdate(state, data);
    };

    /**
     * Common logic that we want to execute on connection state changes instead
     * of the binary transitioning. Don't forget to call through to super!
     */
    protected void onNetworkStateUpdate(ICameraConnectedGate.CameraNetworkState state, Bundle data) {
        ICameraConnectedGate.CameraConnectionMode currentMode = (ICameraConnectedGate.CameraConnectionMode) data.getSerializable(ICameraConnectedGate.EXTRA_CAMERA_CONNECTION_MODE);

        switch (state) {
        case Disconnected:
            Log.d(TAG, "remote: disconnect");
            dismissDialog(TAG_ALERT_RECONNECTING);
            onWiFiConnectionLost();
            mCamera.reset();
            break;
        case Connected:
            dismissDialog(TAG_ALERT_RECONNECTING);
           
            String ssid = data.getString(ICameraConnectedGate.EXTRA_SSID);
            if (!TextUtils.isEmpty(mCamera.getBacPacSSID()) && !TextUtils.equals(ssid, mCamera.getBacPacSSID())) {
                /*
                 * Previous camera disappeared, lostConnection
                 */
                onWiFiConnectionLost();
                mCamera.reset();
            }
            Log.d(TAG, "remote: connected");
            if (currentMode == ICameraConnectedGate.CameraConnectionMode.Restart || currentMode == ICameraConnectedGate.CameraConnectionMode.Manual) {
                // Failure code 0 and the static handler mean the result does not reach
                // mConnectionLostHandler. Setting Default mode afterwards makes later Connected
                // states skip this re-init.
                mCamera.init(WHAT_CAM_INIT_SUCCESS, 0, mHandler);
                // now that we're connection, go back in Default mode
                mService.setConnectionMode(ICameraConnectedGate.CameraConnectionMode.Default);
            }
            break;
            
        case Searching:
            Log.d(TAG, "remote: searching");
            // Falls back to the literal "a camera" when the bundle has no SSID.
            onReconnection(data.containsKey(ICameraConnectedGate.EXTRA_SSID) ? data.getString(ICameraConnectedGate.EXTRA_SSID) : "a camera");
        }
    }

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProUserId) {
    }

    /**
     * Default handler when a preview error occurs
     */
    public class DefaultPlaybackErrorListener implements PreviewWindow.PlaybackErrorListener {
        @Override
        public void onPlaybackError() {
            final SharedPreferences preferences = SmartyApp.getInstance().getDefaultSharedPreferences();
            if (preferences.getBoolean(PREFS_KEY_PREVIEW_SHOW_INIT_ERROR, true)) {
                showDialog(TAG_PREVIEW_WINDOW_ERROR, new DialogFactory() {

                    @Override
                    public DialogFragment createDialog() {

                        return TextBlockAlertFragment.newInstance(getString(R.string.alert_preview_jni_linkage_error_title),
                                getString(R.string.alert_preview_jni_linkage_error_msg), false);
                    }
                });
                // don't show it again
                preferences.edit().putBoolean(PREFS_KEY_PREVIEW_SHOW_INIT_ERROR, false).commit();
            }
        }
    }
}
