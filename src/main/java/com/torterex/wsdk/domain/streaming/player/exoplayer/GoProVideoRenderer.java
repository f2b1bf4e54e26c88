/*
 * Video renderer that scales to fit, allows 2000 ms for joining and reports events to the
 * controller on the controller's handler, with dropped frames reported after each one. The
 * library's own check on reusing the running codec across a format change applies only when
 * VersionUtil.hasJellyBeanMR2 is true.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.media.MediaCodec;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.torterex.common.VersionUtil;

/**
 * Video renderer that only allows codec reconfiguration on Jelly Bean MR2 and later.
 */
public class GoProVideoRenderer extends MediaCodecVideoTrackRenderer {
    public GoProVideoRenderer(
            SampleSource sampleSource, ExoPlayerController playerController) {
        super(sampleSource,
                MediaCodecVideoTrackRenderer.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                2000L,
                playerController.getEventHandler(),
                playerController,
                1);
    }

    @Override
    protected boolean canReconfigureCodec(MediaCodec codec, boolean codecIsAdaptive,
                                          MediaFormat oldFormat, MediaFormat newFormat) {
        if (VersionUtil.hasJellyBeanMR2())
        {
            return super.canReconfigureCodec(codec, codecIsAdaptive, oldFormat, newFormat);
        } else {
            // Older versions always get false, so the codec is released and recreated for the new
            // format.
            return false;
        }
    }
}
