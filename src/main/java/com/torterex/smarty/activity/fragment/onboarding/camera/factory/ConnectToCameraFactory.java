/*
 * Supplies the connect-to-camera dialog for the flow, reusing the fragment already registered
 * under the CONNECT_TO_CAMERA key name if one exists.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.camera.ConnectToCameraFragment;

public class ConnectToCameraFactory extends FlowFactory {
    @Override
    public DialogFragment getDialogFragment(Bundle extras) {

        DialogFragment frag = null;
        String tag = FlowKey.CONNECT_TO_CAMERA.getName();
        // The SSID and password extras are read only when no fragment with this tag exists; a
        // reused fragment keeps the credentials it was created with.
        frag = (DialogFragment) mFragmentManager.findFragmentByTag(tag);
        if (frag == null) {
            String ssid = extras.getString(FlowBundleKeys.SSID);
            String password = extras.getString(FlowBundleKeys.PASSWORD);
            frag = ConnectToCameraFragment.newInstance(ssid, password);
        }

        return frag;
    }
}
