package com.torterex.smarty.contrib.systemUIHider;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows and hides the system bars, the action bar and a controls view over a full-screen anchor
 * view. A touch on the anchor toggles them; once shown they hide again after a delay.
 */
public class SystemUiHiderFacade {

    private static final int HIDE_DELAY_MILLIS = 3000;
    private static final int HIDE_FLAGS = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private final Activity mActivity;
    private final View mAnchorView;
    private final View mControlsView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mVisible = true;
    private boolean mPinned;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mToggleRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPinned) {
                return;
            }
            if (mVisible) {
                hide();
            } else {
                showThenDelayedHide();
            }
        }
    };

    public SystemUiHiderFacade(Activity activity, View anchorView, View controlsView) {
        mActivity = activity;
        mAnchorView = anchorView;
        mControlsView = controlsView;

        // The touch is not consumed and the toggle is posted, so the activity still sees the
        // touch, with the bars as they were.
        mAnchorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mHandler.post(mToggleRunnable);
                }
                return false;
            }
        });
        // The system shows its bars again on the first touch while hidden; follow it.
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (!mVisible && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    showThenDelayedHide();
                }
            }
        });
    }

    /** Shows the bars and controls and keeps them, taps included, until showThenDelayedHide. */
    public void showOnly() {
        mHandler.removeCallbacks(mHideRunnable);
        mPinned = true;
        setVisible(true);
    }

    public void showThenDelayedHide() {
        showOnly();
        mPinned = false;
        mHandler.postDelayed(mHideRunnable, HIDE_DELAY_MILLIS);
    }

    private void hide() {
        mHandler.removeCallbacks(mHideRunnable);
        setVisible(false);
    }

    private void setVisible(boolean visible) {
        mVisible = visible;
        mAnchorView.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : HIDE_FLAGS);
        mControlsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        ActionBar actionBar = mActivity instanceof AppCompatActivity
                ? ((AppCompatActivity) mActivity).getSupportActionBar() : null;
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }
}
