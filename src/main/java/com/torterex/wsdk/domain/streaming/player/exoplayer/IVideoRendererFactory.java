/*
 * Marks a factory that supplies a video renderer; ExoPlayerController places it at renderer index
 * 0.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.SampleSource;

public interface IVideoRendererFactory extends IRendererFactory {
    MediaCodecTrackRenderer createVideoRenderer(SampleSource sampleSource, ExoPlayerController playerController);
}
