package com.torterex.wsdk.domain.streaming.contract;

import android.view.Surface;

/**
 * A holder that reports when its surface becomes ready or is destroyed.
 */
public interface IHasSurfaceStatus {
    boolean isSurfaceReady();

    void setSurfaceListener(SurfaceListener listener);

    interface SurfaceListener {
        void onSurfaceReady(Surface surface, int width, int height);

        void onSurfaceDestroyed();
    }
}
