/*
 * Builds and runs a background MediaTask that fetches or deletes one cloud media item through
 * CloudMediaGateway. The two factory methods set the action, media id, user id and the matching
 * listener on a Builder, whose build returns this subclass. doInBackground returns the fetched
 * CloudMedia for GET, and null for DELETE or when the context is gone.
 */
package com.torterex.smarty.activity.video;

import android.content.Context;

import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;

public class CloudMediaTask extends MediaTask<CloudMedia> {

    public static MediaTask<CloudMedia> newObtainTask(final Context context, final String goproUserId, final long mediaId, final IObtainListener listener){
        MediaTask.Builder<CloudMedia> mediaTaskBuilder = new Builder(context, Action.GET, mediaId)
                .setObtainListener(listener)
                .setGoProUserId(goproUserId);

        return mediaTaskBuilder.build();
    }

    public static MediaTask<CloudMedia> newDeleteTask(final Context context, final String goproUserId, final long mediaId, final IDeleteListener listener){
        MediaTask.Builder<CloudMedia> mediaTaskBuilder = new Builder(context, Action.DELETE, mediaId)
                .setDeleteListener(listener)
                .setGoProUserId(goproUserId);

        return mediaTaskBuilder.build();
    }

    public static class Builder extends MediaTask.Builder<CloudMedia> {

         public Builder(final Context activity, final Action action, final long target) {
            super(activity, action, target);
        }

        @Override
        public MediaTask<CloudMedia> build() {
            // The override makes the inherited builder chain produce a CloudMediaTask, so
            // doInBackground below is the one that runs.
            return new CloudMediaTask(this);
        }
    }

    public CloudMediaTask(final Builder builder){
        super(builder);
    }

    @Override
    protected CloudMedia doInBackground(final Class<CloudMedia>... params) {
        CloudMedia result = null;

        // The context is weakly held; if it has been collected, neither action runs and the result
        // is null.
        Context context = mActivityWeakReference.get();
        if (context != null) {
            CloudMediaGateway cloudMediaGateway = new CloudMediaGateway(context);
            switch (mAction) {
                case GET:
                    result = cloudMediaGateway.getCloudMedia(mGoProUserId, mMediaId);
                    break;
                case DELETE:
                    // The delete returns nothing here, so a DELETE task always yields null.
                    cloudMediaGateway.deleteMedia(mGoProUserId, mMediaId);
                    break;
            }
        }
        return result;
    }

}
