package com.torterex.cloud.domain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.jakarta.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Wrapper for the {@link android.accounts.AccountManager} class to manage the
 * returned Futures and extract the meaningful information.  Also provides convenience
 * access to GoPro Account information such as an auth token.
 *
 */
public class AccountManagerHelper {

    public static final String TOKEN_TYPE_ACCESS = "accessToken";
    public static final String TOKEN_TYPE_REFRESH = "refreshToken";
    public static final String ACCOUNT_DATA_KEY_PROFILE_URL_TEMPLATE = "profileUrlTemplate";
    public static final String ACCOUNT_DATA_KEY_GOPRO_USER_ID = "goproUserId";
    public static final String DUMMY_ACCOUNT_NAME = "Media Of The Day Sync";

    public static final String TAG = AccountManagerHelper.class.getSimpleName();
    private final AccountManager mAccountManager;
    private final Context mContext;
    private String mCloudAccountType;
    private String mCloudAuthority;

    public AccountManagerHelper(Context context) {
        mAccountManager = AccountManager.get(context);
        mContext = context.getApplicationContext();
        mCloudAccountType = context.getString(R.string.gopro_account_type);
        mCloudAuthority = context.getString(R.string.provider_cloud_authority);
    }
    
    /**
     * Get an array of EMail addresses based on accounts already on the
     * device.
     * 
     * @param context for the content resolver
     * @return String[] of accounts or 0 length array if no accounts found
     */
	public static String[] getAccountNames(Context context) {
		// Only names that look like email addresses are kept; a HashSet drops duplicates, so order
		// is not preserved.
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		String[] accountNames = null;
		final Account[] accounts = AccountManager.get(context).getAccounts();

		if (accounts != null && accounts.length > 0) {
			final Set<String> emailAccounts = new HashSet<String>();
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					emailAccounts.add(account.name);
				}
			}
			accountNames = new String[emailAccounts.size()];
			emailAccounts.toArray(accountNames);
		} else {
			// pass back an empty array
			accountNames = new String[0];
		}
		return accountNames;
	}

	/**
	 * Obtains the GoPro cloud account names from the device.
	 * The list will not include the dummy account name, used for 
	 * auto-sync.
	 * 
	 * @param context not used
	 * @return list of account names; never returns null, returns
	 * 	 an empty list for no accounts
	 */
	public ArrayList<String> getCloudAccountNames(Context context) {
		// The context parameter is not used; the instance AccountManager is queried.
		final Account[] accounts = mAccountManager.getAccountsByType(mCloudAccountType);
		final ArrayList<String> accountNames = new ArrayList<String>();

		for (Account account : accounts) {
			// Skip the dummy account used for auto-sync
            if (!isDummiAccount(account)) {
				accountNames.add(account.name);
			}
		}
		return accountNames;
	}

    /**
     * Matching is by name only, so a real account of any type with this exact name counts as the
     * dummy.
     */
    public static boolean isDummiAccount(Account account) {
        return TextUtils.equals(account.name, DUMMY_ACCOUNT_NAME);
    }

    /**
     * Obtains the first valid GoPro account from the device.
     * The account will not be the dummy account name, used for 
     * auto-sync.
     * 
     * @return the Account or null if not found
     */
	public Account getAccount() {
		Account goproAccount = null; 
		
		// Returns the first non-dummy account in the order AccountManager reports them.
		for(Account account : getAccounts()) {
			if (!isDummiAccount(account)) {
				goproAccount = account;
				break;
			}
		}
		
		return goproAccount;
	}

    public Account getAccount(String accountGuid) {
        Account result = null;

        for(Account account : getAccounts()) {
            // A null accountGuid matches the first account without a stored user id, such as the
            // dummy account, which is created with no user data.
            if (TextUtils.equals(getGoProUserId(account), accountGuid)) {
                result = account;
                break;
            }
        }

        return result;
    }

    public Account[] getAccounts() {
        return mAccountManager.getAccountsByType(mCloudAccountType);
    }

    public String getProfileUrlTemplate(Account account) {
        // A null account yields null instead of calling AccountManager.
        return (account == null) ? null : mAccountManager.getUserData(account,
                ACCOUNT_DATA_KEY_PROFILE_URL_TEMPLATE);
    }

    public String getGoProUserId(Account account) {
        return (account == null) ? null : mAccountManager.getUserData(account,
                ACCOUNT_DATA_KEY_GOPRO_USER_ID);
    }
    
    /**
     * Obtains the GoPro user id for the first found GoPro account with a
     * matching account name.
     * 
     * @param accountName to match GoPro account against
     * @return guid for the account name or null if not found
     */
	public String getGoProUserId(String accountName) {
		String guid = null;
	
		final Account[] gpAccounts = mAccountManager.getAccountsByType(mCloudAccountType);
		for (Account gpAccount : gpAccounts) {
			// Only the first account with this name is used; returns null if it has no stored user
			// id.
			if (TextUtils.equals(accountName, gpAccount.name)) {
				guid = mAccountManager.getUserData(gpAccount, ACCOUNT_DATA_KEY_GOPRO_USER_ID);
				break;
			}
		}
		return guid;
	}

	public Account getAccountFromAccountName(String accountName) {
		Account account = null;
		for(Account a : mAccountManager.getAccountsByType(mCloudAccountType)) {
			if (TextUtils.equals(a.name, accountName)) {
				account = a;
				break;
			}
		}
		return account;
	}

    /**
     * Get the first account that is not the dummy account or create
     * the dummy account if necessary (i.e. there is no real accounts)
     *
     * @return the Account, never null
     */
    public Account getAccountOrCreateDummy() {
        // Never null: if no real account exists, the dummy is returned, created first if needed.
        Account account = getAccount();

        if (account == null) {
            account = createDummyAccount();
        }
        return account;
    }

    private Account createDummyAccount() {
        Account userAccount = new Account(DUMMY_ACCOUNT_NAME, mCloudAccountType);

        // Auto-sync is turned on only when the account was actually added; if it already exists,
        // the new Account object is still returned.
        if (mAccountManager.addAccountExplicitly(userAccount, null, null)) {
            // enables automatic sync for the newly added account
            ContentResolver.setSyncAutomatically(userAccount, mCloudAuthority, true);
        }

        return userAccount;
    }

    /**
	 * Obtains the "secret" dummy account.
	 * 
	 * @return the special account or null if not found
	 */
	public Account getDummyAccount() {
		Account dummyAccount = null;

		final Account[] gpAccounts = mAccountManager.getAccountsByType(mCloudAccountType);
		if (gpAccounts.length > 0) {
			for (Account gpAccount : gpAccounts) {
				if (isDummiAccount(gpAccount)) {
					dummyAccount = gpAccount;
					break;
				}
			}
		}
		return dummyAccount;
	}

    /**
     * Create a new account blocking the 
     * calling thread until the request returns. A sign-in screen that the
     * authenticator asks for is started, and not waited for.
     * 
     * @return the account or null if an exception occurred,
     * 	the user cancelled or the sign-in screen is still open
     */
	public Account blockingCreateAccount() {
		// Passes no activity and no callback; getResult blocks until the request finishes.
		final AccountManagerFuture<Bundle> future = createAccount(null, null);
		try {
			// The result bundle is only read for a sign-in screen to show; the account is looked up
			// again below.
			final Bundle bundle = future.getResult();
			final Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		}
		catch(OperationCanceledException e) {
			Log.w(TAG, "get account: " + e.toString() + ", " + e.getMessage());
		}
		catch(AuthenticatorException e) {
			Log.w(TAG, "get account: " + e.toString() + ", " + e.getMessage());
		}
		catch(IOException e) {
			Log.w(TAG, "get account: " + e.toString() + ", " + e.getMessage());			
		}
		
		Log.d(TAG, "add account callback thread: " + Thread.currentThread().getName());
		
		// Null when no non-dummy account exists after the request, including after cancellation,
		// any of the logged errors or while a started sign-in screen is still open.
		final Account account = getAccount();
		if (account == null) {
			Log.d(TAG, "add account callback thread, account still null");
		}
		
		return account;
	}
	
	/**
	 * Create a new account asynchronously.
	 * <p>
	 * The creation of the new account is handled via the activity on the default UI thread.
	 * Only call from the main UI thread
	 * 
	 * @param activity used to ask the user to create an account, may be null
	 * @param callback to receive events
	 * @return the future of the add account request
	 */
	public AccountManagerFuture<Bundle> createAccount(Activity activity, AccountManagerCallback<Bundle> callback) {
        // Requests an access-token type; a null callback means the caller must read the returned
        // future.
        return mAccountManager.addAccount(mCloudAccountType, TOKEN_TYPE_ACCESS, null, null, activity, callback
                , null);
    }
	
	/**
	 * Obtains the first found account and if not present 
	 * will ask the user to create a new account.  BLOCKS
	 * THE CALLING THREAD until completion.
	 * 
	 * @return the account or null if a problem occurred
	 */
    public Account blockingGetOrCreateAccount() {
    	// Blocks only when no real account exists yet.
    	Account account = getAccount();
    	if (account == null) {
    		account = blockingCreateAccount();
    	}
    	return account;
    }
    
	/**
	 * Obtains the first found account and if not present 
	 * will ask the user to create a new account.
	 * 
	 * @param activity if used to ask the user to create an account
	 * @param callback if account is found immediately, callback
	 * 	method is still executed
	 */
    public void getOrCreateAccount(Activity activity, final AccountCallback callback) {
    	Account account = getAccount();
    	if (account != null) {
    		// The callback runs synchronously here, on the calling thread.
    		if (callback != null) {
    			callback.onComplete(account);
    		}
    	}
    	else {
	    	createAccount(activity, new AccountManagerCallback<Bundle>() {
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					if (callback != null) {
						// The future is not inspected; the account is read again and may be null
						// if the user cancelled or creation failed.
						callback.onComplete(getAccount());
					}
				}
			});
    	}
    }

    /**
     * Remove all GoPro accounts.
     */
    public void removeAllAccounts() {
    	// Each removeAccount call reads the account list again before removing.
    	final Account[] accounts = mAccountManager.getAccountsByType(mCloudAccountType);

    	for (int i = 0; i < accounts.length; i++) {
    		removeAccount(accounts[i]);
    	}        
    }

    /**
     * Remove the specified account. ASYNCHRONOUS
     * remove operation.
     */
	public void removeAccount(Account account) {
        final Account[] accounts = mAccountManager.getAccountsByType(mCloudAccountType);
        // Adding the dummy before the removal keeps one account of this type on the device once
        // the last one is gone.
        if (accounts.length == 1) {
            // keep a dummy account once the last account is removed
            createDummyAccount();
        }

        mAccountManager.removeAccount(account, null, null);
    }

    /**
     * Remove the specified account. BLOCK
     * the calling thread until complete.
     */
	public void blockingRemoveAccount(Account account) {
        final Account[] accounts = mAccountManager.getAccountsByType(mCloudAccountType);
        if (accounts.length == 1) {
            // keep a dummy account once the last account is removed
            createDummyAccount();
        }

		// Blocks until AccountManager reports completion; failures are only printed.
		AccountManagerFuture<Boolean> future = mAccountManager.removeAccount(account, null, null);
		try {
			future.getResult();
		}
		catch(OperationCanceledException
			| AuthenticatorException
			| IOException
			e) {
			e.printStackTrace();
		}
	}

    /**
     * Get the auth token for an account, BLOCKING the calling thread.
     * The user is notified if authentication is required.
     * 
     * @param account to search
     * @param tokenType type of the token to obtain
     * @return a TokenValues instance or null if the request failed
     */
	public TokenValues getAuthToken(Account account, String tokenType) {
        // notifyAuthFailure is true, so the user is notified when credentials must be entered.
        final AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(account,
                tokenType, null, true, null, null);

        return blockingHandlerAuthTokenFuture(future);
    }

    /**
     * Get the auth token for an account, BLOCKING the calling thread.
     *
     * @param activity used to prompt the user if necessary
     * @return a TokenValues instance or null if the request failed
     */
    public TokenValues getAuthToken(Account account, Activity activity, String tokenType) {
		// With an activity, AccountManager can start the sign-in prompt itself.
		final AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(account,
				tokenType, null, activity, null, null);
		
		return blockingHandlerAuthTokenFuture(future);
    }
    
    /**
     * BLOCK THE CALLING THREAD to extract the values from the
     * Future.
     * 
     * @param authTokenFuture to handle
     * @return instance of value or null if the request failed
     */
	private TokenValues blockingHandlerAuthTokenFuture(
			AccountManagerFuture<Bundle> authTokenFuture) {
		Bundle bundle = null; 		
		try {
			// Any of the three exceptions leaves the bundle null, so the caller receives null.
			bundle = authTokenFuture.getResult();
		}
		catch(OperationCanceledException e) {
			Log.w(TAG, "get auth token: " + e.toString() + ", " + e.getMessage());
		}
		catch(AuthenticatorException e) {
			Log.w(TAG, "get auth token: " + e.toString() + ", " + e.getMessage());
		}
		catch(IOException e) {
			Log.w(TAG, "get auth token: " + e.toString() + ", " + e.getMessage());
		}
		
		final TokenValues values;
		if (bundle == null) {
			values = null;
		}
		else {
			// Missing keys give null fields, so a non-null TokenValues may still hold a null
			// AuthToken.
			final String accessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
			final String accountType = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
			final String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
            values = new TokenValues(accessToken, accountType, accountName);
		}

		return values;
	}

	/**
	 * Invalidates an auth token associated with the given account
	 * type; this would be used on the return code of HTTP 401 (unauthorized) when 
	 * attempting to access data remotely with the token.
	 * <p>
	 * This doesn't invalidate any of the accounts password credentials.
	 * 
	 * @param token the auth token to invalidate
	 */
	public void invalidateToken(final String token) {
        Log.d(OauthHandler.TAG, "invalidate token for account type: " + mCloudAccountType);
        // Clears the cached token for this account type only; the stored credentials stay.
        mAccountManager.invalidateAuthToken(mCloudAccountType, token);
    }

	/**
	 * @see AccountManager#addOnAccountsUpdatedListener(OnAccountsUpdateListener, Handler, boolean)
	 */
    public void addOnAccountsUpdatedListener(OnAccountsUpdateListener listener, Handler handler, boolean updateImmediately) {
        mAccountManager.addOnAccountsUpdatedListener(listener, handler, updateImmediately);
    }

	/**
	 * @see AccountManager#removeOnAccountsUpdatedListener(OnAccountsUpdateListener)
	 */
	public void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener) {    	
        mAccountManager.removeOnAccountsUpdatedListener(listener);
    }

	/**
	 * Callback in response to obtaining a single account
	 */
    public interface AccountCallback {
    	/**
    	 * Called in response to obtaining a single account
    	 * 
    	 * @param account or null if not found
    	 */
    	public void onComplete(Account account);
    }
    
    /**
     * Callback in response to obtaining an auth token
     */
    public interface AuthTokenCallback {

		public void onSuccess(String value, String type, String accountName);

		public void onFail();
    	
    }
    
    /**
     * Plain immutable holder of the values extracted from the token result bundle.
     */
    public static class TokenValues {
    	public final String AuthToken;
    	public final String AccountType;
    	public final String AccountName;
    	
    	public TokenValues(String authToken, String accountType, String
                accountName) {
    		AuthToken = authToken;
    		AccountType = accountType;
    		AccountName = accountName;
    	}
    }

    public boolean isAccountOfTheCorrectType(Account account) {
         return TextUtils.equals(account.type, mCloudAccountType);
    }
}
