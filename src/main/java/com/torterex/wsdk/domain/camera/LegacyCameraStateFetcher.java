/*
 * Polls a legacy camera through a command sender and merges the replies into a shared GoProCamera,
 * recording which groups of fields changed. init() reads the backpack info once. It resets the
 * camera, stores firmware and network details, and installs the command and setting key maps. Each
 * fetchState() call reads the backpack status, fetches model info while it is still needed, and
 * then runs the status strategy chosen from the model number; that strategy reads mode, storage,
 * playback and settings. Every update step compares with the camera's current value, writes only
 * differences and adds a CameraFields flag, so observers get at most one notification per fetch.
 */
package com.torterex.wsdk.domain.camera;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.contract.IAnalyticsTracker;
import com.torterex.wsdk.domain.streaming.StreamingConstants;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Bound to one GoProCamera: the command sender, Wi-Fi manager and setting helper are all built
 * from it in the constructor, and the inner strategy classes work on these same members.
 */
class LegacyCameraStateFetcher implements ICameraStateFetcher {

    private static final boolean LOG_ENABLED = false;

    /**
     * Photo count that isSDMissing treats as "no card"; any other count, including 0, marks a card
     * as present.
     */
    private static final long SD_MISSING = 65535;

    /**
     * Uses GoProCamera's simple name, so log lines from here appear under the camera class's tag.
     */
    public final static String TAG = GoProCamera.class.getSimpleName();

    private final LegacyCameraCommandSender mConnection;
    private final CameraWifiManager mWifi;
    private final SettingHelper mSettingGateway;

    private final Context mContext;
    private final GoProCamera mCamera;
    /**
     * Starts false at construction and becomes true only through reset(); updateFieldsExtended
     * clears it after its first run, so the OTA failure check happens at most once per reset.
     */
    private boolean mIsFirstSettingsCall;
    private final IAnalyticsTracker mTracker;
    /**
     * Volatile, so writes from init() or reset() are visible to any thread running fetchState
     * without locking; while true, a fetch with the camera on requests model info.
     */
    private volatile boolean mNeedsCameraCV = true;

    // camera status strategy handling
    private CameraStatusStrategy mHero2Strategy = new Hero2CameraStatus();
    private CameraStatusStrategy mMavericksStrategy = new MavericksCameraStatus();
    private CameraStatusStrategy mIndonesiaStrategy = new IndonesiaCameraStatus();
    /**
     * Stays Hero2 until updateCameraStatusStrategy picks one from the model. The three strategy
     * objects live as long as this fetcher, so state inside them survives reset().
     */
    private CameraStatusStrategy mCameraStatusStrategy = mHero2Strategy;

    public LegacyCameraStateFetcher(Context context, GoProCamera camera, IAnalyticsTracker tracker) {
        mContext = context;
        mCamera = camera;
        mTracker = tracker;
        mConnection = new LegacyCameraCommandSender(mCamera);
        mWifi = new CameraWifiManager(mContext);
        mSettingGateway = new SettingHelper(mContext, mCamera);
    }

    /**
     * Returns false on a connect or socket timeout, or when no backpack info came back and the
     * phone is not on the camera's Wi-Fi; otherwise returns true.
     */
    public boolean init() {
        Log.d(TAG, "Init: " + mCamera.getGuid());
        boolean ret = true;

        BackPack backPack = null;
        try {
            backPack = mConnection.getBackPackInfo();
        }
        catch (SocketTimeoutException | ConnectTimeoutException e) {
            Log.d(TAG, "Init: backpack info timeout");
            // A timeout leaves all camera state untouched.
            return false;
        }

        // A null reply while still connected to the camera's network returns true but skips the
        // reset and map setup below.
        if (backPack == null && mWifi.isConnectedToCamera()) {
            // still on the camera's network: treat as initialized
            Log.d(TAG, "Init: backpack info errored");
        }
        else if (backPack == null) {
            ret = false;
        }
        else {
            String firmwareVersion;
            // reset camera state before re-initializing
            mNeedsCameraCV = true;
            // The reset runs before updateInitFields so the fresh values are not wiped; setting
            // mNeedsCameraCV makes the next powered-on fetch read model info again.
            mCamera.reset();

            firmwareVersion = String.format("%s.%s.%s.%s", backPack.getMajorversion(),
                    backPack.getMinorversion(), backPack.getBuildversion(), backPack.getRevision());
            mCamera.updateInitFields(backPack.getWifimac(), backPack.getSSID(),
                    backPack.getVersion(), firmwareVersion);
            mTracker.trackWifiVersion(firmwareVersion);

            mCamera.setPreviewStreamBufferingThresholdUs(StreamingConstants.PERIOD_30_FPS_DEFAULT_GOP_US);
            // Both maps are rebuilt on every successful init and replace the camera's previous
            // ones.
            mCamera.setCommandMap(buildCommandMap());
            mCamera.setSettingMap(buildSettingsMap());
        }
        return ret;
    }

