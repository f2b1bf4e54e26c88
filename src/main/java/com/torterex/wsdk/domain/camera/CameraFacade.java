/*
 * Turns the live state of one GoProCamera into formatted strings and yes/no checks. The camera and
 * an Android Context are fixed at construction, and three SD card messages are looked up once
 * there. Public getters either pass straight through to the camera or hand its counts to private
 * helpers. The same helpers take explicit photo and video counts, so the primary camera and the
 * secondary (dual) camera share one set of formatting and "card full" rules. No call order is
 * required beyond construction.
 */
package com.torterex.wsdk.domain.camera;

import android.content.Context;
import android.text.TextUtils;

import com.torterex.common.GPTextUtil;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;

import java.util.EnumSet;
import java.util.Locale;

public class CameraFacade {

    public final static String            TAG                        = CameraFacade.class.getSimpleName();

    /**
     * The camera every method reads from; it is set in the constructor and nothing in this class
     * reassigns it.
     */
    private GoProCamera          mCamera;
    /**
     * Used to look up string resources when they are needed, such as the charging, unknown, burst
     * and remote content root strings.
     */
    private Context                     mContext;

    // Constants
    private final static long             SD_MISSING                    = 65535;

    /**
     * Two zero-padded integers, the countdown and the photo count; a countdown of 5 with 12 photos
     * gives "05 | 12".
     */
    private static final String FORMAT_SELF_TIMER_DYNAMIC      = "%02d | %02d";
    /**
     * First slot takes an already formatted duration string, second the zero-padded photo count.
     */
    private static final String FORMAT_SELF_TIMER_DYNAMIC_NIGHT_LAPSE = "%s | %02d";
    private static final String FORMAT_SELF_TIMER_STATIC       = "%s | %02d";
    /**
     * Whole hours, then zero-padded minutes; conversionVideo turns 125 into "2H 05".
     */
    private static final String FORMAT_VIDEO_REMAINING         = "%dH %02d";
    /**
     * Both parts zero-padded; conversionVideo turns 125 into "02:05".
     */
    private static final String FORMAT_VIDEO_REMAINING_DETAIL  = "%02d:%02d";
    /**
     * The doubled percent sign prints a literal percent, so 70 becomes "70%".
     */
    final static String           FORMAT_CAM_BATTERY         = "%d%%";
    final static String           FORMAT_CAM_BATTERY_CHARGING         = "Charging (%d%%)";

    /**
     * Read once in the constructor and reused by every SD card message below, so they are not
     * looked up again per call.
     */
    private final String             mFull;
    private final String               mSdError;
    private final String               mNoCard;

    /**
     * The context must be non-null, because the three card strings are read from it right away.
     */
    public CameraFacade(Context context, GoProCamera camera) {
        mCamera = camera;
        mContext = context;
        mFull = mContext.getString(R.string.sd_card_full);
        mSdError = mContext.getString(R.string.sd_card_error);
        mNoCard = mContext.getString(R.string.no_sd_card);
    }


    public GPVersion getDualHeroBacPacVersion()
    {
        return mCamera.getDualHeroBacPacVersion();
    }
    
    public boolean isShutterOn() {
        return mCamera.isShutterOn();
    }

    public String getCameraName() {
        return mCamera.getName();
    }

    public String getBacPacSSID() {
        return mCamera.getBacPacSSID();
    }

    /**
     * The camera's Wi-Fi level counts as low at 1 or below.
     */
    public boolean isWifiSignalLow() {
        return (mCamera.getWifiLevel() <= 1);
    }

    public boolean isCameraBatteryLow() {
        return isCameraBatteryLow(getCameraBatteryLevel());
    }

    public boolean isSecondaryCameraBatteryLow() {
        return isCameraBatteryLow(mCamera.getSecondaryCameraBatteryLevel());
    }

    /**
     * Battery counts as low only at level 0 or below; the OTA check below uses a looser limit of
     * 1.
     */
    private boolean isCameraBatteryLow(int level) {
        return (level <= 0);
    }

