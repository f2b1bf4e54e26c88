/*
 * Adapts a TextureView to the canvas-holder contract through a SurfaceTextureListener that the
 * constructor installs. When the texture becomes available, the holder releases any previous
 * Surface, wraps the texture in a new one, reports it to the listener and stores the size. On
 * destruction it zeroes the size, notifies the listener and then releases the Surface. Readiness
 * comes from the view's own availability, and drawing locks and posts directly through the view.
 */
package com.torterex.wsdk.domain.streaming.view;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IHasSurfaceStatus;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class TextureViewCanvasHolder implements ICanvasHolder, IHasSurfaceStatus {

    public static final String TAG = TextureViewCanvasHolder.class.getSimpleName();

    private Surface mSurface;

    private TextureView mView;

    int mWidth;
    int mHeight;

    private static SurfaceListener DEFAULT_LISTENER = new SurfaceListener() {
        @Override
        public void onSurfaceReady(Surface surface, int width, int height) { }

        @Override
        public void onSurfaceDestroyed() { }
    };

    /**
     * Held only by the availability callback. The other callbacks and the getters read and write
     * the fields without it.
     */
    private Object mLock = new Object();

    private SurfaceListener mSurfaceListener = DEFAULT_LISTENER;

    public TextureViewCanvasHolder(final TextureView view) {
        Log.i(TAG, "holder/view, " + toString() + "," + view.toString());
        mView = view;
        mView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                synchronized (mLock) {
                    Log.i(TAG, "onSurfaceTextureAvailable holder,w/h, " + toString() + "," + width + "," + height);
                    // Releases any Surface left over from an earlier texture before it is
                    // replaced, so the old one is not leaked.
                    releaseSurfaceInternal();
                    mSurface = new Surface(surface);
                    mSurfaceListener.onSurfaceReady(mSurface, width, height);
                    mWidth = width;
                    mHeight = height;
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                mWidth = width;
                mHeight = height;
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Log.i(TAG, "onSurfaceTextureDestroyed");
                mWidth = 0;
                mHeight = 0;

                mSurfaceListener.onSurfaceDestroyed();
                // The listener hears of the loss while mSurface is still unreleased, and only
                // after that is the Surface released and cleared.
                releaseSurfaceInternal();

                // Returning true tells TextureView that it should release the SurfaceTexture
                // itself once this callback returns.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
        });
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return mView.lockCanvas(dirty);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        mView.unlockCanvasAndPost(canvas);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public void setSurfaceListener(SurfaceListener listener) {
        mSurfaceListener = (listener == null) ? DEFAULT_LISTENER : listener;

        // If the view is already available, the new listener receives the current Surface and
        // stored size at once.
        if(isSurfaceReady()) {
            mSurfaceListener.onSurfaceReady(mSurface, mWidth, mHeight);
        }
    }

    @Override
    public boolean isSurfaceReady() {
        // Readiness comes from the view, not from mSurface or the stored size.
        return mView.isAvailable();
    }

    /**
     * Releases and clears mSurface. Calling it again, or when there is no Surface, does nothing.
     */
    private void releaseSurfaceInternal(){
        if(mSurface != null){
            Log.i(TAG, "mSurface.release");
            mSurface.release();
            mSurface = null;
        }
    }
}
