/*
 * Callback through which a stage asks its host to show the stage nextKey, passing a Bundle.
 */
package com.torterex.smarty.activity.fragment.flow;

import android.os.Bundle;

public interface IFlow {
    
    public void gotoNext(FlowKey nextKey, Bundle bundle);
}
