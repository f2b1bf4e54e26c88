/*
 * Enum singleton that hands out sequential long ids from 0, thread-safely through AtomicLong.
 */
package com.torterex.common;

import java.util.concurrent.atomic.AtomicLong;

public enum IdGenerator {

    INSTANCE;

    private final AtomicLong mCounter;

    IdGenerator() {
        mCounter = new AtomicLong();
    }

    public long get() {
        return mCounter.getAndIncrement();
    }
}
