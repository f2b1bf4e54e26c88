/*
 * Runs account sign-up, password sign-in, Google auth-code sign-in, password reset and account
 * linking against the cloud token and OAuth services, and reports each outcome to a
 * caller-supplied IGoProAccountServiceCallbacks. Each public call except linkAccounts builds a
 * Retrofit service from RestAdapterFactory and chains asynchronous callbacks. Both sign-in paths
 * go from a token request to fillGoProUserId for the owner id and then to
 * fillMediaProfileTemplateUri for the profile template, and only that last step calls onSuccess.
 * Sign-up and sign-in failures at any step pass through a helper that logs, sends an analytics
 * error event and calls onFailure. Account linking runs in an AsyncTask instead, and the processor
 * keeps no instance state between calls.
 */
package com.torterex.smarty.service;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.accountService.AccountServiceAdapter;
import com.torterex.cloud.adapter.accountService.model.UserAccountInfo;
import com.torterex.cloud.adapter.oauthService.OAuthServiceAdapter;
import com.torterex.cloud.adapter.oauthService.model.AccountLinkingInfo;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.RestAdapterFactory;
import com.torterex.cloud.domain.TokenConstants;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.TokenService;
import com.torterex.cloud.proxy.TokenService.TokenAssertionRequest;
import com.torterex.cloud.proxy.TokenService.TokenInfo;
import com.torterex.cloud.proxy.TokenService.TokenPasswordRequest;
import com.torterex.cloud.proxy.TokenService.TokenResponseWithRefresh;
import com.torterex.cloud.proxy.codegen.OauthService;
import com.torterex.cloud.proxy.codegen.OauthService.CreatePasswordsRequest;
import com.torterex.cloud.proxy.codegen.OauthService.CreatePasswordsResponse;
import com.torterex.cloud.proxy.codegen.OauthService.CreateUsersRequest;
import com.torterex.cloud.proxy.codegen.OauthService.CreateUsersResponse;
import com.torterex.common.Log;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GoProAccountServiceProcessor {
    /**
     * Sent as the provider of the assertion request in signInWithGoogle, so the token service
     * reads the assertion as a Google OAuth2 authorization code rather than a password grant.
     */
    private static final String GOOGLE_AUTH_CODE_PROVIDER = "google:oauth2:auth-code";

    /**
     * Makes two requests in sequence: createUsers, then a password token request with the same
     * email and password. The result pairs the tokens with the id from the create response. This
     * path does no account-info lookup, so media_profile_url_template stays null. If the user is
     * created but the token request fails, the caller still gets onFailure through
     * createNewUserFailure.
     */
    public void createNewUser(final String email, final String password, final String firstName,
            final String lastName, final String country, final String[] roles,
            final boolean newsletter,
            final IGoProAccountServiceCallbacks<TokenResponseWithRefreshAndUserId> callbacks) {
        // The SUBMIT event is sent before any network call, so it is counted even when the request
        // fails at once.
        AnalyticsDispatcher.getInstance().dispatch(
                Analytics.GTM.LoginSignup.EVENT_NAME,
                Analytics.GTM.LoginSignup.getUpdateMap(
                        Analytics.GTM.GTMGoProUserAccountBase.Method.ONSITE,
                        Analytics.GTM.GTMGoProUserAccountBase.State.SUBMIT));
        // A new adapter and service proxy are built on every call; nothing is cached on the
        // processor.
        final RestAdapter restAdapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint());
        final OauthService oauthService = restAdapter.create(OauthService.class);

        // The request body nests the user fields in a UserObj assigned to userRequest.user, and
        // all of them are filled before createUsers is called.
        CreateUsersRequest userRequest = new CreateUsersRequest();
        CreateUsersRequest.UserObj user = new CreateUsersRequest.UserObj();
        userRequest.user = user;
        user.country = country;
        user.first_name = firstName;
        user.last_name = lastName;
        user.email = email;
        user.password = password;
        user.roles = roles;
        user.newsletter_signup = newsletter;

        oauthService.createUsers(userRequest, new Callback<CreateUsersResponse>() {
            @Override
            public void failure(RetrofitError error) {
                createNewUserFailure(error, callbacks);
            }

            @Override
            public void success(CreateUsersResponse responseObject, Response response) {
                final RestAdapter restAdapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint());
                final TokenService tokenService = restAdapter.create(TokenService.class);

                // The new user's id is captured here because the nested token callback only
                // receives the token response.
                final String goproUserId = responseObject.id;
                TokenPasswordRequest tokenPasswordRequest = new TokenPasswordRequest();
                tokenPasswordRequest.username = email;
                tokenPasswordRequest.password = password;
                tokenService.getTokenWithPassword(tokenPasswordRequest,
                        new Callback<TokenResponseWithRefresh>() {
                            @Override
                            public void failure(RetrofitError error) {
                                createNewUserFailure(error, callbacks);
                            }

                            @Override
                            public void success(TokenResponseWithRefresh tokenResponse,
                                    Response response) {
                                GoProAccountServiceResponse<TokenResponseWithRefreshAndUserId> serviceResponse = new GoProAccountServiceResponse<TokenResponseWithRefreshAndUserId>();
                                TokenResponseWithRefreshAndUserId tokenResponseWithIds = new TokenResponseWithRefreshAndUserId(
                                        tokenResponse);
                                tokenResponseWithIds.gopro_user_id = goproUserId;
                                serviceResponse.setResponseObject(tokenResponseWithIds);
                                // Status, reason and URL come from the token response, not from
                                // the user-creation response.
                                serviceResponse.setMembersFromResponse(response);

                                // The SUCCESS event is sent only after both the create and the
                                // token requests succeed.
                                AnalyticsDispatcher.getInstance().dispatch(
                                        Analytics.GTM.LoginSignup.EVENT_NAME,
                                        Analytics.GTM.LoginSignup.getUpdateMap(
                                                Analytics.GTM.GTMGoProUserAccountBase.Method.ONSITE,
                                                Analytics.GTM.GTMGoProUserAccountBase.State.SUCCESS));
                                callbacks.onSuccess(serviceResponse);
                            }
                        });

            }
        });
    }

    /**
     * Exchanges email and password for tokens, then goes through fillGoProUserId and
     * fillMediaProfileTemplateUri. The wrapper callbacks below add analytics and route every
     * failure along that chain into signInFailure.
     */
    public void signIn(final String email, final String password,
            final IGoProAccountServiceCallbacks<TokenResponseWithRefreshAndUserId> callbacks) {
        AnalyticsDispatcher.getInstance().dispatch(
                Analytics.GTM.LoginAuthenticationScreen.EVENT_NAME,
                Analytics.GTM.LoginAuthenticationScreen.getUpdateMap(
                        Analytics.GTM.GTMGoProUserAccountBase.Method.ONSITE,
                        Analytics.GTM.GTMGoProUserAccountBase.State.SUBMIT));
        final RestAdapter restAdapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint());
        final TokenService tokenService = restAdapter.create(TokenService.class);

        TokenPasswordRequest tokenPasswordRequest = new TokenPasswordRequest();
        tokenPasswordRequest.username = email;
        tokenPasswordRequest.password = password;
        tokenService.getTokenWithPassword(tokenPasswordRequest,
                new Callback<TokenService.TokenResponseWithRefresh>() {

                    @Override
                    public void failure(RetrofitError error) {
                        signInFailure(error, callbacks);
                    }

                    @Override
                    public void success(TokenResponseWithRefresh tokenResponse, Response response) {
                        // The same token service proxy is reused for the token-info lookup inside
                        // fillGoProUserId.
                        fillGoProUserId(tokenResponse, tokenService,
                                new IGoProAccountServiceCallbacks<GoProAccountServiceProcessor.TokenResponseWithRefreshAndUserId>() {

                                    @Override
                                    public void onSuccess(
                                            GoProAccountServiceResponse<TokenResponseWithRefreshAndUserId> response) {
                                        // The sign-in SUCCESS event fires only once the owner id
                                        // and the media template have both been fetched.
                                        AnalyticsDispatcher
                                                .getInstance()
                                                .dispatch(
                                                        Analytics.GTM.LoginAuthenticationScreen.EVENT_NAME,
                                                        Analytics.GTM.LoginAuthenticationScreen
                                                                .getUpdateMap(
                                                                        Analytics.GTM.GTMGoProUserAccountBase.Method.ONSITE,
                                                                        Analytics.GTM.GTMGoProUserAccountBase.State.SUCCESS));
                                        callbacks.onSuccess(response);
                                    }

                                    @Override
                                    public void onFailure(RetrofitError error) {
                                        // Errors from the token-info or account-info lookups are
                                        // reported as sign-in failures too, with their own status
                                        // and URL in the description.
                                        signInFailure(error, callbacks);
                                    }
                                });
                    }
                });
    }

    /**
     * Looks up the owner of the access token with getTokenInfo and copies resource_owner_id into
     * gopro_user_id. The service response records the status, reason and URL of the token-info
     * call. It never calls onSuccess itself; success continues in fillMediaProfileTemplateUri.
     */
    private void fillGoProUserId(final TokenResponseWithRefresh tokenResponse,
            TokenService tokenService,
            final IGoProAccountServiceCallbacks<TokenResponseWithRefreshAndUserId> callbacks) {
        tokenService.getTokenInfo(tokenResponse.access_token, new Callback<TokenInfo>() {
            @Override
            public void failure(RetrofitError error) {
                // An error with no HTTP response, such as a network failure, returns null from
                // getResponse, so the status is logged only when one exists.
                if (error.getResponse() != null) {
                    Log.d("Accounts",
                            "Here's the HTTP error: " + error.getResponse().getStatus() + " "
                                    + error.getResponse().getReason());
                }
                callbacks.onFailure(error);
            }

            @Override
            public void success(TokenInfo tokenInfo, Response response) {
                final GoProAccountServiceResponse<TokenResponseWithRefreshAndUserId> serviceResponse = new GoProAccountServiceResponse<TokenResponseWithRefreshAndUserId>();
                final TokenResponseWithRefreshAndUserId tokenResponseWithIds = new TokenResponseWithRefreshAndUserId(
                        tokenResponse);
                tokenResponseWithIds.gopro_user_id = tokenInfo.resource_owner_id;
                serviceResponse.setResponseObject(tokenResponseWithIds);
                serviceResponse.setMembersFromResponse(response);

                fillMediaProfileTemplateUri(serviceResponse, callbacks);
            }
        });
    }

    /**
     * Requires gopro_user_id to be set on the response object already, because it is the key for
     * the account-info request.
     */
    private void fillMediaProfileTemplateUri(
            final GoProAccountServiceResponse<TokenResponseWithRefreshAndUserId> serviceResponse,
            final IGoProAccountServiceCallbacks<TokenResponseWithRefreshAndUserId> callbacks) {
        AccountServiceAdapter adapter = new AccountServiceAdapter();
        adapter.getAccountInfo(serviceResponse.getResponseObject().gopro_user_id,
                new Callback<UserAccountInfo>() {

                    @Override
                    public void success(UserAccountInfo accountInfo, Response response) {
                        // This mutates the object held by serviceResponse, so the caller sees the
                        // template on the response it already built.
                        serviceResponse.getResponseObject().media_profile_url_template = accountInfo
                                .getProfileMediaUrlTemplate();
                        callbacks.onSuccess(serviceResponse);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The error is passed to callbacks.onFailure unchanged, so in the sign-in
                        // flows a template failure fails the whole sign-in.
                        Log.d("Accounts", "Failed to fetch media profile url, boo.");
                        if (error.getResponse() != null) {
                            Log.d("Accounts",
                                    "Here's the HTTP error: " + error.getResponse().getStatus()
                                            + " " + error.getResponse().getReason());
                        }
                        callbacks.onFailure(error);
                    }
                });

    }

    /**
     * Sends a single password-reset request for the email and sends no analytics events. Success
     * wraps the CreatePasswordsResponse together with the HTTP status, reason and URL.
     */
    public void forgotPassword(String email,
            final IGoProAccountServiceCallbacks<CreatePasswordsResponse> callbacks) {
        final RestAdapter restAdapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint());
        final OauthService oauthService = restAdapter.create(OauthService.class);
        CreatePasswordsRequest passwordResetRequest = new CreatePasswordsRequest();
        passwordResetRequest.email = email;
        oauthService.createPasswords(passwordResetRequest,
                new Callback<OauthService.CreatePasswordsResponse>() {
                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("Accounts", "Password reset request failed. Boo.");
                        if (error.getResponse() != null) {
                            Log.d("Accounts",
                                    "Here's the HTTP error: " + error.getResponse().getStatus()
                                            + " " + error.getResponse().getReason());
                        }
                        callbacks.onFailure(error);
                    }

                    @Override
                    public void success(CreatePasswordsResponse responseObject, Response response) {
                        GoProAccountServiceResponse<CreatePasswordsResponse> serviceResponse = new GoProAccountServiceResponse<CreatePasswordsResponse>();
                        serviceResponse.setResponseObject(responseObject);
                        serviceResponse.setMembersFromResponse(response);
                        callbacks.onSuccess(serviceResponse);
                    }
                });
    }

    /**
     * Works like signIn, but obtains tokens through an assertion grant carrying the Google auth
     * code. Analytics events use the GOOGLE_PLUS method, and every failure goes through
     * signInWithGoogleFailure.
     */
    public void signInWithGoogle(String googleAuthCode,
            final IGoProAccountServiceCallbacks<TokenResponseWithRefreshAndUserId> callbacks) {
        final RestAdapter restAdapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint());
        final TokenService tokenService = restAdapter.create(TokenService.class);
        TokenAssertionRequest signInWithGoogleRequest = new TokenAssertionRequest();
        signInWithGoogleRequest.provider = GOOGLE_AUTH_CODE_PROVIDER;
        signInWithGoogleRequest.assertion = googleAuthCode;
        tokenService.getTokenWithAssertion(signInWithGoogleRequest,
                new Callback<TokenService.TokenResponseWithRefresh>() {
                    @Override
                    public void failure(RetrofitError error) {
                        signInWithGoogleFailure(error, callbacks);
                    }

                    @Override
                    public void success(TokenResponseWithRefresh tokenResponse, Response response) {
                        fillGoProUserId(tokenResponse, tokenService,
                                new IGoProAccountServiceCallbacks<TokenResponseWithRefreshAndUserId>() {

                                    @Override
                                    public void onSuccess(
                                            GoProAccountServiceResponse<TokenResponseWithRefreshAndUserId> response) {
                                        AnalyticsDispatcher
                                                .getInstance()
                                                .dispatch(
                                                        Analytics.GTM.LoginAuthenticationScreen.EVENT_NAME,
                                                        Analytics.GTM.LoginAuthenticationScreen
                                                                .getUpdateMap(
                                                                        Analytics.GTM.GTMGoProUserAccountBase.Method.GOOGLE_PLUS,
                                                                        Analytics.GTM.GTMGoProUserAccountBase.State.SUCCESS));
                                        callbacks.onSuccess(response);
                                    }

                                    @Override
                                    public void onFailure(RetrofitError error) {
                                        signInWithGoogleFailure(error, callbacks);
                                    }
                                });
                    }
                });
    }

    /**
     * Runs LinkAccountsTask in the background. On success the callback's Boolean is the result's
     * isYouTubeChannelCreated flag, while any unlinked outcome calls onFailure with a null error,
     * so callers must accept a null RetrofitError.
     */
    public void linkAccounts(Context context, String goproUserId, final String authCode,
            final IGoProAccountServiceCallbacks<Boolean> callbacks) {
        new LinkAccountsTask(context, goproUserId, authCode, new LinkAccountsTask.Callbacks() {

            @Override
            public void onReceivedResult(AccountLinkingInfo result) {
                // Any failure inside the task comes back as AccountLinkingInfo(false, false), so
                // it lands in this branch rather than arriving as null.
                if ((result == null) || (!result.isGoogleLinked())) {
                    callbacks.onFailure(null);
                } else {
                    GoProAccountServiceResponse<Boolean> serviceResponse = new GoProAccountServiceResponse<Boolean>();
                    serviceResponse.setResponseObject(result.isYouTubeChannelCreated());
                    callbacks.onSuccess(serviceResponse);
                }

            }
        }).execute();

    }

    /**
     * Builds the text used for both the log and the analytics error event, for example "HTTP
     * error: 401 Unauthorized Returned from url: " followed by the URL. Any error without an HTTP
     * response yields "Network Not Found".
     */
    private String getErrorDescription(RetrofitError error) {
        String errorDescTag;
        if (error.getResponse() != null) {
            errorDescTag = "HTTP error: " + error.getResponse().getStatus() + " "
                    + error.getResponse().getReason() + " Returned from url: " + error.getUrl();
        } else {
            errorDescTag = "Network Not Found";
        }
        return errorDescTag;
    }

    /**
     * Error path for Google sign-in: the authentication-screen error event is tagged with the
     * GOOGLE_PLUS method.
     */
    private void signInWithGoogleFailure(RetrofitError error,
            IGoProAccountServiceCallbacks<TokenResponseWithRefreshAndUserId> callbacks) {
        final String errorDescription = getErrorDescription(error);
        Log.d("Accounts", errorDescription);
        AnalyticsDispatcher.getInstance().dispatch(
                Analytics.GTM.LoginAuthenticationScreen.EVENT_NAME_ERROR,
                Analytics.GTM.LoginAuthenticationScreen.getErrorUpdateMap(
                        Analytics.GTM.GTMGoProUserAccountBase.Method.GOOGLE_PLUS, errorDescription));
        callbacks.onFailure(error);
    }

    /**
     * Error path for password sign-in: the authentication-screen error event is tagged with the
     * ONSITE method.
     */
    private void signInFailure(RetrofitError error,
            IGoProAccountServiceCallbacks<TokenResponseWithRefreshAndUserId> callbacks) {
        final String errorDescription = getErrorDescription(error);
        Log.d("Accounts", errorDescription);
        AnalyticsDispatcher.getInstance().dispatch(
                Analytics.GTM.LoginAuthenticationScreen.EVENT_NAME_ERROR,
                Analytics.GTM.LoginAuthenticationScreen.getErrorUpdateMap(
                        Analytics.GTM.GTMGoProUserAccountBase.Method.ONSITE, errorDescription));
        callbacks.onFailure(error);
    }

    /**
     * Error path for both sign-up requests: it uses the LoginSignup error event rather than the
     * authentication-screen one.
     */
    private void createNewUserFailure(RetrofitError error,
            IGoProAccountServiceCallbacks<TokenResponseWithRefreshAndUserId> callbacks) {
        final String errorDescription = getErrorDescription(error);
        Log.d("Accounts", errorDescription);
        AnalyticsDispatcher.getInstance().dispatch(
                Analytics.GTM.LoginSignup.EVENT_NAME_ERROR,
                Analytics.GTM.LoginSignup.getErrorUpdateMap(
                        Analytics.GTM.GTMGoProUserAccountBase.Method.ONSITE, errorDescription));
        callbacks.onFailure(error);
    }

    /**
     * The token response handed to callers, with the owner id and the media profile template
     * added. Callers fill those two fields after construction.
     */
    public static class TokenResponseWithRefreshAndUserId extends TokenResponseWithRefresh {
        public String gopro_user_id;
        public String media_profile_url_template;
        public String access_token;
        public String refresh_token;
        public int expires_in;
        public String scope;
        public String token_type;

        /**
         * Copies only the five token fields from the given response; gopro_user_id and
         * media_profile_url_template start out null.
         */
        public TokenResponseWithRefreshAndUserId(TokenResponseWithRefresh tokenResponse) {
            this.access_token = tokenResponse.access_token;
            this.refresh_token = tokenResponse.refresh_token;
            this.expires_in = tokenResponse.expires_in;
            this.scope = tokenResponse.scope;
            this.token_type = tokenResponse.token_type;
        }
    }

    /**
     * Calls the account-linking endpoint off the main thread and hands the outcome to Callbacks in
     * onPostExecute. The context is held through a WeakReference so a pending task does not keep
     * it from being collected.
     */
    private static class LinkAccountsTask extends AsyncTask<Void, Void, AccountLinkingInfo> {
        final WeakReference<Context> mContextWeakReference;
        final String mGoProUserId;
        final String mAuthCode;
        final Callbacks mCallbacks;

        public LinkAccountsTask(Context context, String goProUserId, String authCode,
                Callbacks callbacks) {
            mContextWeakReference = new WeakReference<Context>(context);
            mGoProUserId = goProUserId;
            mAuthCode = authCode;
            mCallbacks = callbacks;

        }

        @Override
        protected AccountLinkingInfo doInBackground(Void... params) {
            CloudResponse<AccountLinkingInfo> response = null;
            // If the context has been collected, no request is made and the method falls through
            // to the (false, false) result below.
            Context context = mContextWeakReference != null ? mContextWeakReference.get() : null;
            if (context != null) {
                // The Android account is found by the user id, and OauthHandler.send passes an
                // access token for it into the RestCommand, which builds a fresh
                // OAuthServiceAdapter with that token.
                final OauthHandler handler = new OauthHandler(context);
                final AccountManagerHelper accountHelper = new AccountManagerHelper(context);
                final Account account = accountHelper.getAccount(mGoProUserId);
                response = handler.send(account,
                        new OauthHandler.RestCommand<CloudResponse<AccountLinkingInfo>>() {

                            @Override
                            public CloudResponse<AccountLinkingInfo> send(String accessToken)
                                    throws UnauthorizedException {
                                final OAuthServiceAdapter adapter = new OAuthServiceAdapter(
                                        accessToken);
                                return adapter
                                        .linkAccounts(mGoProUserId, mAuthCode);
                            }
                        });
            }
            // Only HTTP 200 counts as success. Any other code, such as 201 or 401, or a missing
            // response, becomes an unlinked result.
            if (response != null && response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return response.getData().get(0);
            } else {
                return new AccountLinkingInfo(false, false);
            }
        }

        @Override
        protected void onPostExecute(AccountLinkingInfo result) {
            // Per AsyncTask, this runs on the main thread, so the linkAccounts callback and the
            // caller's callbacks are invoked there.
            mCallbacks.onReceivedResult(result);
        }

        public interface Callbacks {
            public void onReceivedResult(AccountLinkingInfo result);
        }
    }
}
