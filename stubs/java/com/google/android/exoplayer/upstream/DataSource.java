package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer 1.x's DataSource: the type of a source of media bytes; not the real
 * library.
 */
public interface DataSource {
}