    /**
     * Model 0 makes updateCameraInfoFields treat any reported model as a change, which re-runs
     * strategy, settings and mode setup; the first-call flag re-arms the OTA failure check.
     */
    public void reset() {
        // reset to initial state flags
        mNeedsCameraCV = true;
        mIsFirstSettingsCall = true;
        mCamera.setModel(0);
    }

    public void destroy() {
    }

    /**
     * The camera argument only receives the preview flag; all other reads and writes go to
     * mCamera. The flow is backpack status first, then model info if needed, then the active
     * strategy, with a single notification at the end.
     */
    public void fetchState(GoProCamera camera) {
        final EnumSet<CameraFields> changedFields = EnumSet.noneOf(CameraFields.class);

        camera.setPreviewSupported(true);
        try {
            try {
                BacPacStatus bacPac = mConnection.getBacpacStatus();
                updateFields(bacPac, changedFields);

                // Pauses 10 ms between the status request and the follow-up camera requests.
                SystemClock.sleep(10);
            }
            catch (Exception e) {
                Log.w(TAG, "FAIL: BacPac Status not received", e);
                // The return still runs the finally block, so any flags that updateFields added
                // before a failure are still delivered.
                return;
            }

            // updateFields has just refreshed the power state, so a camera that turned off in this
            // poll skips model and settings requests.
            if (mCamera.isCameraOn()) {
                if (mNeedsCameraCV) {
                    updateModelInfo(changedFields);
                }

                mCameraStatusStrategy.getCameraSettings(changedFields);
            }
        }
        finally {
            // Because this sits in finally, changes gathered before an unchecked exception in a
            // strategy are still sent; an empty set sends nothing.
            if (changedFields.size() > 0) {
                mCamera.notifyObservers(changedFields);
            }
        }
    }

    /**
     * Returns false and leaves mNeedsCameraCV unchanged when no camera info arrives, so the next
     * fetch asks again.
     */
    private synchronized boolean updateModelInfo(EnumSet<CameraFields> changedFields) {
        boolean ret = false;
        CamFields camSettings = mConnection.getCameraInfo();

        if (camSettings != null) {
            EnumSet<CameraCapability> capabilities = EnumSet.noneOf(CameraCapability.class);
            // Capabilities are requested only for model 1 or protocol above 1; otherwise, or when
            // the request returns null, an empty set is compared and stored.
            if (camSettings.getModel() == 1 || camSettings.getProtocol() > 1) {
                EnumSet<CameraCapability> result = mConnection.getCapabilities();
                capabilities = result == null ? capabilities : result;
            }
            updateCameraInfoFields(camSettings, capabilities, changedFields);
            // keep requesting model info while no model is known
            boolean camModelInfoNeedsUpdate = mNeedsCameraCV;
            boolean modelBroken = mCamera.getModel() == 0;
            mNeedsCameraCV = camModelInfoNeedsUpdate | modelBroken;
            ret = true;
        }

        return ret;
    }

