package com.torterex.wsdk.domain.streaming.contract;

import android.view.View;

/**
 * A player that renders video into the given view and canvas holder.
 */
public interface IHasVideoSink {
    void setSurface(View surfaceContainer, ICanvasHolder holder);
}
