/*
 * Declares a media control bar built from a seekbar with a playhead, a clip range, a frame strip
 * whose images are set by index and URI, and highlight tags, with listeners for seekbar and frame
 * events. Clip bounds come back as long milliseconds, while setSeekBarBounds and setClipLength
 * take int milliseconds.
 */
package com.torterex.smarty.view;

import android.net.Uri;
import android.view.View;

import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;

import java.util.List;

/**
 * Interface to define smarty's media control bar
 */
public interface IMediaBar {
    View getView();

    void init(long timeMillis);

    void prepare();

    void teardown();

    void setConfiguration(int configurationFlags);

    // Seekbar & playhead
    void start();

    void pause();

    void videoPaused();

    void videoResumed();

    float getSeekBarPosition();

    float getSeekBarOffset();

    void setSeekBarBounds(int durationMs, int videoDurationMillis);

    // Clipping
    void startClipping();

    void resetClipView();

    void finishClipping();

    long getClipStartMillis();

    long getClipEndMillis();

    void setClipLength(int clipLengthMillis);

    // Frame Strip
    void updateZoomImage(int index, Uri uri);

    void updateImage(int index, Uri uri);

    // Highlight Tags

    void setHilightTags(List<? extends HilightTag> hilightTags);

    void removeHilightTags();

    // Callbacks and listeners.
    void setSeekBarEventListener(SeekBarEventListener seekBarEventListener);

    void setOnZoomEventListener(OnSeekBarFrameEventListener onZoomEventListener);
}
