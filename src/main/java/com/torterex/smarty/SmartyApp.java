/*
 * Acts as the process-wide application object. It keeps a static reference to itself and sets up
 * crash reporting, fonts, logging, preferences, analytics back ends, push registration and account
 * cleanup in onCreate. It also exposes typed getters and setters over two preference files:
 * per-user settings and flags live in the default preferences, while the cloud sync time and the
 * vod/pod entries live in a separate "sync" file opened in multi-process mode. Changing the
 * current user resets the sync time, stores the new id, broadcasts the selected account locally
 * and sends an analytics event. An activity-start callback re-checks that the stored user still
 * has an account.
 */
package com.torterex.smarty;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.GPImageUtil;
import com.torterex.common.LoggerManager;
import com.torterex.smarty.common.SmartyLogger;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.analytics.GATracker;
import com.torterex.smarty.domain.analytics.GTMWrapper;
import com.torterex.smarty.domain.analytics.KahunaWrapper;
import com.torterex.smarty.domain.analytics.KeenWrapper;
import com.torterex.smarty.domain.applogic.SmartyPreferenceGateway;
import com.torterex.smarty.domain.cameraanalytics.AnalyticsHelper;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.smarty.domain.pushmessage.IPushMessageHandler;
import com.torterex.smarty.domain.pushmessage.PushMessageNotificationHandler;
import com.torterex.smarty.receiver.SmartyActions;
import com.torterex.smarty.service.GcmIntentService;
import com.torterex.wsdk.domain.camera.TranslateHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class SmartyApp extends Application {

	/**
	 * Lower bound applied by updateDownloadRate; any slower measurement is stored as this value
	 * instead.
	 */
	private static final long MIN_DOWNLOAD_RATE = 100 * 1000; // the minimum download rate we'll store, in bytes per second
	/**
	 * Returned by getDownloadRate when nothing is stored or the stored value is zero or negative.
	 */
	private static final long DEFAULT_DOWNLOAD_RATE = 320 * 1000; // in bytes per second
	
	/**
	 * Assigned in the constructor, so it is null only before the platform creates the application
	 * object; static helpers such as isCallable rely on it being set.
	 */
	private static SmartyApp mInstance;
	
	public static SmartyApp getInstance() {
		return mInstance;
	}
	
	/**
	 * Returns a new GATracker on every call; nothing is cached here.
	 */
	public static GATracker getTracker() {
		return new GATracker();
	}
	
	public static final String TAG = SmartyApp.class.getSimpleName();
	
	public static final boolean IS_BETA = false;
	public static final boolean BUILD_MANUF_RELEASE = false;
	
	public static final boolean ENABLE_CLOUD = false;

	/** The application ID for which the Google Cast Receiver App is set up to operate. */
	private static final String CAST_APPLICATION_ID = "CAST_APPLICATION_ID_PLACEHOLDER";
	
	/**
	 * Kept in the default preferences; an empty string means no user is selected.
	 */
	public static final String KEY_PREFS_CURRENT_USER_ID = "current_gopro_user_id";
	/**
	 * The vod and pod keys below are read and written through the multi-process "sync" file, not
	 * the default preferences.
	 */
	private static final String KEY_PREFS_VOD_CACHE = "vod_cache";
	private static final String KEY_PREFS_VOD_TITLE = "vod_title";
	private static final String KEY_PREFS_VOD_DATE = "vod_date";
	
	private static final String KEY_PREFS_POD_CACHE = "pod_cache_file";
	private static final String KEY_PREFS_POD_SOURCE = "pod_source_file";
	private static final String KEY_PREFS_POD_TITLE = "pod_title";
	private static final String KEY_PREFS_POD_DATE = "pod_date";
	
	/**
	 * Also kept in the multi-process file, where 0 means no sync time has been recorded.
	 */
	public static final String KEY_PREFS_LAST_CLOUDMEDIA_SYNC_TIME = "last_cloudmedia_sync_time";
	
	private static final String KEY_PREFS_FW_CATALOG_PENDING = "fw_catalog_pending";
    public static final String KEY_PREFS_LAST_NETWORK_SSID = "last_network_ssid";
    public static final String KEY_PREFS_LAST_CAMERA_SSID = "last_camera_ssid";
    /**
     * Holds the last clamped rate in bytes per second; each update overwrites it rather than
     * averaging with the old value.
     */
    private static final String KEY_PREFS_AVG_DOWNLOAD_RATE = "average_download_rate";
    private static final String KEY_PREFS_BOOTSTRAP_FINISHED = "bootstrap_finished_1";
	private static final String KEY_PREFS_IGNORE_ATT_WARNING = "att_smart_wifi_warning";
	
	private static final String PREFS_DEFAULT = "smarty_prefs";
	/**
	 * Reads as true when absent, so initAccountManagerHelper removes accounts on a launch with
	 * empty preferences and then stores false.
	 */
	private static final String PREFS_KEY_CLEAR_DATA = "prefs_key_clear_data";
	
	/**
	 * Saved together with the registration id so getRegistrationId can tell whether the id was
	 * stored under the current version code.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	public static final String PROPERTY_REG_ID = "registration_id";

	private static final String FONT_PATH_DEFAULT = "fonts/PFDinTextPro-Regular.ttf";

	public boolean isDebugBuild() {
		return BuildConfig.DEBUG;
	}
	
	/**
	 * Because this starts true, configCrashLog takes the StrictMode and crash-file path even when
	 * BuildConfig.DEBUG is false.
	 */
	public static boolean DEBUG_CRSH_LOG = true;
	public static boolean DEBUG_OTA = false;
    public static boolean DEBUG_WIFI_CONFIG = false;

    public static boolean ENABLE_OTA = true;

    private static Typeface GOPRO_CUSTOM_LIGHT = null;
    private static Typeface GOPRO_CUSTOM = null;
    private static Typeface GOPRO_CUSTOM_BOLD = null;

    /**
     * Created lazily by getVideoCastManager and then shared by every caller.
     */
    private static VideoCastManager mCastManager;
    /**
     * Changed only through setTopActivity; null until then.
     */
    private String mTopActivityName;

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Whenever any activity starts, the stored user is checked against the accounts known
            // to AccountManagerHelper; nothing changes while that account still exists.
            String currentGoProUser = getCurrentGoProUser();
            AccountManagerHelper accountHelper = new AccountManagerHelper(SmartyApp.this);
            Account currentAccount = accountHelper.getAccount(currentGoProUser);
            if (currentAccount == null) {
                // The stored user has no account, so fall back to whatever account the no-argument
                // lookup returns, or clear the user to an empty string when it returns null.
                Account nextAccount = accountHelper.getAccount();
                if (nextAccount == null) {
                    setCurrentGoProUser("");
                } else {
                    setCurrentGoProUser(accountHelper.getGoProUserId(nextAccount));
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * The platform creates the application object before other components, so assigning here makes
     * getInstance usable from then on.
     */
    public SmartyApp() {
		mInstance = this;
	}
	
	/**
	 * True when at least one activity matches with default-category matching; an intent no
	 * activity can handle gives an empty list and false.
	 */
	public static boolean isCallable(Intent intent) {
		List<ResolveInfo> list = SmartyApp.getInstance().getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	public static VideoCastManager getVideoCastManager(Context context) {
        // Initialized once; later calls reuse the same manager.
        if (null == mCastManager) {
            mCastManager = VideoCastManager.initialize(context, "CAST_RECEIVER_APP_ID_PLACEHOLDER", null, null);
            mCastManager.enableFeatures(27);
        }
        // Runs on every call, so the manager holds the context from the most recent caller.
        mCastManager.setContext(context);
        return mCastManager;
    }
	
	public SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
	
	public SharedPreferences getMultiProcessPreferences() {
		// A separate named file opened in multi-process mode, for values read by more than one
		// process.
		return getSharedPreferences("sync", Context.MODE_MULTI_PROCESS);
	}
	
	public Date getLastCloudMediaSyncDate() {
		// An unset time reads as 0, which gives the epoch as the date.
		return new Date(getMultiProcessPreferences().getLong(KEY_PREFS_LAST_CLOUDMEDIA_SYNC_TIME, 0));
	}
	
	public void setLastCloudMediaSyncDate(Date date) {
		// A null date is stored as 0, the same value as an unset time.
		getMultiProcessPreferences().edit().putLong(KEY_PREFS_LAST_CLOUDMEDIA_SYNC_TIME, (null != date) ? date.getTime() : 0).commit();
	}
	
	public boolean isBootstrapFinished() {
		return getDefaultSharedPreferences().getBoolean(KEY_PREFS_BOOTSTRAP_FINISHED, false);
	}

	public void setBootstrapFinished(boolean isFinished) {
		// commit writes synchronously, so the flag is on disk when this returns; the other setters
		// here behave the same way.
		getDefaultSharedPreferences().edit().putBoolean(KEY_PREFS_BOOTSTRAP_FINISHED, isFinished).commit();
	}
	
	public boolean isIgnoreAttSmartWiFiWarning() {
		return getDefaultSharedPreferences().getBoolean(KEY_PREFS_IGNORE_ATT_WARNING, false);
	}
	
	public void setIgnoreAttSmartWiFiWarning(boolean ignoreWarning) {
		getDefaultSharedPreferences().edit().putBoolean(KEY_PREFS_IGNORE_ATT_WARNING, ignoreWarning).commit();
	}
	
	public String getCurrentGoProUser() {
		return getDefaultSharedPreferences().getString(KEY_PREFS_CURRENT_USER_ID, "");
	}
	
	public void setCurrentGoProUser(String userId) {
		// Returning early for an unchanged id means repeated calls, such as those from
		// onActivityStarted, send no broadcast and no analytics event.
		if (TextUtils.equals(userId, getCurrentGoProUser())) {
			return;
		}
		
		// The sync time is reset to the epoch whenever the user changes, and it is written before
		// the new id.
		setLastCloudMediaSyncDate(new Date(0));
		// The id is committed before the broadcast, so receivers that call getCurrentGoProUser see
		// the new value.
		getDefaultSharedPreferences().edit().putString(KEY_PREFS_CURRENT_USER_ID, userId).commit();

		AccountManagerHelper accountManagerHelper = new AccountManagerHelper(this);
		Account goProAccount = accountManagerHelper.getAccount(userId);
		// The account looked up for the id goes into the extra as is; LocalBroadcastManager
		// delivers it only to receivers in this process.
		Intent intent = new Intent(SmartyActions.ACTION_NEW_SELECTED);
		intent.putExtra(SmartyActions.EXTRA_GOPRO_USER_ACCOUNT, goProAccount);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		// Same event name as the one dispatched at the end of onCreate, here carrying the new id.
		AnalyticsDispatcher.getInstance().dispatch("init-user-id-available", Analytics.GTM.UserIdAvailable.getUpdateMap(userId));
	}

	public boolean isFwFetchPending() {
		return getDefaultSharedPreferences().getBoolean(KEY_PREFS_FW_CATALOG_PENDING, false);
	}

	public void setFwFetchPending(boolean isPending) {
		getDefaultSharedPreferences().edit().putBoolean(KEY_PREFS_FW_CATALOG_PENDING, isPending).commit();
	}
	
	public String getLastConnectedCameraSsid() {
        return getDefaultSharedPreferences().getString(KEY_PREFS_LAST_CAMERA_SSID, "");
	}
	
	public void setLastConnectedCameraSsid(String ssid) {
        getDefaultSharedPreferences().edit().putString(KEY_PREFS_LAST_CAMERA_SSID, ssid).commit();
	}
	
	public String getLastConnectedNetworkSsid() {
        return getDefaultSharedPreferences().getString(KEY_PREFS_LAST_NETWORK_SSID, "");
	}
	
	public void setLastConnectedNetworkSsid(String ssid) {
        getDefaultSharedPreferences().edit().putString(KEY_PREFS_LAST_NETWORK_SSID, ssid).commit();
	}
	
	public boolean isWallpaperEnabled() {
		// The preference key and its default both come from resources, so the resource default
		// applies until the option is set.
		return getDefaultSharedPreferences().getBoolean(getString(R.string.prefs_key_wallpeper), 
				getResources().getBoolean(R.bool.prefs_default_wallpaper));
	}
	
	public String getVodTitle() {
		return getMultiProcessPreferences().getString(KEY_PREFS_VOD_TITLE, "");
	}
	
	public void setVodTitle(String title) {
		getMultiProcessPreferences().edit().putString(KEY_PREFS_VOD_TITLE, title).commit();
	}
	
	public String getVodCacheFile() {
		// When nothing is stored, the default name comes from a string resource rather than an
		// empty string; getPodCacheFile works the same way.
		return getMultiProcessPreferences().getString(KEY_PREFS_VOD_CACHE, getString(R.string.experience_vod_cache));
	}
	
	public void setVodCacheFile(String cache) {
		getMultiProcessPreferences().edit().putString(KEY_PREFS_VOD_CACHE, cache).commit();
	}
	
	public String getPodTitle() {
		return getMultiProcessPreferences().getString(KEY_PREFS_POD_TITLE, "");
	}
	
	public void setPodTitle(String title) {
		getMultiProcessPreferences().edit().putString(KEY_PREFS_POD_TITLE, title).commit();
	}
	
	public String getPodCacheFile() {
		return getMultiProcessPreferences().getString(KEY_PREFS_POD_CACHE, getString(R.string.experience_pod_cache));
	}
	
	public void setPodCacheFile(String cache) {
		getMultiProcessPreferences().edit().putString(KEY_PREFS_POD_CACHE, cache).commit();
	}
	
	public String getPodSourceUrl() {
		return getMultiProcessPreferences().getString(KEY_PREFS_POD_SOURCE, "");
	}

	public void setPodSourceUrl(String sourceUrl) {
		getMultiProcessPreferences().edit().putString(KEY_PREFS_POD_SOURCE, sourceUrl).commit();
	}

	public Date getVodDate() {
		return new Date(getMultiProcessPreferences().getLong(KEY_PREFS_VOD_DATE, 0));
	}
	
	public void setVodDate(Date vodDate) {
		// vodDate must be non-null, since getTime is called on it directly.
		getMultiProcessPreferences().edit().putLong(KEY_PREFS_VOD_DATE, vodDate.getTime()).commit();
	}
	
	public Date getPodDate() {
		return new Date(getMultiProcessPreferences().getLong(KEY_PREFS_POD_DATE, 0));
	}
	
	public void setPodDate(Date podDate) {
		// podDate must be non-null, since getTime is called on it directly.
		getMultiProcessPreferences().edit().putLong(KEY_PREFS_POD_DATE, podDate.getTime()).commit();
	}
	
	public boolean hasMobileData() {
		PackageManager pm = getPackageManager();
		// Reports only whether the device has telephony hardware, not whether a data connection is
		// active.
		return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	public long getDownloadRate() {
	    // For example, a missing key, a stored 0 or a negative value all give 320000.
	    long rate = getDefaultSharedPreferences().getLong(KEY_PREFS_AVG_DOWNLOAD_RATE, DEFAULT_DOWNLOAD_RATE);
	    if (rate <= 0) {
	        rate = DEFAULT_DOWNLOAD_RATE;
	    }
	    
	    return rate;
	}
	
	public void updateDownloadRate(long bytesPerSecond) {
	    // For example, a measured 50000 bytes per second is stored as 100000, while 250000 is
	    // stored unchanged.
	    bytesPerSecond = Math.max(bytesPerSecond, MIN_DOWNLOAD_RATE);
	    Log.d(PREFS_DEFAULT, "bytesPerSecond " + bytesPerSecond);
	    getDefaultSharedPreferences().edit().putLong(KEY_PREFS_AVG_DOWNLOAD_RATE, bytesPerSecond).commit();
	}

	public boolean isTopActivity(String className) {
		// TextUtils.equals treats two nulls as equal, so isTopActivity(null) is true until
		// setTopActivity is called with a name.
		return TextUtils.equals(className, mTopActivityName);
	}
	
	public void setTopActivity(String className) {
		mTopActivityName = className;
	}
	
	@Override
	public void onCreate() {
		// Crashlytics is started first, on a background task, so the remaining startup steps do
		// not wait for it.
		super.onCreate();
		initCrashlytics();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(FONT_PATH_DEFAULT)
                .setFontAttrId(R.attr.fontPath)
                .build());

		LoggerManager.setInstance(new SmartyLogger());

		// With readAgain false, defaults from the XML are written only the first time, so values
		// the user has changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.smarty_preferences, false);
		
		SmartyPreferenceGateway.updateJakartaEnvironment(this);

		// A new random id for each process start, returned by getSessionID.
		sessionID = UUID.randomUUID().toString();

		// Each analytics wrapper is initialized before it is registered with the dispatcher, and
		// all three are registered before the init event at the end of onCreate.
		GTMWrapper.getInstance().init();
		AnalyticsDispatcher.getInstance().register(GTMWrapper.getInstance());

		KeenWrapper.getInstance().init(this);
		AnalyticsDispatcher.getInstance().register(KeenWrapper.getInstance());

		initKahunaWrapper();
		// An empty id means either none was stored or it was stored under a different version
		// code, so registration is requested again.
		if (getRegistrationId().isEmpty()) {
			startService(GcmIntentService.newRegisterRequest(this));
		}

		initAnalyticsHelper();

        // Runs before the lifecycle callbacks are registered, so onActivityStarted only sees
        // accounts after any clearing.
        initAccountManagerHelper();

		configCrashLog();

		registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

		// Send "App init" event with set user id.
		AnalyticsDispatcher.getInstance().dispatch("init-user-id-available", Analytics.GTM.UserIdAvailable.getUpdateMap(getCurrentGoProUser()));
		
		TranslateHelper.init(this);
	}

	private void initAccountManagerHelper() {
		SharedPreferences prefs = getDefaultSharedPreferences();
		// Every account is removed once when the flag is absent or true; the flag is then cleared
		// with apply, which writes in the background.
		if (prefs.getBoolean(PREFS_KEY_CLEAR_DATA, true)) {
			AccountManagerHelper accountManagerHelper = new AccountManagerHelper(this);
			accountManagerHelper.removeAllAccounts();
			prefs.edit().putBoolean(PREFS_KEY_CLEAR_DATA, false).apply();
		}
	}

	private void configCrashLog() {
		// With DEBUG_CRSH_LOG starting true, this branch is taken unless that flag is changed; the
		// else branch reports crashes through analytics instead.
		if (BuildConfig.DEBUG || DEBUG_CRSH_LOG) {
			// StrictMode only logs violations here; penaltyLog does not stop the app.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
									.detectLeakedSqlLiteObjects()
									.detectLeakedClosableObjects()
									.penaltyLog()
									.build());

			// The field initializer below runs when the handler object is created, before it is
			// installed, so it captures the previous default handler; every crash is passed on to
			// that handler after the file is written.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				// Default exception handler
				Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					File cacheDir = getExternalCacheDir();
					// When external storage is unavailable the cache dir is null, and only the
					// previous handler runs.
					if (cacheDir != null) {
						writeExceptionToFile(e, cacheDir.getPath() + LOG_CRASH);
					}
					defaultHandler.uncaughtException(thread, e);
				}
			});

		} else {
			// ExceptionReporter sends the crash to the chosen tracker and then calls the handler
			// that was installed before it.
			Thread.UncaughtExceptionHandler analyticsHandler = new ExceptionReporter(
					getActualTracker(), // Currently used Tracker.
					Thread.getDefaultUncaughtExceptionHandler(), 	// Current default uncaught exception handler.
					this);											// Context of this application.
			Thread.setDefaultUncaughtExceptionHandler(analyticsHandler);
		}
	}

	/**
	 * Release and debug analytics data are kept apart by the debug-or-beta flag; the endpoint and
	 * tester name are read through SmartyPreferenceGateway.
	 */
	private void initAnalyticsHelper() {
		// The AnalyticsHelper separates release and debug data based on whether the app
		// is running in "debug" mode (specified by BuildConfig flag) or is "beta".
		AnalyticsHelper.setDebugBuildMode(this, BuildConfig.DEBUG || SmartyApp.IS_BETA);

		// The pair's first and second values are passed as the two endpoint arguments, in that
		// order.
		Pair<String, String> defaultEndPoint = SmartyPreferenceGateway.getDseAnalyticsEndpoint(this);
		AnalyticsHelper.setAnalyticsEndpoint(this,
				defaultEndPoint.first,
				defaultEndPoint.second);
		AnalyticsHelper.setTesterName(this, SmartyPreferenceGateway.getDseAnalyticsTesterName(this));
	}

	private void initKahunaWrapper() {
		KahunaWrapper kahunaWrapper = KahunaWrapper.getInstance();
		kahunaWrapper.init(this);
		AnalyticsDispatcher.getInstance().register(kahunaWrapper);

		// One handler is created here and reused for every push that KahunaWrapper forwards.
		final IPushMessageHandler pushMessageHandler = new PushMessageNotificationHandler(this);
		kahunaWrapper.setPushNotificationCallbacks(new KahunaWrapper.PushNotificationCallbacks() {

			@Override
			public void onPushNotificationReceived(Bundle bundle) {
				pushMessageHandler.handlePushMessageResults(bundle);
			}

		});
	}

	private void initCrashlytics() {
		// A local AsyncTask subclass, so Crashlytics.start runs off the main thread and onCreate
		// returns without waiting for it.
		class CrashlyticsTask extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... voids) {
				Crashlytics.start(SmartyApp.this);
				return null;
			}
		}
		new CrashlyticsTask().execute();
	}

	/**
	 * Enable or Disable the specified receiver part in your app's manifest.
	 * 
	 * @param receiverClass
	 *            The receiver to set it's enabled setting.
	 * @param isEnabled
	 *            Whether the receiver should be enabled.
	 */
	public void setReceiverEnabled(Class<?> receiverClass, boolean isEnabled) {
		ComponentName component = new ComponentName(this, receiverClass);
		PackageManager packageManager = getPackageManager();
		// DONT_KILL_APP changes the component state without stopping the running process.
		packageManager.setComponentEnabledSetting(component, 
				(isEnabled)
					? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
	
	/**
     * Gets the stored registration ID for the application, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID or the app version changed.
     */
    public String getRegistrationId() {
        SharedPreferences prefs = getDefaultSharedPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        // A missing version reads as Integer.MIN_VALUE and never matches. The stale id stays
        // stored but is reported as empty.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }
    
    public void setRegistrationId(String regId) {
    	SharedPreferences prefs = getDefaultSharedPreferences();
        // The id and the current version code are stored in one commit; getRegistrationId compares
        // against that stored version.
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public int getAppVersion() {
        try {
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	// The checked lookup failure for the app's own package is rethrown as an unchecked
        	// exception.
        	throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Set once in onCreate; null before that runs.
     */
    private String sessionID;

	public String getSessionID() {
		return sessionID;
	}
	
	public String getDevideID() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	private Tracker getActualTracker() {

		// Debug builds use the debug tracking id resource and other builds the release one; a new
		// tracker is created on every call.
		int trackerId = getInstance().isDebugBuild() ? R.string.ga_debug_trackingId : R.string.ga_trackingId;
		String actualId = getInstance().getString(trackerId);
		return GoogleAnalytics.getInstance(getInstance()).newTracker(actualId);
	}

	/**
	 * Appended to the external cache path, so every crash goes into the same file.
	 */
	private static final String LOG_CRASH = "/crash_log.txt";

	private void writeExceptionToFile(Throwable ex, String logFile) {
		File logFileObj = new File(logFile);
		PrintStream printStream = null;
		try {
			// The stream is opened in append mode, so earlier crash entries stay in the file.
			printStream = new PrintStream(new FileOutputStream(logFileObj, true));

			printStream.println();
			printStream.append("===================================");
			printStream.println();
			printStream.append(SimpleDateFormat.getDateTimeInstance().format(new Date()));
			printStream.println();

			printStream.println("-----------------------------------------------------------");
			String log = "Memory Limit: " + GPImageUtil.getVMHeapSizeLimitKbs() + " Kbs";
			printStream.println(log);
			Log.e("Memory", log);

			// The total is the sum of the Java and native allocated sizes; for example, 2000 and
			// 3000 Kbs give 5000.
			log = "Memory Allocated: " + GPImageUtil.getAllocatedMemoryKbs()
					+ " Kbs, Native Allocated: " + GPImageUtil.getNativeAllocatedKbs()
					+ " Kbs, Total: " + (GPImageUtil.getAllocatedMemoryKbs() + GPImageUtil.getNativeAllocatedKbs());
			printStream.println(log);
			Log.e("Memory", log);

			log = "Current Heap Size: " + GPImageUtil.getVMHeapSizeKbs()
					+ " Kbs, Native Size: " + GPImageUtil.getNativeSizeKbs() + " Kbs";
			printStream.println(log);
			Log.e("Memory", log);
			printStream.println("-----------------------------------------------------------");

			// The stack trace goes between the memory block and the closing separator; the memory
			// lines are also written to logcat under the Memory tag.
			ex.printStackTrace(printStream);
			printStream.append("===================================");
			printStream.println();

		} catch (FileNotFoundException e1) {
			// The log file can't be opened; nothing is written.
		} finally {
			// Closing in finally releases the file even when a write throws an unchecked
			// exception.
			if (printStream != null) {
				printStream.close();
			}
		}
	}
}
