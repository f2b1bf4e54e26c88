package com.torterex.wsdk.domain.streaming;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * This class is responsible for the generation of {@link ByteBuffer}s used to hold
 * data received from the camera.  Buffers are sized to accommodate 64 datagrams of
 * 1328 bytes each for a theoretical maximum capacity,  per buffer, of 84,992 bytes.
 *
 */
public class ByteBufferPool {
    /**
     * 64 datagrams × 1328 bytes = 84992, which is DEFAULT_BUFFER_SIZE.
     */
    private static final int DATAGRAMS_PER_BUFFER = 64;
    private static final int DEFAULT_BUFFER_COUNT = 3;
    public static final int DEFAULT_BUFFER_SIZE = 84992;

    public static final IAllocator DEFAULT_ALLOCATOR = new IAllocator() {
        @Override
        public ByteBuffer allocate(int bufferSize) {
            return ByteBuffer.allocate(bufferSize);
        }
    };

    public static final IAllocator DIRECT_ALLOCATOR = new IAllocator() {
        @Override
        public ByteBuffer allocate(int bufferSize) {
            return ByteBuffer.allocateDirect(bufferSize);
        }
    };

    private final BlockingQueue<Segment> mFilledBuffers;
    private final BlockingQueue<Segment> mEmptyBuffers;
    private final Segment[] mSegmentPool;

    public ByteBufferPool() {
        this(DEFAULT_BUFFER_COUNT, DEFAULT_BUFFER_SIZE);
    }

    public ByteBufferPool(int bufferSize) {
        this(DEFAULT_BUFFER_COUNT, bufferSize);
    }

    public ByteBufferPool(int bufferCount, int bufferSize) {
        this(bufferCount, bufferSize, DEFAULT_ALLOCATOR);
    }

    public ByteBufferPool(IAllocator allocator) {
        this(DEFAULT_BUFFER_COUNT, DEFAULT_BUFFER_SIZE, allocator);
    }

    /**
     * Both queues are bounded to bufferCount, so every segment fits in either queue. The pool
     * never grows after construction.
     */
    public ByteBufferPool(int bufferCount, int bufferSize, IAllocator allocator) {
        mFilledBuffers = new ArrayBlockingQueue<Segment>(bufferCount);
        mEmptyBuffers = new ArrayBlockingQueue<Segment>(bufferCount);
        mSegmentPool = new Segment[bufferCount];
        for (int i = 0; i < mSegmentPool.length; i++) {
            // Each segment's id is its index in mSegmentPool, which putEmpty(int) relies on to
            // find it.
            mSegmentPool[i] = new Segment(i, allocator.allocate(bufferSize));
        }

        // Starts with every segment in the empty queue and none filled.
        reset();
    }

    /**
     * Removes the head of Empty Segment queue,  retrieves and removes it, waiting until one is
     * available if necessary.
     *
     * @return the head of Empty Segment queue
     * @throws InterruptedException if interrupted while waiting
     */
    public Segment takeEmpty() throws InterruptedException {
        return mEmptyBuffers.take();
    }

    /**
     * Returns a Segment to the Empty Segment queue making it available for reuse.
     *
     * @param buffer the Segment to release
     */
    public void putEmpty(Segment buffer) {
        // Clears the segment before it is queued, so takeEmpty always hands out a cleared segment.
        buffer.clear();
        // The offer result is ignored. A segment that does not fit is dropped from the queue, for
        // example one released twice while the queue is full.
        mEmptyBuffers.offer(buffer);
    }

    public void putEmpty(int id) {
        // Out-of-range ids, including MediaBuffer's negative sentinel ids, are ignored.
        if (id >= 0 && id < mSegmentPool.length) {
            putEmpty(mSegmentPool[id]);
        }
    }

    /**
     * Resets the Pool so that all Segments are available.
     */
    public void reset() {
        // Segments held by callers at this point are also re-queued below. A later putEmpty or
        // putFilled of such a segment can then put it in a queue a second time.
        mEmptyBuffers.clear();
        mFilledBuffers.clear();
        for (int i = 0; i < mSegmentPool.length; i++) {
            mSegmentPool[i].clear();
            mEmptyBuffers.offer(mSegmentPool[i]);
        }
    }

    /**
     * Removes the head of Filled queue, retrieves and removes it, waiting until one is
     * available if necessary.
     *
     * @return the next Filled Segment
     * @throws InterruptedException if interrupted while waiting
     */
    public Segment takeFilled() throws InterruptedException {
        return mFilledBuffers.take();
    }

    /**
     * Inserts the specified Segment into the Filled queue.
     *
     * @param buffer the Segment to offer
     * @return <tt>true</tt> if the Segment was added to this queue, <tt>false</tt> otherwise
     */
    public boolean putFilled(Segment buffer) {
        // This does not block. It returns false when the filled queue already holds bufferCount
        // segments.
        return mFilledBuffers.offer(buffer);
    }

    /**
     * @return the number of Segments in the Filled queue
     */
    public int getFilledCount() {
        return mFilledBuffers.size();
    }

    /**
     * @return the number of Segments in the Empty queue
     */
    public int getEmptyCount() {
        return mEmptyBuffers.size();
    }

    public Segment peekFilled() {
        // Returns null when nothing is filled and never waits. Use takeFilled to block.
        return mFilledBuffers.isEmpty() ? null : mFilledBuffers.peek();
    }

    /**
     * Strategy pattern for allocating {@link ByteBuffer}s.
     */
    public interface IAllocator {
        ByteBuffer allocate(int capacity);
    }
}
