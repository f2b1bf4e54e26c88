package com.torterex.wsdk.domain.streaming.contract;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

/**
 * Splits the data of a filled segment into elementary streams.
 */
public interface IDemux {
    void process(Segment segment);
}
