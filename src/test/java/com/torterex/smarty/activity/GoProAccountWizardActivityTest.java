/*
 * Drives the account wizard and the users screen through Robolectric against a CloudStandIn server
 * on port 8090, then checks what the cloud store and the AccountManager hold afterwards. setUp
 * boots the phone host, joins a home Wi-Fi network and registers the account type, so every test
 * starts online with accounts of mType accepted. Each test builds an activity, types into its
 * fields and clicks, then runs started services and polls with PhoneHost.waitFor, because the
 * cloud calls finish off the test thread. The helpers at the end read and write TextViews and read
 * the title argument of the dialog fragment tagged fragTagDialog.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.fragment.TextBlockAlertFragment;
import com.torterex.smarty.domain.sync.GoProAuthenticator;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** Create, sign in, forgot password and refresh, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoProAccountWizardActivityTest {
    /**
     * Created and started in setUp and stopped in tearDown, so each test gets its own server
     * instance.
     */
    private CloudStandIn mCloud;
    private AccountManager mAccounts;
    /**
     * The account type string from resources; every Account built in these tests pairs an email
     * with it.
     */
    private String mType;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        // Registered before any wizard runs, since the tests find and check accounts by mType.
        PhoneHost.registerAccountType();
        // Serves the cloud API from the files under stubs/server/cloud-data; the sign-in tests
        // rely on that data already holding the demo account whose password is the literal
        // "password".
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        mAccounts = AccountManager.get(PhoneHost.app());
        mType = PhoneHost.app().getString(R.string.gopro_account_type);
    }

    /**
     * Runs even when a test fails, so the port is released before the next test's setUp starts a
     * new server on it.
     */
    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void usersScreenCreatesAnAccountThroughTheWizardAndListsIt() {
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        users.findViewById(R.id.btn_sign_in_user).performClick();
        // The sign-in button only records a started intent; the wizard is then built from that
        // captured intent, because Robolectric does not launch started activities by itself.
        Intent started = shadowOf(users).getNextStartedActivity();
        assertEquals(GoProAccountWizardActivity.class.getName(), started.getComponent().getClassName());

        GoProAccountWizardActivity wizard = Robolectric.buildActivity(GoProAccountWizardActivity.class, started).setup().get();
        PhoneHost.runStartedServices();
        // Pressed once before anything is typed; the second press, with every field filled and the
        // terms box checked, is the one that submits.
        wizard.findViewById(R.id.btn_create).performClick();
        PhoneHost.idle();
        type(wizard, R.id.txt_first_name, "Ada");
        type(wizard, R.id.txt_last_name, "Lovelace");
        type(wizard, R.id.txt_email, "ada@smarty.example");
        type(wizard, R.id.txt_password, "engine1843");
        ((CheckBox) wizard.findViewById(R.id.chkbx_terms_and_conditions)).setChecked(true);
        wizard.findViewById(R.id.btn_create).performClick();
        // The completed create form starts exactly one service, and its cloud work finishes
        // asynchronously, hence waiting for the wizard to finish.
        assertEquals(1, PhoneHost.runStartedServices());
        assertTrue(PhoneHost.waitFor(wizard::isFinishing, 10000));

        // The id the cloud assigned must reach three places: the AccountManager user data, the
        // app's current user and, through the stored access token, the cloud's own token table.
        CloudStore.Account created = mCloud.store().accountByEmail("ada@smarty.example");
        Account account = new Account("ada@smarty.example", mType);
        assertEquals(created.id, mAccounts.getUserData(account, "goproUserId"));
        assertNotNull(mAccounts.peekAuthToken(account, "refreshToken"));
        assertNotNull(mCloud.store().userForAccess(mAccounts.peekAuthToken(account, "accessToken")));
        assertEquals(created.id, SmartyApp.getInstance().getCurrentGoProUser());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        // A second UsersActivity reads the accounts afresh, so the spinner's single entry comes
        // from the AccountManager, not from the first screen's state.
        UsersActivity again = Robolectric.buildActivity(UsersActivity.class).setup().get();
        Spinner list = (Spinner) again.findViewById(R.id.user_spinner);
        assertEquals(1, list.getCount());
        assertEquals(account, list.getItemAtPosition(0));

        // the user's details, as the cloud has them
        again.findViewById(R.id.btn_get_user_info).performClick();
        // Polls until the display has been filled from the cloud; the next assertion passes the
        // full text as its message so a mismatch shows what arrived.
        assertTrue(PhoneHost.waitFor(() -> text(again, R.id.txt_user_display).startsWith("email: "), 10000));
        assertTrue(text(again, R.id.txt_user_display),
                text(again, R.id.txt_user_display).startsWith("email: ada@smarty.example\n\nGoPro id: " + created.id + "\n"));
    }

    @Test
    public void signInRefusesAnEmptyFieldAndAWrongPasswordThenSignsIn() {
        GoProAccountWizardActivity wizard = signInScreen();
        type(wizard, R.id.txt_email, "demo@smarty.example");
        // With the password empty the click is refused locally: the error text appears and no
        // service is started, so the cloud is never asked.
        wizard.findViewById(R.id.btn_sign_in).performClick();
        assertEquals(wizard.getString(R.string.gopro_account_creation_failure_password), text(wizard, R.id.txt_error_msg));
        assertEquals(0, PhoneHost.runStartedServices());

        type(wizard, R.id.txt_password, "wrongpassword");
        // A wrong password does reach the cloud; the refusal comes back as a dialog and no account
        // is added.
        wizard.findViewById(R.id.btn_sign_in).performClick();
        PhoneHost.runStartedServices();
        assertTrue(PhoneHost.waitFor(() -> dialogTitle(wizard) != null, 10000));
        assertEquals(wizard.getString(R.string.gopro_account_service_wrong_email_password_title), dialogTitle(wizard));
        assertEquals(0, mAccounts.getAccountsByType(mType).length);

        type(wizard, R.id.txt_password, "password");
        wizard.findViewById(R.id.btn_sign_in).performClick();
        PhoneHost.runStartedServices();
        assertTrue(PhoneHost.waitFor(wizard::isFinishing, 10000));
        Account account = new Account("demo@smarty.example", mType);
        String userId = mCloud.store().accountByEmail("demo@smarty.example").id;
        assertEquals(userId, SmartyApp.getInstance().getCurrentGoProUser());
        // The profile URL template is taken from the cloud's answer and stored as user data on the
        // signed-in account.
        assertEquals("http://127.0.0.1:8090/pages/share/{id}.html{?gumi}", mAccounts.getUserData(account, "profileUrlTemplate"));
    }

    @Test
    public void forgotPasswordAsksTheCloudForAReset() {
        GoProAccountWizardActivity wizard = signInScreen();
        type(wizard, R.id.txt_email, "demo@smarty.example");
        // Uses the email already typed; the cloud records the reset request against that address
        // in its passwordResets list.
        wizard.findViewById(R.id.txt_forgot_password).performClick();
        PhoneHost.runStartedServices();
        assertTrue(PhoneHost.waitFor(() -> dialogTitle(wizard) != null, 10000));
        assertEquals(wizard.getString(R.string.gopro_account_reset_password_title), dialogTitle(wizard));
        assertTrue(mCloud.store().passwordResets.contains("demo@smarty.example"));
    }

    @Test
    public void authenticatorRefreshesTheAccessTokenWithTheRefreshToken() throws Exception {
        GoProAccountWizardActivity wizard = signInScreen();
        type(wizard, R.id.txt_email, "demo@smarty.example");
        type(wizard, R.id.txt_password, "password");
        wizard.findViewById(R.id.btn_sign_in).performClick();
        PhoneHost.runStartedServices();
        assertTrue(PhoneHost.waitFor(wizard::isFinishing, 10000));
        Account account = new Account("demo@smarty.example", mType);
        String old = mAccounts.peekAuthToken(account, "accessToken");
        // Expiring the server's tokens and then invalidating the cached one forces getAuthToken to
        // go through the authenticator instead of returning the cached token.
        mCloud.store().expireAccessTokens();

        mAccounts.invalidateAuthToken(mType, old);
        // With no callback, getResult waits for the authenticator, which trades the stored refresh
        // token for a new access token that the cloud accepts and that is then cached under
        // accessToken.
        String fresh = mAccounts.getAuthToken(account, "accessToken", null, true, null, null).getResult()
                .getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(mCloud.store().userForAccess(fresh));
        assertEquals(fresh, mAccounts.peekAuthToken(account, "accessToken"));

        // A refresh token the cloud refuses is dropped, and the answer asks for the sign-in screen.
        mAccounts.setAuthToken(account, "refreshToken", "unknown");
        // Called directly rather than through AccountManager, so the returned Bundle and its
        // KEY_INTENT can be read.
        Bundle answer = new GoProAuthenticator(PhoneHost.app()).getAuthToken(null, account, "accessToken", null);
        assertEquals("sign_in", ((Intent) answer.getParcelable(AccountManager.KEY_INTENT)).getStringExtra("startScreen"));
        assertNull(mAccounts.peekAuthToken(account, "refreshToken"));
    }

    /**
     * Opens the wizard straight on its sign-in screen through the startScreen extra and drains
     * services started on creation, so later runStartedServices counts only those caused by
     * clicks, which is why zero can be asserted after a refused click.
     */
    private static GoProAccountWizardActivity signInScreen() {
        Intent intent = new Intent(PhoneHost.app(), GoProAccountWizardActivity.class).putExtra("startScreen", "sign_in");
        GoProAccountWizardActivity wizard = Robolectric.buildActivity(GoProAccountWizardActivity.class, intent).setup().get();
        PhoneHost.runStartedServices();
        return wizard;
    }

    /**
     * setText fires the field's text watchers, as typing would.
     */
    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null until the wizard shows its alert fragment, which lets waitFor poll on it; the
     * title comes from the fragment's arguments under ARGS_TITLE, not from its views.
     */
    private static String dialogTitle(FragmentActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("fragTagDialog");
        return dialog == null ? null : dialog.getArguments().getString(TextBlockAlertFragment.ARGS_TITLE);
    }
}
