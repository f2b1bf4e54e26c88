/*
 * Draws a draggable clip window across a seekbar-wide strip, with black areas to its left and
 * right, and turns drags of the window into position callbacks. A touch down on the window decides
 * whether the gesture counts, each move shifts the window by a raw-pixel delta as long as it stays
 * inside the layout, and up or cancel ends the drag; each stage calls the position listener. Every
 * position change goes through setClipViewPosition, which resizes the window and both black areas
 * together. Pixel offsets become milliseconds through the video duration and seekbar padding,
 * which must be set before edge drags are measured.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.torterex.common.Log;
import com.torterex.smarty.R;

public class ClipViewLayout extends RelativeLayout implements View.OnTouchListener {
    public static final String TAG = ClipViewLayout.class.getSimpleName();
    // State
    public static final int OUT_OF_BOUNDS = -1;
    public static final int LEFT_SIDE = 0;
    public static final int RIGHT_SIDE = 1;
    public static final int MIDDLE = 2;

    /**
     * Clip lengths are in milliseconds: the minimum and five second clip are 5000, fifteen is
     * 15000 and thirty is 30000.
     */
    public static final int STILL_CLIP = 1;
    public static final int CLIP_MINIMUM_LENGTH = 5 * STILL_CLIP * 1000;
    public static final int FIVE_SECOND_CLIP = CLIP_MINIMUM_LENGTH;
    public static final int FIFTEEN_SECOND_CLIP = 3 * FIVE_SECOND_CLIP;
    public static final int THIRTY_SECOND_CLIP = 2 * FIFTEEN_SECOND_CLIP;

    /**
     * Used only to turn pixel offsets into milliseconds; while it is 0 every computed span is 0,
     * so edge drags always fail the minimum-length check.
     */
    private int mVideoDurationMillis;
    /**
     * Set on each touch down and kept for the following moves and the return value of onTouch
     * until the next down.
     */
    private int currentEdgeTouched = OUT_OF_BOUNDS;
    /**
     * True only after an edge drag was accepted; whole-window drags leave it alone and the
     * programmatic position setters clear it.
     */
    private boolean mIsManualChangeOccurred;
    /**
     * Mirrors the shown state for touch handling: GONE is recorded as INVISIBLE, so touches are
     * ignored in both cases.
     */
    private int mVisibility = View.INVISIBLE;
    /**
     * Raw screen X of the previous touch event, the base for each move delta.
     */
    private float actionMoveX;

    private float mPaddingLeft;
    private float mPaddingRight;
    private float mThumbWidth;

    private View mClipView;
    private View mClipViewUnselected;
    private View mBlackAreaLeft;
    private View mBlackAreaRight;

    private OnClipViewPositionChangedListener mOnViewPositionChangedListener;

    public interface OnClipViewPositionChangedListener {
        public void onPositionChanged(float positionStart, float positionEnd);

        public void onPositionStartMoving(float positionStart, float positionEnd);

        public void onPositionEndMoving(float positionStart, float positionEnd);
    }

    public ClipViewLayout(Context context) {
        super(context);
        initView(context);
    }

    public ClipViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ClipViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.clip_view_layout, this);
        mBlackAreaLeft = findViewById(R.id.black_area_left);
        mBlackAreaRight = findViewById(R.id.black_area_right);
        mClipView = findViewById(R.id.clip_view);
        mClipViewUnselected = findViewById(R.id.clip_view_unselected);

        mClipView.setOnTouchListener(this);
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume touches outside the clip while the clip view is shown
                return mVisibility != View.INVISIBLE && (event.getX() < getClipViewStartPosition() || event.getX() > getClipViewEndPosition());
            }
        });
    }

    /**
     * Listeners are attached to the clip window rather than this layout, so they hear about the
     * window's own size and position changes.
     */
    @Override
    public void addOnLayoutChangeListener(OnLayoutChangeListener listener) {
        mClipView.addOnLayoutChangeListener(listener);
    }

    @Override
    public void removeOnLayoutChangeListener(OnLayoutChangeListener listener) {
        mClipView.removeOnLayoutChangeListener(listener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isViewInBounds = false;
        if (mVisibility != View.INVISIBLE) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // This listener sits on the clip window, so X is relative to it and 0 to its
                    // width means the finger is on it.
                    currentEdgeTouched = resolveEdgeTouched(event.getX());
                    // getRawX is screen-based, so the deltas are not thrown off by the window
                    // moving under the finger.
                    actionMoveX = event.getRawX();
                    mOnViewPositionChangedListener.onPositionStartMoving(mClipView.getX(), mClipView.getX() + mClipView.getWidth());
                    break;
                case MotionEvent.ACTION_MOVE:

                    moveView(currentEdgeTouched, event.getRawX() - actionMoveX);
                    // The base advances even when moveView rejects the step, so rejected motion is
                    // dropped rather than built up.
                    actionMoveX = event.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    mOnViewPositionChangedListener.onPositionEndMoving(mClipView.getX(), mClipView.getX() + mClipView.getWidth());
                    break;
            }
            // Returning true after a down inside the window keeps the rest of the gesture coming
            // to this listener.
            isViewInBounds = (currentEdgeTouched != OUT_OF_BOUNDS);

        }
        return isViewInBounds;
    }

    @Override
    public void setVisibility(int visibility) {
        // The layout's own visibility is never changed; only its four children switch, so the
        // outer touch listener keeps running.
        switch (visibility) {
            case View.VISIBLE:
                mClipViewUnselected.setVisibility(View.INVISIBLE);
                mClipView.setVisibility(View.VISIBLE);
                mBlackAreaLeft.setVisibility(View.VISIBLE);
                mBlackAreaRight.setVisibility(View.VISIBLE);
                mVisibility = View.VISIBLE;
                break;
            case View.INVISIBLE:
                mClipViewUnselected.setVisibility(View.VISIBLE);
                mClipView.setVisibility(View.INVISIBLE);
                mBlackAreaLeft.setVisibility(View.INVISIBLE);
                mBlackAreaRight.setVisibility(View.INVISIBLE);
                mVisibility = View.INVISIBLE;
                break;
            case View.GONE:
                mClipViewUnselected.setVisibility(View.GONE);
                mClipView.setVisibility(View.GONE);
                mBlackAreaLeft.setVisibility(View.GONE);
                mBlackAreaRight.setVisibility(View.GONE);
                mVisibility = View.INVISIBLE;
                break;
        }
    }

    /***
     * Method to animate the clip view in from a specific place inside the video.
     * blackAreaLeft and blackAreaRight are hidden while the animation runs.
     *
     * @param zoomPositionX
     */
    public void zoomAnimateClipView(float zoomPositionX) {
        // Starts offset by zoomPositionX minus the window's X and slides back to zero, so with the
        // window at 100 and zoom at 300 it begins 200 pixels to the right.
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, zoomPositionX - mClipView.getX(),
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0);
        translateAnimation.setDuration(500);

        // Grows the width from zero to full over the same 500 ms while the height stays unchanged.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 1, 1, 0.5f, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mBlackAreaLeft.setVisibility(View.INVISIBLE);
                mBlackAreaRight.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBlackAreaLeft.setVisibility(View.VISIBLE);
                mBlackAreaRight.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AnimationSet animationSet = new AnimationSet(getContext(), null);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(scaleAnimation);
        mClipView.startAnimation(animationSet);
    }

    public void setOnViewPositionChangedListener(OnClipViewPositionChangedListener listener) {
        mOnViewPositionChangedListener = listener;
    }

    /**
     * Keeps the current width, so the window shifts rather than resizes.
     */
    public void setClipViewStartPosition(float positionStart) {
        setClipViewPosition(positionStart, mClipView.getWidth());
        mIsManualChangeOccurred = false;
    }

    /**
     * Leaves the window at X 0 spanning the whole layout width.
     */
    public void resetClipView() {
        setClipViewStartPosition(0);
        setClipViewLengthPosition(getWidth());
    }

    /**
     * The argument is used as the window width, with the start kept at the current X.
     */
    public void setClipViewLengthPosition(float positionEnd) {
        setClipViewPosition(mClipView.getX(), positionEnd);
        mIsManualChangeOccurred = false;
    }

    public boolean isManualChangeOccurred() {
        return mIsManualChangeOccurred;
    }

    public float getClipViewStartPosition() {
        return mClipView.getX();
    }

    public float getClipViewEndPosition() {
        return mClipView.getX() + mClipView.getWidth();
    }

    public void setVideoDurationMillis(int durationMillis) {
        mVideoDurationMillis = durationMillis;
    }

    public void setSeekBarPadding(float paddingLeft, float paddingRight) {
        mPaddingLeft = paddingLeft;
        mPaddingRight = paddingRight;
    }

    public void setSeekBarThumbWidth(float thumbWidth) {
        mThumbWidth = thumbWidth;
    }

    private int calculateProgressFromXPosition(int positionX) {
        // Maps X onto the track width (layout width minus both paddings); the long cast keeps the
        // product from overflowing int. With 60000 ms, X 500, width 1040 and paddings of 20: 60000
        // * 500 / 1000 = 30000 ms.
        return (int) ((long) mVideoDurationMillis * positionX / (getWidth() - mPaddingLeft - mPaddingRight));
    }

    private int resolveEdgeTouched(float positionX) {
        int edgeTouched;
        // Only a point strictly inside the window counts, so this yields MIDDLE or OUT_OF_BOUNDS.
        if (positionX > 0 && positionX < mClipView.getWidth()) {
            edgeTouched = MIDDLE;
        } else {
            edgeTouched = OUT_OF_BOUNDS;
        }
        return edgeTouched;
    }

    /***
     * Method to move clip view.
     *
     * @param side - right, left or middle
     * @param deltaTouchX - change in x position.
     */
    private void moveView(int side, float deltaTouchX) {
        float newPosX = mClipView.getX() + deltaTouchX;

        switch (side) {
            case LEFT_SIDE:
                // Left side

                // Get current clip length, bound it to thumb area on the seekbar
                long clipLength = calculateProgressFromXPosition((int) (newPosX + mClipView.getWidth() - mPaddingRight - deltaTouchX - mThumbWidth)) -
                        calculateProgressFromXPosition((int) newPosX);

                Log.d(TAG, "clip length? :" + clipLength);

                // The delta added in newPosX is subtracted again, so the span's end is the current
                // right edge less right padding and thumb width. The step is taken only if the new
                // start is not negative and the span exceeds 5000 ms; X and width change by the
                // same delta, so the right edge stays put.
                if (newPosX >= 0 && clipLength > CLIP_MINIMUM_LENGTH) {
                    setClipViewPosition(newPosX, mClipView.getWidth() - deltaTouchX);
                    mIsManualChangeOccurred = true;
                }
                break;
            case RIGHT_SIDE:
                // Right side

                // Get new clip length, including the delta, bound it to thumb area on the seekbar
                int newWidth = (int) (mClipView.getWidth() + deltaTouchX);
                // Measures in milliseconds from the current X to the proposed right edge, less
                // left padding and thumb width.
                long clipWidthProgress = calculateProgressFromXPosition((int) (mClipView.getX() - mPaddingLeft + newWidth - mThumbWidth)) -
                        calculateProgressFromXPosition((int) mClipView.getX());

                Log.d(TAG, "clip length? :" + clipWidthProgress);

                // The new right edge must stay within the layout and the span must exceed 5000 ms,
                // otherwise the step is ignored.
                if (mClipView.getX() + newWidth <= getWidth() && clipWidthProgress > CLIP_MINIMUM_LENGTH) {
                    setClipViewPosition(mClipView.getX(), newWidth);
                    mIsManualChangeOccurred = true;
                }
                break;
            case MIDDLE:
                // Middle view
                if (newPosX >= 0 && newPosX + mClipView.getWidth() <= getWidth()) {
                    // Reached only when both ends stay within 0 and the layout width; a step that
                    // would cross is dropped whole, not clamped, so a fast drag can stop short of
                    // the border.
                    setClipViewPosition(newPosX, mClipView.getWidth());
                    // Only whole-window moves report onPositionChanged; edge moves just set the
                    // manual-change flag.
                    mOnViewPositionChangedListener.onPositionChanged(newPosX, newPosX + mClipView.getWidth());
                }
                break;
            default:
                break;
        }
    }

    private void setClipViewPosition(float positionX, float width) {
        mClipView.setX(positionX);
        mClipView.getLayoutParams().width = (int) width;

        mBlackAreaLeft.setX(0);
        // The left black area covers everything from 0 to the window start.
        mBlackAreaLeft.getLayoutParams().width = (int) positionX;

        mBlackAreaRight.setX(positionX + width);
        // The right black area starts at the window end and gets the full layout width, so it
        // always reaches the right border.
        mBlackAreaRight.getLayoutParams().width = getWidth();

        // Changed layout params only take effect after a new layout pass.
        requestLayout();
    }
}
