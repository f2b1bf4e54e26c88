/*
 * Runs a camera Wi-Fi pairing request through CameraWifiPairingService and turns the reply into a
 * flow result. pair() stores its inputs, registers a local broadcast receiver for the service's
 * result action, and starts the service with the PIN, a digest storage key and the host name. The
 * receiver hands each reply to wifiPairResult. That method waits NEXT_STATE_DELAY and then picks a
 * FlowBundleValues outcome from the HTTP status and failure code, retrying once after a socket
 * timeout by powering the camera on. The pairing inputs and the retry flag are kept in instance
 * state so a recreated fragment can continue. The receiver is registered in onStart and
 * unregistered in onStop.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowBundleValues;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.OnboardingFragmentBase;
import com.torterex.smarty.activity.fragment.onboarding.camera.handler.CameraHandler;
import com.torterex.smarty.service.CameraWifiPairingService;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.torterex.wsdk.domain.camera.connection.wifipair.WifiPairingHelper;

import java.net.HttpURLConnection;

public abstract class PairWifiFragmentBase extends OnboardingFragmentBase {

    private static final String TAG = PairWifiFragmentBase.class.getSimpleName();

    /**
     * When set to true, every successful pairing is reported as HAS_DEFAULT_PASSWORD, whatever the
     * camera says.
     */
    private static final boolean DEBUG_FORCE_CHANGE_PASSWORD = false;

    /**
     * Milliseconds that each result waits on mCameraHandler before the flow moves on.
     */
    private static final int NEXT_STATE_DELAY = 500;

    protected static final String KEY_NAME = "keyName";
    protected static final String KEY_IP_ADDRESS = "keyIpAddress";
    protected static final String KEY_GUID = "keyGuid";

    private static final String KEY_PIN = "keyPin";
    private static final String KEY_SOCKET_TIMEOUT = "keySocketTimeout";
    private static final String KEY_USE_MAC_ADDRESS_AS_DIGEST_KEY = "keyUseMacAddressAsDigestKey";

    private CameraWifiManager mWifiManager;

    /**
     * Created lazily in pair(). While it is null, registerReceiver and unRegisterReceiver do
     * nothing.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Guards against registering the same receiver twice or unregistering one that is not
     * registered.
     */
    private boolean mRegistered;

    private CameraHandler mCameraHandler;

    private String mName;
    private String mIpAddress;
    private String mGuid;
    // Camera may be reset after a socket timeout.  These params are used to reset pairing.
    private String mPin;
    /**
     * Becomes true after the first socket timeout. Nothing here resets it, so each fragment
     * instance retries at most once, and the saved instance state carries the flag across
     * recreation.
     */
    private boolean mSocketTimeout;
    private boolean mUseMacAddressAsDigestKey;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWifiManager = new CameraWifiManager(getActivity());
        // The fields are restored only from saved state. On a fresh start they stay null or false
        // until pair() sets them.
        if (savedInstanceState != null) {
            mGuid = savedInstanceState.getString(KEY_GUID);
            mIpAddress = savedInstanceState.getString(KEY_IP_ADDRESS);
            mName = savedInstanceState.getString(KEY_NAME);
            mPin = savedInstanceState.getString(KEY_PIN);
            mSocketTimeout = savedInstanceState.getBoolean(KEY_SOCKET_TIMEOUT);
            mUseMacAddressAsDigestKey = savedInstanceState.getBoolean(KEY_USE_MAC_ADDRESS_AS_DIGEST_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_GUID, mGuid);
        outState.putString(KEY_IP_ADDRESS, mIpAddress);
        outState.putString(KEY_NAME, mName);
        outState.putString(KEY_PIN, mPin);
        outState.putBoolean(KEY_SOCKET_TIMEOUT, mSocketTimeout);
        outState.putBoolean(KEY_USE_MAC_ADDRESS_AS_DIGEST_KEY, mUseMacAddressAsDigestKey);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping the pending delayed runnables stops a result from navigating after the fragment
        // has stopped.
        if (mCameraHandler != null) {
            mCameraHandler.removeCallbacksAndMessages(null);
        }
        unRegisterReceiver();
    }

    private void registerReceiver() {
        // Local receiver receives messages from local service.
        if (!mRegistered && mReceiver != null) {
            // The receiver listens for the same action string that onReceive checks. Before the
            // first pair() call there is no receiver, so onStart registers nothing.
            IntentFilter filter = new IntentFilter("action_wifi_pair_result");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
            mRegistered = true;
        }
    }

    private void unRegisterReceiver() {
        if (mRegistered && mReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    /**
     * Stores every argument in a field so that a retry after a socket timeout can call pair()
     * again with the same values. Each call also creates a fresh CameraHandler for the delayed
     * result handling.
     */
    protected void pair(String name, String ipAddress, String guid, String pin, boolean useMacAddressAsDigestKey) {
        mName = name;
        mIpAddress = ipAddress;
        mGuid = guid;
        mPin = pin;
        mUseMacAddressAsDigestKey = useMacAddressAsDigestKey;

        mCameraHandler = new CameraHandler();
        final Activity activity = getActivity();
        // A new receiver is built only while none is registered. On a retry the receiver is still
        // registered, so it is reused and registerReceiver below does nothing.
        if (!mRegistered) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Get result.
                    if (TextUtils.equals(intent.getAction(), "action_wifi_pair_result")) {
                        // Parse result.
                        WifiPairingHelper.WifiPairingResult result = intent.getParcelableExtra("key_result");
                        // All four fields of the parcelled result are forwarded unchanged, and the
                        // decision logic lives in wifiPairResult.
                        wifiPairResult(result.success, result.message, result.httpStatus, result.failureCode);
                    }
                }
            };
        }
        registerReceiver();

        // Construct intent and send to local service.
        Bundle wifiPairingBundle = new Bundle();
        wifiPairingBundle.putString(getString(R.string.wifi_pairing_service_key_pin), pin);

        // Without the MAC option, an empty string is sent as the digest storage key.
        String dbKey = "";
        if (useMacAddressAsDigestKey) {
            dbKey = mWifiManager.getCurrentMacAddress();
        }
        wifiPairingBundle.putString(getString(R.string.wifi_pairing_service_key_digest_storage), dbKey);
        wifiPairingBundle.putString(getString(R.string.wifi_pairing_service_key_hostname), ipAddress);

        // Send intent to local service.
        Intent wifiPairingIntent = new Intent(activity, CameraWifiPairingService.class);
        wifiPairingIntent.setAction("action_wifi_pair_start");
        wifiPairingIntent.putExtra(getString(R.string.wifi_pairing_service_key_wifi_pair_start), wifiPairingBundle);
        // The reply comes back later as a local broadcast with the result action, not through this
        // call.
        activity.startService(wifiPairingIntent);
    }

    /**
     * Every path defers its work by NEXT_STATE_DELAY. The GUID is always placed in extras, and
     * only failures add the name and IP address.
     */
    private void wifiPairResult(boolean success, String message, final int responseCode, final int failureCode) {
        final Bundle extras = new Bundle();
        extras.putString(KEY_GUID, mGuid);

        if (success) {
            mCameraHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GoProCamera camera = CameraCollection.getInstance().get(mGuid);
                    // If it has a custom password continue.
                    if (camera.hasDefaultWifiPassword() || DEBUG_FORCE_CHANGE_PASSWORD) {
                        extras.putSerializable(FlowBundleKeys.RESULT, FlowBundleValues.HAS_DEFAULT_PASSWORD);
                    }else {
                        extras.putSerializable(FlowBundleKeys.RESULT, FlowBundleValues.HAS_CUSTOM_PASSWORD);
                    }

                    // Success.
                    gotoNext(getFlowKey(), extras);
                    // The receiver is unregistered directly here instead of through
                    // gotoNextAndUnregister, so the subclass's result analytics hook is not called
                    // on this path.
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
                }
            }, NEXT_STATE_DELAY);
        } else {
            mCameraHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    extras.putString(KEY_NAME, mName);
                    extras.putString(KEY_IP_ADDRESS, mIpAddress);

                    // The HTTP status is checked first, and the failure code is only consulted
                    // when it is neither 401 nor 403. For example, a 401 reply becomes
                    // INCORRECT_PIN whatever the failure code is.
                    switch (responseCode) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        gotoNextAndUnregister(extras, FlowBundleValues.INCORRECT_PIN);
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        gotoNextAndUnregister(extras, FlowBundleValues.NOT_IN_PAIRING_MODE);
                        break;
                    default:
                        switch (failureCode) {
                        case WifiPairingHelper.NOT_SET:
                            // Unknown failure.
                            gotoNextAndUnregister(extras, FlowBundleValues.UNABLE_TO_PAIR);
                            break;
                        case WifiPairingHelper.SOCKET_TIMEOUT:
                            // A socket timeout.  Try again once.
                            if (!mSocketTimeout) {
                                // The flag is set before the power-on attempt, so a timeout on the
                                // retried pairing falls through to UNABLE_TO_PAIR.
                                mSocketTimeout = true;
                                final GoProCamera camera = CameraCollection.getInstance().get(mGuid);

                                // A camera that is not attached is not powered on, and the flow
                                // reports UNABLE_TO_PAIR right away.
                                if (camera.isCameraAttached()) {
                                    // Turn on the camera and pair again.
                                    final GoProCamera.CameraOperation turnOnOp = new GoProCamera.CameraOperation() {
                                        @Override
                                        public boolean execute() {
                                            return camera.remoteSetCameraPower(true);
                                        }
                                    };

                                    camera.sendCommand(new GoProCamera.OperationResponse() {
                                        @Override
                                        public void onSuccess() {
                                            // Once power-on succeeds, pairing is resent with the
                                            // stored inputs. That call reuses the registered
                                            // receiver and replaces mCameraHandler.
                                            pair(mName, mIpAddress, mGuid, mPin, mUseMacAddressAsDigestKey);
                                        }

                                        @Override
                                        public boolean execute() {
                                            return turnOnOp.execute();
                                        }

                                        @Override
                                        public void onFail() {
                                            // A failed power-on command ends the flow with a
                                            // separate outcome from a plain pairing failure.
                                            gotoNextAndUnregister(extras, FlowBundleValues.UNABLE_TO_TURN_ON_CAMERA_FOR_PAIRING);
                                        }
                                    }, new Handler());
                                } else {
                                    gotoNextAndUnregister(extras, FlowBundleValues.UNABLE_TO_PAIR);
                                }
                            } else {
                                gotoNextAndUnregister(extras, FlowBundleValues.UNABLE_TO_PAIR);
                            }
                            break;
                        default:
                            gotoNextAndUnregister(extras, FlowBundleValues.UNABLE_TO_PAIR);
                            break;
                        }
                    }
                }
            }, NEXT_STATE_DELAY);
        }
    }

    /**
     * Shared exit for failure outcomes: it writes the result value into extras under
     * FlowBundleKeys.RESULT, goes to the next stage under the subclass's flow key and drops the
     * receiver. Subclasses override it to add work before calling this version.
     */
    protected void gotoNextAndUnregister(Bundle extras, FlowBundleValues flowBundleValue) {
        FlowKey flowKey = getFlowKey();
        extras.putSerializable(FlowBundleKeys.RESULT, flowBundleValue);
        gotoNext(flowKey, extras);
        unRegisterReceiver();
    }

    /**
     * The key that each subclass uses for its next-stage navigation.
     */
    public abstract FlowKey getFlowKey();
}
