/*
 * Runs Google account sign-in for a host activity and hands the resulting server token to the
 * GoPro account service. A click on the registered button opens the account picker. The picked
 * name builds a Plus-enabled GoogleApiClient, and its onConnected callback fetches the token on a
 * background thread. The token is then used either to sign in or to link accounts. mSignInProgress
 * is the shared state that handleActivityResult, onConnectionFailed and resolveSignInError read
 * and update. setActivity must run before any other call, since almost every path uses mActivity
 * and mCallbacks. Each backend outcome clears the token before stop() and the final callback.
 */
package com.torterex.smarty.domain.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.torterex.cloud.adapter.oauthService.OAuthServiceAdapter;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.goProAccount.GoProAccountFragmentBase;
import com.torterex.smarty.service.GoProAccountServiceProcessor;
import com.torterex.smarty.service.GoProAccountServiceResponse;
import com.torterex.smarty.service.IGoProAccountServiceCallbacks;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

/**
 * <ul>
 *     <li>Facilitates Google sign-in operations for the Gopro Account Provisioning API</li>
 *     <li>Call {@link #setActivity(android.app.Activity)} under onCreate().</li>
 *     <li>Call {@link #start()} in the activity's onStart() method</li>
 *     <li>Call {@link #stop()} in the activity's onStop() method</li>
 *     <li>Call {@link #handleActivityResult(int, int, android.content.Intent)} in onActivityResult and handle all required results.</li>
 *     <li>Call {@link #setSignInButtonId(int)} and/or {@link #setSignOutButtonId(int)} to set up the buttons.</li>
 * </ul>
 */
