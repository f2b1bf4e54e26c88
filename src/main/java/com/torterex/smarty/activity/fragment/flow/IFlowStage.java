package com.torterex.smarty.activity.fragment.flow;

/**
 * Implemented by each stage that an IFlow moves between.
 */
public interface IFlowStage {
    
    /**
     * Callback has to be set before starting, so it is not ready for all methods to call it on startup
     * @param flowCallbacks
     */
    public void setFlowCallbacks(IFlow flowCallbacks);
    
    /**
     * @return the resource id that we should set the title to on the ActionBar 
     */
    public int getTitleId();
}
