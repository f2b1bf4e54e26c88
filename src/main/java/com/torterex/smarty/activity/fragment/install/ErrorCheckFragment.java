/*
 * Runs the preflight checks before a firmware install and lists each one as a pass or fail row.
 * onCreate builds seven Conditions in an EnumMap keyed by ErrorState, each pairing title and
 * message strings and an analytics key with a check against the camera facade or the phone
 * battery. onActivityCreated advances the wizard at once if nothing fails, logs the failing keys,
 * then adds one row per condition. While started, camera updates and battery mode changes re-run
 * every check, refresh the rows and enable Continue only when none fail.
 */
package com.torterex.smarty.activity.fragment.install;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torterex.internal.domain.model.ota.OtaFirmware;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.applogic.mediaLibrary.LowBatteryHelper;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.contract.IModelObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class ErrorCheckFragment extends WizardFragmentBase implements IModelObserver<CameraFields>, LowBatteryHelper.LowBatteryListener {

    /**
     * Static, so it binds to the looper of the thread that first loads this class; camera updates
     * are posted through it so the view work runs on that thread.
     */
    private static final Handler mHandler = new Handler();
    private Button mBtnContinue;
    private Button mBtnCancel;

    /**
     * Checks and their row views share ErrorState keys; EnumMap iterates in the enum's declared
     * order, so rows, analytics and the first-failure search all go from LowCameraBattery to
     * CameraBusy.
     */
    private Map<ErrorState, Condition> mErrorStates;
    private Map<ErrorState, ConditionView> mErrorViews;
    private LinearLayout mErrorList;
    private LowBatteryHelper mLowBatteryHelper;

    private CameraFacade mFacade;


    /**
     * Maps are created here so they exist before onCreate fills them.
     */
    public ErrorCheckFragment() {
        mErrorStates = new EnumMap<>(ErrorState.class);
        mErrorViews = new EnumMap<>(ErrorState.class);
    }

    public static WizardFragmentBase newInstance(WizardKey key) {
        ErrorCheckFragment result = new ErrorCheckFragment();
        result.init(key);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the wizard's camera already at hand in onCreate; every check except
        // LowDeviceBattery queries this facade.
        mFacade = new CameraFacade(SmartyApp.getInstance(),mTransitionListener.getCamera());

        mErrorStates.put(ErrorState.CameraOff,
                new Condition(
                        R.string.ota_error_cameraoff_title,
                        R.string.ota_error_cameraoff_msg,
                        "CAMERAOFF",
                        new ConditionCheck() {
                            @Override
                            public boolean check() {
                                return !mFacade.isCameraOn();
                            }
                        }
                )
        );

        mErrorStates.put(ErrorState.MissingSdCard,
                new Condition(
                        R.string.ota_error_nosdcard_title,
                        R.string.ota_error_nosdcard_msg,
                        "NOSD",
                        new ConditionCheck() {
                            @Override
                            public boolean check() {
                                return mFacade.isSDMissing();
                            }
                        }
                )
        );

        mErrorStates.put(ErrorState.NotEnoughSpace,
                new Condition(
                        R.string.ota_error_lowsdspace_title,
                        R.string.ota_error_lowsdspace_msg,
                        "SDFULL",
                        new ConditionCheck() {
                            @Override
                            public boolean check() {
                                // Fails when free space is at most the firmware file's size, e.g.
                                // a 30000000-byte file with exactly 30000000 free bytes fails. It
                                // needs a firmware to be set, and File.length gives 0 for a
                                // missing file, so then only zero free space fails.
                                OtaFirmware fw = mTransitionListener.getFirmware();
                                File fwFile = new File(fw.getData());
                                long dataSize = fwFile.length();
                                return mFacade.getFreeSpaceBytes() <= dataSize;
                            }
                        }
                )
        );


        mErrorStates.put(ErrorState.LowCameraBattery,
                new Condition(
                        R.string.ota_error_lowbattery_title,
                        R.string.ota_error_lowbattery_msg,
                        "CAMERALOWBATTERY",
                        new ConditionCheck() {
                            @Override
                            public boolean check() {
                                return mFacade.isCameraBatteryLowOta();
                            }
                        }
                )
        );

        mErrorStates.put(ErrorState.WeakWifi,
                new Condition(
                        R.string.ota_error_weakwifi_title,
                        R.string.ota_error_weakwifi_msg,
                        "LOWSIGNAL",
                        new ConditionCheck() {
                            @Override
                            public boolean check() {
                                return mFacade.isWifiSignalLow();
                            }
                        }
                )
        );

        mErrorStates.put(ErrorState.CameraBusy,
                new Condition(
                        R.string.ota_error_camerabusy_title,
                        R.string.ota_error_camerabusy_msg,
                        "CAMERABUSY",
                        new ConditionCheck() {
                            @Override
                            public boolean check() {
                                // Either a busy camera or an active shutter is enough to fail.
                                return
                                        mFacade.isCameraBusy()
                                        || mFacade.isShutterOn()
                                        ;
                            }
                        }
                )
        );

        mErrorStates.put(ErrorState.LowDeviceBattery,
                new Condition(
                        R.string.ota_error_lowsmartbattery_title,
                        R.string.ota_error_lowsmartbattery_msg,
                        "DEVICELOWBATTERY",
                        new ConditionCheck() {
                            @Override
                            public boolean check() {
                                // The only check on the phone rather than the camera; it reads the
                                // level through the activity, so it needs the fragment attached.
                                return LowBatteryHelper.isLowBatteryLevel(getActivity());
                            }
                        }
                )
        );

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.f_install_wiz_errors;
    }

    @Override
    public void onViewCreated(View result, Bundle savedInstanceState) {
        mErrorList = (LinearLayout) result.findViewById(R.id.wrapper_state_errors);

        mBtnContinue = (Button) result.findViewById(R.id.btn_next);
        // Continue starts disabled and only onDataChanged enables it, so with failing checks it
        // waits for a camera or battery update.
        mBtnContinue.setEnabled(false);
        mBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTransitionListener.next(mKey);
            }
        });

        mBtnCancel = (Button) result.findViewById(R.id.btn_exit);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTransitionListener.exit(mKey);
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With nothing failing the wizard moves on here, yet the method still goes on to log and
        // build the rows.
        if (!hasFailedConditions()) {
            mTransitionListener.next(mKey);
        }

        // Logs the failing keys joined by commas, e.g. "NOSD, SDFULL" when both the card and its
        // space checks fail, or an empty label when all pass.
        SmartyApp.getTracker().trackEvent(
                "OTA",
                "Preflight",
                TextUtils.join(", ", getFailedConditionAnalytics()),
                0l
        );

        // Created here because onStart, which runs next, registers its warnings.
        mLowBatteryHelper = new LowBatteryHelper(getActivity(), this);

        for(Map.Entry<ErrorState, Condition> errorCondition : mErrorStates.entrySet()) {
            // Each new row starts in the failing state; refreshErrors below sets it to the
            // condition's current result.
            ConditionView view = new ConditionView(getActivity(), null);
            view.setPrimaryText(getString(errorCondition.getValue().PrimaryText));
            view.setSecondaryText(getString(errorCondition.getValue().SecondaryText));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 0, 2); //set bottom margin to 2
            mErrorList.addView(view, params);

            mErrorViews.put(errorCondition.getKey(), view);
        }

        refreshErrors();
    }

    /**
     * Listeners live only from onStart to onStop, so no row or button updates arrive while
     * stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        mLowBatteryHelper.registerLowBatteryWarnings();
        mTransitionListener.getCamera().registerObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mLowBatteryHelper.unregisterLowBatteryWarnings();
        mTransitionListener.getCamera().unregisterObserver(this);
    }

    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onDataChanged();
            }
        });
    }

    @Override
    public void onEnterLowBatteryMode(Intent batteryIntent) {
        // Battery mode changes call straight through without the handler.
        onDataChanged();
    }

    @Override
    public void onExitLowBatteryMode(Intent batteryIntent) {
        onDataChanged();
    }

    @Override
    protected String getAnalyticsKey() {
        return "OTA - Preflight Check";
    }

    /**
     * Each call runs every check twice, once for the button and once for the rows, since isFailing
     * does not cache.
     */
    private void onDataChanged() {
        mBtnContinue.setEnabled(!hasFailedConditions());
        refreshErrors();
    }

    private void refreshErrors() {
        // Every row key came from mErrorStates, so the lookup by the same key always finds its
        // condition.
        for(Map.Entry<ErrorState, ConditionView> entry : mErrorViews.entrySet()) {
            entry.getValue().update(mErrorStates.get(entry.getKey()).isFailing());
        }
    }

    private String[] getFailedConditionAnalytics() {
        ArrayList<String> failed = new ArrayList<>();
        for(Condition c : mErrorStates.values()) {
            if (c.isFailing()) {
                failed.add(c.getAnalyticKey());
            }
        }

        // An empty list gives an empty array, which joins to an empty string.
        return failed.toArray(new String[failed.size()]);
    }

    /**
     * Stops at the first failing check in enum order, so later checks are not run.
     */
    private boolean hasFailedConditions() {
        for(Condition c : mErrorStates.values()) {
            if (c.isFailing()) return true;
        }

        return false;
    }

    private static class ConditionView extends LinearLayout {

        private ImageSwitcher mSwitcher;
        private TextView mPrimaryText;
        private TextView mSecondaryText;

        /**
         * Starts true, so update(true) on a new row changes nothing and the row keeps the image
         * from listitem_ota_error; the switcher image is set only when the state flips.
         */
        private boolean mIsFailing = true;

        public ConditionView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater.from(context).inflate(R.layout.listitem_ota_error, this, true);

            int paddingPixels = context.getResources().getDimensionPixelSize(R.dimen.padding_default);
            setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
            setBackgroundColor(getResources().getColor(android.R.color.black));

            setOrientation(LinearLayout.HORIZONTAL);

            mSwitcher = (ImageSwitcher) findViewById(R.id.switcher_pass_fail);
            mPrimaryText = (TextView) findViewById(R.id.txt_primary);
            mSecondaryText = (TextView) findViewById(R.id.txt_secondary);
        }

        public void setPrimaryText(String text) {
            mPrimaryText.setText(text);
        }

        public void setSecondaryText(String text) {
            mSecondaryText.setText(text);
        }

        public void update(boolean failing) {
            if(mIsFailing != failing) {
                mIsFailing = failing;
                mSwitcher.setImageResource(failing ? R.drawable.chklist_no : R.drawable.chklist_ok);
            }
        }
    }

    /**
     * One yes-or-no test; true means the condition fails.
     */
    private interface ConditionCheck {
        public boolean check();
    }

    private enum ErrorState {
        LowCameraBattery,
        LowDeviceBattery,
        WeakWifi,
        MissingSdCard,
        NotEnoughSpace,
        CameraOff,
        CameraBusy
    }

    /**
     * Holds one row's string resources, analytics key and check; isFailing runs the check anew on
     * every call.
     */
    private static class Condition {
        /**
         * String resource ids, resolved with getString when the rows are built.
         */
        final int PrimaryText;
        final int SecondaryText;
        final String mAnalyticKey;
        final ConditionCheck mCheck;

        public Condition(int primaryText, int secondaryText, String analyticKey, ConditionCheck check) {
            PrimaryText = primaryText;
            SecondaryText = secondaryText;
            mCheck = check;
            mAnalyticKey = analyticKey;
        }

        String getAnalyticKey() {
            return mAnalyticKey;
        }

        boolean isFailing() {
            return mCheck.check();
        }
    }
}
