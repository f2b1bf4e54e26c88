package com.torterex.smarty.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewAnimator;

import com.torterex.android.view.CheckableImageButton;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.wsdk.domain.camera.CameraObserver;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.contract.IFunc;
import com.torterex.wsdk.domain.contract.IObservable;
import com.torterex.wsdk.domain.contract.IObserver;
import com.torterex.wsdk.domain.contract.SafeStateObservable;
import com.torterex.wsdk.service.C2Service;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * a special checkbutton. Designed to coordinate the state of the camera power
 * and the check state. <br/>
 * have a few helper methods to control the state.
 */
public class OnOffCheckableImageButton extends ViewAnimator implements CameraObserver, IObservable<IObserver<OnOffCheckableImageButton.State>> {
    /**
     * Posted runnables go through a single static Handler that every instance shares, so onPause
     * clears pending work for all of them.
     */
    public static final String TAG = OnOffCheckableImageButton.class.getSimpleName();

    /** The index of the button already in the ViewSwitcher */
    private static final int INDEX_BUTTON = 0;

    /** The index of the spinner we switch to when button is pressed */
    private static final int INDEX_SPINNER = 1;

    /** Handler to cope with events on the UIThread */
    private static final Handler mHandler = new Handler();
    public static enum State{Unknown,Oning,On,Offing,Off};

    private State mCurrentState = State.Unknown;

    private final SafeStateObservable<IObserver<State>> mObservableDelegate = new SafeStateObservable<IObserver<State>>();

    /** default strategy when button is enabled waiting for power on */
    private static final int ENABLED_STRATEGY_WAIT_FOR_ON = 0;

    /** alternative strategy when button is enabled waiting for power off */
    private static final int ENABLED_STRATEGY_WAIT_FOR_OFF = 1;

    /** Strategy currently in use for determining if the button can be re-enabled */
    private int mCurrentEnabledStrategy = ENABLED_STRATEGY_WAIT_FOR_ON;

    /** Strategy for determining if button can be re-enabled when powering off */
    private IFunc<Boolean> mWaitForPowerOFFStrategy = new IFunc<Boolean>() {
        @Override
        public Boolean execute() {
            Log.d(TAG,"enabled waiting for OFF - currently: "+mCamera.isCameraOn());
            // This only requires the camera to be attached and off. Readiness is not checked when
            // waiting for off.
            return mCamera.isCameraAttached() && !mCamera.isCameraOn();
        }
    };

    /** Strategy for determining if button can be re-enabled when powering on */
    private IFunc<Boolean> mWaitForPowerONStrategy = new IFunc<Boolean>() {
        @Override
        public Boolean execute() {
            Log.d(TAG, "enabled waiting for ON - currently: " + mCamera.isCameraOn());
            // Every condition must hold. If the camera is on but busy or not ready, the spinner
            // stays.
            return mCamera.isCameraAttached() && mCamera.isCameraOn() &&
                    mCamera.isCameraReady() && !mCamera.isCameraBusy() && mCamera.isBOSSReady();
        }
    };

    /** List of strategies that can be used - 1 per state */
    private ArrayList<IFunc<Boolean>> mEnabledStrategies = new ArrayList<IFunc<Boolean>>();

    private static final String ARG_SELECTED_CHILD = "selected_child";

    private static final String ARG_RECEIVER = "arg_receiver";

    private static final String ARG_CURRENT_POWER_STRATEGY = "current_power_strategy";

    private static final String ARG_POWER_STATE = "power_state";

