/*
 * Drives an edit of a camera's WiFi name and password: text filters and watchers check the input,
 * a progress dialog covers the change, and once the reconnect result arrives the camera is reset
 * and re-initialised. setupValidation must run before any validation or error method, or they
 * throw IllegalStateException. The transitioning and manual-mode flags are saved to a Bundle and
 * restored in the constructor, so onStart can bring the dialog back after recreation. For some
 * camera models the reset is deferred: the helper observes the camera, powers it on in
 * onDataChanged, then runs the stored command. Errors appear in a banner that slides in from above
 * and hides itself after a delay.
 */
package com.torterex.smarty.domain.applogic;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.contract.IModelObserver;

import java.util.EnumSet;

public class EditWifiConfigHelper implements IModelObserver<CameraFields> {
    /**
     * Milliseconds the error banner stays up after the latest showError call before it starts
     * sliding out.
     */
    private static final int DELAY = 3000;
    /**
     * Used both as the slide duration of the banner and as the delay before the reconnect command
     * resets the camera and dismisses the dialog.
     */
    private static final int ERROR_MESSAGE_ANIMATION_LENGTH = 500;
    /**
     * Cap applied by the LengthFilter from createFilter; MIN_LENGTH below is the shortest accepted
     * SSID or password in the watchers and isValidLength.
     */
    private static final int MAX_LENGTH = 31;
    private static final int MIN_LENGTH = 8;

    /**
     * Bundle keys written in onSaveInstanceState and read back in the constructor, so both sides
     * must keep using these constants.
     */
    private static final String STATE_WIFI_MANUAL = "state_manual";
    private static final String STATE_WIFI_TRANSITION = "state_transitioning";

    private GoProCamera mCamera;
    /**
     * Reconnect work held back until onDataChanged sees the camera attached but powered off.
     */
    private ReconnectResultCommand mCommand;
    private View mErrorContainer;
    private TextView mErrorMsgTv;
    /**
     * Last slide-out animator, kept so a new showError can cancel a banner that is still leaving.
     */
    private ObjectAnimator mHideAnimator;

    private boolean mIsManualMode;
    private boolean mIsPasswordChangeForced;

    /**
     * Written by the cancel listener, the reconnect result and the public setter, and read in
     * onStart and onSaveInstanceState.
     */
    private volatile boolean mIsWifiTransitioning = false;

    private SmartyProgressBar mPd;

    private String mSsid;

    private String mPassword;

    private ValidationMediator mValidator;

    private final Handler mHandler;

    private final int mWhatPass;

    private final int mWhatFail;

    private final Context mContext;

    /**
     * Loaded from resources; the password watcher rejects an exact match unless the debug flag is
     * set.
     */
    private String mDefaultPassword;

