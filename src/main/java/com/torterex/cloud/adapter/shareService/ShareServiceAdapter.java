/*
 * Posts a media item to the user's profile through the generated ShareService REST client, built
 * from an access token, and wraps the created share in a CloudResponse. An unauthorized error is
 * rethrown to the caller, and any other RetrofitError becomes a failed response.
 */
package com.torterex.cloud.adapter.shareService;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.codegen.ShareService;

import retrofit.RetrofitError;

/**
 * Convenience class for working with the share service api to post
 * media to the user's profile.
 *
 */
public class ShareServiceAdapter {
	private final ShareService mRestClient;
	private final CloudUtil mUtil;

	public ShareServiceAdapter(String accessToken) {
		mRestClient = new ShareService.RestClient(accessToken)
			.getService();

        mUtil = new CloudUtil();
	}
	
	public CloudResponse<ShareService.CreateSharesResponse> postToProfile(long mediaId)
		throws UnauthorizedException {
		CloudResponse<ShareService.CreateSharesResponse> cloudResponse;

        
		final ShareService.CreateSharesRequest request = new ShareService.CreateSharesRequest();
		// The service takes the id as a decimal string, so 42 is sent as "42".
		request.media_id = Long.toString(mediaId);
        try {
            final ShareService.CreateSharesResponse result = mRestClient
                    .createShares(request);
        	
            cloudResponse = new CloudResponse<ShareService.CreateSharesResponse>(result);
        }
        catch(UnauthorizedException e) {
        	// Rethrown unchanged so an unauthorized error goes to the caller; only other
        	// RetrofitError failures are folded into a failed response.
        	throw e;
        }
        catch(RetrofitError e) {
        	cloudResponse = CloudResponse.newFailInstance(e);
        }
        return cloudResponse;
	}
}
