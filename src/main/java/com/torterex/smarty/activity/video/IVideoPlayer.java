/*
 * Playback abstraction over a video player. Callers pause, resume, seek and release it, query
 * position, duration and capabilities, and register listeners for preparation, completion, errors,
 * player events and periodic position reports. The constants name intent extras and a tag.
 * EMPTY_VIDEO_PLAYER is a do-nothing instance.
 */
package com.torterex.smarty.activity.video;

import com.google.android.exoplayer.ExoPlayer;

public interface IVideoPlayer {

    double PLAYER_REPORT_RATE = 0.0035;
    String TAG_VIDEO_PLAYER_ERROR = "video_player_error";

    /**
     * Intent extra keys for the video source: one for the string form, one for a URI object.
     */
    String EXTRA_VIDEO_URI_STRING = "extra_video_uri_str";
    String EXTRA_VIDEO_URI = "extra_video_uri";

    void pause();

    void resume();

    void release();

    boolean isPlaying();

    boolean getPlayWhenReady();

    void seekToPausedPosition();

    void setOnPreparedListener(OnPreparedListener listener);
    void setOnCompletionListener(OnCompletionListener listener);
    void setOnErrorListener(OnErrorListener listener);
    void setOnPlayerEventListener(ExoPlayer.Listener listener);

    void setPositionListener(IVideoPlayer.PositionListener listener, long reportRateMs);

    void setPlayerReportRate(long rate);

    long getCurrentPosition();

    long getDuration();

    void seekTo(long millis);

    int getBufferPercentage();

    boolean canPause();

    boolean canSeekBackward();

    boolean canSeekForward();

    int getAudioSessionId();

    interface OnCompletionListener {
        void onCompletion(IVideoPlayer mp);
    }

    interface OnPreparedListener {
        void onPrepared(IVideoPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IVideoPlayer mp, int what, int extra);
    }

    interface PositionListener {
        void onPosition(long position);
    }

    /**
     * Null-object player: every command is ignored and every query returns false or 0, so callers
     * can hold this instead of null.
     */
    IVideoPlayer EMPTY_VIDEO_PLAYER = new IVideoPlayer() {
        @Override
        public void pause() {}

        @Override
        public void resume() {}

        @Override
        public void release() {}

        @Override
        public boolean isPlaying() { return false; }

        @Override
        public boolean getPlayWhenReady() { return false; }

        @Override
        public void seekToPausedPosition() {}

        @Override
        public void setPlayerReportRate(final long rate) {}

        @Override
        public void setOnPreparedListener(final OnPreparedListener listener) {}

        @Override
        public void setOnCompletionListener(final OnCompletionListener listener) {}

        @Override
        public void setOnErrorListener(final OnErrorListener listener) {}

        @Override
        public void setOnPlayerEventListener(final ExoPlayer.Listener listener) {}

        @Override
        public void setPositionListener(final PositionListener listener, final long reportRateMs) {}

        // Position and duration are both 0 here, so code that divides position by duration gets
        // NaN with doubles or an ArithmeticException with longs.
        @Override
        public long getCurrentPosition() {return 0;}

        @Override
        public long getDuration() {return 0;}

        @Override
        public void seekTo(final long millis) {}

        @Override
        public int getBufferPercentage() {return 0;}

        // All three capability checks answer false, reporting that nothing can be paused or
        // sought.
        @Override
        public boolean canPause() {return false;}

        @Override
        public boolean canSeekBackward() {return false;}

        @Override
        public boolean canSeekForward() {return false;}

        @Override
        public int getAudioSessionId() {return 0;}

    };
}
