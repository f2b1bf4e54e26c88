/*
 * Runs a REST command with an access token from the account helper and retries on
 * UnauthorizedException at most twice. After each rejection the rejected token is invalidated and
 * a new one fetched before resending. A third rejection yields null, as does a null account.
 */
package com.torterex.cloud.adapter;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;

public class OauthHandler
{
    public static final String TAG = OauthHandler.class.getSimpleName();

    public interface RestCommand<T>
    {
        public T send(String accessToken) throws UnauthorizedException;
    }

    public OauthHandler(Context context)
    {
        mAccountHelper = new AccountManagerHelper(context);
    }

    public <T> T send(RestCommand<T> command)
    {
        return send(
            mAccountHelper.blockingGetOrCreateAccount(),
            command
        );
    }

    public <T> T send(Account account, RestCommand<T> command)
    {
        if (account == null)
        {
            return null;
        }
        else
        {
            Log.d(TAG, "sending for account: " + account.name + ", " + account.type);
            AccountManagerHelper.TokenValues v = mAccountHelper.getAuthToken(account, "accessToken");
            return sendWithAccessToken(v.AuthToken, account, command);
        }
    }

    private <T> T sendWithAccessToken(String accesstoken, Account account, RestCommand<T> command)
    {
        try
        {
            return command.send(accesstoken);
        }
        catch (UnauthorizedException e)
        {
            Log.d(TAG, "unauthorized, invalidate access token");
            // If the accesstoken is invalid, renew it with refreshToken
            return sendWithRefreshToken(accesstoken, account, command);
        }
    }

    private <T> T sendWithRefreshToken(String accesstoken, Account account, RestCommand<T> command)
    {
        // Invalidating before calling getAuthToken again is the order the retry relies on;
        // otherwise the helper could hand back the same rejected token.
        mAccountHelper.invalidateToken(accesstoken);

        AccountManagerHelper.TokenValues v = mAccountHelper.getAuthToken(account, "accessToken");
        try
        {
            Log.d(TAG, "new access token retrieved with the refresh token");
            return command.send(v.AuthToken);
        }
        catch (UnauthorizedException e)
        {
	        Log.d(TAG, "unauthorized, invalidate token");

            mAccountHelper.invalidateToken(v.AuthToken);
            
	        Log.d(TAG, "expecting next call to prompt user login...");

            v = mAccountHelper.getAuthToken(account, "accessToken");
	        return lastAttempt(v.AuthToken, account, command);
        }
    }
    
    /**
     * Final try: a rejection here is swallowed and returned as null, the same value a missing
     * account gives, so callers cannot tell the two apart.
     */
    private <T> T lastAttempt(String accesstoken, Account account, RestCommand<T> command)
    {
	    try
	    {
	        Log.d(TAG, "sending with access token after user login");
	        return command.send(accesstoken);
	    }
	    catch (UnauthorizedException e)
	    {
	        return null;
	    }
    }

    private final AccountManagerHelper mAccountHelper;
}
