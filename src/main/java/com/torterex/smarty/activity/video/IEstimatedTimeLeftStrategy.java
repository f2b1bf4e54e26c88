package com.torterex.smarty.activity.video;

/**
 * Returns an int of seconds from long inputs, so estimates must fit in int range.
 */
public interface IEstimatedTimeLeftStrategy
{
    /**
     * Estimates the time remaining in a process.
     *
     * @param total Total estimated length of the process.
     * @param partDone Amount of the process completed.
     * @param timeElapsed Time elapsed since the start of the process (in milliseconds).
     * @return The estimated time remaining (in seconds).
     */
    int estimateTimeLeft(long total, long partDone, long timeElapsed);

    /**
     * Reset any timers used by this interface as it is only valid to estimate time left once per reset.
     */
    void reset();
}
