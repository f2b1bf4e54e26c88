/*
 * Final chain step: it has no successor, logs, and always reports false to its callback.
 */
package com.torterex.smarty.domain.applogic.mod.internetHandlers;

import android.util.Log;

import com.torterex.android.action.ChainActionDecorator;
import com.torterex.android.action.IChainAction;

public class WifiSettingsAction extends ChainActionDecorator<InternetRequest>
{

    /**
     * Only a failure action is taken; the successor passed up is null.
     */
    public WifiSettingsAction(IChainAction<InternetRequest> failureAction)
    {
        super(null, failureAction);
    }

    @Override
    protected void actionHelper(InternetRequest item, BubbleActionCallback callback)
    {
        Log.d(TAG, "go to wifi settings");
        callback.onComplete(false);
    }

}
