/*
 * Dialog fragment, also usable as a flow stage, that lets the user change the SSID and password a
 * camera's Wi-Fi broadcasts. The arguments pick the camera, whether the change is forced, and
 * onboarding styling. onCreateView wires the inputs to EditWifiConfigHelper for validation, and
 * onActivityCreated prefills the fields once the CameraWifiManager exists. Applying runs
 * handleConfigEdit: it sends the credentials to the camera as a command, moves the phone's saved
 * network and the stored camera record to the new SSID, then watches the phone reconnect through a
 * WifiReconnectHelper. The watched SSID survives recreation, monitoring pauses in onStop and
 * resumes in onStart, and results go to the WifiConfigListener.
 */
package com.torterex.smarty.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.flow.IFlow;
import com.torterex.smarty.activity.fragment.flow.IFlowStage;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.applogic.CameraGateway;
import com.torterex.smarty.domain.applogic.EditWifiConfigHelper;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.torterex.wsdk.domain.camera.connection.WifiReconnectHelper;

public class EditWifiConfigFragment extends DialogFragment implements IFlowStage {

    /**
     * Callbacks for the apply sequence. onWifiConfigChanging fires before the command is sent.
     * onWifiConfigChanged gets null when nothing changed, otherwise true or false after the camera
     * command. onReconnectResult fires when the phone's reconnect attempt to the new SSID ends.
     */
    public interface WifiConfigListener {

        void onWifiConfigChanging(String ssid, String password);

        void onWifiConfigChanged(Boolean result);

        void onReconnectResult(boolean success, String ssid);
    }

    private static final String ARGS_CAMERA_GUID = "camera_guid";
    private static final String ARGS_IS_FORCED = "is_forced";
    private static final String STATE_APPLY_ENABLED = "is_apply_enabled";
    private static final String STATE_ISMONITORING_SSID = "is_monitoring";
    private static final String ARGS_ONBOARDING_FLOW = "show_continue";
    /**
     * Reconnect monitor timeout in milliseconds, passed to WifiReconnectHelper.
     */
    private final static long TIMEOUT_RECONNECT = 30000;
    private static final long TIMEOUT_ERROR = 3000;
    private static final int ERROR_MESSAGE_ANIMATION_LENGTH = 500;
    private GoProCamera mCamera;
    private boolean mIsForced;
    private boolean mIsInOnboardingFlow;
    /**
     * Set in onPause from mKeyboardShowing, so onResume can reopen a keyboard that was open when
     * the fragment paused.
     */
    private boolean mKeyboardShowOnResume;
    /**
     * Becomes true only after the posted show request has run; it keeps showSoftKeyboard and
     * hideSoftKeyboard from repeating themselves.
     */
    private boolean mKeyboardShowing;
    private WifiReconnectHelper mReconnectHelper;
    /**
     * Set when onStop unregisters the monitor, so onStart knows to register it again. It is false
     * on first start, so a monitor registered in onActivityCreated is not registered a second
     * time.
     */
    private boolean mMonitorPausedOnStop;
    private Context mAppContext;
    /**
     * One handler shared by all instances, created on the thread that loads the class; handed to
     * sendCommand with each config operation.
     */
    private static Handler handler = new Handler();

    private InputMethodManager mInputMethodManager;
    private CameraWifiManager mWifiManager;
    private EditText mSsid;
    private EditText mPassword;
    private Button mBtnApply;
    private TextView mErrorMsgTv;
    private View mErrorContainer;
    private EditWifiConfigHelper mEditWifiConfigHelper;

    /**
     * No-op listener used until onAttach or setWifiConfigListener supplies a real one, so
     * callbacks never need a null check.
     */
    private WifiConfigListener mNullWifiConfigListener = new WifiConfigListener() {
        @Override
        public void onWifiConfigChanging(String ssid, String password) {
        }

        @Override
        public void onWifiConfigChanged(Boolean result) {
        }

        @Override
        public void onReconnectResult(boolean success, String ssid) {
        }
    };

