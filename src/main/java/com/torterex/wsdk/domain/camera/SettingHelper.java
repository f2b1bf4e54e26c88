/*
 * Builds the settings menu and the feature blacklists for the connected camera from JSON raw
 * resources, choosing the files by the camera's model number and, for unlisted models, by its
 * firmware version. Only models below 12 get content; for others, the sections map and the
 * blacklist list come back empty. Section and setting ids from the JSON are turned into display
 * text through a static id-to-string-resource table filled once when the class loads. Settings are
 * parsed through a factory, stripped of empty sections, and then each has its visibility checked.
 * Blacklists are read from the same settings resource and decide whether photo+video and
 * continuous shot are allowed.
 */
package com.torterex.wsdk.domain.camera;

import android.content.Context;

import com.torterex.common.GPCommon;
import com.torterex.common.GPStreamUtil;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.setting.ISettingFactory;
import com.torterex.wsdk.domain.camera.setting.LegacyBlackListParser;
import com.torterex.wsdk.domain.camera.setting.LegacySettingParser;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible to build settings for the GoPro models available. It parse the setting
 * category and settings from JSON files, stored in resources. It also parses the setting blacklist
 * from those resources when needed
 * 
 */
class SettingHelper{
    /**
     * Shared by every instance and filled only by the static initializer, so it is complete before
     * any constructor runs.
     */
    private static HashMap<String, Integer> mLabelLookup = new HashMap<String, Integer>();

    private final GoProCamera mCamera;
    private final Context mContext;
    /**
     * Resolves ids through the static table with this instance's context, so labels follow the
     * context's current locale.
     */
    private final ILabelLookup mLookup;

    static{
        buildLabelLookup();
    }

    public SettingHelper(Context c, GoProCamera camera){
        mCamera = camera;
        mContext = c;

        mLookup = new ILabelLookup(){
            @Override
            public String getLabel(String id){
                // Ids missing from the table give null rather than throwing, so the parser can
                // handle unlabeled entries itself.
                return mLabelLookup.containsKey(id) ? mContext.getString(mLabelLookup.get(id)) : null;
            }
        };
    }

    /**
     * Check that the photo+video setting is enabled.
     * 
     * @param blackLists The list of setting blacklists for this camera.
     */
    public boolean isPhotoPlusVideoEnabled(List<SettingBlackList> blackLists){
        // True only when the setting with id "7" has a value above zero and no blacklist for
        // "camera/PN" matches the camera's current extended settings; a zero selection returns
        // false without reading the blacklists.
        return (mCamera.getSettingSelectedValue("7") > 0)
                && isFeatureAllowed(blackLists, "camera/PN");
    }

    /**
     * Check that the continuous shot setting is enabled.
     * 
     * @param blackLists The list of setting blacklists for this camera.
     */
    public boolean isContinuousShotEnabled(List<SettingBlackList> blackLists){
        // Same rule as photo+video, using setting id "18" and operation "camera/CS".
        return (mCamera.getSettingSelectedValue("18") > 0)
                && isFeatureAllowed(blackLists, "camera/CS");
    }

    /**
     * Check that no blacklist applies to the specified camera operation.
     * 
     * @param blackLists The list of setting blacklists for this camera.
     * @param cameraOperation The operation to check a blacklisting for.
     */
    private boolean isFeatureAllowed(List<SettingBlackList> blackLists, String cameraOperation){
        // Read once so that every blacklist is checked against the same settings snapshot.
        HashMap<String, Number> settingValues = mCamera.getExtendedSettings();

        for(SettingBlackList blackList : blackLists){
            // A blacklist blocks the operation only when it names this operation and its
            // conditions hold for the current values; the first such match returns false, and an
            // empty list allows the operation.
            if(blackList.isAffecting(cameraOperation) && blackList.isValidFor(settingValues)){
                return false;
            }
        }
        return true;
    }

