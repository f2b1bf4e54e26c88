package com.google.android.exoplayer.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 1.x's DefaultUriDataSource: a DataSource for file, content and http
 * URIs, sending the given user agent; the stand-in player reads no bytes through it, so it only
 * holds them; not the real library.
 */
public final class DefaultUriDataSource implements DataSource {
    private final Context mContext;
    private final String mUserAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        mContext = context;
        mUserAgent = userAgent;
    }
}
