package com.torterex.smarty.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The phone's account service where Robolectric's stops short: a token the cache lacks, and a new
 * account, are asked of the app's authenticator service (through its binder), as the system does
 * for an account type whose authenticator is registered. As on a phone, the service is created on
 * the main thread (when its type is registered) and its binder is called from whatever thread asks.
 */
@Implements(AccountManager.class)
public class PhoneAccountManager extends ShadowAccountManager {

    /** Answers of one authenticator call. */
    private static class Answer extends IAccountAuthenticatorResponse.Stub {
        Bundle result;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            result = null;
        }
    }

    /** The app's authenticator service's binder; null until its account type is registered. */
    private static IAccountAuthenticator sAuthenticator;

    private interface Call {
        void run(IAccountAuthenticator authenticator, Answer answer) throws RemoteException;
    }

    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        if (token != null || !registered(account.type))
            return token;
        Bundle result = ask((a, answer) -> a.getAuthToken(answer, account, authTokenType, new Bundle()));
        token = result == null ? null : result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null)
            setAuthToken(account, authTokenType, token);
        return token;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (activity != null && registered(accountType)) {
            Bundle result = ask((a, answer) -> a.addAccount(answer, accountType, authTokenType, requiredFeatures,
                    options != null ? options : new Bundle()));
            Intent intent = result == null ? null : result.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null)
                activity.startActivity(intent);
        }
        return super.addAccount(accountType, authTokenType, requiredFeatures, options, activity, callback, handler);
    }

    @Override
    public void addAuthenticator(AuthenticatorDescription description) {
        super.addAuthenticator(description);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
        try {
            Class<? extends Service> cls = Class.forName(found.serviceInfo.name).asSubclass(Service.class);
            sAuthenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(cls, intent).create().get().onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter
    public static void reset() {
        ShadowAccountManager.reset();
        sAuthenticator = null;
    }

    private boolean registered(String type) {
        for (AuthenticatorDescription d : getAuthenticatorTypes())
            if (d.type.equals(type))
                return true;
        return false;
    }

    /** Makes one call on the app's authenticator service; returns its result. */
    private static Bundle ask(Call call) {
        try {
            Answer answer = new Answer();
            call.run(sAuthenticator, answer);
            return answer.result;
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
