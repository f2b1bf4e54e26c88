/*
 * Builds a configurable alert dialog. The newInstance overloads fill in defaults, then store the
 * title, message, button visibility and button labels in the fragment's arguments Bundle.
 * onCreateDialog reads these back and builds an AlertDialog on the activity saved in onAttach. The
 * click listeners live in fields instead, and are read only when the dialog is built.
 */
package com.torterex.smarty.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torterex.smarty.SmartyApp;

/**
 * An alert dialog with a title, a block of text and optional ok/cancel
 * buttons whose text is configurable.
 */
public class TextBlockAlertFragment extends SmartyDialogFragmentBase {
    /**
     * Keys into the arguments Bundle. The writes in the six-argument newInstance and the reads in
     * onCreateDialog must use the same key for each value.
     */
    public static final String ARGS_CANCEL_TEXT = "args_cancel_text";
    public static final String ARGS_OK_TEXT = "args_ok_text";
    public static final String ARGS_SHOW_CANCEL = "args_show_cancel";
    public static final String ARGS_CONTENT = "args_content";
    public static final String ARGS_TITLE = "args_title";
    public static final String ARGS_SHOW_OK = "args_show_ok";

    private Activity mActivity;
    private DialogInterface.OnClickListener mOnCancelClick;

    public static TextBlockAlertFragment newInstance(final String title, final String content) {
        // The two-argument form shows only the OK button: showCancel is false here, and the next
        // overload always passes showOk as true.
        return newInstance(title, content, false);
    }

    public static TextBlockAlertFragment newInstance(final String title, final String content, final boolean showCancel) {
        return newInstance(title, content, true, showCancel);
    }

    public static TextBlockAlertFragment newInstance(final String title, final String content, final boolean showOk, 
            final boolean showCancel) {
        // The default labels are the platform's localized OK and Cancel strings, fetched through
        // the application instance so that no activity is needed when the fragment is constructed.
        return newInstance(title, content, showOk, showCancel, SmartyApp.getInstance().getString(android.R.string.ok), 
                SmartyApp.getInstance().getString(android.R.string.cancel));
    }

    public static TextBlockAlertFragment newInstance(final String title, final String content, final boolean showOk, 
                                                     final boolean showCancel, final String okButtonText, final String cancelButtonText) {
        final TextBlockAlertFragment result = new TextBlockAlertFragment();
        final Bundle args = new Bundle();
        args.putString(ARGS_CONTENT, content);
        args.putString(ARGS_TITLE, title);
        args.putBoolean(ARGS_SHOW_OK, showOk);
        args.putBoolean(ARGS_SHOW_CANCEL, showCancel);
        args.putString(ARGS_OK_TEXT, okButtonText);
        args.putString(ARGS_CANCEL_TEXT, cancelButtonText);
        // Keeping the values in arguments rather than in fields lets them come back when the
        // framework recreates the fragment, because arguments are restored along with it.
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept because onCreateDialog runs after attachment and uses this activity as the
        // builder's context.
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString(ARGS_TITLE);
        final String message = getArguments().getString(ARGS_CONTENT);
        final boolean showCancel = getArguments().getBoolean(ARGS_SHOW_CANCEL);
        // A key missing from the Bundle reads as false, which hides that button.
        final boolean showOk = getArguments().getBoolean(ARGS_SHOW_OK);
        final String okButtonText = getArguments().getString(ARGS_OK_TEXT);
        final String cancelButtonText = getArguments().getString(ARGS_CANCEL_TEXT);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity)
            .setTitle(title)
            .setMessage(message);
        
        if (showOk) {
            dialogBuilder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no OK listener set, the button only dismisses the dialog. Otherwise the
                    // listener is called with the same dialog and button id in place of the
                    // dismiss.
                    if (mOnOkClick == null) {
                        dialog.dismiss();
                    } else {
                        mOnOkClick.onClick(dialog, which);
                    }
                }
            });
        }
        
        if (showCancel) {
            // The field is read when the dialog is built, so setOnCancelClick must be called
            // before onCreateDialog runs. A null listener still gives a button that closes the
            // dialog.
            dialogBuilder.setNegativeButton(cancelButtonText, mOnCancelClick);
        }
        return dialogBuilder.create();
    }

    public void setOnCancelClick(DialogInterface.OnClickListener onCancelClick) {
        mOnCancelClick = onCancelClick;
    }
}