    /**
     * Same as the three-argument factory with the onboarding flag off.
     */
    public static EditWifiConfigFragment newInstance(String cameraGuid, boolean isForced) {
        EditWifiConfigFragment fragment = new EditWifiConfigFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_CAMERA_GUID, cameraGuid);
        args.putBoolean(ARGS_IS_FORCED, isForced);
        args.putBoolean(ARGS_ONBOARDING_FLOW, false);
        fragment.setArguments(args);
        return fragment;
    }

    public static EditWifiConfigFragment newInstance(String cameraGuid, boolean isForced, boolean isInOnboardingFlow) {
        EditWifiConfigFragment fragment = new EditWifiConfigFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_CAMERA_GUID, cameraGuid);
        args.putBoolean(ARGS_IS_FORCED, isForced);
        args.putBoolean(ARGS_ONBOARDING_FLOW, isInOnboardingFlow);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaced in onAttach when the host activity implements WifiConfigListener; a later
     * setWifiConfigListener call overrides that.
     */
    private WifiConfigListener mChangeListener = mNullWifiConfigListener;

    /**
     * SSID the reconnect monitor targets. It stays null until a config change succeeds and is
     * saved in onSaveInstanceState so a recreated fragment can resume monitoring.
     */
    private String mMonitoringSsid = null;

    /**
     * No-op flow, so gotoNext calls work before setFlowCallbacks runs.
     */
    private IFlow mNullFlowCallbacks = new IFlow() {
        @Override
        public void gotoNext(FlowKey targetStage, Bundle args) {
        }
    };

    private IFlow mFlowCallbacks = mNullFlowCallbacks;

    @Override
    public void setFlowCallbacks(IFlow listener) {
        mFlowCallbacks = listener;
    }

    @Override
    public int getTitleId() {
        return R.string.identify_your_gopro;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof WifiConfigListener) {
            mChangeListener = (WifiConfigListener) activity;
        }
        // The application context is kept because onCreate builds the helper with it, and the
        // camera operation uses it for CameraGateway; it does not depend on the activity's
        // lifetime.
        mAppContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the monitored SSID is restored here; the Apply button state is restored in
        // onCreateView once the button exists.
        if (savedInstanceState != null) {
            mMonitoringSsid = savedInstanceState.getString(STATE_ISMONITORING_SSID);

        }
        Bundle args = getArguments();
        mIsForced = args.getBoolean(ARGS_IS_FORCED, false);
        // Looks the camera up by GUID. Later code dereferences mCamera, so the GUID must be one
        // CameraCollection holds.
        mCamera = CameraCollection.getInstance().get(args.getString(ARGS_CAMERA_GUID));
        mIsInOnboardingFlow = args.getBoolean(ARGS_ONBOARDING_FLOW);
        mEditWifiConfigHelper = new EditWifiConfigHelper(mAppContext, null, new Handler(), 0, 0, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rtnVal = inflater.inflate(R.layout.f_edit_wifi_config, container, false);
        TextView msg = (TextView) rtnVal.findViewById(R.id.txt_forced_msg);
        msg.setText(mIsForced ? R.string.wifi_config_forced_msg : R.string.wifi_config_elective_msg);
        mErrorMsgTv = (TextView) rtnVal.findViewById(R.id.error_msg_tv);
        mErrorContainer = rtnVal.findViewById(R.id.error_container);
        mBtnApply = (Button) rtnVal.findViewById(R.id.btn_apply);
        // The first listener only reports an error, switching the message to the length warning
        // when either field fails isValidLength. The second listener performs the apply.
        mEditWifiConfigHelper.setupValidation(mIsForced, mBtnApply, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mEditWifiConfigHelper.isValidLength(mPassword.getText().toString()) ||
                        !mEditWifiConfigHelper.isValidLength(mSsid.getText().toString())) {
                    mErrorMsgTv.setText(R.string.wifi_config_length_warning);
                }
                mEditWifiConfigHelper.showError();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String previousSsid = mCamera.getBacPacSSID();
                final String ssid = mSsid.getText().toString();
                String passwordCheck = mPassword.getText().toString();

                // An unchanged SSID with an empty password means there is nothing to send. The
                // listener gets null, and onApplyComplete still locks the form.
                if (TextUtils.equals(ssid, previousSsid) && TextUtils.isEmpty(passwordCheck)) {
                    mChangeListener.onWifiConfigChanged(null);
                } else {
                    // An empty password falls back to the camera's current token, so a rename
                    // alone reuses the existing password.
                    final String password = TextUtils.isEmpty(passwordCheck) ? mCamera.getToken() : passwordCheck;

                    // If the phone already has a saved network with the new SSID, the user must
                    // confirm first. OK applies the change and locks the form; Go Back only closes
                    // the dialog and leaves Apply enabled.
                    if (!TextUtils.equals(ssid, previousSsid) && mWifiManager.doesNetworkExist(ssid)) {
                        View content = getActivity().getLayoutInflater().inflate(R.layout.include_dialog_ssid_warning, null, false);
                        TextView ssidContent = (TextView) content.findViewById(R.id.txt_ssid);
                        ssidContent.setText("( " + ssid + " )");

                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.wifi_config_ssid_exists_title))
                                .setView(content)
                                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        handleConfigEdit(ssid, previousSsid, password);
                                        onApplyComplete();
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        // Returning here skips the onApplyComplete call below, because the OK
                        // handler makes that call itself.
                        return;
                    } else {
                        handleConfigEdit(ssid, previousSsid, password);
                    }
                }
                onApplyComplete();
            }
        }, mCamera,
                mErrorMsgTv, mErrorContainer,
                mIsInOnboardingFlow);

        // The fields are looked up after setupValidation. The listeners above read mSsid and
        // mPassword only when clicked, and by then both are set.
        mSsid = (EditText) rtnVal.findViewById(R.id.txt_ssid);
        mSsid.setFilters(mEditWifiConfigHelper.createFilter(R.string.wifi_config_input_error));
        mSsid.addTextChangedListener(mEditWifiConfigHelper.getSsidWatcher());
        mSsid.requestFocus();
        showSoftKeyboard();

        mPassword = (EditText) rtnVal.findViewById(R.id.txt_password);
        mPassword.setFilters(mEditWifiConfigHelper.createFilter(R.string.wifi_config_password_error));
        mPassword.addTextChangedListener(mEditWifiConfigHelper.getPasswordWatcher());

        if (mIsInOnboardingFlow) {
            int color = getResources().getColor(R.color.gopro_gray2);
            msg.setTextColor(color);
            mSsid.setTextColor(color);
            mPassword.setTextColor(color);

            color = getResources().getColor(R.color.gopro_gray4);
            msg.setHintTextColor(color);
            mSsid.setHintTextColor(color);
            mPassword.setHintTextColor(color);
        }

        // Restores Apply's enabled state, so a form locked by onApplyComplete stays locked after
        // recreation.
        if (savedInstanceState != null) {
            mBtnApply.setEnabled(savedInstanceState.getBoolean(STATE_APPLY_ENABLED, true));
        }

        return rtnVal;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog rtnVal = super.onCreateDialog(savedInstanceState);

        rtnVal.setTitle(getString(R.string.wifi_config_title));

        return rtnVal;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Wi-Fi manager needs the activity, so it is created here rather than in onCreate. The
        // apply listener relies on it being set before any click.
        mWifiManager = new CameraWifiManager(getActivity());

        // A forced change requires a new password (hint cleared, marked invalid) and, unless
        // DEBUG_WIFI_CONFIG is on, an empty SSID that must be filled in. An elective edit prefills
        // the phone's current SSID. For model 11 or lower an empty password counts as valid;
        // higher models show a hint and require a password.
        if (mIsForced) {
            mPassword.setHint("");
            mEditWifiConfigHelper.setIsPasswordValid(false);
            if (!SmartyApp.DEBUG_WIFI_CONFIG) {
                mSsid.setText("");
                mEditWifiConfigHelper.setIsSsidValid(false);
            }
        } else {
            mSsid.setText(mWifiManager.getCurrentSsid());
            if (mCamera.getModel() <= 11) {
                mEditWifiConfigHelper.setIsPasswordValid(true);
            } else {
                mPassword.setHint(getActivity().getString(R.string.wifi_config_camera_password));
                mEditWifiConfigHelper.setIsPasswordValid(false);
            }
        }

        // Runs after the branches above so the onboarding label and hint replace theirs.
        if (mIsInOnboardingFlow) {
            mBtnApply.setText(R.string.continue_label);
            mPassword.setHint(R.string.wifi_config_camera_password);
        }

        // After recreation with a saved SSID, monitoring restarts here. onStart does not register
        // it again because mMonitorPausedOnStop is false on a new instance.
        if (!TextUtils.isEmpty(mMonitoringSsid)) {
            mReconnectHelper = createReconnectHelper(mMonitoringSsid);
            mReconnectHelper.registerNetworkMonitor(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mMonitorPausedOnStop && mReconnectHelper != null) {
            mReconnectHelper.registerNetworkMonitor(getActivity());
        }
        mMonitorPausedOnStop = false;
        // Records a different screen name for forced and elective edits.
        SmartyApp.getTracker().trackView(mIsForced ? "Password Change" : "Camera Settings - Wi-Fi Settings");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mKeyboardShowOnResume) {
            showSoftKeyboard();
            mKeyboardShowOnResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Records whether the keyboard was open before hiding it, so onResume can restore it.
        mKeyboardShowOnResume = mKeyboardShowing;

        hideSoftKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_ISMONITORING_SSID, mMonitoringSsid);
        outState.putBoolean(STATE_APPLY_ENABLED, mBtnApply.isEnabled());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Monitoring runs only while the fragment is started. It is unregistered here and
        // registered again in onStart, with the flag recording the pause.
        if (mReconnectHelper != null) {
            mReconnectHelper.unregisterNetworkMonitor(getActivity());
            mMonitorPausedOnStop = true;
        }
    }

    private void showSoftKeyboard() {
        // Does nothing when the field is not inflated yet or the keyboard already shows. The flag
        // is set only inside the posted runnable, so two calls made before it runs both post a
        // request.
        if (mSsid != null && !mKeyboardShowing) {

            // Request the keyboard from the view's message queue
            mSsid.post(new Runnable() {
                @Override
                public void run() {
                    mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.showSoftInput(mSsid, InputMethodManager.SHOW_FORCED);

                    mKeyboardShowing = true;
                }
            });
        }
    }

    private void hideSoftKeyboard() {
        // Relies on the manager fetched in the show runnable; mKeyboardShowing being true means
        // that runnable has run.
        if (mSsid != null && mKeyboardShowing) {
            mInputMethodManager.hideSoftInputFromWindow(mSsid.getWindowToken(), 0);

            mKeyboardShowing = false;
        }
    }

    /**
     * Listener can also be the parent activity. Without being set, changes to the config will have
     * no callbacks made back.
     */
    public void setWifiConfigListener(WifiConfigListener wifiConfigListener) {
        mChangeListener = wifiConfigListener;
    }

    /**
     * Disables Apply so the same change cannot be submitted twice, and closes the keyboard.
     */
    private void onApplyComplete() {
        mBtnApply.setEnabled(false);
        hideSoftKeyboard();
        SmartyApp.getTracker().trackView("Camera Settings - Wi-Fi Settings Applying");
    }

    /**
     * Sends the new credentials to the camera, then moves the phone's network config and the
     * stored camera record from previousSsid to ssid.
     */
    private void handleConfigEdit(final String ssid, final String previousSsid, final String password) {
        // Runs inside the command's execute. The order matters: the camera gets the new
        // credentials first, and the phone's saved network and the stored camera record move to
        // the new SSID only after a Wi-Fi module reset succeeds.
        final GoProCamera.CameraOperation wifiConfigOp = new GoProCamera.CameraOperation() {
            private final int MAX_RETRIES = 3;
            @Override
            public boolean execute() {
                boolean rtnVal = false;
                if (mCamera.remoteSetWifiConfig(ssid, password)) {
                    AnalyticsDispatcher.getInstance().dispatch("camera-credentials-change-success");
                    // Evaluates as (model is not 2, 3, 4 or 10) || power-off succeeds. For
                    // example, model 12 goes straight to the reset loop, while model 3 reaches it
                    // only if remoteSetCameraPower(false) returns true; otherwise the result stays
                    // false.
                    if (mCamera.getModel() != 3 && mCamera.getModel() != 2 && mCamera.getModel() != 4 && mCamera.getModel() != 10 || mCamera.remoteSetCameraPower(false)) {
                        // Up to three reset attempts with growing pauses: 500 ms after the first
                        // failure, 1000 ms after the second, none after the third, so at most 1500
                        // ms of sleeping.
                        for (int i = 1; i <= MAX_RETRIES; ++i) {
                            if (mCamera.remoteResetWifiModule()) {
                                mWifiManager.removeNetworkConfig(previousSsid);
                                mWifiManager.addNetworkConfig(password, ssid);
                                mWifiManager.persistConfigChanges();
                                CameraGateway cameraGateway = new CameraGateway();
                                cameraGateway.deleteCamera(mAppContext, previousSsid);
                                cameraGateway.insertOrUpdate(mAppContext, ssid);
                                rtnVal = true;
                                break;
                            }
                            if (i != MAX_RETRIES) {
                                SystemClock.sleep(500 * i);
                            }
                        }
                    }
                } else {
                    AnalyticsDispatcher.getInstance().dispatch("camera-credentials-change-fail");
                }
                return rtnVal;
            }
        };
        // Called before the command is queued, with the password that will actually be sent, which
        // may be the existing token.
        mChangeListener.onWifiConfigChanging(ssid, password);
        mCamera.sendCommand(new GoProCamera.OperationResponse() {
            @Override
            public boolean execute() {
                return wifiConfigOp.execute();
            }

            @Override
            public void onSuccess() {
                // Mark this ssid as a target for reconnect monitoring.
                mMonitoringSsid = ssid;
                mChangeListener.onWifiConfigChanged(true);
                // The fragment may have lost its activity while the command ran.
                // createReconnectHelper needs one, so in that case no monitor is created.
                if (getActivity() != null) {
                    mReconnectHelper = createReconnectHelper(ssid);
                    mReconnectHelper.registerNetworkMonitor(getActivity());
                }
            }

            @Override
            public void onFail() {
                mChangeListener.onWifiConfigChanged(false);

            }
        }, handler);
    }

    /**
     * Sets the message text, then asks the helper to reveal the error area.
     */
    private void showError(int errorStringId) {
        mErrorMsgTv.setText(errorStringId);
        mEditWifiConfigHelper.showError();
    }

    /**
     * @param ssid Connect to and monitor this SSID.
     * @return Connection monitor.
     */
    private WifiReconnectHelper createReconnectHelper(String ssid) {
        // Watches the phone reconnect to ssid for up to TIMEOUT_RECONNECT ms. Only onConnect
        // reports back: it logs OK or Fail and forwards the result to the listener.
        return new WifiReconnectHelper(
                getActivity(),
                ssid,
                new WifiReconnectHelper.ConnectionListener() {

                    @Override
                    public void onConnect(boolean success, String ssid) {
                        String result = (success ? "OK" : "Fail");
                        SmartyApp.getTracker().trackEvent("Network", "Reconnect", result, 0);
                        mChangeListener.onReconnectResult(success, ssid);
                    }

                    @Override
                    public void onAuthFailure(String ssid) {
                        // onConnect callback will handle.
                    }

                    @Override
                    public void startConnecting(String ssid) {
                        // onConnect callback will handle.
                    }
                },
                TIMEOUT_RECONNECT
                );
    }
}
