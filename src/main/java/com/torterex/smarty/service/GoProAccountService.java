/*
 * Turns three account requests, named by the intent action, into calls on the processor and
 * replies with local broadcasts. Create-user and sign-in read their input from a Bundle extra,
 * forgot-password from a plain string extra, all keyed by string resources that senders and
 * receivers must share. Successful create-user and sign-in both end in addOrRefreshAccount, which
 * broadcasts ACTION_ADD_OR_REFRESH_ACCOUNT with the tokens; failures broadcast
 * ACTION_RETROFIT_ERROR from createErrorIntent, with dialog text added for recognised HTTP
 * statuses. Forgot-password replies with ACTION_FORGOT_PASSWORD_RESULT for success and for 422,
 * and with the error broadcast otherwise.
 */
package com.torterex.smarty.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torterex.cloud.proxy.codegen.OauthService;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;

import retrofit.RetrofitError;

import java.net.HttpURLConnection;

/**
 * An IntentService which processes the GoProAccount calls in a separate thread. It calls a GoProAccountServiceProcessor
 * and based on the result values, generates a LocalBroadcast.
 */
public class GoProAccountService extends IntentService{

    public static final String THREAD_NAME = "gopro_account_service_thread";

    /**
     * ACTION_CREATE_NEW_USER, ACTION_SIGN_IN and ACTION_FORGOT_PASSWORD select the work in
     * onHandleIntent; the other three actions name the broadcasts this service sends back.
     */
    public static final String ACTION_CREATE_NEW_USER = "action_create_new_user";
    public static final String ACTION_SIGN_IN = "action_sign_in";
    public static final String ACTION_ADD_OR_REFRESH_ACCOUNT = "action_add_or_refresh_account";
    public static final String ACTION_RETROFIT_ERROR = "action_retrofit_error";
    public static final String ACTION_FORGOT_PASSWORD = "action_forgot_password";
    public static final String ACTION_FORGOT_PASSWORD_RESULT = "action_forgot_password_result";

    /**
     * On create-user this status selects the account-creation failure dialog text; on
     * forgot-password it is reported as an email that was not found.
     */
    public static final int HTTP_CODE_UNPROCESSABLE_ENTITY = 422;

    /**
     * These extras are added to an error broadcast only when the status is recognised, so a
     * receiver finding them can show that title and message; otherwise only the error itself is
     * sent.
     */
    public static final String RESPONSE_EXTRA_DIALOG_TITLE = "gp_dialog_key_title";
    public static final String RESPONSE_EXTRA_DIALOG_MSG = "gp_dialog_key_msg";

