/*
 * Returns a time-left figure in seconds from how far the download has got and how long it has run.
 * It extrapolates a total time from the progress ratio and returns -1 until two consecutive
 * estimates agree within 10 percent. After that it rounds up to 5-second steps and never returns a
 * higher value than before. State carries over between calls, so reset must be called before the
 * strategy is used for a new run.
 */
package com.torterex.smarty.activity.video;

import java.util.concurrent.TimeUnit;

/**
 * This estimate strategy will calculate an estimated time left for a download-like activity.
 * It will only display values when the initial estimate remains within a certain threshold and
 * will only ever decrease the displayed value.
 */
public class EstimateChangeThresholdStrategy implements IEstimatedTimeLeftStrategy
{
    /**
     * A relative change of 0.1, meaning 10 percent, between consecutive total-time estimates.
     */
    private static final double ESTIMATE_CHANGE_THRESHHOLD = .1;
    private static final int DISPLAYED_TIME_INCREMENT = 5;
    /**
     * The value -1 means no earlier estimate, so the first call can never meet the threshold.
     */
    private long mLastEstimatedTimeMS = -1;
    private int mLastDisplayedTime = -1;
    private boolean mThresholdMet = false;

    @Override
    public int estimateTimeLeft(long base, long progress, long timeRunning)
    {
        long estimatedTime = -1;
        int timeLeftEstimate = -1;

        if(progress > 0)
        {
            // Base over progress times elapsed time gives the projected total; for example, base
            // 100, progress 25 and 10000 ms elapsed give 40000 ms. When progress is 0 the estimate
            // stays -1.
            final double percentage =  (double)base / (double)progress;
            estimatedTime = (long) Math.ceil(percentage * timeRunning);
        }

        if(!mThresholdMet && mLastEstimatedTimeMS > 0)
        {
            // Continuing the example, progress 50 after 19000 ms gives 38000 ms, and |38000 -
            // 40000| / 40000 = 0.05, so the threshold is met and stays met until reset.
            double changePercent = Math.abs((double)(estimatedTime - mLastEstimatedTimeMS) / (double)mLastEstimatedTimeMS);
            if(changePercent < ESTIMATE_CHANGE_THRESHHOLD)
            {
                mThresholdMet = true;
            }
        }

        mLastEstimatedTimeMS = estimatedTime;

        if(mThresholdMet)
        {
            // The remaining time is the total minus the elapsed time, so 38000 - 19000 = 19000 ms,
            // which is 19 seconds.
            int seconds = (int)TimeUnit.MILLISECONDS.toSeconds(estimatedTime - timeRunning);

            if (seconds % DISPLAYED_TIME_INCREMENT == 0)
            {
                timeLeftEstimate = seconds;
            }
            else
            {
                // Rounds up to the next multiple of 5, so 19 becomes (3 + 1) * 5 = 20, while 20
                // stays 20.
                timeLeftEstimate = ((seconds / DISPLAYED_TIME_INCREMENT) + 1) * DISPLAYED_TIME_INCREMENT;
            }

            // The first value shown is accepted, and after that only equal or lower values are; if
            // the next value is 25, it returns the earlier 20 instead.
            if(mLastDisplayedTime < 0 || timeLeftEstimate <= mLastDisplayedTime)
            {
                mLastDisplayedTime = timeLeftEstimate;
            }
            else
            {
                timeLeftEstimate = mLastDisplayedTime;
            }
        }

        return timeLeftEstimate;
    }

    @Override
    public void reset()
    {
        mLastEstimatedTimeMS = -1;
        mLastDisplayedTime = -1;
        mThresholdMet = false;
    }
}
