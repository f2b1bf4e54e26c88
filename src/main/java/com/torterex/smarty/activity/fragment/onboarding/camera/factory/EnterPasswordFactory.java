/*
 * Builds a new password-entry dialog each time, for the SSID given in the extras.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.onboarding.camera.CameraEnterPasswordFragment;

public class EnterPasswordFactory extends FlowFactory{

    @Override
    public DialogFragment getDialogFragment(Bundle extras) {
        // A missing SSID extra gives null, and that null is passed straight on.
        String ssid = extras.getString(FlowBundleKeys.SSID);
        return CameraEnterPasswordFragment.newInstance(ssid);
    }
}
