/*
 * Builds the Wi-Fi pairing step for a camera given by name, IP address and GUID. The pairNormally
 * flag chooses between the normal pairing fragment and the one that checks pairing mode, and the
 * factory records which flow key the chosen fragment reports.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.camera.CheckWifiInPairingModeFragment;
import com.torterex.smarty.activity.fragment.onboarding.camera.PairWifiFragment;
import com.torterex.smarty.activity.fragment.onboarding.camera.PairWifiFragmentBase;

public class PairWifiFactory extends FlowFactory {
    /**
     * Set by the two-argument createDialogFragment before getDialogFragment reads it. The
     * inherited one-argument version reuses the last value, which is false before any call.
     */
    private boolean mPairNormally;

    private FlowKey mFlowKey;

    public DialogFragment createDialogFragment(Bundle extras, boolean pairNormally) {
        mPairNormally = pairNormally;
        // The flag has to be stored before this call, because the base class calls
        // getDialogFragment from inside it.
        return super.createDialogFragment(extras);
    }

    @Override
    public DialogFragment getDialogFragment(Bundle extras) {
        String cameraName = extras.getString(FlowBundleKeys.NAME);
        String cameraIpAddress = extras.getString(FlowBundleKeys.IP_ADDRESS);
        String cameraGuid = extras.getString(FlowBundleKeys.GUID);

        PairWifiFragmentBase pairWifiFrag = null;

        if (mPairNormally) {
            pairWifiFrag = PairWifiFragment.newInstance(cameraName, cameraIpAddress, cameraGuid);
        } else {
            pairWifiFrag = CheckWifiInPairingModeFragment.newInstance(cameraName, cameraIpAddress, cameraGuid);
        }

        // The key recorded here is what getFlowKey returns, so it is null until the first fragment
        // has been built.
        mFlowKey = pairWifiFrag.getFlowKey();
        return pairWifiFrag;

    }

    public FlowKey getFlowKey() {
        return mFlowKey;
    }
}
