package com.torterex.smarty.activity.video;

/**
 * Returns an int of milliseconds from long inputs, so estimates must fit in int range.
 */
public interface IEstimatedTimeLeftStrategy
{
    /**
     * Estimates the time remaining in a process.
     *
     * @param timeElapsed Time elapsed since the start of the process (in milliseconds).
     * @param partDone Amount of the process completed.
     * @param total Total estimated length of the process.
     * @return The estimated time remaining (in milliseconds).
     */
    int estimateTimeLeft(long timeElapsed, long partDone, long total);

    /**
     * Reset any timers used by this interface as it is only valid to estimate time left once per reset.
     */
    void reset();
}
