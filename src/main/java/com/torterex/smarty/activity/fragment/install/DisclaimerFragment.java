/*
 * Shows the firmware license from the app's assets in a WebView and lets the user agree with Next
 * or decline with Exit, both reported to the wizard's transition listener with this step's key;
 * pressing back only shows a toast.
 */
package com.torterex.smarty.activity.fragment.install;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.torterex.internal.domain.model.ota.OtaFirmware;
import com.torterex.smarty.R;

public class DisclaimerFragment extends WizardFragmentBase {

    private WebView mNotes;
    private Button mBtnNext;
    private Button mBtnExit;

    public static DisclaimerFragment newInstance(WizardKey key) {
        DisclaimerFragment result = new DisclaimerFragment();
        result.init(key);
        return result;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.f_install_wiz_disclaimer;
    }

    @Override
    public void onViewCreated(View result, Bundle savedInstanceState) {
        mNotes = (WebView) result.findViewById(R.id.wv_notes);
        // Paints the page backing with the app's standard background colour.
        mNotes.setBackgroundColor(getResources().getColor(R.color.bg_standard));

        OtaFirmware fw = mTransitionListener.getFirmware();
        // Only a firmware named exactly "HERO" gets the hero license; any other name, or no
        // firmware at all, gets the hero4 one.
        String firmwareName = getString(
                fw != null && "HERO".equals(fw.getName())
                        ? R.string.firmware_hero_license
                        : R.string.firmware_hero4_license
        );
        // The chosen string resource holds a file name under the assets folder.
        mNotes.loadUrl("file:///android_asset/" + firmwareName);

        mBtnNext = (Button) result.findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTransitionListener.next(mKey);
            }
        });

        mBtnExit = (Button) result.findViewById(R.id.btn_exit);
        mBtnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTransitionListener.exit(mKey);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not leave this step; the user has to pick one of the two buttons.
        Toast.makeText(getActivity(), R.string.agree_or_disagree, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String getAnalyticsKey() {
        return "OTA - Legal";
    }
}
