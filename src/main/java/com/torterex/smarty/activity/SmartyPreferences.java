/*
 * Runs the app's settings screen: it loads the preference hierarchy from XML, removes entries that
 * do not apply to this device or build, and keeps summaries and side effects in step with stored
 * values. Account rows, OTA firmware options, wallpaper and analytics endpoints each have their
 * own helper. A shared-preference listener is registered in onResume and unregistered in onPause.
 * It sends each changed key to the matching helper, so background work such as OTA alarms, syncs
 * and download services only starts from changes made while the screen is visible. Sign-in and
 * sign-out block on the account manager, so they run in AsyncTasks and only touch the views in
 * onPostExecute.
 */
package com.torterex.smarty.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.Toast;

import com.torterex.android.preference.CredentialsDialogPreference;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.GPCommon;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.onboarding.DeviceOnboardingActivity;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.analytics.KahunaWrapper;
import com.torterex.smarty.domain.applogic.SmartyPreferenceGateway;
import com.torterex.smarty.domain.applogic.mod.ModGateway;
import com.torterex.smarty.domain.applogic.ota.OtaGateway;
import com.torterex.smarty.domain.applogic.ota.OtaPreferenceUtil;
import com.torterex.smarty.domain.cameraanalytics.AnalyticsHelper;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.receiver.OtaReceiver;
import com.torterex.smarty.service.OtaDownloadService;
import com.torterex.smarty.service.OtaEnqueueService;

import java.io.IOException;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Plain PreferenceActivity driven by addPreferencesFromResource, not fragments, so every lookup
 * goes through findPreference on the activity.
 */
public class SmartyPreferences extends PreferenceActivity{
    /**
     * Used only by the wallpaper helper to apply a cached wallpaper on a background thread.
     */
    private ModGateway mModGateway = new ModGateway();
    /**
     * Kept in a field because refreshUsers and the sign-in/out callbacks add and remove this row
     * from the general category, and once it is removed findPreference can no longer find it.
     */
    private Preference mSignInAnotherPref;


    /**
     * Builds the screen once. Order matters: the XML must be loaded before any findPreference
     * call, and the helpers after it only adjust summaries and visibility.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActionBar only exists from API 11, and setHomeButtonEnabled is guarded for ICS and
        // later. Tapping the home icon is then handled in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (getActionBar() != null) {
                getActionBar().setHomeButtonEnabled(true);
            }
        }

        new ComponentName(this, OtaWatchListActivity.class);

        // After this call, findPreference(key) returns null for any key that is not in the XML,
        // which is why several helpers below check for null.
        addPreferencesFromResource(R.xml.smarty_preferences);

        // Captured before refreshUsers can remove it, so the same instance can later be put back
        // into the category.
        mSignInAnotherPref = findPreference(getString(R.string.prefs_key_sign_in_another));

        // Display app version
        initVersion();

        checkMobileData();

        // Runs before the OTA and analytics helpers, whose null checks let them return early when
        // their preferences are no longer on the screen.
        checkDebugSection();

        checkOtaSource();
        checkDseAnalyticsEndpoint();
        checkDseAnalyticsTesterName();
    }

    /**
     * Wraps the base context so the font given by the fontPath attribute is applied to the views
     * this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase,R.attr.fontPath));
    }

    /**
     * Paired with the stop call in onStop, so the dispatcher sees each visible period of this
     * screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsDispatcher.getInstance().start(this);
    }

    /**
     * Redone on every resume: the listener, the environment title, the account rows and the click
     * handlers. This lets changes made in other activities, such as sign-in, show up when the user
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is live only between onResume and onPause, so preference changes made while
        // the screen is hidden do not trigger any of the side effects below.
        preferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);

        // Does nothing on non-debug builds, where the environment preference is not used.
        initJakartaEnvironmentPref();
        refreshUsers();

        // Returning the openBrowser result marks the click as handled only when a browser activity
        // could be started.
        findPreference(getString(R.string.prefs_key_privacy)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return openBrowser(getString(R.string.prefs_privacy_url));
            }
        });

        // Opens onboarding limited to cameras through the boolean extra, then closes settings, so
        // Back from onboarding does not return here.
        findPreference(getString(R.string.prefs_key_add_a_new_camera)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent goToOnboarding = new Intent(SmartyPreferences.this, DeviceOnboardingActivity.class);
                goToOnboarding.putExtra("keyOnlyShowCameras", true);
                SmartyPreferences.this.startActivity(goToOnboarding);
                // finish is overridden below to suppress the transition animation, so the switch
                // to onboarding is not animated.
                SmartyPreferences.this.finish();

                return true;
            }
        });
    }

    /**
     * Must mirror the registration in onResume; otherwise a paused activity would keep reacting to
     * preference writes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsDispatcher.getInstance().stop(this);
    }

    /**
     * overridePendingTransition(0, 0) after finish disables the exit animation for every way this
     * screen closes.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The action-bar home icon acts like the system Back button. Every other item goes to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Returns true only when an activity can handle the VIEW intent. Otherwise it shows the URL in
     * a long toast so the user can open it by hand, and returns false.
     */
    private boolean openBrowser(String url) {
        boolean retVal = true;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        if (!GPCommon.isIntentAvailable(this, intent)) {
            Toast.makeText(this, "Visit " + url + " for more info", Toast.LENGTH_LONG).show();
            retVal = false;
        } else {
            startActivity(intent);
        }

        return retVal;
    }

