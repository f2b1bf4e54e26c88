/*
 * Turns raw touch events on a View into single-tap commands. onTouch passes each event to a
 * GestureDetector, and the detector's listener runs the OnTapCommand only when a tap is confirmed
 * not to be part of a double tap.
 */
package com.torterex.smarty.view.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnTapListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public OnTapListener(Context context, OnTapCommand onTap) {
        gestureDetector = new GestureDetector(context, new GestureListener(onTap));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is returned, which tells the view whether the event was consumed.
        return gestureDetector.onTouchEvent(event);
    }

    private static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private OnTapCommand mOnTapListener;

        public GestureListener(OnTapCommand onTapListener) {
            mOnTapListener = onTapListener;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event, so the view keeps receiving the rest of the
            // gesture; without it no tap could be confirmed.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are not consumed. Because onSingleTapConfirmed does not fire for them,
            // they run no command.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A null command is allowed; the tap is still reported as consumed.
            if (mOnTapListener != null) {
                mOnTapListener.execute(e);
            }
            return true;
        }

    }

    public interface OnTapCommand {
        public void execute(MotionEvent event);
    }
}
