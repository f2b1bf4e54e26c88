package com.torterex.wsdk.domain.streaming.contract;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.View;

/**
 * A view that video is drawn on, through its canvas or its surface.
 */
public interface ICanvasHolder {
    Canvas lockCanvas(Rect dirty);

    void unlockCanvasAndPost(Canvas canvas);

    View getView();

    Surface getSurface();
}
