/*
 * A background task that looks up one camera thumbnail by media id through ThumbnailGateway. Its
 * factories and Builder set the action and listener, and build creates this class. doInBackground
 * returns the thumbnail only when the action is GET; every other action returns null.
 */
package com.torterex.smarty.activity.video;

import android.content.Context;

import com.torterex.smarty.domain.applogic.mediaLibrary.ThumbnailGateway;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;

public class CameraMediaTask extends MediaTask<Thumbnail>
{

    public static MediaTask<Thumbnail> newObtainTask(Context context, long mediaId,
            MediaTask.IObtainListener listener)
    {
        // Builds a GET task and registers the obtain listener on the builder before build.
        MediaTask.Builder<Thumbnail> mediaTaskBuilder = new CameraMediaTask.Builder(context,
                MediaTask.Action.GET, mediaId).setObtainListener(listener);
        return mediaTaskBuilder.build();
    }

    public static MediaTask<Thumbnail> newDeleteTask(Context context, long mediaId,
            MediaTask.IDeleteListener listener)
    {
        // Builds a DELETE task with a delete listener. The background step returns null for this
        // action.
        MediaTask.Builder<Thumbnail> mediaTaskBuilder = new CameraMediaTask.Builder(context,
                MediaTask.Action.DELETE, mediaId).setDeleteListener(listener);
        return mediaTaskBuilder.build();
    }

    /**
     * Overrides build so that the shared MediaTask builder setup produces a CameraMediaTask.
     */
    public static class Builder extends MediaTask.Builder<Thumbnail>
    {
        public Builder(Context activity, MediaTask.Action action, long mediaId)
        {
            super(activity, action, mediaId);
        }

        @Override
        public MediaTask<Thumbnail> build()
        {
            return new CameraMediaTask(this);
        }
    }

    public CameraMediaTask(CameraMediaTask.Builder builder)
    {
        super(builder);

    }

    @Override
    protected Thumbnail doInBackground(Class<Thumbnail>... params)
    {
        // null when the context has been collected or the action is not GET.
        Thumbnail result = null;

        Context context = mActivityWeakReference.get();
        if (context != null)
        {
            ThumbnailGateway gateway = new ThumbnailGateway();
            // The lookup runs before the action is checked, so it happens for every action while
            // the context is alive.
            Thumbnail thumbnail = gateway.getThumbnail(context, mMediaId);

            switch (mAction)
            {
                case GET:
                    result = thumbnail;
                    break;
            }
        }
        return result;
    }

}
