/*
 * Shows a camera-onboarding error alert whose text, buttons and follow-up step all come from the
 * arguments set by newInstance. Pressing OK reads the stored FlowKey and extras back out of the
 * arguments and passes them to whatever IFlow was attached through setFlowCallbacks. Until a flow
 * is attached, a no-op flow takes the call. When the cancel flag is set, the cancel button only
 * dismisses the dialog.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torterex.smarty.activity.fragment.TextBlockAlertFragment;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.flow.IFlow;
import com.torterex.smarty.activity.fragment.flow.IFlowStage;

public class ErrorAlertFragment extends TextBlockAlertFragment implements IFlowStage {

    private static final String KEY_FLOW_KEY = "keyFlowKey";
    private static final String KEY_EXTRAS = "keyExtras";

    /**
     * No-op IFlow used whenever no real flow is attached, so an OK press before setFlowCallbacks,
     * or after it is given null, does nothing instead of throwing.
     */
    private IFlow mNullFlowCallbacks = new IFlow() {
        @Override
        public void gotoNext(FlowKey flowKey, Bundle extras) {
        }
    };
    // Set null flow callbacks.
    private IFlow mFlowCallbacks = mNullFlowCallbacks;

    public static ErrorAlertFragment newInstance(String title, String content, boolean showOk, boolean showCancel,
            String okButtonText, String cancelButtonText, FlowKey flowKey, Bundle extras) {
        ErrorAlertFragment frag = new ErrorAlertFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_CONTENT, content);
        args.putString(ARGS_TITLE, title);
        args.putBoolean(ARGS_SHOW_OK, showOk);
        args.putBoolean(ARGS_SHOW_CANCEL, showCancel);
        args.putString(ARGS_OK_TEXT, okButtonText);
        args.putString(ARGS_CANCEL_TEXT, cancelButtonText);
        args.putSerializable(KEY_FLOW_KEY, flowKey);
        args.putBundle(KEY_EXTRAS, extras);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void setFlowCallbacks(IFlow flowCallbacks) {
        // A null argument falls back to the no-op flow, so mFlowCallbacks is never null.
        mFlowCallbacks = (flowCallbacks == null ? mNullFlowCallbacks : flowCallbacks);
    }

    @Override
    public int getTitleId() {
        return 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A touch outside the dialog does not close it, so the user has to pick a button.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If continue is selected, notify activity to proceed.
        setOnOkClick(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Notify activity to proceed.
                FlowKey key = (FlowKey) getArguments().getSerializable(KEY_FLOW_KEY);
                // The key and extras come from the arguments written in newInstance. They are read
                // at click time, not cached in onCreate.
                mFlowCallbacks.gotoNext(key, getArguments().getBundle(KEY_EXTRAS));
            }
        });

        // Add cancel behavior.
        boolean showCancel = getArguments().getBoolean("args_show_cancel");
        // The flag is read under a literal key, and a missing key reads as false, so no cancel
        // listener is installed in that case.
        if (showCancel) {
            setOnCancelClick(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismiss for now.
                            dismiss();
                        }
                    });
        }

    }

}
