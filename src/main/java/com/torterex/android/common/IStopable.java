package com.torterex.android.common;

import android.content.Context;

/**
 * Used to notify classes that an activity has stopped, and that they should
 * handle the onStop() call.  IMPORTANT: the class that implements
 * this should clean up its own registered receivers/ remove the
 * interface when this is called.
 * 
 */
public interface IStopable {

    /**
     * Called when the Activity has stopped.  
     * @param context 
     * 
     */
    public void onStop(Context context);
}
