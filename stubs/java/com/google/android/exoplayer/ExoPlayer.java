package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 1.x's ExoPlayer: prepares its renderers, then runs a clock while it is
 * set to play (the position follows wall time, capped at the duration, where the state becomes
 * STATE_ENDED) and lets the renderers read their sources along it, without decoding. Listeners
 * are called on the thread that created the player; not the real library.
 */
public final class ExoPlayer {

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        private Factory() {
        }

        /** The buffering minimums do not apply: the stand-in buffers nothing itself. */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs,
                int minRebufferMs) {
            return new ExoPlayer(rendererCount);
        }
    }

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    /**
     * ExoPlayer 1.x also has STATE_BUFFERING (3) between these; this stub never enters it, so a
     * renderer short of data leaves the player in STATE_READY with its clock still running.
     */
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    private static final long UNKNOWN_TIME = -1;
    private static final long TICK_MS = 10;

    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mEventHandler;
    private final HandlerThread mPlaybackThread = new HandlerThread("ExoPlayer");
    private final Handler mPlaybackHandler;
    private final boolean[] mRendererEnabled;
    private TrackRenderer[] mRenderers;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mDurationMs = UNKNOWN_TIME;
    /** The position when the clock last started or stopped. */
    private long mPositionMs;
    /** SystemClock.elapsedRealtime() when the clock started; -1 while it is stopped. */
    private long mClockStartMs = -1;

    private final Runnable mWork = new Runnable() {
        @Override
        public void run() {
            doSomeWork();
        }
    };

    private ExoPlayer(int rendererCount) {
        mRendererEnabled = new boolean[rendererCount];
        Arrays.fill(mRendererEnabled, true);
        Looper looper = Looper.myLooper();
        mEventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        mPlaybackThread.start();
        mPlaybackHandler = new Handler(mPlaybackThread.getLooper());
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public synchronized void prepare(TrackRenderer... renderers) {
        mRenderers = renderers;
        mPositionMs = 0;
        setState(STATE_PREPARING);
        schedule();
    }

    public synchronized void setRendererEnabled(int index, boolean enabled) {
        mRendererEnabled[index] = enabled;
        if (mState == STATE_READY || mState == STATE_ENDED) {
            mRenderers[index].setEnabled(enabled, getCurrentPosition() * 1000);
            schedule();
        }
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != mPlayWhenReady) {
            mPlayWhenReady = playWhenReady;
            updateClock();
            notifyState();
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onPlayWhenReadyCommitted();
                    }
                }
            });
            schedule();
        }
    }

    public synchronized boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public synchronized int getPlaybackState() {
        return mState;
    }

    public synchronized void seekTo(long positionMs) {
        mPositionMs = mDurationMs == UNKNOWN_TIME ? Math.max(0, positionMs)
                : Math.max(0, Math.min(positionMs, mDurationMs));
        if (mClockStartMs >= 0) {
            mClockStartMs = SystemClock.elapsedRealtime();
        }
        if (mState == STATE_READY || mState == STATE_ENDED) {
            for (TrackRenderer renderer : mRenderers) {
                renderer.seekTo(mPositionMs * 1000);
            }
            if (mState == STATE_ENDED
                    && (mDurationMs == UNKNOWN_TIME || mPositionMs < mDurationMs)) {
                setState(STATE_READY);
            }
            schedule();
        }
    }

    public synchronized void stop() {
        if (mRenderers != null) {
            mPlaybackHandler.removeCallbacks(mWork);
            for (TrackRenderer renderer : mRenderers) {
                renderer.release();
            }
            mRenderers = null;
            mDurationMs = UNKNOWN_TIME;
            setState(STATE_IDLE);
        }
    }

    public synchronized void release() {
        mListeners.clear();
        stop();
        mPlaybackThread.quit();
    }

    public synchronized long getCurrentPosition() {
        long positionMs = mPositionMs;
        if (mClockStartMs >= 0) {
            positionMs += SystemClock.elapsedRealtime() - mClockStartMs;
        }
        return mDurationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, mDurationMs);
    }

    public synchronized long getDuration() {
        return mDurationMs;
    }

    /** Delivers the message on the playback thread. */
    public void sendMessage(final TrackRenderer component, final int messageType,
            final Object message) {
        mPlaybackHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(component, messageType, message);
            }
        });
    }

    /** Delivers the message at once, holding off the playback thread while it runs. */
    public void blockingSendMessage(TrackRenderer component, int messageType, Object message) {
        // Unlike ExoPlayer 1.x, which hands the message to its playback thread and blocks until it
        // is handled there, this stub runs handleMessage on the caller's own thread, under the
        // player's lock.
        deliver(component, messageType, message);
    }

    private synchronized void deliver(TrackRenderer component, int messageType, Object message) {
        try {
            component.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            fail(e);
        }
    }

    private synchronized void doSomeWork() {
        try {
            if (mState == STATE_PREPARING) {
                for (TrackRenderer renderer : mRenderers) {
                    if (!renderer.prepare(mPositionMs * 1000)) {
                        schedule();
                        return;
                    }
                }
                long durationUs = UNKNOWN_TIME;
                for (int i = 0; i < mRenderers.length; i++) {
                    durationUs = Math.max(durationUs, mRenderers[i].getDurationUs());
                    mRenderers[i].setEnabled(mRendererEnabled[i], mPositionMs * 1000);
                }
                mDurationMs = durationUs == UNKNOWN_TIME ? UNKNOWN_TIME : durationUs / 1000;
                setState(STATE_READY);
            }
            if (mState == STATE_READY && mPlayWhenReady) {
                long positionMs = getCurrentPosition();
                boolean ended = true;
                for (TrackRenderer renderer : mRenderers) {
                    ended &= renderer.doSomeWork(positionMs * 1000);
                }
                if (ended || (mDurationMs != UNKNOWN_TIME && positionMs >= mDurationMs)) {
                    setState(STATE_ENDED);
                }
            }
            schedule();
        } catch (IOException e) {
            fail(new ExoPlaybackException(e, false));
        } catch (RuntimeException e) {
            fail(new ExoPlaybackException(e, true));
        }
    }

    /** Keeps the playback thread working while the player prepares or plays. */
    private void schedule() {
        mPlaybackHandler.removeCallbacks(mWork);
        if (mState == STATE_PREPARING || (mState == STATE_READY && mPlayWhenReady)) {
            mPlaybackHandler.postDelayed(mWork, mState == STATE_PREPARING ? 0 : TICK_MS);
        }
    }

    private void fail(final ExoPlaybackException error) {
        stop();
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    private void setState(int state) {
        mState = state;
        updateClock();
        notifyState();
    }

    /** Runs the clock exactly while the player is ready and set to play. */
    private void updateClock() {
        boolean run = mState == STATE_READY && mPlayWhenReady;
        if (run && mClockStartMs < 0) {
            mClockStartMs = SystemClock.elapsedRealtime();
        } else if (!run && mClockStartMs >= 0) {
            mPositionMs = getCurrentPosition();
            mClockStartMs = -1;
        }
    }

    private void notifyState() {
        final boolean playWhenReady = mPlayWhenReady;
        final int state = mState;
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
