package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.camera.ErrorAlertFragment;

public class ErrorFactory extends FlowFactory {

    @Override
    public DialogFragment getDialogFragment(Bundle extras) {
        // Each consumed key is removed so the extras passed on to the alert hold only the
        // remaining values. keyCancelButtonText is not removed and stays among them.
        String title = extras.getString("keyTitle");
        extras.remove("keyTitle");

        String message = extras.getString("keyMessage");
        extras.remove("keyMessage");

        String okButtonText = extras.getString("keyOkButtonText");
        extras.remove("keyOkButtonText");

        boolean showCancel = extras.getBoolean("keyCancel");
        extras.remove("keyCancel");

        String cancelText = extras.getString("keyCancelButtonText");
        // Falls back to the platform "Cancel" label only when a cancel button is shown without its
        // own text.
        if (TextUtils.isEmpty(cancelText) && showCancel) {
            cancelText = mContext.getString(android.R.string.cancel);
        }

        FlowKey flowKey = (FlowKey)extras.getSerializable("keyFlowKey");
        extras.remove("keyFlowKey");

        return ErrorAlertFragment.newInstance(title, message, true, showCancel, okButtonText, cancelText, flowKey, extras);
    }
}
