/*
 * Holds per-id video durations and highlight tag lists in two separate maps. As an Observable it
 * marks itself changed on each update, but observers hear of it only when a caller then invokes
 * notifyObservers.
 */
package com.torterex.smarty.view.listeners;

import com.torterex.smarty.domain.model.mediaLibrary.ThumbnailHilightTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

public class ThumbnailMetadataTracker extends Observable {
    private HashMap<Long, Entry> mDurationMap = new HashMap<>();
    private HashMap<Long, List<ThumbnailHilightTag>> mTagMap = new HashMap<>();

    public void updateVideoDuration(long id, int videoDuration) {
        Entry entry = getOrCreate(id);
        entry.VideoDuration = videoDuration;
        // getOrCreate does not store new entries, so this put is what adds a first-time id.
        mDurationMap.put(id, entry);
        setChanged();
    }


    public void updateTags(long id, List<ThumbnailHilightTag> tags) {
        // The caller's list is stored as given and replaces any earlier one. If null is stored,
        // getTags turns it into an empty list.
        mTagMap.put(id, tags);
        setChanged();
    }
    public Entry getEntry(long id) {
        // Returns null for ids that never had a duration set.
        return mDurationMap.get(id);
    }

    public List<ThumbnailHilightTag> getTags(long id) {
        List<ThumbnailHilightTag> tags = mTagMap.get(id);
        // Never returns null. The empty list is new and not stored, so adding to it does not
        // change the tracker.
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    /**
     * Empties both maps without calling setChanged.
     */
    public void clear() {
        mDurationMap.clear();
        mTagMap.clear();
    }

    private Entry getOrCreate(long id) {
        Entry entry = mDurationMap.get(id);
        if (entry == null) {
            entry = new Entry();
        }
        return entry;
    }

    public static class Entry {
        public int VideoDuration;
    }
}
