/*
 * Handles one gesture at a time. DOWN records the start and, if the callbacks allow, obtains a
 * VelocityTracker whose presence marks the gesture as live. MOVE becomes a swipe once the
 * horizontal slop is passed. UP chooses between sliding out and snapping back, and CANCEL snaps
 * back. After UP or CANCEL, reset recycles the tracker so the next DOWN starts fresh.
 */
package com.torterex.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped sideways: it follows the finger and fades, and when swiped past half its
 * width or flung it slides out and the callbacks hear of the dismissal. Otherwise it slides back.
 */
public class SwipeToDismissTouchListener implements View.OnTouchListener {

    /**
     * Decides whether the view may be swiped and is told when it has been.
     */
    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    /**
     * Horizontal distance in pixels the finger must pass before the touch counts as a swipe.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    /**
     * Caps the computed velocity so one jittery sample cannot report more than the platform
     * maximum.
     */
    private final int mMaxFlingVelocity;
    /**
     * Duration in milliseconds shared by the slide-out and slide-back animations.
     */
    private final long mAnimationTime;

    /**
     * This is a raw screen X because the view itself moves with translationX, so view-relative
     * coordinates would drift during the swipe.
     */
    private float mDownX;
    private boolean mSwiping;
    /**
     * Non-null only between a permitted DOWN and the end of that gesture. MOVE, UP and CANCEL
     * ignore the gesture while it is null, so canDismiss returning false disables swiping until
     * the next DOWN.
     */
    private VelocityTracker mVelocityTracker;

    public SwipeToDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A fling must be well above the platform minimum (about 800 dp/s) to dismiss.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                // canDismiss is asked once per gesture, at DOWN only.
                if (mCallbacks.canDismiss(mToken)) {
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                // Not consumed, so clicks and long clicks still work.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                // Only horizontal travel is measured, so a vertical drag never starts a swipe.
                if (!mSwiping && Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    // This keeps ancestors such as a scrolling list from taking over the remaining
                    // events.
                    mView.getParent().requestDisallowInterceptTouchEvent(true);
                    // Cancel the press so no click or long click follows the swipe.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                    // With a width of 400 and a deltaX of 100, alpha is 1 - 2*100/400 = 0.5. At
                    // half the width it reaches 0 and is clamped.
                    mView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mView.getWidth())));
                    // Moves are consumed only while swiping.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mVelocityTracker == null) {
                    break;
                }
                float upDeltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                // Units of 1000 give pixels per second, the same unit as the fling thresholds from
                // ViewConfiguration.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocityX = mVelocityTracker.getXVelocity();
                float velocityY = mVelocityTracker.getYVelocity();
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance rule: with a width of 400, an upDeltaX of 250 exceeds 200, so the view
                // is dismissed to the right.
                if (Math.abs(upDeltaX) > mView.getWidth() / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = upDeltaX > 0;
                } else if (mSwiping && Math.abs(velocityX) >= mMinFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)
                        && (velocityX < 0) == (upDeltaX < 0)) {
                    // Fling rule: the gesture must be a swipe, fast enough, more horizontal than
                    // vertical, and in the same direction as the displacement, so flinging back
                    // toward the start does not dismiss.
                    dismiss = true;
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    mView.animate().translationX(dismissRight ? mView.getWidth() : -mView.getWidth()).alpha(0)
                            .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The view's animator is shared, so clearing the listener
                                    // stops later slide-backs on this view from calling onDismiss
                                    // again.
                                    mView.animate().setListener(null);
                                    mCallbacks.onDismiss(mView, mToken);
                                }
                            });
                } else if (mSwiping) {
                    // A view that never moved has nothing to slide back.
                    mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                // Reset runs at once, before any animation ends; the animation callback uses only
                // the final fields.
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker == null) {
                    break;
                }
                // Runs for any live gesture, even one that never became a swipe.
                mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                reset();
                break;
        }
        // Events other than swiping moves stay unconsumed, so the view's own handling still sees
        // them.
        return false;
    }

    /**
     * Callers invoke this only while the tracker is non-null.
     */
    private void reset() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mSwiping = false;
    }
}
