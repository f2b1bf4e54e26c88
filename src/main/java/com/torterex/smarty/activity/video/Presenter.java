/*
 * Connects the video screen to hilight tag loading. The constructor picks a camera or cloud
 * interactor by VideoDetailType and wires its load results to the presenter callbacks. Both kinds
 * share the activity's support LoaderManager. A tag-button click disables tagging, asks the
 * interactor to add a tag at the current position, and starts tag animations.
 */
package com.torterex.smarty.activity.video;

import android.support.v4.app.LoaderManager;

import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.domain.cloud.CloudMediaHilightTag;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;
import com.torterex.smarty.domain.model.mediaLibrary.ThumbnailHilightTag;

import java.util.List;

public class Presenter
{
    private Callbacks mPresenterCallbacks;
    /**
     * Wildcard type, since the concrete tag class depends on which constructor branch ran.
     */
    private HilightTagInteractor<?> mHilightTagInteractor;

    public Presenter(SmartyActivityBase activity, Callbacks presenterCallbacks, VideoDetailType videoDetailType, long id)
    {
        mPresenterCallbacks = presenterCallbacks;
        LoaderManager loaderManager = activity.getSupportLoaderManager();
        // Each branch needs its own typed Callbacks because the interactors use different tag
        // classes. Both forward to showHilightTags or removeHilightTags, which accept any
        // HilightTag subtype.
        switch(videoDetailType)
        {
            case CAMERA:
                HilightTagInteractor.Callbacks<ThumbnailHilightTag> cameraCallbacks = new HilightTagInteractor.Callbacks<ThumbnailHilightTag>()
                {
                    @Override
                    public void onLoadFinished(final List<ThumbnailHilightTag> data)
                    {
                        mPresenterCallbacks.showHilightTags(data);
                    }

                    @Override
                    public void onLoaderReset()
                    {
                        mPresenterCallbacks.removeHilightTags();
                    }
                };
                mHilightTagInteractor = new CameraHilightTagInteractor(activity, cameraCallbacks, id, loaderManager);
                break;

            case CLOUD:
                HilightTagInteractor.Callbacks<CloudMediaHilightTag> cloudCallbacks = new HilightTagInteractor.Callbacks<CloudMediaHilightTag>()
                {
                    @Override
                    public void onLoadFinished(final List<CloudMediaHilightTag> data)
                    {
                        mPresenterCallbacks.showHilightTags(data);
                    }

                    @Override
                    public void onLoaderReset()
                    {
                        mPresenterCallbacks.removeHilightTags();
                    }
                };
                mHilightTagInteractor = new CloudMediaHilightTagInteractor(activity, cloudCallbacks, id, loaderManager);
                break;

            default:
                break;
        }
    }

    /**
     * The user has clicked the hilight tag button.
     */
    public void onClickHilightTagButton(int currentPositionMsec)
    {
        // Tagging is turned off before the add so a second tap cannot start another one. Nothing
        // in this class turns it back on.
        mPresenterCallbacks.enableTagging(false);

        mHilightTagInteractor.addHilightTag(currentPositionMsec);
        mPresenterCallbacks.showTagAnimations();
    }

    public interface Callbacks
    {
        void enableTagging(final boolean enable);
        void showTagAnimations();
        void showHilightTags(final List<? extends HilightTag> tags);
        void removeHilightTags();
    }
}
