/*
 * Polls a camera over HTTP on port 8080 under /gp/gpControl and mirrors what it reports into a
 * GoProCamera. init fetches the camera definition, may replace it with a newer bundled JSON
 * definition, and pushes settings, filters, services, command URLs, modes and capabilities into
 * the camera; a 404 hands the camera over to the legacy protocol instead. fetchState is the
 * per-poll step: it runs init while the camera has no settings, reads /status, turns numeric
 * status keys into camera flags, forwards the rest with the settings block, and sends one observer
 * notification with the changed fields. Atomic counters carry timeout and stream-supported runs
 * across polls, and an RSSI receiver registered in init keeps the Wi-Fi level current until
 * destroy.
 */
package com.torterex.wsdk.domain.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.torterex.common.GPCommon;
import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraFwupdateOtaStatus;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.SdCardStatus;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.setting.SettingParser;
import com.torterex.wsdk.domain.contract.IAnalyticsTracker;
import com.torterex.wsdk.domain.streaming.StreamingConstants;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State fetcher for the Hawaii camera. Loads the camera definition over gpControl and polls its status and
 * settings.
 */
public class HawaiiStateFetcher implements ICameraStateFetcher {
    public static final String TAG = HawaiiStateFetcher.class.getSimpleName();

    /**
     * Number of status requests in a row that must time out, with the phone still joined to the
     * camera's network, before handleTimeout marks the camera off.
     */
    private static final int SEQUENTIAL_STATUS_TIMEOUT_LIMIT = 3;
    /**
     * Connect and read timeout for the definition request in init, in milliseconds as
     * HttpURLConnection takes them; status polls go through the camera's own sender and do not use
     * it.
     */
    private static final int TIMEOUT_SETTINGS = 5000;

    private final Context mContext;
    private final GoProCamera mCamera;
    private final LegacyCameraCommandSender mLegacyCommandSender;

    /**
     * Counts status timeouts since the last status response that was not a 404; fetchState resets
     * it to 0 and handleTimeout increments it.
     */
    private final AtomicInteger mSequentialStatusTimeouts =
            new AtomicInteger(0);

    private final IAnalyticsTracker mTracker;
    private final CameraWifiManager mWifi;
    private final String mAddressBase;
    private final String mStatusUrl;

    /**
     * Initializes an instance of the Hawaii camera state fetcher.
     * 
     * @param camera
     *            Camera to initialize the fetcher with.
     * @param tracker
     *            Analytics tracker for the fetcher to use.
     * @param context
     *            Android Context
     */
    public HawaiiStateFetcher(GoProCamera camera, IAnalyticsTracker tracker, Context context) {
        mTracker = tracker;
        mCamera = camera;
        mContext = context;
        // The URLs are built once from the camera's IP at construction and are final, so a later
        // change of the camera's address is not picked up by this fetcher.
        mAddressBase = "http://" + camera.getIpAddress() + ":8080/gp/gpControl";
        mStatusUrl = mAddressBase + "/status";
        // Used for the current SSID as a fallback camera name and to check whether the phone is
        // still on the camera's network.
        mWifi = new CameraWifiManager(mContext);
        mLegacyCommandSender = new LegacyCameraCommandSender(mCamera);
    }

    @Override
    public void reset() {
        // no op
    }

