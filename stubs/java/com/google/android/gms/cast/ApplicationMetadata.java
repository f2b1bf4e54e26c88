package com.google.android.gms.cast;

/**
 * Stand-in for Google Cast's ApplicationMetadata: the receiver application of a cast session,
 * a type only, as the stand-in never connects; not the real library.
 */
public final class ApplicationMetadata {
}
