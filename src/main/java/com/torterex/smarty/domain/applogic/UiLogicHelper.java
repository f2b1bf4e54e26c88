/*
 * Turns the connected camera's state into UI text, icon levels and mode-toggle entries. Each
 * instance holds a context, the camera, a CameraFacade built over that camera and a
 * CameraModeHelper. The text methods read the camera's mode and model, take preformatted pieces
 * from the facade and join them with " / ". getResolutionText dispatches on the current mode to
 * the video or photo builders, and both of those call getFieldOfViewText. The button helpers set
 * enabled or checked state and show it by applying or clearing a gray multiply filter.
 * getModeControls builds one ControlMode per mode the camera reports.
 */
package com.torterex.smarty.domain.applogic;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.torterex.android.view.CheckableImageButton;
import com.torterex.internal.domain.camera.CameraModeHelper;
import com.torterex.internal.domain.camera.ControlMode;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraModes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

public class UiLogicHelper {
    private Context mContext;
    private GoProCamera mCamera;
    private CameraFacade mCameraFacade;
    private final CameraModeHelper mModeHelper;

    public static final String SUFFIX_SEC = " SEC";
    /**
     * A space followed by the localized degree glyph. It is resolved in the constructor because it
     * needs the context, and it is appended to compact field-of-view text.
     */
    private final String WITH_DEGREES;

    /**
     * The facade and the mode helper both wrap the camera passed here, so every reading in this
     * class comes from that one camera.
     */
    public UiLogicHelper(Context context, GoProCamera camera){
        mCameraFacade = new CameraFacade(context, camera);
        mCamera  = camera;
        mContext = context;
        mModeHelper = new CameraModeHelper(camera);
        WITH_DEGREES = " "+ mContext.getString(R.string.glyph_degree) ;
    }

    /**
     * Shows the camera's own Wi-Fi level only while the camera is both attached and on. In any
     * other state the drawable gets the fixed level 5.
     */
    public void setWifiLevel(Drawable wifiIcon){
        if(mCamera.isCameraAttached() && mCamera.isCameraOn()) {
            wifiIcon.setLevel(mCamera.getWifiLevel());
        } else {
            wifiIcon.setLevel(5);
        }
    }

    /**
     * Skips setLevel when the drawable already holds this level, so an unchanged battery reading
     * does not touch the drawable.
     */
    public void setChargingLevel(Drawable batteryIcon, int batteryLevel){
        if(batteryIcon.getLevel() !=batteryLevel){
            batteryIcon.setLevel(batteryLevel);
        }
    }

    public int getDualHeroBadge(){
        return R.drawable.threed_badge;
    }

    /**
     * Returns the localized 3D label for every mode except DualHero and Burst, which get an empty
     * string.
     */
    public String getDualHeroTextRes(Context context){
        return (mCamera.getMode() != CameraModes.DualHero && mCamera.getMode() != CameraModes.Burst)
                ? context.getString(R.string._3d) : "";
    }

    /**
     * A null button is ignored. Enabled state follows the facade's isControlsEnabled. The button
     * is shaded when it is disabled or checked, so an enabled, unchecked button has its filter
     * cleared.
     */
    public void setControlBtnEnabled(CheckableImageButton controlBtn){
        if(controlBtn!= null){
            boolean enabled = mCameraFacade.isControlsEnabled();
            controlBtn.setEnabled(enabled);
            setControlBtnShaded(controlBtn,(!enabled) || controlBtn.isChecked() ? true:false);
        }
    }

    /**
     * Checked state and shading always change together here. Unlike setControlBtnEnabled, this
     * method has no null guard, so controlBtn must be non-null.
     */
    public void setControlBtnChecked(CheckableImageButton controlBtn,boolean checked){
        controlBtn.setChecked(checked);
        setControlBtnShaded(controlBtn,checked);
    }

