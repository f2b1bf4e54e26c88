/*
 * Declares the callbacks a seek bar reports to its listener: zoom start and finish, clip size and
 * length changes, position and progress updates, touch tracking, and play or stop requests.
 */
package com.torterex.smarty.view;

public interface SeekBarEventListener {

    void onZoomStarted(long currentPlayerPos, long zoomFullScreenPos);

    void onZoomFinished(long currentPos);

    void onClipSizeChanged();

    void onPositionChanged(
            float currentFraction, long currentPositionMs, boolean userChange, boolean playing);

    void onSeekBarLengthChanged(long clipBeginMs, long clipEndMs);

    void onStartTrackingTouch();

    void onStopTrackingTouch();

    void onStopVideo();

    void onPlayVideo();

    void onProgressChanged(long progress);

}
