package com.google.android.exoplayer;

import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 1.x's SampleHolder: receives a sample read from a SampleSource (a null
 * data buffer lets the source drop the sample's bytes); not the real library.
 */
public final class SampleHolder {
    public ByteBuffer data;
    public int size;
    public long timeUs;
    public int flags;
}
