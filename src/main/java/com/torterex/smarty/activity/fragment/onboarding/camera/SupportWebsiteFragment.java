/*
 * Shows an alert dialog whose title and message are string resource ids supplied through
 * newInstance and kept in the fragment's arguments. The negative button moves the flow on to the
 * support website stage through gotoNext, and the positive button only closes the dialog.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.onboarding.OnboardingFragmentBase;

public class SupportWebsiteFragment extends OnboardingFragmentBase {

    private static String KEY_TITLE_ID = "keyTitleId";
    private static String KEY_MSG_ID = "keyMsgId";

    /**
     * The ids go into the arguments bundle rather than fields so that onCreateDialog can read them
     * back after Android recreates the fragment.
     */
    public static SupportWebsiteFragment newInstance(int titleId, int msgId) {
        final SupportWebsiteFragment frag = new SupportWebsiteFragment();
        final Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleId);
        args.putInt(KEY_MSG_ID, msgId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public int getTitleId() {
        // The dialog takes its title from the argument id in onCreateDialog, so this method gives
        // no title resource.
        return 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int titleId = args.getInt(KEY_TITLE_ID);
        int messageId = args.getInt(KEY_MSG_ID);
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setMessage(messageId)
                .setNegativeButton(R.string.support_website, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No extras are passed on, so the support website stage gets only its flow
                        // key.
                        gotoNext(FlowKey.SUPPORT_WEBSITE, null);
                    }
                })
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing changes no flow state, which leaves the user on the step that
                        // opened this dialog so they can retry.
                        dismiss();
                    }
                }).create();
    }
}