    /**
     * Preview needs all four camera flags at once: attached, ready, BOSS ready and on.
     */
    public boolean isCameraReadyForPreview() {
        return (mCamera.isCameraAttached() &&
                mCamera.isCameraReady() &&
                mCamera.isBOSSReady() &&
                mCamera.isCameraOn());
    }

    public boolean isCameraBatteryLowOta() {
        return (getCameraBatteryLevel() <= 1);
    }

    /**
     * The camera must be attached, BOSS ready and on, with a card that is present and not full. A
     * busy camera still lets the shutter be used in SelfTimer, TimeLapse and NightLapse modes, so
     * a running capture in those modes can be stopped.
     */
    public boolean isShutterEnabled() {
        return (mCamera.isCameraAttached() &&
                mCamera.isBOSSReady() &&
                mCamera.isCameraOn() &&
                !isSDFull() &&
                !isSDMissing() &&
                (!isCameraBusy() ||
                 (mCamera.getMode() == CameraModes.SelfTimer ||
                  mCamera.getMode() == CameraModes.TimeLapse ||
                  mCamera.getMode() == CameraModes.NightLapse)));
    }

    /**
     * Narrower than the camera's own busy flag: it reports busy only when the current mode belongs
     * to the Multishot or Photo group. In any video mode this returns false even while the camera
     * says it is busy.
     */
    public boolean isCameraBusy() {
        CameraModes mode = mCamera.getMode();
        CameraModes.ModeGroup modeGroup = mode.getGroup();

        boolean supportedModes = (modeGroup == CameraModes.ModeGroup.Multishot || modeGroup == CameraModes.ModeGroup.Photo);

        return (mCamera.isCameraBusy() && supportedModes);
    }

    /**
     * Uses the camera's raw busy flag rather than isCameraBusy() above, so controls are off
     * whenever the camera reports busy, in any mode.
     */
    public boolean isControlsEnabled() {

        return (mCamera.isCameraAttached() && mCamera.isBOSSReady() && mCamera.isCameraOn() &&
                !mCamera.isShutterOn() && !mCamera.isCameraBusy() && !mCamera.is3dCamerasIncompatible());
    }

    /**
     * True only when the set holds exactly one field and that field is BatteryLevels; an empty set
     * gives false.
     */
    public boolean isOnlyBatteryChanged(EnumSet<CameraFields> modifiedFields) {
        return (modifiedFields.contains(CameraFields.BatteryLevels) && modifiedFields.size() == 1);
    }

    public int getCameraBatteryLevel() {
        return mCamera.getCameraBatteryLevel();
    }

    public String getWhiteBalanceText() {
        return mCamera.getSettingSelectedText("11");
    }

    public String getPhotoWhiteBalanceText() {
        return mCamera.getSettingSelectedText("22");
    }

    public String getMultiShotWhiteBalanceText() {
        return mCamera.getSettingSelectedText("35");
    }

    /**
     * A missing version object gives 0 instead of a null dereference.
     */
    public int getCameraMajorVersion() {
        return mCamera.getCameraVersionObj() == null ? 0 : mCamera.getCameraVersionObj().getMajorVersion();
    }

    public int getCameraMinorVersion() {
        return mCamera.getCameraVersionObj() == null ? 0 : mCamera.getCameraVersionObj().getMinorVersion();
    }

    public String getCameraVersion() {
        return mCamera.getCameraVersion();
    }

    public String getBacPacVersion() {
        return mCamera.getWiFiFwVersion();
    }

    /**
     * Returns "" when setting "4" is absent. In compact form it keeps only the first character of
     * the selected name.
     */
    public String getFieldOfViewText(boolean compact) {
        GoProSetting fov = mCamera.findSetting("4");
        String result;

        if(fov == null)
        {
            result = "";
        }
        else
        {
            result = fov.getSelectedName();

            // The empty check keeps substring(0,1) from throwing on an empty name.
            if(compact && !TextUtils.isEmpty(result))
                {
                    result = result.substring(0,1);
                }
        }

        return result;
    }

