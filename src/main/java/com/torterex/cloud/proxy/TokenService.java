package com.torterex.cloud.proxy;

import com.torterex.cloud.domain.TokenConstants;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface TokenService {
	
	static final String TAG = TokenService.class.getSimpleName();
	
	/* Obtaining and using an access token */
	
	public static class TokenRequest {
		/**
		 * Read each time a request object is built, so it sends whatever TokenConstants returns at
		 * that moment.
		 */
		public String client_id = TokenConstants.getClientId();
		public String client_secret = TokenConstants.getClientSecret();
		/**
		 * Unlike the other request types, grant_type, redirect_uri and scope have no default and
		 * are null until set.
		 */
		public String grant_type;
		public String redirect_uri;
		public String scope;
	}
	
	/**
	 * An int that is absent from the JSON stays 0.
	 */
	public static class TokenResponse {
		public String access_token;
		public int expires_in;
		public String token_type;
		public String scope;
	}
	
	/**
	 * Obtain a new access token for a grant
	 * 
	 * @param tokenRequest The details.
	 * @return The tokens granted with the access scopes.
	 */
    @POST("/v1/oauth2/token.json")
    public TokenResponse getToken(@Body TokenRequest tokenRequest);

    /**
     * Obtain a new access token for a grant (ASYNC)
     * 
     * @param tokenRequest The details.
     * @param callback Receives the tokens granted with the access scopes.
     */
    @POST("/v1/oauth2/token.json")
    public void getToken(@Body TokenRequest tokenRequest, Callback<TokenResponse> callback);
	
	/**
	 * Token Response, Refresh
	 */
	
	public static class TokenResponseWithRefresh {
		/**
		 * Same fields as TokenResponse plus refresh_token; the password, assertion and refresh
		 * grants all return this type.
		 */
		public String access_token;
		public int expires_in;
		public String token_type;
		public String scope;
		public String refresh_token;
	}
	
	/**
	 * Obtain a pair of access and refresh tokens for a username and password
	 * 
	 * @param tokenPasswordRequest The details.
	 * @param callback Receives the tokens granted with the access scopes.
	 */
	@POST("/v1/oauth2/token.json")
	public void getTokenWithPassword(@Body TokenPasswordRequest tokenPasswordRequest, Callback<TokenResponseWithRefresh> callback);
	
	/**
	 * Every token request posts to the same path; grant_type alone selects the flow.
	 */
	public static class TokenPasswordRequest {
        public String client_id = TokenConstants.getClientId();
        public String client_secret = TokenConstants.getClientSecret();
		public String grant_type = "password";
		public String username;
		public String password;
		/**
		 * Space-separated scope list, duplicated in TokenAssertionRequest; change both together.
		 */
		public String scope = "public me upload winter_alpha media_library_beta";
	}

	public static class TokenAssertionRequest {
		public String client_id = TokenConstants.getClientId();
		public String client_secret = TokenConstants.getClientSecret();
		public String grant_type = "assertion";
		public String provider;
		public String assertion;
		public String scope = "public me upload winter_alpha media_library_beta";
	}
	
	/**
	 * Obtain a pair of access and refresh tokens for a provider assertion
	 * 
	 * @param tokenAssertionRequest The details.
	 * @param callback Receives the tokens granted with the access scopes.
	 */
	@POST("/v1/oauth2/token.json")
	public void getTokenWithAssertion(@Body TokenAssertionRequest tokenAssertionRequest, Callback<TokenResponseWithRefresh> callback);
	
	public static class TokenRefreshRequest {
		public String client_id = TokenConstants.getClientId();
		public String client_secret = TokenConstants.getClientSecret();
		/**
		 * This request has no scope field, so none is sent with a refresh.
		 */
		public String grant_type = "refresh_token";
		public String refresh_token;
	}
	
	/**
	 * Obtain a new access token using a refresh token (BLOCKING)
	 * 
	 * @param tokenRefreshRequest The details.
	 * @return The tokens granted with the access scopes.
	 */
    @POST("/v1/oauth2/token.json")
    public TokenResponseWithRefresh getTokenWithRefreshToken(@Body TokenRefreshRequest tokenRefreshRequest);
    
    /**
     * Obtain a new access token using a refresh token (ASYNC)
     * 
     * @param tokenRefreshRequest The details.
     * @param callback Receives the tokens granted with the access scopes.
     */
    @POST("/v1/oauth2/token.json")
    public void getTokenWithRefreshToken(@Body TokenRefreshRequest tokenRefreshRequest, Callback<TokenResponseWithRefresh> callback);
    
	/* Get Token Info */
    
    public static class TokenInfo {
    	/**
    	 * Other token responses have expires_in; this one uses a different key,
    	 * expires_in_seconds.
    	 */
    	public int expires_in_seconds;
    	public String resource_owner_id;
    	public static class ApplicationObject{
    		public String uid;
    	}
    	public ApplicationObject application;
    	public String[] scopes;
    }
    
    /**
     * Unlike the posts above, the token goes in the URL query string.
     */
    @GET("/v1/oauth2/token/info.json")
    public void getTokenInfo(@Query("access_token") String accessToken, Callback<TokenInfo> callback);
}
