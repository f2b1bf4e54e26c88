/*
 * A dialog that walks the user through joining a Wi-Fi network by hand. The SSID and password
 * arrive as fragment arguments and fill a bulleted list of steps and a message line. The button
 * opens the system Wi-Fi settings and then tells the host activity that the flow is finished. The
 * host must implement ManualConnectListener. If no app handles the settings intent, the button
 * becomes a plain OK that only ends the flow.
 */
package com.torterex.smarty.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;

/**
 * Tell the user to open his WiFi Settings UI, choose the specified SSID, and enter the password.
 */
public class ManualConnectionFragment extends DialogFragment {

    /**
     * A container Activity must implement this interface in order to receive event callbacks.
     */
    public interface ManualConnectListener {
        /**
         * The manual connection flow has been finished.
         */
        public void onManualConnectionFinish();
    }

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARGS_NEW_SSID = "new_ssid";
    private static final String ARGS_NEW_PASSWORD = "new_password";

    private ManualConnectListener mListener;

    /**
     * Intent used for the settings button and for the check in onActivityCreated on whether any
     * activity can handle it.
     */
    private Intent mGoToSettings = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
    
    
    private ListView mTable;
    private TextView mMessage;
    private Button mBtnGoToSettings;

    /**
     * Shown only when the fragment has no arguments at all; a missing key within present arguments
     * gives null instead.
     */
    private String mSsid = "unknown";
    private String mPassword = "unknown";

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     * 
     * @return A new instance of fragment {@link ManualConnectionFragment}.
     */
    public static ManualConnectionFragment newInstance(String newSsid, String password) {
        ManualConnectionFragment result = new ManualConnectionFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_NEW_SSID, newSsid);
        args.putString(ARGS_NEW_PASSWORD, password);
        result.setArguments(args);
        return result;
    }

    /**
     * Empty public constructor that the framework uses when it recreates the fragment; values come
     * from the arguments bundle.
     */
    public ManualConnectionFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast on attach when the host cannot receive the finish callback that the button
        // handlers rely on.
        if (activity instanceof ManualConnectListener) {
            mListener = (ManualConnectListener) activity;
        } else {
            throw new IllegalArgumentException(activity.getClass().getSimpleName() + " must implement "
                    + ManualConnectListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSsid = getArguments().getString(ARGS_NEW_SSID);
            mPassword = getArguments().getString(ARGS_NEW_PASSWORD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.f_reconnection_failed, container, false);

        mTable = (ListView) result.findViewById(R.id.table_list);
        // The password is put into the second step's text; the SSID is shown separately in the
        // message line.
        String[] items = {
                getString(R.string.wifi_config_manual_msg1),
                getString(R.string.wifi_config_manual_msg2, mPassword),
                getString(R.string.wifi_config_manual_msg3)};
        final ArrayAdapter<String> bullets = new ArrayAdapter<String>(getActivity(), R.layout.listitem_bulleted_text, R.id.txt_bulleted_item, items);
        mTable.setAdapter(bullets);
        mMessage = (TextView) result.findViewById(R.id.txt_msg);
        mMessage.setText("( " + mSsid + " )");
        mBtnGoToSettings = (Button) result.findViewById(R.id.btn_wifi_settings);
        mBtnGoToSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the settings screen first and then reports the flow as finished, so the
                // host hears of it after the settings screen is launched.
                getActivity().startActivity(mGoToSettings);
                mListener.onManualConnectionFinish();
            }
        });
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The superclass builds the dialog; only its title is set here.
        Dialog result = super.onCreateDialog(savedInstanceState);
        result.setTitle(getString(R.string.wifi_config_title));
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        SmartyApp.getTracker().trackView("Camera Settings - Wi-Fi Settings Manual");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so mBtnGoToSettings is already bound when it is relabelled
        // here.
        super.onActivityCreated(savedInstanceState);
        // if no wifi settings screen exists, the button just finishes the flow
        PackageManager pkgmgr = getActivity().getPackageManager();
        // Zero matching activities means the settings intent could not be started, so the click
        // listener is replaced with one that skips startActivity.
        if (pkgmgr.queryIntentActivities(mGoToSettings, 0).size() == 0) {
            mBtnGoToSettings.setText(android.R.string.ok);
            mBtnGoToSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mListener.onManualConnectionFinish();
                }
            });
        }
    }
}
