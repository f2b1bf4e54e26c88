/*
 * Base for the factories that build each onboarding flow step as a DialogFragment. init stores the
 * context, flow callbacks and fragment manager that subclasses use, so it must be called before
 * createDialogFragment. createDialogFragment asks the subclass for a fragment through
 * getDialogFragment, requires that fragment to implement IFlowStage, and attaches the flow
 * callbacks to it.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.factory;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.torterex.smarty.activity.fragment.flow.IFlow;
import com.torterex.smarty.activity.fragment.flow.IFlowStage;

public abstract class FlowFactory {
    protected Context mContext;
    protected IFlow mFlowCallbacks;
    protected FragmentManager mFragmentManager;

    public abstract DialogFragment getDialogFragment(Bundle extras);

    public void init(Context context, IFlow flowCallbacks, FragmentManager fragmentManager) {
        mContext = context;
        mFlowCallbacks = flowCallbacks;
        mFragmentManager = fragmentManager;
    }

    public DialogFragment createDialogFragment(Bundle extras) {
        DialogFragment frag = getDialogFragment(extras);
        // A null fragment also fails this check, so getDialogFragment must never return null.
        if (!(frag instanceof IFlowStage)) {
            throw new IllegalArgumentException("FlowFactory.CreateDialogFragment -> getDialogFragment must return a " +
                    "DialogFragment of type IFlowPart");
        }

        IFlowStage flowFragment = (IFlowStage)frag;
        // Callbacks are attached on every call, including to fragments that a subclass found
        // already registered in the fragment manager.
        flowFragment.setFlowCallbacks(mFlowCallbacks);

        return frag;
    }
}