    /**
     * Model 1 always shows a fixed string resource; other models read setting "29".
     */
    public String getBurstRateText() {
        String burstRate;

        if (mCamera.getModel() == 1)
        {
            burstRate = mContext.getString(R.string.setting_burst_10_1);
        }
        else
        {
            burstRate = mCamera.getSettingSelectedText("29");
        }
        return burstRate;
    }

    public String getFrameRateText() {
        return mCamera.getSettingSelectedText("3");
    }

    public String getVideoPlusPhotoRateText() {
        return mCamera.getSettingSelectedText("7");
    }

    public String getVideoTimelapseRateText() {
        return mCamera.getSettingSelectedText("5");
    }

    public String getVideoLoopingText() {
        return mCamera.getSettingSelectedText("6");
    }

    public String getPhotoResolutionText() {
        return mCamera.getSettingSelectedText("17");
    }

    public String getContinuousRateText() {
        return mCamera.getSettingSelectedText("18");
    }

    public String getShutterExposureText() {
        return mCamera.getSettingSelectedText("19");
    }

    /**
     * Model 1 reads its resolution under the key "camera/VR", other models under "2".
     */
    public String getVideoResolutionText() {
        String resolution;

        if (mCamera.getModel() == 1)
        {
            resolution = mCamera.getSettingSelectedText("camera/VR");
        }
        else
        {
            resolution = mCamera.getSettingSelectedText("2");
        }
        return resolution;
    }

    /**
     * Falls back to the photo resolution text when the camera has no setting "28".
     */
    public String getMultiShotResolutionText() {
        String resolution;

        if(mCamera.findSetting("28") != null)
        {
            resolution = mCamera.getSettingSelectedText("28");
        }
        else
        {
            resolution = getPhotoResolutionText();
        }
        return resolution;
    }

    /**
     * Returns the selected value of setting "30" as text, for example 5 gives "5".
     */
    public String getTimeLapseSeconds() {

        int secondsValue = mCamera.getSettingSelectedValue("30");
        String seconds;

        if (secondsValue == 0) {
            seconds = "0.5"; // Value 0 stands for the half-second interval.
        } else {
            seconds = String.valueOf(secondsValue);
        }

        return seconds;
    }

    public String getTimeLapseText() {
        return mCamera.getSettingSelectedText("30");
    }

    public String getNightLapseText() {
        return mCamera.getSettingSelectedText("32");
    }

    /**
     * An SD error takes precedence over a missing card. Otherwise the available count is treated
     * as minutes and shown as hours and minutes.
     */
    public String getVideosAvailable() {
        String availVideos;

        if (mCamera.isSdError())
        {
            availVideos = mSdError;
        }
        else if (mCamera.isSdMissing())
        {
            availVideos = mNoCard;
        }
        else
        {
            availVideos = conversionVideo(mCamera.getVideoAvailable(), FORMAT_VIDEO_REMAINING);
        }
        return availVideos;
    }

    /**
     * Empty when the card is missing or in error. Otherwise it joins the hours-format countdown
     * and the detailed remaining time, for example "<countdown> / 02:05".
     */
    public String getVideoDetailsExpanded() {
        String videoDetails = "";

        if (!mCamera.isSdMissing() && !mCamera.isSdError())
        {
            videoDetails = getCountDownTimerAsString(true) + " / " + getVideosAvailableDetail();
        }
        return videoDetails;
    }

    public String getVideosAvailableDetail() {
        return getVideosAvailableDetail(mCamera.getPhotosAvailable(), mCamera.getVideoAvailable());
    }

    public String getSecondaryVideosAvailableDetail() {
        return getVideosAvailableDetail(mCamera.getSecondaryCameraAvailablePhotoCount(), mCamera.getSecondaryCameraAvailableVideoMinutes());
    }

