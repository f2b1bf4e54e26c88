/*
 * Sends local edits of cached media to the cloud for rows in the putting state. createRestCommand
 * asks mDbHelper which fields changed for the row and copies just those into an
 * UpdateMediaByIdRequest. It then calls updateMedia with the media's cloud id. onSuccess replaces
 * the cached row with the first media in the reply and sets flags_state to STATE_NONE. Every
 * client error, handled or not, resets or removes the cached row and notifies media observers, so
 * a rejected edit leaves the putting state.
 */
package com.torterex.smarty.domain.sync.cloud.xact;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.OauthHandler.RestCommand;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.codegen.MediaService;
import com.torterex.common.GPTextUtil;
import com.torterex.smarty.domain.cloud.CloudMediaSerializer;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper.XactData;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class PutMediaXact extends XactCommandBase<CloudMedia, CloudMedia>
{
    /**
     * 404 and 422 are reported as handled; any other code also reverts the row but returns false.
     */
    private static final int ERROR_NOT_FOUND = 404;

    private static final int ERROR_INVALID = 422;

    public PutMediaXact(CloudSyncHelper syncHelper,
                        AccountManagerHelper accountHelper,
                        ContentResolver cr)
    {
        super(syncHelper, accountHelper, cr);
    }

    @Override
    protected List<XactData<CloudMedia>> getXactions(String goProUserId)
    {
        return mDbHelper.getMediaByRequest(goProUserId, CloudColumns.RequestState.STATE_PUTTING);
    }

    @Override
    protected boolean handledLocally(final XactData<CloudMedia> data)
    {
        // No checks for validity currently.
        return false;
    }

    @Override
    protected boolean handleClientError(final XactData<CloudMedia> task, int statusCode, OauthHandler oauthHandler)
    {
        // Starts true; only the default branch clears it.
        boolean retVal = true;

        switch(statusCode)
        {
        case ERROR_NOT_FOUND:
            // Status 404 removes the cached media instead of reverting it.
            mDbHelper.deleteCloudMedia(task.getCacheId());
            notifyProvider();
            break;
        case ERROR_INVALID:
            // Revert by marking item as being clean.
            mDbHelper.updateCloudMedia(task.getCacheId(), CloudColumns.RequestState.STATE_NONE);
            notifyProvider();
            break;
        default:
            // Revert by marking item as being clean.
            mDbHelper.updateCloudMedia(task.getCacheId(), CloudColumns.RequestState.STATE_NONE);
            notifyProvider();
            retVal = false;
            break;
        }

        return retVal;
    }

    @Override
    protected RestCommand<CloudResponse<CloudMedia>> createRestCommand(final XactData<CloudMedia> task)
    {
        return new RestCommand<CloudResponse<CloudMedia>>()
        {
            @Override
            public CloudResponse<CloudMedia> send(String accessToken) throws UnauthorizedException
            {
            	MediaService.UpdateMediaByIdRequest.MediumObj requestData = new MediaService.UpdateMediaByIdRequest.MediumObj();

                // Copy each modified field into the request
                CloudMedia media = task.getData();
                // The field names recorded for this cache row decide what is sent; names missing
                // from the switch are ignored, and an empty array leaves requestData with nothing
                // set.
                String[] fields = mDbHelper.getXactFieldsForMedia(task.getCacheId());
                for(String field:fields) {
                	switch (field) {
                	case "activity":
                		// The activity id goes out as text in the verticals field.
                		requestData.verticals = Long.toString(media.getActivityId());
                		break;
                	case "capture_date":
                		// The capture date is converted to UTC text by CloudUtil.toUTC.
                		requestData.capture_date = CloudUtil.toUTC(media.getCaptureDate());
                		break;
                	case "deleted_date":
                		// deleted_at is set to an empty string only when the deleted time is 0
                		// milliseconds; a nonzero time leaves deleted_at unset.
                		if (media.getDeletedAt().getTime() == 0) {
                			requestData.deleted_at = "";
                		} 
                		break;
                	case "description":
                		requestData.content_description = media.getDescription();
                		break;
                	case "gear":
                		requestData.products = GPTextUtil.join(media.getGearIds(), ",");
                		break;
                	case "latitude":
       				case "longitude":
       					// A change to either coordinate sends both as one comma-joined string,
       					// e.g. 45.5 and -122.6 give "45.5,-122.6".
       					requestData.location = media.getLatitude()+","+media.getLongitude();
       					break;
                	case "location_name":
                		requestData.location_name = media.getLocationName();
                		break;
                	case "publish_state":
                		// The publishing state is sent in its cloud form from getCloudValue, not
                		// its database value.
                		requestData.publish_state = media.getPublishingState().getCloudValue();
                		break;
                	case "title":
                		requestData.content_title = media.getTitle();
                		break
                		;
                	default:
                		break;
                	}
                }

                final MediaServiceAdapter adapter = new MediaServiceAdapter(accessToken);
                return adapter.updateMedia(media.getCloudId(),
                        requestData);
            }
        };
    }

    @Override
    protected void onSuccess(final XactData<CloudMedia> task, final CloudResponse<CloudMedia> response)
    {
        // The first media in the reply overwrites the cached row, so server-side values replace
        // the local ones.
        final ContentValues contentValues = CloudMediaSerializer.toContentValues(response.getData()
                .get(0));

        //Ensure the item isn't marked dirty after update.
        contentValues.put("flags_state", CloudColumns.RequestState.STATE_NONE);

        mDbHelper.updateCloudMedia(task.getCacheId(), contentValues);
        notifyProvider();
    }
    
    private void notifyProvider() {
    	mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, 
                null);

    }
}
