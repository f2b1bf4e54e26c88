package com.torterex.smarty.testing;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's window system for TextureViews, which Robolectric never gives a texture: {@link #show}
 * hands each TextureView its SurfaceTexture and tells its listener, as the system does once the
 * view is attached to a hardware-accelerated window.
 */
public final class PhoneTextureView {
    private PhoneTextureView() {
    }

    /** Makes the TextureViews under root available, width x height pixels each. */
    public static void show(View root, int width, int height) {
        if (root instanceof TextureView) {
            TextureView view = (TextureView) root;
            if (!view.isAvailable()) {
                SurfaceTexture texture = new SurfaceTexture(0);
                ReflectionHelpers.setField(view, "mSurface", texture);
                if (view.getSurfaceTextureListener() != null)
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, height);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                show(((ViewGroup) root).getChildAt(i), width, height);
        }
    }
}
