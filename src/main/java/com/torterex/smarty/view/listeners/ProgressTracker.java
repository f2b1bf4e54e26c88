/*
 * Records per-id transfer progress (status, start time, sizes) as mutable Entry objects in a map,
 * and acts as an Observable. The update methods only call setChanged, so observers hear nothing
 * until a caller also calls notifyObservers.
 */
package com.torterex.smarty.view.listeners;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;

public class ProgressTracker extends Observable {
    /**
     * Status codes stored in Entry.Status. A new Entry holds 0, which is UNKNOWN.
     */
    public static final int UNKNOWN = 0;
    public static final int PASSED = 1;
    public static final int FAILED = -1;
    public static final int CANCELLED = -2;

    private HashMap<Long, Entry> mProgress = new HashMap<>();

    public void updateStartTime(long id, long startTimeMillis) {
        Entry entry = getOrCreate(id);
        entry.StartTime = startTimeMillis;
        // getOrCreate does not store the entries it creates, so this put is what adds an id the
        // first time it is seen.
        mProgress.put(id, entry);
        setChanged();
    }

    /**
     * Only entries still UNKNOWN become CANCELLED; PASSED and FAILED keep their outcome. An id not
     * yet tracked gets a new entry and is cancelled. setChanged is not called here, so
     * notifyObservers alone will not report this change.
     */
    public void cancelPending(long id) {
        Entry entry = getOrCreate(id);
        if (entry.Status == UNKNOWN) {
            entry.Status = CANCELLED;
            mProgress.put(id, entry);
        }
    }

    public void updateStatus(long id, int status) {
        Entry entry = getOrCreate(id);
        entry.Status = status;
        mProgress.put(id, entry);
        setChanged();
    }

    public void updateProgress(long id, long totalSize, long currentSize) {
        Entry entry = getOrCreate(id);
        entry.CurrentSize = currentSize;
        entry.TotalSize = totalSize;
        mProgress.put(id, entry);
        setChanged();
    }

    public Entry getProgress(long id) {
        // Returns null for ids never tracked. Otherwise it returns the live Entry, which later
        // updates keep changing.
        return mProgress.get(id);
    }

    public void clear() {
        mProgress.clear();
    }

    /**
     * Each listed id is reset to a fresh UNKNOWN entry, and ids not in the list are left as they
     * are. A null list throws a NullPointerException from the loop.
     */
    public void init(List<Long> ids) {
        for (Long id : ids) {
            mProgress.put(id,  new Entry());
        }
    }

    private Entry getOrCreate(long id) {
        Entry entry = mProgress.get(id);
        if (entry == null) {
            entry = new Entry();
        }
        return entry;
    }

    public static class Entry {
        public int Status;
        public long StartTime;
        public long TotalSize;
        public long CurrentSize;
    }
}
