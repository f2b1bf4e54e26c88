/*
 * Reads the authenticator response from the launching intent in onCreate and answers it in finish.
 * It sends the stored result bundle, or a cancel error when no result was set. Subclasses call
 * setAccountAuthenticatorResult before finishing for the request to succeed.
 */
package com.torterex.smarty.activity.base;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

/**
 * A SmartyActivityBase started for an account authenticator request: on finish it hands the
 * result set through setAccountAuthenticatorResult, or a cancel, to the request's response.
 */
public abstract class SmartyAccountAuthenticatorActivityBase extends SmartyActivityBase {

    private AccountAuthenticatorResponse mAccountAuthenticatorResponse;
    private Bundle mResultBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            // Signals that the request is still being handled here.
            mAccountAuthenticatorResponse.onRequestContinued();
        }
    }

    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Clearing the response means a later finish call skips it, so the request is answered
            // at most once.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
