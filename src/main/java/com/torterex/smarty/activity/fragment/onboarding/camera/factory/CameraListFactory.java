/*
 * Supplies the camera list dialog for the flow. It reuses a fragment already registered in the
 * fragment manager under the CAMERA_LIST key name, and builds a new one from the scanned device
 * list in the extras only when none exists.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.camera.CameraListFragment;
import com.torterex.smarty.activity.fragment.onboarding.camera.model.CameraScanResult;

import java.util.ArrayList;

public class CameraListFactory extends FlowFactory {
    @SuppressWarnings("unchecked")
    @Override
    public DialogFragment getDialogFragment(Bundle extras) {
        // The lookup needs mFragmentManager, so init must have been called first.
        CameraListFragment frag = (CameraListFragment)mFragmentManager.findFragmentByTag(FlowKey.CAMERA_LIST.getName());
        if (frag == null) {
            final ArrayList<CameraScanResult> devices = (ArrayList<CameraScanResult>) extras.getSerializable(FlowBundleKeys.DEVICE_LIST);
            frag = CameraListFragment.newInstance(devices);
        } else {
            // When an existing fragment is found, the DEVICE_LIST extra is not read and the
            // fragment refreshes itself.
            frag.refresh();
        }
        return frag;
    }
}
