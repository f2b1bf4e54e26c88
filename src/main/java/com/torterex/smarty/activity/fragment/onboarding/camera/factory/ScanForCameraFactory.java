/*
 * Supplies the scan-for-cameras dialog, reusing the fragment registered under the SCAN_FOR_CAMERAS
 * key name or else creating a new one.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.camera.ScanForCameraFragment;

public class ScanForCameraFactory extends FlowFactory{

    @Override
    public DialogFragment getDialogFragment(Bundle extras) {
        DialogFragment frag = null;
        String tag = FlowKey.SCAN_FOR_CAMERAS.getName();
        // The cast assumes any fragment registered under this tag is a ScanForCameraFragment; any
        // other type throws a ClassCastException.
        frag = (ScanForCameraFragment) mFragmentManager.findFragmentByTag(tag);
        if (frag == null) {
            frag = new ScanForCameraFragment();
        }

        return frag;
    }
}
