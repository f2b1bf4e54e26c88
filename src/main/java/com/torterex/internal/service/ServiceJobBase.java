package com.torterex.internal.service;

import android.support.annotation.WorkerThread;

import com.torterex.common.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A job that submits itself to an executor held only through a weak reference, so a queued job
 * never keeps the executor alive.
 */
public abstract class ServiceJobBase implements Callable<Void> {

    private static final String TAG = ServiceJobBase.class.getSimpleName();

    public static final long INVALID_REQUEST_ID = -1L;
    private final long mId;
    protected final WeakReference<ExecutorService> mExecutorRef;
    protected Future<Void> mTask;
    protected volatile boolean mCancelRequested;
    /** Counted down when call() has ended, cancelled or not, or by cancel when the job never started, so that get can wait for the job itself. */
    private final CountDownLatch mEnded = new CountDownLatch(1);
    /** Claimed either by the submitted wrapper when it starts, or by cancel when it wins first. */
    private final AtomicBoolean mStarted = new AtomicBoolean(false);

    ServiceJobBase(ExecutorService executor, long id) {
        mExecutorRef = new WeakReference<>(executor);
        mId = id;
    }

    public long id() {
        return mId;
    }

    // execution step in job, submit itself
    public void execute() {
        // If the executor has been collected, nothing is submitted and mTask stays null.
        ExecutorService executor = mExecutorRef.get();
        if (executor != null) {
            mTask = executor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (!mStarted.compareAndSet(false, true)) {
                        return null;
                    }
                    try {
                        return ServiceJobBase.this.call();
                    } finally {
                        mEnded.countDown();
                    }
                }
            });
        }
    }

    public void cancel() {
        // The flag is set before interrupting, so call() also stops between samples, and a job
        // cancelled before submission still sees it.
        mCancelRequested = true;
        if (mTask == null) {
            Log.i(TAG, "null task, nothing to cancel");
        } else {
            mTask.cancel(true);
            if (mStarted.compareAndSet(false, true)) {
                mEnded.countDown();
            }
        }
    }

    @WorkerThread
    public void get(long timeout, TimeUnit timeUnit) throws ExecutionException, InterruptedException, TimeoutException {
        // A cancelled task's own get returns at once, while its call() may still be running.
        if (!mEnded.await(timeout, timeUnit)) {
            throw new TimeoutException();
        }
        mTask.get();
    }
}
