/*
 * Runs a progress dialog that joins a camera's Wi-Fi network and then initializes the camera. Each
 * attempt ends in one of four results sent to the flow under CONNECT_TO_CAMERA: connection failed,
 * authentication failed, init failed or init passed. connectToCamera prepares the network config
 * and registers a WifiReconnectHelper monitor. Its listener updates the message, and on success it
 * posts a delayed camera init whose outcome returns through the CameraHandler.Callbacks methods.
 * unregister stops the monitor and drops pending handler work; it runs on every outcome except
 * connection failure, and also in onDestroy.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowBundleValues;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.camera.handler.CameraHandler;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.torterex.wsdk.domain.camera.connection.WifiReconnectHelper;

public class ConnectToCameraFragment extends ProgressFragmentBase implements CameraHandler.Callbacks{
    private static final String TAG = ConnectToCameraFragment.class.getSimpleName();

    private TextView mProgressTv;
    private String mSsid;
    private String mPassword;
    private CameraWifiManager mWifiManager;
    private CameraHandler mCameraHandler;
    private static final String KEY_PASSWORD = "keyPassword";
    private static final String KEY_SSID = "keySsid";
    private String mMessage;
    private static final String KEY_MESSAGE = "keyMessage";
    /**
     * Passed to WifiReconnectHelper as its connection timeout, 45000 ms, i.e. 45 seconds.
     */
    private static final int TIMEOUT_WIFI_CONN_MILLIS = 45000;
    private static final int TIMEOUT_SPINNER_MILLIS = 500;
    /**
     * Set when an existing network config is used or a caller-supplied password is applied; it
     * selects the analytics event and is passed on in the success bundle.
     */
    private boolean mHasCustomPassword;
    private WifiReconnectHelper mConnectionHelper;
	/**
	 * Bound to the looper of the thread that constructs the fragment; listener callbacks post
	 * message updates through it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * A null or empty password means connectToCamera will either reuse an existing network config
	 * or add one with the default password.
	 */
	public static ConnectToCameraFragment newInstance(String ssid, String password) {
        ConnectToCameraFragment frag = new ConnectToCameraFragment();
        Bundle extras = new Bundle();
        extras.putString(KEY_SSID, ssid);
        extras.putString(KEY_PASSWORD, password);
        frag.setArguments(extras);
        return frag;
    }

    @Override
    public int getTitleId() {
        return 0; //there is no title for the progress bar dialog
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        // Arguments are read once and then cleared, so on recreation the saved state is used
        // instead; the "connecting" message is set only on first creation.
        if (extras != null && !extras.isEmpty()){
            mSsid = extras.getString(KEY_SSID);
            mPassword = extras.getString(KEY_PASSWORD);
            extras.clear();
            mMessage = getString(R.string.connecting);
         } else if (savedInstanceState != null) {
             mSsid = savedInstanceState.getString(KEY_SSID);
            mPassword = savedInstanceState.getString(KEY_PASSWORD);
            mMessage = savedInstanceState.getString(KEY_MESSAGE);
         }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Make the cancel dialog transparent
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setTitle(null);
        return dialog;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.f_dialog_onboarding_progress, container, false );
        mProgressTv = (TextView) view.findViewById( R.id.progress_bar_tv );
        mProgressTv.setText(mMessage);

        TextView secondaryMessage = (TextView) view.findViewById(R.id.progress_bar_secondary_tv);
        secondaryMessage.setText(getString(R.string.connecting_secondary_msg));
        secondaryMessage.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, but the null check on mWifiManager limits setup to once per
        // fragment instance.
        connectToCamera();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SSID, mSsid);
        outState.putString(KEY_PASSWORD, mPassword);
        // Saves the text currently displayed, which may already be the "connecting to <ssid>"
        // message, so recreation shows it again.
        outState.putString(KEY_MESSAGE, mProgressTv.getText().toString());
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the network monitor and pending posts so that no callback reaches a destroyed
        // fragment.
        unregister();
    }


    /**
     * Attempt to connect to camera
     */
    private void connectToCamera(){
        // Acts as a once-only guard; a later onStart on the same instance does nothing, even after
        // unregister has run.
        if (mWifiManager == null){
            getArguments();
            mWifiManager = new CameraWifiManager(getActivity());
            mCameraHandler = new CameraHandler();
            mCameraHandler.setCallbacks(this);

            // add a network config that will attempt to connect to the camera.
            // if the network already exists, we won't add it.
            if(TextUtils.isEmpty(mPassword)){
                if (!mWifiManager.doesNetworkExist(mSsid)){
                    //try to connect with default password
                    mPassword = getString(R.string.default_password);
                    mWifiManager.addNetworkConfig(mPassword, mSsid);
                } else {
                    // network exists, we will attempt to connect to it without adding a new config.
                    // If it's the wrong password, then we will get an auth error
                    mHasCustomPassword = true;
                }
            } else {
                //attempt to connect with the given password
                mWifiManager.removeNetworkConfig(mSsid);
                mWifiManager.addNetworkConfig(mPassword, mSsid);
                mHasCustomPassword = true;
            }

            // prepare and start a connection monitor for when we attempt to connect to the camera
            final Activity activity = getActivity();

            // prepare the connection listener to handle the connection
            WifiReconnectHelper.ConnectionListener connectionListener;
            connectionListener = new WifiReconnectHelper.ConnectionListener() {
                @Override
                public void startConnecting(final String ssid) {
					// The text change is posted through mHandler so the view is updated on that
					// handler's thread; mMessage is also kept so onSaveInstanceState can save it.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mMessage = getString(R.string.connnecting_to) + " " + ssid;
							mProgressTv.setText(mMessage);
						}
					});
                }

                @Override
                public void onConnect(boolean success, String connectedSSID) {
                    if (success) {
                        // Posted on mCameraHandler with a 500 ms delay; because of this,
                        // unregister's removeCallbacksAndMessages cancels the init if it has not
                        // run yet.
                        mCameraHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //Initialize the camera
                                GoProCamera camera = CameraCollection.getInstance().createCamera(SmartyApp.getInstance());
                                // Init reports through the pass and fail message codes to
                                // mCameraHandler, which then calls onCameraInitSuccess or
                                // onCameraInitFailure on this fragment.
                                camera.init(CameraHandler.WHAT_CAMERA_INIT_PASS,
                                        CameraHandler.WHAT_CAMERA_INIT_FAIL,
                                        mCameraHandler);
                            }
                        }, 500);
                    } else { // the connection attempt to the camera failed
                        // On failure the network is dropped and the flow gets
                        // CONNECTION_ATTEMPT_FAILED along with the SSID, so it can decide what
                        // happens next.
                        mWifiManager.disconnect();
                        Bundle extras = new Bundle();
                        extras.putString(KEY_SSID, mSsid);
                        extras.putSerializable(FlowBundleKeys.RESULT, FlowBundleValues.CONNECTION_ATTEMPT_FAILED);
                        extras.putBoolean(FlowBundleKeys.DISMISS_ALLOWING_STATE_LOSS, true);
                        gotoNext(FlowKey.CONNECT_TO_CAMERA, extras);
                    }
                    // Runs after either outcome, so the monitor stops reporting once a connect
                    // result has arrived.
                    mConnectionHelper.unregisterNetworkMonitor(activity);
                }

                @Override
                public void onAuthFailure(String ssid) {
                    // the authentication to join the camera's WIFI has failed
                    onAuthenticationFailure();
                }
            };

            // create a connection helper object to monitor network connections
            mConnectionHelper = new WifiReconnectHelper(activity, mSsid, connectionListener, TIMEOUT_WIFI_CONN_MILLIS);
            mConnectionHelper.registerNetworkMonitor(activity);
        }
    }

    /**
     * Each step checks for null, so this can run before connectToCamera has created the helper or
     * the handlers. A null token removes every pending callback and message.
     */
    private void unregister(){
        Activity activity = getActivity();
        if (activity != null && mConnectionHelper != null){
            mConnectionHelper.unregisterNetworkMonitor(activity);
        }

        if (mCameraHandler != null){
            mCameraHandler.removeCallbacksAndMessages(null);
        }

        if (mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
	}

    /**
     * The stored config is removed so the rejected password is not reused on the next attempt,
     * then the flow gets AUTHENTICATION_FAILED.
     */
    private void onAuthenticationFailure(){
        mWifiManager.disconnect();
        mWifiManager.removeNetworkConfig(mSsid);
        unregister();
        Bundle extras = new Bundle();
        extras.putString(KEY_SSID, mSsid);
        extras.putSerializable(FlowBundleKeys.RESULT, FlowBundleValues.AUTHENTICATION_FAILED);
        extras.putBoolean(FlowBundleKeys.DISMISS_ALLOWING_STATE_LOSS, true);
        gotoNext(FlowKey.CONNECT_TO_CAMERA, extras);
    }

    @Override
    public void onCameraInitFailure() {
        // Pending work is stopped before leaving so that no late message arrives after the flow
        // moves on.
        unregister();
        Bundle extras = new Bundle();
        extras.putString(KEY_SSID, mSsid);
        extras.putSerializable(FlowBundleKeys.RESULT, FlowBundleValues.INIT_FAILED);
        extras.putBoolean(FlowBundleKeys.DISMISS_ALLOWING_STATE_LOSS, true);
        gotoNext(FlowKey.CONNECT_TO_CAMERA, extras);
    }

    @Override
    public void onCameraInitSuccess(GoProCamera camera) {
        // The analytics event depends on whether a custom password path was taken.
        String eventAction = mHasCustomPassword ? "camera-non-default-password" : "camera-default-password";
        AnalyticsDispatcher.getInstance().dispatch(eventAction, Analytics.GTM.CameraSetup.getEmptyMap());
        unregister();
        Bundle extras = new Bundle();
        // The success bundle carries the camera's GUID, name, IP address and SSID, plus the
        // password flag, so later stages do not need to query the camera again.
        extras.putString(FlowBundleKeys.GUID, camera.getGuid());
        extras.putString(FlowBundleKeys.NAME, camera.getName());
        extras.putString(KEY_SSID, mSsid);
        extras.putString(FlowBundleKeys.IP_ADDRESS, camera.getIpAddress());
        extras.putBoolean(FlowBundleKeys.HAS_CUSTOM_PASSWORD, mHasCustomPassword);
        extras.putSerializable(FlowBundleKeys.RESULT, FlowBundleValues.INIT_PASSED);
        extras.putBoolean(FlowBundleKeys.DISMISS_ALLOWING_STATE_LOSS, true);
        gotoNext(FlowKey.CONNECT_TO_CAMERA, extras);
    }
}