    /**
     * Return the setting sections.
     */
    public Map<SettingSection, ArrayList<GoProSetting>> getSettingSections(){
        Map<SettingSection, ArrayList<GoProSetting>> result = new HashMap<SettingSection, ArrayList<GoProSetting>>();

        // Models 12 and above skip parsing and get the empty map created above.
        if(mCamera.getModel() < 12){
            // This filter accepts every setting, so the filtering step inside only removes
            // sections that were already empty.
            result = getLegacySections(mLookup, new GPCommon.Filter<GoProSetting>(){
                @Override
                public boolean shouldInclude(GoProSetting item){
                    return true;
                }
            });

            // Runs after filtering, so visibility is checked only on settings that stay in the
            // map.
            initializeVisibility(result);
        }

        return result;
    }

    /**
     * Return a flat list of all available settings.
     * 
     * @param settings The settings to parse.
     */
    public List<GoProSetting> getSettingFlatList(Map<SettingSection, ArrayList<GoProSetting>> settings){
        ArrayList<GoProSetting> list = new ArrayList<GoProSetting>();
        // Settings are appended section by section in the map's iteration order, and within a
        // section in list order.
        for(ArrayList<GoProSetting> current : settings.values()){
            list.addAll(current);
        }
        return list;
    }

    /**
     * Helper method for parsing the setting from the resources. Based on the camera model, it parse the
     * setting and section descriptors with specific filter and labels for the camera present.
     */
    private Map<SettingSection, ArrayList<GoProSetting>> getLegacySections(ILabelLookup labelLookup, GPCommon.Filter<GoProSetting> filter){
        LegacySettingParser parser = new LegacySettingParser(labelLookup);
        InputStream inSetting = null;
        InputStream inCategory = null;
        try{
            // The category (model) stream is opened before the settings (filters) stream; if the
            // first open throws, both streams stay null when handed to the parser.
            inCategory = getJsonAppData();
            inSetting = getJsonSettingsData();
        }catch(IOException e){
            e.printStackTrace();
        }

        Map<SettingSection, ArrayList<GoProSetting>> result = parser.parseSettingSections(inCategory, inSetting, new ISettingFactory<SettingSection, GoProSetting, SettingOption>(){
            @Override
            public GoProSetting createSetting(String settingId, String operation, String label){
                // New settings start with a fourth constructor argument of zero.
                return new GoProSetting(settingId, label, operation, 0);
            }

            @Override
            public SettingOption createOption(GoProSetting setting, int value, String label){
                // Each option copies its setting's operation and is attached to it here, so the
                // factory builds the setting-option tree as the parser reports it.
                SettingOption result = new SettingOption(label, value);
                result.setOperation(setting.getOperation());
                setting.addOption(result);
                return result;
            }

            @Override
            public void setType(GoProSetting setting, String widgetType){
                WidgetType type = WidgetType.valueOfName(widgetType);
                setting.setType(type);
                // Only options already attached when this runs get the widget type; options
                // created later keep their own.
                for(SettingOption option : setting.getOptions()){
                    option.setType(type);
                }
            }

            @Override
            public void setDisplayName(GoProSetting setting, String label){
                setting.setDisplayName(label);
            }

            @Override
            public SettingSection createSettingCategory(String name, String label){
                return new SettingSection(name, label);
            }
        });
        // Both streams are closed after parsing whether or not they opened.
        GPStreamUtil.closeQuietly(inCategory);
        GPStreamUtil.closeQuietly(inSetting);

        //Filter result set
        Set<SettingSection> sectionsToRemove = new HashSet<SettingSection>();
        for(SettingSection section : result.keySet()){
            // Replacing the value for an existing key is not a structural change, so it is allowed
            // while iterating the key set.
            result.put(section, GPCommon.select(result.get(section), filter));

            if(result.get(section).isEmpty()){
                sectionsToRemove.add(section);
            }
        }

        // Removal waits until after the loop because removing keys during the key-set iteration
        // would cause a ConcurrentModificationException.
        for(SettingSection section : sectionsToRemove){
            result.remove(section);
        }
        return result;
    }

    /**
     * Return the blacklists for this camera.
     */
    public ArrayList<SettingBlackList> getBlackLists(){
        // Models below 12 parse their blacklists; all others get a new empty list, so callers such
        // as isFeatureAllowed always receive a non-null list.
        return (mCamera.getModel() < 12 ? getLegacyBlacklists() : new ArrayList<SettingBlackList>());
    }

