/*
 * Shows the release notes of the pending firmware in a WebView and waits for the user to accept
 * with next or leave with exit. The back key only shows a toast asking for one of those two
 * choices.
 */
package com.torterex.smarty.activity.fragment.install;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.torterex.internal.domain.model.ota.OtaFirmware;
import com.torterex.smarty.R;

public class UpdateInfoFragment extends WizardFragmentBase {

    private WebView mNotes;
    private Button mBtnNext;
    private Button mBtnExit;

    public static UpdateInfoFragment newInstance(WizardKey key) {
        UpdateInfoFragment result = new UpdateInfoFragment();
        result.init(key);
        return result;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.f_install_wiz_disclaimer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	    mNotes = (WebView) view.findViewById(R.id.wv_notes);
	    mNotes.setBackgroundColor(getResources().getColor(R.color.bg_standard));
	    OtaFirmware fw = mTransitionListener.getFirmware();
	    if(fw != null) {
		    mNotes.loadUrl("file://" + fw.getReleaseInfoData());
	    }

        mBtnNext = (Button) view.findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mTransitionListener.next(mKey);
            }
        });
        mBtnExit = (Button) view.findViewById(R.id.btn_exit);
        mBtnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mTransitionListener.exit(mKey);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(getActivity(), R.string.agree_or_disagree, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String getAnalyticsKey() {
        return "OTA - Release Notes";
    }
}
