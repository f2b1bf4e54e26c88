/*
 * Runs the checks that follow opening a camera connection. If the camera still has its default
 * Wi-Fi password, the helper marks the "camera_connected_default_config" task as open. It then
 * either forces the Wi-Fi edit screen (a non-cancelable dialog on large layouts, otherwise an
 * activity started for a result) or pairs with the camera on a background thread and opens
 * onboarding. If the password is not the default, it completes that same task. Each branch reports
 * an analytics event. A dialog factory offers the system Wi-Fi settings or, on cancel, rebinds the
 * gate service.
 */
package com.torterex.smarty.domain.applogic;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.torterex.common.MultiSubjectObservable;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.EditWifiConfigActivity;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.EditWifiConfigFragment;
import com.torterex.smarty.activity.fragment.TextBlockAlertFragment;
import com.torterex.smarty.activity.onboarding.CameraOnboardingActivity;
import com.torterex.smarty.domain.analytics.GATracker;
import com.torterex.smarty.service.ICameraConnectedGate;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.connection.wifipair.WifiPairingHelper;
import com.torterex.wsdk.domain.camera.connection.wifipair.WifiPairingHelper.WifiPairingResult;

import java.net.HttpURLConnection;

/**
 * Helper for the checks done when a camera connection is opened.
 */
public class OpeningScreenHelper {

    /**
     * Request code sent with the forced edit activity, so its result can be told apart from other
     * results.
     */
    private static final int RESULT_WIFI_CONFIG = 1;
    /**
     * The same tag is used to show the dialog and to find it again in hideEditWifiDialog.
     */
    private static final String DIALOG_TAG_EDIT_WIFI = "edit_wifi";
    private final GoProCamera mCamera;
    private final ICameraConnectedGate mService;
    private final RemoteActivityBase mActivityBase;
    /**
     * Read once from resources; it decides between showing the edit dialog and starting the edit
     * activity.
     */
    private final boolean mIsLargeLayout;
    /**
     * Set to true when the user picks Wi-Fi settings in the redirect dialog.
     */
    private boolean mManuallySelectedWifi;
    private final GATracker mTracker;
    /**
     * Task registry keyed by string; the register and complete calls below must use the identical
     * key.
     */
    private final MultiSubjectObservable mCameraConnected;

    public OpeningScreenHelper(RemoteActivityBase activityBase,
            GoProCamera camera, ICameraConnectedGate service, MultiSubjectObservable cameraConnected) {
        mTracker = SmartyApp.getInstance().getTracker();
        mActivityBase = activityBase;
        mCamera = camera;
        mService = service;
        mCameraConnected = cameraConnected;
        mIsLargeLayout = mActivityBase.getResources().getBoolean(R.bool.is_large_layout);
    }

    /**
     * Hide the Edit WiFi settings
     */
    private void hideEditWifiDialog() {
        // Finds the dialog by tag; when none is showing, the lookup gives null and nothing is
        // dismissed.
        DialogFragment dialogFragment = (DialogFragment) mActivityBase
                .getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_EDIT_WIFI);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * If the camera still has the default WiFi password, show the Edit WiFi config screen
     * or start pairing when the camera supports it.
     */
    public void checkDefaultCameraConfig() {
        if (mCamera.hasDefaultWifiPassword()) {
            mCameraConnected.registerTask("camera_connected_default_config");
            mTracker.trackEvent("Network", "Connect Direct", "DefaultPW", 0);

            if (!mCamera.isPairingSupported()) {
                if (mIsLargeLayout) {
                    DialogFragment dialogFragment = EditWifiConfigFragment.newInstance(
                            mCamera.getGuid(), true);
                    dialogFragment.show(mActivityBase.getSupportFragmentManager(), DIALOG_TAG_EDIT_WIFI);
                    // Made non-cancelable so the user cannot dismiss the forced edit with back or
                    // an outside touch.
                    dialogFragment.setCancelable(false);
                } else {
                    Intent intent = mActivityBase.fillNavIntent(new Intent(mActivityBase,
                            EditWifiConfigActivity.class));
                    // Marks the edit activity as forced, matching the true flag passed to the
                    // dialog variant.
                    intent.putExtra("is_forced", true);
                    mActivityBase.startActivityForResult(intent, RESULT_WIFI_CONFIG);
                }
            } else {
                // Pairing makes a network call, so it runs off the main thread; executeOnExecutor
                // with the thread pool keeps it from queuing behind other AsyncTasks on the serial
                // executor.
                new AsyncTask<Void, Void, WifiPairingResult>() {

                    @Override
                    protected WifiPairingResult doInBackground(Void... params) {
                        WifiPairingHelper pairingManager = new WifiPairingHelper(mActivityBase);

                        return pairingManager.pair("0", "", mCamera.getIpAddress());
                    }

                    @Override
                    protected void onPostExecute(WifiPairingResult result) {
                        Intent i =
                                new Intent(mActivityBase, CameraOnboardingActivity.class);
                        // Reorder-to-front brings an existing onboarding activity forward instead
                        // of stacking a new one.
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        // A 403 (HTTP_FORBIDDEN) sends onboarding into the camera config flow; any
                        // other status, success included, starts the pairing flow. Both use the
                        // camera GUID.
                        if (result.httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
                            i.putExtra("keyStartWithCameraConfigGuid",
                                    mCamera.getGuid());
                        } else {
                            i.putExtra("keyStartWithPairingCameraGuid",
                                    mCamera.getGuid());
                        }

                        // The service is optional; when it is null, only the activity start
                        // happens.
                        if (mService != null) {
                            mService.ignoreNextExit();
                        }

                        mActivityBase.startActivity(i);
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            mCameraConnected.taskCompleted("camera_connected_default_config");
            mTracker.trackEvent("Network", "Connect Direct", "CustomPW", 0);
        }
    }

    /**
     * Factory that will create a dialog that has a couple of nav options in it.
     */
    private class WifiSettingsRedirectDialogFactory implements SmartyActivityBase.DialogFactory {

        @Override
        public DialogFragment createDialog() {
            TextBlockAlertFragment result = TextBlockAlertFragment.newInstance(
                    "WiFi Settings",
                    "We were unable to connect with WiFi or mobile, go to WiFi Settings to choose a network.", true, true);
            result.setOnOkClick(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set before the launch is attempted, so it stays true even when no settings
                    // screen exists.
                    mManuallySelectedWifi = true;
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    // Checking resolveActivity first avoids ActivityNotFoundException on devices
                    // without a Wi-Fi settings screen; a toast is shown instead.
                    if (intent.resolveActivity(mActivityBase.getPackageManager()) != null) {
                        mActivityBase.startActivity(intent);
                    } else {
                        Toast.makeText(mActivityBase, "The WiFi Settings screen for you device is unavailable.", Toast.LENGTH_LONG).show();
                    }

                }
            });
            result.setOnCancelClick(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mActivityBase.bindGateService();
                }
            });

            return result;
        }

    }
}