    /**
     * Parse the blacklist from the stored resource.
     */
    ArrayList<SettingBlackList> getLegacyBlacklists(){
        InputStream menuStream = null;
        try{
            // Blacklists are read from the same filters resource as the settings, not from the
            // model resource.
            menuStream = getJsonSettingsData();
        }catch(IOException e){
            e.printStackTrace();
        }
        LegacyBlackListParser parser = new LegacyBlackListParser();
        try{
            return parser.parseBlackList(menuStream);
        }finally{
            // The stream is closed even when parsing throws, and the parser's exception still
            // reaches the caller.
            GPStreamUtil.closeQuietly(menuStream);
        }
    }

    /**
     * This method loop through all settings and set the visibility flag
     * 
     * @param settings The settings to parse
     */
    public void initializeVisibility(Map<SettingSection, ArrayList<GoProSetting>> settings){
        for(ArrayList<GoProSetting> current : settings.values()){
            for(GoProSetting item : current){
                // Each setting updates its own visibility flag; the map and lists are not changed.
                item.checkVisibility();
            }
        }
    }

    /**
     * Return the input stream for the Json resource file with the list of settings.
     * 
     * @throws IOException
     */
    private InputStream getJsonSettingsData() throws IOException{
        int resourceId;

        // Models 1, 2, 3, 4 and 10 each have their own filters file; any other model number falls
        // to the version check.
        switch (mCamera.getModel()) {
            case 1:
                resourceId = R.raw.filters_hd2;
                break;

            case 2:
                resourceId = R.raw.filters_mav_shores;
                break;

            case 3:
                resourceId = R.raw.filters_mav_blacks;
                break;

            case 4:
                resourceId = R.raw.filters_mav_todos;
                break;

            case 10:
                resourceId = R.raw.filters_indo_uluwatu;
                break;
            
            // Example: a camera reporting 1.30.0 compares at or above 1.25.0 and gets the phase2
            // file, while 1.24.0 or a null version object gets the base file.
            default:

                // check the version to determine which database to load.
                if (mCamera.getCameraVersionObj() != null && mCamera.getCameraVersionObj().compareTo(new GPVersion(1, 25, 0)) >= 0)
                    resourceId = R.raw.filters_indo_bawa_phase2;
                else
                    resourceId = R.raw.filters_indo_bawa;

                break;
        }

        // The caller owns the returned stream and must close it.
        return mContext.getResources().openRawResource(resourceId);
    }

    /**
     * Return the input stream for the Json resource file with the list of settings and categories.
     * 
     * @throws IOException
     */
    private InputStream getJsonAppData() throws IOException{
        int resourceId;

        // Models 2, 3 and 4 share one model file, while each of them has its own filters file.
        switch (mCamera.getModel()) {

            case 1:
                resourceId = R.raw.model_hd2;
                break;

            case 2:
            case 3:
            case 4:
                resourceId = R.raw.model_mav;
                break;
                
            case 10:
                resourceId = R.raw.model_indo;
                break;

            // Below 1.25.0, or with no version object, unlisted models reuse the model 10 file but
            // still read their own filters file.
            default:

                // check the version to determine which database to load.
                if (mCamera.getCameraVersionObj() != null && mCamera.getCameraVersionObj().compareTo(new GPVersion(1, 25, 0)) >= 0)
                    resourceId = R.raw.model_indo_bawa_phase2;
                else
                    resourceId = R.raw.model_indo;

                break;
        }

        return mContext.getResources().openRawResource(resourceId);
    }