    /**
     * Restores both flags from saved state when there is one. The dialog's cancel listener clears
     * the transitioning flag before forwarding to onCancel, which may be null.
     */
    public EditWifiConfigHelper(final Context context, final DialogInterface.OnCancelListener onCancel,
            final Handler handler, final int whatpass, final int whatfail, final Bundle savedInstanceState) {

        mHandler = handler;
        mWhatPass = whatpass;
        mWhatFail = whatfail;
        mContext = context;

        if (savedInstanceState != null) {
            mIsWifiTransitioning = savedInstanceState.getBoolean(STATE_WIFI_TRANSITION, false);
            mIsManualMode = savedInstanceState.getBoolean(STATE_WIFI_MANUAL, false);
        }

        mPd = new SmartyProgressBar(context);
        mPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mIsWifiTransitioning = false;
                if (onCancel != null) {
                    onCancel.onCancel(dialog);
                }
            }
        });

        mDefaultPassword = context.getString(R.string.default_password);
    }

    /**
     * Creates a fresh mediator, so both validity states start again as UNCHECKED, and the apply
     * button keeps whatever listener it had until the first state is reported.
     */
    public void setupValidation(boolean isPasswordChangeForced, Button applyBtn,
            View.OnClickListener onErrorClickListener, View.OnClickListener onValidClickListener, GoProCamera camera,
            TextView errorMessageTv, View errorMessageContainer, boolean isInOnboardingFlow) {
        mIsPasswordChangeForced = isPasswordChangeForced;
        mCamera = camera;
        mErrorMsgTv = errorMessageTv;
        mErrorContainer = errorMessageContainer;
        mValidator = new ValidationMediator(applyBtn, errorMessageTv, onErrorClickListener, onValidClickListener,
                isInOnboardingFlow);
    }

    /**
     * Keeps the new credentials for getSsid and getPassword and sets the transitioning flag, which
     * makes onStart re-show the dialog until a reconnect result or a cancel clears it.
     */
    public void onWifiConfigChanging(String newSsid, String newPassword) {
        mIsWifiTransitioning = true;
        mSsid = newSsid;
        mPassword = newPassword;
        mPd.show();

    }

    /**
     * Null means cancelled, true passed, false failed. Only the null and false paths dismiss the
     * dialog; on success it stays up until onReconnectResult. The success event is tracked only
     * when a camera has been supplied.
     */
    public void onWifiConfigChanged(Boolean setWifiConfigResult) {
        if (setWifiConfigResult == null) {
            mPd.dismiss();
            Toast.makeText(this.mContext, this.mContext.getString(R.string.wifi_config_cancelled), Toast.LENGTH_SHORT)
                    .show();
        }
        else if (setWifiConfigResult) {
            Toast.makeText(this.mContext, this.mContext.getString(R.string.wifi_config_passed), Toast.LENGTH_SHORT)
                    .show();

            if (mCamera != null) {
                SmartyApp
                        .getTracker()
                        .trackEvent(
                                "Camera Settings - " + mCamera.getCameraVersion(), "Camera Info - Edit WiFi Configuration", "Succeeded", 0L);
            }
        }
        else {
            mPd.dismiss();
            Toast.makeText(this.mContext, this.mContext.getString(R.string.wifi_config_failed), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * A failed reconnect turns on manual mode, which stays on until onManualConnectionFinish. The
     * command built here waits ERROR_MESSAGE_ANIMATION_LENGTH, then resets and re-inits the given
     * camera with the pass and fail message codes on the shared handler, and finally closes the
     * dialog.
     */
    public void onReconnectResult(boolean reconnected, final String ssid, final GoProCamera camera) {
        mIsWifiTransitioning = false;

        if (reconnected) {
            mPd.onSuccess();
        }
        else {
            mIsManualMode = true;
            mPd.onFail();
        }

        ReconnectResultCommand reconnectCommand = new ReconnectResultCommand() {
            @Override
            public void execute() {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (camera != null) {
                            camera.reset();
                            camera.init(mWhatPass, mWhatFail, mHandler);
                        }

                        // dismiss can throw IllegalArgumentException once the dialog's window is
                        // gone, so that case is swallowed.
                        if (mPd.isShowing()) {
                            try {
                                mPd.dismiss();
                            }
                            catch (IllegalArgumentException e) {
                                // PD already detached
                            }
                        }
                    }

                }, ERROR_MESSAGE_ANIMATION_LENGTH);
            }
        };

        // The passed camera replaces the stored one, so onDataChanged and onStop act on this
        // instance.
        mCamera = camera;
        // These camera models must be powered back on before the reconnect command runs
        if (camera != null && (camera.getModel() == 3 || camera.getModel() == 2 || camera.getModel() == 4
                || camera.getModel() == 10)) {
            // Deferred path: the command is stored, the camera reset and this helper registered as
            // its observer, so the work runs from onDataChanged instead of right away.
            mCommand = reconnectCommand;
            mCamera.reset();
            mCamera.registerObserver(this);
        }
        else {
            reconnectCommand.execute();
        }

    }

    public void onManualConnectionFinish() {
        mIsManualMode = false;
    }

    /**
     * Re-shows the dialog when a change was still running, for example after the constructor
     * restored the flag.
     */
    public void onStart() {
        if (mIsWifiTransitioning) {
            mPd.show();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_WIFI_TRANSITION, mIsWifiTransitioning);
        outState.putBoolean(STATE_WIFI_MANUAL, mIsManualMode);
    }

    /**
     * Passing null removes every callback and message queued on the shared handler, including a
     * pending reconnect command and anything else other code posted there.
     */
    public void onStop() {
        if (mCamera != null) {
            mCamera.unregisterObserver(this);
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    public String getSsid() {
        return mSsid;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isWifiTransitioning() {
        return mIsWifiTransitioning;
    }

    public boolean isManualMode() {
        return mIsManualMode;
    }

    /**
     * Lets the owner set the flag directly, for example to suppress the dialog in onStart.
     */
    public void setIsWifiTransitioning(boolean isWifiTransitioning) {
        mIsWifiTransitioning = isWifiTransitioning;
    }

    /**
     * Acts only when the BacPac field changed while the camera is attached but off. It powers the
     * camera on and unregisters first, so a second change cannot run the command twice, then posts
     * the stored command to the handler. mCamera is set before registration in onReconnectResult,
     * so it is not null here.
     */
    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields) {
        if (changedFields.contains(CameraFields.BacPac) && mCamera.isCameraAttached() && !mCamera.isCameraOn()) {
            mCamera.remoteSetCameraPower(true);
            mCamera.unregisterObserver(this);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCommand != null) {
                        mCommand.execute();
                    }
                }
            });
        }
    }

    /**
     * Sets the text first so that a banner which slides in already shows the new message.
     */
    public void showError(int errorStringId) {
        checkValidationCalled();
        mErrorMsgTv.setText(errorStringId);
        this.showError();
    }

    public void showError() {
        // Slides in only from INVISIBLE. An already visible banner keeps its place and just gets
        // its hide timer pushed back below. A banner that is sliding out is stopped, and so hidden.
        if (mHideAnimator != null && mHideAnimator.isRunning()) {
            mHideAnimator.cancel();
        }
        // The slide-in is posted to the view so that getHeight is read after layout. It moves the
        // banner from minus its height, just above its place, down to y 0, and makes it VISIBLE
        // when the animation starts.
        if (mErrorContainer.getVisibility() == View.INVISIBLE) {
            Runnable showError = new Runnable() {
                @Override
                public void run() {
                    final ObjectAnimator animatorOnScreen = ObjectAnimator.ofFloat(mErrorContainer, "y",
                            -mErrorContainer.getHeight(), 0).setDuration(ERROR_MESSAGE_ANIMATION_LENGTH);
                    animatorOnScreen.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            mErrorContainer.setVisibility(View.VISIBLE);
                        }
                    });
                    animatorOnScreen.start();
                }
            };
            mErrorContainer.post(showError);
        }
        // Runs on every call, so each error restarts the hide timer.
        this.hideError();
    }

    /**
     * A single hide runnable per banner view is kept in its tag, and the old posting is removed
     * before reposting. For example, errors at 0 ms and 2000 ms start the slide-out at 5000 ms,
     * and it ends at 5500 ms.
     */
    private void hideError() {
        Runnable hideRunnable;

        Object tag = mErrorContainer.getTag();

        if (tag != null) {
            // Conveniently, the runnable we create is tagged on the mErrorContainer view.
            // So if we are still waiting to hide, remove the current runnable and add
            // a new one
            hideRunnable = (Runnable) tag;
            mErrorContainer.removeCallbacks(hideRunnable);
        }
        else {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    final ObjectAnimator animatorOffScreen = ObjectAnimator.ofFloat(mErrorContainer, "y", 0,
                            -mErrorContainer.getHeight()).setDuration(ERROR_MESSAGE_ANIMATION_LENGTH);
                    animatorOffScreen.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Must end as INVISIBLE rather than GONE, because showError only
                            // slides the banner in again from INVISIBLE.
                            mErrorContainer.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    });
                    mHideAnimator = animatorOffScreen;
                    animatorOffScreen.start();
                }
            };
            mErrorContainer.setTag(hideRunnable);
        }

        mErrorContainer.postDelayed(hideRunnable, DELAY);
    }

    /**
     * Returns two filters that are applied in array order. The first removes every character other
     * than ASCII letters, digits, underscore, hyphen and @; pasting "ab#c" leaves "abc" and shows
     * errorId. The LengthFilter then caps the text at MAX_LENGTH.
     */
    public InputFilter[] createFilter(final int errorId) {
        checkValidationCalled();
        return new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                            int dend) {
                        String valueToScan = source.subSequence(start, end).toString();
                        String result = valueToScan.replaceAll("[^A-Za-z0-9_\\-@]", "");
                        CharSequence returnValue = null;
                        // Returning null keeps the typed text unchanged; a new value is returned
                        // only when something was stripped.
                        if (valueToScan.length() != result.length()) {
                            showError(errorId);
                            returnValue = result;
                        }
                        return returnValue;
                    }
                },

                new InputFilter.LengthFilter(MAX_LENGTH) };
    }

    /**
     * Counts trimmed length, so "  abcdefg  " with seven non-space characters fails; null or empty
     * input also fails.
     */
    public boolean isValidLength(CharSequence ssidOrPassword) {
        return !TextUtils.isEmpty(ssidOrPassword) && (TextUtils.getTrimmedLength(ssidOrPassword) >= MIN_LENGTH);
    }

    public TextWatcher getSsidWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValidationCalled();
                // Unlike isValidLength, this uses the raw length, so spaces count toward
                // MIN_LENGTH.
                boolean validLength = s.length() >= MIN_LENGTH;
                ValidityType validityType = (validLength) ? ValidityType.VALID : ValidityType.INVALID_SSID_TOO_SHORT;
                mValidator.setIsSsidValid(validityType);
            }
        };
    }

    public TextWatcher getPasswordWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValidationCalled();
                // Checks run in this order: the default password is rejected with an error banner
                // unless the debug flag is set. Then an empty password is accepted when the change
                // isn't forced and the camera's model number is at most 11. Otherwise the length
                // must reach MIN_LENGTH.
                boolean isDefaultPassword = TextUtils.equals(mDefaultPassword, s.toString());
                if (!SmartyApp.DEBUG_WIFI_CONFIG && isDefaultPassword) {
                    mValidator.setIsPasswordValid(ValidityType.INVALID_DEFAULT_PASSWORD_ENTERED);
                    showError(R.string.wifi_config_password_error);
                }
                else if (!mIsPasswordChangeForced && (s.length() == 0) && (mCamera != null)
                        && mCamera.getModel() <= 11) {
                    mValidator.setIsPasswordValid(ValidityType.VALID);
                }
                else {
                    boolean validLength = s.length() >= MIN_LENGTH;
                    ValidityType validityType = (validLength) ? ValidityType.VALID
                            : ValidityType.INVALID_PASSWORD_TOO_SHORT;
                    mValidator.setIsPasswordValid(validityType);
                }
            }
        };
    }

    /**
     * False maps to INVALID_DEFAULT_NO_REASON, so the analytics text reads "no reason" rather than
     * a specific cause.
     */
    public void setIsSsidValid(boolean valid) {
        checkValidationCalled();
        ValidityType validityType = (valid) ? ValidityType.VALID : ValidityType.INVALID_DEFAULT_NO_REASON;
        mValidator.setIsSsidValid(validityType);
    }

    public void setIsPasswordValid(boolean valid) {
        checkValidationCalled();
        ValidityType validityType = (valid) ? ValidityType.VALID : ValidityType.INVALID_DEFAULT_NO_REASON;
        mValidator.setIsPasswordValid(validityType);
    }

    private void checkValidationCalled() {
        if (mValidator == null) {
            throw new IllegalStateException("method setupValidation(...) must be called first.");
        }
    }

    /**
     * toString returns the lower-case label that the mediator joins into analytics text; UNCHECKED
     * is the state before any report.
     */
    private enum ValidityType {
        INVALID_SSID_TOO_SHORT("ssid too short"),

        INVALID_PASSWORD_TOO_SHORT("password too short"),

        INVALID_DEFAULT_PASSWORD_ENTERED("default password entered"),

        INVALID_INCORRECT_CHARACTERS_ENTERED("incorrect characters entered"),

        INVALID_DEFAULT_NO_REASON("no reason"),

        VALID("valid"),

        UNCHECKED("unchecked");

        private String mValue;

        private ValidityType(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * Keeps the latest SSID and password states and, on each report, picks the click listener of
     * the apply button.
     */
    private static class ValidationMediator {

        final Button mApplyBtn;
        final TextView mErrorText;
        final View.OnClickListener mOnErrorClickListener;
        final View.OnClickListener mOnValidClickListener;

        boolean mIsInOnboardingFlow;
        ValidityType mPasswordValidityType = ValidityType.UNCHECKED;

        ValidityType mSsidValidityType = ValidityType.UNCHECKED;

        public ValidationMediator(Button applyBtn, TextView errorsText, View.OnClickListener onErrors,
                View.OnClickListener onValidClickHandler, boolean isInOnboardingFlow) {
            mApplyBtn = applyBtn;
            mErrorText = errorsText;
            mOnErrorClickListener = onErrors;
            mOnValidClickListener = onValidClickHandler;
            mIsInOnboardingFlow = isInOnboardingFlow;
        }

        public void setIsPasswordValid(ValidityType validityType) {
            mPasswordValidityType = validityType;
            checkIsValid();
        }

        public void setIsSsidValid(ValidityType validityType) {
            mSsidValidityType = validityType;
            checkIsValid();
        }

        /**
         * The password must be VALID, while an SSID that was never reported does not block. On
         * failure the warning text and error listener are set, and in onboarding a pre-flight
         * failure is dispatched: a short SSID with a valid password gives "ssid too short", both
         * short gives "ssid too short, password too short", and a password never reported adds
         * "unchecked".
         */
        private void checkIsValid() {
            if (mPasswordValidityType == ValidityType.VALID
                    && ((mSsidValidityType == ValidityType.VALID) || (mSsidValidityType == ValidityType.UNCHECKED))) {
                mApplyBtn.setOnClickListener(mOnValidClickListener);
            }
            else {
                mErrorText.setText(R.string.wifi_config_length_warning);
                mApplyBtn.setOnClickListener(mOnErrorClickListener);
                if (mIsInOnboardingFlow) {
                    boolean ssidInvalid = mSsidValidityType != ValidityType.VALID
                            && mSsidValidityType != ValidityType.UNCHECKED;
                    StringBuilder builder = new StringBuilder();
                    if (ssidInvalid) {
                        builder.append(mSsidValidityType.toString());
                    }
                    if (mPasswordValidityType != ValidityType.VALID) {
                        if (ssidInvalid) {
                            builder.append(", ");
                        }
                        builder.append(mPasswordValidityType.toString());
                    }
                    AnalyticsDispatcher.getInstance().dispatch(Analytics.GTM.CameraSetup.EVENT_CAMERA_CREDENTIALS_CHANGE_FAIL,
                            Analytics.GTM.CameraSetup.getCameraCredentialsChangeFail(
                                    Analytics.GTM.CameraSetup.ErrorType.PREFLIGHT,
                                    builder.toString()));
                }
            }
        }
    }

    /**
     * One-method callback that carries the reconnect work from onReconnectResult to the moment it
     * runs.
     */
    private interface ReconnectResultCommand {
        public void execute();
    }

}
