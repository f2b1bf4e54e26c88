/*
 * Callback reporting how many frames were dropped over an elapsed millisecond span; EMPTY ignores
 * every report.
 */
package com.torterex.wsdk.domain.streaming.contract;

public interface IVideoStatusObserver {

        public static final IVideoStatusObserver EMPTY = new IVideoStatusObserver()
        {
            @Override public void onDroppedFrames(int numDropped, long msElapsed) {}
        };

        void onDroppedFrames(int numDropped, long msElapsed);
}
