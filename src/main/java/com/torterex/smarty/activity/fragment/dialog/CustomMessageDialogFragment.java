/*
 * Shows a message in a custom layout with OK and cancel buttons; each button dismisses the dialog
 * and then runs a listener the caller may supply. Both listeners start as a shared no-op, so the
 * buttons work without any setup. Listeners are plain fields rather than arguments, so a fragment
 * instance recreated by the system starts again with the no-op listeners.
 */
package com.torterex.smarty.activity.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torterex.smarty.R;

public class CustomMessageDialogFragment extends DialogFragment {

    /**
     * Shared do-nothing listener that lets the button handlers call their listener without a null
     * check.
     */
    private View.OnClickListener mNullOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    private View.OnClickListener mOkBtnListener = mNullOnClickListener;
    private View.OnClickListener mCancelBtnListener = mNullOnClickListener;

    public static CustomMessageDialogFragment newInstance(String message) {
        final CustomMessageDialogFragment frag = new CustomMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Activity activity = getActivity();
        View view = LayoutInflater.from(activity).inflate(R.layout.f_dialog_custom_message, null);
        String message = getArguments().getString("message");
        // A null or empty message is shown as blank text.
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        TextView msgTv = (TextView) view.findViewById(R.id.message_tv);
        msgTv.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then runs the caller's listener.
                dialog.dismiss();
                mOkBtnListener.onClick(v);
            }
        });

        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mCancelBtnListener.onClick(v);
            }
        });

        return dialog;
    }

    public void setOkBtnListener(View.OnClickListener okBtnListener) {
        mOkBtnListener = okBtnListener;
    }

    public void setCancelBtnListener(View.OnClickListener cancelBtnListener) {
        mCancelBtnListener = cancelBtnListener;
    }
}
