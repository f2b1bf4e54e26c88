/*
 * Estimates transfer progress from a total size and a current size that callers keep updating.
 * start() records the reference time that getSecondsRemaining measures the rate against, so it
 * must be called before time estimates mean anything.
 */
package com.torterex.internal.domain.applogic;

import android.os.SystemClock;

/**
 * Helper class for tracking some stateful progress values.
 */
public class ProgressState {

    private long mStartTime;
    private long mTotalSize;
    private long mCurrentSize;

    public ProgressState() {
        this(0);
    }

    public ProgressState(int totalSize) {
        mTotalSize = totalSize;
    }

    public void start(final int offsetMillis) {
        mStartTime = SystemClock.elapsedRealtime()+offsetMillis;
    }

    public int getPercentComplete() {
        return (int) ((float) mCurrentSize / (float) mTotalSize * 100);
    }

    /**
     * The rate is bytes per second over elapsed time. For example, total 1000 and current 200
     * after 2000 ms gives 100 per second, so 800/100 + 1 = 9 seconds. A result of -1 means no
     * estimate yet.
     */
    public int getSecondsRemaining() {
        long cur = SystemClock.elapsedRealtime() - mStartTime;
        long bps = 0;
        if (cur > 0) {
            bps = ((mCurrentSize * 1000) / cur);
        }
        int timeLeft = -1;
        // No time estimate for the first 10% of transfer progress.
        if (mCurrentSize >= (0.1 * mTotalSize)) {
            if (bps > 0) {
                timeLeft = (int) ((mTotalSize - mCurrentSize) / bps) + 1;
            }
        }
        return timeLeft;
    }

    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
    }

    public void setCurrentSize(long currentSize) {
        mCurrentSize = currentSize;
    }
}
