/*
 * Adapts a SurfaceView to the canvas-holder contract by registering itself as the SurfaceHolder
 * callback, so that surface lifecycle events drive the stored width and height. The surface counts
 * as ready only when it is valid and has a non-zero width, which first happens after
 * surfaceChanged; surfaceCreated and surfaceDestroyed reset the size to zero. The listener gets
 * onSurfaceReady when a ready surface changes size, or at once on registration if the surface is
 * already ready, and gets onSurfaceDestroyed when the surface goes away.
 */
package com.torterex.wsdk.domain.streaming.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IHasSurfaceStatus;

class SurfaceViewCanvasHolder  implements ICanvasHolder, IHasSurfaceStatus, SurfaceHolder.Callback {

    public static final String TAG = SurfaceViewCanvasHolder.class.getSimpleName();

    private SurfaceView mView;

    private SurfaceHolder mSurfaceHolder;

    /**
     * Last size reported by surfaceChanged. It is zero between creation or destruction and the
     * next size report, and isSurfaceReady relies on that.
     */
    int mWidth;
    int mHeight;

    /**
     * No-op listener used in place of null, so callbacks can be invoked without null checks.
     */
    private static final SurfaceListener DEFAULT_LISTENER = new SurfaceListener() {
        @Override
        public void onSurfaceReady(Surface surface, int width, int height) { }

        @Override
        public void onSurfaceDestroyed() { }
    };

    private SurfaceListener mSurfaceListener = DEFAULT_LISTENER;

    public SurfaceViewCanvasHolder(SurfaceView view) {

        Log.i(TAG, view.toString());

        mView = view;
        mSurfaceHolder = mView.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // Returns null instead of locking when the surface is not valid, so callers must check the
        // result before drawing and pair each non-null lock with unlockCanvasAndPost.
        return (mSurfaceHolder != null && mSurfaceHolder.getSurface().isValid())?mSurfaceHolder.lockCanvas(dirty):null;
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        if(mSurfaceHolder != null){
            mSurfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public View getView() {
        return mView;
    }


    @Override
    public Surface getSurface() {
        return isSurfaceReady() ? mSurfaceHolder.getSurface():null;
    }

    @Override
    public void setSurfaceListener(SurfaceListener listener) {
        mSurfaceListener = (listener == null) ? DEFAULT_LISTENER : listener;
        
        // A listener set after the surface is already ready receives the current surface and size
        // immediately.
        if(isSurfaceReady()){
            mSurfaceListener.onSurfaceReady(mSurfaceHolder.getSurface(), mWidth, mHeight);
        }

        if(mSurfaceListener == null && mSurfaceHolder != null){
            mSurfaceHolder.removeCallback(this);
        }

    }

    @Override
    public boolean isSurfaceReady() {
        // Note: The surface isn't ready until surfaceChanged() has set a non-zero width.
        return (mSurfaceHolder != null && mSurfaceHolder.getSurface() != null && mSurfaceHolder.getSurface().isValid() && mWidth > 0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");

        mWidth = 0;
        mHeight = 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged format/w/h, " + format + "," + width + "," + height);

        // Example: after surfaceCreated resets the size to 0x0, a report of 1920x1080 counts as a
        // change and fires onSurfaceReady. A repeated 1920x1080 report does not fire it.
        boolean sizeChanged = (mWidth != width || mHeight != height);

        mWidth = width;
        mHeight = height;

        if(sizeChanged && isSurfaceReady()) {
            mSurfaceListener.onSurfaceReady(mSurfaceHolder.getSurface(), mWidth, mHeight);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        mWidth = 0;
        mHeight = 0;
        mSurfaceListener.onSurfaceDestroyed();
    }
}
