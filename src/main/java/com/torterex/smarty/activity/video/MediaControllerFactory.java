/*
 * Supplies media controllers for the video screen. createMediaController builds a
 * FrameStripController for a media bar view, video URI and duration. EMPTY_MEDIA_CONTROLLER is a
 * do-nothing IMediaController that callers can hold in place of null.
 */
package com.torterex.smarty.activity.video;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.torterex.common.Log;
import com.torterex.internal.service.IFrameExtractor;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;
import com.torterex.smarty.view.SeekBarEventListener;

import java.util.List;

public class MediaControllerFactory
{
    /**
     * Every void method ignores its input and every query returns false or 0, so the seek bar
     * reads as position 0 with offset 0.
     */
    public static final IMediaController EMPTY_MEDIA_CONTROLLER = new IMediaController() {
        @Override
        public void setFrameExtractor(final IFrameExtractor frameExtractor) {

        }

        @Override
        public void syncSeekbarWithPlayerProgress(final boolean playing) {

        }

        @Override
        public void prepare() {

        }

        @Override
        public void cleanup() {

        }

        @Override
        public void showHilightTags(final List<? extends HilightTag> hilightTags) {

        }

        @Override
        public void removeHilightTags() {

        }

        @Override
        public void showHideControls(final MotionEvent event) {

        }

        @Override
        public boolean isShowing() {
            return false;
        }

        @Override
        public void show() {

        }

        @Override
        public void setConfiguration(final int newConfig) {

        }

        @Override
        public void setSeekBarEventListener(final SeekBarEventListener seekBarEventListener) {

        }

        @Override
        public void setMediaBarMinMax(final int min, final int max) {

        }

        @Override
        public void onClipStarted() {

        }

        @Override
        public void onClipFinished() {

        }

        // Start and end are equal, so a clip range read from here is empty, from 0 to 0 ms.
        @Override
        public long getClipStartMillis() {
            return 0;
        }

        @Override
        public long getClipEndMillis() {
            return 0;
        }

        @Override
        public void setClipLength(final int desiredClipLengthMsec) {

        }

        @Override
        public void resetClipView() {

        }

        @Override
        public float getSeekBarPosition() {
            return 0;
        }

        @Override
        public float getSeekBarOffset() {
            return 0;
        }

        @Override
        public void videoPaused() {

        }

        @Override
        public void videoResumed() {

        }
    };

    /**
     * Logs the URI and returns a new FrameStripController on every call. No instance is cached or
     * shared between calls.
     */
    public static IMediaController createMediaController(final View mediaBarView, final Uri videoUri,
                                                         final long videoDurationMs) {
        Log.d("videodetail", "createMediaController, " + videoUri);
        return new FrameStripController(mediaBarView, videoUri, videoDurationMs);
    }
}
