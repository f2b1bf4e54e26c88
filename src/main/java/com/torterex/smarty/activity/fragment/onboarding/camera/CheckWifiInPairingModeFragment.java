package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.flow.FlowBundleKeys;
import com.torterex.smarty.activity.fragment.flow.FlowBundleValues;
import com.torterex.smarty.activity.fragment.flow.FlowKey;

/**
 * Silent pairing probe shown as a progress dialog: it pairs with an empty PIN, so a camera in
 * pairing mode answers INCORRECT_PIN (the flow then asks for the PIN), one that is not answers
 * NOT_IN_PAIRING_MODE, and any other failure is UNABLE_TO_PAIR.
 */
public class CheckWifiInPairingModeFragment extends PairWifiFragmentBase {

    public static CheckWifiInPairingModeFragment newInstance(String name, String ipAddress, String guid) {
        CheckWifiInPairingModeFragment frag = new CheckWifiInPairingModeFragment();
        Bundle args = new Bundle();
        args.putString(KEY_NAME, name);
        args.putString(KEY_IP_ADDRESS, ipAddress);
        args.putString(KEY_GUID, guid);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_dialog_onboarding_progress, container, false);
        ((TextView) view.findViewById(R.id.progress_bar_tv)).setText(getString(R.string.connecting));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        pair(args.getString(KEY_NAME), args.getString(KEY_IP_ADDRESS), args.getString(KEY_GUID), "", true);
    }

    @Override
    protected void gotoNext(FlowKey flowKey, Bundle extras) {
        // The flow reads only NOT_IN_PAIRING_MODE, INCORRECT_PIN and UNABLE_TO_PAIR for this stage.
        switch ((FlowBundleValues) extras.getSerializable(FlowBundleKeys.RESULT)) {
        case HAS_CUSTOM_PASSWORD:
        case HAS_DEFAULT_PASSWORD:
            // Paired without a PIN, so no pairing is needed, as for a camera not in pairing mode.
            extras.putSerializable(FlowBundleKeys.RESULT, FlowBundleValues.NOT_IN_PAIRING_MODE);
            break;
        case UNABLE_TO_TURN_ON_CAMERA_FOR_PAIRING:
            extras.putSerializable(FlowBundleKeys.RESULT, FlowBundleValues.UNABLE_TO_PAIR);
            break;
        default:
            break;
        }
        super.gotoNext(flowKey, extras);
    }

    @Override
    public int getTitleId() {
        return 0; // a progress dialog has no title
    }

    @Override
    public FlowKey getFlowKey() {
        return FlowKey.CHECK_IF_WIFI_IN_PAIRING_MODE;
    }
}
