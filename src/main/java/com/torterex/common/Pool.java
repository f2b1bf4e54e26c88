package com.torterex.common;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Manages the filled and empty buffers. The {@link #mFilledBuffers} and {@link #mEmptyBuffers} will never
 * exceed the number of elements the pool was created with.
 */
public class Pool<E> {
    private static final String TAG = Pool.class.getSimpleName();

    /**
     * Instance field initializers run before the constructor body, so this no-op listener already
     * exists when the constructor falls back to it.
     */
    private final IElementListener EMPTY_ELEMENT_LISTENER = new IElementListener<E>() {
        @Override
        public void reset(E elem) {
            // Do nothing by default.
        }
    };

    private final BlockingQueue<E> mFilledBuffers;
    private final BlockingQueue<E> mEmptyBuffers;
    private final Collection<E> mElements;
    private final IElementListener<E> mElementListener;

    public Pool(final Collection<E> elems) {
        this(elems, null);
    }
    /**
     * Creates a pool from the given elements, all of which start out empty.
     * @param elems the elements of the pool
     * @param elementListener called to reset an element when it is returned empty; may be null
     */
    public Pool(final Collection<E> elems, final IElementListener elementListener) {
        // Both queues are bounded by the element count, so neither holds more than the pool's
        // elements. An empty collection makes ArrayBlockingQueue throw IllegalArgumentException.
        mFilledBuffers = new ArrayBlockingQueue<E>(elems.size());
        mEmptyBuffers = new ArrayBlockingQueue<E>(elems.size());
        mElements = elems;
        mElementListener = elementListener != null ? elementListener : EMPTY_ELEMENT_LISTENER;
        // A new pool starts with every element reset and empty, so getEmptyCount() equals
        // elems.size().
        reset();
    }

    /**
     * Takes an empty element waiting indefinitely if necessary until one is available.
     * @return empty element
     * @throws InterruptedException
     */
    public E takeEmpty() throws InterruptedException {
        return mEmptyBuffers.take();
    }

    /**
     * Takes an empty element waiting for the specified amount of time if necessary for the buffer to become available.
     * @return empty element or null
     * @throws InterruptedException
     */
    public E pollEmpty(long timeout, TimeUnit unit) throws InterruptedException {
        return mEmptyBuffers.poll(timeout, unit);
    }

    /**
     * Returns an empty element to the Pool. Must be one of the elements that was used to create the original collection.
     * @param elem
     */
    public void putEmpty(E elem) {
        // Membership is checked with equals, so objects from outside the pool never enter the
        // empty queue.
        if (mElements.contains(elem)) {
            mElementListener.reset(elem);
            // offer never blocks; if the empty queue is already at capacity the element is not
            // added.
            mEmptyBuffers.offer(elem);
        } else {
            Log.w(TAG, "invalid element, " + elem.toString());
        }
    }

    /**
     * Empties the pool and resets all elements.
     */
    public void reset() {
        // Both queues are cleared first so the empty queue has room for every element. With 4
        // elements and 2 still empty, only 2 of the 4 offers would otherwise succeed.
        mEmptyBuffers.clear();
        mFilledBuffers.clear();

        for (E elem : mElements) {
            mElementListener.reset(elem);
            mEmptyBuffers.offer(elem);
        }
    }

    /**
     * Takes a filled element waiting indefinitely for one to become available.
     * @return element
     * @throws InterruptedException
     */
    public E takeFilled() throws InterruptedException {
        return mFilledBuffers.take();
    }

    /**
     * Takes a filled element waiting for the specified amount of time for one to become available.
     * @param timeout
     * @param unit
     * @return element or null
     * @throws InterruptedException
     */
    public E pollFilled(long timeout, TimeUnit unit) throws InterruptedException {
        return mFilledBuffers.poll(timeout, unit);
    }

    /**
     * Returns a filled element to the pool.
     * @param elem
     * @return true if the element is inserted; otherwise false if the queue is full
     */
    public boolean putFilled(E elem) {
        // offer returns false rather than blocking once the filled queue holds as many elements as
        // the pool.
        return mFilledBuffers.offer(elem);
    }

    /**
     * Returns the number of filled elements.
     * @return number of filled
     */
    public int getFilledCount() {
        // The count is a snapshot that other threads may change right after.
        return mFilledBuffers.size();
    }

    /**
     * Returns the number of empty elements.
     * @return number of empty
     */
    public int getEmptyCount() {
        return mEmptyBuffers.size();
    }

    public E peekFilled() {
        return mFilledBuffers.isEmpty() ? null : mFilledBuffers.peek();
    }

    public interface IElementListener<E> {
        void reset(E elem);
    }
}