    /**
     * A full card is shown as "00:00" rather than formatting the counts.
     */
    private String getVideosAvailableDetail(long photosAvailable, long videosAvailable) {
        String videosAvailableDetail;

        if (isSDFull(photosAvailable, videosAvailable)) {
            videosAvailableDetail = "00:00";
        }
        else
        {
            videosAvailableDetail = conversionVideo(videosAvailable, FORMAT_VIDEO_REMAINING_DETAIL);
        }

        return videosAvailableDetail;
    }

    public String getPhotosAvailable() {
        String photosAvail;

        if (mCamera.isSdError()) {
            photosAvail = mSdError;
        }
        else if (mCamera.isSdMissing()) {
            photosAvail = mNoCard;
        }
        else {
            photosAvail = String.valueOf(mCamera.getPhotosAvailable());
        }
        return photosAvail;
    }

    public String getPhotosAvailableDetail() {
        return getPhotosAvailableDetail(mCamera.getPhotosAvailable(), mCamera.getVideoAvailable());
    }

    /**
     * Checks only for an SD error and a full card. A missing card never counts as full in
     * isSDFull, so in that case the raw photo count is printed.
     */
    private String getPhotosAvailableDetail(long photosAvailable, long videosAvailable) {
        String photosAvailableDetail;

        if (mCamera.isSdError()) {
            photosAvailableDetail = mSdError;
        }
        else
        {
            if (isSDFull(photosAvailable, videosAvailable))
            {
                photosAvailableDetail = mFull;
            }
            else
            {
                photosAvailableDetail = String.valueOf(photosAvailable);
            }
        }
        return photosAvailableDetail;
    }

    public String getPhotosOnCard() {
        return getPhotosOnCard(mCamera.getPhotosOnCard());
    }

    private String getPhotosOnCard(long photosOnCard) {
        return onSDCard(photosOnCard);
    }

    public String getVideosOnCard() {
        return getVideosOnCard(mCamera.getVideoOnCard());
    }

    private String getVideosOnCard(long vidoesOnCard) {
        return onSDCard(vidoesOnCard);
    }

    /**
     * Shared by the photo and video "on card" getters: error, then missing card, then the number
     * itself.
     */
    private String onSDCard(long value) {
        String text;
        if (mCamera.isSdError()) {
            text = mSdError;
        } else if (mCamera.isSdMissing()) {
            text = mNoCard;
        } else {
            text = String.valueOf(value);
        }
        return text;
    }

    public boolean isSDMissing() {
        return mCamera.isSdMissing();
    }

    /**
     * The secondary camera has no missing-card flag here; its available photo count equal to
     * SD_MISSING is taken to mean no card.
     */
    public boolean isSecondarySDMissing() {
        return mCamera.getSecondaryCameraAvailablePhotoCount() == SD_MISSING;
    }

    public boolean isCameraOn() {
        return mCamera.isCameraOn();
    }

    public boolean isSDFull() {
        return mCamera.isSdFull();
    }

    public boolean isSecondarySdFull() {
        return isSDFull(mCamera.getSecondaryCameraAvailablePhotoCount(),
                        mCamera.getSecondaryCameraAvailableVideoMinutes());
    }

    /**
     * A card counts as full only when both passed counts are exactly 0. The check reads
     * mCamera.isSdMissing() whichever camera's counts are passed in, and a missing card never
     * counts as full.
     */
    private boolean isSDFull(long photosAvailable, long videosAvailable) {
        boolean isFull = false;

        if (!mCamera.isSdMissing()) {
            if (photosAvailable == 0 && videosAvailable == 0) {
                isFull = true;
            }
        }

        return isFull;
    }

    public boolean is3dReady() {
        return mCamera.is3dReady();
    }


    /**
     * An SD error short-circuits before any mode handling. Note the argument order: videos on card
     * come before photos on card here, unlike getContentOnCardDetail.
     */
    public String getContentOnCard() {
        return mCamera.isSdError() ? mSdError :
               getContentOnCard(mCamera.getMode(),
                                mCamera.getVideoOnCard(),
                                mCamera.getPhotosOnCard(),
                                mCamera.getPhotosAvailable(),
                                mCamera.getVideoAvailable());
    }