    private GoProCamera mCamera;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), C2Service.ACTION_RESULT)) {
                // A missing extra falls back to 3, which is not 1, so it counts as a failure and
                // re-enables the button.
                final int result = intent.getIntExtra(C2Service.RESPONSE_EXTRA_RESULT_CODE, C2Service.RESULT_FAIL);
                final boolean success = result == C2Service.RESULT_OK;
                if (!success) {
                    //Re-enable the button, something went wrong
                    OnOffCheckableImageButton.this.setEnabled(true);
                }
            }
        }
    };

    private CheckableImageButton mButton;

    public OnOffCheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With attachToRoot true the inflated children become children of this animator.
        // INDEX_BUTTON and INDEX_SPINNER rely on the button being child 0 and the spinner child 1.
        View child = LayoutInflater.from(context).inflate(R.layout.include_camera_power, this,true);
        mButton = (CheckableImageButton) child.findViewById(R.id.btn_power);

        // The index-based add calls must run in this order: adding at index 1 to an empty list
        // throws IndexOutOfBoundsException. mCurrentEnabledStrategy reads these entries by the
        // same indices.
        mEnabledStrategies.add(ENABLED_STRATEGY_WAIT_FOR_ON, mWaitForPowerONStrategy);
        mEnabledStrategies.add(ENABLED_STRATEGY_WAIT_FOR_OFF, mWaitForPowerOFFStrategy);
    }

    /**
     * when the activity pauses, unregister
     * receivers and any callbacks
     */
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        // Passing null removes every pending callback and message on the shared handler, not just
        // this view's.
        mHandler.removeCallbacksAndMessages(null);
    }

    public Bundle doSaveInstance() {
        Bundle state = new Bundle();
        state.putInt(ARG_CURRENT_POWER_STRATEGY, mCurrentEnabledStrategy);
        state.putBoolean(ARG_SELECTED_CHILD, isEnabled());
        state.putSerializable(ARG_POWER_STATE,mCurrentState);
        return state;
    }

    public void doRestoreInstance(Bundle state) {
        // setEnabled also picks the displayed child, so the saved flag restores both the enabled
        // state and the button/spinner choice.
        setEnabled(state.getBoolean(ARG_SELECTED_CHILD));
        mCurrentEnabledStrategy = state.getInt(ARG_CURRENT_POWER_STRATEGY);
        mCurrentState = (State) state.getSerializable(ARG_POWER_STATE);
        Log.d(TAG, "restore state.  child index: strategy: "+state.getInt(ARG_CURRENT_POWER_STRATEGY));
    }

    @Override
    public void setEnabled(boolean forceState) {
        // show the button when enabled, the spinner otherwise
        super.setEnabled(forceState);
        setDisplayedChild(forceState?INDEX_BUTTON:INDEX_SPINNER);
    }

    @Override
    public void registerObserver(IObserver<State> observer) {
        mObservableDelegate.registerObserver(observer);
        // A new observer gets the current state at once, even Unknown.
        observer.notifyChange(mCurrentState);
    }

    @Override
    public void unregisterObserver(IObserver<State> observer) {
        mObservableDelegate.unregisterObserver(observer);
    }

    private void notifyObservers() {
        List<IObserver<State>> observers = mObservableDelegate.getObservers();
        for (IObserver<State> observer : observers) {
            observer.notifyChange(mCurrentState);
        }
    }

    private void setCurrentState(State state) {
        // Setting the same state again notifies no one.
        if (state != mCurrentState) {
            mCurrentState = state;
            notifyObservers();
        }
    }

    /**
     * toggle the power. The current power state of the camera is used to determine
     * what action we need to take, then the command is sent.
     * If there is an error, the broadcast receiver will handle it and re-enable the button
     */
    public void toggleCameraPower() {
        // setCamera must have run first, or mCamera is null.
        setCameraPower(!mCamera.isCameraOn());
    }

    /**
     * Force the power of the camera to go on or off. Used in conjuction with direct manipulation of the
     * toggle button
     * @param powerOn true to power the camera on, false to power it off
     */
    public void setCameraPower(boolean powerOn) {
        //revert since it will be toggled again
        toggle();

        // Disabling shows the spinner. Only a passing strategy in onDataChanged, or a failed C2
        // result from the receiver, shows the button again.
        setEnabled(false);
        // The command carries powerOn as given, and the state and strategy below follow it.
        // For example, if powerOn is true, the state becomes Oning and the strategy waits for on.
        final Intent power = C2Service.newSetPowerCommand(getContext(), mCamera.getGuid(), powerOn);
        setCurrentState(powerOn?State.Oning:State.Offing);
        getContext().startService(power);
        // pick the strategy that decides when the button can be re-enabled
        mCurrentEnabledStrategy = powerOn ? ENABLED_STRATEGY_WAIT_FOR_ON : ENABLED_STRATEGY_WAIT_FOR_OFF;
    }

    /**
     * set the camera this button is running against
     * @param camera
     */
    public void setCamera(GoProCamera camera) {
        Log.d(TAG, "register camera observer");
        mCamera = camera;
        //auto disable and only reenable strategy - this way it needs to be manually re-enabled
        setEnabled(false);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCameraPower();
            }
        });

        // This registration is undone in onPause.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver,
                new IntentFilter(C2Service.ACTION_RESULT));
    }

    /**
     *get the checked state of the button -true,if the camera power is on.
     */
    public boolean isChecked() {
        return mButton.isChecked();
    }

    /**
     * Re-enables the button once the current strategy reports that the camera
     * reached the expected power state.
     */
    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields) {
        //only do the runnable if not ONLY the battery has been changed.
        if (!changedFields.contains(CameraFields.BatteryLevels) || changedFields.size() != 1) {
            // Change sets that hold only BatteryLevels are skipped. A set with BatteryLevels plus
            // any other field still posts the check.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // While enabled, data changes are ignored, so the state stays put until the
                    // next power command.
                    if (!isEnabled()) {
                        final IFunc<Boolean> strategy = mEnabledStrategies.get(mCurrentEnabledStrategy);
                        if (strategy.execute()) {
                            setEnabled(true);
                            // The state follows the camera's actual power, not the direction that
                            // was requested.
                            setCurrentState(mCamera.isCameraOn()?State.On:State.Off);
                            Log.d(TAG,"onDataChanced, setCurrentState: "+mCamera.isCameraOn());

                        }
                    }
                }
            });
        }

    }

    public void toggle() {
        mButton.toggle();
    }
}
