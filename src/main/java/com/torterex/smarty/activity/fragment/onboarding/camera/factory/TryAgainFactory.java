/*
 * Builds a "please try again" dialog from a message resource id and passes the rest of the extras
 * on to it.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.onboarding.camera.PleaseTryAgainFragment;

public class TryAgainFactory extends FlowFactory {

    @Override
    public DialogFragment getDialogFragment(Bundle extras) {
        int messageId = extras.getInt(FlowBundleKeys.MESSAGE_ID);
        // The id is removed so that the bundle passed on holds only the other entries. This also
        // changes the caller's bundle, and a missing id reads as 0.
        extras.remove(FlowBundleKeys.MESSAGE_ID);
        return PleaseTryAgainFragment.newInstance(messageId, extras);
    }

}