    /**
     * Splits status changes into three flags: BacPac for attach, RSSI and power; CameraReady for
     * camera and BOSS readiness; BatteryLevels for the backpack battery. A null status changes
     * nothing.
     */
    private synchronized void updateFields(BacPacStatus status, EnumSet<CameraFields> changedFields) {
        if (status != null) {
            boolean changed = false;

            if (status.isCameraAttached() != mCamera.isCameraAttached()) {
                mCamera.setCameraAttached(status.isCameraAttached());
                changed = true;
            }
            if (mCamera.getWifiLevel() != status.getRSSI()) {
                mCamera.setWifiLevel(status.getRSSI());
                changed = true;
            }

            boolean powerOn = status.isCameraPowerOn();
            if (powerOn != mCamera.isCameraOn()) {
                Log.d(TAG, String.format("Camera Power changed from %s to %s",
                        mCamera.isCameraOn(), powerOn));
                mCamera.setCameraOn(powerOn);
                changed = true;

                // These clears run before the readiness comparison below, so a status that still
                // reports ready sets the flags back to true and adds CameraReady.
                if (!powerOn) {
                    // camera powered off: clear dependent state
                    mCamera.setCameraAttached(false);
                    mCamera.setBOSSReady(false);
                    mCamera.setCameraReady(false);
                    mCamera.setBooleanSetting("is_preview_active", false);
                    mCamera.setBooleanSetting("is_preview_available", true);
                    mCamera.setLocateOn(false);
                }
            }

            if (changed) {
                Log.d(TAG, "bacpac fields changed");
                changedFields.add(CameraFields.BacPac);
            }

            // Reset here so the readiness group is flagged independently of the BacPac group.
            changed = false;

            if (status.isCameraReady() != mCamera.isCameraReady()) {
                mCamera.setCameraReady(status.isCameraReady());
                changed = true;
            }

            if (status.isBOSSReady() != mCamera.isBOSSReady()) {
                mCamera.setBOSSReady(status.isBOSSReady());
                changed = true;
            }

            if (changed) {
                changedFields.add(CameraFields.CameraReady);
            }

            int backPackLevel = status.getBacPacBattery();
            if (mCamera.getBacPacBatteryLevel() != backPackLevel) {
                mCamera.setBacPacBatteryLevel(backPackLevel);
                changedFields.add(CameraFields.BatteryLevels);
            }
        }
    }

    /**
     * A name change adds only CameraName; a version, model or capability change adds both
     * CameraVersion and CameraSettings.
     */
    private synchronized void updateCameraInfoFields(CamFields camFields,
            EnumSet<CameraCapability> capabilities, EnumSet<CameraFields> changedFields) {
        boolean changed = false;
        String fieldString = camFields.getCamname();

        if (!TextUtils.equals(mCamera.getName(), fieldString)) {
            mCamera.setName(fieldString);
            changedFields.add(CameraFields.CameraName);
        }

        fieldString = camFields.getVersion();
        if (!TextUtils.equals(mCamera.getCameraVersion(), fieldString)) {
            mCamera.setCameraVersion(fieldString);
            changed = true;
        }

        int camModel = camFields.getModel();
        if (mCamera.getModel() != camModel) {
            Log.d(TAG, "set camera model to: " + camFields.getModel());
            mCamera.setModel(camFields.getModel());

            // For a model of 12 or above the protocol is forced to Hawaii and the method returns
            // at once. Strategy, settings, filters, modes and capabilities stay as they were, and
            // no version or settings flag is added on this call, even if the version changed.
            if (mCamera.getModel() >= 12) {
                Log.w(TAG, "wrong protocol for this camera mode, set to hawaii - "
                        + mCamera.getModel());
                // force this to be setup for Hawaii model
                mCamera.setProtocol(GoProCamera.ProtocolVersion.Hawaii);
                return;
            }

            // Must follow setModel, because both this call and getModes read the stored model.
            updateCameraStatusStrategy();

            Map<SettingSection, ArrayList<GoProSetting>> settingsSections = mSettingGateway
                    .getSettingSections();
            // The flat list is derived from the same section map, so the two views of the settings
            // agree.
            mCamera.setSettings(settingsSections, mSettingGateway.getSettingFlatList(settingsSections));
            mCamera.setFilters(mSettingGateway.getBlackLists());
            mCamera.setCameraModes(getModes());

            Log.d(TAG, "camera init: settings and filters set, legacy");
            changed = true;
        }

        if (!mCamera.getCameraCapabilities().equals(capabilities)) {
            mCamera.setCameraCapabilities(capabilities);
            changed = true;
        }

        if (changed) {
            changedFields.add(CameraFields.CameraVersion);
            changedFields.add(CameraFields.CameraSettings);
        }
    }