    /**
     * DualHero is mapped to Photo so the secondary camera falls into the plain photo branch of the
     * switch.
     */
    public String getContentOnCardSecondary() {
        CameraModes mode = mCamera.getMode();

        if (mode == CameraModes.DualHero)
        {
            mode = CameraModes.Photo;
        }

        return getContentOnCard(mode,
                                mCamera.getSecondaryCameraStoredVideoCount(),
                                mCamera.getSecondaryCameraStoredPhotoCount(),
                                mCamera.getSecondaryCameraAvailablePhotoCount(),
                                mCamera.getSecondaryCameraAvailableVideoMinutes());
    }

    /**
     * Starts from "card full" or the photo count, then the mode may replace it. Modes with no case
     * here, and the photo group, keep that starting text.
     */
    private String getContentOnCard(CameraModes cameraMode, long vidoesOnCard, long photosOnCard, long photosAvailable, long videosAvailable) {
        String text;

        if (isSDFull(photosAvailable, videosAvailable)) {
            text = mFull;
        } else {
            text = getPhotosOnCard(photosOnCard);
        }

        // A null mode would throw here, since a switch on an enum dereferences it.
        switch (cameraMode) {

            case Photo:
            case Night:
            case ContinuousShot:
            case Burst:
                // Do nothing
                break;

            case Video:
            case DualHero:
            case VideoPlusPhoto:
            case VideoTimeLapse:
            case Looping:
                // While recording, the playback position countdown replaces the count. When idle
                // the video count is shown, or the full message.
                if (mCamera.isShutterOn()) {
                    text = getCountDownTimerAsString();
                } else {
                    if (isSDFull(photosAvailable, videosAvailable)) {
                        text = mFull;
                    } else {
                        text = getVideosOnCard(vidoesOnCard);
                    }
                }
                break;

            // Shows the raw multishot countdown number, but only while the shutter is on.
            case SelfTimer:
                if (mCamera.isShutterOn()) {
                    text = String.valueOf(getCountDownTimer());
                }
                break;

            case TimeLapse:
                if (mCamera.isShutterOn()) {
                    // For setting "30" values of 2 or below, the interval from
                    // getTimeLapseSeconds() is shown instead of the countdown. For example, value
                    // 0 with 7 photos gives "0.5 | 07", while value 5 with a countdown of 3 and 7
                    // photos gives "03 | 07".
                    if (mCamera.getSettingSelectedValue("30") <= 2) {
                        text = String.format(Locale.US, FORMAT_SELF_TIMER_STATIC, getTimeLapseSeconds(), photosOnCard);
                    } else {
                        text = String.format(Locale.US, FORMAT_SELF_TIMER_DYNAMIC, getCountDownTimer(), photosOnCard);
                    }
                }
                break;
            // The countdown is shown as a duration that always includes minutes, followed by the
            // photo count.
            case NightLapse:
                if(mCamera.isShutterOn())
                {
                    text = String.format(Locale.US, FORMAT_SELF_TIMER_DYNAMIC_NIGHT_LAPSE, GPTextUtil.getDurationString(getCountDownTimer(), GPTextUtil.TimeFormat.ALWAYS_INCLUDE_MINUTES), photosOnCard);
                }
                break;
            // Settings mode always shows nothing, even when the card is full.
            case Settings:
                text = "";
                break;
        }
        return text;
    }

    /**
     * Unlike getContentOnCard, this passes photos on card before videos on card, matching
     * getContentOnCardDetail's parameter order.
     */
    public String getContentOnCardExpanded() {
        return getContentOnCardDetail(mCamera.getMode(),
                                      mCamera.getPhotosOnCard(),
                                      mCamera.getVideoOnCard(),
                                      mCamera.getPhotosAvailable(),
                                      mCamera.getVideoAvailable());
    }

