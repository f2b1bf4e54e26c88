/*
 * Binds one transport stream PID to its elementary stream parser and to the queue that receives
 * its CopyDataInfo chunks, and tracks the PID's 4-bit continuity counter.
 */
package com.torterex.wsdk.domain.streaming.player;

import java.util.concurrent.BlockingQueue;

class DemuxFilter {
    public static final String TAG = DemuxFilter.class.getSimpleName();

    private final int mPid;
    private final IEsParser mEsParser;
    private final BlockingQueue<CopyDataInfo> mCopyQueue;
    /**
     * Holds -1 until the first packet is seen.
     */
    private int mContinuityCounter = -1;

    public DemuxFilter(final int pid, final IEsParser esParser, final BlockingQueue<CopyDataInfo> copyQueue) {
        mPid = pid;
        mEsParser = esParser;
        mCopyQueue = copyQueue;
    }

    public int getPid() {
        return mPid;
    }

    public IEsParser getEsParser() {
        return mEsParser;
    }

    public BlockingQueue<CopyDataInfo> getCopyQueue() {
        return mCopyQueue;
    }

    /**
     * Returns true on the first call, or when the value is the previous one plus one, wrapping 15
     * to 0; for example, stored 15 then 0 is true, and stored 4 then 6 is false. Either way, the
     * received value is stored for the next check.
     */
    public boolean checkContinuityCounter(final int continuityCounter) {
        boolean result = false;
        if (mContinuityCounter == -1) {
            // first encounter
            result = true;
        }
        else {
            mContinuityCounter += 1;
            if (mContinuityCounter > 0x0f) {
                mContinuityCounter = 0;
            }
            if (mContinuityCounter != continuityCounter) {
                mContinuityCounter = continuityCounter;
                result = false;
            }
            else {
                result = true;
            }
        }
        mContinuityCounter = continuityCounter;

        return result;
    }
}
