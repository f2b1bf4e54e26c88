package com.torterex.smarty.testing;

import android.accounts.Account;
import android.content.Intent;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.GoProAccountWizardActivity;

import org.robolectric.Robolectric;

/**
 * A user signed in to the cloud stand-in: the phone on a home network, the account type
 * registered, and the account wizard's sign-in screen filled and sent.
 */
public final class CloudSession {
    public static final String DEMO_EMAIL = "demo@smarty.example";

    private CloudSession() {
    }

    /** Signs the seeded demo user in through the wizard and returns the account it added. */
    public static Account signIn() {
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        PhoneHost.registerAccountType();
        Intent intent = new Intent(PhoneHost.app(), GoProAccountWizardActivity.class).putExtra("startScreen", "sign_in");
        GoProAccountWizardActivity wizard = Robolectric.buildActivity(GoProAccountWizardActivity.class, intent).setup().get();
        PhoneHost.runStartedServices();
        ((TextView) wizard.findViewById(R.id.txt_email)).setText(DEMO_EMAIL);
        ((TextView) wizard.findViewById(R.id.txt_password)).setText("password");
        wizard.findViewById(R.id.btn_sign_in).performClick();
        PhoneHost.runStartedServices();
        if (!PhoneHost.waitFor(wizard::isFinishing, 10000))
            throw new IllegalStateException("sign-in did not finish");
        return new Account(DEMO_EMAIL, PhoneHost.app().getString(R.string.gopro_account_type));
    }
}
