/*
 * Loads the highlight tags of one media item by its id through the thumbnail gateway. It registers
 * no content observer, so nothing here starts a reload when those tags change.
 */
package com.torterex.smarty.activity.loader;

import android.content.Context;
import android.database.ContentObserver;

import com.torterex.android.AsyncListLoader;
import com.torterex.smarty.domain.applogic.mediaLibrary.ThumbnailGateway;
import com.torterex.smarty.domain.model.mediaLibrary.ThumbnailHilightTag;

import java.util.List;

public class CameraHilightTagsLoader extends AsyncListLoader<ThumbnailHilightTag> {
    private static final String TAG = "CameraHighlightTagsLoader";

    private ThumbnailGateway mGateway = new ThumbnailGateway();

    private long mMediaId;

    public CameraHilightTagsLoader(Context context, long mediaId) {
        super(context);
        mMediaId = mediaId;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer) {
        // do nothing
    }

    @Override
    protected List<ThumbnailHilightTag> loadData() {
        return mGateway.getHilightTagsForId(getContext(), mMediaId);
    }
}
