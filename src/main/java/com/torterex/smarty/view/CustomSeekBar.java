package com.torterex.smarty.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar whose progress is relative to a time offset (the start of a zoomed range), and which
 * remembers the x of the last touch.
 */
public class CustomSeekBar extends SeekBar {

    private int mTimeValueStartOffset;
    private float mCurrentXTouch;

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getTimeValueStartOffset() {
        return mTimeValueStartOffset;
    }

    public void setTimeValueStartOffset(int timeValueStartOffset) {
        mTimeValueStartOffset = timeValueStartOffset;
    }

    public float getCurrentXTouch() {
        return mCurrentXTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mCurrentXTouch = event.getX();
        return super.onTouchEvent(event);
    }
}
