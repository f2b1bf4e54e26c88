package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Cast's RemoteMediaPlayer: plays items on a cast receiver; the stand-in
 * never has a cast session, so nothing can be loaded; not the real library.
 */
public final class RemoteMediaPlayer {

    public void load(GoogleApiClient apiClient, MediaInfo mediaInfo) {
        throw new IllegalStateException("no cast session");
    }
}
