/*
 * Builds the ExoPlayer sample source and renderers that play one MP4 URI. The constructor creates
 * a single ExtractorSampleSource over a DefaultUriDataSource that carries the app's user agent,
 * and getSampleSource returns that same instance. The two create methods wrap a given source in a
 * video or an audio MediaCodec renderer. Video renderer events are delivered on the Handler given
 * to the constructor.
 */
package com.torterex.smarty.activity.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.Util;
import com.torterex.common.GPHttpUtil;
import com.torterex.wsdk.domain.streaming.player.exoplayer.ExoPlayerController;
import com.torterex.wsdk.domain.streaming.player.exoplayer.IAudioRendererFactory;
import com.torterex.wsdk.domain.streaming.player.exoplayer.IVideoRendererFactory;

class VideoDetailRendererFactory implements IVideoRendererFactory, IAudioRendererFactory {

    private final ExtractorSampleSource mSampleSource;
    private final Handler handler;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes requested as the extractor's buffer.
     */
    private static final int BUFFER_SIZE = 10 * 1024 * 1024;

    public VideoDetailRendererFactory(Context context, Uri sourceUri, Handler mainHandler) {
        this.handler = mainHandler;

        String userAgent = Util.getUserAgent(context, GPHttpUtil.getHeaderUserAgent(context));
        DataSource dataSource = new DefaultUriDataSource(context, userAgent);

        // The 2 is the downstream renderer count, matching the one video and one audio renderer
        // created below.
        mSampleSource = new ExtractorSampleSource(sourceUri, dataSource, new Mp4Extractor(), 2, BUFFER_SIZE);
    }

    @Override
    public MediaCodecTrackRenderer createVideoRenderer(SampleSource sampleSource, ExoPlayerController player) {
        // No DRM manager, scale-to-fit, up to 5000 ms joining time, events posted on the handler
        // to the player, and dropped frames reported once 50 accumulate.
        return new MediaCodecVideoTrackRenderer(sampleSource, null, true,
                        MediaCodecVideoTrackRenderer.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, null, handler, player, 50);
    }

    @Override
    public MediaCodecTrackRenderer createAudioRenderer(SampleSource sampleSource, ExoPlayerController player) {
        return new MediaCodecAudioTrackRenderer(sampleSource);
    }

    SampleSource getSampleSource() {
        return mSampleSource;
    }
}