    /**
     * Model 1 selects the basic-settings strategy, models 2 to 4 the extended one, and every other
     * value below 12 (including 0) the strategy that adds the secondary camera's settings.
     */
    private void updateCameraStatusStrategy() {
        switch (mCamera.getModel()) {
            case 1:
                mCameraStatusStrategy = mHero2Strategy;
                break;
            case 2:
            case 3:
            case 4:
                mCameraStatusStrategy = mMavericksStrategy;
                break;
            default:
                mCameraStatusStrategy = mIndonesiaStrategy;
        }
    }

    /**
     * updateSettings may add its own flags, and its result seeds changed. Any change here,
     * including one from the settings bag, adds both General and GeneralExtended.
     */
    private synchronized void updateGeneralFields(CamFields camSettings,
            EnumSet<CameraFields> changedFields) {
        boolean changed = false;

        // update all camera settings
        HashMap<String, Number> settings = camSettings.getSettingsBag();
        changed = mCamera.updateSettings(settings, changedFields);

        // parseMode reads the filters installed when the model was set, so a photo or video mode
        // depends on those blacklists.
        CameraModes value = parseMode(camSettings.getMode());
        if (mCamera.getMode() != value) {
            mCamera.setMode(value);
            changedFields.add(CameraFields.Mode);
            changed = true;
        }

        if (mCamera.isCameraBusy() != camSettings.isCameraBusy()) {
            mCamera.setCameraBusy(camSettings.isCameraBusy());
            changed = true;
        }

        if (mCamera.isLocateOn() != camSettings.isLocateOn()) {
            mCamera.setLocateOn(camSettings.isLocateOn());
            changed = true;
        }

        boolean shutter = camSettings.isShutterOn();
        // for burst the shutter will be reset immediately when the
        // photo is taken - we would miss this without this override
        if (mCamera.getMode() == CameraModes.Burst) {
            shutter = shutter || mCamera.isCameraBusy();
        }
        if (mCamera.isShutterOn() != shutter) {
            mCamera.setShutterOn(shutter);
            changed = true;
        }

        if (mCamera.getPhotosOnCard() != camSettings.getPhotosOncard()) {
            mCamera.setPhotosOnCard(camSettings.getPhotosOncard());
            // a photo count of 65535 means no SD card reading
            mCamera.setSdMissing(isSDMissing(mCamera.getPhotosOnCard()));
            changed = true;
        }

        if (mCamera.getPhotosAvailable() != camSettings.getPhotosAvailable()) {
            mCamera.setPhotosAvailable(camSettings.getPhotosAvailable());
            // SD full is recomputed whenever either remaining count changes. With photos at 0 and
            // video going from 5 to 0, the video branch below sets it to true.
            mCamera.setSdFull(isSDFull(mCamera.getPhotosAvailable(), mCamera.getVideoAvailable()));
            changed = true;
        }

        if (mCamera.getVideoAvailable() != camSettings.getVideoAvailable()) {
            mCamera.setVideoAvailable(camSettings.getVideoAvailable());
            mCamera.setSdFull(isSDFull(mCamera.getPhotosAvailable(), mCamera.getVideoAvailable()));
            changed = true;
        }

        if (mCamera.getVideoOnCard() != camSettings.getVideoOncard()) {
            mCamera.setVideoOnCard(camSettings.getVideoOncard());
            changed = true;
        }

        if (changed) {
            changedFields.add(CameraFields.General);
            changedFields.add(CameraFields.GeneralExtended);
        }
    }

