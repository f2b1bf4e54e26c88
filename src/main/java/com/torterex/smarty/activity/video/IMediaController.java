package com.torterex.smarty.activity.video;

import android.view.MotionEvent;

import com.torterex.internal.service.IFrameExtractor;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;
import com.torterex.smarty.view.SeekBarEventListener;

import java.util.List;

/**
 * Seekbar, hilight tag and clip controls for video playback.
 * MediaControllerFactory.EMPTY_MEDIA_CONTROLLER is a no-op implementation that ignores every call.
 */
public interface IMediaController
{
    void setFrameExtractor(IFrameExtractor frameExtractor);

    void syncSeekbarWithPlayerProgress(boolean playing);

    void prepare();

    void cleanup();

    void showHilightTags(List<? extends HilightTag> hilightTags);

    void removeHilightTags();

    void showHideControls(MotionEvent event);

    boolean isShowing();

    void show();

    void setConfiguration(int newConfig);

    void setSeekBarEventListener(SeekBarEventListener seekBarEventListener);

    void setMediaBarMinMax(int min, int max);

    void onClipStarted();

    void onClipFinished();

    /**
     * Clip bounds in milliseconds. The no-op controller returns 0 for both, giving an empty clip.
     */
    long getClipStartMillis();
    long getClipEndMillis();

    void setClipLength(int desiredClipLengthMsec);

    /**
     * Request the view of this MediaController to be in its default, unclipped state.
     */
    void resetClipView();

    /**
     * @return current seekbar position percentage, where 0.0 means seekbar is at the left side and 1.0 at the right side
     */
    float getSeekBarPosition();

    /**
     * The no-op controller returns 0, as it does for getSeekBarPosition.
     */
    float getSeekBarOffset();

    void videoPaused();

    void videoResumed();
}
