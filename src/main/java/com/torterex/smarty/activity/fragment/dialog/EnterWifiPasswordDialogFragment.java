/*
 * Asks for a Wi-Fi password for one SSID, replaces the stored network configuration for that SSID
 * through CameraWifiManager, and notifies the host activity. The SSID comes from the arguments and
 * is read in onCreate. onCreateDialog requires the activity to implement OnPasswordChangedListener
 * and throws otherwise. onResume focuses the password field and opens the keyboard, using the
 * EditText that onCreateDialog captured.
 */
package com.torterex.smarty.activity.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.SmartyDialogFragmentBase;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

public class EnterWifiPasswordDialogFragment extends SmartyDialogFragmentBase {
    private static final String ARG_SSID = "arg_ssid";

    private String mSsid;
    /**
     * Assigned in onCreateDialog; onResume dereferences it, relying on the dialog having been
     * built first.
     */
    private EditText mEnterPassword;

    /**
     * A listener for when the password is changed or the change is canceled.
     */
    public interface OnPasswordChangedListener {
        void onPasswordChanged(String ssid);
        void onPasswordChangeCanceled(String ssid);
    }

    public static EnterWifiPasswordDialogFragment newInstance(String ssid) {
        Bundle args = new Bundle();
        args.putString(ARG_SSID, ssid);
        EnterWifiPasswordDialogFragment result = new EnterWifiPasswordDialogFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSsid = getArguments().getString(ARG_SSID);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fails when the dialog is built rather than later, when a button casts the activity.
        if (!(getActivity() instanceof OnPasswordChangedListener)) {
            throw new IllegalArgumentException("Expecting launching activity to implement: " +
                    OnPasswordChangedListener.class.getSimpleName());
        }

        final View view = getActivity().getLayoutInflater().inflate(R.layout.include_enter_wifi_password, null, false);

        TextView msg = (TextView) view.findViewById(R.id.txt_message);
        // The SSID is formatted into both the message and the title strings.
        msg.setText(getString(R.string.enter_wifi_password, mSsid));
        mEnterPassword = (EditText) view.findViewById(R.id.et_password);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(getString(R.string.title_enter_password, mSsid))
                .setPositiveButton(R.string.continue_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The password is not trimmed, so leading and trailing spaces are kept as
                        // part of it.
                        String password = mEnterPassword.getText().toString();
                        // With an empty password this handler saves nothing and makes no callback.
                        if (!TextUtils.isEmpty(password)) {
                            CameraWifiManager wifiHelper = new CameraWifiManager(getActivity());
                            // Removes any saved configuration for the SSID before adding the one
                            // with the new password, so both are never stored at once.
                            wifiHelper.removeNetworkConfig(mSsid);
                            wifiHelper.addNetworkConfig(password, mSsid);
                            ((OnPasswordChangedListener) getActivity()).onPasswordChanged(mSsid);
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.forget, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnPasswordChangedListener) getActivity()).onPasswordChangeCanceled(mSsid);
                        dialog.dismiss();
                    }
                }).create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus the password field and bring up the keyboard once the view is laid out.
        mEnterPassword.post(new Runnable() {
            @Override
            public void run() {
                mEnterPassword.requestFocus();
                InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Passing 0 requests the keyboard with no extra flags.
                lManager.showSoftInput(mEnterPassword, 0);
            }
        });
    }
}
