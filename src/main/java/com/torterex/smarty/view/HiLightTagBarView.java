/*
 * Draws a highlight icon for each tag time that falls within, or just outside, a time window
 * stretched across the view. Tag times are kept sorted, so onDraw can binary-search for the first
 * tag to draw and stop at the first tag past the window. Setting tags or bounds triggers a redraw.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Custom view to draw the tag icons
 */
public class HiLightTagBarView extends View {
    private static final String TAG = HiLightTagBarView.class.getSimpleName();

    private Paint mPaint;
    private Bitmap mIcon;

    // Layout widths
    private int mPlayheadWidth;

    // Tag times
    private long mStartTimeMs = 0;
    private long mEndTimeMs = 0;
    private int[] mTags = new int[]{};

    public HiLightTagBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.frame_strip_hilight);
        mPaint = new Paint();
    }

    public void setPlayheadWidth(int playheadWidth) {
        mPlayheadWidth = playheadWidth;
    }

    public void setHiLightTags(List<? extends HilightTag> hiLightTags) {
        // Sorts the caller's list in place; the binary search in onDraw needs mTags ascending,
        // which holds only if HilightTag orders by time.
        Collections.sort(hiLightTags);
        mTags = new int[hiLightTags.size()];
        for (int i = 0; i < hiLightTags.size(); i++) {
            mTags[i] = hiLightTags.get(i).getTime();
        }
        invalidate();
    }

    public void setTemporalBounds(long startTimeMs, long endTimeMs) {
        this.mStartTimeMs = startTimeMs;
        this.mEndTimeMs = endTimeMs;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until start is before end, which also keeps the division below from
        // hitting zero.
        if (mStartTimeMs < mEndTimeMs) {
            // With 1000 free pixels and a 10000 ms window, this gives 0.1 pixels per ms.
            double pixelsPerMs = (getWidth() - getPaddingLeft() - getPaddingRight() - mPlayheadWidth) / (double) (mEndTimeMs - mStartTimeMs);

            // Margins in ms, so tags just outside the window whose icon still reaches into the
            // padding are drawn.
            int searchLeftMs = (int) ((getPaddingLeft() + mIcon.getWidth() * 0.5 + mPlayheadWidth * 0.5) / pixelsPerMs);
            int searchRightMs = (int) ((getPaddingRight() + mIcon.getWidth() * 0.5 + mPlayheadWidth * 0.5) / pixelsPerMs);

            // Find the tags and draw them
            int index = Arrays.binarySearch(mTags, (int) (mStartTimeMs - searchLeftMs));
            if (index < 0) {
                // Turns the negative result, minus the insertion point minus one, into the
                // insertion point.
                index = (index + 1) * -1;
            } else {
                // Found a tag at the index
                // search for the first index with a value
                while (index > 0 && mTags[index - 1] == mTags[index]) {
                    --index;
                }
            }
            for (int i = index; i < mTags.length && mTags[i] <= mEndTimeMs + searchRightMs; i++) {
                // Centres the icon on the tag time, shifted by the left padding and half the
                // playhead, so the window start lines up with the playhead centre.
                int x = (int) ((mTags[i] - mStartTimeMs) * pixelsPerMs - mIcon.getWidth() * 0.5 + getPaddingLeft() + mPlayheadWidth * 0.5);
                int y = getPaddingTop() + (canvas.getHeight() - getPaddingTop() - getPaddingBottom() - mIcon.getHeight()) / 2;
                canvas.drawBitmap(mIcon, x, y, mPaint);
            }
        }
    }


}
