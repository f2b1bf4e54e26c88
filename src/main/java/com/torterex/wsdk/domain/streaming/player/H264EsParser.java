/*
 * Runs each elementary stream buffer through one H264TrackParser kept for the object's lifetime
 * and copies the width and height it reports into the caller's MetadataHolder.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.wsdk.domain.streaming.player.h264.H264TrackParser;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * H264 elementary stream parser.
 */
public class H264EsParser implements IEsParser {
    private final H264TrackParser mH264TrackParser = new H264TrackParser();

    public static final String TAG = H264EsParser.class.getSimpleName();

    @Override
    public void parse(final ByteBuffer es,
                      final MetadataHolder metadataHolder) throws BufferUnderflowException, IOException {

        // Width and height are read only after parse returns; if parse throws, the holder is left
        // unchanged.
        mH264TrackParser.parse(es);
        metadataHolder.width = mH264TrackParser.getWidth();
        metadataHolder.height = mH264TrackParser.getHeight();
    }
}
