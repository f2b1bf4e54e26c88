/*
 * Creates the IVideoPlayer for a canvas holder whose view is a VideoTextureView, which also serves
 * as the player's metadata observer. The view is set to keep the screen on, the three listeners
 * are set, and setSourceUri then starts preparation.
 */
package com.torterex.smarty.activity.video;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.torterex.common.Log;
import com.torterex.smarty.view.VideoTextureView;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;

public class VideoPlayerFactory {
    public static final String TAG = VideoPlayerFactory.class.getSimpleName();

    public static IVideoPlayer createVideoPlayer(final Context context, ICanvasHolder canvasHolder, final Uri sourceUri,
                    IVideoPlayer.OnPreparedListener onPreparedListener,
                    IVideoPlayer.OnCompletionListener onCompletionListener,
                    IVideoPlayer.OnErrorListener onErrorListener) {

        Log.d(TAG, "createVideoPlayer, " + sourceUri);

        final View videoView = canvasHolder.getView();
        // Set before the type check, so the screen stays on even when the method throws.
        videoView.setKeepScreenOn(true);

        if (videoView instanceof VideoTextureView) {

            VideoTextureView textureView = (VideoTextureView) videoView;
            VideoPlayer videoPlayer = new VideoPlayer(canvasHolder, textureView);

            // Listeners go in before setSourceUri so they are in place before preparation starts
            // and events arrive.
            videoPlayer.setOnPreparedListener(onPreparedListener);
            videoPlayer.setOnCompletionListener(onCompletionListener);
            videoPlayer.setOnErrorListener(onErrorListener);
            videoPlayer.setSourceUri(context, sourceUri);

            return videoPlayer;
        }

        // Any other view type is rejected rather than returning null.
        throw new IllegalArgumentException("unknown view type");
    }
}
