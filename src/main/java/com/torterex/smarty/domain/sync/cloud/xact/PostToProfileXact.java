/*
 * Sends scheduled profile posts to the cloud share service and tracks their progress in the local
 * media table. getXactions reads scheduled posts flagged for the PostToProfile endpoint, resolves
 * each one's media_cloud_id to a CloudMedia through CloudMediaGateway, and pairs it with the
 * post's cache id. handledLocally drops posts whose media is missing, publishing or published, so
 * only the rest reach postToProfile. On success the media row is marked Publishing, the scheduled
 * post is deleted and media observers are notified. Status 400, 403 and 422 delete the post
 * without touching media.
 */
package com.torterex.smarty.domain.sync.cloud.xact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.OauthHandler.RestCommand;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudPublishingState;
import com.torterex.cloud.adapter.shareService.ShareServiceAdapter;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.codegen.ShareService;
import com.torterex.common.GPNumberUtil;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper.XactData;
import com.torterex.smarty.provider.CloudColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostToProfileXact extends XactCommandBase<CloudMedia, ShareService.CreateSharesResponse>
{
    /**
     * The three error codes below all lead to the same outcome in handleClientError: the scheduled
     * post is deleted and true returned.
     */
    private static final int ERROR_COULDNT_PROCESS = 422;

    private static final int ERROR_MISSING_SCOPES = 403;

    private static final int ERROR_MISSING_FIELDS = 400;

    /**
     * User id from the constructor, used in onSuccess to scope the media update; getXactions uses
     * its own argument instead.
     */
    private final String mGoProUserId;

    private final CloudMediaGateway mMediaGateway;

    public PostToProfileXact(Context context,
            CloudSyncHelper syncHelper,
            AccountManagerHelper accountHelper,
            ContentResolver cr,
            String userUUID)
    {
        super(syncHelper, accountHelper, cr);
        mGoProUserId = userUUID;
        // Built once per transaction object and reused for every scheduled post lookup in
        // getXactions.
        mMediaGateway = new CloudMediaGateway(context, false);
    }

    @Override
    protected List<XactData<CloudMedia>> getXactions(String goProUserId)
    {
        // Only scheduled posts whose endpoint_flag equals the PostToProfile flag value are read;
        // the value is passed as a string selection argument.
        List<XactData<HashMap<String, String>>> xactData = 
        		mDbHelper.getScheduledPosts(goProUserId,
        				    "endpoint_flag=?",
				                new String[] {String.valueOf(SyncAdapter.CloudEndpointFlags.getFlagValue(SyncAdapter.CloudEndpointFlags.PostToProfile))});
        //Create the CloudMedia object for each scheduled post
        List<XactData<CloudMedia>> retVal = new ArrayList<>();
        for(XactData<HashMap<String, String>> item:xactData) {
        	HashMap<String, String> deserialized = item.getData();
        	// -1 is the fallback both when the key is absent and as the default handed to
        	// tryParseLong.
        	long mediaId = -1;
        	
        	// Use the media_cloud_id if it exists.
        	if(deserialized.containsKey("media_cloud_id")) {
        		mediaId = GPNumberUtil.tryParseLong(deserialized.get("media_cloud_id"),
                                                    -1);
        	}

        	
        	// The gateway is queried even with id -1; whatever it returns, null included, is
        	// wrapped, and handledLocally later deletes posts whose media is null.
        	final CloudMedia cloudMedia = mMediaGateway.getCloudMedia(goProUserId,
        	                                                          mediaId);
        	
        	// Keeps the scheduled post's cache id, not the media's, so every later delete targets
        	// the scheduled post row.
        	final XactData<CloudMedia> goodData = new XactData<CloudMedia>(cloudMedia,
        	                                                               item.getCacheId());
        	retVal.add(goodData);
        }
        return retVal;
    }

    @Override
    protected boolean handledLocally(final XactData<CloudMedia> data)
    {
        // True means the post was settled here: it is deleted and no request is built for it.
        final boolean retVal;
        // Drop the scheduled post if the media is missing or already publishing/published.
        if (data.getData()==null || 
        	data.getData().getPublishingState()==CloudPublishingState.Publishing ||
        	data.getData().getPublishingState()==CloudPublishingState.Published) {
        	retVal=true;
        	mDbHelper.deleteScheduledPost(data.getCacheId());
        } else {
        	retVal=false;
        }
        return retVal;
    }

    @Override
    protected boolean handleClientError(final XactData<CloudMedia> task,
            int statusCode,
            OauthHandler oauthHandler)
    {
        boolean result;
        switch(statusCode)
        {
        case ERROR_MISSING_SCOPES:
            mDbHelper.deleteScheduledPost(task.getCacheId());
            result = true;
            break;
        case ERROR_MISSING_FIELDS:
            mDbHelper.deleteScheduledPost(task.getCacheId());
            result = true;
            break;
        case ERROR_COULDNT_PROCESS:
            mDbHelper.deleteScheduledPost(task.getCacheId());
            result = true;
            break;
        // Any other status returns false and leaves the scheduled post in place.
        default:
            result = false;
        }

        return result;
    }

    @Override
    protected RestCommand<CloudResponse<ShareService.CreateSharesResponse>> createRestCommand(final XactData<CloudMedia> task)
    {
        return new RestCommand<CloudResponse<ShareService.CreateSharesResponse>>()
        {
            @Override
            public CloudResponse<ShareService.CreateSharesResponse> send(String accessToken)
                    throws UnauthorizedException
            {
            	ShareServiceAdapter adapter = new ShareServiceAdapter(accessToken);
                // Only the media's cloud id is sent; no other CloudMedia field is part of the
                // request.
                return adapter.postToProfile(task.getData().getCloudId());
            }
        };
    }

    /**
     * Note this is not the response when the cloud finishes working on the post.
     */
    @Override
    protected void onSuccess(final XactData<CloudMedia> task,
            final CloudResponse<ShareService.CreateSharesResponse> response)
    {
		// publish_state becomes Publishing, not Published, since this reply precedes the cloud's
		// finish; handledLocally will skip this media if it is scheduled again.
		ContentValues values = new ContentValues();
		values.put("publish_state",
				   CloudPublishingState.Publishing.getDbValue());
		
		// Matching on both the user id and the cloud id leaves rows of other users with the same
		// cloud id untouched.
		mContentResolver.update(CloudColumns.MediaColumns.URI_MULTIPLE,
								values,
								"gopro_user_uuid=? AND cloud_id =?",
								new String[] {mGoProUserId,
											  String.valueOf(task.getData().getCloudId())});
		
		// The scheduled post is removed after the media update, and observers are notified once
		// both changes are written.
		mDbHelper.deleteScheduledPost(task.getCacheId());
		mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE,
				                      null);
    }
}
