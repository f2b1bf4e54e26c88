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
 * for an account type whose authenticator is registered.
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

    @Resetter
    public static void reset() {
        ShadowAccountManager.reset();
    }

    private boolean registered(String type) {
        for (AuthenticatorDescription d : getAuthenticatorTypes())
            if (d.type.equals(type))
                return true;
        return false;
    }

    /** Binds the app's authenticator service and makes one call on it; returns its result. */
    private static Bundle ask(Call call) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
        try {
            Class<? extends Service> cls = Class.forName(found.serviceInfo.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, intent).create().get();
            Answer answer = new Answer();
            call.run(IAccountAuthenticator.Stub.asInterface(service.onBind(intent)), answer);
            service.onDestroy();
            return answer.result;
        } catch (ClassNotFoundException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
