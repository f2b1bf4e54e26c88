/*
 * Shows a troubleshooting dialog whose not-in-range message names a network SSID. newInstance puts
 * the SSID and a model string into the arguments, and onCreate copies both into fields.
 * onCreateView then inflates the layout and formats the SSID into the message text.
 */
package com.torterex.smarty.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torterex.smarty.R;

public class TroubleshootConnectionFragment extends DialogFragment {
    private static final String ARG_SSID = "arg_ssid";
    private static final String ARG_MODEL_STRING = "arg_model_string";

    private String mModelString;
    private String mSsid;

    public static TroubleshootConnectionFragment newInstance(final String ssid, final String modelString) {
        final Bundle args = new Bundle();
        args.putString(ARG_SSID, ssid);
        args.putString(ARG_MODEL_STRING , modelString);
        final TroubleshootConnectionFragment result = new TroubleshootConnectionFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read here, so instances must come from newInstance. One built with the
        // plain constructor has no arguments Bundle and would throw at this call.
        mSsid = getArguments().getString(ARG_SSID);
        mModelString = getArguments().getString(ARG_MODEL_STRING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.f_troubleshoot_connection, container, false);
        final TextView notInRange = (TextView) result.findViewById(R.id.txt_camera_not_in_range);
        // getString formats the resource with the SSID as its only format argument.
        notInRange.setText(getString(R.string.troubleshoot_camera_not_in_range, mSsid));

        return result;
    }
}
