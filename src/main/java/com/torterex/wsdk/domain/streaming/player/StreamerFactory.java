/*
 * Builds the preview streamer. Without AVC support it returns IStreamer.EMPTY; otherwise it makes
 * a downloader for the session type and wraps it in a MediaCodecStreamer with the renderer factory
 * and buffering threshold.
 */
package com.torterex.wsdk.domain.streaming.player;

import android.util.Log;
import android.view.View;

import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.IStreamer;
import com.torterex.wsdk.domain.streaming.contract.ISupportsPlaybackReady;
import com.torterex.wsdk.domain.streaming.downloader.DownloaderFactory;
import com.torterex.wsdk.domain.streaming.player.exoplayer.IVideoRendererFactory;

public class StreamerFactory {
    public static IStreamer createPlayer(boolean isAVCSupported, final boolean isLtpSession,
                                         IVideoRendererFactory rendererFactory,
                                         ISupportsPlaybackReady.OnPlaybackReadyListener onPlaybackReadyListener,
                                         View previewContainer, ICanvasHolder holder,
                                         long bufferingThresholdUs) {
        IStreamer result;
        if (!isAVCSupported) {
            Log.w("Preview", "AVC not supported, empty streamer");
            result = IStreamer.EMPTY;
        } else {
            IDownloader downloader = DownloaderFactory.createDownloader(isLtpSession, onPlaybackReadyListener);
            MediaCodecStreamer player = new MediaCodecStreamer(isLtpSession, downloader,
                    rendererFactory, bufferingThresholdUs);
            result = player;
            // The surface is attached before the streamer is returned, so the aspect handlers and
            // surface listener already exist when the caller first resumes.
            player.setSurface(previewContainer, holder);
        }
        return result;
    }
}
