/*
 * Builds the selection used for cloud media queries by wrapping a SelectionParameters value in one
 * SelectionParamDecorator per filter. createSelection picks a starting set of filters from a
 * collection type. Callers can chain more filter methods before build hands back the outermost
 * layer. Each filter method replaces the held selection with a new decorator around the previous
 * one, so the order of calls sets the nesting order.
 */
package com.torterex.smarty.activity.loader.cloud.media;

import com.torterex.cloud.adapter.mediaService.model.CloudMediaType;
import com.torterex.cloud.adapter.mediaService.model.CloudPublishingState;
import com.torterex.smarty.domain.applogic.data.SelectionParamDecorator;
import com.torterex.smarty.domain.applogic.data.SelectionParameters;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;

public class CloudMediaSelectionBuilder
{
    /**
     * Starts from SelectionParameters.DEFAULT, so a builder with no filters applied builds that
     * default unchanged.
     */
    private SelectionParameters mSelection = SelectionParameters.DEFAULT;

    public static CloudMediaSelectionBuilder createSelection(CloudMediaCollectionType type)
    {
        CloudMediaSelectionBuilder builder = new CloudMediaSelectionBuilder();
        // For example, HILIGHTED_MEDIA wraps DEFAULT in "deleted_date=0", then wraps that in
        // "hilight_count>0". A type with no case here reaches default and gets no filter at all.
        switch (type)
        {
        case PROFILE:
            builder.notDeletedMediaOnly().profileOnly();
            break;

        case HILIGHTED_MEDIA:
            builder.notDeletedMediaOnly().hilightedOnly();
            break;

        case DELETED_MEDIA:
            // DELETED_MEDIA is the only type that asks for a positive deleted date instead of
            // zero.
            builder.deletedMediaOnly();
            break;

        case USER:
        case ALL_MEDIA:
            builder.notDeletedMediaOnly();
            break;

        default:
            break;
        }
        return builder;
    }

    public CloudMediaSelectionBuilder notDeletedMediaOnly()
    {
        mSelection = new SelectionParamDecorator("deleted_date=0",
                null, mSelection);
        return this;
    }

    public CloudMediaSelectionBuilder deletedMediaOnly()
    {
        mSelection = new SelectionParamDecorator("deleted_date>0",
                null, mSelection);
        return this;
    }

    public CloudMediaSelectionBuilder hilightedOnly()
    {
        mSelection = new SelectionParamDecorator("hilight_count>0",
                null, mSelection);
        return this;
    }

    public CloudMediaSelectionBuilder profileOnly()
    {
        // The Published state's database value is passed as a bound argument for the placeholder
        // rather than written into the clause text.
        mSelection = new SelectionParamDecorator("publish_state=?",
                new String[] { String.valueOf(CloudPublishingState.Published.getDbValue()) },
                mSelection);
        return this;
    }

    public CloudMediaSelectionBuilder photosOnly()
    {
        mSelection = new SelectionParamDecorator("media_type=?",
                new String[] { String.valueOf(CloudMediaType.Photo.getValue()) }, mSelection);
        return this;
    }

    public CloudMediaSelectionBuilder videosOnly()
    {
        mSelection = new SelectionParamDecorator("media_type=?",
                new String[] { String.valueOf(CloudMediaType.Video.getValue()) }, mSelection);
        return this;
    }

    public CloudMediaSelectionBuilder multishotOnly()
    {
        // The parentheses keep the OR as one condition if the clause is joined with others. The
        // two placeholders take the Burst value, then the TimeLapse value, in that order.
        mSelection = new SelectionParamDecorator("(media_type=? OR media_type=?)",
                new String[] { String.valueOf(CloudMediaType.Burst.getValue()),
                        String.valueOf(CloudMediaType.TimeLapse.getValue()) }, mSelection);
        return this;
    }

    public SelectionParameters build()
    {
        // Returns the outermost decorator built so far, or DEFAULT if no filter method was called.
        return mSelection;
    }
}
