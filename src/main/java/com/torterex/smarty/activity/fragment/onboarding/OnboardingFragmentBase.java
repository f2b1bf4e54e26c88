package com.torterex.smarty.activity.fragment.onboarding;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.flow.IFlow;
import com.torterex.smarty.activity.fragment.flow.IFlowStage;

/**
 * Base of the camera onboarding stages: a dialog fragment that hands its result to the flow set
 * by setFlowCallbacks. Before any flow is set, gotoNext does nothing.
 */
public abstract class OnboardingFragmentBase extends DialogFragment implements IFlowStage {

    private final IFlow mNullFlowCallbacks = new IFlow() {
        @Override
        public void gotoNext(FlowKey nextKey, Bundle bundle) {
        }
    };
    private IFlow mFlowCallbacks = mNullFlowCallbacks;

    @Override
    public void setFlowCallbacks(IFlow flowCallbacks) {
        // Null brings back the no-op callbacks, so mFlowCallbacks is never null.
        mFlowCallbacks = (flowCallbacks == null ? mNullFlowCallbacks : flowCallbacks);
    }

    @Override
    public abstract int getTitleId();

    /**
     * Passes the extras on as they are; they may be null.
     */
    protected void gotoNext(FlowKey flowKey, Bundle extras) {
        mFlowCallbacks.gotoNext(flowKey, extras);
    }
}
