/*
 * Asks for a camera's Wi-Fi PIN in an alert dialog and hands it to the pairing logic in the base
 * class, then reports pairing analytics. The dialog's Pair button is rewired after the dialog is
 * shown, so an empty PIN leaves the dialog open. A non-empty PIN is sent to pair() with the name,
 * IP address and GUID from the arguments. The soft keyboard is shown and hidden around those
 * actions and across pause and resume, tracked by a flag. When the base class reports a result,
 * the override of gotoNextAndUnregister first maps it to a success or failure analytics event.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.flow.FlowBundleValues;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;

public class PairWifiFragment extends PairWifiFragmentBase {

    private static final String TAG = PairWifiFragment.class.getSimpleName();

    private TextView mPinEt;
    /**
     * True only from the moment the posted show request runs until the next hide. Both keyboard
     * helpers use it to skip redundant show and hide calls.
     */
    private boolean mKeyboardShowing;
    /**
     * Records at pause time whether the keyboard was up, so onResume can bring it back once and
     * then clear the flag.
     */
    private boolean mKeyboardShowOnResume;

    /**
     * Assigned inside the posted show runnable, not at construction.
     */
    private InputMethodManager mInputMethodManager;

    public PairWifiFragment() {
        super();
    }

    public static PairWifiFragment newInstance(String name, String ipAddress, String guid) {
        PairWifiFragment frag = new PairWifiFragment();
        Bundle args = new Bundle();
        args.putString(KEY_NAME, name);
        args.putString(KEY_IP_ADDRESS, ipAddress);
        args.putString(KEY_GUID, guid);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.include_enter_wifi_pin, null, false);
        mPinEt = (TextView) content.findViewById(R.id.et_pin);

        // Focus goes to the PIN field first so the keyboard opened next attaches to it.
        mPinEt.requestFocus();
        showSoftKeyboard();

        // Build alert.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.enter_pin))
                .setView(content)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClickNegativeButton();
                    }
                }).setPositiveButton(R.string.pair_label, new DialogInterface.OnClickListener() {
                    // Don't set OnClickListener in builder.  See below.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Create alert.
        final AlertDialog alertDialog = builder.create();
        // Override Positive button to prevent closing if PIN wasn't entered.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button only exists once the dialog is shown. Replacing its View listener
                // here skips AlertDialog's automatic dismiss, which the empty builder listener
                // above would otherwise trigger. A press with no PIN therefore does nothing and
                // keeps the dialog open.
                Button pairButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                pairButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickPositiveButton();
                    }
                });
            }
        });
        // Set outside cancel.
        alertDialog.setCanceledOnTouchOutside(false);
        // The Back key can still cancel the dialog, because only outside touches are disabled.
        return alertDialog;
    }

    private void onClickNegativeButton() {
        hideSoftKeyboard();
        dismiss();
    }

    /**
     * An empty PIN is ignored silently and the dialog stays up. Any non-empty text, even a single
     * character, starts pairing.
     */
    private void onClickPositiveButton() {
        // Don't do anything unless PIN has some characters.
        if (!TextUtils.isEmpty(mPinEt.getText())) {
            // Hide keyboard.
            hideSoftKeyboard();

            // Name, IP address and GUID come from newInstance's arguments. The last argument true
            // makes the base class send the device MAC address as the digest storage key.
            Bundle args = getArguments();
            String name = args.getString(KEY_NAME);
            // Send request.
            pair(name, args.getString(KEY_IP_ADDRESS), args.getString(KEY_GUID), mPinEt.getText().toString(), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is re-shown only if it was visible when the fragment paused.
        if (mKeyboardShowOnResume) {
            showSoftKeyboard();
            mKeyboardShowOnResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save whether keyboard showing to reshow onResume.
        mKeyboardShowOnResume = mKeyboardShowing;
        // The flag is copied before hiding, because hiding resets mKeyboardShowing to false.
        hideSoftKeyboard();
    }

    private void showSoftKeyboard() {
        // mKeyboardShowing becomes true only when the posted runnable runs. A call made before
        // mPinEt exists does nothing.
        if ((mPinEt != null) && (!mKeyboardShowing)) {
            // Post to the view's queue so the keyboard is shown after layout.
            mPinEt.post(new Runnable() {
                @Override
                public void run() {
                    mInputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.showSoftInput(mPinEt, InputMethodManager.SHOW_FORCED);
                    mKeyboardShowing = true;
                }
            });
        }
    }

    private void hideSoftKeyboard() {
        // mInputMethodManager is non-null here, because mKeyboardShowing is only set to true after
        // the show runnable has assigned it.
        if ((mPinEt != null) && (mKeyboardShowing)) {
            mInputMethodManager.hideSoftInputFromWindow(mPinEt.getWindowToken(), 0);
            mKeyboardShowing = false;
        }
    }

    @Override
    public int getTitleId() {
        return R.string.pair_camera;
    }

    @Override
    public FlowKey getFlowKey() {
        return FlowKey.WIFI_PAIR_CAMERA;
    }

    @Override
    protected void gotoNextAndUnregister(Bundle extras, FlowBundleValues flowBundleValue) {
        // Each result value is turned into one analytics event before the shared navigation runs.
        // For example, INCORRECT_PIN sends camera-paired-failed with the incorrect-pin message.
        switch (flowBundleValue) {
        case HAS_CUSTOM_PASSWORD:
        case HAS_DEFAULT_PASSWORD:
            AnalyticsDispatcher.getInstance().dispatch("camera-paired-successful");
            break;
        case INCORRECT_PIN:
            dispatchCameraPairedFailed("An incorrect pin was used when trying to pair with the camera.");
            break;
        case NOT_IN_PAIRING_MODE:
            dispatchCameraPairedFailed("The camera isn't in pairing mode.");
            break;
        case UNABLE_TO_TURN_ON_CAMERA_FOR_PAIRING:
            dispatchCameraPairedFailed("The camera is in suspend mode. Unable to turn on camera for pairing.");
            break;
        default:
            // UNABLE_TO_PAIR, and any other value not listed above, ends up here with the generic
            // failure message.
            dispatchCameraPairedFailed("Unable to pair with camera.");
            break;
        }
        // The base class stores the result value in extras, moves to the next stage and
        // unregisters the result receiver.
        super.gotoNextAndUnregister(extras, flowBundleValue);
    }

    private void dispatchCameraPairedFailed(String value) {
        // The failure reason string is wrapped into the event's parameter map by the Analytics
        // helper.
        AnalyticsDispatcher.getInstance().dispatch("camera-paired-failed",
                Analytics.GTM.CameraSetup.getCameraPairedFailedMap(value));
    }
}