    public String getSecondaryContentOnCardExpanded() {
        CameraModes mode = mCamera.getMode();

        if (mode == CameraModes.DualHero)
        {
            mode = CameraModes.Photo;
        }

        return getContentOnCardDetail(mode,
                                      mCamera.getSecondaryCameraStoredPhotoCount(),
                                      mCamera.getSecondaryCameraStoredVideoCount(),
                                      mCamera.getSecondaryCameraAvailablePhotoCount(),
                                      mCamera.getSecondaryCameraAvailableVideoMinutes());
    }

    /**
     * Card problems win over any mode. In order these are SD error, missing card (the primary
     * camera's flag) and a full card. Only after those does the mode pick the text.
     */
    private String getContentOnCardDetail(CameraModes cameraMode,
                                          long photosOnCard,
                                          long videosOnCard,
                                          long photosAvailable,
                                          long vidoesAvailable) {
        String text;

        if (mCamera.isSdError())
        {
            text = mSdError;
        }
        else if (isSDMissing())
        {
            text = mNoCard;
        }
        else if (isSDFull(photosAvailable, vidoesAvailable))
        {
            text = mFull;
        }
        else
        {
            // The default text is "<on card> / <available>", for example "120 / 340".
            text = getPhotosOnCard(photosOnCard) + " / " + getPhotosAvailableDetail(photosAvailable, vidoesAvailable);

            switch (cameraMode) {
                case Photo:
                case ContinuousShot:
                case Night:
                case Burst:
                    // Do nothing.
                    break;
                case Video:
                case DualHero:
                case VideoPlusPhoto:
                case VideoTimeLapse:
                case Looping:

                    // Video modes drop the "/ available" part and show only the video count.
                    text = getVideosOnCard(videosOnCard);

                    break;

                case TimeLapse:
                    if (mCamera.isShutterOn()) {

                        if (mCamera.getSettingSelectedValue("30") <= 2) {
                            text = String.format(Locale.US, FORMAT_SELF_TIMER_STATIC, getTimeLapseSeconds(), photosOnCard);
                        } else {
                            text = String.format(Locale.US, FORMAT_SELF_TIMER_DYNAMIC, getCountDownTimer(), photosOnCard);
                        }
                    }
                    break;
                case NightLapse:
                    if(mCamera.isShutterOn())
                    {
                        text = String.format(Locale.US, FORMAT_SELF_TIMER_DYNAMIC_NIGHT_LAPSE, GPTextUtil.getDurationString(getCountDownTimer(), GPTextUtil.TimeFormat.ALWAYS_INCLUDE_MINUTES), photosOnCard);
                    }
                    break;

                case Settings:
                    text = "";
                    break;

                // Covers modes not listed above, such as SelfTimer. They keep the photo text
                // unless the shutter is on.
                default: // Countdown for the remaining modes.
                    if (mCamera.isShutterOn() &&
                        mCamera.isShutterOn()) {
                        text = String.valueOf(getCountDownTimer());
                    }
            }
        }

        return text;
    }

    /**
     * Model 1 packs charging and level into one raw value; other models report a small level code.
     */
    public String getCameraBatteryText() {
        return (mCamera.getModel() == 1) ? getCameraBatteryTextHero2(): getCameraBatteryTextMavericks();
    }

    /**
     * Raw codes 0 to 3 map to fixed percentages, so 2 gives "70%". Code 4 gives the charging
     * resource, and any other value gives the unknown resource.
     */
    private String getCameraBatteryTextMavericks() {
        String text;
        switch (mCamera.getCameraBatteryLevelRaw()) {
            case 0:
                text = String.format(Locale.US, FORMAT_CAM_BATTERY, 10);
                break;
            case 1:
                text = String.format(Locale.US, FORMAT_CAM_BATTERY, 40);
                break;
            case 2:
                text = String.format(Locale.US, FORMAT_CAM_BATTERY, 70);
                break;
            case 3:
                text = String.format(Locale.US, FORMAT_CAM_BATTERY, 100);
                break;
            case 4:
                text = mContext.getString(R.string.charging);
                break;
            default:
                text = mContext.getString(R.string.unknown);
                break;
        }
        return text;
    }

