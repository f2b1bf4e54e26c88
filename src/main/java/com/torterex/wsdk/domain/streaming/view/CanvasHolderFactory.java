/*
 * Picks the ICanvasHolder implementation for a view: a TextureView gets a TextureView-backed
 * holder, and any other view is treated as a SurfaceView.
 */
package com.torterex.wsdk.domain.streaming.view;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;

public class CanvasHolderFactory {

    public static ICanvasHolder createCanvasHolder(View targetView){
        if(targetView instanceof TextureView){
             return new TextureViewCanvasHolder((TextureView) targetView);
        }else{
            // The view must be a SurfaceView here, or the cast throws ClassCastException.
            return new SurfaceViewCanvasHolder((SurfaceView) targetView);
        }
    }
}
