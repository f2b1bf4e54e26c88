/*
 * Retrofit description of the account endpoints and the per-account message endpoints. Each
 * endpoint is offered as a blocking method and as a void method whose last argument is a Callback.
 * Request and reply shapes are nested classes whose public fields carry the data. The nested
 * RestClient builds a RestAdapter through RestAdapterFactory from the TokenConstants base endpoint
 * and exposes the generated service. Message deletion uses DELETE_WITH_BODY so that a DELETE
 * request can carry a body, and most methods declare the checked UnauthorizedException, which
 * wraps a RetrofitError.
 */
package com.torterex.cloud.proxy.codegen;

import com.torterex.cloud.domain.RestAdapterFactory;
import com.torterex.cloud.domain.TokenConstants;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.CustomRetrofitAnnotations;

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

/**
 * The service interface to be used with RestAdapter to make a REST call. <pre>
 * {@code
 * <p/>
 * AccountsService.RestClient restClient = new AccountsService.RestClient();<p/>
 * AccountsService accountsService = restClient.getService();<p/>
 * List<AccountsService.GetAccountsResponse> result = accountsService.getAccounts(..);<p/>
 * }</pre>
 */
public interface AccountsService {
    /**
     * Evaluates to "AccountsService"; as an interface field it is implicitly static and final.
     */
    public final static String TAG = AccountsService.class.getSimpleName();

    /**
     * Blocking GET of the account list. Each map entry becomes a query parameter, e.g.
     * {"page":"2"} gives /v1/accounts?page=2, and the reply is converted into a list of
     * GetAccountsResponse.
     */
    @GET("/v1/accounts")
	public List<AccountsService.GetAccountsResponse> getAccounts(
			@QueryMap Map<String,String> options )
            throws UnauthorizedException;
			
    /**
     * 
     * (ASYNC)
     * 
     */
    @GET("/v1/accounts")
	public void getAccounts(
			@QueryMap Map<String,String> options,
            Callback<List<AccountsService.GetAccountsResponse>> callback)
            throws UnauthorizedException;
			
    /**
     * Blocking GET of one account with id substituted into the path, e.g. id "7" requests
     * /v1/accounts/7. Unlike the other account methods, neither form declares
     * UnauthorizedException.
     */
    @GET("/v1/accounts/{id}")
    public AccountsService.GetAccountsByIdResponse getAccountsById(@Path("id") String id);

    /**
     * 
     * (ASYNC)
     * 
     */
    @GET("/v1/accounts/{id}")
    public void getAccountsById(@Path("id") String id, Callback<AccountsService.GetAccountsByIdResponse> callback);

    /**
     * Blocking POST of a new account: the adapter's converter writes the request object as the
     * body and converts the reply into CreateAccountsResponse.
     */
    @POST("/v1/accounts")
	public AccountsService.CreateAccountsResponse createAccounts(@Body AccountsService.CreateAccountsRequest createAccountsRequest)
            throws UnauthorizedException;
			
    /**
     * 
     * (ASYNC)
     * 
     */
    @POST("/v1/accounts")
	public void createAccounts(@Body AccountsService.CreateAccountsRequest createAccountsRequest, Callback<AccountsService.CreateAccountsResponse> callback)
            throws UnauthorizedException;
			
    /**
     * Blocking PUT that returns the raw Retrofit Response, so no reply type is converted and the
     * caller reads status and headers itself. The async form also delivers a Response.
     */
    @PUT("/v1/accounts/{id}")
    public Response updateAccountsById(
    @Path("id") String id,
    @Body AccountsService.UpdateAccountsByIdRequest updateAccountsByIdRequest)
            throws UnauthorizedException;

    /**
     * 
     * (ASYNC)
     * 
     */
    @PUT("/v1/accounts/{id}")
    public void updateAccountsById(
            @Path("id") String id,
            @Body AccountsService.UpdateAccountsByIdRequest updateAccountsByIdRequest,
            Callback<Response> callback)
            throws UnauthorizedException;

