package com.torterex.smarty.domain.applogic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted Runnables one at a time, in order, on this thread's own Looper. Each command's
 * completion is reported through Callbacks on this same thread.
 */
public class ActionThread extends Thread {
    private static final String TAG = ActionThread.class.getSimpleName();
    /**
     * Shared no-op used in place of a null callbacks argument, so onComplete can always be called
     * without a check.
     */
    private static Callbacks sNullCallbacks = new Callbacks() {
        @Override
        public void onComplete(Runnable completedCommand) {
            //do nothing
        }
    };
    private Callbacks mCallbacks;
    private Handler mHandler;

    public ActionThread(Callbacks callbacks) {
        super();

        if (callbacks == null) {
            // Don't allow mCallbacks to be null
            callbacks = sNullCallbacks;
        }
        mCallbacks = callbacks;
    }

    @Override
    public void run() {
        try {
            Looper.prepare(); //this is like allowing handler to use the thread
            synchronized (this) {
                mHandler = new Handler(); //need to construct a handler to safely allow access from other threads.
                notifyAll();
            }
            Looper.loop(); //loop and lock thread until quitting
        }
        catch (Throwable t) {
            // any error silently ends the thread
        }
    }

    /**
     * start() returns before run() has made the handler, so callers wait for it while the thread
     * is alive.
     */
    private synchronized Handler getHandler() {
        boolean interrupted = false;
        while (mHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return mHandler;
    }

    public synchronized void addAction(final Runnable command) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                command.run();
                // Called only after the command returns. If the command throws, the exception
                // leaves Looper.loop, the catch in run() ends the thread, and onComplete is
                // skipped.
                mCallbacks.onComplete(command);
            }
        });
    }

    public synchronized void addAction(final Runnable command, long delayMillis) {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                command.run();
                mCallbacks.onComplete(command);
            }
        }, delayMillis);
    }

    public interface Callbacks {
        void onComplete(Runnable completedCommand);
    }
    
    public synchronized void removePendingPosts(){
        // A null token removes every pending post, delayed ones included, and also a quit() that
        // has not run yet.
        getHandler().removeCallbacksAndMessages(null);
    }

    public synchronized void quit() {
        // Quitting is posted rather than done directly, so commands queued ahead of it still run
        // first. Looper.quit then drops whatever is left, such as delayed posts not yet due.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Looper myLooper = Looper.myLooper();
                myLooper.quit();                
            }
        });
    }
}
