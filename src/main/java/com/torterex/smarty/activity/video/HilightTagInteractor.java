/*
 * Base for objects that add hilight tags to the one media item given by mId. Subclasses implement
 * addHilightTag and report loaded tag lists or loader resets through the Callbacks passed in.
 */
package com.torterex.smarty.activity.video;

import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;

import java.util.List;

public abstract class HilightTagInteractor<T extends HilightTag>
{
    protected final Callbacks<T> mCallbacks;

    protected final long mId;

    public HilightTagInteractor(Callbacks<T> callbacks, long id)
    {
        // Rejecting null here lets subclasses call mCallbacks without checking it.
        if (callbacks == null)
            throw new IllegalArgumentException("Callbacks must not be null!");

        this.mCallbacks = callbacks;
        this.mId = id;
    }

    public abstract void addHilightTag(int positionMsec);

    public interface Callbacks<T extends HilightTag>
    {
        void onLoadFinished(List<T> data);
        void onLoaderReset();
    }

}
