/*
 * Drives the firmware transfer step. onCreate finds the camera and builds an UploadManager whose
 * listener updates the progress bar and, once the file is sent, switches the ViewAnimator to the
 * installing page. onViewCreated starts a background task that holds a wake lock, binds
 * CameraConnectedGateService, uploads the firmware file and records the expected version. On
 * success the fragment waits for a Wi-Fi DISCONNECTED broadcast before resetting the camera and
 * moving on. On failure or cancellation it shows a status and exits after one second, and a cancel
 * can come from the button or from the camera's OtaCancelled field.
 */
package com.torterex.smarty.activity.fragment.install;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;
import com.torterex.internal.domain.applogic.ProgressState;
import com.torterex.internal.domain.model.ota.OtaFirmware;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.UploadManager;
import com.torterex.smarty.domain.applogic.CameraGateway;
import com.torterex.smarty.service.CameraConnectedGate;
import com.torterex.smarty.service.CameraConnectedGateService;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.contract.IModelObserver;

import java.io.File;
import java.util.EnumSet;

public class UploadingFirmwareFragment extends WizardFragmentBase implements IModelObserver<CameraFields> {

    public static final String TAG = UploadingFirmwareFragment.class.getSimpleName();
    private static final String KEY_CAMERA_GUID = "key_camera_guid";

    /**
     * The expression ends in && false, so it is false: upgradeCamera is asked for a full upgrade,
     * and a successful command makes the task return true.
     */
    private static final boolean UPLOAD_ONLY = SmartyApp.DEBUG_OTA && false;

    private static final int INDEX_UPLOADING = 0;
    private static final int INDEX_INSTALLING = 1;

    private static final int WHAT_UNPACKING_FILES = 1;

    /**
     * Static, so one Handler is shared by every instance, bound to the looper of the thread that
     * loads the class; onDetach clears all of its pending callbacks.
     */
    private static final Handler mHandler = new Handler();

    private GoProCamera mCamera;
    private CameraFacade mCameraFacade;
    private CameraGateway mCameraGateway = new CameraGateway();

    private ViewAnimator mWrapper;
    private TextView mProgress;
    private ProgressBar mProgressUpload;
    private ProgressBar mProgressVerifyFiles;
    private Button mBtnCancel;

    private TextView mInstallMsg;

    private ProgressState mProgressState;

    /**
     * Both flags are read inside listener and task callbacks, which may run on other threads than
     * the one writing them, hence volatile. mIsShowing is true only between onResume and onPause,
     * and mIsCancelled is set by onCancelUpload and never cleared.
     */
    private volatile boolean mIsShowing = false;
    private volatile boolean mIsCancelled = false;

    private UploadManager mUploadManager;

