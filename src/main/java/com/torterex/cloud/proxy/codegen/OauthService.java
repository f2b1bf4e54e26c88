/*
 * Declares the Retrofit 1 client for the account and authorization API: OAuth2 authorization,
 * users, their linked identities, passwords, roles and scopes. Each endpoint is declared twice on
 * the same path. One form is a void method taking a Callback, which Retrofit runs asynchronously.
 * The other blocks and returns the decoded body or the raw Response. The nested plain classes
 * below are the request bodies and decoded replies, and the adapter's converter reads or fills
 * their public fields. Callers go through RestClient, which builds a RestAdapter for the base
 * endpoint and an auth token, then call getService and an endpoint method.
 */
package com.torterex.cloud.proxy.codegen;

import com.torterex.cloud.domain.RestAdapterFactory;
import com.torterex.cloud.domain.TokenConstants;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.CustomRetrofitAnnotations.DELETE_WITH_BODY;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public interface OauthService {

	/**
	 * Simple class name for use as a log tag; interface fields are implicitly public static final,
	 * so there is one shared value.
	 */
	String TAG = OauthService.class.getSimpleName();

	/** POST /v1/oauth2/authorize */
	@POST("/v1/oauth2/authorize")
	public void createAuthorizeOauth2(@Body final CreateAuthorizeOauth2Request req, Callback<CreateAuthorizeOauth2Response> cb ) throws UnauthorizedException;
	/**
	 * Blocking twin of the callback form above: it returns the reply on the calling thread. The
	 * callback form returns at once and later hands the same CreateAuthorizeOauth2Response type to
	 * cb.
	 */
	@POST("/v1/oauth2/authorize")
	public CreateAuthorizeOauth2Response createAuthorizeOauth2( @Body final CreateAuthorizeOauth2Request req ) throws UnauthorizedException;

	/** GET /v1/oauth2/authorize */
	@GET("/v1/oauth2/authorize")
	public void getAuthorizeOauth2(@QueryMap Map<String, String> params, Callback<Response> cb ) throws UnauthorizedException;
	/**
	 * Returning the raw Response leaves status, headers and body for the caller to read. Every
	 * entry in params is added to the URL as a query parameter.
	 */
	@GET("/v1/oauth2/authorize")
	public Response getAuthorizeOauth2(@QueryMap Map<String, String> params ) throws UnauthorizedException;

	/** GET /v1/oauth2/current */
	@GET("/v1/oauth2/current")
	public void getCurrentOauth2(Callback<Response> cb ) throws UnauthorizedException;
	/**
	 * The request names no user and takes no arguments, so the only per-caller input is what the
	 * adapter built in RestClient adds.
	 */
	@GET("/v1/oauth2/current")
	public Response getCurrentOauth2( ) throws UnauthorizedException;

	/** POST /v1/users/{user_id}/identities */
	@POST("/v1/users/{user_id}/identities")
	public void createIdentites(@Path("user_id") String user_id, @Body final CreateIdentitesRequest req, Callback<CreateIdentitesResponse> cb ) throws UnauthorizedException;
	/**
	 * user_id fills the path placeholder, and CreateIdentitesRequest also has its own user_id
	 * field. Both are sent, and neither is copied from the other.
	 */
	@POST("/v1/users/{user_id}/identities")
	public CreateIdentitesResponse createIdentites(@Path("user_id") String user_id, @Body final CreateIdentitesRequest req ) throws UnauthorizedException;

	/** GET /v1/users/{user_id}/identities */
	@GET("/v1/users/{user_id}/identities")
	public void getIdentites(@Path("user_id") String user_id, @QueryMap Map<String, String> params, Callback<List<GetIdentitesResponse>> cb ) throws UnauthorizedException;
	/**
	 * The reply is decoded into a List of GetIdentitesResponse, so the body must be an array.
	 * params only add query entries.
	 */
	@GET("/v1/users/{user_id}/identities")
	public List<GetIdentitesResponse> getIdentites(@Path("user_id") String user_id, @QueryMap Map<String, String> params ) throws UnauthorizedException;

	/** GET /v1/users/{user_id}/identities/{id} */
	@GET("/v1/users/{user_id}/identities/{id}")
	public void getIdentitesById(@Path("user_id") String user_id, @Path("id") String id, @QueryMap Map<String, String> params, Callback<GetIdentitesByIdResponse> cb ) throws UnauthorizedException;
	@GET("/v1/users/{user_id}/identities/{id}")
	public GetIdentitesByIdResponse getIdentitesById(@Path("user_id") String user_id, @Path("id") String id, @QueryMap Map<String, String> params ) throws UnauthorizedException;

	/** PUT /v1/users/{user_id}/identities/{id} */
	@PUT("/v1/users/{user_id}/identities/{id}")
	public void updateIdentitesById(@Path("user_id") String user_id, @Path("id") String id, @Body final UpdateIdentitesByIdRequest req, Callback<Response> cb ) throws UnauthorizedException;
	/**
	 * The identity id travels twice: as a String in the path and as an int in
	 * UpdateIdentitesByIdRequest.id. This code does not keep the two in step, and the reply is
	 * left undecoded as Response.
	 */
	@PUT("/v1/users/{user_id}/identities/{id}")
	public Response updateIdentitesById(@Path("user_id") String user_id, @Path("id") String id, @Body final UpdateIdentitesByIdRequest req ) throws UnauthorizedException;

	/** DELETE /v1/users/{user_id}/identities/{id} */
	@DELETE_WITH_BODY("/v1/users/{user_id}/identities/{id}")
	public void deleteIdentitesById(@Path("user_id") String user_id, @Path("id") String id, @Body final DeleteIdentitesByIdRequest req, Callback<Response> cb ) throws UnauthorizedException;
	@DELETE_WITH_BODY("/v1/users/{user_id}/identities/{id}")
	public Response deleteIdentitesById(@Path("user_id") String user_id, @Path("id") String id, @Body final DeleteIdentitesByIdRequest req ) throws UnauthorizedException;

	/** POST /v1/users/{user_id}/identities/xbox */
	@POST("/v1/users/{user_id}/identities/xbox")
	public void createXboxIdentitiesByUsersUser_id(@Path("user_id") String user_id, @Body final CreateXboxIdentitiesByUsersUser_idRequest req, Callback<Response> cb ) throws UnauthorizedException;
	/**
	 * Xbox linking posts to a fixed sub-path under the user. The reply is not decoded and comes
	 * back as a raw Response.
	 */
	@POST("/v1/users/{user_id}/identities/xbox")
	public Response createXboxIdentitiesByUsersUser_id(@Path("user_id") String user_id, @Body final CreateXboxIdentitiesByUsersUser_idRequest req ) throws UnauthorizedException;

	/** DELETE /v1/users/{user_id}/identities/xbox */
	@DELETE_WITH_BODY("/v1/users/{user_id}/identities/xbox")
	public void deleteXboxIdentitiesByUsersUser_id(@Path("user_id") String user_id, @Body final DeleteXboxIdentitiesByUsersUser_idRequest req, Callback<Response> cb ) throws UnauthorizedException;
	/**
	 * Same sub-path as the POST above. The body repeats user_id alongside jwt and provider.
	 */
	@DELETE_WITH_BODY("/v1/users/{user_id}/identities/xbox")
	public Response deleteXboxIdentitiesByUsersUser_id(@Path("user_id") String user_id, @Body final DeleteXboxIdentitiesByUsersUser_idRequest req ) throws UnauthorizedException;

	/** POST /v1/passwords */
	@POST("/v1/passwords")
	public void createPasswords(@Body final CreatePasswordsRequest req, Callback<CreatePasswordsResponse> cb );
	/**
	 * Unlike most methods here, neither createPasswords form declares UnauthorizedException.
	 */
	@POST("/v1/passwords")
	public CreatePasswordsResponse createPasswords(@Body final CreatePasswordsRequest req );

	/** PUT /v1/passwords */
	@PUT("/v1/passwords")
	public void updatePasswords(@Body final UpdatePasswordsRequest req, Callback<Response> cb ) throws UnauthorizedException;
	/**
	 * The new password is sent together with reset_password_token in one body. The reply is left
	 * as a raw Response.
	 */
	@PUT("/v1/passwords")
	public Response updatePasswords(@Body final UpdatePasswordsRequest req ) throws UnauthorizedException;

	/** POST /v1/roles */
	@POST("/v1/roles")
	public void createRoles(@Body final CreateRolesRequest req, Callback<CreateRolesResponse> cb ) throws UnauthorizedException;
	/**
	 * The role is wrapped under CreateRolesRequest.role. The decoded reply lists its scopes as
	 * ScopesObj entries carrying both name and id.
	 */
	@POST("/v1/roles")
	public CreateRolesResponse createRoles(@Body final CreateRolesRequest req ) throws UnauthorizedException;

	/** GET /v1/roles */
	@GET("/v1/roles")
	public void getRoles(Callback<List<GetRolesResponse>> cb ) throws UnauthorizedException;
	/**
	 * getRoles and getScopes take no query map, so no extra query parameters can be passed through
	 * them.
	 */
	@GET("/v1/roles")
	public List<GetRolesResponse> getRoles( ) throws UnauthorizedException;

	/** GET /v1/roles/{id} */
	@GET("/v1/roles/{id}")
	public void getRolesById(@Path("id") String id, Callback<GetRolesByIdResponse> cb ) throws UnauthorizedException;
	/**
	 * The role id is a String here, while role responses carry id as an int, so callers convert
	 * it, e.g. 12 becomes "12".
	 */
	@GET("/v1/roles/{id}")
	public GetRolesByIdResponse getRolesById(@Path("id") String id ) throws UnauthorizedException;

	/** PUT /v1/roles/{id} */
	@PUT("/v1/roles/{id}")
	public void updateRolesById(@Path("id") String id, @Body final UpdateRolesByIdRequest req, Callback<Response> cb ) throws UnauthorizedException;
	@PUT("/v1/roles/{id}")
	public Response updateRolesById(@Path("id") String id, @Body final UpdateRolesByIdRequest req ) throws UnauthorizedException;

	/** DELETE /v1/roles/{id} */
	@DELETE_WITH_BODY("/v1/roles/{id}")
	public void deleteRolesById(@Path("id") String id, @Body final DeleteRolesByIdRequest req, Callback<Response> cb ) throws UnauthorizedException;
	@DELETE_WITH_BODY("/v1/roles/{id}")
	public Response deleteRolesById(@Path("id") String id, @Body final DeleteRolesByIdRequest req ) throws UnauthorizedException;

	/** POST /v1/scopes */
	@POST("/v1/scopes")
	public void createScopes(@Body final CreateScopesRequest req, Callback<CreateScopesResponse> cb ) throws UnauthorizedException;
	@POST("/v1/scopes")
	public CreateScopesResponse createScopes(@Body final CreateScopesRequest req ) throws UnauthorizedException;

	/** GET /v1/scopes */
	@GET("/v1/scopes")
	public void getScopes(Callback<List<GetScopesResponse>> cb ) throws UnauthorizedException;
	@GET("/v1/scopes")
	public List<GetScopesResponse> getScopes( ) throws UnauthorizedException;

	/** GET /v1/scopes/{id} */
	@GET("/v1/scopes/{id}")
	public void getScopesById(@Path("id") String id, Callback<GetScopesByIdResponse> cb ) throws UnauthorizedException;
	/**
	 * Scope lookups follow the same pattern as roles: a String path id against an int id in the
	 * decoded reply.
	 */
	@GET("/v1/scopes/{id}")
	public GetScopesByIdResponse getScopesById(@Path("id") String id ) throws UnauthorizedException;

	/** PUT /v1/scopes/{id} */
	@PUT("/v1/scopes/{id}")
	public void updateScopesById(@Path("id") String id, @Body final UpdateScopesByIdRequest req, Callback<Response> cb ) throws UnauthorizedException;
	@PUT("/v1/scopes/{id}")
	public Response updateScopesById(@Path("id") String id, @Body final UpdateScopesByIdRequest req ) throws UnauthorizedException;

	/** DELETE /v1/scopes/{id} */
	@DELETE_WITH_BODY("/v1/scopes/{id}")
	public void deleteScopesById(@Path("id") String id, @Body final DeleteScopesByIdRequest req, Callback<Response> cb ) throws UnauthorizedException;
	@DELETE_WITH_BODY("/v1/scopes/{id}")
	public Response deleteScopesById(@Path("id") String id, @Body final DeleteScopesByIdRequest req ) throws UnauthorizedException;

	/** GET /v1/users */
	@GET("/v1/users")
	public void getUsers(@QueryMap Map<String, String> params, Callback<List<GetUsersResponse>> cb ) throws UnauthorizedException;
	/**
	 * params are forwarded as query parameters. With an empty map, the plain /v1/users URL is
	 * requested.
	 */
	@GET("/v1/users")
	public List<GetUsersResponse> getUsers(@QueryMap Map<String, String> params ) throws UnauthorizedException;

	/** POST /v1/users */
	@POST("/v1/users")
	public void createUsers(@Body final CreateUsersRequest req, Callback<CreateUsersResponse> cb );
	/**
	 * createUsers and getUsersById declare no UnauthorizedException, unlike the update and delete
	 * user calls.
	 */
	@POST("/v1/users")
	public CreateUsersResponse createUsers(@Body final CreateUsersRequest req );

	/** GET /v1/users/{id} */
	@GET("/v1/users/{id}")
	public void getUsersById(@Path("id") String id, Callback<GetUsersByIdResponse> cb );
	@GET("/v1/users/{id}")
	public GetUsersByIdResponse getUsersById(@Path("id") String id );

	/** PUT /v1/users/{id} */
	@PUT("/v1/users/{id}")
	public void updateUsersById(@Path("id") String id, @Body final UpdateUsersByIdRequest req, Callback<Response> cb ) throws UnauthorizedException;
	@PUT("/v1/users/{id}")
	public Response updateUsersById(@Path("id") String id, @Body final UpdateUsersByIdRequest req ) throws UnauthorizedException;

	/** DELETE /v1/users/{id} */
	@DELETE_WITH_BODY("/v1/users/{id}")
	public void deleteUsersById(@Path("id") String id, @Body final DeleteUsersByIdRequest req, Callback<Response> cb ) throws UnauthorizedException;
	/**
	 * The delete body carries only the same id as the path.
	 */
	@DELETE_WITH_BODY("/v1/users/{id}")
	public Response deleteUsersById(@Path("id") String id, @Body final DeleteUsersByIdRequest req ) throws UnauthorizedException;

	/** GET /v1/users/validations/email */
	@GET("/v1/users/validations/email")
	public void getEmailValidationsUsers(@QueryMap Map<String, String> params, Callback<GetEmailValidationsUsersResponse> cb ) throws UnauthorizedException;
	/**
	 * The result type holds only error fields. A reply without them decodes with errors, error and
	 * error_description all left null.
	 */
	@GET("/v1/users/validations/email")
	public GetEmailValidationsUsersResponse getEmailValidationsUsers(@QueryMap Map<String, String> params ) throws UnauthorizedException;

	class GetEmailValidationsUsersResponse {

		public static class ErrorsObj {
			public String[] request;
		}
		public ErrorsObj errors;
		public String error;
		public String error_description;
	}

	/**
	 * Same fields as GetUsersResponse and CreateUsersResponse. Each of the three declares its own
	 * RolesObj, so they are distinct Java types and cannot be assigned to one another.
	 */
	class GetUsersByIdResponse {

		public static class RolesObj {
			public String name;
			/**
			 * The role id is a double here, while role and scope ids elsewhere are int. A
			 * whole-number id such as 3 therefore arrives as 3.0.
			 */
			public double id;
		}
		public RolesObj[] roles;
		public String id;
		public boolean guest;
		public String email;
		public boolean confirmed;
	}

	class GetUsersResponse {

		public static class RolesObj {
			public String name;
			public double id;
		}
		public RolesObj[] roles;
		public String id;
		public boolean guest;
		public String email;
		public boolean confirmed;
	}

	class CreateUsersResponse {

		public static class RolesObj {
			public String name;
			public double id;
		}
		public RolesObj[] roles;
		public String id;
		public boolean guest;
		public String email;
		public boolean confirmed;
	}

	/**
	 * The identity id is an int here, but the identity path methods take id as a String, so
	 * callers convert it, e.g. 42 becomes "42".
	 */
	class GetIdentitesByIdResponse {

		public String provider;
		public String raw_info;
		public int id;
		public String secret;
		public String user_id;
		public String updated_at;
		public String email;
		/**
		 * scope is an array on identities, whereas CreateAuthorizeOauth2Request.scope is a single
		 * String.
		 */
		public String[] scope;
		public String uid;
		public boolean youtube_channel;
		public String created_at;
		public boolean expires;

	}

	class GetIdentitesResponse {

		public String provider;
		public String raw_info;
		public int id;
		public String secret;
		public String user_id;
		public String updated_at;
		public String email;
		public String[] scope;
		public String uid;
		public boolean youtube_channel;
		public String created_at;
		public boolean expires;

	}

	class CreateIdentitesResponse {

		public String provider;
		public String raw_info;
		public int id;
		public String secret;
		public String user_id;
		public String updated_at;
		public String email;
		public String[] scope;
		public String uid;
		public boolean youtube_channel;
		public String created_at;
		public boolean expires;

	}

	class GetScopesByIdResponse {

		public int id;
		public String name;

	}

	class GetScopesResponse {

		public int id;
		public String name;

	}

	class CreateScopesResponse {

		public int id;
		public String name;

	}

	/**
	 * Role replies embed the role's scopes as ScopesObj entries with name and int id. Role
	 * requests, by contrast, send scopes as plain strings.
	 */
	class GetRolesByIdResponse {

		public static class ScopesObj {
			public String name;
			public int id;
		}
		public ScopesObj[] scopes;
		public String name;
		public int id;

	}

	class GetRolesResponse {

		public static class ScopesObj {
			public String name;
			public int id;
		}
		public ScopesObj[] scopes;
		public String name;
		public int id;

	}

	class CreateRolesResponse {

		public static class ScopesObj {
			public String name;
			public int id;
		}
		public ScopesObj[] scopes;
		public String name;
		public int id;

	}

	class CreatePasswordsResponse {

		public String message;

	}

	/**
	 * Carries only the code returned by createAuthorizeOauth2.
	 */
	class CreateAuthorizeOauth2Response {

		public String code;

	}

	/**
	 * Same three fields as the create request. user_id is also in the path, and nothing here keeps
	 * the two equal.
	 */
	class DeleteXboxIdentitiesByUsersUser_idRequest {

		public String user_id;
		public String jwt;
		public String provider;

	}

	class CreateXboxIdentitiesByUsersUser_idRequest {

		public String user_id;
		public String jwt;
		public String provider;

	}

	/**
	 * Putting the fields in UserObj makes them serialize as a nested user object rather than at
	 * the top level. current_password exists only in this update shape, not in CreateUsersRequest.
	 */
	class UpdateUsersByIdRequest {

		public static class UserObj {
			public String first_name;
			public String[] roles;
			public String current_password;
			public String email;
			public String password;
			/**
			 * guest and newsletter_signup are primitives, so they cannot be null. An unset one
			 * still has the value false when the body is built.
			 */
			public boolean guest;
			public boolean newsletter_signup;
			public String last_name;
			public String country;
		}
		public UserObj user;
		public String id;

	}

	class DeleteUsersByIdRequest {

		public String id;

	}

	class CreateUsersRequest {

		public static class UserObj {
			public String first_name;
			public String[] roles;
			public String email;
			public String password;
			public boolean guest;
			public boolean newsletter_signup;
			public String last_name;
			public String country;
		}
		public UserObj user;

	}

	class UpdateIdentitesByIdRequest {

		public static class IdentityObj {
			public String provider;
			public String refresh_token;
			public String secret;
			public boolean expires;
			public String auth_code;
			public String uid;
		}
		public IdentityObj identity;
		/**
		 * Primitive int id defaults to 0 when not assigned, which is distinct from the String id
		 * used in the path.
		 */
		public int id;
		public String user_id;

	}

	class DeleteIdentitesByIdRequest {

		public int id;
		public String user_id;

	}

	class CreateIdentitesRequest {

		public static class IdentityObj {
			/**
			 * expires_in appears only in the create shape. Updates send expires without a
			 * duration.
			 */
			public int expires_in;
			public String provider;
			public String refresh_token;
			public String secret;
			public boolean expires;
			public String auth_code;
			public String uid;
		}
		public IdentityObj identity;
		public String user_id;

	}

	class UpdateScopesByIdRequest {

		public static class ScopeObj {
			public String name;
		}
		public ScopeObj scope;
		public int id;

	}

	class DeleteScopesByIdRequest {

		public int id;

	}

	class CreateScopesRequest {

		public static class ScopeObj {
			public String name;
		}
		public ScopeObj scope;

	}

	class UpdateRolesByIdRequest {

		public static class RoleObj {
			/**
			 * Scopes are sent as an array of strings, while role replies return ScopesObj objects.
			 */
			public String[] scopes;
			public String name;
		}
		public RoleObj role;
		public int id;

	}

	class DeleteRolesByIdRequest {

		public int id;

	}

	class CreateRolesRequest {

		public static class RoleObj {
			public String[] scopes;
			public String name;
		}
		public RoleObj role;

	}

	class UpdatePasswordsRequest {

		public String password;
		public String reset_password_token;

	}

	class CreatePasswordsRequest {

		public String email;

	}

	/**
	 * These values go in a POST body here, while getAuthorizeOauth2 takes its inputs as a query
	 * map.
	 */
	class CreateAuthorizeOauth2Request {

		public String client_id;
		public String response_type;
		public String redirect_uri;
		public String scope;

	}

	// ---------------------------------------------
	// rest adapter
	
	static class RestClient {
		
		/**
		 * Built once per RestClient and never replaced, so the proxy keeps using the token given
		 * at construction. A different token needs a new RestClient.
		 */
		private final OauthService mService;
		
		public RestClient(String authTokenStr) {
			// The base URL comes from TokenConstants and the token string goes to
			// RestAdapterFactory. Every relative path above is resolved against this adapter's
			// endpoint.
			RestAdapter adapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint(), authTokenStr);
			// Retrofit builds a dynamic proxy implementing OauthService. Each annotated method
			// becomes an HTTP call when invoked.
			mService = adapter.create(OauthService.class);
		}
		
		/**
		 * Returns the same proxy instance on every call.
		 */
		public OauthService getService() {
			return mService;
		}
		
	}
}
