/*
 * Maps media-type keys 1 to 5 to strategies that turn an item into the string shown with its
 * thumbnail: a formatted video duration, an empty string, or a group count. Instances are kept in
 * retain fragments under two tags. In the cloud instance, types 3 and 4 also show the duration.
 * setGroupCounter later replaces the strategies for 3 to 5, and getDuration routes every group
 * item through the strategy under key 3.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

import com.torterex.android.fragment.RetainFragment;
import com.torterex.common.GPTextUtil;
import com.torterex.smarty.domain.model.mediaLibrary.IHasDuration;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;

public class MediaItemDuration<T extends IHasDuration & IThumbnailResource> extends SparseArray<DurationStringStrategy<T>> {

    public static final String RETAIN_TAG = MediaItemDuration.class.getSimpleName();

    /**
     * Separate tag so the cloud and non-cloud instances live side by side in one FragmentManager.
     */
    public static final String RETAIN_TAG_CLOUD = "Cloud" + RETAIN_TAG;

    // returns a cached copy if it's already been created
    public static synchronized <U extends IHasDuration & IThumbnailResource> MediaItemDuration<U> findOrCreateInstance(FragmentManager fm) {
        // A non-cloud instance is constructed on every call and handed over as the candidate. The
        // stored object is cast unchecked to the caller's type parameter.
        RetainFragment mediaItemDurationFragment = RetainFragment.findOrCreateRetainFragment(fm, RETAIN_TAG,
                new MediaItemDuration<U>(false));
        return (MediaItemDuration<U>) mediaItemDurationFragment.getObject();
    }

    public static synchronized <U extends IHasDuration & IThumbnailResource> MediaItemDuration<U> findOrCreateCloudInstance(FragmentManager fm) {
        // Same lookup under the cloud tag, with a cloud-flavoured candidate.
        RetainFragment mediaItemDurationFragment = RetainFragment.findOrCreateRetainFragment(fm, RETAIN_TAG_CLOUD,
                new MediaItemDuration<U>(true));
        return (MediaItemDuration<U>) mediaItemDurationFragment.getObject();
    }

    public MediaItemDuration() {
        this(false);
    }

    /**
     * This is a constructor used to make a MediaItem Duration
     * @param isCloudMedia - if true, media types 3 and 4 also show the video duration
     *                     if false, only media type 2 shows it
     */
    public MediaItemDuration(boolean isCloudMedia) {
        // Single video strategy, shared by every key that shows a duration.
        DurationStringStrategy<T> videoDuration = new DurationStringStrategy<T> () {

            @Override
            public String getDuration(T mediaItem) {
                return getVideoDuration(mediaItem);
            }
        };

        // Keys are media types
        put (2, videoDuration);

        // Returns an empty string for any item. It is stored under key 1, which setGroupCounter
        // reads back.
        DurationStringStrategy<T> emptyDuration = new DurationStringStrategy<T> () {
            @Override
            public String getDuration(T mediaItem) {
                return "";
            }
        };

        put (1, emptyDuration);
        // When isCloudMedia is true, keys 3 and 4 share the video strategy with key 2.
        put (3, isCloudMedia ? videoDuration : emptyDuration);
        put (4, isCloudMedia ? videoDuration : emptyDuration);
        put (5, emptyDuration);
    }

    /**
     * Overwrites keys 3, 4 and 5 regardless of isCloudMedia. A count of zero or below yields an
     * empty string, so a group of 0 shows nothing.
     */
    public void setGroupCounter (final GroupCounter<T> groupCounter) {
        DurationStringStrategy<T> groupCounterStrategy;

        if (groupCounter != null) {
            groupCounterStrategy = new DurationStringStrategy<T>() {
                @Override
                public String getDuration(T mediaItem) {
                    final int count = groupCounter.getCount(mediaItem);
                    return (count > 0) ? Integer.toString(count) : "";
                }
            };
        }
        // Otherwise, default back to the empty duration string
        else {
            // Key 1 holds the empty strategy from the constructor. A null counter therefore blanks
            // 3 to 5, even where the cloud constructor had put the video strategy.
            groupCounterStrategy = get (1);
        }

        put (3, groupCounterStrategy);
        put (4, groupCounterStrategy);
        put (5, groupCounterStrategy);
    }

    public String getDuration(T mediaItem) {
        // Group items use key 3 whatever their own type. A type outside 1 to 5 has no entry, so
        // SparseArray.get returns null and the call on it throws.
        return mediaItem.isGroupType() ?
                get (3).getDuration(mediaItem)
                : get (mediaItem.getType()).getDuration(mediaItem);
    }

    public String getVideoDuration(T mediaItem) {
        // Formatting of the raw duration is left entirely to GPTextUtil.
        return GPTextUtil.getDurationString(mediaItem.getDuration());
    }

    public interface GroupCounter<TCounted> {
        public int getCount (TCounted item);
    }
}