    /**
     * Called from the static initializer; it returns the shared map itself, and calling it again
     * only rewrites the same entries.
     */
    public static HashMap<String, Integer> buildLabelLookup(){
        //Common Labels
        mLabelLookup.put("CAMERA_RESET_DEFAULT_ADVANCED_SETTINGS_ID", R.string.setting_protune_reset);
        // Keys must match the label ids used in the JSON resources exactly; an id not listed here
        // gets a null label from the lookup.
        mLabelLookup.put("CAMERA_BEEPING_SOUND_ID", R.string.setting_sound);
        mLabelLookup.put("CAMERA_BURST_RATE_ID", R.string.setting_burst_rate);
        mLabelLookup.put("CAMERA_CONTINUOUS_SHOT_ID", R.string.setting_continuous_shot);
        mLabelLookup.put("CAMERA_DEFAULT_POWER_ON_ID", R.string.setting_defaultpower);
        mLabelLookup.put("CAMERA_FIELD_OF_VIEW_ID", R.string.setting_fov);
        mLabelLookup.put("CAMERA_FRAME_RATE_ID", R.string.setting_frame_rate);
        mLabelLookup.put("CAMERA_LED_BLINKING_ID", R.string.setting_led);
        mLabelLookup.put("CAMERA_LOOPING_ID", R.string.setting_looping);
        mLabelLookup.put("CAMERA_PHOTO_RESOLUTION_ID", R.string.setting_photo_resolution);
        mLabelLookup.put("CAMERA_PREVIEW_ID", R.string.setting_preview);
        mLabelLookup.put("CAMERA_PROTUNE_ID", R.string.setting_protune);
        mLabelLookup.put("CAMERA_SPOT_METER_ID", R.string.setting_spotmeter);
        mLabelLookup.put("CAMERA_TIME_INTERVAL_ID", R.string.setting_time_lapse);
        mLabelLookup.put("CAMERA_UPSIDE_DOWN_IMAGE_CAPTURE_ID", R.string.setting_updown);
        mLabelLookup.put("CAMERA_VIDEO_PLUS_PHOTO_ID", R.string.setting_video_photo);
        mLabelLookup.put("CAMERA_VIDEO_RESOLUTION_ID", R.string.setting_video_res);
        mLabelLookup.put("CAMERA_VIDEO_STANDARD_MODE_ID", R.string.setting_ntsc);

        //Protune
        mLabelLookup.put("CAMERA_COLOR_ID", R.string.setting_color);
        mLabelLookup.put("CAMERA_EXPOSURE_COMPENSATION_ID", R.string.setting_exposure_compensation);
        mLabelLookup.put("CAMERA_GAIN_ID", R.string.setting_gain);
        mLabelLookup.put("CAMERA_SHARPNESS_ID", R.string.setting_sharpness);
        mLabelLookup.put("CAMERA_WHITE_BALANCE_ID", R.string.setting_white_balance);

        //MainMenu
        mLabelLookup.put("CAMERA_LOCATE_ID", R.string.locate_camera);
        mLabelLookup.put("CAMERA_LOW_LIGHT_ID", R.string.setting_low_light);
        mLabelLookup.put("CAMERA_DELETE_LAST_FILE_ID", R.string.delete_last_file);
        mLabelLookup.put("CAMERA_DELETE_ALL_FILES_ID", R.string.delete_all_files_from_sd_card);

        mLabelLookup.put("DUAL_CAMERA_VERSION_ID", R.string.version);

        // Group ids label the sections created through createSettingCategory, alongside the
        // setting labels above.
        mLabelLookup.put("GPCAMERA_GROUP_CAMERA_SETTINGS_ID", R.string.section_camera_settings);
        mLabelLookup.put("GPCAMERA_GROUP_CAPTURE_SETTINGS_ID", R.string.section_capture_settings);
        mLabelLookup.put("GPCAMERA_GROUP_ADVANCED_SETTINGS_ID", R.string.section_advanced_settings);
        mLabelLookup.put("GPCAMERA_GROUP_SETUP_ID", R.string.section_setup);
        mLabelLookup.put("GPCAMERA_GROUP_DELETE_ID", R.string.section_delete);
        mLabelLookup.put("GPCAMERA_GROUP_WIFI_NETWORK_ID", R.string.section_wireless_settings);
        mLabelLookup.put("GPCAMERA_GROUP_WIRELESS_CONTROLS", R.string.section_wireless_controls);
        mLabelLookup.put("GPCAMERA_GROUP_CAMERA_STATUS", R.string.section_camera_status);
        mLabelLookup.put("GPCAMERA_GROUP_CAMERA_INFO", R.string.section_camera_info);
        return mLabelLookup;
    }
}
