/*
 * Loads the thumbnails of camera media, either for one folder and group or from a query the caller
 * supplies, and attaches each thumbnail's highlight tags before returning the list. Group and
 * chapter counters are rebuilt at the start of every load, so getGroupCounter reflects the most
 * recent loadData run. A content observer on the thumbnails URI watches that data for changes.
 */
package com.torterex.smarty.activity.loader;

import android.content.Context;
import android.database.ContentObserver;

import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.applogic.mediaLibrary.ThumbnailGateway;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.provider.GoProColumns;

import java.util.List;

public class CameraContentLoader extends ThumbnailLoaderBase {

    /**
     * When null, loadData queries by folder and group; otherwise this object's URI, selection and
     * arguments drive the query and the two ids are not used.
     */
    private final FilterMediaSelection mFilterMediaSelection;
    private ThumbnailGateway mGateway = new ThumbnailGateway();

    private final int mGroupId;
    private final int mFolderId;

    private MediaItemDuration.GroupCounter<Thumbnail> mGroupCounter;
    private MediaItemDuration.GroupCounter<Thumbnail> mChapterCounter;

    public CameraContentLoader(Context context, FilterMediaSelection fms, int folderId, int groupId) {
        super(context);
        mFilterMediaSelection = fms;
        mGroupId = groupId;
        mFolderId = folderId;
    }

    @Override
    protected List<Thumbnail> loadData() {
        // setup group counters
        mGroupCounter = mGateway.createGroupCounter(getContext());
        mChapterCounter = mGateway.createChapterCounter(getContext());

        List<Thumbnail> thumbs;
        if (mFilterMediaSelection == null) {
            thumbs = mGateway.getMedia(getContext(), mFolderId, mGroupId);
        } else {
            thumbs = mGateway.getMediaWhere(getContext(), mFilterMediaSelection.getUri(),
                    mFilterMediaSelection.getSelection(), mFilterMediaSelection.getSelectionArgs());
        }

        // Each thumbnail gets its own gateway lookup, so 200 thumbnails mean 200 tag queries.
        for (Thumbnail thumb : thumbs) {
            thumb.setHilightTags(mGateway.getHilightTagsForId(getContext(), thumb.getId()));
        }

        return thumbs;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer) {
        // Passing true also matches descendant URIs of the thumbnails URI.
        getContext().getContentResolver().registerContentObserver(
                GoProColumns.Thumbnail.URI_THUMBNAILS, true, observer);
    }

    /**
     * @return The GroupCounter object created in {@link #loadData()}, or null
     *         if it has not run yet.
     */
    public MediaItemDuration.GroupCounter<Thumbnail> getGroupCounter() {
        return mGroupCounter;
    }

}
