/*
 * Runs a multi-screen account wizard in which one fragment at a time fills the fragment container
 * under FRAG_TAG, switched by loadScreen as the screens report clicks through the callbacks
 * interface. The Google sign-in facade lives on across configuration changes by being parked in a
 * retained fragment in onSaveInstanceState and picked back up in onCreate. A headless retained
 * fragment listens for account, error and forgot-password broadcasts and turns each into callback
 * calls. A success broadcast first stores the account and tokens in AccountManager through
 * addOrRefreshAccount, then finishOk returns them to the caller. Error paths re-enable the current
 * screen's controls and show a dialog.
 */
package com.torterex.smarty.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.torterex.android.fragment.RetainFragment;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.Log;
import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.SmartyAccountAuthenticatorActivityBase;
import com.torterex.smarty.activity.fragment.BroadcastReceiverRetainFragmentBase;
import com.torterex.smarty.activity.fragment.LinkToYouTubeFragment;
import com.torterex.smarty.activity.fragment.TextBlockAlertFragment;
import com.torterex.smarty.activity.fragment.goProAccount.GoProAccountCreateFragment;
import com.torterex.smarty.activity.fragment.goProAccount.GoProAccountFragmentBase;
import com.torterex.smarty.activity.fragment.goProAccount.GoProAccountSignInFragment;
import com.torterex.smarty.activity.fragment.goProAccount.GoProAccountWelcomeFragment;
import com.torterex.smarty.domain.cloud.GoogleSignInFacade;
import com.torterex.smarty.domain.sync.SyncAdapter;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Authenticator activity that hosts the wizard screens and implements the callbacks those screens
 * and the receiver fragment call.
 */
