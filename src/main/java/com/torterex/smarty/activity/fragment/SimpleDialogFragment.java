package com.torterex.smarty.activity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An alert with an optional title and message and a single OK button, whose click goes to the
 * listener given to setOnOkClick.
 */
public class SimpleDialogFragment extends SmartyDialogFragmentBase {
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_MESSAGE = "arg_message";
    private static final String ARG_OK_TEXT = "arg_ok_text";

    /**
     * The message may be null, which leaves the dialog with its title alone.
     */
    public static SimpleDialogFragment newInstance(String title, String message, String okText) {
        SimpleDialogFragment result = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_OK_TEXT, okText);
        result.setArguments(args);
        return result;
    }

    public static SimpleDialogFragment newInstance(String message, String okText) {
        return newInstance(null, message, okText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_OK_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at click time, so a listener set again after recreation is used.
                        if (mOnOkClick != null) {
                            mOnOkClick.onClick(dialog, which);
                        }
                    }
                })
                .create();
    }
}
