package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's MediaCodecAudioTrackRenderer: follows an audio track without
 * playing sound; not the real library.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        super(source);
    }

    @Override
    boolean handlesMimeType(String mimeType) {
        return mimeType.startsWith("audio/");
    }
}
