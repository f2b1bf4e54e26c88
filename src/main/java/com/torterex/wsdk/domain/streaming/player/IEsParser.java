package com.torterex.wsdk.domain.streaming.player;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Reads stream metadata from an elementary stream sample.
 */
public interface IEsParser {
    void parse(ByteBuffer es, MetadataHolder metadataHolder) throws BufferUnderflowException, IOException;

    /**
     * The picture size read from the stream; 0 while unknown.
     */
    class MetadataHolder {
        public int width;
        public int height;

        public void reset() {
            width = 0;
            height = 0;
        }
    }
}
