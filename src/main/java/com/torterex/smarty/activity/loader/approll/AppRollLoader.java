/*
 * Loads app-roll media, chooses one of three gateway queries from the filter given at
 * construction, and logs how long the query took. With no filter, it loads one session's folder
 * and group. A multishot filter goes through the grouped thumbnail query, and any other filter
 * runs its URI and selection as a plain thumbnail query. The loader observes both the app-roll
 * images URI and the video URI, so a change to either is seen.
 */
package com.torterex.smarty.activity.loader.approll;

import android.content.Context;
import android.database.ContentObserver;

import com.torterex.common.Log;
import com.torterex.smarty.activity.loader.FilterMediaSelection;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.provider.GoProColumns;

import java.util.List;

public class AppRollLoader extends AppRollMediaLoaderBase {

    public static final String TAG = AppRollLoader.class.getSimpleName();
    private final AppRollGateway mGateway = new AppRollGateway();
    private final String mSessionId;
    private final int mFolderId;
    private final int mGroupId;
    private final FilterMediaSelection mFilterMediaSelection;

    public AppRollLoader(final Context context, final FilterMediaSelection fms,
            final String sessionId, final int folderId, final int groupId) {
        super(context);
        mFilterMediaSelection = fms;
        mSessionId = sessionId;
        mFolderId = folderId;
        mGroupId = groupId;
    }

    /** Lists only the media of these albums; null lists all. */
    public AppRollLoader setBucketIds(final String[] bucketIds) {
        // Stored on this loader's own gateway, so the album filter applies to every later load;
        // returns this so calls can be chained.
        mGateway.setBucketIds(bucketIds);
        return this;
    }

    @Override
    protected List<AppRollMedia> loadData() {
        Log.d(TAG, "before getMedia"); //$NON-NLS-1$
        final long start = System.currentTimeMillis();
        List<AppRollMedia> mediaItems;
        if (mFilterMediaSelection == null) {
            mediaItems = mGateway.getMedia(getContext(), mSessionId, mFolderId, mGroupId);
        } else if (mFilterMediaSelection.getFilterType() != FilterMediaSelection.MULTISHOT_ONLY) {
            mediaItems = mGateway.getThumbnails(getContext(),
                    mFilterMediaSelection.getUri(),
                    mFilterMediaSelection.getSelection(),
                    mFilterMediaSelection.getSelectionArgs());
        } else {
            mediaItems = mGateway.getThumbnailsByGroup(getContext(),
                    mFilterMediaSelection.getUri(),
                    mFilterMediaSelection.getSelection(),
                    mFilterMediaSelection.getSelectionArgs());
        }

        final long end = System.currentTimeMillis();
        // Wall-clock difference: for example, a start of 1000 and an end of 1250 logs "getMedia
        // 250 msecs".
        Log.d(TAG, String.format("getMedia %d msecs", (end - start)));
        return mediaItems;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer) {
        getContext()
                .getContentResolver()
                .registerContentObserver(
                        GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES, true, observer);
        getContext()
                .getContentResolver()
                .registerContentObserver(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO, true,
                        observer);
    }
}