public class GoProAccountWizardActivity
        extends SmartyAccountAuthenticatorActivityBase
        implements GoProAccountFragmentBase.IGoProAccountCallbacks {

    /** tag for the fragment currently representing the screen */
    private static final String FRAG_TAG = "fragTag";
    /** tag for a frag which is holding onto some other object which needs to be maintained through the fragment lifecycle */
    private static final String FRAG_TAG_RETAIN = "fragTagRetain";
    /** tag for a frag which is a dialog box */
    private static final String FRAG_TAG_DIALOG = "fragTagDialog";
    /** tag for a frag with a broadcast receiver */
    private static final String FRAG_TAG_RETAIN_RECEIVER = "fragTagRetainReceiver";

    public static final int ERROR_CODE_LOGIN_FAIL = 0;
    public static final String ERROR_MESSAGE_LOGIN_FAIL = "The requested account could not be created or signed into.";

    /** intent parameter representing the starting "screen" */
    public static final String PARAM_START_SCREEN = "startScreen";

    public static final String PARAM_AUTH_TOKEN_TYPE = "authTokenType";

    /** 'welcome' screen */
    public static final String SCREEN_WELCOME = "welcome";
    /** 'sign in' screen */
    public static final String SCREEN_SIGN_IN = "sign_in";
    /** 'create' screen */
    public static final String SCREEN_CREATE = "create";
    /** "terms and conditions" screen */
    public static final String SCREEN_TERMS_AND_CONDITIONS = "terms_and_conditions";
    /** 'link with YouTube' screen */
    public static final String SCREEN_LINK_WITH_YOUTUBE = "link_with_youtube";
    /** 'sign in with google' screen */
    public static final String SCREEN_SIGN_IN_WITH_GOOGLE = "sign_in_with_google";

    /** Dummy action for dummy broadcasts. */
    public static final String DUMMY_ACTION = "dummyAction";

    /** Spinner... */
    private SmartyProgressBar mSpinner;

    /** sign-in with google code... */
    private GoogleSignInFacade mGoogleSignIn;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.a_gopro_add_account);

        // A new spinner is built for each activity instance, so after a rotation the old
        // instance's spinner is not reused.
        mSpinner = new SmartyProgressBar(this);

        FragmentManager fm;

    	// first register with the retain frag to change activity instances
        RetainFragment retainFrag = RetainFragment.findOrCreateRetainFragment(getSupportFragmentManager(), FRAG_TAG_RETAIN);
        // Holds the facade the previous instance stored in onSaveInstanceState; it is null on a
        // first launch, when nothing was stored.
        mGoogleSignIn = (GoogleSignInFacade) retainFrag.getObject();
        if (mGoogleSignIn == null) {
            // On a first launch icicle is null, so the facade starts with no saved state.
            mGoogleSignIn = new GoogleSignInFacade(icicle);
        }
        // Rebinds the kept facade to this instance so its work targets the live activity rather
        // than a destroyed one.
        mGoogleSignIn.setActivity(this);
        
        
        // for broadcast receivers, use a headless-retained fragment...
        fm = getSupportFragmentManager();
        BroadcastReceiverRetainFragment retainReceiverFrag =
                (BroadcastReceiverRetainFragment) fm.findFragmentByTag(FRAG_TAG_RETAIN_RECEIVER);
        // The receiver fragment is retained, so after a rotation it is found by tag and only one
        // is ever added, which avoids duplicate receivers.
        if (null == retainReceiverFrag) {
            retainReceiverFrag = new BroadcastReceiverRetainFragment();
            fm.beginTransaction().add(retainReceiverFrag, FRAG_TAG_RETAIN_RECEIVER).commitAllowingStateLoss();
            Log.d("OrientationChange", "Newed up a receiver frag and added it.");
        }

        fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the current screen under
        // FRAG_TAG, so the start screen is loaded only when none exists.
        GoProAccountFragmentBase frag = (GoProAccountFragmentBase) fm.findFragmentByTag(FRAG_TAG);

        if (frag == null) {

            // PARAM_START_SCREEN falls back to SCREEN_WELCOME when absent; the first screen is not
            // put on the back stack, so Back from it leaves the activity.
            String startScreen =
                    // get the starting screen from parameters, defaulting to welcome:
                    getIntent().getExtras().getString(PARAM_START_SCREEN,
                            SCREEN_WELCOME);
            // load the screen:
            loadScreen(fm, startScreen, false);
        }
    }

    @Override
    protected void onStop() {
        // The facade is stopped and the spinner closed before super.onStop so neither keeps
        // running while the activity is hidden.
        mGoogleSignIn.stop();
        dismissSpinner();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // for orientation changes, attach the Google sign-in facade to the retain fragment so we
        // don't lose anything between configuration changes.

        RetainFragment retainFrag = RetainFragment.findOrCreateRetainFragment(getSupportFragmentManager(), FRAG_TAG_RETAIN);
        // The next instance's onCreate reads this object back through getObject.
        retainFrag.setObject(mGoogleSignIn);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProUserId) {
        // Do Nothing
    }

    @Override
    public void onBackPressed() {
        hideSoftKeyboard();
        super.onBackPressed();
    }

    /**
     * Each screen replaces the container content under FRAG_TAG, which is the tag the dialog and
     * error methods use to find the screen whose UI they re-enable. Any other value, such as
     * SCREEN_TERMS_AND_CONDITIONS, matches no branch, the transaction is never committed, and the
     * current screen stays.
     */
    private void loadScreen(FragmentManager fragmentManager, String screen, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Screens reached by a click pass true so Back returns to the screen before.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // add the respective screen to the add account flow to create an account:
        if (screen.equals(SCREEN_WELCOME)) {

            transaction.replace(R.id.fragment_container, new GoProAccountWelcomeFragment(), FRAG_TAG).commit();

        } else if (screen.equals(SCREEN_SIGN_IN)) {

            transaction.replace(R.id.fragment_container, new GoProAccountSignInFragment(), FRAG_TAG).commit();

        } else if (screen.equals(SCREEN_CREATE)) {

            transaction.replace(R.id.fragment_container, new GoProAccountCreateFragment(), FRAG_TAG).commit();

        } else if (screen.equals(SCREEN_LINK_WITH_YOUTUBE)) {
            transaction.replace(R.id.fragment_container, new LinkToYouTubeFragment(), FRAG_TAG).commit();
        }
    }

    @Override
    public GoogleSignInFacade getGoogleSignInFacade() {
        return mGoogleSignIn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the facade; nothing else here reads them.
        mGoogleSignIn.handleActivityResult(requestCode, resultCode, data);
    }

    // -- IGoProAccountCallbacks --

    @Override
    public void onSignInClicked() {
        // when clicking sign-in, advance to sign-in
        loadScreen(getSupportFragmentManager(), SCREEN_SIGN_IN, true);
    }

    /**
     * Pushes the create screen onto the back stack; the forgot-password failure dialog also leads
     * here.
     */
    @Override
    public void onCreateClicked() {
        // when clicking create account, advance to create account
        loadScreen(getSupportFragmentManager(), SCREEN_CREATE, true);
    }

    /**
     * Welcome is pushed as a new back stack entry rather than popping back to the first one.
     */
    @Override
    public void onWelcome() {
        // return to welcome
        loadScreen(getSupportFragmentManager(), SCREEN_WELCOME, true);
    }

    /**
     * Re-enables the current screen, then shows a dialog whose cancel button runs onCancelClick;
     * showOk and showCancel are not read, and both buttons are always requested.
     */
    @Override
    public void showTwoButtonDialog(String title, String content,
            boolean showOk, boolean showCancel, String okButtonText, String cancelButtonText,
            DialogInterface.OnClickListener onCancelClick) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        GoProAccountFragmentBase frag = (GoProAccountFragmentBase)fragmentManager.findFragmentByTag(FRAG_TAG);
        frag.enableUI();

        TextBlockAlertFragment dialog = TextBlockAlertFragment.newInstance(
                title, content, true, true,
                okButtonText, cancelButtonText);

        dialog.setOnCancelClick(onCancelClick);

        // commitAllowingStateLoss lets the dialog be added even when a broadcast arrives after the
        // state was saved, at the cost of the dialog being dropped on restore.
        fragmentManager.beginTransaction().add(dialog, FRAG_TAG_DIALOG).commitAllowingStateLoss();
    }

    @Override
    public void showOkDialog(String title, String body) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        GoProAccountFragmentBase frag = (GoProAccountFragmentBase)fragmentManager.findFragmentByTag(FRAG_TAG);
        frag.enableUI();

        // Only the OK button is shown, with the dialog's own default labels.
        TextBlockAlertFragment dialog = TextBlockAlertFragment.newInstance(title, body, true, false);
        fragmentManager.beginTransaction().add(dialog, FRAG_TAG_DIALOG).commitAllowingStateLoss();
    }

    @Override
    public void addOrRefreshAccount(String email, String accessToken, String refreshToken, String goProUserId, String profileUrlTemplate) {

    	AccountManager accountManager = AccountManager.get(this);
    	Account newAccount = new Account(email, getString(R.string.gopro_account_type));
        // When an account with this name and type already exists, addAccountExplicitly returns
        // false and the steps below refresh the tokens and data on that account.
        accountManager.addAccountExplicitly(newAccount, null, null);

        // Turns on automatic sync for the cloud provider and schedules periodic syncs for the
        // account.
        ContentResolver.setSyncAutomatically(newAccount, getString(R.string.provider_cloud_authority), true);
        SyncAdapter.addPeriodicSync(newAccount);

		// The token type "accessToken" must match the one finishOk reads with peekAuthToken.
		accountManager.setAuthToken(newAccount, "accessToken", accessToken);
		accountManager.setAuthToken(newAccount, "refreshToken", refreshToken);
        accountManager.setUserData(newAccount, "goproUserId", goProUserId);
        accountManager.setUserData(newAccount, "profileUrlTemplate", profileUrlTemplate);


        // Once the GoPro account has been added, any dummy account is no longer needed
        AccountManagerHelper accountManagerHelper = new AccountManagerHelper(this);
        // After a real account is stored, any dummy account is removed so only one account remains
        // in use.
        Account dummyAccount = accountManagerHelper.getDummyAccount();
        if (dummyAccount != null) {
            accountManager.removeAccount(dummyAccount, null, null);
        }


    	// Makes the new user the app's current user.
    	SmartyApp.getInstance().setCurrentGoProUser(goProUserId);

        Log.d("Accounts", "Account created successfully!");

    }

    /**
     * Rebuilds the Account from the email and the same type used in addOrRefreshAccount, so
     * peekAuthToken finds the token stored there; if that method did not run first, the token
     * extra is null.
     */
    @Override
    public void finishOk(String email) {
    	AccountManager accountManager = AccountManager.get(this);
    	Account account = new Account(email, getString(R.string.gopro_account_type));

        // We also return the account info back to add account flow caller w/ the usual suspects: AccountManager.KEY_AUTHTOKEN, AccountManager.KEY_ACCOUNT_NAME, AccountManager.KEY_ACCOUNT_TYPE
        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.gopro_account_type));
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, accountManager.peekAuthToken(account, "accessToken"));
        // The bundle goes both to the AccountManager caller as the authenticator result and to a
        // startActivityForResult caller as the result intent.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);

       Log.d("Accounts", "About to finish.");


        // close this activity.
        finish();
    }

    @Override
    public void finishOk(Bundle bundle) {
        // Wraps the given bundle under "result_bundle" and sets no authenticator result, unlike
        // the email version.
        Intent accountCreationResult = new Intent();
        accountCreationResult.putExtra("result_bundle", bundle);
        setResult(RESULT_OK, accountCreationResult);

        // close this activity.
        finish();
    }

    /**
     * No setResult call, so the caller receives the default RESULT_CANCELED.
     */
    @Override
    public void finishFail() {
        // close this activity.
        finish();
    }

    @Override
    public void onRetrofitError(RetrofitError error) {
        // controls can be re-enabled
        GoProAccountFragmentBase frag = (GoProAccountFragmentBase)getSupportFragmentManager().findFragmentByTag(FRAG_TAG);
        // The screen is assumed to be present under FRAG_TAG when an error arrives.
        frag.enableUI();

    	// if this is an HTTP error, then we have some status information:
        String errorTitle = null;
        String errorMessage = null;

        // By default, use the "ok" button label.
        String okButtonLabel = getString(android.R.string.ok);

        // A non-null response means the server answered; its status is not read, and every such
        // case gets the same generic title and message.
        Response httpResponse = error.getResponse();

        if (null != httpResponse) {

            // HTTP call completed, we can examine the (GoPro Cloud) HTTP response and display diagnostics

            errorTitle = getString(R.string.gopro_cloud_failure_generic_title);

            errorMessage = getString(R.string.gopro_account_creation_failure_generic);

            // The "got it" label replaces OK only in the HTTP case; network failures keep OK.
            okButtonLabel = getString(R.string.got_it);

        } else {

            // HTTP call failed
            errorTitle = getString(R.string.gopro_account_network_error_title);
            errorMessage = getString(R.string.gopro_account_creation_failure_network);

        }

        showErrorMessage(errorTitle, errorMessage, okButtonLabel);
    }

    @Override
    public void onFailure(String errorMessage) {
        // Uses the generic error title and OK with the caller's message, and does not touch the
        // current screen's controls.
        String errorTitle = getString(R.string.error);
        String okButtonText = getString(android.R.string.ok);
        showErrorMessage(errorTitle, errorMessage, okButtonText);
    }

    private void showErrorMessage(String errorTitle, String errorMessage, String okButtonLabel) {
        // The empty cancel label goes with showCancel false, so only one button is offered.
        String cancelButtonLabel = "";

        TextBlockAlertFragment dialog = TextBlockAlertFragment.newInstance(
                errorTitle, errorMessage, true, false, okButtonLabel, cancelButtonLabel);
        getSupportFragmentManager().beginTransaction().add(dialog, FRAG_TAG_DIALOG).commitAllowingStateLoss();
    }

    @Override
    public void showSpinner() {
        mSpinner.show();
    }

    @Override
    public void dismissSpinner() {
        // The check lets onStop call this safely when the spinner was never shown.
        if (mSpinner.isShowing()) {
            mSpinner.dismiss();
        }
    }
    
    
    /**
     * headless fragment to receive account broadcasts (add/refresh account, errors, forgot password results)
     */
    public static class BroadcastReceiverRetainFragment extends BroadcastReceiverRetainFragmentBase<GoProAccountFragmentBase.IGoProAccountCallbacks> {
        
        @Override
        public IntentFilter getIntentFilter() {
            // These three action strings must match the ones compared in processBroadcast; other
            // broadcasts are not delivered.
            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addAction("action_add_or_refresh_account");
            broadcastFilter.addAction("action_retrofit_error");
            broadcastFilter.addAction("action_forgot_password_result");

            return broadcastFilter;
        }

        @Override
        public void processBroadcast(Broadcast broadcast) {
            Intent intent = broadcast.getIntent();
            if (TextUtils.equals(intent.getAction(), "action_add_or_refresh_account")) {
                Bundle data =
                        intent.getBundleExtra(
                                getString(R.string.gopro_account_service_key_add_or_refresh_user));
                // Each field is read under a key taken from string resources, which the sending
                // side must use as well.
                String email = data.getString(getString(R.string.gopro_account_service_key_email));

                mCallbacks.addOrRefreshAccount(email,
                        data.getString(getString(R.string.gopro_account_service_key_access_token)),
                        data.getString(getString(R.string.gopro_account_service_key_refresh_token)),
                        data.getString(getString(R.string.gopro_account_service_key_gopro_user_id)),
                        data.getString(getString(R.string.gopro_account_service_key_profile_url_template)));
                Log.d("Accounts", "Calling finishOk()");
                // finishOk runs after addOrRefreshAccount so the access token it reads has already
                // been stored.
                mCallbacks.finishOk(email);
            } else if (TextUtils.equals(intent.getAction(), "action_retrofit_error")) {
                // The presence of a title extra picks the simple dialog path; the message extra
                // may be absent and then reaches the dialog as null.
                if (intent.hasExtra("gp_dialog_key_title")) {
                    // error came as a "simple dialog" error:
                    mCallbacks.showOkDialog(
                            intent.getStringExtra("gp_dialog_key_title"),
                            intent.getStringExtra("gp_dialog_key_msg"));
                } else {
                    // error came as a retrofit error to process for possible HTTP codes:
                    RetrofitError error = (RetrofitError) intent.getSerializableExtra(getString(R.string.gopro_account_service_key_retrofit_error));
                    mCallbacks.onRetrofitError(error);
                }
            } else if (TextUtils.equals(intent.getAction(), "action_forgot_password_result")) {
                // Defaults to true, so a broadcast without the result extra is treated as a
                // successful reset.
                Boolean status = intent.getBooleanExtra(getString(R.string.gopro_account_service_key_forgot_password_result), true);
                if (status) {
                    String message = intent.getStringExtra(getString(R.string.gopro_account_service_key_forgot_password_message));
                    mCallbacks.showOkDialog(getString(R.string.gopro_account_reset_password_title), message);
                } else {
                    // password reset failed; offer to try again or create an account
                    String message = intent.getStringExtra(getString(R.string.gopro_account_service_key_forgot_password_message));
                    // On failure the OK button reads "try again" and the cancel button reads
                    // "create"; tapping create opens the create screen through onCreateClicked.
                    mCallbacks.showTwoButtonDialog(getString(R.string.gopro_account_reset_password_title),
                            message, true, true, getString(R.string.gopro_account_creation_password_reset_failure_try_again), getString(R.string.gopro_add_account_btn_create), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mCallbacks.onCreateClicked();
                                }
                            });
                }
            }

        }

    }

}
