package com.torterex.smarty.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.view.listeners.ProgressTracker;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * List item with thumbnail placeholder, title, and progress bar. Bind to a ProgressTracker in
 * an Activity or Fragment to observe progress.
 */


public class ProgressListItem extends LinearLayout implements Observer {

    private View mBtnCancel;

    /**
     * Thumbnail image view.
     */
    private ImageView mThumbnail;

    /**
     * Overlay image view.
     */
    private ImageView mOverlay;

    /**
     * Primary status text view.
     */
    private TextView mPrimary;

    /**
     * Secondary status text view.
     */
    private TextView mSecondary;

    /**
     * Unique identifier tracked by this view
     */
    private long mBoundToId = -1;

    /**
     * Progress tracker
     */
    private ProgressTracker mTracker;

    /**
     * Progress bar
     */
    private ProgressBar mProgressBar;

    public ProgressListItem(Context context) {
        super(context);
        init();
    }

    public ProgressListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Gets references to controls.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.listitem_batch_download, this, true);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_download);
        mPrimary = (TextView) findViewById(R.id.txt_status_primary);
        mSecondary = (TextView) findViewById(R.id.txt_status_secondary);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mThumbnail = (ImageView) findViewById(R.id.img_thumbnail);
        mOverlay = (ImageView) findViewById(R.id.img_overlay);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Without a tracker, updates do nothing. setBoundToId must also be set, or id -1 is looked
        // up.
        if (mTracker != null) {
            ProgressTracker.Entry entry = mTracker.getProgress(mBoundToId);
            if (entry == null) {
                // An id the tracker doesn't know is drawn as queued.
                reset();
            } else {
                // Any status other than -2, -1 or 1 is drawn as in progress.
                switch (entry.Status) {
                    case ProgressTracker.CANCELLED:
                        mSecondary.setText(R.string.canceled);
                        mProgressBar.setVisibility(View.GONE);
                        // The cancel listener is cleared only for canceled entries.
                        setOnCancelClick(null);
                        mBtnCancel.setVisibility(View.GONE);
                        break;
                    case ProgressTracker.FAILED:
                        mSecondary.setText(R.string.failed);
                        Drawable bg = mProgressBar.getProgressDrawable();
                        if (bg instanceof LayerDrawable) {
                            Drawable barBG = ((LayerDrawable) bg).findDrawableByLayerId(android.R.id.progress);
                            // The red tint sits on the progress layer and stays until reset clears
                            // it, so reused rows don't keep a failed look.
                            barBG.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                        }
                        // On failure the bar is filled to show the tint across its full width.
                        mProgressBar.setProgress(100);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mBtnCancel.setVisibility(View.GONE);
                        break;
                    case ProgressTracker.PASSED:
                        mSecondary.setText(R.string.done);
                        mProgressBar.setVisibility(View.GONE);
                        mBtnCancel.setVisibility(View.GONE);
                        break;
                    default:
                        // The float cast avoids integer division. For example, 512 of 2048 gives
                        // 25. A TotalSize of 0 gives Infinity or NaN, which cast to
                        // Integer.MAX_VALUE or 0.
                        int percentComplete = (int) ((float) entry.CurrentSize / entry.TotalSize * 100.0f);
                        mProgressBar.setProgress(percentComplete);

                        if (mProgressBar.getVisibility() != View.VISIBLE) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }

                        long bytesPerSecond;
                        final long elapsedTime = SystemClock.elapsedRealtime() - entry.StartTime;
                        if (elapsedTime > 0) {
                            // The division happens before multiplying by 1000, so the rate is
                            // whole bytes per ms. For example, 5,000,000 bytes in 2,000 ms gives
                            // 2,500,000 B/s, and rates under 1000 B/s become 0.
                            bytesPerSecond = (entry.CurrentSize / elapsedTime) * 1000;
                        } else {
                            // With zero elapsed time the app-wide rate from earlier downloads is
                            // used.
                            bytesPerSecond = SmartyApp.getInstance().getDownloadRate();
                        }
                        // Adding 1 rounds up. For example, 2,500,000 bytes left at 1,000,000 B/s
                        // gives 3 s. -1 means the rate is unknown, and updateSecondsRemaining
                        // ignores it, keeping the previous text.
                        int secondsRemaining = bytesPerSecond > 0 ? (int) ((entry.TotalSize - entry.CurrentSize) / bytesPerSecond) + 1 : -1;
                        updateSecondsRemaining(secondsRemaining);
                        if (percentComplete == 100) {
                            // The rate is stored on completion so the next download with no
                            // elapsed time has an estimate.
                            SmartyApp.getInstance().updateDownloadRate(bytesPerSecond);
                        }
                }
            }
        }
    }

    private int mSecondsRemaining;

    private void updateSecondsRemaining(int secondsRemaining) {
        // Unchanged or negative values leave the text as it is.
        if (mSecondsRemaining != secondsRemaining && secondsRemaining >= 0) {
            mSecondsRemaining = secondsRemaining;
            // Hours are counted as minutes. For example, 3725 s shows as 62 min 5 s.
            int minutes = secondsRemaining / 60;
            int seconds = secondsRemaining % 60;

            if (minutes > 0) {
                mSecondary.setText(String.format(Locale.US, getContext().getString(R.string.format_minutes_seconds), minutes, seconds));
            } else {
                mSecondary.setText(String.format(Locale.US, getContext().getString(R.string.format_seconds), seconds));
            }
        }
    }

    /**
     * Reset to default styles.
     */
    private void reset() {
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.GONE);
        mSecondary.setText(R.string.queued);
        mBtnCancel.setVisibility(View.VISIBLE);
        Drawable bg = mProgressBar.getProgressDrawable();
        if (bg instanceof LayerDrawable) {
            Drawable barBG = ((LayerDrawable) bg).findDrawableByLayerId(android.R.id.progress);
            // Removes the red tint left by a failed state.
            barBG.clearColorFilter();
        }
    }

    /**
     * Sets the onclick event associated with the cancel button
     *
     * @param onCancel The onclick listener to be advertised.
     */
    public void setOnCancelClick(OnClickListener onCancel) {
        mBtnCancel.setOnClickListener(onCancel);
    }


    /**
     * Sets the primary status text view.
     *
     * @param data the text to show
     */
    public void setPrimaryText(CharSequence data) {
        mPrimary.setText(data);
    }


    /**
     * Sets the overlay image resource and shows the overlay.
     *
     * @param res
     */
    public void setOverlayResource(int res) {
        mOverlay.setImageResource(res);
        // Nothing here hides the overlay again once it is shown.
        mOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * This view will track progress for entries in this tracker. The tracker should be sourced
     * from an activity or fragment with a lifecycle access to ProgressListItem, and should be bound
     * to using setBoundToId.
     *
     * @param tracker
     */
    public void setTracker(ProgressTracker tracker) {
        mTracker = tracker;
    }

    /**
     * Identifies this instance of ProgressListItem against updates published with an identifier
     * through ProgressTracker. See setTracker.
     *
     * @param boundToId The identifier used to bind to progress tracking.
     */
    public void setBoundToId(long boundToId) {
        mBoundToId = boundToId;
    }

    /**
     * Gets the thumbnail ImageView instance.
     *
     * @return The ImageView.
     */
    public ImageView getThumbnail() {
        return mThumbnail;
    }


}
