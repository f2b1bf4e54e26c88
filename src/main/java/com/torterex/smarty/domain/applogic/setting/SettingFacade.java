/*
 * Maps the current mode of a camera object to Android drawable resource ids for the UI, reading
 * the camera's state again on every call instead of caching it. modeToSmallResource also reads the
 * shutter flag to choose between an idle and an active small icon. modeToDetailResource picks a
 * larger icon from the mode alone. Both return an empty background drawable for any mode without a
 * matching case.
 */
package com.torterex.smarty.domain.applogic.setting;

import com.torterex.smarty.R;
import com.torterex.wsdk.domain.camera.GoProCamera;

/**
 * SettingFacade.
 * <p/>
 * The SettingFacade provides an interface to map camera state data to useful UI representation features.
 * Specifically, take a camera state and translate is into values that can be set onto UI
 */
public class SettingFacade {

    /**
     * Camera whose mode and shutter state are queried on each call; it is set only by the
     * constructor.
     */
    private GoProCamera mCamera;

    /**
     * No null check is made here, so a null camera fails only later, when either mapping method
     * dereferences it.
     */
    public SettingFacade(GoProCamera camera) {

        mCamera = camera;
    }

    /**
     * Returns the small mode icon, using the _on variant while the shutter is on; for example
     * Video with the shutter on gives smallvideo_on, and Video with it off gives smallvideo.
     */
    public int modeToSmallResource() {

        int drawableResource;
        // Read once before the switch so that every branch sees the same shutter state.
        boolean shutterOn = mCamera.isShutterOn();

        switch (mCamera.getMode()) {
            case VideoPlusPhoto:
                drawableResource = shutterOn ? R.drawable.smallphotovideo_on : R.drawable.smallphotovideo;
                break;
            case Video:
                drawableResource = shutterOn ? R.drawable.smallvideo_on : R.drawable.smallvideo;
                break;
            case Photo:
                drawableResource = shutterOn ? R.drawable.smallphoto_on : R.drawable.smallphoto;
                break;
            case ContinuousShot:
                drawableResource = shutterOn ? R.drawable.smallcontinuous_on : R.drawable.smallcontinuous;
                break;
            case Burst:
                drawableResource = shutterOn ? R.drawable.smallburst_on : R.drawable.smallburst;
                break;
            case TimeLapse:
                drawableResource = shutterOn ? R.drawable.smalltimelapse_on : R.drawable.smalltimelapse;
                break;
            case SelfTimer:
                drawableResource = shutterOn ? R.drawable.smallselftimer_on : R.drawable.smallselftimer;
                break;
            // Settings has a single icon whatever the shutter state.
            case Settings:
                drawableResource = R.drawable.smallsetting;
                break;
            case DualHero:
                drawableResource = shutterOn ? R.drawable.smalldual_on : R.drawable.smalldual;
                break;
            // Modes with a case only in modeToDetailResource, such as VideoTimeLapse, Night,
            // Looping and NightLapse, land here and get the empty background.
            default:
                drawableResource = R.drawable.bg_empty;
                break;
        }

        return drawableResource;
    }

    /**
     * modeToDetailResource.
     * Get the large icon drawable corresponding the the current mode
     *
     * @return The resource drawable id
     */
    public int modeToDetailResource() {
        int drawableResource;
        // The detail icon depends on the mode alone, since the shutter state is not consulted;
        // Settings has no case here, so it gets the empty background.
        switch (mCamera.getMode()) {
            case VideoPlusPhoto:
                drawableResource = R.drawable.detail_mode_icon_vidphoto;
                break;
            case Video:
                drawableResource = R.drawable.detail_mode_icon_video;
                break;
            case Photo:
                drawableResource = R.drawable.detail_mode_icon_photo;
                break;
            case ContinuousShot:
                drawableResource = R.drawable.detail_mode_icon_continuous;
                break;
            case Burst:
                drawableResource = R.drawable.detail_mode_icon_burst;
                break;
            case TimeLapse:
                drawableResource = R.drawable.detail_mode_icon_timelapse;
                break;
            case SelfTimer:
                drawableResource = R.drawable.detail_mode_icon_selftimer;
                break;
            case DualHero:
                drawableResource = R.drawable.icon_dual;
                break;
            case VideoTimeLapse:
                drawableResource = R.drawable.detail_mode_icon_video_timelapse;
                break;
            case Night:
                drawableResource = R.drawable.detail_mode_icon_nightphoto;
                break;
            case Looping:
                drawableResource = R.drawable.detail_mode_icon_looping;
                break;
            case NightLapse:
                drawableResource = R.drawable.detail_mode_icon_nightlapse;
                break;
            default:
                drawableResource = R.drawable.bg_empty;
                break;
        }
        return drawableResource;
    }
}