    /**
     * Codes with no case (6, or anything outside the table) map to Unknown; photo and video codes
     * become ContinuousShot or VideoPlusPhoto when the helper finds those enabled in the camera's
     * filters.
     */
    private CameraModes parseMode(int mode) {
        CameraModes value;
        switch (mode) {
            case CameraMode.CAM_MODE_PHOTO:
                value = mSettingGateway.isContinuousShotEnabled(mCamera.getFilters()) ? CameraModes.ContinuousShot
                        : CameraModes.Photo;
                break;
            case CameraMode.CAM_MODE_TIMELAPSE:
                value = CameraModes.TimeLapse;
                break;
            case CameraMode.CAM_MODE_VIDEO:
                value = mSettingGateway.isPhotoPlusVideoEnabled(mCamera.getFilters()) ? CameraModes.VideoPlusPhoto
                        : CameraModes.Video;
                break;
            case CameraMode.CAM_MODE_BURST:
                value = CameraModes.Burst;
                break;
            case CameraMode.CAM_MODE_SELF_TIMER:
                value = CameraModes.SelfTimer;
                break;
            case CameraMode.CAM_MODE_PLAYBACK:
                value = CameraModes.Playback;
                break;
            case CameraMode.CAM_MODE_SETTINGS:
                value = CameraModes.Settings;
                break;
            case CameraMode.CAM_MODE_DUAL_MODE:
                value = CameraModes.DualHero;
                break;
            case CameraMode.CAM_MODE_UNKNOWN:
            default:
                value = CameraModes.Unknown;
        }

        return value;
    }

    /**
     * Runs the general update first, then applies the settings bag a second time so changes from
     * it also count toward GeneralExtended.
     */
    private synchronized void updateFieldsExtended(CamFields camSettings,
            EnumSet<CameraFields> changedFields) {

        updateGeneralFields(camSettings, changedFields);

        boolean changed = false;
        HashMap<String, Number> settings = camSettings.getSettingsBag();
        changed = mCamera.updateSettings(settings, changedFields);

        if (mCamera.isProtuneDefaultVideo() != camSettings.isProtuneDefault()) {
            mCamera.setIsProtuneDefaultVideo(camSettings.isProtuneDefault());
            changed = true;
        }

        // Only the video Protune default comes from the camera; the photo and multishot defaults
        // are forced to true whenever they read false.
        if (!mCamera.isProtuneDefaultPhoto()) {
            mCamera.setIsProtuneDefaultPhoto(true);
            changed = true;
        }

        if (!mCamera.isProtuneDefaultMultishot()) {
            mCamera.setIsProtuneDefaultMultishot(true);
            changed = true;
        }

        // The settings bag must contain a camera/LO entry; any value above 0 means looping is on.
        // Since the stored value differs, the toggle below stores exactly loopingOn.
        boolean loopingOn = settings.get("camera/LO")
                .intValue() > 0;
        if (mCamera.isLoopingOn() != loopingOn) {
            mCamera.setIsLoopingOn(!mCamera.isLoopingOn());
            changed = true;
        }

        // update playback status information
        int pos = legacyPlaybackPositionToSeconds(camSettings.getPlaybackPos());
        if (mCamera.getPlayBackPosition() != pos) {
            mCamera.setPlayBackPosition(pos);
            mCamera.setMultiShotCountdown(pos);
            changed = true;
        }

        // Detect camera OTA fail
        if (mIsFirstSettingsCall && mCamera.isInOtaMode()) {
            changedFields.add(CameraFields.OtaReconnectFailed);
        }

        if (changed) {
            changedFields.add(CameraFields.GeneralExtended);
        }

        // Cleared on every run, whether or not an OTA failure was detected.
        mIsFirstSettingsCall = false;
    }

    /**
     * Secondary-camera values go into the same camera settings store as the primary ones and are
     * flagged as SecondaryCamera.
     */
    private synchronized void updateSecondaryCameraSettings(HashMap<String, Number> settingsMap,
            EnumSet<CameraFields> changedFields) {
        boolean changed = mCamera.updateSettings(settingsMap, changedFields);

        if (changed) {
            changedFields.add(CameraFields.SecondaryCamera);
        }
    }

    private boolean isSDMissing(long photosOnCard) {
        return photosOnCard == SD_MISSING;
    }

    /**
     * Full only when both remaining counts are zero; e.g. 0 photos and 3 videos left is not full.
     */
    private boolean isSDFull(long photosAvail, long videosAval) {
        return photosAvail == 0 && videosAval == 0;
    }

