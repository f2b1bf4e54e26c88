/*
 * Holds fixed OAuth2 token request values and three process-wide settings: base endpoint, client
 * id and client secret. These live in static fields, so every caller shares them. The getters
 * return null until the matching setter has run, so setup must happen before any token request is
 * built.
 */
package com.torterex.cloud.domain;

public class TokenConstants {
	public static final String TOKEN_URL = "/v1/oauth2/token.json";
	public static final String GRANT_TYPE_ASSERTION = "assertion";
	public static final String GRANT_TYPE_PASSWORD = "password";
	/**
	 * The standard out-of-band redirect URI, used where no redirect endpoint receives the code.
	 */
	public static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
	public static final String GRANT_TYPE_ASSERTION_PROVIDER_GOOGLE = "google:oauth2:auth-code";
	/**
	 * Space-separated scope list, identical to the password grant's list.
	 */
	public static final String GRANT_TYPE_ASSERTION_SCOPES
		= "public me upload winter_alpha media_library_beta";
	public static final String GRANT_TYPE_PASSWORD_SCOPES
		= "public me upload winter_alpha media_library_beta";
	public static final String GRANT_TYPE_REFRESH = "refresh_token";

	private static String mBaseEndpoint;
	private static String mClientId;
	private static String mClientSecret;
	/**
	 * Format string with two placeholders, the client id then the scopes. For example, formatting
	 * with "abc" and "email" gives "oauth2:server:client_id:abc email".
	 */
	public static final String CROSSCLIENT_SCOPE_FIELD = "oauth2:server:client_id:%s %s";
	
	public static String getClientId() {
		return mClientId;
	}
	
	public static String getClientSecret() {
		return mClientSecret;
	}
	
	public static void setClientId(String val) {
		mClientId = val;
	}

	public static void setClientSecret(String val) {
		mClientSecret = val;
	}

	/**
	 * @return the url for the base cloud end point
	 */
	public static String getBaseEndpoint() {
		return mBaseEndpoint;
	}
	
	public static void setBaseEndpoint(String baseEndpoint) {
		mBaseEndpoint = baseEndpoint;
	}
}
