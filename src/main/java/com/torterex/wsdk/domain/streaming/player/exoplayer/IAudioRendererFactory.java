/*
 * Marks a factory that supplies an audio renderer; ExoPlayerController places it after the video
 * renderer, if any.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.SampleSource;

public interface IAudioRendererFactory extends IRendererFactory {
    MediaCodecTrackRenderer createAudioRenderer(SampleSource sampleSource, ExoPlayerController playerController);
}
