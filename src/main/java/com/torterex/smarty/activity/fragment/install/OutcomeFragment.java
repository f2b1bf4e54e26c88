/*
 * Shows the final result of a firmware update. It looks up the camera by the GUID in its arguments
 * and observes that camera's fields while started. When a change report includes CameraVersion, it
 * asks CameraGateway.testUpgradeSuccess to judge the update. It then fills the title and message
 * with either the complete or the failed texts and tracks a matching view name. The next button
 * ends the wizard through exit, while the back key moves on through next.
 */
package com.torterex.smarty.activity.fragment.install;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.applogic.CameraGateway;
import com.torterex.smarty.domain.model.ota.OtaOutcomeTest;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.contract.IAction;
import com.torterex.wsdk.domain.contract.IModelObserver;

import java.util.EnumSet;

public class OutcomeFragment extends WizardFragmentBase implements IModelObserver<CameraFields> {
    private static final String KEY_CAMERA_GUID = "key_camera_guid";

    private GoProCamera mCamera;
    private CameraGateway mCameraGateway = new CameraGateway();

    private TextView mTitle;
    private TextView mMsg;
    private Button mBtnNext;

    public static OutcomeFragment newInstance(WizardKey key, String cameraGuid) {
        OutcomeFragment result = new OutcomeFragment();
        // init(key) returns the argument bundle, so the camera GUID is stored next to the wizard
        // key and read back in onCreate.
        result.init(key).putString(KEY_CAMERA_GUID, cameraGuid);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup relies on the GUID put there by newInstance; onStart, onStop and
        // onDataChanged then use mCamera without a null check.
        mCamera = CameraCollection.getInstance().get(getArguments().getString(KEY_CAMERA_GUID));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.f_install_wiz_outcome;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mTitle = (TextView) view.findViewById(R.id.txt_title);
        mMsg = (TextView) view.findViewById(R.id.txt_msg);

        mBtnNext = (Button) view.findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mTransitionListener.exit(mKey);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so version changes are heard only
        // while the fragment is started.
        mCamera.registerObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mCamera.unregisterObserver(this);
    }

    @Override
    public void onBackPressed() {
        mTransitionListener.next(mKey);
    }

    @Override
    protected String getAnalyticsKey() {
        // Returns null; the view names tracked for this screen are sent from the onDataChanged
        // callback, chosen by the test result.
        return null;
    }

    @Override
    public void onDataChanged(final EnumSet<CameraFields> changedFields) {
        // Other field changes are ignored; only a report that includes CameraVersion starts the
        // outcome check, passing false as the third argument.
        if(changedFields.contains(CameraFields.CameraVersion)) {
            mCameraGateway.testUpgradeSuccess(getActivity(), mCamera, false, new IAction<OtaOutcomeTest>() {
                @Override
                public void execute(OtaOutcomeTest data) {
                    if(data.isSuccess()) {
                        mTitle.setText(R.string.ota_update_complete);
                        mMsg.setText(R.string.ota_update_complete_msg);
                        SmartyApp.getTracker().trackView("OTA - Outcome Good");
                    } else {
                        mTitle.setText(R.string.ota_update_failed);
                        mMsg.setText(R.string.ota_update_failed_msg);
                        SmartyApp.getTracker().trackView("OTA - Outcome Bad");
                    }
                }
            });
        }
    }
}
