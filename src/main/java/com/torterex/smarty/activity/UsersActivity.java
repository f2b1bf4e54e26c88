/*
 * Lists the accounts of the app's account type in a spinner and offers buttons for account and
 * token tasks. These are adding an account, removing the selected one, fetching its user record
 * from the cloud with its access token, and invalidating its access or refresh token.
 * updateAccountList reloads the spinner after the add and remove calls finish, and whenever the
 * system broadcasts LOGIN_ACCOUNTS_CHANGED_ACTION while the receiver is registered between onStart
 * and onStop. Token results and errors are written to txt_user_display.
 */
package com.torterex.smarty.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.RestAdapterFactory;
import com.torterex.cloud.domain.TokenConstants;
import com.torterex.cloud.proxy.codegen.OauthService;
import com.torterex.common.GPCommon;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UsersActivity extends SmartyActivityBase {

    Spinner spinner;

    AccountManager accountManager;

    /**
     * ArrayAdapter keeps the list it is built with as its backing list, so the first value of this
     * field and UserAdapter.objects are the same list; updateAccountList later points this field
     * at a new list but mutates the adapter's list through clear and addAll.
     */
    ArrayList<Account> accounts;

    /**
     * Filled in onResume and used as the account type when tokens are invalidated.
     */
    String goProCloudAccountType;


    /**
     * Reloads the spinner when the set of accounts on the device changes; the action is checked
     * again even though the filter only admits that one action.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION))
                updateAccountList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_users);
        accountManager = AccountManager.get(this);
        // The spinner is filled once here; later refreshes go through updateAccountList.
        Account[] accountsArray = accountManager.getAccountsByType(getString(R.string.gopro_account_type));
        accounts = new ArrayList<Account>(Arrays.asList(accountsArray));
        spinner = (Spinner) findViewById(R.id.user_spinner);
        spinner.setAdapter(new UserAdapter(this, R.layout.listitem_users, accounts));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so broadcasts are handled only while the activity
        // is started.
        registerReceiver(mReceiver, new IntentFilter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are set on each resume; setOnClickListener replaces the previous listener, so
        // handlers do not pile up.
        goProCloudAccountType = getString(R.string.gopro_account_type);
        Button btnSignIn;
        btnSignIn = (Button) findViewById(R.id.btn_sign_in_user);
        btnSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adds an account with the "accessToken" token type, passing this activity so the
                // authenticator can show its own screens; the callback reloads the list without
                // checking the outcome.
                accountManager.addAccount(goProCloudAccountType, "accessToken", null, null, UsersActivity.this, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        updateAccountList();
                    }
                }, null);
            }
        });
        Button btnSignOut;
        btnSignOut = (Button) findViewById(R.id.btn_sign_out_user);
        btnSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account selectedAccount = (Account) spinner.getSelectedItem();
                if (selectedAccount != null) {
                    // Removal runs off the main thread on the thread pool, and onPostExecute
                    // refreshes the spinner back on the UI thread.
                    new AsyncTask<Account, Void, Void>() {
                        @SuppressWarnings("deprecation")
                        @Override
                        protected Void doInBackground(Account... params) {
                            AccountManagerHelper helper = new AccountManagerHelper(UsersActivity.this);
                            helper.removeAccount(params[0]);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            updateAccountList();
                            super.onPostExecute(result);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedAccount);

                }
            }
        });
        Button btnGetUserInfo;
        btnGetUserInfo = (Button) findViewById(R.id.btn_get_user_info);
        btnGetUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Account account = (Account) spinner.getSelectedItem();
                if (account != null) {
                    // Passing the activity lets the authenticator prompt the user when no token is
                    // cached; the callback receives the finished future.
                    accountManager.getAuthToken(account, "accessToken", null, UsersActivity.this, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            TextView text = (TextView) findViewById(R.id.txt_user_display);
                            try {
                                HashMap<String, String> queryParams = new HashMap<String, String>();
                                // getResult can throw the three checked exceptions caught below,
                                // and each is reported as a fixed message in the text view.
                                final String authToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                                // The user id is read from the account's "goproUserId" user data
                                // and used as the path id of the user lookup.
                                String goProId = accountManager.getUserData(account, "goproUserId");
                                // The REST client is built for the token's base endpoint with this
                                // access token and an empty query-parameter map, and the lookup
                                // below is asynchronous.
                                RestAdapter restAdapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint(), authToken, queryParams);
                                final OauthService oauthService = restAdapter.create(OauthService.class);
                                oauthService.getUsersById(goProId, new retrofit.Callback<OauthService.GetUsersByIdResponse>() {

                                    @Override
                                    public void failure(RetrofitError error) {
                                        TextView text = (TextView) findViewById(R.id.txt_user_display);
                                        // The status stays empty when no HTTP response exists;
                                        // otherwise it becomes the code and reason, for example
                                        // "401: Unauthorized".
                                        String status = "";
                                        if (error.getResponse() != null) {
                                            status += error.getResponse().getStatus();
                                            status += ": " + error.getResponse().getReason();
                                        }
                                        text.setText("The Jakarta call failed. " + status + "\n\nauth token: " + authToken);
                                    }

                                    @Override
                                    public void success(OauthService.GetUsersByIdResponse user, Response response) {
                                        TextView text = (TextView) findViewById(R.id.txt_user_display);
                                        text.setText("email: " + user.email + "\n\nGoPro id: " + user.id + "\n\nconfirmed: " + user.confirmed + "\n\nauth token: " + authToken);
                                    }
                                });

                            } catch (AuthenticatorException e) {
                                text.setText("Authenticator Error");
                            } catch (OperationCanceledException e) {
                                text.setText("Operation was cancelled");
                            } catch (IOException e) {
                                text.setText("IOException, probably network");
                            }
                        }
                    }, null);
                }
            }
        });
        final Button btnInvalidateAccessToken = (Button) findViewById(R.id.btn_invalidate_access);
        btnInvalidateAccessToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Account selectedAccount = (Account) spinner.getSelectedItem();
                if (selectedAccount == null)
                    return;
                accountManager.getAuthToken(selectedAccount, "accessToken", null, UsersActivity.this, new AccountManagerCallback<Bundle>() {

                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        TextView text = (TextView) findViewById(R.id.txt_user_display);
                        try {
                            String accessToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            // Invalidating removes this token from the AccountManager cache, so
                            // the next getAuthToken for the type must get a new one from the
                            // authenticator.
                            accountManager.invalidateAuthToken(goProCloudAccountType, accessToken);
                            text.setText("Auth Token Invalidated");
                        } catch (AuthenticatorException e) {
                            text.setText("Authenticator Error");
                        } catch (OperationCanceledException e) {
                            text.setText("Operation was cancelled");
                        } catch (IOException e) {
                            text.setText("IOException, probably network");
                        }
                    }
                }, null);
            }
        });
        final Button btnInvalidateBothTokens = (Button) findViewById(R.id.btn_invalidate_refresh);
        btnInvalidateBothTokens.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Account selectedAccount = (Account) spinner.getSelectedItem();
                if (selectedAccount == null)
                    return;
                // Same flow as the access-token button, but for the "refreshToken" token type.
                accountManager.getAuthToken(selectedAccount, "refreshToken", null, UsersActivity.this, new AccountManagerCallback<Bundle>() {

                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        TextView text = (TextView) findViewById(R.id.txt_user_display);
                        try {
                            String refreshToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            accountManager.invalidateAuthToken(goProCloudAccountType, refreshToken);
                            text.setText("Refresh Token Invalidated");
                        } catch (AuthenticatorException e) {
                            text.setText("Authenticator Error");
                        } catch (OperationCanceledException e) {
                            text.setText("Operation was cancelled");
                        } catch (IOException e) {
                            text.setText("IOException, probably network");
                        }
                    }
                }, null);
            }
        });
    }

    @Override
    protected void onStop() {
        // Unregisters the receiver that onStart registered.
        GPCommon.safeUnregisterReceiver(this, mReceiver);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The home button behaves like Back; other items go to the base class.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Re-reads the accounts of the type and refills the adapter in place; clear and addAll each
     * notify the spinner.
     */
    private void updateAccountList() {
        Account[] accountsArray = accountManager.getAccountsByType(getString(R.string.gopro_account_type));
        accounts = new ArrayList<Account>(Arrays.asList(accountsArray));
        UserAdapter adapter = (UserAdapter) spinner.getAdapter();
        adapter.clear();
        adapter.addAll(accounts);
    }

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProUserId) {

    }

    /**
     * Shows each account's name; the drop-down rows use the same view as the closed spinner.
     */
    private class UserAdapter extends ArrayAdapter<Account> {

        Context context;
        ArrayList<Account> objects;

        public UserAdapter(Context context, int resource, ArrayList<Account> objects) {
            super(context, resource, objects);
            this.context = context;
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The context must be an Activity, because it is cast to one in order to inflate; a
            // recycled view is reused as is.
            final View col = convertView != null ? convertView : ((Activity) context).getLayoutInflater().inflate(R.layout.listitem_users, parent, false);

            // Assumes that the root of listitem_users is a TextView.
            TextView nameText = (TextView) col;
            nameText.setText(objects.get(position).name);
            return col;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

    }
}
