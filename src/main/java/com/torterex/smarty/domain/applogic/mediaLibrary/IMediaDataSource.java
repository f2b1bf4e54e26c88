/*
 * Declares the three Uris a media item exposes: playback, clip and frame.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.net.Uri;

public interface IMediaDataSource {
    Uri getPlaybackSource();
    Uri getClipSource();
    Uri getFrameSource();
}
