package com.torterex.smarty.activity.video;

/**
 * Single-method callback. The bounds are long milliseconds, the same type as the IMediaController
 * clip getters.
 */
public interface IStartClipService
{
    /**
     * Called when Video Clip should be saved and shared
     *
     * @param startMillis Start millisecond for the resultant clip
     * @param endMillis End millisecond for the resultant clip
     */
    void onStartClipService(long startMillis, long endMillis);

}