    /**
     * Hours are in the top byte, minutes in the next and seconds in the third; the lowest byte is
     * ignored. Example: 0x01020300 gives 3600 + 120 + 3 = 3723 seconds.
     */
    private int legacyPlaybackPositionToSeconds(long legacyPlaybackPosition) {
        int packedPosition = (int) legacyPlaybackPosition;
        final int playbackHours = (packedPosition & 0xFF000000) >> 24;
        final int playbackMinutes = (packedPosition & 0x00FF0000) >> 16;
        final int playbackSeconds = (packedPosition & 0x0000FF00) >> 8;
        return (playbackHours * 60 * 60) + (60 * (playbackMinutes)) + playbackSeconds;
    }

    /**
     * Mode codes as returned by getMode() on the settings reply; code 6 has no constant, so
     * parseMode maps it to Unknown.
     */
    static class CameraMode {
        public static final int CAM_MODE_UNKNOWN = -1;
        public static final int CAM_MODE_VIDEO = 0;
        public static final int CAM_MODE_PHOTO = 1;
        public static final int CAM_MODE_BURST = 2;
        public static final int CAM_MODE_TIMELAPSE = 3;
        public static final int CAM_MODE_SELF_TIMER = 4;
        public static final int CAM_MODE_PLAYBACK = 5;
        public static final int CAM_MODE_SETTINGS = 7;
        public static final int CAM_MODE_DUAL_MODE = 8;
    }

    /**
     * Maps numeric setting ids to legacy setting paths. Ids 20, 9 and 33 all map to camera/EX, so
     * a path cannot be mapped back to one id.
     */
    private HashMap<String, String> buildSettingsMap() {
        HashMap<String, String> keyMap = new HashMap<String, String>();
        keyMap.put("29", "camera/BU");
        keyMap.put("2", "camera/VV");
        keyMap.put("30", "camera/TI");
        keyMap.put("18", "camera/CS");
        keyMap.put("17", "camera/PR");
        keyMap.put("20", "camera/EX");
        keyMap.put("9", "camera/EX");
        keyMap.put("33", "camera/EX");
        keyMap.put("4", "camera/FV");
        keyMap.put("3", "camera/FS");
        keyMap.put("6", "camera/LO");
        keyMap.put("8", "camera/LW");
        keyMap.put("7", "camera/PN");
        keyMap.put("10", "camera/PT");
        keyMap.put("12", "camera/CO");
        keyMap.put("15", "camera/EV");
        keyMap.put("13", "camera/GA");
        keyMap.put("14", "camera/SP");
        keyMap.put("11", "camera/WB");
        keyMap.put("57", "camera/VM");
        keyMap.put("52", "camera/UP");
        return keyMap;
    }

    /**
     * Maps symbolic command names to legacy command paths. The two wireless-remote commands share
     * bacpac/WI, and the Protune reset shares camera/PT with setting id 10.
     */
    private HashMap<String, String> buildCommandMap() {
        HashMap<String, String> commandMap = new HashMap<String, String>();
        commandMap.put("GPCAMERA_SET_DATE_AND_TIME_ID", "camera/TM");
        commandMap.put("GPCAMERA_SHUTTER", "bacpac/SH");
        commandMap.put("GPCAMERA_MODE", "camera/CM");
        commandMap.put("GPCAMERA_BATTERY_LEVEL_ID", "camera/blx");
        commandMap.put("GPCAMERA_WIFI_BACPAC_BATTERY_LEVEL_ID", "bacpac/blx");
        commandMap.put("GPCAMERA_DELETE_ALL_FILES_ID", "camera/DA");
        commandMap.put("GPCAMERA_DELETE_LAST_FILE_ID", "camera/DL");
        commandMap.put("GPCAMERA_DELETE_FILE_ID", "camera/DF");
        commandMap.put("GPCAMERA_INFO_NAME_ID", "camera/CN");
        commandMap.put("GPCAMERA_INFO_VERSION_ID", "camera_version");
        commandMap.put("GPCAMERA_LOCATE_ID", "camera/LL");
        commandMap.put("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT",
                "camera/PT");
        commandMap.put("GPCAMERA_NETWORK_NAME_ID", "bacpac_ssid");
        commandMap.put("GPCAMERA_NETWORK_VERSION_ID", "bacpac_version");
        commandMap.put("GPCAMERA_POWER_ID", "bacpac/PW");
        commandMap.put("GPCAMERA_WIFI_RESET_MODULE", "bacpac/RS");
        commandMap.put("GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID",
                "bacpac/WI");
        commandMap.put("GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID",
                "bacpac/WI");
        commandMap.put("GPCAMERA_FWUPDATE_DOWNLOAD_DONE", "camera/OF");
        commandMap.put("GPCAMERA_FWUPDATE_DOWNLOAD_CANCEL", "camera/OM");
        return commandMap;
    }

