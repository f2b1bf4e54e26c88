/*
 * Builds the ControlMode items shown for a camera's available modes, with string resources chosen
 * per mode and per mode group. getCameraModeModels picks the layout by camera model number: newer
 * models get a two-level tree of group nodes holding mode children, older ones a flat list. Title
 * lookups consult the camera's 3D readiness, so the same mode can get different labels on
 * different cameras.
 */
package com.torterex.internal.domain.camera;

import android.content.Context;

import com.torterex.internal.R;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraModes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Helper to fetch modes and group them into a tree.
 */
public class CameraModeHelper {

    private final GoProCamera mCamera;

    public CameraModeHelper(GoProCamera camera) {
        mCamera = camera;
    }

    public ArrayList<ControlMode> getCameraModeModels(Context context) {
        // Model numbers 12 and above take the grouped layout; a model of 11, for example, gets the
        // flat list.
        if(mCamera.getModel()>=12)
            return getCameraModeModelsHawaii(context);
        else
            return getCameraModeModelsLegacy(context);
    }

    public ArrayList<ControlMode> getCameraModeModelsHawaii(Context context) {
        return getCameraModeModelsHawaii(context,mCamera.getCameraModes());
    }

    /**
     * Groups appear in the order their first mode comes out of the set. Each group node copies
     * that first mode and takes the group title, and every mode, that first one included, is then
     * added as a child. An empty set gives an empty list.
     */
    private ArrayList<ControlMode> getCameraModeModelsHawaii(Context context, final Set<CameraModes> modes) {
        ArrayList<ControlMode> result = new ArrayList<ControlMode>();
        ControlMode group, child;
        HashMap<CameraModes.ModeGroup, ControlMode> groups = new HashMap<CameraModes.ModeGroup, ControlMode>();

        for (CameraModes mode : modes) {
            // -1 is passed as the image resource for every node built in this helper.
            child = new ControlMode(context, -1, mode, getModeTitleResource(mode));
            if (!groups.containsKey(mode.getGroup())) {
                group = new ControlMode(context, -1,  mode, getGroupTitleResource(mode.getGroup()));
                groups.put(mode.getGroup(), group);
                result.add(group);
            }
            groups.get(mode.getGroup()).addChild(child);
        }
        return result;
    }

    public ArrayList<ControlMode> getCameraModeModelsLegacy(Context context) {
        ArrayList<ControlMode> result = new ArrayList<>();
        // Each mode becomes a top-level item with no children, in the set's iteration order.
        for (CameraModes mode : mCamera.getCameraModes()) {

            result.add(new ControlMode(context, -1, mode, getModeTitleResource(mode)));
        }
        return result;
    }

    public int getGroupTitleResource(CameraModes.ModeGroup group) {
        int res;
        switch (group) {
            case Photo:
                res = R.string.mode_group_photo;
                break;
            case Video:
                res = R.string.mode_group_video;
                break;
            case Multishot:
                res = R.string.mode_group_multi;
                break;
            // Groups other than Photo, Video and Multishot get the blank title.
            default:
                res = R.string.mode_blank;
        }
        return res;
    }

    public int getModeTitleResource(CameraModes mode) {
        int res;
        // Video, Photo, Burst and TimeLapse switch to their 3D or dual labels when the camera
        // reports is3dReady. Modes not listed here fall back to the blank title.
        switch (mode) {
            case Video:
                res =(mCamera.is3dReady() ? R.string.mode_video_3d : R.string.mode_video) ;
                break;
            case Photo:
                res = (mCamera.is3dReady() ? R.string.mode_photo_3d : R.string.mode_photo);
                break;
            case Burst:
                res = (mCamera.is3dReady() ? R.string.mode_burst_dual : R.string.mode_burst);
               break;
            case Night:
                res = R.string.mode_photo_night;
                break;
            case ContinuousShot:
                res = R.string.mode_continuous;
                break;
            case SelfTimer:
                res = R.string.mode_selftimer;
                break;
            case DualHero:
                res = R.string.mode_dual_mode;
                break;
            case VideoPlusPhoto:
                res =R.string.mode_photo_video;
                break;
            case NightLapse:
                res = R.string.mode_nightlapse;
                break;
            case Looping:
                res = R.string.mode_video_looping;
                break;
            case TimeLapse:
                res = (mCamera.is3dReady() ? R.string.mode_timelapse_3d : R.string.mode_timelapse);
                break;

            case VideoTimeLapse:
                res = R.string.mode_video_timelapse;
                break;
            default:
                res = R.string.mode_blank;
        }
        return res;
    }

}
