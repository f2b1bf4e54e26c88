package com.torterex.smarty.activity.loader;

import android.content.Context;

import com.torterex.android.AsyncListLoader;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;

/**
 * Base loader for lists of {@link Thumbnail}s.
 */
public abstract class ThumbnailLoaderBase extends AsyncListLoader<Thumbnail> {

    /**
     * Construct the loader with the context.
     */
    public ThumbnailLoaderBase(Context context) {
        // Adds nothing beyond fixing the element type to Thumbnail. Loading and observers come
        // from subclasses.
        super(context);
    }
}
