/*
 * Shows a message in a cancelable overlay dialog, and finishes the host activity when the user
 * cancels it.
 */
package com.torterex.smarty.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torterex.smarty.R;

public class MessageOverlayDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "arg_msg";

    /**
     * The message goes into the fragment arguments, so onCreateDialog can read it again after the
     * fragment is recreated.
     */
    public static MessageOverlayDialog newInstance(String msg){
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, msg);
        MessageOverlayDialog result = new MessageOverlayDialog();
        result.setArguments(args);
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.MessageOverlay);

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.a_message_overlay, null, false);

        TextView msg = (TextView) contentView.findViewById(R.id.txt_msg);
        msg.setText(getArguments().getString(ARG_MESSAGE));

        dialog.setContentView(contentView);
        dialog.setCancelable(true);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, for example with back or an outside tap, closes the whole activity, not just
        // the dialog.
        getActivity().finish();
    }
}
