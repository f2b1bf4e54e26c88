/*
 * Represents one networked camera: it holds the camera's status fields, its settings model and a
 * store of raw status values, and it sends commands and HTTP requests to the camera. The camera
 * speaks one of three protocols (Unknown, Legacy or Hawaii). setProtocol swaps in a matching
 * state-fetcher and command-sender pair, and the remote... methods and the polling loop work
 * through those two objects. init runs detection and the fetcher's init on a background thread,
 * and reports through a Handler message. startPolling then runs UpdateCameraState on a single
 * scheduled thread, and each run calls fetchState and reschedules itself. Status values flow into
 * updateSettings and the setters, which refresh the setting options, re-evaluate the low-battery
 * and low-wifi state machines that send local broadcasts, and notify observers.
 */
package com.torterex.wsdk.domain.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.response.StatusResponse;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels;
import com.torterex.wsdk.domain.camera.setting.ISettingObserver;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.contract.IAnalyticsTracker;
import com.torterex.wsdk.domain.contract.IModelObserver;
import com.torterex.wsdk.domain.contract.SafeStateObservable;
import com.torterex.wsdk.domain.streaming.StreamingConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class GoProCamera extends SafeStateObservable<IModelObserver<CameraFields>> {
    /**
     * Connect and read timeout in milliseconds for mClient. newInstance applies it, and
     * sendCommandWithTimeout puts it back after each longer operation.
     */
    static final int SOCKET_OPERATION_TIMEOUT = 2000;
    /**
     * Longer timeout in milliseconds, applied through sendCommandWithTimeout to the three delete
     * commands only.
     */
    private static final int DELETE_OP_TIMEOUT = 5000;
    public static final String TAG = GoProCamera.class.getSimpleName();
    /**
     * Compared with mToken in hasDefaultWifiPassword, and with the new password in
     * remoteSetWifiConfig to set mHasDefaultWifiPassword.
     */
    private static final String DEFAULT_PASSWORD = "goprohero";
    /**
     * Because this is false, the constructor leaves the protocol Unknown, so the first init or
     * poll must detect it over the network.
     */
    private static final boolean DEBUG_FORCE_HAWAII = false;
    /** The camera's IP address, read once from the system property com.torterex.camera.address. */
    public static final String CAMERA_ADDRESS = System.getProperty("com.torterex.camera.address", "10.5.5.9");
    private static final String URL_TEST_FOR_HAWAII = "http://" + CAMERA_ADDRESS + ":8080/gp/gpControl";
    /**
     * Starting value of mNextPollMs, the delay UpdateCameraState waits before scheduling the next
     * poll.
     */
    private static final int DEFAULT_NEXT_POLL_MS = 500;
    /**
     * decipherProtocol makes at most this many attempts. After an attempt that returns no info it
     * sleeps the backoff times the attempt number, so 100, 200 and then 300 ms.
     */
    private static final int BACPAC_CV_MAX_RETRY = 3;
    private static final int BACPAC_CV_RETRY_BACKOFF = 100;
    /**
     * Random for each instance and never changed, so hashCode and equals make two distinct camera
     * objects unequal.
     */
    private final String mGuid = UUID.randomUUID().toString();
    private String mWifiMacAddress;
    private String mWiFiFwVersion;
    private String mBacPacSSID;
    /**
     * Host used by sendToBoss. It starts at CAMERA_ADDRESS and only setIpAddress changes it.
     */
    private String mIpAddress = CAMERA_ADDRESS;
    private String mToken;

    /**
     * init sets this to 12 for the Hawaii protocol, and setModel can also set it.
     * isShouldArchiveCamera needs it above zero.
     */
    private volatile int mModel;

    private int mPort = 80;
    private int mUdpStreamingPort = 8554;

    /**
     * setCameraCapabilities replaces the whole set. The is...Supported getters and remoteTagMoment
     * only test membership.
     */
    EnumSet<CameraCapability> mCameraCapabilities = EnumSet.noneOf(CameraCapability.class);
    private boolean mShouldArchiveCamera = true;

    /**
     * The status fields below are volatile so that a single write on one thread, such as the poll
     * thread, is seen by readers on other threads.
     */
    private volatile boolean mCameraBusy;
    private volatile long mPhotosOnCard;
    private volatile long mPhotosAvailable;
    private volatile long mVideoOnCard;
    private volatile long mVideoAvailable;
    
    private volatile int mVersion;
    private volatile boolean mIsSdError = false;
    private volatile boolean mIsSdMissing = false;
    private volatile boolean mIsSdFull = false;
    private volatile boolean mIsSdBusy = false;

    private volatile boolean mIsProtuneDefaultVideo = false;
    private volatile boolean mIsProtuneDefaultPhoto = false;
    private volatile boolean mIsProtuneDefaultMultishot = false;

    private volatile boolean mHasDefaultWifiPassword = false;
    private volatile boolean mLocateOn = false;
    private volatile boolean mIsInOtaMode = false;
    private volatile boolean mIsLoopingOn = false;
    private volatile boolean mCameraOn = false;
    private volatile boolean mCameraAttached = false;
    private volatile boolean mCameraReady = false;
    private volatile boolean mBOSSReady = false;
    private volatile boolean mPreviewSupported = true;
    private volatile boolean mShutterOn;

    private volatile int mBacPacBatteryLevel = 0;
    private volatile int mCameraBatteryLevel = -1;
    private volatile int mWifiLevel = 0;
    private volatile int mNextPollMs = DEFAULT_NEXT_POLL_MS;
    private volatile CameraModes mMode = CameraModes.Unknown;
    private volatile String mName;
    private volatile String mCameraVersion = "";
    private volatile String mModelString = "";
    private volatile String mCameraSerialNumber = "";
    private volatile long mPlaybackPosition = 0;
    private volatile long mMultiShotCountdown = 0;
    

    private long mPreviewStreamBufferingThresholdUs = StreamingConstants.PERIOD_30_FPS_DEFAULT_GOP_US;
    
    private GPVersion mCameraVersionGP;

    /**
     * Flat store of status values, keyed by setting id or status name. updateSettings and
     * setBooleanSetting write it. getBooleanSetting, getIntSetting and getLongSetting read it, and
     * filters read it in updateBlackLists. setSettings clears it, so on the next update every key
     * counts as changed.
     */
    private Map<String, Number> mExtendedSettings = new ConcurrentHashMap<String, Number>();

    /**
     * Each Low/Okay pair forms a two-state machine. The m...State field points at the current
     * state, and calling update() on it may switch to the other state and broadcast that state's
     * action.
     */
    private final CameraLowThresholdState mLowBatteryState = new LowBatteryState();
    private final CameraLowThresholdState mOkayBatteryState = new OkayBatteryState();
    private CameraLowThresholdState mBatteryState = mOkayBatteryState;

    private final CameraLowThresholdState mSecondaryLowBatteryState = new SecondaryLowBatteryState();
    private final CameraLowThresholdState mSecondaryOkayBatteryState = new SecondaryOkayBatteryState();
    private CameraLowThresholdState mSecondaryBatteryState = mSecondaryOkayBatteryState;

    private final CameraLowThresholdState mLowWifiState = new LowWifiState();
    private final CameraLowThresholdState mOkayWifiState = new OkayWifiState();
    private CameraLowThresholdState mWifiState = mOkayWifiState;

    private ScheduledExecutorService mPollExecutor;

    /**
     * GUIDs handed out by startPolling. The poll executor exists only while this set is non-empty.
     */
    private Set<String> mTimers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * The Unknown protocol's defaults. setProtocol replaces both objects, and most remote... calls
     * go through mCommandSender.
     */
    private ICameraStateFetcher mStateFetcher = new DefaultCameraStateFetcher(this);
    private ICameraCommandSender mCommandSender = new DefaultCameraCommandSender();

    /**
     * One Runnable reused for every poll; each run schedules the next one itself.
     */
    private final UpdateCameraState mUpdateCamera = new UpdateCameraState();
    /**
     * The constructor always overwrites this initial value.
     */
    private volatile ProtocolVersion mProtocalVersion = ProtocolVersion.Hawaii;

    /**
     * setFilters sets both fields. mUnmodifiableFilters keeps its last value when null is passed.
     */
    private ArrayList<SettingBlackList> mFilters;
    private List<SettingBlackList> mUnmodifiableFilters = new ArrayList<SettingBlackList>();
    /**
     * LinkedHashMap keeps sections in insertion order. The map is also the lock for setSettings
     * and for registering setting observers. Callers only ever get mUnmodifiableSettings, a
     * read-only view of it.
     */
    private final Map<SettingSection, ArrayList<GoProSetting>> mSettings = new LinkedHashMap<SettingSection, ArrayList<GoProSetting>>();
    private Map<SettingSection, ArrayList<GoProSetting>> mUnmodifiableSettings = new HashMap<SettingSection, ArrayList<GoProSetting>>();
    /**
     * The same settings without sections. findSettingHelper scans it linearly by key.
     */
    private Collection<GoProSetting> mSettingFlatList = new ArrayList<GoProSetting>();
    /**
     * Id-to-URL tables. getCommandUrl and getSettingUrl return the id itself when it has no entry,
     * but several remote... methods read mCommandUrlsById directly and get null instead.
     */
    private final ConcurrentHashMap<String, String> mCommandUrlsById = new ConcurrentHashMap<String, String>();
    private final ConcurrentHashMap<String, String> mOverrideSettingUrlsById = new ConcurrentHashMap<String, String>();
    /**
     * Service descriptions by id; setServices replaces them and getCameraServiceUrl reads them.
     */
    private final ConcurrentHashMap<String, GsonSettingModels.CameraService> mCameraServices = new ConcurrentHashMap<String, GsonSettingModels.CameraService>();

    /**
     * setCameraModes and getCameraModes lock on this set's own monitor.
     */
    private final EnumSet<CameraModes> mModes = EnumSet.noneOf(CameraModes.class);
    private volatile boolean mIsInitialized = false;
    private int mAnalyticsReady = 0;
    private volatile int mHiLightCount;

    /**
     * Shared HTTP client for port 80, pooled to a single connection, used by sendGETHttpResponse
     * and retimed by sendCommandWithTimeout.
     */
    private final DefaultHttpClient mClient = newInstance(80);
    private final CameraWifiManager mWifiManager;
    private final CameraBatteryHelper mCameraBatteryHelper = new CameraBatteryHelper(this);

    private Context mContext;

    private final LegacyCameraCommandSender mLegacyCommandSender;

    private IAnalyticsTracker mTracker;

    
    /**
     * The legacy sender is built here, separate from mCommandSender, because decipherProtocol
     * needs it before any protocol is chosen.
     */
    GoProCamera(Context context, ProtocolVersion protocolVersion, IAnalyticsTracker tracker) {
    	super();
        mWifiManager = new CameraWifiManager(context);
        this.mContext = context;
        this.mTracker = tracker;
        this.mLegacyCommandSender = new LegacyCameraCommandSender(this);
        if (DEBUG_FORCE_HAWAII) {
            mProtocalVersion = ProtocolVersion.Hawaii;
        } else {
            mProtocalVersion = ProtocolVersion.Unknown;
        }
    }

    /**
     * For Hawaii and Legacy this installs the matching fetcher and sender first. For Unknown it
     * leaves the choice to doInit, which detects the protocol on its worker thread. The result
     * arrives later as messageSuccess or messageFail on uiCallback.
     */
    public void init(final int messageSuccess, final int messageFail, final Handler uiCallback) {
        switch (mProtocalVersion) {
            case Hawaii:
                // Hawaii fixes the model number here, because the detection path that would
                // otherwise learn it is skipped.
                mModel = 12;
                setProtocol(ProtocolVersion.Hawaii);
                doInit(messageSuccess, messageFail, uiCallback);
                break;

            case Legacy:
                setProtocol(ProtocolVersion.Legacy);
                doInit(messageSuccess, messageFail, uiCallback);
                break;

            case Unknown:
            default:
                doInit(messageSuccess, messageFail, uiCallback);
        }
    }

    @Override
    public void registerObserver(final IModelObserver<CameraFields> observer) {
        try {
            super.registerObserver(observer);
        } catch (IllegalStateException e) {
        }

        // on initial registration, send the observer the full update
        checkForExecutorCreation();
        // On first registration the observer gets every field group at once, so it can build its
        // whole view without waiting for a poll.
        final EnumSet<CameraFields> fields = EnumSet.of(CameraFields.CameraName, CameraFields.BatteryLevels,
                CameraFields.Mode, CameraFields.General, CameraFields.GeneralExtended, CameraFields.BacPac,
                CameraFields.CameraVersion, CameraFields.SecondaryCamera, CameraFields.CameraSettings);
        // CameraReady is included only when the camera is ready, so the observer is not told about
        // a readiness it does not yet have.
        if (isCameraReady()) {
            fields.add(CameraFields.CameraReady);
        }

        // The callback runs on the poll thread, not the caller's thread. This is why the executor
        // is created above even when polling has not started.
        this.mPollExecutor.submit(new Runnable() {
            @Override
            public void run() {
                observer.onDataChanged(fields);
            }
        });
    }

    @Override
    public void unregisterObserver(IModelObserver<CameraFields> observer) {
        try {
            super.unregisterObserver(observer);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Reference-counted start. Each caller gets its own GUID and must pass it back to stopPolling.
     * Only the first active GUID schedules the first poll, which runs at once; later callers share
     * the same loop.
     */
    public String startPolling() {
        final String timerGuid = UUID.randomUUID().toString();
        Log.d(TAG, "start polling guid, " + timerGuid);
        checkForExecutorCreation();

        mTimers.add(timerGuid);
        if (mTimers.size() == 1) {
            mPollExecutor.schedule(mUpdateCamera, 0, TimeUnit.MILLISECONDS);
        }
        return timerGuid;
    }

    /**
     * Creates the single thread named gp_status_poll on demand. It is created again after
     * stopPolling sets the field to null.
     */
    private void checkForExecutorCreation() {
        if (this.mPollExecutor == null) {
            this.mPollExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "gp_status_poll");
                }
            });
        }
    }

    /**
     * Unknown or empty GUIDs change nothing. Removing the last GUID ends the loop: shutdownNow
     * interrupts a running poll, so it skips rescheduling, and the null field makes the next start
     * build a fresh executor.
     */
    public void stopPolling(String timerGuid) {
        Log.i(TAG, "stop polling guid, " + timerGuid);
        if (!TextUtils.isEmpty(timerGuid)) {
            mTimers.remove(timerGuid);
            if (mTimers.isEmpty()) {
                if (mPollExecutor != null) {
                    Log.i(TAG, "shutdown polling");
                    mPollExecutor.shutdownNow();
                    mPollExecutor = null;
                }
            }
        }
    }

    /*
     * ------------------------------------------
     * Internal Methods
     * ------------------------------------------
     */

    void shutdown() {
        // Shuts down mClient's connection manager, closing its pooled connection.
        if (mClient.getConnectionManager() != null) {
            mClient.getConnectionManager().shutdown();
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Read-only view; setSettings replaces both its contents and the view object.
     */
    public Map<SettingSection, ArrayList<GoProSetting>> getSettings() {
        return mUnmodifiableSettings;
    }

    /**
     * The id goes through the setting-URL overrides first. The lookup then matches a setting key,
     * for example an override mapping an id to a URL string that is used as the key.
     */
    public GoProSetting findSetting(String settingId) {
        String settingName = getSettingUrl(settingId);
        return findSettingHelper(settingName);
    }

    /**
     * Matches by key, not by identity, and returns the first section that holds it, or null if
     * none does.
     */
    public SettingSection findSettingSection(GoProSetting setting) {
        for (SettingSection section : mUnmodifiableSettings.keySet()) {
            List<GoProSetting> settings = mUnmodifiableSettings.get(section);
            for (GoProSetting goProSetting : settings) {
                if (TextUtils.equals(goProSetting.getKey(), setting.getKey())) {
                    return section;
                }
            }
        }
        return null;
    }

    /**
     * Unlike findSetting, commands are looked up by their raw id, with no URL override.
     */
    public GoProSetting findCommand(String commandId) {
        return findSettingHelper(commandId);
    }

    /**
     * Returns null when the id has no service.
     */
    public String getCameraServiceUrl(String id) {
        GsonSettingModels.CameraService service = mCameraServices.get(id);
        return service != null ? service.url : null;
    }

    /**
     * Merges into the existing table; entries not in m are kept.
     */
    void setCommandMap(HashMap<String, String> m) {
        mCommandUrlsById.putAll(m);
    }

    /**
     * For example, an id with no entry such as "X" comes back as "X".
     */
    public String getCommandUrl(String id) {
        return mCommandUrlsById.containsKey(id) ? mCommandUrlsById.get(id)
                : id;
    }

    void setSettingMap(HashMap<String, String> m) {
        mOverrideSettingUrlsById.putAll(m);
    }

    String getSettingUrl(String id) {
        return mOverrideSettingUrlsById.containsKey(id) ? mOverrideSettingUrlsById
                .get(id) : id;
    }

    void setCameraModes(EnumSet<CameraModes> modes) {
        synchronized (mModes) {
            mModes.clear();
            mModes.addAll(modes);
        }
    }

    private GoProSetting findSettingHelper(String name) {
        for (GoProSetting setting : mSettingFlatList) {
            if (TextUtils.equals(setting.getKey(), name)) {
                return setting;
            }
        }

        return null;
    }

    /**
     * The swap happens under the mSettings lock, so registerSettingObserver never walks a
     * half-filled map. flatList is wrapped, not copied. Clearing mExtendedSettings afterwards
     * makes every value in the next update count as new, which pushes it into the new setting
     * objects.
     */
    void setSettings(Map<SettingSection, ArrayList<GoProSetting>> settings,
                     Collection<GoProSetting> flatList) {
        synchronized (mSettings) {
            Log.d(TAG, "setSettings");
            mSettings.clear();
            if (settings != null) {
                mSettings.putAll(settings);
            }
            mUnmodifiableSettings = Collections.unmodifiableMap(mSettings);
            mSettingFlatList = Collections.unmodifiableCollection(flatList);
        }
        mExtendedSettings.clear();
    }

    /**
     * Replaces all services; a null map would throw from putAll after the clear.
     */
    void setServices(Map<String, GsonSettingModels.CameraService> services) {
        mCameraServices.clear();
        mCameraServices.putAll(services);
    }

    /**
     * Returns an empty string when no setting matches the key.
     */
    String getSettingSelectedText(String key) {
        GoProSetting setting = findSetting(key);

        return setting == null ? "" : setting.getSelectedName();
    }

    /**
     * Returns 0 when no setting matches the key.
     */
    int getSettingSelectedValue(String key) {
        GoProSetting setting = findSetting(key);

        return setting == null ? 0 : setting.getSelectedValue();
    }

    /**
     * Switching always starts from a clean state: the status fields are reset, the old fetcher is
     * destroyed and the settings are emptied. Only then is the new fetcher/sender pair built, so
     * no state from the old protocol survives.
     */
    void setProtocol(ProtocolVersion protocolVersion) {
        Log.d(TAG, "switching protocol..." + protocolVersion.toString());

        // reset runs before destroy because reset also calls reset on the current, still old,
        // fetcher.
        reset();

        if (mStateFetcher != null) {
            mStateFetcher.destroy();
        }

        setSettings(new HashMap<SettingSection, ArrayList<GoProSetting>>(), new ArrayList<GoProSetting>());
        mProtocalVersion = protocolVersion;
        
        switch (mProtocalVersion) {
            case Hawaii:
                mStateFetcher = new HawaiiStateFetcher(this, mTracker, mContext);
                // The Hawaii sender is built with the phone's current wifi MAC address, read at
                // the moment of the switch.
                mCommandSender = new HawaiiCommandSender(this, mWifiManager.getCurrentMacAddress());
                break;

            case Legacy:
                mStateFetcher = new LegacyCameraStateFetcher(mContext, this, mTracker);
                mCommandSender = new LegacyCameraCommandSender(this);
                break;

            case Unknown:
            default:
               mStateFetcher = new DefaultCameraStateFetcher(this);
               mCommandSender = new DefaultCameraCommandSender();
        }

    }

    /**
     * All network work runs on a new camera_init thread. The caller's Handler gets exactly one of
     * the two messages from this code, with the camera as the message object.
     */
    private void doInit(final int messageSuccess, final int messageFail, final Handler uiCallback) {
        Runnable initTaskRunnable = new Runnable() {
            private Handler sendTimeoutHandler = new TimeoutHandler(uiCallback);
            @Override
            public void run() {
                // Detection may pick Legacy or Hawaii. If it finds nothing, init fails at once
                // without calling a fetcher.
                if (mProtocalVersion == ProtocolVersion.Unknown) {
                    // if we're not sure about protocol, we assume its not a camera
                    final ProtocolVersion protocol = decipherProtocol();
                    Log.d(TAG, "init protocol was unknown, setting to: " + protocol.toString());
                    setProtocol(protocol);
                    if (protocol == ProtocolVersion.Unknown) {
                        uiCallback.sendMessage(uiCallback.obtainMessage(messageFail, GoProCamera.this));
                        return;
                    }
                }

                // Overrides are cleared before fetcher init, so only overrides set during this
                // init apply.
                mOverrideSettingUrlsById.clear();

                // A fail message is scheduled on a separate handler, 10 seconds out, in case the
                // fetcher's init blocks. It is withdrawn as soon as init returns.
                sendTimeoutHandler.sendEmptyMessageDelayed(messageFail, 10000);
                final boolean didInit = mStateFetcher.init();
                sendTimeoutHandler.removeMessages(messageFail);

                // Polling reads this flag, so a failed init leaves every poll logging instead of
                // fetching.
                mIsInitialized = didInit;
                Log.d(TAG, "camera init: " + didInit);
                uiCallback.sendMessage(uiCallback.obtainMessage(didInit ? messageSuccess : messageFail, GoProCamera.this));
                // Settings observers are notified even when init fails, because setProtocol may
                // already have emptied the settings.
                notifyObservers(EnumSet.of(CameraFields.CameraSettings));
            }

        };
        Thread t = new Thread(initTaskRunnable, "camera_init");
        t.start();
    }

    /**
     * Asks for the back-pack info through the legacy sender to tell the protocols apart. A model
     * of 10 or more means Hawaii, and a lower model means Legacy. A timeout on the last attempt is
     * taken as Hawaii. No info after every attempt means Unknown.
     */
    private ProtocolVersion decipherProtocol() {

        BackPack backPack = null;
        int numberOfRetries = 0;

        try {

            // Trace with three empty replies: attempts 1, 2 and 3 sleep 100, 200 and 300 ms. The
            // fourth check fails, backPack stays null, and Unknown is returned.
            while (numberOfRetries++ < BACPAC_CV_MAX_RETRY) {
                try {
                    if ((backPack = mLegacyCommandSender.getBackPackInfo()) == null) {
                        Thread.sleep(BACPAC_CV_RETRY_BACKOFF * numberOfRetries);
                        continue;
                    }
                    Log.d(TAG, "model number bacpac/cv: " + backPack.getModel());

                } catch (SocketTimeoutException | ConnectTimeoutException e) {
                    // Timeouts on attempts 1 and 2 retry at once without the backoff sleep. A
                    // timeout on attempt 3 escapes to the outer catch.
                    if ( numberOfRetries < BACPAC_CV_MAX_RETRY) {
                        continue;
                    }
                    else {
                        throw e;
                    }
                } catch (InterruptedException e) {
                    // An interrupted backoff sleep just moves on to the next attempt.
                    continue;
                }
                // Reached only after a successful reply, which ends the loop with backPack set.
                break;
            }

        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            // on timeout, assume Hawaii protocol
            Log.d(TAG, "bacpac cv response: " + e.toString());
            return ProtocolVersion.Hawaii;
        }


        if (backPack == null) {
            return ProtocolVersion.Unknown;
        }

        return backPack.getModel() >= 10 ? ProtocolVersion.Hawaii : ProtocolVersion.Legacy;

    }

    /**
     * Fetcher init runs only when wifi is connected and the protocol is known; otherwise this
     * returns false, which the poll loop stores as not initialized.
     */
    boolean swapProtocol(ProtocolVersion protocolVersion) {
        Log.d(TAG, "swap protocol");
        setProtocol(protocolVersion);
        return mWifiManager.isConnected() && protocolVersion != ProtocolVersion.Unknown ? mStateFetcher.init() : false;

    }

    /**
     * getFilters returns a read-only view, while updateBlackLists iterates mFilters directly.
     */
    void setFilters(ArrayList<SettingBlackList> filters) {
        mFilters = filters;

        if (filters != null) {
            mUnmodifiableFilters = Collections.unmodifiableList(filters);
        }
    }

    List<SettingBlackList> getFilters() {
        return mUnmodifiableFilters;
    }

    /**
     * The lock covers only the creation of the view; the view itself reads mModes live.
     */
    public Set<CameraModes> getCameraModes() {
        synchronized (mModes) {
            return Collections.unmodifiableSet(this.mModes);
        }
    }

    /*
     * setSettings() resets the list, so please register the observer after Settings are available.
     */
    public void registerSettingObserver(ISettingObserver observer, Handler observerHandler) {
        if (observer != null) {
            // Each setting gets a wrapper that reposts every callback to observerHandler. Only
            // settings present at call time are covered.
            ISettingObserver proxy = new RunObserverOnHandler(observer, observerHandler);
            synchronized (mSettings) {
                for (ArrayList<GoProSetting> group : mSettings.values()) {
                    for (GoProSetting setting : group) {
                        setting.registerObserver(proxy);
                    }
                }
            }
        }
    }

    public void unregisterSettingObserver(ISettingObserver observer) {
        if (observer != null) {
            // The wrapper built here has no handler, yet it still matches the registered one,
            // because RunObserverOnHandler equality ignores the handler.
            ISettingObserver proxy = new RunObserverOnHandler(observer, null);
            synchronized (mSettings) {
                for (ArrayList<GoProSetting> group : mSettings.values()) {
                    for (GoProSetting setting : group) {
                        try {
                            // IllegalStateException from a setting the observer was never on is
                            // ignored, so the loop reaches every setting.
                            setting.unregisterObserver(proxy);
                        } catch(IllegalStateException e) {}
                    }
                }
            }
        }
    }

    /**
     * Sets the identification fields reported by init in one call.
     */
    void updateInitFields(String wifiMac, String bacpacSSID, int version, String wiFiFwVersion) {
        mWifiMacAddress = wifiMac;
        mBacPacSSID = bacpacSSID;
        mVersion = version;
        mWiFiFwVersion = wiFiFwVersion;
    }

    /**
     * Looks up by the raw id with no URL override; an unknown id does nothing.
     */
    protected void updateSettingValue(String id, int value) {
        GoProSetting setting = findSettingHelper(id);
        if (setting != null) {
            setting.setSelectedValue(value);
        }
    }

    /**
     * Runs every filter over every setting, using the current status values. Only settings whose
     * option list changed fire notifyOptionsChanged and re-check their visibility, so observers
     * hear nothing for unchanged settings.
     */
    void updateBlackLists() {
        if (mFilters == null) return;

        // Iterates over a shallow copy of the section map rather than mSettings itself.
        HashMap<SettingSection, ArrayList<GoProSetting>> settingBackup = new HashMap<SettingSection, ArrayList<GoProSetting>>(this.mSettings);

        for (ArrayList<GoProSetting> list : settingBackup.values()) {
            for (GoProSetting setting : list) {
                ArrayList<SettingOption> originals = setting.getOptions();
                for (SettingBlackList filter : mFilters) {
                    filter.syncBlackLists(setting, mExtendedSettings);
                }

                ArrayList<SettingOption> newList = setting.getOptions();

                // Compares the option list taken before the filters ran with the one taken after.
                if (!originals.equals(newList)) {
                    setting.notifyOptionsChanged();
                    setting.checkVisibility();
                }
            }
        }
    }

    /**
     * Runs execute on a new unnamed thread. The result callback is posted to uiCallback 500 ms
     * after execute returns. With a null uiCallback the command still runs, but neither onSuccess
     * nor onFail is called.
     */
    public void sendCommand(final OperationResponse response, final Handler uiCallback) {
        Runnable sendCommandRunnable = new Runnable() {
            @Override
            public void run() {
                final boolean status = response.execute();
                if (uiCallback != null) {
                    uiCallback.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (status) {
                                response.onSuccess();
                            } else {
                                response.onFail();
                            }

                        }
                    }, 500);
                }
            }
        };

        Thread commandSenderThread = new Thread(sendCommandRunnable);
        commandSenderThread.start();

    }

    /**
     * Clears identity and readiness and puts the preview and locate flags in mExtendedSettings
     * back to their starting values. It also re-arms the archive notification and resets the
     * current fetcher. setProtocol calls this on every switch.
     */
    public void reset() {
        mToken = null;
        mName = null;
        mBacPacSSID = null;
        mCameraOn = false;
        mCameraAttached = false;
        mCameraReady = false;
        mBOSSReady = false;
        setBooleanSetting("is_preview_active", false);
        setBooleanSetting("is_preview_available", true);
        setBooleanSetting("GPCAMERA_LOCATE_ID", false);
        mCameraVersionGP = null;
        mCameraVersion = "";
        setShouldArchiveCamera(true);
        if (mStateFetcher != null) {
            mStateFetcher.reset();
        }
    }

    public String getBacPacSSID() {
        return mBacPacSSID;
    }

    public String getWifiMacAddress() {
        return mWifiMacAddress;
    }

    void setWifiMacAddress(String mac) {
        mWifiMacAddress = mac;
    }

    /**
     * @return The models numeric value
     */
    @Deprecated
    public int getModel() {
        return mModel;
    }

    /**
     * @return The model string parsed from the camera version
     */
    public String getModelString() {
        return mModelString;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getWiFiFwVersion() {
        return mWiFiFwVersion;
    }

    public String getGuid() {
        return mGuid;
    }

    /**
     * Legacy cameras have no busy flag, so busy means the preview is not available. The other
     * protocols use the flag the fetcher sets.
     */
    public boolean isCameraBusy() {
        boolean status;

        switch (mProtocalVersion) {
            case Legacy:
                status = isPreviewAvailable() ? false : true;
                break;

            case Hawaii:
            case Unknown:
            default:
                status = mCameraBusy;
        }

        return status;

    }

    public boolean isPreviewAvailable() {
        return getBooleanSetting("is_preview_available");
    }

    public boolean isPreviewSupported() {
        return mPreviewSupported;
    }

    public boolean isCameraOn() {
        return mCameraOn;
    }

    public boolean isCameraReady() {
        return mCameraReady;
    }

    public boolean isBOSSReady() {
        return mBOSSReady;
    }

    public boolean isCameraAttached() {
        return mCameraAttached;
    }

    public void setCameraAttached(boolean cameraAttached) {
        mCameraAttached = cameraAttached;
    }

    /**
     * True when the stored token equals the default password, or when the last successful
     * remoteSetWifiConfig used it.
     */
    public boolean hasDefaultWifiPassword() {
        return TextUtils.equals(DEFAULT_PASSWORD, mToken) || mHasDefaultWifiPassword;
    }

    void setHasDefaultWifiPassword(boolean state) {
        mHasDefaultWifiPassword = state;
    }

    public boolean isShutterOn() {
        return mShutterOn;
    }
    
    public boolean isSpotMeterOn() {
        return isSpotMeterOn(getMode().getGroup());
    }

    /**
     * The spot-meter setting id depends on the mode group and is routed through the setting-URL
     * overrides. Any other group gives false.
     */
    public boolean isSpotMeterOn(CameraModes.ModeGroup modeGroup) {
        boolean value = false;
        switch(modeGroup) {
        case Photo:
           value =  getBooleanSetting(getSettingUrl("20"));
        	break;
        case Multishot:
            value = getBooleanSetting(getSettingUrl("33"));	
            break;
        case Video:
            value = getBooleanSetting(getSettingUrl("9"));
            break;
        }
        return value;
    }
    
    int getBacPacBatteryLevel() {
        return mBacPacBatteryLevel;
    }

    /**
     * Goes through CameraBatteryHelper rather than returning the raw value that
     * getCameraBatteryLevelRaw gives.
     */
    int getCameraBatteryLevel() {
        return mCameraBatteryHelper.getCameraBatteryLevel();
    }

    int getCameraBatteryLevelRaw() {
        return mCameraBatteryLevel;
    }

    public int getWifiLevel() {
        return mWifiLevel;
    }

    /**
     * Derived lazily only with the Legacy sender, by encoding its back-pack password, then cached
     * until reset or setToken clears it. With any other sender an empty token returns an empty
     * string and nothing is cached.
     */
    public String getToken() {
        if (TextUtils.isEmpty(mToken)) {
            if (!(mCommandSender instanceof LegacyCameraCommandSender)) {
                return "";
            }
            mToken = GPTextUtil.encodeValue(((LegacyCameraCommandSender) mCommandSender).getBacPacPassword());
            Log.v(TAG, "token set");
        }
        return mToken;
    }

    int getPort() {
        return mPort;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String address) {
        mIpAddress = address;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public CameraModes getMode() {
        return mMode;
    }

    void setMode(CameraModes mode) {
        this.mMode = mode;
    }

    long getPhotosOnCard() {
        return mPhotosOnCard;
    }

    long getPhotosAvailable() {
        return mPhotosAvailable;
    }

    long getVideoOnCard() {
        return mVideoOnCard;
    }

    long getVideoAvailable() {
        return mVideoAvailable;
    }

    /**
     * Like isSpotMeterOn, the protune setting id is chosen by mode group and mapped through the
     * overrides; other groups give false.
     */
    public boolean isProtuneOn() {
        return isProtuneOn(getMode().getGroup());
    }

    public boolean isProtuneOn(CameraModes.ModeGroup modeGroup) {
        boolean value = false;
        switch(modeGroup) {
        case Photo:
            value = getBooleanSetting(getSettingUrl("21"));
            break;
        case Multishot:
            value = getBooleanSetting(getSettingUrl("34"));
            break;
        case Video:
            value = getBooleanSetting(getSettingUrl("10"));
            break;
        }
        return value;
    }

    public boolean isLocateOn() {
        return mLocateOn;
    }

    void setLocateOn(boolean locateOn) {
        mLocateOn = locateOn;
    }

    public String getCameraVersion() {
        return mCameraVersion;
    }

    public String getCameraSerialNumber() {
        return mCameraSerialNumber;
    }

    public GPVersion getCameraVersionObj() {
        return mCameraVersionGP;
    }

    int getPlayBackPosition() {
        return (int) mPlaybackPosition;
    }

    int getMultiShotCountdown() {
        return (int) mMultiShotCountdown;
    }

    public boolean isPreviewOn() {
        return getBooleanSetting("is_preview_active");
    }

    /**
     * Returns true without sending anything when the camera is already in that mode.
     */
    public boolean remoteSetMode(CameraModes mode) {
        if (getMode() == mode) {
            return true;
        }
        return mCommandSender.setMode(mode);
    }

    /**
     * Compares only the mode group, so any mode within the group counts as already set.
     */
    public boolean remoteSetModeGroup(CameraModes.ModeGroup modeGroup) {
        if (getMode().getGroup() == modeGroup) {
            return true;
        }
        return mCommandSender.setModeGroup(modeGroup);
    }

    /**
     * A setting that exists but is hidden always reads false. Otherwise the stored value is true
     * when above zero, and a missing value reads false.
     */
    private boolean getBooleanSetting(String item) {
        GoProSetting setting = findSetting(item);

        if (setting == null || setting.isVisible()) {
            return mExtendedSettings.containsKey(item) ? mExtendedSettings.get(item).intValue() > 0 : false;
        } else {
            return false;
        }
    }
    
    /**
     * Writes straight into the status store with no setting lookup and no notification; true is
     * stored as 1 and false as 0.
     */
    void setBooleanSetting(String item, boolean value) {
        this.mExtendedSettings.put(item, fromBoolean(value));
    }
    
    /**
     * Uses -1 both for a missing value and for a hidden setting, so callers cannot tell the two
     * apart.
     */
    int getIntSetting(String item) {
        GoProSetting setting = findSetting(item);

        if (setting == null || setting.isVisible()) {
            return mExtendedSettings.containsKey(item) ? mExtendedSettings.get(item).intValue() : -1;
        }
        return -1;
    }

    /**
     * Same rules as getIntSetting, but keeps the full long value.
     */
    private long getLongSetting(String item) {
        GoProSetting setting = findSetting(item);

        if (setting == null || setting.isVisible()) {
            return mExtendedSettings.containsKey(item) ? mExtendedSettings.get(item).longValue() : -1;
        }
        return -1;
    }
    
    public boolean isSdError() {
        return mIsSdError;
    }

    void setSdError(boolean value) {
        this.mIsSdError = value;
    }

    public boolean isSdMissing() {
        return mIsSdMissing;
    }

    void setSdMissing(boolean value) {
        this.mIsSdMissing = value;
    }

    public boolean isSdFull() {
        return mIsSdFull;
    }

    void setSdFull(boolean value) {
        this.mIsSdFull = value;
    }

    public boolean isSdBusy() {
        return mIsSdBusy;
    }

    void setSdBusy(boolean value) {
        this.mIsSdBusy = value;
    }

    boolean isProtuneDefaultVideo() {
        return mIsProtuneDefaultVideo;
    }

    boolean isProtuneDefaultPhoto() {
        return mIsProtuneDefaultPhoto;
    }

    boolean isProtuneDefaultMultishot() {
        return mIsProtuneDefaultMultishot;
    }

    void setIsProtuneDefaultVideo(boolean state) {
        this.mIsProtuneDefaultVideo = state;
    }

    void setIsProtuneDefaultPhoto(boolean state) {
        this.mIsProtuneDefaultPhoto = state;
    }

    void setIsProtuneDefaultMultishot(boolean state) {
        this.mIsProtuneDefaultMultishot = state;
    }

    public boolean isSecondarySdError() {
        return getBooleanSetting("secondary_camera_is_sderror");
    }

    public boolean isProtuneCustom() {
        return isProtuneCustom(CameraModes.ModeGroup.Video);
    }

    /**
     * Custom simply means the per-group "protune default" flag is false; any other group gives
     * false.
     */
    public boolean isProtuneCustom(CameraModes.ModeGroup modeGroup) {
        boolean value = false;
        switch(modeGroup) {
        case Multishot:
            value = !isProtuneDefaultMultishot();
            break;
        case Photo:
            value = !isProtuneDefaultPhoto();
            break;
        case Video:
            value = !isProtuneDefaultVideo();
            break;
        }
        return value;
    }

    public boolean isCameraRollSupported() {
        return mCameraCapabilities.contains(CameraCapability.CAMERA_ROLL);
    }

    public boolean isOtaSupported() {
        return mCameraCapabilities.contains(CameraCapability.OTA_UPDATABLE);
    }

    public boolean isPairingSupported() {
        return mCameraCapabilities.contains(CameraCapability.PAIRABLE);
    }

    public boolean isOtaCancelled() {
        return getBooleanSetting("ota_cancelled");
    }

    public boolean isLtpSupported() {
        return mCameraCapabilities.contains(CameraCapability.HAS_LTP);
    }

    public boolean isHlsSupported() {
        return mCameraCapabilities.contains(CameraCapability.HAS_HLS);
    }

    public boolean is3dReady() {
        return getBooleanSetting("camera_3D_ready");
    }

    public boolean is3dCamerasIncompatible() {
        return getBooleanSetting("camera_3D_incompatible");
    }

    public boolean isHilightSupported() {
        return mCameraCapabilities.contains(CameraCapability.HI_LIGHT);
    }

    /**
     * The secondary-camera getters below return -1 when the value is missing or its setting is
     * hidden.
     */
    public int getSecondaryCameraBatteryLevel() {
        return getIntSetting("secondary_camera_battery_level");
    }

    public int getSecondaryCameraAvailablePhotoCount() {
        return getIntSetting("secondary_camera_available_photo_count");
    }

    public int getSecondaryCameraStoredPhotoCount() {
        return getIntSetting("secondary_camera_stored_photo_count");
    }

    public int getSecondaryCameraAvailableVideoMinutes() {
        return getIntSetting("secondary_camera_available_video_minutes");
    }

    public int getSecondaryCameraStoredVideoCount() {
        return getIntSetting("secondary_camera_stored_video_count");
    }

    /**
     * Missing components come back as -1. For example, with neither key present the result is
     * GPVersion(-1, -1, 0).
     */
    public GPVersion getDualHeroBacPacVersion() {
        int major = getIntSetting("dual_hero_bacpac_major_version");
        int minor = getIntSetting("dual_hero_bacpac_minor_version");
        return new GPVersion(major, minor, 0);
    }

    /**
     * The white-balance getters each read one setting id through the overrides, with -1 when it is
     * missing or hidden.
     */
    public int getWhiteBalance() {
        return getIntSetting(getSettingUrl("11"));
    }

    public int getPhotoWhiteBalance() {
        return getIntSetting(getSettingUrl("22"));
    }

    public int getMultiShotWhiteBalance() {
        return getIntSetting(getSettingUrl("35"));

    }


    public boolean isLoopingOn() {
        return mIsLoopingOn;
    }

    void setIsLoopingOn(boolean value) {
        this.mIsLoopingOn = value;
    }

    public boolean isLowLightOn() {
        return getBooleanSetting(getSettingUrl("8"));
    }

    /**
     * Checks five specific modes.
     */
    public boolean isVideoModeEnabled() {
        return getMode() == CameraModes.Video ||
                getMode() == CameraModes.VideoPlusPhoto ||
                getMode() == CameraModes.VideoTimeLapse ||
                getMode() == CameraModes.Looping ||
                getMode() == CameraModes.DualHero;
    }

    public int getHiLightCount() {
    	return this.mHiLightCount;
    }
    
    public void setHiLightCount(int count) {
    	this.mHiLightCount = count;
    }
    
    public int getAnalyticsReady() {
        return this.mAnalyticsReady;
    }

    public void setAnalyticsReady(int value) {
        this.mAnalyticsReady = value;
    }

    /**
     * Returns a snapshot copy, so the caller can keep or change it without touching the live
     * store.
     */
    public HashMap<String, Number> getExtendedSettings() {
        synchronized (mExtendedSettings) {
            return new HashMap<String, Number>(mExtendedSettings);
        }
    }

    /**
     * Merges a batch of status values and returns whether settings or OTA mode changed. The
     * caller's changedFields set is extended in place with BatteryLevels or OtaCancelled. A value
     * is stored only when it is new or differs from the stored one, and only ordinary setting keys
     * trigger the blacklist and protune work at the end.
     */
    boolean updateSettings(HashMap<String, Number> newExtendedSettings, EnumSet<CameraFields> changedFields) {
        boolean settingsChanged = false;
        boolean otaModeChanged = false;

        // The order in which keys are visited follows the caller's HashMap and is not specified.
        for (String key : newExtendedSettings.keySet()) {
            // A key never seen before always counts as changed, which is why clearing the store in
            // setSettings forces a full refresh.
            boolean changed = !mExtendedSettings.containsKey(key);
            int newValue = newExtendedSettings.get(key).intValue();

            if (!changed) {
                // Boolean keys are compared by truth, not by raw number. With 1 stored, a new
                // value of 5 becomes 1 and counts as unchanged; a new value of 0 counts as
                // changed.
                if (isBooleanSetting(key)) {
                    newValue = newValue > 0 ? 1 : 0;
                }

                changed |= mExtendedSettings.get(key).intValue() != newValue;
            }
            if (changed) {
                mExtendedSettings.put(key, newValue);

                // These six ids are stored but do not update setting models or trigger a blacklist
                // refresh.
                if ("43".equals(key) ||
                        "42".equals(key) ||
                        "41".equals(key) ||
                        "44".equals(key) ||
                        "46".equals(key) ||
                        "45".equals(key)) {
                    // ignore;
                } else {
                    // The camera battery value goes to both the threshold state machine and the
                    // matching setting model.
                    if (key.equals("camera/blx")) {
                        setCameraBatteryLevel(newValue);
                        updateSettingValue("GPCAMERA_BATTERY_LEVEL_ID", newValue);
                        changedFields.add(CameraFields.BatteryLevels);
                    } else if (key.equals("camera/OM")) {
                        setIsInOtaMode(newValue > 0 ? true: false);
                        // The method reports true even when no other setting changed.
                        otaModeChanged = true;
                    } else if (key.equals("ota_cancelled")) {
                        changedFields.add(CameraFields.OtaCancelled);
                    } else if (key.equals("secondary_camera_battery_level")) {
                        // The secondary battery value is stored before update() runs, because
                        // update() reads it back from the store.
                        mSecondaryBatteryState.update(); // this will fire a broadcast if necessary
                        updateSettingValue(key, newValue);
                    } else {
                        updateSettingValue(key, newValue);
                        settingsChanged = true;
                    }
                }
            }
        }
        // Blacklist filters and the protune reset commands depend on the setting values, so they
        // are recomputed once per batch rather than once per key.
        if (settingsChanged) {
            updateBlackLists();
            
            handleResetProtuneCommand("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT", "10");
            handleResetProtuneCommand("GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT", "21");
            handleResetProtuneCommand("GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT", "34");
        }
        return settingsChanged || otaModeChanged;
    }

    /**
     * Decides whether a "reset protune" command is shown. The command is skipped if it or its
     * protune setting is absent.
     */
    private void handleResetProtuneCommand(String protuneResetCommand, String protuneSettingId) {
        GoProSetting setting = findCommand(protuneResetCommand);
        if (setting != null) {
            GoProSetting s = findSetting(protuneSettingId);
            if (s != null) {
                // When protune is on and its setting is visible, the override is null; otherwise
                // it is Boolean.FALSE. checkVisibility then re-evaluates the command with that
                // override.
                Boolean visible = s.getSelectedValue() > 0 && s.isVisible() ? null: Boolean.FALSE;
                setting.setVisibilityOverride(visible);
                setting.checkVisibility();
            }
        }
    }

    /**
     * Sends the value 1 with the two-digit parameter flag to the firmware-download-done command
     * URL.
     */
    public boolean remoteOtaUpdate() {
        return mCommandSender.sendCommand(getCommandUrl("GPCAMERA_FWUPDATE_DOWNLOAD_DONE"), "1", ParameterFlag.FLAG_TWO_DIGIT);
    }

    public boolean remoteEnterOtaMode() {
        Pair<Boolean, Number> result = mCommandSender.enterOtaMode();
        boolean success;
        // A null outcome counts as failure and is not tracked. Otherwise the outcome is tracked,
        // with the second value as info only on failure.
        if (result.first == null) {
             success = false;
        } else {
            String info = result.first.booleanValue() ? "" : result.second.toString();
            mTracker.trackOtaOutcome(result.first.booleanValue(), info);
            success = result.first.booleanValue();
        }
        return success;
    }

    public boolean remoteExitOtaMode() {
        return mCommandSender.cancelOta();
    }

    public boolean isInOtaMode() {
        return mIsInOtaMode;
    }

    void setIsInOtaMode(boolean value) {
        this.mIsInOtaMode = value;
    }

    /**
     * A null param sends the command with no parameter at all instead of an empty one.
     */
    public boolean remoteSendCommand(String command, final String param) {
        return param != null ?
            mCommandSender.sendCommand(command, param, ParameterFlag.FLAG_NONE) :
            mCommandSender.sendCommand(command);
    }

    public boolean remoteSendCommand(String command, int param) {
        return mCommandSender.sendCommand(command, param);
    }

    /**
     * Locate on or off is sent as 1 or 0 with the two-digit flag.
     */
    public boolean remoteSetLocateOn(boolean on) {
        return mCommandSender.sendCommand(mCommandUrlsById.get("GPCAMERA_LOCATE_ID"), String.valueOf(fromBoolean(on)), ParameterFlag.FLAG_TWO_DIGIT);
    }

    public boolean remoteSetPreview(boolean previewOn) {
        Log.d("Preview", "set preview enabled: " + previewOn);
        return mCommandSender.setPreviewEnabled(previewOn);
    }

    /**
     * When no reset URL is known the method reports success without sending anything.
     */
    public boolean remoteResetWifiModule() {
        return this.mCommandUrlsById.containsKey("GPCAMERA_WIFI_RESET_MODULE") ? mCommandSender.sendCommand(this.mCommandUrlsById.get("GPCAMERA_WIFI_RESET_MODULE")) : true;
    }

    public boolean remoteSetWifiConfig(String ssid, String pwd) {
        boolean res = mCommandSender.setWifiConfig(ssid, pwd);

        // The default-password flag is updated only after the camera accepts the new config.
        if (res) {
            setHasDefaultWifiPassword(TextUtils.equals(pwd, DEFAULT_PASSWORD));
        }

        return res;
    }

    public boolean remoteSetShutter(boolean isOn) {
        return mCommandSender.sendCommand(this.mCommandUrlsById.get("GPCAMERA_SHUTTER"), String.valueOf(fromBoolean(isOn)), ParameterFlag.FLAG_TWO_DIGIT);
    }

    public boolean remoteSetCameraPower(boolean isOn) {
        return mCommandSender.setCameraPower(isOn);
    }

    /**
     * Names must be 1 to 31 characters. Anything else returns false without contacting the camera,
     * and a null name throws.
     */
    public boolean remoteSetCameraName(String name) {
        boolean success = false;
        if (name.length() <= 31 && name.length() != 0) {
            // The length is prefixed as "%" plus two lowercase hex digits. For example, "Cam"
            // gives "%03" followed by the encoded name, and a 31-character name gives "%1f".
            String formattedCamName = "%" + String.format(Locale.ENGLISH, "%02x", name.length()) + GPTextUtil.encodeValue(name);
            success = mCommandSender.sendCommand(this.mCommandUrlsById.get("GPCAMERA_INFO_NAME_ID"), formattedCamName, ParameterFlag.FLAG_NONE);
            // The local name and observers change only after the camera confirms, and
            // ArchiveCamera is signalled as well as CameraName.
            if (success) {
                this.setName(name);
                this.notifyObservers(EnumSet.of(CameraFields.CameraName,
                        CameraFields.ArchiveCamera));
            }
        }
        return success;
    }

    public boolean remoteSetCameraDateTime(String dateTime) {
        return mCommandSender.sendCommand(this.mCommandUrlsById.get("GPCAMERA_SET_DATE_AND_TIME_ID"), dateTime, ParameterFlag.FLAG_NONE);
    }

    public boolean remoteSetWifiMode(int mode) {
        return mCommandSender.sendCommand(this.mCommandUrlsById.get("GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID"), String.valueOf(mode), ParameterFlag.FLAG_TWO_DIGIT);
    }

    /**
     * Delete commands run with the longer DELETE_OP_TIMEOUT through sendCommandWithTimeout.
     */
    public boolean remoteDeleteFile(final String filePath) {
        return this.sendCommandWithTimeout(new CameraOperation() {
            @Override
            public boolean execute() {
                // The file path is sent with the prepend-length flag.
                return mCommandSender.sendCommand(mCommandUrlsById.get("GPCAMERA_DELETE_FILE_ID"), filePath, ParameterFlag.FLAG_PREPEND_LENGTH);
            }
        }, DELETE_OP_TIMEOUT);
    }

    public boolean remoteDeleteAllFilesOnSD() {
        return this.sendCommandWithTimeout(new CameraOperation() {
            @Override
            public boolean execute() {
                return mCommandSender.sendCommand(mCommandUrlsById.get("GPCAMERA_DELETE_ALL_FILES_ID"));
            }
        }, DELETE_OP_TIMEOUT);
    }

    public boolean remoteDeleteLastFileOnSD() {
        return sendCommandWithTimeout(new CameraOperation() {
        	@Override
            public boolean execute() {
                return mCommandSender.sendCommand(mCommandUrlsById.get("GPCAMERA_DELETE_LAST_FILE_ID"));
            }
        }, DELETE_OP_TIMEOUT);
    }

    /**
     * With no argument, the Video mode is reset.
     */
    public boolean remoteProtuneResetToDefault() {
        return remoteProtuneResetToDefault(CameraModes.Video);
    }

    public boolean remoteProtuneResetToDefault(CameraModes mode) {
        return mCommandSender.resetProtune(mode);
    }

    /**
     * Returns false without sending when the camera lacks the HI_LIGHT capability.
     */
    public boolean remoteTagMoment() {
        return mCameraCapabilities.contains(CameraCapability.HI_LIGHT) ? mCommandSender.sendCommand(this.mCommandUrlsById.get("GPCAMERA_TAG_MOMENT")) : false;
    }

    void setToken(String token) {
        mToken = token;
    }

    void setBacPacSSID(String ssid) {
        mBacPacSSID = ssid;
    }

    void setWiFiFwVersion(String version) {
        mWiFiFwVersion = version;
    }

    void setModel(int model) {
        this.mModel = model;
    }

    void setCameraOn(boolean cameraOn) {
        this.mCameraOn = cameraOn;
    }

    void setCameraReady(boolean cameraReady) {
        this.mCameraReady = cameraReady;
    }

    void setPreviewSupported(boolean previewSupported) {
        this.mPreviewSupported = previewSupported;
    }

    void setBOSSReady(boolean bossReady) {
        this.mBOSSReady = bossReady;
    }

    void setCameraBusy(boolean cameraBusy) {
        this.mCameraBusy = cameraBusy;
    }

    void setShutterOn(boolean shutterOn) {
        this.mShutterOn = shutterOn;
    }

    void setBacPacBatteryLevel(int bacPacBatteryLevel) {
        this.mBacPacBatteryLevel = bacPacBatteryLevel;
    }

    /**
     * Calls update on every write, even an unchanged value, so a level crossing a threshold is
     * never missed.
     */
    void setCameraBatteryLevel(int cameraBatteryLevel) {
        this.mCameraBatteryLevel = cameraBatteryLevel;
        mBatteryState.update(); // this will fire a broadcast if necessary

    }

    /**
     * An unchanged level returns early, so the wifi state machine runs only on real changes.
     */
    void setWifiLevel(int wifiLevel) {
        if (this.mWifiLevel != wifiLevel) {
            this.mWifiLevel = wifiLevel;
            mWifiState.update();
        }
    }

    void setPlayBackPosition(long playbackPosition) {
        this.mPlaybackPosition = playbackPosition;
    }

    void setMultiShotCountdown(long multiShotCountdown) {
        this.mMultiShotCountdown = multiShotCountdown;
    }

    /**
     * The raw string is always stored. The parsed version and model string change only when
     * parsing succeeds, so a short string leaves the previous values in place.
     */
    void setCameraVersion(String cameraVersion) {
        mCameraVersion = cameraVersion;

        VersionParseResult r = parseCameraVersion(cameraVersion);
        if (r != null) {
            this.mCameraVersionGP = r.gpVersion;
            this.mModelString = r.modelString;
        }
    }

    void setCameraSerialNumber(String serialNumber) {
        this.mCameraSerialNumber = serialNumber;
    }

    void setPhotosOnCard(long photosOnCard) {
        mPhotosOnCard = photosOnCard;
    }

    void setPhotosAvailable(long photosAvailable) {
        mPhotosAvailable = photosAvailable;
    }

    void setVideoOnCard(long videoOnCard) {
        mVideoOnCard = videoOnCard;
    }

    void setVideoAvailable(long videoAvailable) {
        mVideoAvailable = videoAvailable;
    }

    EnumSet<CameraCapability> getCameraCapabilities() {
        return mCameraCapabilities;
    }

    void setCameraCapabilities(EnumSet<CameraCapability> cameraCapabilities) {
        this.mCameraCapabilities = cameraCapabilities;
    }

    /**
     * Archiving is due only once a model number and a parsed version are both known and the flag
     * is still set. The poll loop clears the flag after one notification, and reset sets it again.
     */
    public synchronized boolean isShouldArchiveCamera() {
        return this.mModel > 0 && this.mCameraVersionGP != null && mShouldArchiveCamera;
    }

    synchronized void setShouldArchiveCamera(boolean should) {
        mShouldArchiveCamera = should;
    }

    public int getNextPollMs() {
        return mNextPollMs;
    }

    public void setNextPollMs(int nextPollMs) {
        this.mNextPollMs = nextPollMs;
    }

    public long getPreviewStreamBufferingThresholdUs() {
        return mPreviewStreamBufferingThresholdUs;
    }

    public void setPreviewStreamBufferingThresholdUs(long previewStreamBufferingThresholdUs) {
        this.mPreviewStreamBufferingThresholdUs = previewStreamBufferingThresholdUs;
    }

    /**
     * Observers are called synchronously on the caller's thread while holding the observer list's
     * lock.
     */
    void notifyObservers(EnumSet<CameraFields> changedFields) {
        synchronized (mObservers) {
            for (final IModelObserver<CameraFields> observer : mObservers) {
                observer.onDataChanged(changedFields);
            }
        }
    }

    private static class VersionParseResult {
        public GPVersion gpVersion;
        public String modelString;
    }

    /**
     * Returns null unless the string has at least four dot-separated parts. Non-numeric version
     * parts make Integer.parseInt throw NumberFormatException.
     */
    private VersionParseResult parseCameraVersion(String cameraVersion) {
        // Example cameraVersion would be: HD3.02.00.02.00
        VersionParseResult result = null;
        // "[.]" is a regex matching a literal dot. For the example, args is [HD3, 02, 00, 02, 00],
        // giving model "HD3.02" and version 0.2.0.
        String[] args = TextUtils.split(cameraVersion, "[.]");
        if (args != null && args.length != 0 && args.length > 3) {
            result = new VersionParseResult();
            // first two args are the model name
            result.modelString = (args[0] + "." + args[1]);
            // major = args[2], minor = args[3], build = args[4]
            result.gpVersion = new GPVersion(Integer.parseInt(args[2]),
                                             Integer.parseInt(args[3]),
                                             args.length >= 5 ? Integer.parseInt(args[4]) : 0);
        }
        return result;
    }

    public boolean isObserver(IModelObserver<CameraFields> ob) {
        synchronized (mObservers) {
            return (mObservers.contains(ob));
        }
    }

    /**
     * Each state knows only its own exit rule. The low and okay thresholds differ, which keeps a
     * value near the edge from flipping the state on every update.
     */
    private interface CameraLowThresholdState {
        void update(); // fires intent if a state transition happens

        String getAction();

        boolean isLow();
    }

    /**
     * Leaves the okay state when the battery helper reports the camera battery as low.
     */
    private class OkayBatteryState implements CameraLowThresholdState {

        @Override
        public boolean isLow() {
            return false;
        }

        @Override
        public void update() {
            if (mCameraBatteryHelper.isCameraBatteryLow()) {
                mBatteryState = mLowBatteryState;
                onCameraThresholdStateChange(mBatteryState);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.BATTERY_OKAY";
        }

    }

    private class LowBatteryState implements CameraLowThresholdState {

        @Override
        public boolean isLow() {
            return true;
        }

        @Override
        public void update() {
            // Leaves the low state only when the helper's level reaches 2 or more.
            if (mCameraBatteryHelper.getCameraBatteryLevel() >= 2) {
                mBatteryState = mOkayBatteryState;
                onCameraThresholdStateChange(mBatteryState);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.BATTERY_LOW";
        }
    }

    private class SecondaryOkayBatteryState implements CameraLowThresholdState {

        @Override
        public boolean isLow() {
            return false;
        }

        @Override
        public void update() {
            // Leaves the okay state when the helper reports the secondary camera battery as low.
            if (mCameraBatteryHelper.isSecondaryCameraBatteryLow()) {
                mSecondaryBatteryState = mSecondaryLowBatteryState;
                onCameraThresholdStateChange(mSecondaryBatteryState);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.SECONDARY_BATTERY_OKAY";
        }
    }

    private class SecondaryLowBatteryState implements CameraLowThresholdState {

        @Override
        public boolean isLow() {
            return true;
        }

        @Override
        public void update() {
            // Leaves the low state when the stored secondary level reaches 2; a missing value
            // reads as -1 and keeps it low.
            if (getSecondaryCameraBatteryLevel() >= 2) {
                mSecondaryBatteryState = mSecondaryOkayBatteryState;
                onCameraThresholdStateChange(mSecondaryBatteryState);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.SECONDARY_BATTERY_LOW";
        }
    }

    private class OkayWifiState implements CameraLowThresholdState {

        @Override
        public boolean isLow() {
            return false;
        }

        @Override
        public void update() {
            // Wifi levels 1 or below switch to low. For example, 3 then 1 broadcasts the low
            // action.
            if (getWifiLevel() <= 1) {
                mWifiState = mLowWifiState;
                onCameraThresholdStateChange(mWifiState);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.WIFI_OKAY";
        }

    }

    private class LowWifiState implements CameraLowThresholdState {

        @Override
        public boolean isLow() {
            return true;
        }

        @Override
        public void update() {
            // Recovery needs level 3 or more. For example, 1 then 2 keeps the low state, and 2
            // then 3 broadcasts the okay action.
            if (getWifiLevel() >= 3) {
                mWifiState = mOkayWifiState;
                onCameraThresholdStateChange(mWifiState);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.WIFI_LOW";
        }
    }

    /**
     * Sends the new state's action as a local broadcast within the app.
     */
    private void onCameraThresholdStateChange(CameraLowThresholdState state) {
        Intent intent = new Intent(state.getAction());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Based only on mGuid, to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mGuid == null) ? 0 : mGuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GoProCamera other = (GoProCamera) obj;
        if (mGuid == null) {
            if (other.mGuid != null)
                return false;
        } else if (!mGuid.equals(other.mGuid))
            return false;
        return true;
    }

    /**
     * One poll cycle. It detects the protocol if needed, fetches state once initialized, sends the
     * one-off archive notification, and then schedules the next cycle after getNextPollMs.
     */
    private class UpdateCameraState implements Runnable {

        @Override
        public void run() {
            try {

                // Detection is retried on each poll while the protocol is Unknown. A detected
                // protocol is installed through swapProtocol, whose result becomes the initialized
                // flag.
                if (mProtocalVersion == ProtocolVersion.Unknown) {
                    Log.d(TAG, "polling, protocol is unknown");
                    final ProtocolVersion protocolVersion = decipherProtocol();
                    if (protocolVersion == ProtocolVersion.Unknown) {
                        return;
                    }
                    Log.d(TAG, "polling, swap to: " + protocolVersion.toString());
                    mIsInitialized = swapProtocol(protocolVersion);
                }
                if (mIsInitialized) {
                    mStateFetcher.fetchState(GoProCamera.this);
                    // The flag is cleared after notifying, so ArchiveCamera is sent once per
                    // reset.
                    if (isShouldArchiveCamera()){
                        notifyObservers(EnumSet.of(CameraFields.ArchiveCamera));
                        setShouldArchiveCamera(false);
                    }
                } else {
                    Log.d(TAG, "can't poll, camera not initialized");
                }

                // No new cycle is queued after stopPolling has shut the executor down or
                // interrupted this thread.
                if (!Thread.currentThread().isInterrupted() && mPollExecutor != null && !mPollExecutor.isShutdown()) {
                    mPollExecutor.schedule(mUpdateCamera, getNextPollMs(), TimeUnit.MILLISECONDS);
                }
            } catch (Throwable e) {
                Log.e(TAG, "poll fail", e);
            }
        }
    }

    /**
     * Keys listed here are compared by truth in updateSettings; the match ignores case.
     */
    private boolean isBooleanSetting(final String key) {
        return key.equalsIgnoreCase("camera_3D_incompatible") ||
                key.equalsIgnoreCase("camera_3D_ready") ||
                key.equalsIgnoreCase("bombie_attached") ||
                key.equalsIgnoreCase("camera/BR") ||
                key.equalsIgnoreCase("is_boradcasting") ||
                key.equalsIgnoreCase("camera/UP") ||
                key.equalsIgnoreCase("camera/OM") ||
                key.equalsIgnoreCase("lcd_attached") ||
                key.equalsIgnoreCase("camera/LL") ||
                key.equalsIgnoreCase("camera/LW") ||
                key.equalsIgnoreCase("camera/VM") ||
                key.equalsIgnoreCase("camera/DS") ||
                key.equalsIgnoreCase("ota_cancelled") ||
                key.equalsIgnoreCase("is_preview_available") ||
                key.equalsIgnoreCase("is_protune_custom") ||
                key.equalsIgnoreCase("camera/PT") ||
                key.equalsIgnoreCase("is_sderror") ||
                key.equalsIgnoreCase("secondary_camera_is_sderror") ||
                key.equalsIgnoreCase("bacpac/SH") ||
                key.equalsIgnoreCase("camera/EX") ||
                key.equalsIgnoreCase("is_uploading");
    }
    
    private int fromBoolean(boolean value){
        return value ? 1 : 0;
    }

    /**
     * Builds the shared client: HTTP/1.1, ISO-8859-1 content, expect-continue, 2-second timeouts,
     * an 8192-byte socket buffer and plain http on the given port.
     */
    private static DefaultHttpClient newInstance(int port) {
        HttpParams params = new BasicHttpParams();
        // set the httpparams here
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);
        // Turn off stale checking. Our connections break all the time anyway,
        // and it's not worth it to pay the penalty of checking every time.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // Default connection and socket timeout of 2 seconds.
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Register the plain http scheme.
        final SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));

        // One connection in total, so requests through this client run one at a time.
        ConnManagerParams.setMaxTotalConnections(params, 1);
        final ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);

        return new DefaultHttpClient(conMgr, params);
    }

    /**
     * Raises both timeouts on mClient's shared params for one operation and sets them back to
     * SOCKET_OPERATION_TIMEOUT afterwards. The new timeouts apply to any request made through
     * mClient until they are reset.
     */
    private boolean sendCommandWithTimeout(CameraOperation command, int timeout) {
        final HttpParams params = mClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);

        mClient.setParams(params);

        // An exception thrown here skips the timeout restore below.
        boolean success = command.execute();

        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        mClient.setParams(params);

        return success;
    }

    /**
     * Returns the body bytes with the HTTP status code. A non-2xx status gives an empty array and
     * aborts the request; for example, 404/100 is 4, so it returns an empty array with 404.
     * Exceptions are passed on to the caller.
     */
    Pair<byte[], Number> sendGETHttpResponse(final String url) throws ConnectTimeoutException, SocketTimeoutException, Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] result;
        InputStream entity = null;
        int statusCode = -1;

        try {
            // Sets the JVM-wide http.keepAlive system property on every call.
            System.setProperty("http.keepAlive", "true");
            HttpGet request = new HttpGet(url);
            HttpResponse response = mClient.execute(request);

            statusCode = response.getStatusLine().getStatusCode();
            if ((statusCode / 100) != 2) {
                GPStreamUtil.closeQuietly(baos);
                request.abort();
                return new Pair<byte[], Number>(new byte[0], statusCode);
            }

            // An unknown length (-1) or zero falls back to a 4096-byte read buffer. The buffer is
            // only a chunk size, because the loop below reads until end of stream.
            int contentLength = (int) response.getEntity().getContentLength();
            if (contentLength <= 0) {
                contentLength = 4096;
            }

            entity = response.getEntity().getContent();
            result = new byte[contentLength];
            int ret;

            while ((ret = entity.read(result, 0, result.length)) != -1) {
                baos.write(result, 0, ret);
            }
            baos.flush();
            result = baos.toByteArray();
        } catch (ConnectTimeoutException c) {
            throw c;
        } catch (SocketTimeoutException s) {
            throw s;
        } catch (Exception e) {
            throw e;
        } finally {
            // Both streams are closed on every path, including the early non-2xx return.
            GPStreamUtil.closeQuietly(entity);
            GPStreamUtil.closeQuietly(baos);
        }
        return new Pair<byte[],Number>(result, statusCode);
    }

    /**
     * Sends a GET on port 8080 of the current IP with 5-second timeouts and no caching. A status
     * of 400 or more throws IOException. A body whose parsed status is non-zero is thrown as the
     * StatusResponse itself. The connection is always disconnected.
     */
    void sendToBoss(String toSend) throws IOException, StatusResponse {
        String result;
        HttpURLConnection conn = null;

        try {
            final String url = "http://" + getIpAddress() + ":8080" + toSend;
            Log.i(TAG, "sendGpExec " + url);

            final URL request = new URL(url);
            conn = (HttpURLConnection) request.openConnection();
            conn.addRequestProperty("Cache-Control", "no-cache");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            final int statusCode = conn.getResponseCode();
            if (statusCode >= 400) {
                throw new IOException ("sendGET HTTP error " + statusCode);
            }

            result = GPStreamUtil.readString(conn.getInputStream());
            StatusResponse sr = new StatusResponse().fill(result);
            if (sr.getStatus() != 0) {
                Log.e(TAG, "gpExec error status " + sr.getStatus());
                throw sr;
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reposts each setting callback to the given Handler. Equality covers the camera and the
     * wrapped observer but not the handler, so unregisterSettingObserver can rebuild a matching
     * wrapper without the handler.
     */
    private class RunObserverOnHandler implements ISettingObserver {

        private final ISettingObserver mObserver;
        private final Handler mHandler;

        public RunObserverOnHandler(ISettingObserver observer, Handler handler) {
            mObserver = observer;
            mHandler = handler;
        }

        @Override
        public void onSelectedValueChanged(final String name, final SettingOption value) {
            // Assumes a non-null handler; the wrappers made for unregistering have none and are
            // only used for matching.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObserver.onSelectedValueChanged(name, value);
                }
            });
        }

        @Override
        public void onEnabledChanged(final String name, final boolean value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObserver.onEnabledChanged(name, value);
                }
            });
        }

        @Override
        public void onSettingOptionsChanged(final String name, final List<SettingOption> options) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObserver.onSettingOptionsChanged(name, options);
                }
            });
        }

        /**
         * Mixes in the camera so that the same observer wrapped for two cameras stays distinct.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((mObserver == null) ? 0 : mObserver.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RunObserverOnHandler other = (RunObserverOnHandler) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (mObserver == null) {
                if (other.mObserver != null)
                    return false;
            } else if (!mObserver.equals(other.mObserver))
                return false;
            return true;
        }

        private GoProCamera getOuterType() {
            return GoProCamera.this;
        }
    }

    /**
     * A single unit of camera work returning success; sendCommandWithTimeout and sendCommand call
     * execute.
     */
    public static abstract interface CameraOperation {

        public static final int WHAT_FAIL = 256;
        public static final int WHAT_SUCCESS = 512;

        public abstract boolean execute();
    }

    /**
     * sendCommand calls exactly one of these after execute, on the Handler's thread.
     */
    public static abstract interface OperationResponse extends CameraOperation {

        public abstract void onFail();
        public abstract void onSuccess();
    }

    /**
     * Unknown is the starting value; detection replaces it with Legacy or Hawaii.
     */
    public static enum ProtocolVersion {
        Unknown, Legacy, Hawaii;
    }
}
