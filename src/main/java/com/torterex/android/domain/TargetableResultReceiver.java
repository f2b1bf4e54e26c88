/*
 * Passes results that reach an Android ResultReceiver on to a target that can be set or swapped at
 * any time.
 */
package com.torterex.android.domain;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class TargetableResultReceiver extends ResultReceiver {

    /**
     * Gets called when a result is received.
     */
    public interface ResultTarget {
        public void onReceiveResult(int resultCode, Bundle resultData);
    }

    private ResultTarget mTarget;

    /**
     * When a Handler is given, results arrive on that Handler's thread.
     */
    public TargetableResultReceiver(final Handler handler) {
        super(handler);
    }

    public void setTarget(final ResultTarget target) {
        mTarget = target;
    }

    @Override
    final protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        // Results that arrive while no target is set are dropped.
        if (mTarget != null) {
            mTarget.onReceiveResult(resultCode, resultData);
        }
    }
}
