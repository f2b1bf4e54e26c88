/*
 * Plugs the app's account type into Android's AccountManager: adding an account opens the account
 * wizard on its welcome screen, and getAuthToken trades the stored refresh token for a new token
 * pair through the token service. When no new pair can be obtained, it returns an intent that
 * opens the wizard's sign-in screen instead. Access and refresh tokens are stored as auth tokens
 * on the account under the two token types from AccountManagerHelper, so each successful refresh
 * replaces both. Removing the last account of the type also switches a shared preference off.
 */
package com.torterex.smarty.domain.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.RestAdapterFactory;
import com.torterex.cloud.domain.TokenConstants;
import com.torterex.cloud.proxy.TokenService;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.GoProAccountWizardActivity;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import java.net.HttpURLConnection;

public class GoProAuthenticator extends AbstractAccountAuthenticator {
    public static final String TAG = "Accounts";
    /**
     * Context supplied by the binding service; used for AccountManager lookups, the wizard intents
     * and the default shared preferences.
     */
    private Context context;
    public GoProAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * The account is not created here. The returned Bundle holds only KEY_INTENT, which
     * AccountManager uses to start the wizard. The caller's response object goes into the intent
     * so the wizard can report the result back, and the requested token type is passed on under
     * the "authTokenType" extra.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        Log.d(TAG, "add Account from the Authenticator is getting called.");
        final Intent intent = new Intent(context, GoProAccountWizardActivity.class);
        intent.putExtra(GoProAccountWizardActivity.PARAM_START_SCREEN, "welcome");
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("authTokenType", authTokenType);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        Log.d(TAG, "confirm credentials from the Authenticator is getting called.");
        return null;
    }

    /**
     * No cached access token is read; whenever a refresh token is stored, a network refresh is
     * attempted. A reply stores the new pair and returns name, type and access token. A 401
     * invalidates the refresh token and returns the sign-in intent. Any other failure, a null
     * reply, or no refresh token also returns the sign-in intent but leaves any stored refresh
     * token as it is.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse authenticatorResponse, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Log.d(TAG, "getAuthToken() from the Authenticator is getting called.");
        final AccountManager accountManager = AccountManager.get(context);
        final Bundle returnBundle = new Bundle();
        
        // peekAuthToken only reads the stored value and makes no network call. Null means no
        // refresh token is stored, which is also the case after an earlier 401 invalidated it.
        String refreshToken = accountManager.peekAuthToken(account, AccountManagerHelper.TOKEN_TYPE_REFRESH);
        
        TokenService.TokenResponseWithRefresh tokenResponse = null;
        if (refreshToken != null) {
            Log.d(TAG, "refresh token found");
            // The token endpoint is built on each call from TokenConstants, and the request body
            // carries only the refresh token.
            RestAdapter retrofit = RestAdapterFactory.create(TokenConstants.getBaseEndpoint());
    
            TokenService service = retrofit.create(TokenService.class);
            TokenService.TokenRefreshRequest request = new TokenService.TokenRefreshRequest();
            request.refresh_token = refreshToken;
            try {
                tokenResponse = service.getTokenWithRefreshToken(request);
                Log.d(TAG, "Made a token refresh request.");
            } catch (RetrofitError e) {
                // Only an HTTP 401 drops the refresh token, so later calls go straight to sign-in.
                // A failure with no HTTP response, such as a network error, keeps the token.
                if (e.getResponse() != null && e.getResponse().getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.d(TAG, "tried to use unauthorized refresh token, invalidating refresh token");
                    accountManager.invalidateAuthToken(account.type, refreshToken);
                } else {
                    Log.d(TAG, "error using refresh token: " + (e.getResponse() != null ? e.getResponse().getStatus() : "response was null"));
                }
            }
        } else {
            Log.d(TAG, "refresh token was null");
        }
        
        if (tokenResponse != null) {
    
            // Add the new tokens to the account
            accountManager.setAuthToken(account, AccountManagerHelper.TOKEN_TYPE_ACCESS, tokenResponse.access_token);
            // The stored refresh token is overwritten with the one from the reply, so the next
            // refresh sends that value.
            accountManager.setAuthToken(account, AccountManagerHelper.TOKEN_TYPE_REFRESH, tokenResponse.refresh_token);
    
            // These three keys form the success result that AccountManager passes back to the
            // caller that requested the token.
            returnBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            returnBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            returnBundle.putString(AccountManager.KEY_AUTHTOKEN, tokenResponse.access_token);
            Log.d(TAG, "Received a new access token.");
            Log.d(TAG, "Received a new refresh token.");
        } else {
            //the credential info no longer works, so we need to prompt for the user to enter them again
            final Intent intent = new Intent(context, GoProAccountWizardActivity.class);
            // Unlike addAccount, the wizard starts on the sign-in screen and no token type extra
            // is sent.
            intent.putExtra(GoProAccountWizardActivity.PARAM_START_SCREEN, "sign_in");
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, authenticatorResponse);
            
            returnBundle.putParcelable(AccountManager.KEY_INTENT, intent);
            Log.d(TAG, "About to return the intent to prompt sign in.");
        }
        return returnBundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
        final AccountManager accountManager = AccountManager.get(context);
        //removing the last account of this type turns the wallpaper preference off
        Account[] accounts = accountManager.getAccountsByType(account.type);
        // A length of 1 means the account being removed is the only one of its type; with two or
        // more accounts the preference is left alone. commit() writes the change synchronously
        // before removal continues.
        if (accounts.length == 1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(context.getString(R.string.prefs_key_wallpeper), false).commit();
        }
        // The base implementation allows the removal, so the preference change never blocks it.
        return super.getAccountRemovalAllowed(response, account);
    }
    
}
