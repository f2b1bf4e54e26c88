package com.torterex.smarty.activity.loader.approll;

import android.content.Context;

import com.torterex.android.AsyncListLoader;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;

/**
 * Base loader for lists of {@link AppRollMedia}.
 */
public abstract class AppRollMediaLoaderBase extends AsyncListLoader<AppRollMedia> {

    /**
     * Construct the loader with the context.
     */
    public AppRollMediaLoaderBase(Context context) {
        // Fixes the element type to AppRollMedia. Loading and observers come from subclasses.
        super(context);
    }
}
