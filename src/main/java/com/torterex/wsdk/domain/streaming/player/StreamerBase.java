/*
 * Shared base for streamers. It keeps the preview container and canvas holder, sends a guid-tagged
 * resume or pause to the subclass only for the guid last resumed, and draws bitmaps onto the
 * holder's canvas. Video dimensions are applied through an aspect-ratio handler picked by a
 * strategy constant. Updates go through one reusable runnable on a class-wide Handler, which
 * retries briefly until the holder's surface is ready.
 */
package com.torterex.wsdk.domain.streaming.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.aspectRatio.AspectRatioHandler;
import com.torterex.wsdk.domain.streaming.aspectRatio.FitHeightHandler;
import com.torterex.wsdk.domain.streaming.aspectRatio.FitWidthHandler;
import com.torterex.wsdk.domain.streaming.aspectRatio.LandscapeToggleHandler;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IHasSurfaceStatus;
import com.torterex.wsdk.domain.streaming.contract.IHasVideoSink;
import com.torterex.wsdk.domain.streaming.contract.IStreamer;

abstract class StreamerBase implements IStreamer, IHasVideoSink {
    public static final String TAG = StreamerBase.class.getSimpleName();

    protected static final Handler mHandler = new Handler();

    protected View mSurfaceContainer;
    protected ICanvasHolder mHolder;

    protected int mSurfaceFormat = -1;
    protected int mSurfaceHeight = -1;
    protected int mSurfaceWidth = -1;

    /**
     * Key into mAspectStrategies; a value with no registered handler only logs a warning when
     * dimensions arrive.
     */
    protected int mAspectRatioStrategy;
    private SparseArray<AspectRatioHandler> mAspectStrategies = new SparseArray<>();

    /**
     * Guid from the last resume(guid); pause(guid) acts only when the guid equals this one.
     */
    private String mOnlyListeningTo = "";

    /**
     * A single instance is reused, so a new post overwrites pending dimensions and restarts the
     * attempt count.
     */
    private UpdateAspectRatioRunnable mUpdateAspectRatioRunnable = new UpdateAspectRatioRunnable();

    protected final boolean mUseLtp;

    public StreamerBase(boolean useLtp) {
        mUseLtp = useLtp;
    }

    /**
     * The aspect handlers are rebuilt on every call, because they capture the container and the
     * holder's view.
     */
    @Override
    public synchronized void setSurface(View surfaceContainer, ICanvasHolder holder) {
        mSurfaceContainer = surfaceContainer;
        mHolder = holder;
        initAspectStrategies();
    }

    public ICanvasHolder getCanvasHolder() {
        return mHolder;
    }

    @Override
    public final void resume(String guid) {
        mOnlyListeningTo = guid;
        Log.d(TAG, "resume mOnlyListeningTo " + mOnlyListeningTo.substring(0, 4));
        resume();
    }

    @Override
    public final void pause(String guid) {
        if (TextUtils.equals(mOnlyListeningTo, guid)) {
            Log.d(TAG, "pause mOnlyListeningTo " + mOnlyListeningTo.substring(0, 4));
            pause();
        }
    }

    @Override
    public void setAspectRatioStrategy(int strategyConstant) {
        mAspectRatioStrategy = strategyConstant;
    }

    public void onStartVideoResize(int newAspectMode) {
        // do nothing
    }

    public void onVideoResized(int newAspectMode) {
        // do nothing
    }

    protected abstract void pause();

    protected abstract void resume();

    /**
     * Scales the whole bitmap into the view's drawing rect. Nothing is drawn if there is no holder
     * or no canvas to lock, and a locked canvas is always unlocked in the finally block.
     */
    protected void displayBitmap(Bitmap frame) {
        Canvas the_canvas = null;
        if (mHolder != null) {
            the_canvas = mHolder.lockCanvas(null);
        }
        if (the_canvas != null) {
            try {
                Rect fill = new Rect();
                mHolder.getView().getDrawingRect(fill);
                the_canvas.drawBitmap(frame, null, fill, null);
            } finally {
                try {
                    mHolder.unlockCanvasAndPost(the_canvas);
                } catch (IllegalArgumentException e) {
                    // failures to post the canvas are ignored
                }
            }
        }
    }

    /**
     * Uses the handler for the current strategy, so a strategy change takes effect on the next
     * dimension update.
     */
    protected void updateAspectRatio(int width, int height) {
        Log.i(TAG, "updateAspectRatio w/h, " + width + "," + height);
        AspectRatioHandler aspectRatio = mAspectStrategies.get(mAspectRatioStrategy);
        if (aspectRatio == null) {
            Log.w(TAG, "null aspectRatio");
        } else {
            aspectRatio.setDimensions(width, height);
            aspectRatio.onVideoSizeChanged();
        }
    }

    protected void postAspectRatio(int width, int height) {
        mUpdateAspectRatioRunnable.setAspect(width, height);
        mHandler.post(mUpdateAspectRatioRunnable);
    }

    /**
     * Registers all four handlers only when container, holder and view all exist; otherwise the
     * map stays empty. DEFAULT gets its own LandscapeToggleHandler instance.
     */
    private void initAspectStrategies() {
        Log.i(TAG, "initAspectStrategies");
        mAspectStrategies.clear();
        if (mSurfaceContainer != null && mHolder != null && mHolder.getView() != null) {
            mAspectStrategies.put(AspectRatioHandler.ASPECT_RATIO_FIT_HEIGHT, new FitHeightHandler(mSurfaceContainer, mHolder.getView()));
            mAspectStrategies.put(AspectRatioHandler.ASPECT_RATIO_FIT_WIDTH, new FitWidthHandler(mSurfaceContainer, mHolder.getView()));
            mAspectStrategies.put(AspectRatioHandler.ASPECT_RATIO_FIT_LANDSCAPE_TOGGLE, new LandscapeToggleHandler(mSurfaceContainer, mHolder.getView()));
            mAspectStrategies.put(AspectRatioHandler.ASPECT_RATIO_DEFAULT, new LandscapeToggleHandler(mSurfaceContainer, mHolder.getView()));
        }
    }

    /**
     * Applies the stored dimensions once the holder reports a ready surface. Holders that do not
     * implement IHasSurfaceStatus never get an update.
     */
    private class UpdateAspectRatioRunnable implements Runnable {
        private int mWidth;
        private int mHeight;
        private int mAttempts;

        public void setAspect(int width, int height) {
            mWidth = width;
            mHeight = height;
            mAttempts = 0;
        }

        @Override
        public void run() {
            if (mHolder instanceof IHasSurfaceStatus) {
                if (((IHasSurfaceStatus) mHolder).isSurfaceReady()) {
                    updateAspectRatio(mWidth, mHeight);
                } else {
                    // terminate runnable after a certain number of attempts
                    if (++mAttempts < 10) {
                        // The count rises before the check, so a surface that never becomes ready
                        // gives one initial run plus 9 retries, 10 ms apart, before the runnable
                        // stops.
                        mHandler.postDelayed(mUpdateAspectRatioRunnable, 10);
                    }
                }
            }
        }
    }
}
