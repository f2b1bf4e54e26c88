/*
 * Declares the Retrofit client for creating, reading and updating shares of a media item to
 * providers. Create and update reply with an id, a share_url and error_codes. The read reply
 * reports a code, message and state for each of the publish, twitter and facebook channels. As in
 * OauthService, every call has a callback form and a blocking form, and RestClient builds the
 * proxy for the base endpoint and an auth token.
 */
package com.torterex.cloud.proxy.codegen;

import com.torterex.cloud.domain.RestAdapterFactory;
import com.torterex.cloud.domain.TokenConstants;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface ShareService {

	String TAG = ShareService.class.getSimpleName();

	/** POST /v1/shares */
	@POST("/v1/shares")
	public void createShares(@Body final CreateSharesRequest req, Callback<CreateSharesResponse> cb ) throws UnauthorizedException;
	@POST("/v1/shares")
	public CreateSharesResponse createShares(@Body final CreateSharesRequest req ) throws UnauthorizedException;

	/** GET /v1/shares/{id} */
	@GET("/v1/shares/{id}")
	public void getSharesById(@Path("id") String id, Callback<GetSharesByIdResponse> cb ) throws UnauthorizedException;
	/**
	 * The share id is a String in the path, while replies carry it as an int (id, share_id), so
	 * callers convert it, e.g. 7 becomes "7".
	 */
	@GET("/v1/shares/{id}")
	public GetSharesByIdResponse getSharesById(@Path("id") String id ) throws UnauthorizedException;

	/** PUT /v1/shares/{id} */
	@PUT("/v1/shares/{id}")
	public void updateSharesById(@Path("id") String id, @Body final UpdateSharesByIdRequest req, Callback<UpdateSharesByIdResponse> cb ) throws UnauthorizedException;
	@PUT("/v1/shares/{id}")
	public UpdateSharesByIdResponse updateSharesById(@Path("id") String id, @Body final UpdateSharesByIdRequest req ) throws UnauthorizedException;

	class UpdateSharesByIdResponse {

		/**
		 * error_codes comes back alongside id and share_url, so a reply can carry both a result
		 * and error codes.
		 */
		public String[] error_codes;
		public int id;
		public String share_url;

	}

	class GetSharesByIdResponse {

		/**
		 * PublishObj, TwitterObj and FacebookObj have identical fields but are distinct types, one
		 * for each channel in the reply.
		 */
		public static class PublishObj {
			public int code;
			public String message;
			public String state;
		}
		public PublishObj publish;

		public static class TwitterObj {
			public int code;
			public String message;
			public String state;
		}
		public TwitterObj twitter;

		public static class FacebookObj {
			public int code;
			public String message;
			public String state;
		}
		public FacebookObj facebook;
		public int share_id;

	}

	class CreateSharesResponse {

		public String[] error_codes;
		public int id;
		public String share_url;

	}

	class UpdateSharesByIdRequest {

		/**
		 * id repeats the path id inside the body as an int, and this code does not keep the two in
		 * step.
		 */
		public int id;
		public String message;
		public String[] providers;
		public String[] tags;

	}

	class CreateSharesRequest {

		public String message;
		public String media_id;
		/**
		 * providers and tags are arrays of strings. media_id and user_id identify what is shared
		 * and by whom.
		 */
		public String[] providers;
		public String user_id;
		public String[] tags;

	}

	// ---------------------------------------------
	// rest adapter
	
	static class RestClient {
		
		private final ShareService mService;
		
		/**
		 * Same construction as OauthService.RestClient: the base endpoint comes from
		 * TokenConstants, and the token is fixed for the life of this client.
		 */
		public RestClient(String authTokenStr) {
			RestAdapter adapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint(), authTokenStr);
			mService = adapter.create(ShareService.class);
		}
		
		/**
		 * Returns the same proxy instance on every call.
		 */
		public ShareService getService() {
			return mService;
		}
		
	}
}
