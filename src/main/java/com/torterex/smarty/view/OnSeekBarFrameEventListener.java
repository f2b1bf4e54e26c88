package com.torterex.smarty.view;

/**
 * Callbacks for requesting and cancelling frame extraction. The id that each prepare call returns
 * names the event to cancel.
 */
public interface OnSeekBarFrameEventListener {

    /**
     * Extract overview frame events.
     * @param frameCount The number of overview frames to extract.
     */
    public long onPrepareOverviewFrames(int frameCount);

    /**
     * Extract zoom frame events.
     * @param startMillis The start of the zoomed range, in milliseconds.
     * @param endMillis The end of the zoomed range, in milliseconds.
     * @param startPositionInAdapter The adapter position of the first frame requested.
     * @param frameCount The number of zoom frames to extract.
     */
    public long onPrepareZoomFramesEvent(long startMillis, long endMillis, int startPositionInAdapter, int frameCount);

    /**
     * Cancel a frame event.
     * @param frameEventId
     */
    public void onCancelFrameEvent(long frameEventId);
}