    /**
     * Sets the account rows from the account that matches the app's current user id. With an
     * account, the user row reads "log out" and shows the name, and "sign in another" is shown;
     * without one, it reads "log in" and that row is removed. It then installs click handlers that
     * start sign-in or sign-out.
     */
    private void refreshUsers() {
        final PreferenceCategory generalCategory = (PreferenceCategory) findPreference(getString(R.string.prefs_key_general));
        final Preference userPref = findPreference(getString(R.string.prefs_key_user));
        String currentUser = SmartyApp.getInstance().getCurrentGoProUser();

        final AccountManagerHelper accountHelper = new AccountManagerHelper(this);
        final Account account = accountHelper.getAccount(currentUser);
        // getAccount(currentUser) returns null when no stored account matches, which is also the
        // case when the current user id is empty after the last sign-out.
        if (account != null) {
            userPref.setTitle(getString(R.string.prefs_user_log_out));
            userPref.setSummary(getString(R.string.prefs_user_you_are_signed_in_as) + " " + account.name);
            generalCategory.addPreference(mSignInAnotherPref);
        } else {
            userPref.setTitle(getString(R.string.prefs_user_log_in));
            userPref.setSummary("");
            generalCategory.removePreference(mSignInAnotherPref);
        }

        // Replaced on each resume, so the captured helper is always the one from the latest
        // refresh.
        userPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The no-argument getAccount is checked here, not the current-user lookup used
                // above, so the click signs in only when getAccount() returns null.
                Account account = accountHelper.getAccount();
                if (account == null) {
                    accountHelper.createAccount(SmartyPreferences.this, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            handleSignIn(future);
                        }
                    });
                } else {
                    handleSignOut();
                }

                return true;
            }
        });

        // Always starts account creation, whether or not an account exists. The callback feeds the
        // same sign-in path as the user row.
        mSignInAnotherPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                accountHelper.createAccount(SmartyPreferences.this, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        handleSignIn(future);
                    }
                });
                return true;
            }
        });
    }

    /**
     * Takes the future passed to the account-creation callback and resolves it off the main
     * thread, because getResult blocks until the authenticator flow ends. On success it stores the
     * user id that maps to the returned account name as the app's current user, then shows the
     * signed-in state.
     */
    private void handleSignIn(AccountManagerFuture<Bundle> future) {
        final PreferenceCategory generalCategory = (PreferenceCategory) findPreference(getString(R.string.prefs_key_general));
        final Preference userPref = findPreference(getString(R.string.prefs_key_user));
        final AccountManagerHelper accountHelper = new AccountManagerHelper(this);

        // Runs on THREAD_POOL_EXECUTOR, so it does not wait behind other AsyncTasks on the default
        // serial executor.
        new AsyncTask<AccountManagerFuture<Bundle>, Void, String>() {

            @Override
            protected String doInBackground(AccountManagerFuture<Bundle>... args) {
                AccountManagerFuture<Bundle> future = args[0];

                String authAccountName;
                try {
                    // Blocks until the account flow completes or is cancelled. The current user is
                    // set here on the worker thread, before the UI update.
                    Bundle bundle = future.getResult();
                    authAccountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                    String goProUserId = accountHelper.getGoProUserId(authAccountName);
                    SmartyApp.getInstance().setCurrentGoProUser(goProUserId);
                    return authAccountName;
                } catch (AuthenticatorException e) {
                    authAccountName = null;
                } catch (IOException e) {
                    authAccountName = null;
                } catch (OperationCanceledException e) {
                    authAccountName = null;
                }
                // Reached only after one of the three caught failures, so any of them, including a
                // user cancel, leaves the rows as they were.
                return authAccountName;
            }

            @Override
            protected void onPostExecute(String accountName) {
                // A null name means sign-in failed or was cancelled; no UI change is made.
                if (accountName != null) {
                    userPref.setTitle(getString(R.string.prefs_user_log_out));
                    userPref.setSummary(getString(R.string.prefs_user_you_are_signed_in_as) + " " + accountName);
                    generalCategory.addPreference(mSignInAnotherPref);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AccountManagerFuture[] {future});
    }

    /**
     * Removes the account of the current user, then switches to whatever account getAccount()
     * returns next, or to the signed-out state if there is none.
     */
    private void handleSignOut() {
        final PreferenceCategory generalCategory = (PreferenceCategory) findPreference(getString(R.string.prefs_key_general));
        final Preference userPref = findPreference(getString(R.string.prefs_key_user));
        final AccountManagerHelper accountHelper = new AccountManagerHelper(this);

        // Account removal is blocking, so it runs off the main thread. Only onPostExecute touches
        // preferences.
        new AsyncTask<Void, Void, Account>() {

            @Override
            protected Account doInBackground(Void... params) {
                String currentUser = SmartyApp.getInstance().getCurrentGoProUser();
                Account currentAccount = accountHelper.getAccount(currentUser);

                // Removal finishes before getAccount() below runs, so the removed account cannot
                // be picked as the next one.
                accountHelper.blockingRemoveAccount(currentAccount);


                // getAccount() picks the remaining account, if any. With two stored accounts, A
                // (current) and B, removing A makes B the next account and the new current user.
                return accountHelper.getAccount();
            }
            @Override
            protected void onPostExecute(Account nextAccount) {
                // With no account left, the current user id is set to the empty string, which
                // refreshUsers treats as signed out when it finds no matching account.
                if (nextAccount == null) {
                    userPref.setTitle(getString(R.string.prefs_user_log_in));
                    userPref.setSummary("");
                    generalCategory.removePreference(mSignInAnotherPref);
                    SmartyApp.getInstance().setCurrentGoProUser("");
                } else {
                    userPref.setTitle(getString(R.string.prefs_user_log_out));
                    userPref.setSummary(getString(R.string.prefs_user_you_are_signed_in_as) + " " + nextAccount.name);
                    generalCategory.addPreference(mSignInAnotherPref);

                    // The id is looked up here from the Account object, while sign-in looks it up
                    // from the account name string.
                    String nextGoProUserId = accountHelper.getGoProUserId(nextAccount);
                    SmartyApp.getInstance().setCurrentGoProUser(nextGoProUserId);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Debug builds only: shows the selected backend environment in the title and reapplies it when
     * the user picks another one.
     */
    private void initJakartaEnvironmentPref() {
        if (SmartyApp.getInstance().isDebugBuild()) {
            final ListPreference environmentPref = (ListPreference) findPreference(getString(R.string.prefs_key_jakarta_environment));
            setJakartaEnvironmentTitle(environmentPref);
            // The change listener is called before the new value is stored. It therefore calls
            // setValue itself first, so updateJakartaEnvironment and the title read the new value,
            // not the old one.
            environmentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference environmentPref = (ListPreference) preference;

                    environmentPref.setValue((String) newValue);

                    SmartyPreferenceGateway.updateJakartaEnvironment(SmartyPreferences.this);
                    setJakartaEnvironmentTitle(environmentPref);
                    return true;
                }
            });
        }
    }

    /**
     * Devices without mobile data lose the "OTA over mobile data" toggle. The null checks cover
     * layouts where either entry is missing.
     */
    private void checkMobileData() {
        if (!SmartyApp.getInstance().hasMobileData()){
            Preference mobileData = findPreference(getString(R.string.prefs_key_ota_mobile_enabled));
            Preference ota = findPreference(getString(R.string.prefs_key_ota_cat));

            if ( ota != null && mobileData != null ) {
                ((PreferenceCategory)ota).removePreference(mobileData);
            }
        }
    }

    /**
     * Called when OTA over mobile data is switched on. It shows a one-time data-usage warning,
     * then resumes firmware work: if a catalog fetch is pending it queues the enqueue service, and
     * otherwise it starts the download service only when downloads are already queued.
     */
    private void onMobileDataEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The flag defaults to true, so the warning appears on the first enable and never again
        // once the flag below is written.
        if ( preferences.getBoolean(getString(R.string.prefs_key_ota_wifi_warning_first_time), true)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.ota_wifi_only_data_warning_title)
                    .setMessage(R.string.ota_wifi_only_data_warning)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            // The dialog's show call returns at once, so the flag is stored while the dialog is
            // still open. Dismissing the dialog does not affect it.
            preferences.edit().putBoolean(getString(R.string.prefs_key_ota_wifi_warning_first_time), false).commit();
        }

        // A pending catalog fetch takes priority. The download check in the else branch is skipped
        // completely in that case.
        if(SmartyApp.getInstance().isFwFetchPending()) {
            OtaEnqueueService.sendWakefulWork(this, OtaEnqueueService.class);
        }else {
            // The queued-download query runs on a worker thread, and the wakeful service start
            // happens back on the main thread.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return !OtaGateway.getQueuedFirmwareDownloads(SmartyPreferences.this).isEmpty();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Only start the download service when firmware downloads are queued
                    if (result) {
                        OtaDownloadService.sendWakefulWork(SmartyPreferences.this, OtaDownloadService.class);
                    }
                }
            }.execute();
        }
    }

    /**
     * Undoes onOtaEnabled: it disables the receiver, cancels its alarm and deletes downloaded
     * firmware.
     */
    private void onOtaDisabled() {
        SmartyApp.getInstance().setReceiverEnabled(OtaReceiver.class, false);
        OtaReceiver.clearAlarm(this);
        OtaGateway.deleteFirmware(this);
    }

    /**
     * Enables the OTA receiver, schedules its alarm and sends a broadcast with a custom action, so
     * a firmware refresh can start without waiting for the alarm.
     */
    private void onOtaEnabled() {
        SmartyApp.getInstance().setReceiverEnabled(OtaReceiver.class, true);
        OtaReceiver.setAlarm(this);

        Intent fwRefresh = new Intent("gopro.wtf");
        sendBroadcast(fwRefresh);
    }

    /**
     * Applies the cached wallpaper on a worker thread, then asks for an expedited manual sync that
     * carries a wallpaper_enabled flag.
     */
    private void onPodWallpaperEnabled() {
        new AsyncTask<Context, Void, Void>() {

            Context context;
            @Override
            protected Void doInBackground(Context... params) {
				// Runs first in the background, so the cached image is applied before the sync is
				// requested in onPostExecute.
				mModGateway.setWallpaperFromCache();
                context = params[0];
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // MANUAL and EXPEDITED ask the sync framework to run this sync now, even if
                // automatic sync is off. The custom boolean is handed to the SyncAdapter in its
                // extras.
                Bundle settingsBundle = new Bundle();
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                settingsBundle.putBoolean("wallpaper_enabled", true);
                AccountManagerHelper accountManagerHelper = new AccountManagerHelper(SmartyPreferences.this);
                // getAccountOrCreateDummy lets the sync be requested even when no user is signed
                // in.
                ContentResolver.requestSync(accountManagerHelper.getAccountOrCreateDummy(), SyncAdapter.AUTHORITY, settingsBundle);
            }

        }.execute(this);
    }

    /**
     * Shows the installed versionName as the summary of the version row. The lookup of its own
     * package is not expected to fail, and the exception is only logged.
     */
    private void initVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Preference version = findPreference(getString(R.string.prefs_key_version));
            version.setSummary(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the OTA source summary to the selected entry's label and the catalog URL, fills in a
     * default staging URL, and enables the staging URL field only when the staging source is
     * selected. On debug builds it also hooks up the credentials dialog.
     */
    private void checkOtaSource() {
        String otaSourceKey = getString(R.string.prefs_key_ota_source);
        ListPreference otaSource = (ListPreference) findPreference(otaSourceKey);
        EditTextPreference stagingUrl = (EditTextPreference) findPreference(getString(R.string.prefs_key_ota_staging_url));

        if (stagingUrl == null || otaSource == null) {
            return;
        }

        // Finds the position of the stored value in entryValues, which gives the matching label in
        // entries. For values {prod, staging} and value "staging", displayIndex ends at 1; with no
        // match it ends at the array length.
        CharSequence currentValue = otaSource.getValue();
        int displayIndex = 0;

        for (CharSequence v : otaSource.getEntryValues()) {
            if (TextUtils.equals(currentValue, v)) {
                break;
            }
            ++displayIndex;
        }

        CharSequence[] displayValues = otaSource.getEntries();

        // Guards against no match: with no selected value or an unknown one, displayIndex is out
        // of range and the summary is left alone.
        if (displayIndex < displayValues.length) {
            otaSource.setSummary(
                    "Current: "
                    + displayValues[displayIndex]
                    + "\nUrl: "
                    + SmartyPreferenceGateway.getOtaCatalogUrl(this));
        }

        // EditTextPreference.setText also persists the value. When the listener is registered,
        // this write calls checkOtaSource again, and that second call stops here because the text
        // is no longer empty.
        if (TextUtils.isEmpty(stagingUrl.getText())) {
            stagingUrl.setText(getString(R.string.ota_catalog_url_staging));
        }

        // Reads the stored source string directly, with "" as the default, so the field stays
        // disabled until staging has been explicitly chosen.
        stagingUrl.setEnabled(
                TextUtils.equals(
                        getPreferenceScreen()
                        .getSharedPreferences()
                        .getString(otaSourceKey, ""),
                        getString(R.string.ota_source_staging_value)));

        // The credentials preference is cast and used without a null check, so it must be in the
        // XML whenever the build is a debug build.
        if (SmartyApp.getInstance().isDebugBuild()) {
            CredentialsDialogPreference otaCredentials = (CredentialsDialogPreference) findPreference(getString(R.string.prefs_key_ota_credentials));

            otaCredentials.setListener(new CredentialsDialogPreference.Listener() {

                @Override
                public void onCredentials(String username, String password) {
                    String encoded = "";

                    // Stores "username:password" as Base64 with NO_WRAP, so the result has no
                    // newlines. If either part is empty, an empty string is stored, which clears
                    // any saved credentials.
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        encoded = Base64.encodeToString(
                                String.format(Locale.US, "%s:%s", username, password).getBytes(),
                                Base64.NO_WRAP);
                    }

                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SmartyPreferences.this);
                    // Written through the same default preferences the activity's listener
                    // watches, but this key has no branch there, so the listener ignores it.
                    sharedPrefs.edit().putString(getString(R.string.prefs_key_ota_credentials), encoded).commit();

                    // With new credentials, the OTA on/off state is reapplied so the receiver and
                    // refresh broadcast run with them. Clearing the credentials triggers nothing.
                    if (!TextUtils.isEmpty(encoded)) {
                        checkOtaDownloadPreferenceChange(sharedPrefs);
                    }
                }
            });
       }
    }

    /**
     * Shows the selected analytics environment and its URL, and pushes the endpoint pair to
     * AnalyticsHelper. The label is matched the same way as in checkOtaSource.
     */
    private void checkDseAnalyticsEndpoint() {
        String dseAnalyticsKey = getString(R.string.prefs_key_dse_analytics_endpoint);
        ListPreference dseAnalytics = (ListPreference) findPreference(dseAnalyticsKey);

        if (dseAnalytics == null) {
            return;
        }

        CharSequence currentValue = dseAnalytics.getValue();
        int displayIndex = 0;

        // The loop leaves displayIndex at the length of entryValues when nothing matches, which
        // the check below relies on.
        for (CharSequence v : dseAnalytics.getEntryValues()) {
            if (TextUtils.equals(currentValue, v)) {
                break;
            }
            ++displayIndex;
        }

        CharSequence[] displayValues = dseAnalytics.getEntries();

        // The endpoint is only applied when the stored value matches a known entry. Otherwise the
        // helper keeps whatever endpoint it had before.
        if (displayIndex < displayValues.length) {
            Pair<String, String> endpoint = SmartyPreferenceGateway.getDseAnalyticsEndpoint(this);

            dseAnalytics.setSummary(
                    "Environment: "
                    + displayValues[displayIndex]
                    + "\nUrl: "
                    + endpoint.first);

            // Only the first half of the pair is shown in the summary; both halves go to the
            // helper.
            AnalyticsHelper.setAnalyticsEndpoint(this, endpoint.first, endpoint.second);
        }
    }

    /**
     * Mirrors the stored tester name into the summary and into AnalyticsHelper, each time this is
     * called. A missing preference skips both.
     */
    private void checkDseAnalyticsTesterName() {
        EditTextPreference dseAnalyticsTester = (EditTextPreference) findPreference(getString(R.string.prefs_key_dse_analytics_tester));

        if (dseAnalyticsTester != null) {
            String currentTesterName = SmartyPreferenceGateway.getDseAnalyticsTesterName(this);

            dseAnalyticsTester.setSummary(currentTesterName);

            AnalyticsHelper.setTesterName(this, currentTesterName);
        }
    }

    /**
     * Both the OTA download toggle and new credentials go through here, and OtaPreferenceUtil
     * decides from the stored values whether OTA is on.
     */
    private void checkOtaDownloadPreferenceChange(SharedPreferences sharedPrefs) {
        if (OtaPreferenceUtil.isOtaEnabled(sharedPrefs)) {
            onOtaEnabled();
        } else {
            onOtaDisabled();
        }
    }

    /**
     * Removes the whole test category from the screen on non-debug builds. Debug builds keep it.
     */
    private void checkDebugSection() {
        PreferenceGroup debugSection = (PreferenceGroup) findPreference(getString(R.string.prefs_key_category_test));

        if (!SmartyApp.getInstance().isDebugBuild() && (debugSection != null)) {
            getPreferenceScreen().removePreference(debugSection);
        }
    }

    /**
     * Title becomes "<title>: <label>", where the label sits at the same index in the display
     * array as the current value in the values array. Both arrays must be in the same order.
     */
    private void setJakartaEnvironmentTitle(ListPreference jakartaEnvironment) {
        String[] jakartaEnvironmentValues = getResources().getStringArray(R.array.jakarta_environment_values);
        String environmentValue = jakartaEnvironment.getValue();
        int index;
        // When the loop exits without a break, index equals the array length.
        for (index = 0; index < jakartaEnvironmentValues.length; index++) {
            if (TextUtils.equals(environmentValue, jakartaEnvironmentValues[index])) {
                break;
            }
        }

        String[] jakartaEnvironmentLabels = getResources().getStringArray(R.array.jakarta_environment_display);
        jakartaEnvironment.setTitle(getString(R.string.jakarta_environment_title) + ": " + jakartaEnvironmentLabels[index]);
    }

    /**
     * Kept in a field so the same instance is registered in onResume and unregistered in onPause.
     * SharedPreferences holds listeners only weakly, so the field also keeps it reachable.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each key maps to one handler. Keys with no branch, such as the credentials key, are
            // ignored.
            if (key.equals(getString(R.string.prefs_key_ota_download))) {
                checkOtaDownloadPreferenceChange(sharedPreferences);
            } else if (TextUtils.equals(key, getString(R.string.prefs_key_ota_mobile_enabled))) {
                // Defaults to true when unset. Only switching mobile data on triggers work;
                // switching it off does nothing here.
                if (sharedPreferences.getBoolean(key,true)) {
                    onMobileDataEnabled();
                }
            } else if(TextUtils.equals(key,getString(R.string.prefs_key_ota_source))
                      || TextUtils.equals(key,getString(R.string.prefs_key_ota_staging_url))) {
                checkOtaSource();
            } else if (TextUtils.equals(key, getString(R.string.prefs_key_dse_analytics_endpoint))) {
                checkDseAnalyticsEndpoint();
            } else if (TextUtils.equals(key, getString(R.string.prefs_key_dse_analytics_tester))) {
                checkDseAnalyticsTesterName();
            } else if (TextUtils.equals(key, getString(R.string.prefs_key_wallpeper))) {
                // The analytics event is sent for both states. Only the "On" state also applies
                // the wallpaper and requests the sync.
                String onOff = "Off";
                if(sharedPreferences.getBoolean(key, false)) {
                    onPodWallpaperEnabled();
                    onOff = "On";
                }
                SmartyApp.getTracker().trackEvent("App", "Pod - Wallpaper", onOff, 0L);
            } else if (TextUtils.equals(key, getString(R.string.prefs_key_toggle_push_messaging))) {
                // Defaults to true when unset, so a missing value enables push messaging.
                boolean enable = sharedPreferences.getBoolean(key, true);
                KahunaWrapper.getInstance().enablePushMessaging(enable);
            }
        }
    };

}
