package com.torterex.wsdk.domain.streaming.contract;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.io.IOException;

/**
 * Source of stream data that fills segments for the demuxer.
 */
public interface IDownloader {
    void start();

    void stop();

    void fill(Segment segment) throws IOException, IllegalStateException, InterruptedException;

    void setStatusListener(StatusListener listener);

    interface StatusListener {
        void onSocketTimeout();
    }
}
