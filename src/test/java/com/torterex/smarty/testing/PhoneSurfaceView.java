package com.torterex.smarty.testing;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's window system for SurfaceViews (use with @Config(shadows = PhoneSurfaceView.class)):
 * each holder hands out a real Surface, where Robolectric's holder has none, and {@link #show}
 * tells the holder's callbacks that the surface is there, as the system does once the view is laid
 * out.
 */
@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {
    private final Holder mHolder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return mHolder;
    }

    /** Creates the surfaces of the SurfaceViews under root, width x height pixels each. */
    public static void show(View root, int width, int height) {
        if (root instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) root).getHolder();
            for (SurfaceHolder.Callback callback : ((Holder) holder).getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, android.graphics.PixelFormat.OPAQUE, width, height);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                show(((ViewGroup) root).getChildAt(i), width, height);
        }
    }

    private static class Holder extends FakeSurfaceHolder {
        private final Surface mSurface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return mSurface;
        }
    }
}
