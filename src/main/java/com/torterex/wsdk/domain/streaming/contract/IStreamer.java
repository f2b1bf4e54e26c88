/*
 * Contract for a streamer that pauses and resumes by guid, tears down, and takes an integer
 * aspect-ratio strategy; EMPTY ignores every call.
 */
package com.torterex.wsdk.domain.streaming.contract;

public interface IStreamer
{
    public static final IStreamer EMPTY = new IStreamer()
    {
        @Override public void pause(String guid) {}
        @Override public void resume(String guid) {}
        @Override public void teardown() {}

        @Override
        public void setAspectRatioStrategy(int aspect) {}
    };

    void pause(String guid);
    void resume(String guid);
    void teardown();
    void setAspectRatioStrategy(int aspect);
}