    public static UploadingFirmwareFragment newInstance(WizardKey key, String cameraGuid) {
        UploadingFirmwareFragment result = new UploadingFirmwareFragment();
        result.init(key);
        result.getArguments().putString(KEY_CAMERA_GUID, cameraGuid);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCamera = CameraCollection.getInstance().get(getArguments().getString(KEY_CAMERA_GUID));
        mCameraFacade = new CameraFacade(SmartyApp.getInstance(), mCamera);

        mUploadManager = new UploadManager(mCamera, new UploadManager.UploadProgressUpdateListener() {
            @Override
            public boolean onProgressUpdate(final long totalRead, final long totalSize) {
		        // The return value is !mIsCancelled even while paused; only the UI update is
		        // skipped when the fragment is not showing.
		        boolean shouldContinue = !mIsCancelled;
                if (shouldContinue && mIsShowing) {
                    mProgress.post(new Runnable() {
                        @Override
                        public void run() {
                            // update the estimated time remaining
                            mProgressState.setTotalSize(totalSize);
                            mProgressState.setCurrentSize(totalRead);
                            mProgressUpload.setProgress(mProgressState.getPercentComplete());
                            // The remaining-time text changes only for a positive estimate, so a
                            // zero or negative value leaves the previous text in place.
                            int secondsRemaining = mProgressState.getSecondsRemaining();
                            if (secondsRemaining > 0) {
                                mProgress.setText(getString(R.string.ota_upload_progress, secondsRemaining));
                            }
                        }
                    });
		        }
		        return shouldContinue;
            }

            @Override
            public void onFileUploadComplete() {
		        // Posted to mHandler so the page switch runs on its looper; the cancel button is
		        // hidden for the install phase.
		        mHandler.post(new Runnable() {
			        @Override
			        public void run() {
				        mWrapper.setDisplayedChild(INDEX_INSTALLING);

				        SmartyApp.getTracker().trackView("OTA - Validating");

				        mBtnCancel.setVisibility(View.GONE);

				        // After 10000 ms (10 s) on the installing page the message changes to the
				        // unzipping text; onDetach drops this runnable if the fragment detaches
				        // first.
				        mHandler.postDelayed(new Runnable() {
					        @Override
					        public void run() {
						        mInstallMsg.setText(getString(R.string.ota_upload_unzipping));
					        }
				        }, 10000);
			        }
		        });
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.f_install_wiz_upload;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mWrapper = (ViewAnimator) view.findViewById(R.id.wrapper_root);
        mProgress = (TextView) view.findViewById(R.id.txt_progress);
        mProgressUpload = (ProgressBar) view.findViewById(R.id.pb_uploading);
        mProgressVerifyFiles = (ProgressBar) view.findViewById(R.id.pb_uploading_spinner);

        mInstallMsg = (TextView) view.findViewById(R.id.txt_install_msg);

        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // remoteExitOtaMode runs on the thread pool, off the main thread. Only a true
                // result cancels, and a false result leaves the upload running with no message.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return mCamera.remoteExitOtaMode();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if(result) {
                            onCancelUpload();
                            Toast.makeText(getActivity(), R.string.canceled, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        mWrapper.setDisplayedChild(INDEX_UPLOADING);

        PowerManager mgr = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the transfer even if the screen turns
        // off.
        final PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gp_upload_lock");
        final OtaFirmware fw = mTransitionListener.getFirmware();
        new AsyncTask<Void, Void, Boolean>(){
            private CameraConnectedGate mService;
            private boolean mBound = false;
            private ServiceConnection mConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                            // We've bound to LocalService, cast the IBinder and get
                            // LocalService instance
                            CameraConnectedGateService.LocalCameraGateBinder binder = (CameraConnectedGateService.LocalCameraGateBinder) service;
                            mService = (CameraConnectedGate) binder.getService();
                        }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mService = null;
                }
            };
            @Override
            protected Boolean doInBackground(Void... params) {
                // 10*60*1000 = 600000 ms, ten minutes, after which the lock releases itself;
                // finally therefore checks isHeld before releasing.
                wakeLock.acquire(10*60*1000L);
                try {
                    // A missing firmware returns false before any binding, so onPostExecute skips
                    // the unbind and reports failure unless the upload was already cancelled.
                    if(fw == null) {
                        Log.d(TAG, "fw was null");
                        return false;
                    }

                    // bind the camera gate service
                    Intent i = new Intent(getActivity(), CameraConnectedGateService.class);
                    getActivity().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
                    // mBound makes onPostExecute unbind the connection on the main thread once the
                    // upload has ended.
                    mBound = true;

                    File f = new File(fw.getData());
                    boolean cmdSuccess = mUploadManager.upgradeCamera(f, UPLOAD_ONLY);
                    if(cmdSuccess) {
                        // The firmware's version string is stored through CameraGateway as the
                        // expected version for this camera before the task returns.
                        mCameraGateway.setExpectedVersion(getActivity(), mCamera, fw.getVersionStr());
                        return !UPLOAD_ONLY;
                    } else {
                        Log.d(TAG,"upgradeCamera command failed");
                        return false;
                    }
                } finally {
                    if(wakeLock.isHeld()) wakeLock.release();
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (mBound) {
                    getActivity().unbindService(mConnection);
                }
                // A successful upload does not advance yet: the wizard moves on only when
                // mWifiStateReceiver sees the Wi-Fi link drop. A false result after a cancel shows
                // nothing more, since onCancelUpload already set the text and scheduled the exit.
                if(result) {
                    // wait for the camera to disconnect before moving to the next screen
                    Log.d(StartInstallFragment.TAG, "waiting for disconnect from camera...");
                    getActivity().registerReceiver(mWifiStateReceiver,
                        new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                } else if(!mIsCancelled) {
                    onFailedUpload();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mProgressState = new ProgressState();
        // Created after the task starts; progress runnables use it only once mIsShowing is true,
        // and onResume sets that flag after this method has run.
        mProgressState.start(-150);
    }

    @Override
    public void onStart() {
        super.onStart();
        mCamera.registerObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsShowing = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsShowing = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mCamera.unregisterObserver(this);
    }

    @Override
    public void onDestroy() {
        // The receiver is registered only after a successful upload and removes itself on
        // disconnect, so it may not be registered here; removal therefore goes through
        // GPCommon.safeUnregisterReceiver.
        GPCommon.safeUnregisterReceiver(getActivity(), mWifiStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops pending exits and message changes so no posted runnable touches this fragment
        // after it leaves its activity; because the handler is static, this clears every
        // instance's posts.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(getActivity(), R.string.upload_in_progress, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String getAnalyticsKey() {
        return "OTA - Transfer";
    }

    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields) {
        // The field change alone is not enough, since the camera must also report isOtaCancelled.
        // The call is posted so onCancelUpload runs on mHandler's looper rather than on the
        // observer's thread.
        if(changedFields.contains(CameraFields.OtaCancelled) && mCamera.isOtaCancelled()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCancelUpload();
                }
            });
        }
    }

    /**
     * Setting mIsCancelled makes onProgressUpdate return false and onPostExecute skip the failure
     * path; the canceled text is shown and the Upload step exits after 1000 ms.
     */
    private void onCancelUpload() {
        mIsCancelled = true;
        SmartyApp.getTracker().trackView("OTA - Cancelled");
        mProgress.setText(R.string.canceled);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTransitionListener.exit(WizardKey.Upload);
            }
        }, 1000);
    }

    /**
     * Records the expected version even on failure, shows the failed text and exits the Upload
     * step after 1000 ms; with no firmware only the text and the exit happen.
     */
    private void onFailedUpload() {
        OtaFirmware fw = mTransitionListener.getFirmware();
        if (fw != null) {
            mCameraGateway.setExpectedVersion(getActivity(), mCamera, fw.getVersionStr());
        }
        mProgress.setText(R.string.failed);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTransitionListener.exit(WizardKey.Upload);
            }
        }, 1000);
    }

    private BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (netInfo != null) {
                NetworkInfo.State state = netInfo.getState();
                // Only DISCONNECTED counts, and other states keep waiting. The camera is reset and
                // the receiver removed before next, so a later broadcast cannot advance the wizard
                // a second time.
                if (state == NetworkInfo.State.DISCONNECTED) {
                    Log.d(StartInstallFragment.TAG, "disconnected, navigating to start screen");
                    mCamera.reset();
                    getActivity().unregisterReceiver(this);
                    mTransitionListener.next(mKey);
                }
            }
        }
    };
}
