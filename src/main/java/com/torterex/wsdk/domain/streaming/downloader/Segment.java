package com.torterex.wsdk.domain.streaming.downloader;

import java.nio.ByteBuffer;

/**
 * A numbered segment wrapping the byte buffer a downloader fills.
 */
public class Segment {

    private final int id;

    private final ByteBuffer buf;

    public Segment(int id, ByteBuffer buffer) {
        this.id = id;
        buf = buffer;
    }

    /**
     * getter
     * 
     * @return id
     */
    public int id() {
        return id;
    }

    /**
     * getter
     * 
     * @return byte buffer
     */
    public ByteBuffer buffer() {
        return buf;
    }

    /**
     * Get size of underlying buffer.
     * 
     * @return size
     */
    public int size() {
        // Counts the bytes written so far, not the capacity.
        return buf.position();
    }

    /**
     * clear
     */
    public void clear() {
        buf.clear();
    }

    /**
     * boolean isFull
     * 
     * @return whether the underlying buffer is full or not.
     */
    public boolean isFull() {
        // Full once the position reaches the limit, which equals the capacity after clear().
        return buf.remaining() == 0;
    }
}