    private String getCameraBatteryTextHero2() {
        String text;
        int level = mCamera.getCameraBatteryLevelRaw();

        // The top bit marks charging and the low seven bits hold the level. Raw 133 (0x85) gives
        // "Charging (5%)", while raw 64 gives "64%".
        if ((level & 0x80) != 0) {
            level &= 0x7F;
            text = String.format(Locale.US, FORMAT_CAM_BATTERY_CHARGING, level);
        } else {
            text = String.format(Locale.US, FORMAT_CAM_BATTERY, level);
        }

        return text;
    }

    public String getBacPacBatteryText() {
        int bacpacBatteryLevel = mCamera.getBacPacBatteryLevel();
        String bacpacBatteryText;

        // 0xFF and 0xFD both show the charging resource and 0xFE shows the fixed power text. Any
        // other value is printed as a percentage.
        if (bacpacBatteryLevel == 0xFF || bacpacBatteryLevel == 0xFD) {
            bacpacBatteryText = mContext.getString(R.string.charging);
        } else if (bacpacBatteryLevel == 0xFE) {
            bacpacBatteryText = "Using Camera Power";
        } else {
            bacpacBatteryText = bacpacBatteryLevel + "%";
        }
        return bacpacBatteryText;
    }

    private int getCountDownTimer() {
        return mCamera.getMultiShotCountdown();
    }

    public String getCountDownTimerAsString() {
        return getCountDownTimerAsString(false);
    }

    /**
     * Compares the camera's playback position against 3600. Values below it use a minutes format
     * unless hours are forced, so 3599 uses minutes and 3600 always uses hours.
     */
    public String getCountDownTimerAsString(boolean alwaysShowHours) {
        String countDown;

        int timer = mCamera.getPlayBackPosition();

        if(timer < 3600 && !alwaysShowHours)
        {
            countDown = GPTextUtil.getDurationString(timer, GPTextUtil.TimeFormat.ALWAYS_INCLUDE_MINUTES);
        }
        else
        {
            countDown = GPTextUtil.getDurationString(timer, GPTextUtil.TimeFormat.ALWAYS_INCLUDE_HOURS);
        }

        return countDown;
    }

    /**
     * Model 1 uses the legacy resource; every other model uses the current one. The camera's IP
     * address is formatted into either.
     */
    public String getRemoteUriBase() {
        String result;

        switch (mCamera.getModel()) {
            case 1:
                result = mContext.getString(R.string.approll_remote_content_root_legacy, mCamera.getIpAddress());
                break;
            default:
                result = mContext.getString(R.string.approll_remote_content_root, mCamera.getIpAddress());
                break;
        }
        return result;
    }

    /**
     * Treats the count as minutes and splits it into hours and leftover minutes with integer
     * division and remainder. The count is narrowed to int first. If formatting throws, the stack
     * trace is printed and "" is returned.
     */
    private String conversionVideo(long number, String formatString) {
        String value = "";

        int totalMinutes = (int) number;
        try {

            int hr = totalMinutes / 60;
            int min = ((int) number) % 60;

            value = String.format(Locale.US, formatString, hr, min);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private final static double MAGIC_NUMBER = 6667.667;
    private final static int MAGIC_OFFSET = 12288;

    /*
     * Estimates the free space in bytes from the number of photos still available.
     */
    public long getFreeSpaceBytes() {
        // The parentheses make the cast truncate the sum before the long multiply. For 3 photos: 3
        // × 6667.667 = 20003.001, plus 12288 gives 32291.001, which truncates to 32291, and × 1024
        // gives 33065984. For 0 photos the result is 12288 × 1024 = 12582912.
        return (long) (MAGIC_OFFSET + (mCamera.getPhotosAvailable() * MAGIC_NUMBER)) * 1024;
    }

}