    @Override
    public boolean init() {
        // The same map is passed to both definition parses, is stored as the camera's command map,
        // and is checked for the moment-tag command that adds the HI_LIGHT capability.
        HashMap<String, String> commandUrlsById = new HashMap<String, String>();

        // Resolves a setting key to a localized string through the resource ids from
        // SettingHelper; keys with no entry get null.
        ILabelLookup lookup = new ILabelLookup() {
            final HashMap<String, Integer> labelLookup = SettingHelper.buildLabelLookup();

            @Override
            public String getLabel(String settingKey) {
                return labelLookup.containsKey(settingKey) ? mContext.getString(labelLookup.get(settingKey)) : null;
            }
        };

        InputStream cameraDefinition = null;
        HttpURLConnection connection = null;
        SettingParser.SettingParseResults settings;
        try {
            URL url = new URL(mAddressBase);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(TIMEOUT_SETTINGS);
            connection.setConnectTimeout(TIMEOUT_SETTINGS);
            int responseCode = connection.getResponseCode();
            // A 404 from the definition endpoint means a camera on the legacy protocol; init
            // returns whatever swapProtocol reports and skips the rest, though the finally block
            // still runs.
            if (isLegacyErrorCode(connection.getResponseCode())) {
                Log.w(TAG, "failed to load camera definition, status code: " + responseCode);
                return mCamera.swapProtocol(GoProCamera.ProtocolVersion.Legacy);
            } else {
                cameraDefinition = connection.getInputStream();
                settings = (new SettingParser(lookup)).parseSettingSections(cameraDefinition, commandUrlsById);
                if (settings.CameraInfo != null) {
                    mCamera.setCameraVersion(settings.CameraInfo.firmware_version);
                }
                // Set as soon as the definition has been read, before any bundled definition is
                // considered.
                mCamera.setBOSSReady(true);
                // Looks for a bundled definition for this model and the definition's major
                // version; 0 means none is bundled, so the block below is skipped.
                int jsonId = getJsonResourceId(mCamera.getModelString(), (int) settings.Version);
                if (jsonId > 0) {
                    InputStream localCameraDefinition = mContext.getResources().openRawResource(jsonId);
                    try {
                        if (localCameraDefinition != null) {
                            SettingParser.SettingParseResults localSettings =
                                    (new SettingParser(lookup)).parseSettingSections(localCameraDefinition, commandUrlsById);
                            // The bundled file wins only when its Version is strictly greater;
                            // with both at 1 the camera's own definition is kept. CameraInfo is
                            // copied across so the firmware, serial and access-point fields still
                            // come from the camera.
                            if (localSettings.Version > settings.Version) {
                                Log.d("CameraDefinition", "Using local JSON file.");
                                localSettings.CameraInfo = settings.CameraInfo;
                                settings = localSettings;
                            }
                        }
                    } finally {
                        GPStreamUtil.closeQuietly(localCameraDefinition);
                    }
                }
            }
        } catch (Exception e) {
            // A timeout or refused connection is not treated as legacy: the model becomes 13, the
            // name falls back to the current SSID and init reports success, but no settings are
            // stored, so the next fetchState finds them empty and calls init again.
            if ((e instanceof SocketTimeoutException) || (e instanceof ConnectException)) {
                // gpControl did not answer; assume a Hawaii camera for now
                Log.d(
                        TAG,
                        "exception init - gpControl timeout, assume hawaii for now: " + e.toString());
                mCamera.setModel(13);
                mCamera.setName(mWifi.getCurrentSsid());
                return true;
            } else if (e instanceof InterruptedIOException) {
                Log.i(TAG, "interrupted " + Thread.currentThread().getName());
                Thread.currentThread().interrupt();
                return false;
            }
            Log.wtf(TAG, "what kinda exception is this?", e);
            return false;
        } finally {
            // Runs on every exit, including the legacy, timeout and failure returns, so the camera
            // is marked attached whenever init has run.
            GPStreamUtil.closeQuietly(cameraDefinition);
            if (connection != null) {
                connection.disconnect();
            }
            mCamera.setCameraAttached(true);
        }

        // Reached only when a definition was parsed; settings is either the camera's definition or
        // the newer bundled one.
        mCamera.setSettings(settings.SettingsByDisplayHints, settings.SettingsFlatList);
        mCamera.setFilters(settings.Filters);
        mCamera.setServices(settings.cameraServices);
        mCamera.setCommandMap(commandUrlsById);
        mCamera.setCameraModes(getSupportedCameraModes(settings.Modes));

        // registerReceiver returns the current sticky RSSI broadcast, or null if there is none, so
        // the level is seeded at once; later changes arrive through the receiver until destroy
        // unregisters it.
        Intent currentValue =
                mContext.registerReceiver(mWifiLevelReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        handleWifiLevel(currentValue);

        // CameraInfo can be missing from the definition; the model then falls back to 13, as in
        // the timeout path.
        if (settings.CameraInfo != null) {
            mCamera.setWifiMacAddress(settings.CameraInfo.ap_mac);
            mCamera.setCameraVersion(settings.CameraInfo.firmware_version);
            mCamera.setCameraSerialNumber(settings.CameraInfo.serial_number);
            mCamera.setHasDefaultWifiPassword(TextUtils.equals(settings.CameraInfo.ap_has_default_credentials, "1"));

            // Set bacpac ssid
            mCamera.setBacPacSSID(settings.CameraInfo.ap_ssid);
            // The camera's display name is its access-point SSID from the definition, replacing
            // any name set earlier.
            mCamera.setName(mCamera.getBacPacSSID());

            // Set model
            mCamera.setModel(settings.CameraInfo.model_number);

        } else {
            mCamera.setModel(13);
        }

        mCamera.setPreviewStreamBufferingThresholdUs(StreamingConstants.PERIOD_HAWAII_BUFFER_THRESHOLD_US);
        
        // Every camera that gets this far has camera roll, LTP, OTA and pairing; HI_LIGHT depends
        // on the command map.
        EnumSet<CameraCapability> capabilities = EnumSet.of(CameraCapability.CAMERA_ROLL
                , CameraCapability.HAS_LTP, CameraCapability.OTA_UPDATABLE);
        if (commandUrlsById.containsKey("GPCAMERA_TAG_MOMENT")) {
            capabilities.add(CameraCapability.HI_LIGHT);
        }
        capabilities.add(CameraCapability.PAIRABLE);
        mCamera.setCameraCapabilities(capabilities);
        
        Log.d(TAG, "camera init: settings and filters set");
        return true;
    }

    private static final String KEY_STATUS = "status";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_STATE = "state";
    private static final String KEY_SHUTDOWN = "shutdown_pending";
    /**
     * Consecutive polls reporting streaming as supported after which preview is marked supported
     * even while the camera is busy.
     */
    private static final int SEQUENTIAL_STREAM_SUPPORTED_LIMIT = 3;
    private final AtomicInteger mSequentialStreamSupported =
            new AtomicInteger(0);
    /**
     * Mode group last read from status key 43; starts at 0 and keeps its value across polls so key
     * 44 can be resolved.
     */
    private int mModeGroup;

    @Override
    public void fetchState(GoProCamera camera) {
        // Collects every field touched in this poll; the finally block sends them in one
        // notification.
        EnumSet<CameraFields> changedFields = EnumSet.noneOf(CameraFields.class);
        if (mCamera.getSettings().isEmpty()) {
            init();
            if (mCamera.getSettings().isEmpty()) {
                // This return is before the try, so nothing is notified when init still yields no
                // settings.
                return;
            }
            com.torterex.common.Log.d("bug", "notify version from fetchState");
            changedFields.add(CameraFields.CameraVersion);
        }
        try {
            // response.first holds the body bytes and response.second the HTTP status code.
            Pair<byte[], Number> response = mCamera.sendGETHttpResponse(mStatusUrl);
            // A 404 switches the camera to the legacy protocol; fields gathered so far, such as
            // CameraVersion after a fresh init, are still notified by the finally block.
            if (isLegacyErrorCode(response.second.intValue())) {
                Log.w(TAG, new StringBuilder()
                        .append("gpControl failed response code: ").append(response.second.intValue())
                        .append(", switching protocol to legacy").toString());
                mCamera.setProtocol(GoProCamera.ProtocolVersion.Legacy);
                return;
            }

            // Fills in a name from the current SSID when the definition gave no access-point SSID.
            if (TextUtils.isEmpty(mCamera.getBacPacSSID())) {
                mCamera.setBacPacSSID(mWifi.getCurrentSsid());
                mCamera.setName(mCamera.getBacPacSSID());
                changedFields.add(CameraFields.CameraName);
            }
            if (!mCamera.isCameraReady()) {
                mCamera.setCameraReady(true);
                changedFields.add(CameraFields.CameraReady);
            }
            // Both readiness flags are reported as CameraReady; the EnumSet holds it only once.
            if (!mCamera.isBOSSReady()) {
                mCamera.setBOSSReady(true);
                changedFields.add(CameraFields.CameraReady);
            }

            if (!mCamera.isCameraAttached()) {
                mCamera.setCameraAttached(true);
                changedFields.add(CameraFields.BacPac);
            }
            
            // Any response that is not a 404 ends a run of timeouts.
            mSequentialStatusTimeouts.set(0);
            if (!mCamera.isCameraOn()) {
                mCamera.setCameraOn(true);
                changedFields.add(CameraFields.BacPac);
            }
            // The preview flags are switched on without adding a changed field.
            if (!mCamera.isPreviewAvailable()) {
                mCamera.setBooleanSetting("is_preview_available", true);
            }
            if (!mCamera.isPreviewOn()) {
                mCamera.setBooleanSetting("is_preview_active", true);
            }

            if (mCamera.isLoopingOn()) {
                mCamera.setIsLoopingOn(false);
                changedFields.add(CameraFields.GeneralExtended);
            }

            HashMap<String, Number> settings = new HashMap<String, Number>();
            // The body is decoded with the platform default charset.
            JSONObject responseObj = new JSONObject(new String(response.first));
            JSONObject state = responseObj.optJSONObject(KEY_STATE);
            // A pending shutdown turns the camera off again, overriding the on flag set above in
            // the same poll.
            if (state != null && state.optBoolean(KEY_SHUTDOWN)) {
                mCamera.setCameraOn(false);
                changedFields.add(CameraFields.BacPac);
            }

            JSONObject status = responseObj.optJSONObject(KEY_STATUS);
            if (status == null) {
                Log.v(TAG, "gpControl couldn't find " + KEY_STATUS);
            } else {
                JSONArray names = status.names();
                // names() returns null for an empty object, which leaves the loop with nothing to
                // do.
                int length = names == null ? 0 : names.length();
                boolean generalFieldsChanged = false;
                for (int i = 0; i < length; i++) {
                    String name = names.getString(i);
                    // Non-numeric values read as 0; keys that need the full long range are read
                    // again with optLong below.
                    int value = status.optInt(name, 0);
                    // Each recognized status key updates one camera property and marks a change
                    // only when the value differs; any key not handled here is passed on as a
                    // setting.
                    if ("8".equals(name)) {
                        boolean b = value > 0;
                        if (mCamera.isCameraBusy() != b) {
                            mCamera.setCameraBusy(b);
                            generalFieldsChanged = true;
                        }
                    } else if ("10".equals(name)) {
                        boolean b = value > 0;
                        if (mCamera.isShutterOn() != b) {
                            mCamera.setShutterOn(b);
                            generalFieldsChanged = true;
                        }
                    } else if ("43".equals(name)) {
                        // A new group re-resolves the mode using the camera's current mode value
                        // inside that group.
                        if (mModeGroup != value) {
                            mModeGroup = value;
                            CameraModes mode = parseMode(mModeGroup, HawaiiCommandSender.getModeValue(mCamera.getMode()));
                            mCamera.setMode(mode);
                            changedFields.add(CameraFields.Mode);
                            generalFieldsChanged = true;
                        }
                    } else if ("44".equals(name)) {
                        // Uses mModeGroup as it stands at this point in the loop, which reflects
                        // this poll's key 43 only if that key came earlier in names().
                        CameraModes mode = parseMode(mModeGroup, value);
                        if (mCamera.getMode() != mode) {
                            mCamera.setMode(mode);
                            changedFields.add(CameraFields.Mode);
                        }
                    } else if ("2".equals(name)) {
                        // The raw level is both stored on the camera and written into the settings
                        // under the battery id.
                        if (mCamera.getCameraBatteryLevelRaw() != value) {
                            mCamera.setCameraBatteryLevel(value);
                            mCamera.updateSettingValue("GPCAMERA_BATTERY_LEVEL_ID", value);
                            changedFields.add(CameraFields.BatteryLevels);
                        }
                    } else if ("38".equals(name)) {
                        long longValue = status.optLong(name, 0);
                        if (mCamera.getPhotosOnCard() != longValue) {
                            mCamera.setPhotosOnCard(longValue);
                            generalFieldsChanged = true;
                        }
                    } else if ("39".equals(name)) {
                        long longValue = status.optLong(name, 0);
                        if (mCamera.getVideoOnCard() != longValue) {
                            mCamera.setVideoOnCard(longValue);
                            generalFieldsChanged = true;
                        }
                    } else if ("34".equals(name)) {
                        long longValue = status.optLong(name, 0);
                        if (mCamera.getPhotosAvailable() != longValue) {
                            mCamera.setPhotosAvailable(longValue);
                            generalFieldsChanged = true;
                        }
                    } else if ("35".equals(name)) {
                        // Integer division by 60, e.g. a reported 3600 becomes 60 and 59 becomes
                        // 0.
                        long longValue = status.optLong(name, 0) / 60;
                        if (mCamera.getVideoAvailable() != longValue) {
                            mCamera.setVideoAvailable(longValue);
                            generalFieldsChanged = true;
                        }
                    } else if ("46".equals(name)) {
                        boolean b = value > 0;
                        if (mCamera.isProtuneDefaultVideo() != b) {
                            mCamera.setIsProtuneDefaultVideo(b);
                            generalFieldsChanged = true;
                        }
                    } else if ("13".equals(name)) {
                        long longValue = status.optLong(name, 0);
                        // The stored position is compared against the value cast to int.
                        if (mCamera.getPlayBackPosition() != (int) longValue) {
                            mCamera.setPlayBackPosition(longValue);
                            generalFieldsChanged = true;
                        }
                    } else if ("47".equals(name)) {
                        boolean b = value > 0;
                        if (mCamera.isProtuneDefaultPhoto() != b) {
                            mCamera.setIsProtuneDefaultPhoto(b);
                            generalFieldsChanged = true;
                        }
                    } else if ("48".equals(name)) {
                        boolean b = value > 0;
                        if (mCamera.isProtuneDefaultMultishot() != b) {
                            mCamera.setIsProtuneDefaultMultishot(b);
                            generalFieldsChanged = true;
                        }
                    } else if ("49".equals(name)) {
                        long longValue = status.optLong(name, 0);
                        if (mCamera.getMultiShotCountdown() != (int) longValue) {
                            mCamera.setMultiShotCountdown(longValue);
                            generalFieldsChanged = true;
                        }
                    } else if ("45".equals(name)) {
                        boolean b = value > 0;
                        if (mCamera.isLocateOn() != b) {
                            mCamera.setLocateOn(b);
                            generalFieldsChanged = true;
                        }
                    } else if ("55".equals(name)) {
                        // The stream flag goes through a counter, so a busy camera only gets
                        // preview support after several supported reports in a row.
                        if (handleStreamSupported(changedFields, value > 0)) {
                            generalFieldsChanged = true;
                        }
                    } else if ("33".equals(name)) {
                        // Each card state clears all four SD flags before setting its own, keeping
                        // at most one set; OK clears them without marking a change.
                        switch (SdCardStatus.fromValue(value)) {
                            case Full:
                                if (!mCamera.isSdFull()) {
                                    clearSdFlags();
                                    mCamera.setSdFull(true);
                                    generalFieldsChanged = true;
                                }
                                break;
                            case OK:
                                clearSdFlags();
                                break;
                            case Missing:
                                if (!mCamera.isSdMissing()) {
                                    clearSdFlags();
                                    mCamera.setSdMissing(true);
                                    generalFieldsChanged = true;
                                }
                                break;
                            case Busy:
                                if (!mCamera.isSdBusy()) {
                                    clearSdFlags();
                                    mCamera.setSdBusy(true);
                                    generalFieldsChanged = true;
                                }
                                break;
                            case Error:
                                if (!mCamera.isSdError()) {
                                    clearSdFlags();
                                    mCamera.setSdError(true);
                                    generalFieldsChanged = true;
                                }
                            default:
                                break;
                        }
                    } else if ("41".equals(name)) {
                        // Only the SMARTY_DOWNLOADING status counts as OTA mode; any other value
                        // clears the flag.
                        boolean b = value == CameraFwupdateOtaStatus.SMARTY_DOWNLOADING.value();
                        if (mCamera.isInOtaMode() != b) {
                            mCamera.setIsInOtaMode(b);
                            generalFieldsChanged = true;
                        }
                        
                    } else if ("42".equals(name)) {
                        // Any positive value reports a cancelled OTA on every poll in which it
                        // appears.
                        if (value > 0) {
                            changedFields.add(CameraFields.OtaCancelled);
                        }
                        
                    } else if ("60".equals(name)) {
                        // Stored as is, with no change reported.
                        mCamera.setNextPollMs(value);
                    } else if ("58".equals(name)) {
                        if (mCamera.getHiLightCount() != value) {
                            mCamera.setHiLightCount(value);
                            generalFieldsChanged = true;
                        }
                    } else if ("61".equals(name)) {
                        // Reported as a service status update on every poll that carries this key,
                        // whether or not the value changed.
                        mCamera.setAnalyticsReady(value);
                        changedFields.add(CameraFields.ServiceStatusUpdated);
                    } else if ("62".equals(name)) {
                    } else {
                        // Unhandled status keys go into the same map as the settings block, so a
                        // settings key with the same name overwrites the status value.
                        settings.put(name, value);
                    }
                }
                // General and GeneralExtended are added once for all status-driven changes.
                if (generalFieldsChanged) {
                    changedFields.add(CameraFields.General);
                    changedFields.add(CameraFields.GeneralExtended);
                }
            }

            JSONObject settingsObj = responseObj.optJSONObject(KEY_SETTINGS);
            if (settingsObj == null) {
                Log.v(TAG, "gpControl couldn't find " + KEY_SETTINGS);
            } else {
                JSONArray names = settingsObj.names();
                int length = names == null ? 0 : names.length();
                for (int i = 0; i < length; i++) {
                    String name = names.getString(i);
                    settings.put(name, settingsObj.optInt(name, 0));
                }
            }

            // updateSettings also gets changedFields and can add its own fields; a true result
            // adds the general ones.
            if (mCamera.updateSettings(settings, changedFields)) {
                changedFields.add(CameraFields.General);
                changedFields.add(CameraFields.GeneralExtended);
            }
        } catch (SocketTimeoutException socketTimeout) {
            handleTimeout();
        } catch (ConnectTimeoutException connectTimeout) {
            handleTimeout();
        } catch (Exception e) {
            Log.v(TAG, "gpControl status failed, " + e.getMessage());
        } finally {
            // Runs after success, the legacy return and every caught exception, so each poll sends
            // at most one notification.
            if (changedFields.size() > 0) {
                mCamera.notifyObservers(changedFields);
            }
        }
    }

    @Override
    public void destroy() {
        // Unregisters the RSSI receiver that init registered.
        GPCommon.safeUnregisterReceiver(mContext, mWifiLevelReceiver);
    }

    /**
     * Example: three timeouts in a row take the counter to 3, so the third marks the camera off if
     * the phone is still on the camera's network; the counter keeps growing until fetchState
     * resets it, so each later timeout repeats the check.
     */
    private void handleTimeout() {
        // Called when a status request timed out; marks the camera off after repeated timeouts
        if (mSequentialStatusTimeouts.incrementAndGet() >= SEQUENTIAL_STATUS_TIMEOUT_LIMIT && mWifi.isConnectedToCamera()) {
            EnumSet<CameraFields> changedFields = EnumSet.noneOf(CameraFields.class);
            if (mCamera.isCameraOn()) {
                mCamera.setCameraOn(false);
                changedFields.add(CameraFields.BacPac);
            }
            // With no access-point SSID known, the camera name is refreshed from the current SSID
            // and reported on each such timeout.
            if (TextUtils.isEmpty(mCamera.getBacPacSSID())) {
                mCamera.setName(mWifi.getCurrentSsid());
                changedFields.add(CameraFields.CameraName);
            }
            if (changedFields.size() > 0) {
                mCamera.notifyObservers(changedFields);
            }
        }
    }

    /**
     * Returns whether the preview-supported flag changed. Example with the camera busy: supported
     * reports give counts 1, 2, 3, and only the third reaches the limit and sets the flag; an idle
     * camera gets it on the first report.
     */
    private boolean handleStreamSupported(EnumSet<CameraFields> changedFields, boolean streamSupportedNewValue) {
        boolean changed = false;

        // One unsupported report resets the run and clears the flag at once.
        if (!streamSupportedNewValue) {
            mSequentialStreamSupported.set(0);
            changed = setPreviewSupportedFlag(changedFields, false);
        } else {

            boolean hit_threshold = mSequentialStreamSupported.incrementAndGet() >= SEQUENTIAL_STREAM_SUPPORTED_LIMIT;
            changed = setPreviewSupportedFlag(changedFields, !mCamera.isCameraBusy() || hit_threshold);
        }

        return changed;
    }

    /**
     * Base gpControl URL that the status and definition requests are built from.
     */
    public String getGpControlUrl() {
        return mAddressBase;
    }

    /**
     * Adds BacPac to changedFields and returns true only when the flag actually changes.
     */
    private boolean setPreviewSupportedFlag(EnumSet<CameraFields> changedFields, boolean isPreviewSupported) {
        boolean changed = false;
        if (mCamera.isPreviewSupported() != isPreviewSupported) {
            mCamera.setPreviewSupported(isPreviewSupported);
            changed = true;
            changedFields.add(CameraFields.BacPac);
        }
        return changed;
    }

    /**
     * Builds a map from each mode group value to the option values of its sub-mode settings (ids
     * 68, 69, 70), then keeps each candidate mode whose group and mode value both appear; an empty
     * list gives an empty set.
     */
    private EnumSet<CameraModes> getSupportedCameraModes(List<GsonSettingModels.GsonSettingMode> modeSettings) {
        // Every mode except these four is a candidate.
        EnumSet<CameraModes> superSet =
                EnumSet.complementOf(EnumSet.of(CameraModes.Settings, CameraModes.Playback,
                        CameraModes.Unknown, CameraModes.SelfTimer));
        EnumSet<CameraModes> result = EnumSet.noneOf(CameraModes.class);
        SparseArray<SparseIntArray> modeToSubModeMap =
                new SparseArray<SparseIntArray>();
        int videoSubMode = GPNumberUtil.tryParseInt("68", -1);
        int photoSubMode = GPNumberUtil.tryParseInt("69", -1);
        int multiSubMode = GPNumberUtil.tryParseInt("70", -1);

        for (GsonSettingModels.GsonSettingMode modeSetting : modeSettings) {
            // Mode entries with the same value share one SparseIntArray, so their options are
            // merged.
            if (modeToSubModeMap.get(modeSetting.value) == null) {
                modeToSubModeMap.put(modeSetting.value , new SparseIntArray());
            }
            for (GsonSettingModels.GsonSetting subModeSetting : modeSetting.settings) {
                int value = subModeSetting.id;
                if (value == videoSubMode || value == photoSubMode || value == multiSubMode) {
                    for (GsonSettingModels.GsonSettingOption subModeOption : subModeSetting.options) {
                        // Key and value are both the option value; only the presence of the key is
                        // tested later.
                        modeToSubModeMap.get(modeSetting.value).put(subModeOption.value, subModeOption.value);
                    }
                }
            }
        }

        for (CameraModes modeInResult : superSet) {
            int groupValue = HawaiiCommandSender.getGroupValue(modeInResult.getGroup());
            int modeValue = HawaiiCommandSender.getModeValue(modeInResult);
            SparseIntArray group = modeToSubModeMap.get(groupValue);
            // The default of -1 marks an absent key, so an option whose value is negative would
            // not count.
            if (group != null && group.get(modeValue, -1) >= 0) {
                result.add(modeInResult);
            }
        }

        return result;
    }

    private boolean isLegacyErrorCode(int responseCode) {
        // Only 404 is treated as the signal to fall back to the legacy protocol; other codes are
        // handled as normal responses.
        return responseCode == HttpURLConnection.HTTP_NOT_FOUND;
    }

    private CameraModes parseMode(int modeGroup, int mode) {
        return HawaiiCommandSender.getMode(modeGroup, mode);
    }

    /**
     * Returns the raw resource id of a bundled definition, or 0 when there is none; only HD4.01
     * and HD4.02 at major version 1 have one.
     */
    private int getJsonResourceId(String modelString, int majorVersion) {
        int resId = 0;
        if (modelString.equals("HD4.01")) {
            switch (majorVersion) {
            case 1:
                resId = R.raw.hd4_01_1_settings;
                break;
            }
        } else if (modelString.equals("HD4.02")) {
            switch (majorVersion) {
            case 1:
                resId = R.raw.hd4_02_1_settings;
                break;
            }
        }

        return resId;
    }

    /**
     * Created with the instance so init can register it and destroy can unregister the same
     * object.
     */
    private BroadcastReceiver mWifiLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleWifiLevel(intent);
        }
    };

    /**
     * A missing extra defaults rssi to 0; calculateSignalLevel maps the value onto levels 0 to 4,
     * and observers are notified even when the level did not change.
     */
    private void handleWifiLevel(Intent intent) {
        if (intent != null) {
            int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
            int level = WifiManager.calculateSignalLevel(rssi, 5);
            mCamera.setWifiLevel(level);
            mCamera.notifyObservers(EnumSet.of(CameraFields.BacPac));
        }
    }

    /**
     * Resets all four SD card flags so the caller can set exactly one.
     */
    private void clearSdFlags() {
        mCamera.setSdFull(false);
        mCamera.setSdMissing(false);
        mCamera.setSdError(false);
        mCamera.setSdBusy(false);

    }

    private ServiceListener mWakeListener = new WakeListener();
    private ServiceListener mWebListener = new WebListener();
    private MdnsStatus mDnsStatus;
    private static ExecutorService mMdnsStarter =
            Executors.newSingleThreadExecutor(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "MDNS Starter");
                }
            });

    private class WakeListener implements ServiceListener {
        @Override
        public void serviceResolved(ServiceEvent event) {

        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            Log.d(TAG, "lost wake service");
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            mDnsStatus.setHasWake(true);
            Log.d(TAG, "mdns: saw wake added");
            if (mCamera.isCameraOn() && mDnsStatus.isCameraOff()) {
                mCamera.setCameraOn(false);
                mCamera.notifyObservers(EnumSet.of(CameraFields.BacPac));
                Log.d(TAG, "camera off");
            }
        }

    }

    private class WebListener implements ServiceListener {
        @Override
        public void serviceResolved(ServiceEvent event) {

        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            Log.d(TAG, "lost web service");
            if (mCamera.isCameraOn() && mDnsStatus.isCameraOff()) {
                mCamera.setCameraOn(false);
                mCamera.notifyObservers(EnumSet.of(CameraFields.BacPac));
                Log.d(TAG, "camera off");
            }
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            mDnsStatus.setHasWeb(true);
            Log.d(TAG, "mdns: saw web added");
        }

    }

    /**
     * Tracks which mDNS services are present. isCameraOff is true only once both services have
     * been seen at least once, the wake service is present and the web one is not; e.g. wake seen
     * but web never seen gives false because the status is not yet initialized.
     */
    private static class MdnsStatus {
        private boolean mHasWake;
        private boolean mHasWeb;
        private boolean mSawWebOnce;
        private boolean mSawWakeOnce;

        public boolean isCameraOff() {
            return isInitialized() && mHasWake && !mHasWeb;
        }

        public void setHasWake(boolean hasWake) {
            if (hasWake) {
                mSawWakeOnce = true;
            }
            mHasWake = hasWake;
        }

        public void setHasWeb(boolean hasWeb) {
            if (hasWeb) {
                mSawWebOnce = true;
            }
            mHasWeb = hasWeb;
        }

        private boolean isInitialized() {
            return mSawWebOnce && mSawWakeOnce;
        }
    }

}
