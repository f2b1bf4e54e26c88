package com.torterex.wsdk.domain.streaming.contract;

public interface IStreamer
{
    public static final IStreamer EMPTY = new IStreamer()
    {
        @Override public void pause(String reason) {}
        @Override public void resume(String reason) {}
        @Override public void teardown() {}

        @Override
        public void setAspectRatioStrategy(int aspect) {}
    };

    void pause(String reason);
    void resume(String reason);
    void teardown();
    void setAspectRatioStrategy(int aspect);
}