    /**
     * Blocking GET of all messages for one account; the account id fills the single path
     * placeholder.
     */
    @GET("/v1/accounts/{account_id}/messages")
	public List<AccountsService.GetMessagesByAccountsAccount_idResponse> getMessagesByAccountsAccount_id(
			@Path("account_id") String account_id )
            throws UnauthorizedException;
			
    /**
     * 
     * (ASYNC)
     * 
     */
    @GET("/v1/accounts/{account_id}/messages")
	public void getMessagesByAccountsAccount_id(
			@Path("account_id") String account_id,
            Callback<List<AccountsService.GetMessagesByAccountsAccount_idResponse>> callback)
            throws UnauthorizedException;
			
    /**
     * Blocking GET of one message. Both placeholders are filled by name, so argument order need
     * not follow the URL, e.g. account "a1" and id "9" request /v1/accounts/a1/messages/9.
     */
    @GET("/v1/accounts/{account_id}/messages/{id}")
	public AccountsService.GetMessagesByIdByAccountsAccount_idResponse getMessagesByIdByAccountsAccount_id(
			@Path("account_id") String account_id,
			@Path("id") String id )
            throws UnauthorizedException;
			
    /**
     * 
     * (ASYNC)
     * 
     */
    @GET("/v1/accounts/{account_id}/messages/{id}")
	public void getMessagesByIdByAccountsAccount_id(
			@Path("account_id") String account_id,
			@Path("id") String id,
            Callback<AccountsService.GetMessagesByIdByAccountsAccount_idResponse> callback)
            throws UnauthorizedException;
			
    /**
     * Blocking POST of a message for an account. The body's own account_id field is separate from
     * the path value, and nothing here keeps the two equal.
     */
    @POST("/v1/accounts/{account_id}/messages")
	public AccountsService.CreateMessagesByAccountsAccount_idResponse createMessagesByAccountsAccount_id(
			@Path("account_id") String account_id,
			@Body AccountsService.CreateMessagesByAccountsAccount_idRequest createMessagesByAccountsAccount_idRequest)
            throws UnauthorizedException;
			
    /**
     * 
     * (ASYNC)
     * 
     */
    @POST("/v1/accounts/{account_id}/messages")
	public void createMessagesByAccountsAccount_id(
			@Path("account_id") String account_id,
			@Body AccountsService.CreateMessagesByAccountsAccount_idRequest createMessagesByAccountsAccount_idRequest,
            Callback<AccountsService.CreateMessagesByAccountsAccount_idResponse> callback)
            throws UnauthorizedException;
			
    /**
     * Blocking PUT of a message that returns the raw Response. The request body has its own id
     * field, independent of the id in the path.
     */
    @PUT("/v1/accounts/{account_id}/messages/{id}")
    public Response updateMessagesByIdByAccountsAccount_id(
    @Path("account_id") String account_id,
    @Path("id") String id,
    @Body AccountsService.UpdateMessagesByIdByAccountsAccount_idRequest updateMessagesByIdByAccountsAccount_idRequest)
            throws UnauthorizedException;

    /**
     * 
     * (ASYNC)
     * 
     */
    @PUT("/v1/accounts/{account_id}/messages/{id}")
    public void updateMessagesByIdByAccountsAccount_id(
            @Path("account_id") String account_id,
            @Path("id") String id,
            @Body AccountsService.UpdateMessagesByIdByAccountsAccount_idRequest updateMessagesByIdByAccountsAccount_idRequest,
            Callback<Response> callback)
            throws UnauthorizedException;

    @CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/accounts/{account_id}/messages/{id}")
	public Response deleteMessagesByIdByAccountsAccount_id(
			@Path("account_id") String account_id,
			@Path("id") String id,
			@Body AccountsService.DeleteMessagesByIdByAccountsAccount_idRequest deleteMessagesByIdByAccountsAccount_idRequest)
            throws UnauthorizedException;
			
