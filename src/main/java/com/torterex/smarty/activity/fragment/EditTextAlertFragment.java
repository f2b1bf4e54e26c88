/*
 * Shows an alert dialog holding one EditText whose title, starting text, length limit and optional
 * cancel button come from the arguments set by newInstance. OK sends the trimmed text to the
 * EditClickListener set through setOnEditOkClick, or just dismisses when none is set. Text typed
 * so far is kept in a field on onStop and put back on onStart.
 */
package com.torterex.smarty.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;

public class EditTextAlertFragment extends SmartyDialogFragmentBase {

    private static final String ARGS_CONTENT = "args_content";
    private static final String ARGS_TITLE = "args_title";
    private static final String ARGS_SHOW_CANCEL = "args_show_cancel";
    private static final String ARGS_MAX_LENGTH = "args_max_length";

    /**
     * Text captured in onStop; null until the dialog has stopped once.
     */
    private String mCurrentEditTextValue;
    private EditText mEditText;
    /**
     * Neither listener is kept in the arguments, so a recreated fragment has none until the
     * setters are called again.
     */
    private EditClickListener mOnEditOkClick;
    private DialogInterface.OnClickListener mOnCancelClick;

    public interface EditClickListener {
        void onOkClick(DialogInterface dialog, int which, String text);
    }

    public static EditTextAlertFragment newInstance(String title, String content) {
        // A max length of -1 adds no filter, since onCreateDialog applies one only when it is
        // above 0; no cancel button is shown.
        return newInstance(title, content, -1, false);
    }

    public static EditTextAlertFragment newInstance(String title, String content, int maxLength, boolean showCancel) {
        EditTextAlertFragment result = new EditTextAlertFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_CONTENT, content);
        args.putString(ARGS_TITLE, title);
        args.putBoolean(ARGS_SHOW_CANCEL, showCancel);
        args.putInt(ARGS_MAX_LENGTH, maxLength);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString(ARGS_TITLE);
        String content = getArguments().getString(ARGS_CONTENT);
        boolean showCancel = getArguments().getBoolean(ARGS_SHOW_CANCEL);

        // A new EditText is built each time the dialog is created.
        mEditText = new EditText(getActivity());
        // The ARGS_CONTENT value becomes the field's initial text, not a hint.
        if (!TextUtils.isEmpty(content)) {
            mEditText.setText(content);
        }

        int maxLength = getArguments().getInt(ARGS_MAX_LENGTH);
        // Example: maxLength 20 caps input at 20 characters; 0 or -1 leaves it unlimited.
        if (maxLength > 0) {
            mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(mEditText)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener field is read at click time, so one set after the
                                // dialog was built still applies.
                                if (mOnEditOkClick == null) {
                                    dialog.dismiss();
                                } else {
                                    // The text is trimmed, so "  Trip  " arrives as "Trip"; null
                                    // text arrives as the empty string.
                                    mOnEditOkClick.onOkClick(dialog, which, mEditText.getText() == null ? "" : mEditText.getText().toString().trim());
                                }
                            }
                        }
                );

        if (showCancel) {
            // mOnCancelClick is read here, so setOnCancelClick must come before the dialog is
            // created; with no listener the button still closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, mOnCancelClick);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Puts back the text from the last onStop over the starting content.
        if (mCurrentEditTextValue != null) {
            mEditText.setText(mCurrentEditTextValue);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mCurrentEditTextValue = mEditText.getText().toString();
    }

    public void setOnCancelClick(DialogInterface.OnClickListener onCancelClick) {
        mOnCancelClick = onCancelClick;
    }

    public void setOnEditOkClick(EditClickListener onOkClick) {
        mOnEditOkClick = onOkClick;
    }
}