public class GoogleSignInFacade
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener {

    /**
     * Holds the host activity after the cast in setActivity; spinner, finish and failure feedback
     * all go through it.
     */
    private GoProAccountFragmentBase.IGoProAccountCallbacks mCallbacks;

    /**
     * Read only on the linking path in onConnected, so it must be set through setGoProUserId
     * before a linking sign-in starts.
     */
    private String mGoProUserId;

    /* Google-related services and settings */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Used in the oauth2 server query built by getGoogleAuthCode.
     */
    private static final String GOOGLE_PROJECT_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    private static final String GOOGLE_PROJECT_UID_SCOPE =
            "audience:server:client_id:" + GOOGLE_PROJECT_WEB_CLIENT_ID;
    private static final String GOOGLE_API_PREFIX = "https://www.googleapis.com/auth/";
    /**
     * Filled once by the static block below from OAuthServiceAdapter.GOOGLE_ALL_SCOPES, with each
     * short scope name turned into the full scope string that getGoogleAuthCode joins with spaces.
     */
    private static final List<String> GOOGLE_API_SCOPES = new ArrayList<>();
    static{
        for(String scope : OAuthServiceAdapter.GOOGLE_ALL_SCOPES){
            GOOGLE_API_SCOPES.add(toGoogleScopeUrl(scope));
        }
    }
    /**
     * Only prepends GOOGLE_API_PREFIX; a scope named "profile" becomes the prefix immediately
     * followed by "profile".
     */
    private static final String toGoogleScopeUrl(final String scope){
        return GOOGLE_API_PREFIX + scope;
    }
    /**
     * Takes one of the three STATE_ values below. STATE_SIGN_IN means a sign-in was requested and
     * a connect should follow. STATE_IN_PROGRESS means a resolution screen is showing, so
     * onConnectionFailed ignores failures. STATE_DEFAULT means idle. The value survives recreation
     * through SAVED_PROGRESS.
     */
    private int mSignInProgress;
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_SIGN_IN = 1;
    private static final int STATE_IN_PROGRESS = 2;
    /**
     * Request codes for startActivityForResult; the host must pass them on to
     * handleActivityResult, which switches on them. They are compared only with request codes,
     * never with the STATE_ values that share the same numbers.
     */
    private static final int RC_SIGN_IN = 0;
    private static final int RC_RESOLVE_ERR = 1;
    private static final int RC_PICK_ACCOUNT = 2;
    private static final String SAVED_PROGRESS = "sign_in_progress";
    private static final String TAG = GoogleSignInFacade.class.getSimpleName();
    private static final int DIALOG_PLAY_SERVICES_ERROR = 0;

    /**
     * A button that launches Google Sign-in. Clicks on the view are already captured by the facade.
     */
    private int mSignInButtonId = -1;

    /**
     * A button that launches Google Sign-out. If you set this, set up the click listener.
     */
    private int mSignOutButtonId = -1;

    private Activity mActivity;

    /**
     * Should we also link YouTube?
     */
    private boolean mLinkWithYouTube;

    /**
     * Created on the thread that builds the facade; postErrorToast relies on it to run UI work
     * from getGoogleAuthCode, which executes off that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Restores the sign-in state saved by saveInstanceState; with a null bundle it stays at
     * STATE_DEFAULT (0).
     */
    public GoogleSignInFacade(Bundle bundle) {
        if (bundle != null) {
            mSignInProgress = bundle.getInt(SAVED_PROGRESS, STATE_DEFAULT);
        }
    }

    /**
     * Stores the activity and requires it to implement IGoProAccountCallbacks; a failed cast is
     * rethrown with the activity's name in the message.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
        try {
            mCallbacks = (GoProAccountFragmentBase.IGoProAccountCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IGoProAccountCallbacks");
        }
    }

    /**
     * Binds the client to the picked account name, so connecting signs in as that account; this
     * facade receives the connection callbacks.
     */
    private GoogleApiClient buildGoogleApiClient(String email) {
        return new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .setAccountName(email)
                .build();
    }

    /**
     * Before an account has been picked mGoogleApiClient is null, so this only clears the button
     * ids.
     */
    public void start() {
        mSignInButtonId = -1;
        mSignOutButtonId = -1;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Disconnects only a connected client, so it is harmless to call repeatedly, as the
     * ClearTokenTask callbacks and onClick do.
     */
    public void stop() {
        mSignInButtonId = -1;
        mSignOutButtonId = -1;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    public void saveInstanceState(Bundle outState) {
        outState.putInt(SAVED_PROGRESS, mSignInProgress);
    }

    public void setGoProUserId(String goProUserId) {
        mGoProUserId = goProUserId;
    }

    /**
     * The id is recorded even when no view matches, but in that case no listener is attached.
     */
    public void setSignInButtonId(final int id) {
        mSignInButtonId = id;
        View view = mActivity.findViewById(mSignInButtonId);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Unlike setSignInButtonId there is no null check on the view. The wrapper sets
     * mLinkWithYouTube before delegating, which sends onConnected down the linking branch instead
     * of plain sign-in.
     */
    public void setLinkWithYouTubeSignInButtonId(final int id) {
        mSignInButtonId = id;
        mActivity.findViewById(mSignInButtonId).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mLinkWithYouTube = true;
                        GoogleSignInFacade.this.onClick(v);
                    }
                });
    }

    public void setSignOutButtonId(final int id) {
        mSignOutButtonId = id;
    }

    /**
     * Marks a sign-in as requested and drops any existing connection. It then opens the picker
     * limited to Google accounts, with alwaysPromptForAccount set so it shows even for a single
     * account. The choice comes back as RC_PICK_ACCOUNT.
     */
    @Override
    public void onClick(final View v) {
        mSignInProgress = STATE_SIGN_IN;
        mCallbacks.showSpinner();
        if (mGoogleApiClient != null)
            stop();

        Intent intent = AccountPicker.newChooseAccountIntent(
                null, null, new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE},
                true, null, null, null, null);
        mActivity.startActivityForResult(intent, RC_PICK_ACCOUNT);
    }

    private void reconnectToGoogle() {
        try {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        } catch (IllegalStateException e) {
            Log.w(TAG, "GoogleApiClient", e);
        }
        mGoogleApiClient.connect();
    }

    /**
     * Resets the state to STATE_DEFAULT and reads the account name. The token is fetched in an
     * AsyncTask because GoogleAuthUtil.getToken blocks.
     */
    @Override
    public void onConnected(final Bundle bundle) {
        Log.i(TAG, "onConnected");
        mSignInProgress = STATE_DEFAULT;

        String email = Plus.AccountApi.getAccountName(mGoogleApiClient);

        // Runs on the thread pool instead of AsyncTask's default serial executor, so this fetch
        // does not wait behind other tasks such as ClearTokenTask.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return getGoogleAuthCode();
            }

            @Override
            protected void onPostExecute(final String token) {
                // An empty string is getGoogleAuthCode's failure value; the error has already been
                // reported there, so nothing more happens here.
                if (!token.equals("")) {
                    GoProAccountServiceProcessor processor = new GoProAccountServiceProcessor();
                    mCallbacks.showSpinner();
                    if (mLinkWithYouTube) {
                        // Clearing the flag first makes the next sign-in take the plain branch
                        // unless the linking button is clicked again.
                        mLinkWithYouTube = false;
                        processor.linkAccounts(mActivity,
                                mGoProUserId,
                                token,
                                new IGoProAccountServiceCallbacks<Boolean>() {
                                    @Override
                                    public void onSuccess(
                                            final GoProAccountServiceResponse<Boolean> response) {
                                        // Every outcome clears the token before stop() and the
                                        // final callback, so the next getToken call does not reuse
                                        // a cached token.
                                        new ClearTokenTask(mActivity, new ClearTokenTask.Callbacks() {
                                            @Override
                                            public void onComplete() {
                                                stop();
                                                mCallbacks.dismissSpinner();
                                                Bundle resultData = new Bundle();
                                                // The Boolean from the link response reaches the
                                                // host under the key "has_youtube_channel".
                                                resultData.putBoolean(
                                                        "has_youtube_channel",
                                                        response.getResponseObject());
                                                mCallbacks.finishOk(resultData);
                                            }
                                        }).execute(token);
                                    }

                                    @Override
                                    public void onFailure(RetrofitError retrofitError) {
                                        new ClearTokenTask(mActivity, new ClearTokenTask.Callbacks() {
                                            @Override
                                            public void onComplete() {
                                                stop();
                                                mCallbacks.dismissSpinner();
                                                String errorText = mActivity.getString(R.string.unable_to_link_accounts);
                                                mCallbacks.onFailure(errorText);
                                            }
                                        }).execute(token);
                                    }
                                });
                    } else {
                        processor.signInWithGoogle(
                                token,
                                new IGoProAccountServiceCallbacks<GoProAccountServiceProcessor.TokenResponseWithRefreshAndUserId>() {
                                    @Override
                                    public void onSuccess(
                                            final GoProAccountServiceResponse<GoProAccountServiceProcessor.TokenResponseWithRefreshAndUserId> response) {
                                        // The account is stored with the host before the token is
                                        // cleared; the flow then finishes with the account email.
                                        mCallbacks.addOrRefreshAccount(email,
                                                response.getResponseObject().access_token,
                                                response.getResponseObject().refresh_token,
                                                response.getResponseObject().gopro_user_id,
                                                response.getResponseObject().media_profile_url_template);
                                        new ClearTokenTask(mActivity, new ClearTokenTask.Callbacks() {
                                            @Override
                                            public void onComplete() {
                                                stop();
                                                mCallbacks.finishOk(email);
                                            }
                                        }).execute(token);
                                    }

                                    @Override
                                    public void onFailure(RetrofitError retrofitError) {
                                        // The error is reported at once, while the spinner is
                                        // dismissed only after the token has been cleared.
                                        mCallbacks.onRetrofitError(retrofitError);
                                        new ClearTokenTask(mActivity, new ClearTokenTask.Callbacks() {
                                            @Override
                                            public void onComplete() {
                                                stop();
                                                mCallbacks.dismissSpinner();
                                            }
                                        }).execute(token);
                                    }
                                }
                        );
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        Log.i(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode() + ", mSignInProgress = "
                + mSignInProgress);

        // While a resolution screen is up, repeated failures are ignored. Otherwise a resolution
        // is started only when the user asked to sign in. For example, a resolvable failure in
        // STATE_DEFAULT just shows the failure toast.
        if (mSignInProgress != STATE_IN_PROGRESS) {
            if (result.hasResolution() && mSignInProgress == STATE_SIGN_IN) {
                resolveSignInError(result.getResolution());
            } else {
                mCallbacks.dismissSpinner();
                Toast.makeText(mActivity, mActivity.getString(R.string.gopro_account_g_plus_failure), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called from the background task in onConnected. It builds "oauth2:server:client_id:<client
     * id>:api_scope:<scopes joined by spaces>" and asks GoogleAuthUtil for a token for the
     * connected account. Every caught exception ends in the "" return.
     */
    public String getGoogleAuthCode() {
        try {
            String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
            final String googleApiScopeQuery = String.format("oauth2:server:client_id:%s:api_scope:%s",
                    GOOGLE_PROJECT_WEB_CLIENT_ID,
                    TextUtils.join(" ", GOOGLE_API_SCOPES));

            return GoogleAuthUtil.getToken(mActivity, accountName, googleApiScopeQuery);
        } catch (UserRecoverableAuthException e) {
            Log.e(TAG, "getGoogleAuthCode: UserRecoverableAuthException");
            // Opens the consent screen; an OK result makes handleActivityResult disconnect and
            // reconnect, which runs onConnected and this fetch again.
            mActivity.startActivityForResult(e.getIntent(), RC_RESOLVE_ERR);
        } catch (IOException ie) {
            ie.printStackTrace();
            // Still on the background thread here, so the toast is posted through mHandler.
            postErrorToast(R.string.gopro_account_g_plus_failure);
        } catch (GoogleAuthException ge) {
            ge.printStackTrace();
            postErrorToast(R.string.gopro_account_g_plus_auth_failure);
        }
        return "";
    }

    public String getUserDisplayName() {
        // Returned when there is no current person or the person has no display name; the client
        // must be connected for the lookup.
        final String failString = "<name>";
        String displayString = failString;
        Person currentPerson = Plus.PeopleApi
                .getCurrentPerson(mGoogleApiClient);
        if (currentPerson != null && currentPerson.hasDisplayName()) {
            displayString = currentPerson.getDisplayName();
        }
        return displayString;
    }

    private void resolveSignInError(PendingIntent pendingIntent) {
        try {
            // Set before launching the intent so that failures arriving while the resolution
            // screen is open are ignored by onConnectionFailed.
            mSignInProgress = STATE_IN_PROGRESS;
            mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    RC_SIGN_IN, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The intent was canceled before it was sent. Attempt to connect to
            // get an updated ConnectionResult.
            Log.i(TAG, "Sign in intent could not be sent: "
                    + e.getLocalizedMessage());
            // Going back to STATE_SIGN_IN and reconnecting produces a new ConnectionResult, which
            // onConnectionFailed can try to resolve again.
            mSignInProgress = STATE_SIGN_IN;
            mGoogleApiClient.connect();
        }
    }

    /**
     * Updates the state for the returned request, then the shared tail acts on it: STATE_SIGN_IN
     * connects unless a connect is already running, and STATE_DEFAULT dismisses the spinner. For
     * example, a cancelled picker gives STATE_DEFAULT, clears the linking flag and hides the
     * spinner. A non-OK RC_RESOLVE_ERR leaves the STATE_DEFAULT set by onConnected, which also
     * hides it.
     */
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case RC_SIGN_IN:
                if (resultCode == Activity.RESULT_OK) {
                    mSignInProgress = STATE_SIGN_IN;
                } else
                    mSignInProgress = STATE_DEFAULT;
                break;
            case RC_RESOLVE_ERR:
                // If we have a successful result, try to sign in again.
                if (resultCode == Activity.RESULT_OK) {
                    mSignInProgress = STATE_SIGN_IN;
                    // Disconnect so the connect below runs onConnected again and fetches the token.
                    mGoogleApiClient.disconnect();
                }
                break;
            case RC_PICK_ACCOUNT:
                if (resultCode == Activity.RESULT_OK) {
                    mCallbacks.showSpinner();
                    // The picker returns the chosen account name in the KEY_ACCOUNT_NAME extra; a
                    // new client is built for it before the tail below connects it.
                    final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    mGoogleApiClient = buildGoogleApiClient(accountName);
                    mSignInProgress = STATE_SIGN_IN;
                } else {
                    mSignInProgress = STATE_DEFAULT;
                    mLinkWithYouTube = false;
                }
                break;
        }

        if (mSignInProgress == STATE_SIGN_IN && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        } else if (mSignInProgress == STATE_DEFAULT) {
            mCallbacks.dismissSpinner();
        }
    }

    /**
     * Dismisses the spinner and shows the toast on the Handler's thread, since callers may be on a
     * worker thread.
     */
    private void postErrorToast(final int errorMessageId){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.dismissSpinner();
                Toast.makeText(mActivity, mActivity.getString(errorMessageId), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onConnectionSuspended(final int i) {
        // Reconnects immediately after the connection is suspended, which leads back to
        // onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    /* Private AsyncTask that clears the Google access token off the device. */
    private static class ClearTokenTask extends AsyncTask<String, Void, Void> {
        /**
         * Held weakly so that a pending clear does not keep the activity alive.
         */
        private WeakReference<Context> mContextWeakReference;
        private Callbacks mCallbacks;

        public interface Callbacks {
            void onComplete();
        }

        public ClearTokenTask(Context context, Callbacks callbacks) {
            mContextWeakReference = new WeakReference<>(context);
            mCallbacks = callbacks;
        }

        /**
         * Removes the given token from GoogleAuthUtil's cache. Errors are only printed, so
         * onPostExecute and its callback still run.
         */
        @Override
        protected Void doInBackground(final String... params) {
            if (mContextWeakReference != null) {
                Context context = mContextWeakReference.get();
                try {
                    GoogleAuthUtil.clearToken(context, params[0]);
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            // Runs on the main thread after every clear attempt, whether it worked or not, so the
            // sign-in flow always reaches its final step.
            mCallbacks.onComplete();
        }
    }
}