    /**
     * Model 1 gets SelfTimer but never DualHero; every other model gets DualHero only when the
     * camera is 3D-ready. Playback and Settings are never listed, although parseMode can report
     * them.
     */
    private EnumSet<CameraModes> getModes() {
        EnumSet<CameraModes> result = EnumSet.noneOf(CameraModes.class);

        switch (mCamera.getModel()) {
            case 1:
                result.add(CameraModes.Video);
                result.add(CameraModes.Photo);
                result.add(CameraModes.Burst);
                result.add(CameraModes.TimeLapse);
                result.add(CameraModes.SelfTimer);
                break;
            default:
                result.add(CameraModes.Video);
                result.add(CameraModes.Photo);
                result.add(CameraModes.Burst);
                result.add(CameraModes.TimeLapse);
                if (mCamera.is3dReady()) {
                    result.add(CameraModes.DualHero);
                }
                break;
        }

        return result;
    }

    /**
     * Each implementation fetches the settings its model supports and merges them into
     * changedFields. A null reply or any exception ends that step without adding flags.
     */
    public interface CameraStatusStrategy {
        void getCameraSettings(EnumSet<CameraFields> changedFields);
    }

    /**
     * Reads the basic settings reply and applies only the general fields.
     */
    public class Hero2CameraStatus implements CameraStatusStrategy {
        @Override
        public void getCameraSettings(EnumSet<CameraFields> changedFields) {
            CamFields camSettings;
            try {
                camSettings = mConnection.getCameraSettings();
                if (camSettings == null) {
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "FAIL: Camera Settings not received", e);
                return;
            }

            updateGeneralFields(camSettings, changedFields);
        }
    }

    /**
     * Reads the extended settings reply and applies general plus extended fields, including
     * Protune, looping, playback and the OTA check.
     */
    public class MavericksCameraStatus implements CameraStatusStrategy {
        @Override
        public void getCameraSettings(EnumSet<CameraFields> changedFields) {
            CamFields camSettings;
            try {
                camSettings = mConnection.getCameraSettingsExtended();
                if (camSettings == null) {
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "FAIL: Camera Settings not received", e);
                return;
            }

            updateFieldsExtended(camSettings, changedFields);
        }
    }

    /**
     * Runs the extended path first, then, for a 3D-ready camera, reads and merges the secondary
     * camera's settings.
     */
    public class IndonesiaCameraStatus implements CameraStatusStrategy {
        /**
         * Not reset by reset(), so the dual-camera connection is tracked at most once per fetcher.
         */
        private boolean mFirstUpdate = true;

        @Override
        public void getCameraSettings(EnumSet<CameraFields> changedFields) {

            mMavericksStrategy.getCameraSettings(changedFields);

            // if this is a 3D capable camera, check for the 3D params
            if (mCamera.is3dReady()) {

                HashMap<String, Number> settingsMap;

                try {
                    settingsMap = mConnection.getSecondaryCameraSettings();
                    if (settingsMap == null) {
                        return;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "FAIL: Secondary Camera Settings not received", e);
                    return;
                }

                updateSecondaryCameraSettings(settingsMap, changedFields);

                // Tracking happens only after secondary settings were received and merged; a
                // failed or null reply returns above and leaves mFirstUpdate true for a later
                // retry.
                if (mFirstUpdate) {
                    mFirstUpdate = false;
                    mTracker.trackDualHeroConnection(String.format(Locale.ENGLISH, "%s, %s",
                            mCamera.getCameraVersionObj().getHdStyleVersion(
                                    mCamera.getModelString()), mCamera.getDualHeroBacPacVersion()));
                }
            }
        }
    }
}
