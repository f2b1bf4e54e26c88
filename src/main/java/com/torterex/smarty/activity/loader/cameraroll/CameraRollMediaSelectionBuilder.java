/*
 * Builds the filter that picks which camera-roll thumbnails to query. The static factory stores a
 * folder id and a group id, then at most one of photosOnly, videosOnly or multishotOnly sets the
 * selection, and build returns it. Each filter call replaces the previous selection rather than
 * combining with it. Photo and video selections are wrapped in a decorator that adds a group id
 * clause, so their where clause and arguments come from both layers. The multishot selection uses
 * the grouped thumbnails URI instead and takes no arguments.
 */
package com.torterex.smarty.activity.loader.cameraroll;

import com.torterex.common.Log;
import com.torterex.smarty.activity.loader.FilterMediaSelection;
import com.torterex.smarty.activity.loader.cloud.FilterMediaSelectionDecorator;
import com.torterex.smarty.provider.GoProColumns;

public class CameraRollMediaSelectionBuilder
{
    private final String TAG = CameraRollMediaSelectionBuilder.class.getSimpleName();

    private int mFolderId;
    private int mGroupId;

    /**
     * build returns this unchanged when no filter method has been called.
     */
    private FilterMediaSelection mSelection = FilterMediaSelection.DEFAULT;

    private CameraRollMediaSelectionBuilder(int folderId, int groupId)
    {
        mFolderId = folderId;
        mGroupId = groupId;
    }

    public static CameraRollMediaSelectionBuilder createSelection(int folderId, int groupId)
    {
        return new CameraRollMediaSelectionBuilder(folderId, groupId);
    }

    public CameraRollMediaSelectionBuilder photosOnly()
    {
        // With groupId 7, the decorator yields the selection "(group_id=?) AND (media_type=?)"
        // with args {"7", "1"}, because the decorator puts its own clause and arguments before the
        // wrapped ones.
        mSelection = decorateWithIdParameters(new FilterMediaSelection(FilterMediaSelection.PHOTOS_ONLY,
                                                                       GoProColumns.Thumbnail.URI_THUMBNAILS,
                                                                       "media_type=?",
                                                                       new String[] { String.valueOf(1) }));
        Log.d(TAG, "photosOnly(): " + mSelection);        
        return this;
    }

    public CameraRollMediaSelectionBuilder videosOnly()
    {
        mSelection = decorateWithIdParameters(new FilterMediaSelection(FilterMediaSelection.VIDEOS_ONLY,
                                                                       GoProColumns.Thumbnail.URI_THUMBNAILS,
                                                                       "media_type=?",
                                                                       new String[] { String.valueOf(2) }));
        Log.d(TAG, "videosOnly(): " + mSelection);
        return this;
    }

    public CameraRollMediaSelectionBuilder multishotOnly()
    {
        // This selection is not passed through decorateWithIdParameters, so the ids given to
        // createSelection do not affect it. Its clause has no placeholders, so the args are null.
        mSelection = new FilterMediaSelection(FilterMediaSelection.MULTISHOT_ONLY,
                                              GoProColumns.Thumbnail.URI_THUMBNAILS_GROUPED,
                                              "group_id>0",
                                              null);
        Log.d(TAG, "multishotOnly(): " + mSelection);
        return this;
    }

    public FilterMediaSelection build()
    {
        return mSelection;
    }

    /**
     * Wraps toDecorate in a group id clause only. The wrapped selection's clause and arguments
     * follow the group clause in the combined result.
     */
    private FilterMediaSelection decorateWithIdParameters(FilterMediaSelection toDecorate)
    {
        return decorateWithGroupId(toDecorate);
    }

    private FilterMediaSelection decorateWithFolderId(FilterMediaSelection toDecorate)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("folder_id");
        sb.append("=?)");
        return new FilterMediaSelectionDecorator(toDecorate.getFilterType(),
                                                 toDecorate.getUri(),
                                                 sb.toString(),
                                                 new String[] { String.valueOf(mFolderId) },
                                                 toDecorate);
    }

    /**
     * Builds the clause "(group_id=?)" and keeps the wrapped selection's filter type and URI, so
     * callers still see the photo or video type and the thumbnails URI.
     */
    private FilterMediaSelection decorateWithGroupId(FilterMediaSelection toDecorate)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("group_id");
        sb.append("=?)");
        return new FilterMediaSelectionDecorator(toDecorate.getFilterType(),
                                                 toDecorate.getUri(),
                                                 sb.toString(),
                                                 new String[] { String.valueOf(mGroupId) },
                                                 toDecorate);
    }
}
