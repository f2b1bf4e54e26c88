/*
 * Shows a spinner progress dialog whose title and message come from the arguments set by
 * newInstance, optionally with a Cancel button. Cancelling, by that button or otherwise, reaches
 * onCancel, which passes the event on to the listener set through setOnCancelClick.
 */
package com.torterex.smarty.activity.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    private static final String ARGS_TITLE = "args_title";

    private static final String ARGS_CONTENT = "args_content";

    private static final String ARGS_SHOW_CANCEL = "args_show_cancel";

    /**
     * Held only in this field and not in the arguments, so it lasts only as long as this instance.
     */
    private DialogInterface.OnCancelListener mOnCancelClick;

    public static ProgressDialogFragment newInstance(String title, String content) {
        // Without a showCancel flag the dialog has no Cancel button.
        return newInstance(title, content, false);
    }

    public static ProgressDialogFragment newInstance(String title, String content, boolean showCancel) {
        ProgressDialogFragment result = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_CONTENT, content);
        args.putString(ARGS_TITLE, title);
        args.putBoolean(ARGS_SHOW_CANCEL, showCancel);
        result.setArguments(args);
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are read without a null check, so the fragment must be built through
        // newInstance.
        String title = getArguments().getString(ARGS_TITLE);
        String message = getArguments().getString(ARGS_CONTENT);
        boolean showCancel = getArguments().getBoolean(ARGS_SHOW_CANCEL);

        ProgressDialog result = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_DARK);
        result.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        result.setTitle(title);
        result.setMessage(message);
        if (showCancel) {
            result.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel rather than dismiss, so the DialogFragment's onCancel runs
                            // and the cancel listener is told.
                            dialog.cancel();
                        }
                    });
        }

        return result;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no listener set, cancelling just closes the dialog.
        if (mOnCancelClick != null) {
            mOnCancelClick.onCancel(dialog);
        }
    }

    public void setOnCancelClick(DialogInterface.OnCancelListener onCancelClick) {
        this.mOnCancelClick = onCancelClick;
    }
}
