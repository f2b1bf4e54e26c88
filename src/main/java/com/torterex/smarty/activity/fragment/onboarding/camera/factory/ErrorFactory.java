/*
 * Turns dialog settings carried in the extras into an ErrorAlertFragment. It removes each setting
 * it consumes, so the bundle handed on to the fragment holds only the caller's other entries.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.camera.ErrorAlertFragment;

public class ErrorFactory extends FlowFactory {

    @Override
    public DialogFragment getDialogFragment(Bundle extras) {
        String title = extras.getString(FlowBundleKeys.TITLE);
        // Removing the keys changes the caller's bundle itself, so a second call with the same
        // bundle would find them gone.
        extras.remove(FlowBundleKeys.TITLE);

        String message = extras.getString(FlowBundleKeys.MESSAGE);
        extras.remove(FlowBundleKeys.MESSAGE);

        String okButtonText = extras.getString(FlowBundleKeys.OK_BUTTON_TEXT);
        extras.remove(FlowBundleKeys.OK_BUTTON_TEXT);

        boolean showCancel = extras.getBoolean(FlowBundleKeys.SHOW_CANCEL);
        extras.remove(FlowBundleKeys.SHOW_CANCEL);

        String cancelText = extras.getString(FlowBundleKeys.CANCEL_BUTTON_TEXT);
        // The platform's "Cancel" text is used only when a cancel button is wanted and no text was
        // given. CANCEL_BUTTON_TEXT is never removed, so it stays in the extras that are passed
        // on.
        if (TextUtils.isEmpty(cancelText) && showCancel) {
            cancelText = mContext.getString(android.R.string.cancel);
        }

        // A missing FLOW_KEY gives a null key for the fragment.
        FlowKey flowKey = (FlowKey)extras.getSerializable(FlowBundleKeys.FLOW_KEY);
        extras.remove(FlowBundleKeys.FLOW_KEY);

        return ErrorAlertFragment.newInstance(title, message, true, showCancel, okButtonText, cancelText, flowKey, extras);
    }
}
