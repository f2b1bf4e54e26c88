/*
 * Supplies a media item's hilight tags from the camera. It starts a loader in its constructor and
 * forwards the loader's results and resets to the callbacks held by the base interactor. Adding a
 * tag does nothing here.
 */
package com.torterex.smarty.activity.video;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.torterex.smarty.activity.loader.CameraHilightTagsLoader;
import com.torterex.smarty.domain.model.mediaLibrary.ThumbnailHilightTag;

import java.util.List;

public class CameraHilightTagInteractor extends HilightTagInteractor<ThumbnailHilightTag> implements
        LoaderManager.LoaderCallbacks<List<ThumbnailHilightTag>>
{

    private Context mContext;

    public CameraHilightTagInteractor(Context context, HilightTagInteractor.Callbacks<ThumbnailHilightTag> callbacks,
            long id, LoaderManager loaderManager)
    {
        super(callbacks, id);
        mContext = context;
        // Starts or reconnects loader 0 while the object is still being built. This object is the
        // callbacks target, so onCreateLoader may run before the constructor returns.
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public void addHilightTag(int hilightStartMillis)
    {
        // Not implemented for the Camera
    }

    @Override
    public Loader<List<ThumbnailHilightTag>> onCreateLoader(int id, Bundle args)
    {
        // mId is the id given to the constructor and stored by the base class.
        return new CameraHilightTagsLoader(mContext, mId);
    }

    @Override
    public void onLoadFinished(Loader<List<ThumbnailHilightTag>> loader,
            List<ThumbnailHilightTag> data)
    {
        // Hands the loaded list to the callbacks unchanged.
        mCallbacks.onLoadFinished(data);
    }

    @Override
    public void onLoaderReset(Loader<List<ThumbnailHilightTag>> loader)
    {
        mCallbacks.onLoaderReset();
    }
}
