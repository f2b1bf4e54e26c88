/*
 * Creates a SupportWebsiteFragment from the title and message resource ids carried in the extras.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.onboarding.camera.SupportWebsiteFragment;

public class SupportWebsiteFactory extends FlowFactory {
    @Override
    public DialogFragment getDialogFragment(Bundle extras) {
        // A missing id extra reads as 0, and that 0 reaches the dialog builder as the resource id.
        int titleId = extras.getInt(FlowBundleKeys.TITLE_ID);
        int messageId = extras.getInt(FlowBundleKeys.MESSAGE_ID);
        return SupportWebsiteFragment.newInstance(titleId, messageId);
    }
}
