/*
 * Title, message and cancel label come from the arguments; onCreate reads them into fields, and
 * onCreateDialog uses those fields. The host activity is checked when the dialog is built. If it
 * does not implement DontRemindMeClickListener, both buttons only dismiss and report nothing. The
 * OK label is a fixed string resource, while the cancel label is supplied by the caller.
 */
package com.torterex.smarty.activity.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torterex.smarty.R;

/**
 * A dialog fragment that shows a custom message and a "don't remind me" checkbox. The checkbox state
 * is reported to the hosting activity when either button is pressed.
 */
public class DontRemindMsgDialogFragment extends DialogFragment {
    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String ARG_MSG = "arg_msg";
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_CANCEL_BTN_TXT = "cancel_text";

    public interface DontRemindMeClickListener {
        void onDontRemindMeOkClick(boolean dontRemindMe);
        void onDontRemindMeCancelClick(boolean dontRemindMe);
    }

    private String mTitle;
    private String mMsg;
    private String mCancelBtnText;

    public static DontRemindMsgDialogFragment newInstance(String title, String msg, String cancelBtnText) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MSG, msg);
        args.putString(ARG_CANCEL_BTN_TXT, cancelBtnText);
        DontRemindMsgDialogFragment result = new DontRemindMsgDialogFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // getArguments() is dereferenced without a null check, so the fragment has to be created
        // through newInstance.
        mTitle = args.getString(ARG_TITLE);
        mMsg = args.getString(ARG_MSG);
        mCancelBtnText = args.getString(ARG_CANCEL_BTN_TXT);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null when the host activity does not implement the interface, which turns the button
        // callbacks into plain dismissals.
        final DontRemindMeClickListener listener = getActivity() instanceof DontRemindMeClickListener ?
                (DontRemindMeClickListener) getActivity() : null;
        final View view = getActivity().getLayoutInflater().inflate(R.layout.include_msg_with_checkbox, null, false);
        // The checkbox is read when a button is clicked, so the callback gets the state at that
        // moment, for example true if the user ticked it before pressing OK.
        final CheckBox cBox = (CheckBox) view.findViewById(R.id.cb_dont_remind);

        TextView msg = (TextView) view.findViewById(R.id.txt_message);
        msg.setText(mMsg);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(mTitle)
                .setPositiveButton(R.string.warning_problem_app_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDontRemindMeOkClick(cBox.isChecked());
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(mCancelBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDontRemindMeCancelClick(cBox.isChecked());
                        }
                        dialog.dismiss();
                    }
                });
        // Neither button's callback distinguishes how the dialog closed beyond which button was
        // pressed; both pass the same checkbox value.
        return builder.create();
    }
}