    /**
     * 
     * (ASYNC)
     * 
     */
    @CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/accounts/{account_id}/messages/{id}")
	public void deleteMessagesByIdByAccountsAccount_id(
			@Path("account_id") String account_id,
			@Path("id") String id,
			@Body AccountsService.DeleteMessagesByIdByAccountsAccount_idRequest deleteMessagesByIdByAccountsAccount_idRequest,
            Callback<Response> callback)
            throws UnauthorizedException;
			
    /**
     * Body for message creation: the message fields sit in a nested object next to an account_id
     * field. Nested in an interface, so the class is implicitly public and static.
     */
    public class CreateMessagesByAccountsAccount_idRequest {

        public static class MessageObj {
        
            public String tag;
            public String status;
            public String body;
            /**
             * Primitive booleans, so a flag the caller does not set holds false, never null.
             */
            public boolean persist;
            public boolean flash;
            
        }
		
        public AccountsService.CreateMessagesByAccountsAccount_idRequest.MessageObj message;
        public String account_id;
		
    }

    /**
     * Reply to message creation: the same fields as the message, plus a numeric id.
     */
    public class CreateMessagesByAccountsAccount_idResponse {
        public String tag;
        public String status;
        public String body;
        public boolean persist;
        public boolean flash;
        public int id;
    }

        /**
         * Builds its adapter once in the constructor and keeps the generated proxy, so each new
         * RestClient repeats that setup. It is implicitly static and is created as new
         * AccountsService.RestClient() with no outer instance.
         */
        public class RestClient {
		
		private final AccountsService mService;

		public RestClient() {
			// Only the base endpoint goes to the factory; ChannelsService.RestClient also passes a
			// token.
			RestAdapter adapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint());
			// Retrofit generates the implementation from this interface's annotations; the final
			// field keeps the same proxy for every call.
			mService = adapter.create(AccountsService.class);
		}
		
