/*
 * Builds the FilterMediaSelection that AppRollLoader uses to pick its query. A static factory
 * records the session, folder and group ids. Each of photosOnly, videosOnly and multishotOnly
 * replaces the current filter, so the last call wins. build returns that filter, or
 * FilterMediaSelection.DEFAULT if none of them was called.
 */
package com.torterex.smarty.activity.loader.approll;

import android.text.TextUtils;

import com.torterex.smarty.activity.loader.FilterMediaSelection;
import com.torterex.smarty.activity.loader.cloud.FilterMediaSelectionDecorator;
import com.torterex.smarty.provider.GoProColumns;

public class AppRollMediaSelectionBuilder {

    /**
     * Starts as DEFAULT, an ALL_MEDIA selection with a null URI, clause and arguments.
     */
    private FilterMediaSelection mSelection = FilterMediaSelection.DEFAULT;
    private int mFolderId;
    private String mSessionId;
    private int mGroupId;

    private AppRollMediaSelectionBuilder(final String sessionId, final int folderId,
            final int groupId) {
        mSessionId = sessionId;
        mFolderId = folderId;
        mGroupId = groupId;
    }

    public static AppRollMediaSelectionBuilder createSelection(final String sessionId,
            final int folderId, final int groupId) {
        return new AppRollMediaSelectionBuilder(sessionId,
                folderId, groupId);
    }

    public AppRollMediaSelectionBuilder photosOnly() {
        // Images with group_id 0; multishotOnly takes the images with group_id above 0, so the two
        // filters never overlap.
        mSelection = new FilterMediaSelection(
                FilterMediaSelection.PHOTOS_ONLY,
                GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES,
                "group_id=0",
                null);
        return this;
    }

    public AppRollMediaSelectionBuilder videosOnly() {
        // Videos take no clause, so every row under the app-roll video URI matches.
        mSelection = new FilterMediaSelection(
                FilterMediaSelection.VIDEOS_ONLY,
                GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO,
                null,
                null);
        return this;
    }

    public AppRollMediaSelectionBuilder multishotOnly() {
        mSelection = new FilterMediaSelection(
                FilterMediaSelection.MULTISHOT_ONLY,
                GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES,
                "group_id>0",
                null);
        return this;
    }

    public FilterMediaSelection build() {
        return mSelection;
    }

    @SuppressWarnings("unused")
    private FilterMediaSelection decorateWithSessionId(final FilterMediaSelection s) {
        FilterMediaSelection sf = s;
        // Adds the session clause only when a session id is present; otherwise the selection comes
        // back unchanged.
        if (!TextUtils.isEmpty(mSessionId)) {
            final StringBuilder sb = new StringBuilder()
                    .append("(")
                    .append("session_id")
                    .append("=?)");
            // Each decorate method wraps the given selection in a FilterMediaSelectionDecorator.
            // The decorator gets a one-placeholder clause such as "(session_id=?)", the id as its
            // only argument, and the original selection passed last.
            sf = new FilterMediaSelectionDecorator(
                    s.getFilterType(), s.getUri(), sb.toString(), new String[] {
                        mSessionId
                    }, s);
        }
        return sf;
    }

    @SuppressWarnings("unused")
    private FilterMediaSelection decorateWithFolderId(FilterMediaSelection s) {
        StringBuilder sb = new StringBuilder()
                .append("(")
                .append("folder_id")
                .append("=?)");
        s = new FilterMediaSelectionDecorator(
                s.getFilterType(), s.getUri(), sb.toString(), new String[] {
                    String.valueOf(mFolderId)
                }, s);
        return s;
    }

    @SuppressWarnings("unused")
    private FilterMediaSelection decorateWithGroupId(FilterMediaSelection s) {
        StringBuilder sb = new StringBuilder()
                .append("(")
                .append("group_id")
                .append("=?)");
        s = new FilterMediaSelectionDecorator(
                s.getFilterType(), s.getUri(), sb.toString(), new String[] {
                    String.valueOf(mGroupId)
                }, s);
        return s;
    }

}
