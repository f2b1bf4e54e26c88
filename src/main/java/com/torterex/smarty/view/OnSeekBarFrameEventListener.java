package com.torterex.smarty.view;

/**
 * Callbacks for requesting and cancelling frame extraction. frameEventId ties a zoom request to
 * its overview frame and names the event to cancel.
 */
public interface OnSeekBarFrameEventListener {

    /**
     * Extract overview frame events.
     * @param videoLength The length of the video.
     */
    public long onPrepareOverviewFrames(int videoLength);

    /**
     * Extract zoom frame events.
     * @param frameEventId Frame event id for the overview frame associated with the zoom frame event.
     * @param zoomCenter The center point for the zoom frame extraction.
     * @param zoomExtent The zoom distance to use for extraction.
     * @param zoomInterval The length of zoom to extract.
     */
    public long onPrepareZoomFramesEvent(long frameEventId, long zoomCenter, int zoomExtent, int zoomInterval);

    /**
     * Cancel a frame event.
     * @param frameEventId
     */
    public void onCancelFrameEvent(long frameEventId);
}