		public AccountsService getService() {
			return mService;
		}
	}

    /**
     * Same fields as the other message replies but a distinct type, so a value of one cannot be
     * assigned to another.
     */
    public class GetMessagesByIdByAccountsAccount_idResponse {
        public String tag;
        public String status;
        public String body;
        public boolean persist;
        public boolean flash;
        public int id;
    }

    /**
     * Body for account updates, with the editable fields under an account object. Its field set
     * differs from CreateAccountsRequest.AccountObj: for example, it has last_initial but no
     * social handles or units.
     */
    public class UpdateAccountsByIdRequest {

        public static class AccountObj {
        
            public String last_initial;
            public String country;
            public String profile_photo_id;
            public String tagline;
            public String last_name;
            public String first_name;
            /**
             * All five booleans here are primitives, so any the caller leaves untouched hold false
             * rather than being absent.
             */
            public boolean email_broadcast_auto_notify;
            public String nickname;
            public String live_broadcast_privacy;
            public boolean facebook_broadcast_auto_notify;
            public boolean analytics_opt_in;
            public boolean newsletter_signup;
            public boolean twitter_broadcast_auto_notify;
            
        }
		
        public AccountsService.UpdateAccountsByIdRequest.AccountObj account;
		
    }

    /**
     * Reply to account creation. Its fields match GetAccountsResponse and GetAccountsByIdResponse,
     * but each has its own class and its own nested LinksObj.
     */
    public class CreateAccountsResponse {
        public String last_initial;
        public String country;
        public String gopro_user_id;
        public String tagline;
        public CreateAccountsResponse.LinksObj links;
        public String twitter_handle;
        public String personal_site;
        public int updated_at;
        public String last_name;
        public String first_name;
        public boolean email_broadcast_auto_notify;
        public String youtube_handle;
        public String nickname;
        public String live_broadcast_privacy;
        public boolean facebook_broadcast_auto_notify;
        public boolean analytics_opt_in;
		public static class LinksObj {
            public String profile;
            public String profile_media;
		}
        public boolean newsletter_signup;
        public String instagram_handle;
        public boolean twitter_broadcast_auto_notify;
        public int id;
        public String units;
        public String facebook_handle;
        public int created_at;
    }

    /**
     * Body for message updates: the message fields nested under message, plus an id beside them.
     */
    public class UpdateMessagesByIdByAccountsAccount_idRequest {

        public static class MessageObj {
        
            public String tag;
            public String status;
            public String body;
            public boolean persist;
            public boolean flash;
            
        }
		
        public int id;
        public AccountsService.UpdateMessagesByIdByAccountsAccount_idRequest.MessageObj message;
		
    }

    /**
     * Element type of the account list; any field the converter does not assign keeps its Java
     * default of null, 0 or false.
     */
    public class GetAccountsResponse {
        public String last_initial;
        public String country;
        public String gopro_user_id;
        public String tagline;
        public GetAccountsResponse.LinksObj links;
        public String twitter_handle;
        public String personal_site;
        public int updated_at;
        public String last_name;
        public String first_name;
        public boolean email_broadcast_auto_notify;
        public String youtube_handle;
        public String nickname;
        public String live_broadcast_privacy;
        public boolean facebook_broadcast_auto_notify;
        public boolean analytics_opt_in;
		public static class LinksObj {
            public String profile;
            public String profile_media;
		}
        public boolean newsletter_signup;
        public String instagram_handle;
        public boolean twitter_broadcast_auto_notify;
        public int id;
        public String units;
        public String facebook_handle;
        public int created_at;
    }

    /**
     * The entire DELETE body is just this id, which this code never checks against the id in the
     * path.
     */
    public class DeleteMessagesByIdByAccountsAccount_idRequest {
        public int id;
    }

    /**
     * Body for account creation, with the fields under account; geo_privacy appears only in this
     * request shape and in none of the replies.
     */
    public class CreateAccountsRequest {

        public static class AccountObj {
        
            public String gopro_user_id;
            public String country;
            public String profile_photo_id;
            public String tagline;
            public String last_name;
            public String first_name;
            public boolean email_broadcast_auto_notify;
            public String youtube_handle;
            public String facebook_handle;
            public boolean facebook_broadcast_auto_notify;
            public boolean analytics_opt_in;
            public boolean geo_privacy;
            public boolean newsletter_signup;
            public String instagram_handle;
            public boolean twitter_broadcast_auto_notify;
            public String units;
            public String twitter_handle;
            public String personal_site;
            public String live_broadcast_privacy;
            public String nickname;
            
        }
		
        public AccountsService.CreateAccountsRequest.AccountObj account;
		
    }

    /**
     * Reply for a single account, with the same fields as the list element type.
     */
    public class GetAccountsByIdResponse {
        public String last_initial;
        public String country;
        public String gopro_user_id;
        public String tagline;
        public GetAccountsByIdResponse.LinksObj links;
        public String twitter_handle;
        public String personal_site;
        public int updated_at;
        public String last_name;
        public String first_name;
        public boolean email_broadcast_auto_notify;
        public String youtube_handle;
        public String nickname;
        public String live_broadcast_privacy;
        public boolean facebook_broadcast_auto_notify;
        public boolean analytics_opt_in;
		public static class LinksObj {
            public String profile;
            public String profile_media;
		}
        public boolean newsletter_signup;
        public String instagram_handle;
        public boolean twitter_broadcast_auto_notify;
        public int id;
        public String units;
        public String facebook_handle;
        public int created_at;
    }

    /**
     * Element type of the message list for one account.
     */
    public class GetMessagesByAccountsAccount_idResponse {
        public String tag;
        public String status;
        public String body;
        public boolean persist;
        public boolean flash;
        public int id;
    }
}
