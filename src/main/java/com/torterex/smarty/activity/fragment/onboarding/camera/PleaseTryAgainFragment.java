/*
 * Shows a "please try again" alert whose only button restarts a step of the onboarding flow. The
 * message resource id and an extras bundle come from the arguments set by newInstance. The extras
 * must be non-null and must contain the target FlowKey under FlowBundleKeys.FLOW_KEY, because that
 * key is read when the dialog is built. Pressing Try again dismisses the dialog and then passes
 * the same extras and key to gotoNext.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.OnboardingFragmentBase;

public class PleaseTryAgainFragment extends OnboardingFragmentBase {

    private static final String KEY_MESSAGE_ID = "keyMessageId";
    private static final String KEY_EXTRAS = "keyExtras";

    public static PleaseTryAgainFragment newInstance(int messageId, Bundle extras) {
        PleaseTryAgainFragment frag = new PleaseTryAgainFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_MESSAGE_ID, messageId);
        args.putBundle(KEY_EXTRAS, extras);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int messageId = args.getInt(KEY_MESSAGE_ID);
        final Bundle extras = args.getBundle(KEY_EXTRAS);
        // The key is read while the dialog is built, so a missing extras bundle fails here, before
        // any button can be pressed.
        final FlowKey flowKey = (FlowKey) extras.getSerializable(FlowBundleKeys.FLOW_KEY);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.please_try_again)
                .setMessage(messageId)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        // The whole extras bundle, including the FLOW_KEY entry, is passed on
                        // unchanged.
                        gotoNext(flowKey, extras);
                    }
                }).create();
    }

    @Override
    public int getTitleId() {
        return 0;
    }

}
