/*
 * Supplies the video renderer for ExoPlayerController. This factory implements only the video
 * interface, so the controller allots it a single renderer slot, at index 0.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.annotation.TargetApi;
import android.os.Build;

import com.google.android.exoplayer.SampleSource;

/**
 * Creates a {@link GoProVideoRenderer} as the video renderer.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DefaultRendererFactory implements IVideoRendererFactory {
    @Override
    public GoProVideoRenderer createVideoRenderer(SampleSource sampleSource, ExoPlayerController player) {
        return new GoProVideoRenderer(sampleSource, player);
    }
}