    public GoProAccountService(){
        super(THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("GoProAccountService", "Handling Intent in the Service");
        // A new processor is made per intent; the broadcast manager and request bundles are final
        // so the anonymous callbacks can reach them.
        final GoProAccountServiceProcessor processor = new GoProAccountServiceProcessor();
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // A null action, or one matching none of the three branches, produces no broadcast at all.
        if(TextUtils.equals(intent.getAction(), ACTION_CREATE_NEW_USER)){
            final Bundle createNewUserBundle = intent.getBundleExtra(getString(R.string.gopro_account_service_key_create_new_user));
            // Without the request bundle nothing is called and no reply is broadcast, so the
            // sender receives no answer.
            if(createNewUserBundle != null) {
                // POJO extraction and call to processor
                String email = createNewUserBundle.getString(getString(R.string.gopro_account_service_key_email));
                String password = createNewUserBundle.getString(getString(R.string.gopro_account_service_key_password));
                String firstName = createNewUserBundle.getString(getString(R.string.gopro_account_service_key_first_name));
                String lastName = createNewUserBundle.getString(getString(R.string.gopro_account_service_key_last_name));
                // Country code is always null and locales is a one-element array holding null;
                // both go to the processor as they are.
                String countryCode = null;
                String[] locales = {null};
                // getBoolean returns false when the key is absent, so a missing newsletter flag
                // means no opt-in.
                boolean newsletterOptIn = createNewUserBundle.getBoolean(getString(R.string.gopro_account_service_key_newsletter));
                processor.createNewUser(email, password, firstName, lastName, countryCode, locales, newsletterOptIn, new IGoProAccountServiceCallbacks<GoProAccountServiceProcessor.TokenResponseWithRefreshAndUserId>() {
                    @Override
                    public void onSuccess(GoProAccountServiceResponse<GoProAccountServiceProcessor.TokenResponseWithRefreshAndUserId> response) {
                        // create a new bundle and send the response
                        addOrRefreshAccount(manager, createNewUserBundle.getString(getString(R.string.gopro_account_service_key_email)), response);
                        // Tracked only after the account broadcast is sent; failures record no
                        // tracking event.
                        SmartyApp.getTracker().trackEvent("Create Account", "Success", "", 0l);
                    }

                    @Override
                    public void onFailure(RetrofitError error) {
                        Intent result = createErrorIntent(error);
                        // getResponse is null when no HTTP response arrived, such as on a network
                        // failure, and then only the raw error is broadcast; a 422 adds the
                        // account-creation failure dialog text.
                        if (error.getResponse() != null && error.getResponse().getStatus() == HTTP_CODE_UNPROCESSABLE_ENTITY) {
                            result.putExtra(RESPONSE_EXTRA_DIALOG_TITLE, getString(R.string.gopro_account_creation_failure_title));
                            result.putExtra(RESPONSE_EXTRA_DIALOG_MSG, getString(R.string.gopro_account_creation_failure_422));
                        }
                        manager.sendBroadcast(result);
                    }
                });
            }
        }else if(TextUtils.equals(intent.getAction(), ACTION_SIGN_IN)){
            final Bundle signInBundle = intent.getBundleExtra(getString(R.string.gopro_account_service_key_sign_in_user));
            if(signInBundle != null){
                String email = signInBundle.getString(getString(R.string.gopro_account_service_key_email));
                String password = signInBundle.getString(getString(R.string.gopro_account_service_key_password));
                processor.signIn(email,password, new IGoProAccountServiceCallbacks<GoProAccountServiceProcessor.TokenResponseWithRefreshAndUserId>() {
                    @Override
                    public void onSuccess(GoProAccountServiceResponse<GoProAccountServiceProcessor.TokenResponseWithRefreshAndUserId> response) {
                        // Sign-in success sends the same broadcast as account creation but records
                        // no tracking event.
                        addOrRefreshAccount(manager, signInBundle.getString(getString(R.string.gopro_account_service_key_email)), response);
                    }

                    @Override
                    public void onFailure(RetrofitError error) {
                        Intent result = createErrorIntent(error);
                        // Add the 401 status
                        if(error.getResponse()!=null && error.getResponse().getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED){
                            // Only 401 gets the wrong email or password text; any other status
                            // sends the bare error intent.
                            result.putExtra(RESPONSE_EXTRA_DIALOG_TITLE, getString(R.string.gopro_account_service_wrong_email_password_title));
                            result.putExtra(RESPONSE_EXTRA_DIALOG_MSG, getString(R.string.gopro_account_service_wrong_email_password_msg));
                        }
                        manager.sendBroadcast(result);
                    }
                });
            }



        }else if(TextUtils.equals(intent.getAction(), ACTION_FORGOT_PASSWORD)){
            // Unlike the other two actions the email is a direct string extra, and it goes to the
            // processor without a null check.
            final String email = intent.getStringExtra(getString(R.string.gopro_account_service_key_email));
            processor.forgotPassword(email, new IGoProAccountServiceCallbacks<OauthService.CreatePasswordsResponse>() {
                @Override
                public void onSuccess(GoProAccountServiceResponse<OauthService.CreatePasswordsResponse> response) {
                    // Success is reported with result true and the message text taken from the
                    // server response.
                    Intent forgotPasswordResultIntent = new Intent(ACTION_FORGOT_PASSWORD_RESULT);
                    forgotPasswordResultIntent.putExtra(getString(R.string.gopro_account_service_key_forgot_password_result), true);
                    forgotPasswordResultIntent.putExtra(getString(R.string.gopro_account_service_key_forgot_password_message), response.getResponseObject().message);
                    manager.sendBroadcast(forgotPasswordResultIntent);
                }

                @Override
                public void onFailure(RetrofitError error) {
                    // A 422 becomes result false with a local email-not-found message; every other
                    // failure, including one with no response, goes out as ACTION_RETROFIT_ERROR,
                    // so listeners for the result action never see those.
                    if(error.getResponse()!=null && error.getResponse().getStatus() == HTTP_CODE_UNPROCESSABLE_ENTITY){
                        Intent forgotPasswordResultIntent = new Intent(ACTION_FORGOT_PASSWORD_RESULT);
                        forgotPasswordResultIntent.putExtra(getString(R.string.gopro_account_service_key_forgot_password_result), false);
                        forgotPasswordResultIntent.putExtra(getString(R.string.gopro_account_service_key_forgot_password_message), getString(R.string.gopro_account_creation_password_reset_failure_email_not_found));
                        manager.sendBroadcast(forgotPasswordResultIntent);
                    }else {
                        manager.sendBroadcast(createErrorIntent(error));
                    }
                }
            });
        }
    }

    /**
     * Shared success path for create-user and sign-in: copies the email plus the access token,
     * refresh token, user id and profile URL template from the response into a bundle, then nests
     * that bundle under the add-or-refresh key. The email comes from the request bundle, not from
     * the response.
     */
    private void addOrRefreshAccount(LocalBroadcastManager manager, String email, GoProAccountServiceResponse<GoProAccountServiceProcessor.TokenResponseWithRefreshAndUserId> response) {
        Bundle addOrRefreshAccountBundle = new Bundle();
        addOrRefreshAccountBundle.putString(getString(R.string.gopro_account_service_key_email), email);
        addOrRefreshAccountBundle.putString(getString(R.string.gopro_account_service_key_access_token), response.getResponseObject().access_token);
        addOrRefreshAccountBundle.putString(getString(R.string.gopro_account_service_key_refresh_token), response.getResponseObject().refresh_token);
        addOrRefreshAccountBundle.putString(getString(R.string.gopro_account_service_key_gopro_user_id), response.getResponseObject().gopro_user_id);
        addOrRefreshAccountBundle.putString(getString(R.string.gopro_account_service_key_profile_url_template), response.getResponseObject().media_profile_url_template);
        Intent addOrRefreshAccountIntent = new Intent(ACTION_ADD_OR_REFRESH_ACCOUNT);
        addOrRefreshAccountIntent.putExtra(getString(R.string.gopro_account_service_key_add_or_refresh_user), addOrRefreshAccountBundle);
        manager.sendBroadcast(addOrRefreshAccountIntent);
    }

    /**
     * The RetrofitError travels as a Serializable extra, since every Throwable is Serializable;
     * callers may add dialog extras to the returned intent before sending it.
     */
    private Intent createErrorIntent(RetrofitError error){
        Intent retrofitErrorIntent = new Intent(ACTION_RETROFIT_ERROR);
        retrofitErrorIntent.putExtra(getString(R.string.gopro_account_service_key_retrofit_error), error);
        return retrofitErrorIntent;
    }
}
