/*
 * Wraps the generated OauthService REST client, built from an access token, to read or create a
 * user's google_oauth2 identity and reduce each answer to an AccountLinkingInfo. Both paths turn
 * the identity's scope array into a list and pass it to isGoogleLinked, which needs every entry of
 * GOOGLE_ALL_SCOPES. The YouTube channel flag is kept only when that check passes.
 * getAccountLinkInfo turns a RetrofitError into a failed CloudResponse, while linkAccounts lets it
 * reach the caller.
 */
package com.torterex.cloud.adapter.oauthService;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.adapter.oauthService.model.AccountLinkingInfo;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.codegen.OauthService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Convenience class for working with the OAuth service to link a GoPro
 * account with Google and to read back the linking status.
 *
 */
public class OAuthServiceAdapter {
	public static final List<String> GOOGLE_PLUS_SCOPES = Arrays.asList("plus.me", "userinfo.email");
	public static final List<String> GOOGLE_YOUTUBE_SCOPES = Arrays.asList("youtube", "youtube.readonly", "youtubepartner-channel-audit", "youtube.upload");
	/**
	 * A mutable ArrayList copy of the plus scopes; the static block below appends the YouTube
	 * scopes, giving six required scopes in all.
	 */
	public static final List<String> GOOGLE_ALL_SCOPES = new ArrayList<String>(GOOGLE_PLUS_SCOPES);
	static {
		// Static initializers run in textual order, so the list already holds the plus scopes when
		// the YouTube scopes are appended.
		GOOGLE_ALL_SCOPES.addAll(GOOGLE_YOUTUBE_SCOPES);
	}
	
	private final OauthService mRestClient;
	private final CloudUtil mCloudUtil;

	public OAuthServiceAdapter(String accessToken) {
		mRestClient = new OauthService.RestClient(accessToken)
			.getService();

        mCloudUtil = new CloudUtil();
	}
	
	public CloudResponse<AccountLinkingInfo> getAccountLinkInfo(String userId)
		throws UnauthorizedException {
		CloudResponse<AccountLinkingInfo> cloudResponse;
        try {
            final List<OauthService.GetIdentitesResponse> result = mRestClient
                    .getIdentites(
                            userId,
                            CloudUtil.buildQueryMap(
                                    "channel", "true"
                                    , "provider"
                                    , "google_oauth2")
                    );


            // An empty identity list means no Google identity is stored, so both flags are false.
            if (result.size() == 0) {
                cloudResponse = new CloudResponse<AccountLinkingInfo>(
                        new AccountLinkingInfo(false, false));
            } else {
            	// Only the first returned identity is examined.
            	final List<String> scopes = Arrays.asList(result.get(0).scope);
            	final boolean isGoogleLinked = isGoogleLinked(scopes);
            	// The channel flag is trusted only when every required scope was granted. For
            	// example, an identity granting just plus.me and userinfo.email gives (false,
            	// false) even if youtube_channel is true.
            	if (isGoogleLinked) {
                	final OauthService.GetIdentitesResponse response = result.get(0);
	                cloudResponse = new CloudResponse<AccountLinkingInfo>(
	                        new AccountLinkingInfo(isGoogleLinked, response.youtube_channel));
            	}
            	else {
	                cloudResponse = new CloudResponse<AccountLinkingInfo>(
	                        new AccountLinkingInfo(false, false));
            	}
            }
        }
        catch(RetrofitError e) {
        	// Failures of any Retrofit error kind come back as a failed response instead of being
        	// thrown.
        	cloudResponse = CloudResponse.newFailInstance(e);
        }
        return cloudResponse;
	}
	
	public CloudResponse<AccountLinkingInfo> linkAccounts(String userId, String authCode)
		throws UnauthorizedException {
		OauthService.CreateIdentitesRequest identitesRequest = new OauthService.CreateIdentitesRequest();
		identitesRequest.user_id = userId;
		identitesRequest.identity = new OauthService.CreateIdentitesRequest.IdentityObj();
		identitesRequest.identity.provider = "google_oauth2";
		identitesRequest.identity.auth_code = authCode;

		// A blocking call; a RetrofitError here is not caught and goes to the caller.
		OauthService.CreateIdentitesResponse response = mRestClient.createIdentites(userId, identitesRequest);
    	final List<String> scopes = Arrays.asList(response.scope);
    	final boolean isGoogleLinked = isGoogleLinked(scopes);
    	final boolean youtubeChannelCreated = (isGoogleLinked) ? response.youtube_channel : false;
		AccountLinkingInfo info = new AccountLinkingInfo(isGoogleLinked, youtubeChannelCreated);
        return new CloudResponse<AccountLinkingInfo>(info);
	}

    /**
     * Returns true only if every required scope appears; extra or reordered scopes don't matter. A
     * list lacking youtube.upload stops at that last YouTube scope and returns false.
     */
    private boolean isGoogleLinked(final List<String> scopes) {
    	boolean googleLinked = true;
    	
    	for(final String scope : GOOGLE_ALL_SCOPES) {
    		if (!scopes.contains(scope)) {
    			googleLinked = false;
    			break;
    		}
    	}
    	return googleLinked;
	}
}
