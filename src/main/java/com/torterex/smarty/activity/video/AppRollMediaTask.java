/*
 * A background task that either fetches or deletes one app-roll media item by id. Static factories
 * pair an action with its listener through the Builder, whose build creates this task.
 * doInBackground looks up the item through AppRollGateway, then returns it for GET or deletes it
 * for DELETE. Nothing is done once the context behind the weak reference has been collected.
 */
package com.torterex.smarty.activity.video;

import android.content.Context;

import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;

import java.util.ArrayList;

public class AppRollMediaTask extends MediaTask<AppRollMedia>
{

    public static MediaTask<AppRollMedia> newObtainTask(Context context, long mediaId,
            MediaTask.IObtainListener listener)
    {
        // Builds a GET task and registers the obtain listener on the builder before build.
        MediaTask.Builder<AppRollMedia> mediaTaskBuilder = new AppRollMediaTask.Builder(context,
                MediaTask.Action.GET, mediaId).setObtainListener(listener);
        return mediaTaskBuilder.build();
    }

    public static MediaTask<AppRollMedia> newDeleteTask(Context context, long mediaId,
            MediaTask.IDeleteListener listener)
    {
        // Builds a DELETE task, registering the delete listener instead of an obtain listener.
        MediaTask.Builder<AppRollMedia> mediaTaskBuilder = new AppRollMediaTask.Builder(context,
                MediaTask.Action.DELETE, mediaId).setDeleteListener(listener);
        return mediaTaskBuilder.build();
    }

    /**
     * Overrides build so that the shared MediaTask builder setup produces this concrete task type.
     */
    public static class Builder extends MediaTask.Builder<AppRollMedia>
    {
        public Builder(Context activity, MediaTask.Action action, long mediaId)
        {
            super(activity, action, mediaId);
        }

        @Override
        public MediaTask<AppRollMedia> build()
        {
            return new AppRollMediaTask(this);
        }
    }

    public AppRollMediaTask(AppRollMediaTask.Builder builder)
    {
        super(builder);

    }

    @Override
    protected AppRollMedia doInBackground(Class<AppRollMedia>... params)
    {
        // Stays null for DELETE, and also when the context has been collected.
        AppRollMedia result = null;

        Context context = mActivityWeakReference.get();
        // With a null context, no lookup or delete happens and null is returned.
        if (context != null)
        {
            AppRollGateway appRollGateway = new AppRollGateway();
            // The item is looked up for both actions, because DELETE needs the media object itself
            // to pass to deleteMedia.
            AppRollMedia appRollMedia = appRollGateway.getMedia(context, mMediaId, 2);

            switch (mAction)
            {
                case GET:
                    result = appRollMedia;
                    break;
                case DELETE:
                    // deleteMedia takes a list, so the single item is wrapped in a list sized for
                    // one.
                    ArrayList<AppRollMedia> media = new ArrayList<AppRollMedia>(1);
                    media.add(appRollMedia);
                    appRollGateway.deleteMedia(context, media, false, null);
                    break;
            }
        }
        return result;
    }
}