    /**
     * Shading multiplies the drawable by the gray1 color, which darkens it. Unshading clears the
     * filter, and only when a drawable is present.
     */
    private void setControlBtnShaded(ImageView controlBtn, boolean shaded){
        if(shaded) {
            controlBtn.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.gopro_gray1), PorterDuff.Mode.MULTIPLY);
        }else if(controlBtn.getDrawable()!= null){
            controlBtn.getDrawable().clearColorFilter();
        }
    }

    /**
     * Chooses how to compose the text from the current mode, and any mode not listed yields "".
     * For example, Looping gives the full video text + " / " + the looping text. VideoTimeLapse
     * passes the reduced option set, so only resolution and FOV appear, with no frame rate or
     * Protune.
     */
    public String getResolutionText(boolean isCompact) {
        String resolutionText = "";
        switch (mCamera.getMode()) {
            case Video:
            case DualHero:
                resolutionText = getVideoResolutionText(isCompact);
                break;
            case VideoPlusPhoto:
                resolutionText = getVideoResolutionText(isCompact) + " / " + mCameraFacade.getVideoPlusPhotoRateText();
                break;
            case VideoTimeLapse:
                resolutionText = getVideoResolutionText(isCompact,VIDEO_TIMELAPSE_VIDEO_TEXT_OPTIONS) + " / " + mCameraFacade.getVideoTimelapseRateText() ;
                break;
            case Looping:
                resolutionText = getVideoResolutionText(isCompact) + " / " + mCameraFacade.getVideoLoopingText();
                break;
            case TimeLapse:
                resolutionText = mCameraFacade.getMultiShotResolutionText() + " / " + mCameraFacade.getTimeLapseText();
                break;
            case NightLapse:
                resolutionText = mCameraFacade.getMultiShotResolutionText() + " / " + mCameraFacade.getNightLapseText();
                break;
            case Burst:
                resolutionText = mCameraFacade.getMultiShotResolutionText() + " / " + mCameraFacade.getBurstRateText() ;
                break;
            case ContinuousShot:
                resolutionText = getPhotoResolution(isCompact) + " / " + mCameraFacade.getContinuousRateText() ;
                break;
            case Night:
                resolutionText = getPhotoResolution(isCompact) + " / " + mCameraFacade.getShutterExposureText();
                break;
            case Photo:
            case SelfTimer:
                resolutionText = getPhotoResolution(isCompact);
                break;
        }
        return resolutionText;
    }

    /**
     * Splits the photo resolution text on spaces, treating the first token as the resolution and
     * the second as the FOV. An empty split gives "", a single token is returned as is, and tokens
     * after the second are dropped. In compact mode the FOV shrinks to its first character plus
     * WITH_DEGREES, so "12MP Wide" becomes "12MP / W" followed by a space and the degree glyph.
     */
    private String getPhotoResolution(boolean isCompact){
        String fullResolution = mCameraFacade.getPhotoResolutionText();

        String resolution;

        String[] splitResolution = TextUtils.split(fullResolution, " ");
        if(splitResolution.length < 1) {
            resolution = "";
        } else if(splitResolution.length < 2){
            resolution = splitResolution[0];
        } else {
            String fov = splitResolution[1];
            if (isCompact) {
                fov = fov.charAt(0) + WITH_DEGREES;
            }
            ArrayList<String> pieces = new ArrayList<>();
            pieces.add(splitResolution[0]);
            pieces.add(fov);
            resolution = TextUtils.join(" / ", pieces);
        }
        return resolution;
    }

    /**
     * Picks which pieces getVideoResolutionText includes. Each constant carries an int that
     * getValue exposes.
     */
    public  enum VideoTextOptions {
        RESOLUTION(1),
        FRAME_RATE(2),
        FOV(3),
        PROTUNE(4);
        private int mValue;
        VideoTextOptions(int value) {
            mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    }

    /**
     * The full set, used by the one-argument getVideoResolutionText.
     */
    private static final EnumSet<VideoTextOptions> DEFAULT_VIDEO_TEXT_OPTIONS = EnumSet.of(VideoTextOptions.RESOLUTION, VideoTextOptions.FRAME_RATE, VideoTextOptions.FOV, VideoTextOptions.PROTUNE);
    /**
     * Resolution and FOV only, used for VideoTimeLapse.
     */
    private static final EnumSet<VideoTextOptions> VIDEO_TIMELAPSE_VIDEO_TEXT_OPTIONS = EnumSet.of(VideoTextOptions.RESOLUTION, VideoTextOptions.FOV);

    /**
     * For model 1 the result is always resolution / FOV, ignoring the options and the frame rate.
     * For other models, frame rate gets " FPS" unless compact, and models above 4 have "Cin"
     * replaced with "17:9" in the resolution. An empty resolution yields "" whatever the options.
     * Otherwise pieces join in the fixed order resolution, frame rate, FOV, Protune; for example,
     * non-compact with Protune on gives "R / F FPS / FOV / Protune".
     */
    public String getVideoResolutionText(boolean isCompact, EnumSet<VideoTextOptions> videoTextOptions) {
        String resolution = mCameraFacade.getVideoResolutionText();
        String videoResolutionText;

        if(mCamera.getModel() == 1) {
            ArrayList<String> pieces = new ArrayList<>();
            pieces.add(resolution);
            pieces.add(getFieldOfViewText(isCompact));
            videoResolutionText = TextUtils.join(" / ", pieces);
        } else {
            String frameRate = mCameraFacade.getFrameRateText();
            if (!isCompact) {
                frameRate = frameRate + " FPS";
            }


            if (mCamera.getModel() > 4) {
                resolution = resolution.replace("Cin", "17:9");
            }

            if (TextUtils.isEmpty(resolution)) {
                videoResolutionText = "";
            } else {
                ArrayList<String> pieces = new ArrayList<>();
                if (videoTextOptions.contains(VideoTextOptions.RESOLUTION))
                    pieces.add(resolution);
                if (videoTextOptions.contains(VideoTextOptions.FRAME_RATE))
                    pieces.add(frameRate);
                if (videoTextOptions.contains(VideoTextOptions.FOV))
                    pieces.add(getFieldOfViewText(isCompact));
                // Protune text appears only in non-compact output, only when Protune is on, and
                // only when the option set includes it.
                if (!isCompact && mCamera.isProtuneOn() && videoTextOptions.contains(VideoTextOptions.PROTUNE)) {
                    pieces.add(getProtuneIndicatorExpanded());
                }
                videoResolutionText = TextUtils.join(" / ", pieces);
            }
        }

        return videoResolutionText;
    }

    public String getVideoResolutionText(boolean isCompact) {
        return getVideoResolutionText(isCompact, DEFAULT_VIDEO_TEXT_OPTIONS);
    }

    /**
     * The facade already receives the compact flag. In compact mode this method also appends a
     * space and the degree glyph.
     */
    public String getFieldOfViewText(boolean isCompact){
        String text = mCameraFacade.getFieldOfViewText(isCompact);
        if(isCompact){
            text = text+WITH_DEGREES;
        }
        return text;
    }

    /**
     * Returns empty when Protune is off; otherwise returns the custom or the plain Protune string,
     * depending on isProtuneCustom.
     */
    private String getProtuneIndicatorExpanded(){
        return !mCamera.isProtuneOn() ? "" : mCamera.isProtuneCustom() ? mContext.getString(R.string.protune_custom) : mContext.getString(R.string.protune);
    }

    /**
     * Builds one ControlMode per mode, in the iteration order of getCameraModes. The Photo and
     * Video entries use level-list drawables (see getModeIconResource), so setting image level 1
     * switches their background when the current mode is ContinuousShot or VideoPlusPhoto,
     * respectively.
     */
    public ArrayList<ControlMode> getModeControls(){
        ArrayList<ControlMode> modes = new ArrayList<>();
        Set<CameraModes> cameraModes = mCamera.getCameraModes();
        CameraModes currentMode = mCamera.getMode();
        for(CameraModes mode : cameraModes){
            ControlMode current = new ControlMode(SmartyApp.getInstance(),getModeIconResource(mode),mode,mModeHelper.getModeTitleResource(mode));
            if (mode == CameraModes.Photo && currentMode == CameraModes.ContinuousShot) {
                current.setImageLevel(1); // if continuous selected, display the multi-shot background
            } else if ((mode == CameraModes.Video) && currentMode == CameraModes.VideoPlusPhoto) {
                current.setImageLevel(1); // if VPP is selected, display the background as highlighted
            }
            modes.add(current);
        }
        return modes;
    }

    /**
     * Returns -1 for any mode not listed in the switch.
     */
    public int getModeIconResource(CameraModes mode){
        int iconRes = -1;
        switch (mode) {
            case VideoPlusPhoto:
                iconRes = R.drawable.bg_toggle_mode_photo_video;
                break;
            case Photo:
                iconRes = R.drawable.level_continuous;
                break;
            case ContinuousShot:
                iconRes = R.drawable.bg_toggle_mode_continuous; // if continuous, handled by image level
                break;
            case DualHero:
                iconRes = R.drawable.bg_toggle_mode_dual_hero;
                break;
            case Video:
                iconRes = R.drawable.level_photo_video; // if VPP, handled by image level
                break;
            case VideoTimeLapse:
                iconRes = R.drawable.bg_toggle_mode_video_timelapse;
                break;
            case TimeLapse:
                iconRes = R.drawable.bg_toggle_mode_time_elapsed;
                break;
            case Looping:
                iconRes = R.drawable.bg_toggle_mode_looping;
                break;
            case NightLapse:
                iconRes = R.drawable.bg_toggle_mode_night_lapse;
                break;
            case Night:
                iconRes = R.drawable.bg_toggle_mode_night;
                break;
            case Burst:
                iconRes = R.drawable.bg_toggle_mode_burst;
                break;
            case SelfTimer:
                iconRes = R.drawable.bg_toggle_mode_selftimer;
                break;
        }
        return iconRes;
    }
}
