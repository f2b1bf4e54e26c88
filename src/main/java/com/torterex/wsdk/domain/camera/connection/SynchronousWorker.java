/*
 * Runs keyed commands one at a time on a single named background thread, each waiting for a
 * matching hand-off before the next starts. addCommand registers a capacity-one hand-off queue for
 * the command's key and appends the command to the pending batch. start seals that batch under a
 * random UUID and submits it to the executor, so batches run in the order start was called.
 * Another thread calls offer with the key to release the worker, which otherwise moves on after
 * three seconds. When a batch drains, its processed keys go to the completion callback, which is
 * posted to a Handler if one is given.
 */
package com.torterex.wsdk.domain.camera.connection;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

/**
 * This class processes objects in a queue by handing commands to an interested party and then automatically proceeding to the next item in the queue.  It assumes there is 
 * some way the interested party indicates to the worker that it is done processing the current object (e.g. like an http response)
 */ 
public class SynchronousWorker<T> {
    
    /**
     * A unit of work identified by a key; execute runs on the worker thread, and a later offer
     * must use the same key to end the wait that follows it.
     */
    public static abstract class SynchronousCommand
    {
        private final String mKey;
        
        public SynchronousCommand(String key)
        {
           mKey = key;
        }
        
        public String getKey()
        {
            return mKey;
        }
        
        public abstract void execute();
    }
    
    public static final String TAG = SynchronousWorker.class.getSimpleName();

    /**
     * A single thread means each batch submitted by start runs only after the previous one has
     * finished; the factory only names the thread for logs.
     */
    private ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("SynchronousWorker");
            return t;
        }
    });
    
    /**
     * Holds sealed batches keyed by the UUID that finishCommands creates; entries stay after their
     * batch has drained.
     */
    private final ConcurrentMap<UUID, BlockingQueue<SynchronousCommand>> mWorkQueueByThread = new ConcurrentHashMap<>();
    /**
     * The batch still being filled; start swaps in a fresh queue when it seals this one, so
     * commands added afterwards wait for the next start.
     */
    private BlockingQueue<SynchronousCommand> mWorkQueue = new LinkedBlockingQueue<>();
    
    //Map<command key, hand-off queue>
    private final Map<String, BlockingQueue<T>> mCommandQueueMap = new ConcurrentHashMap<>();
    
    /**
     * Synchronized with start so a command cannot land in a batch while that batch is being
     * swapped out. The key stays in the map until an offer succeeds or the worker's wait times
     * out, so adding the same key again before then fails the junit assertion with
     * AssertionFailedError.
     */
    synchronized public BlockingQueue<T> addCommand(SynchronousCommand command)
    {
        Assert.assertFalse("map already contains a command for this key: " + command.getKey(), mCommandQueueMap.containsKey(command.getKey()));
        
        // A queue of one, so a hand-off offered before the worker polls it waits there for the poll.
        BlockingQueue<T> queue =  new LinkedBlockingQueue<T>(1);
        mCommandQueueMap.put(command.getKey(), queue);
        mWorkQueue.offer(command);
        
        return queue;
    }
    
    /**
     * Relies on the caller holding the lock, as start does: it parks the current batch under a new
     * UUID and swaps in an empty queue, so the returned UUID looks up exactly the commands added
     * before this call.
     */
    private UUID finishCommands()
    {
        UUID uuid = UUID.randomUUID();
        mWorkQueueByThread.put(uuid, mWorkQueue);
        mWorkQueue = new LinkedBlockingQueue<>();
        
        return uuid;
    }
    
    /**
     * The default callback for start(), which passes no Handler, so it runs on the worker thread
     * and discards the keys.
     */
    private OnCompletionCallback NO_OP = new OnCompletionCallback()
    {
        @Override
        public void onComplete(List<String> processedKeys) {
        }
    };
    public void start()
    {
        start(NO_OP, null);
    }
    
    /**
     * A read-only live view of the sealed batches; a batch's queue empties as the worker takes
     * from it.
     */
    Map<UUID, BlockingQueue<SynchronousCommand>> getWorkQueueByRunnable()
    {
        return Collections.unmodifiableMap(mWorkQueueByThread);
    }
    
    /**
     * Seals a batch even when no command was added; in that case the loop is skipped and the
     * callback receives an empty list.
     */
    synchronized public void start(final OnCompletionCallback onComplete, final Handler callbackHandler)
    {
        UUID uuid = finishCommands();
        final BlockingQueue<SynchronousCommand> workQ = mWorkQueueByThread.get(uuid);
        
        mWorker.execute(new Runnable(){

            @Override
            public void run()
            {
                List<String> keysProcessed = new ArrayList<String>();
                try 
                {
                    
                    // Nothing adds to a sealed batch, so while isEmpty is false the following take
                    // returns without blocking.
                    while (!workQ.isEmpty())
                    {
                        SynchronousCommand command = workQ.take();
                        command.execute();
                        // The lookup happens after execute. If an offer for this key already
                        // succeeded, it removed the key, so queue is null and the worker moves on
                        // without waiting.
                        BlockingQueue<T> queue = mCommandQueueMap.get(command.getKey());
                        Log.d(TAG, "worker waiting for read: " + command.getKey());
                        //wait a max of 3 seconds for the previous request transaction to take the handoff from another thread
                        if (!Thread.currentThread().isInterrupted())
                        {
                            // Example: execute sends a request, and the reply thread calls
                            // offer(key, data) one second later, so poll returns the data after
                            // one second and the next command runs. With no offer, poll returns
                            // null after three seconds and the key is removed, so a late offer
                            // returns false. After shutdownNow sets the interrupt flag, the wait
                            // is skipped.
                            if (queue != null && queue.poll(3, TimeUnit.SECONDS) == null)
                            {
                                Log.d(TAG, "skipping uuid: "  + command.getKey());
                                mCommandQueueMap.remove(command.getKey());
                            }
                        }
                        // The key is recorded whether the hand-off arrived or timed out.
                        keysProcessed.add(command.getKey());

                    }
                    
                    Log.d(TAG, "worker finished");
                    // With a Handler, the callback runs on that Handler's thread; without one, it
                    // runs on the worker thread before the next batch starts.
                    if (callbackHandler != null)
                    {
                        callbackHandler.post(new Runnable(){
                           @Override
                           public void run()
                           {                       
                               onComplete.onComplete(keysProcessed);
                           }
                        });
                    }
                    else
                    {
                        onComplete.onComplete(keysProcessed);
                    }
                    
                } catch (InterruptedException e) 
                {
                    Log.d(TAG, "interrupted");
                    // An interrupt from take or poll ends the batch: the remaining commands do not
                    // run and the callback is not called. Setting the flag again keeps the
                    // interrupt visible to the executor.
                    Thread.currentThread().interrupt();
                }
            }
        });

    }

    public void stop()
    {
        // Interrupts the running batch and drops batches that have not started; after this the
        // executor rejects later start calls.
        mWorker.shutdownNow();
    }
    
    /**
     * Does not block. It returns false if the key is unknown. A success removes the key, so a second
     * offer for it returns false.
     */
    public boolean offer(String key, T data)
    {
        boolean success = false;
        
        BlockingQueue<T> queue = mCommandQueueMap.get(key);
        
        // The queue holds one item, and a success removes the key. If the offer lands before the
        // worker looks up the key, the worker finds no queue and continues without reading the
        // data.
        if (queue != null && queue.offer(data))
        {
            mCommandQueueMap.remove(key);
            success = true;
            Log.d(TAG, "offered: " + key + ", " + success);
        }
        else
        {
            Log.d(TAG, "offered: " + key + ", " + success);
        }
        
        return success;
    }
    
    /**
     * Receives the keys of one batch in the order they were executed.
     */
    public interface OnCompletionCallback
    {
        void onComplete(List<String> processedKeys);
    }
}
