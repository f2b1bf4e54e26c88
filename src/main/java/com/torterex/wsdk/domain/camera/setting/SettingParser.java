/*
 * Turns a camera's JSON settings description into model objects that the rest of the settings code
 * uses. Gson reads the whole stream into one response object. Settings from every mode and all
 * commands are then built as GoProSetting objects and stored in a single map keyed by id. Display
 * hints look those objects up, set their widget type and precedence, and group them into sections.
 * Filters become SettingBlackList rules, and the service endpoints are copied into a name-keyed
 * map. As a side effect, the caller's map receives each command's URL.
 */
package com.torterex.wsdk.domain.camera.setting;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.CameraService;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.GsonCommand;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.GsonCommandHint;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.GsonDisplayHint;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.GsonFilterCriteria;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.GsonInfo;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.GsonSetting;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.GsonSettingFilter;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.GsonSettingHint;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.GsonSettingMode;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.GsonSettingOption;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels.GsonSettingResponse;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingParser {

	/**
	 * Plain holder that only parseSettingSections fills; every field is assigned before it is
	 * returned.
	 */
	public static class SettingParseResults {
		public Collection<GoProSetting> SettingsFlatList;
		public ArrayList<SettingBlackList> Filters;
		public Map<SettingSection, ArrayList<GoProSetting>> SettingsByDisplayHints;
		public GsonInfo CameraInfo;
		public Map<String, CameraService> cameraServices;
		public List<GsonSettingMode> Modes;
        public float Version;
	}

	/**
	 * setType and setDisplayName are empty, so type and label come only from the constructor
	 * arguments and later direct setter calls in the parser.
	 */
	private class GsonSettingFactory implements ISettingFactory<SettingSection, GoProSetting, SettingOption> {

		@Override
		public SettingSection createSettingCategory(String categoryId,
				String categoryLabel) {
			return new SettingSection(categoryId, categoryLabel);
		}

		@Override
		public GoProSetting createSetting(String key, String operation, String defaultName) {					
			// Precedence starts at 0 and is replaced only when a display hint mentions this
			// setting.
			return new GoProSetting(key, defaultName, operation, 0);
		}

		@Override
		public void setType(GoProSetting setting, String type) {

		}

		@Override
		public SettingOption createOption(GoProSetting setting, int value, String defaultName) {
			SettingOption option = new SettingOption(defaultName, value);
			// The option copies its setting's operation so that SettingOption equality tells apart
			// equal values that belong to different settings.
			option.setOperation(setting.getOperation());

			// Attaching here is what fills the setting's option list; the returned option is not
			// needed by the parser.
			setting.addOption(option);				
			return option;
		}

		@Override
		public void setDisplayName(GoProSetting setting, String displayName) {

		}
	}

	private final GsonSettingFactory mFactory;
	private final Gson mGson;
	private final ILabelLookup mLabelLookup;

	public SettingParser() {
		this(null);
	}

	public SettingParser(ILabelLookup labelLookup) {
		mGson = new Gson();
		mFactory = new GsonSettingFactory();
		mLabelLookup = labelLookup;
	}

	/**
	 * Each setting_id and command_key named in a display hint must match a setting or command
	 * parsed earlier in this same call, because the lookup result is used without a null check.
	 * commandUrlsById is written to, not cleared, so entries from earlier calls stay.
	 */
	public SettingParseResults parseSettingSections(
			InputStream jsonGpControlData, 
			HashMap<String, String> commandUrlsById) {
		
		// The reader is not closed here, so the caller keeps ownership of the stream.
		InputStreamReader reader = new InputStreamReader(jsonGpControlData);

		GsonSettingResponse gsonHost = this.mGson.fromJson(reader, GsonSettingResponse.class);

		Map<SettingSection, ArrayList<GoProSetting>> settingsBySection = new LinkedHashMap<SettingSection, ArrayList<GoProSetting>>();
		HashMap<String, GoProSetting> settingsByID = new HashMap<String, GoProSetting>();

		// Settings are keyed by their numeric id as a string, so if the same id appears in two
		// modes, the later mode's object replaces the earlier one in the map.
		for (GsonSettingMode gsonMode : gsonHost.modes) {

			for (GsonSetting gsonSetting : gsonMode.settings) {

				String key = String.valueOf(gsonSetting.id);

				// The operation becomes a path such as "/setting/2" for id 2; the label lookup may
				// replace the JSON display name.
				GoProSetting currentItem = this.mFactory.createSetting(key, "/setting/" + key, getLabel(key,gsonSetting.display_name));	

				settingsByID.put(key, currentItem);

				for (GsonSettingOption option : gsonSetting.options) {		
					this.mFactory.createOption(currentItem, option.value, option.display_name);
				}
			}
		}

		for (GsonCommand gsonCommand : gsonHost.commands) {

			// A command uses its key as both key and operation, which is why it can be stored and
			// looked up by getOperation().
			GoProSetting currentItem = this.mFactory.createSetting(gsonCommand.key, gsonCommand.key, getLabel(gsonCommand.key, gsonCommand.display_name));	
			currentItem.setMinLength(gsonCommand.min_length);
			currentItem.setMaxLength(gsonCommand.max_length);
			currentItem.setValidationRegex(gsonCommand.regex);
			currentItem.setType(WidgetType.valueOfName(gsonCommand.widget_type));
			
			// Fixed URLs for the wireless remote pairing commands.
            if (TextUtils.equals(gsonCommand.key, "GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID")) {
                gsonCommand.url = "/command/wireless/rc/pair";
            }
            if (TextUtils.equals(gsonCommand.key, "GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID")) {
                gsonCommand.url = "/setting/63/2";
            }
			// The URL is recorded after the overrides above, so the map holds the fixed paths for
			// those two keys; a repeated key overwrites the earlier URL.
			commandUrlsById.put(gsonCommand.key, gsonCommand.url);			

			settingsByID.put(currentItem.getOperation(), currentItem);
		}

		// Sections keep the order of display_hints because settingsBySection is a LinkedHashMap.
		for (GsonDisplayHint gsonHint : gsonHost.display_hints) {

			SettingSection currentSection = this.mFactory.createSettingCategory(gsonHint.key, getLabel(gsonHint.key, gsonHint.display_name));
			ArrayList<GoProSetting> currentSettings = new ArrayList<GoProSetting>();

			for(GsonSettingHint setting_hint : gsonHint.settings) {
				GoProSetting setting = settingsByID.get(String.valueOf(setting_hint.setting_id));
				// The hint's widget type overrides the setting's type; a name that WidgetType does
				// not know becomes Unknown.
				setting.setType(WidgetType.valueOfName(setting_hint.widget_type));
				setting.setPrecedence(setting_hint.precedence);
				currentSettings.add(setting);
			}			
			for(GsonCommandHint command_hint : gsonHint.commands) {
				GoProSetting setting = settingsByID.get(command_hint.command_key);
				setting.setPrecedence(command_hint.precedence);
				currentSettings.add(setting);
			}
			// Collections.sort is stable, so items with equal precedence keep hint order, with
			// settings ahead of commands.
			Collections.sort(currentSettings, this.mSettingComparator);
			settingsBySection.put(currentSection, new ArrayList<GoProSetting>(currentSettings));
		}

		ArrayList<SettingBlackList> filters = new ArrayList<SettingBlackList>();

		// Each filter becomes one rule; every activated_by pair must match at once for its
		// blacklist to apply.
		for(GsonSettingFilter filter : gsonHost.filters) {
			SettingBlackList current = new SettingBlackList();

			for (GsonFilterCriteria criteria : filter.activated_by) {
				current.addCondition(String.valueOf(criteria.setting_id), criteria.setting_value);
			}

			final String affecting = String.valueOf(filter.blacklist.setting_id); // safe as long as 1 settings are being blocked
			for (int i : filter.blacklist.values) {
				current.addAffected(affecting, i);
			}

			filters.add(current);
		}
		
		HashMap<String, CameraService> serviceMap = new HashMap<String, CameraService>();
		
		// The v2 live stream endpoints are preferred and the older ones are used only when v2 is
		// null.
		serviceMap.put("live_stream_start", gsonHost.services.live_stream_start_v2 != null ? gsonHost.services.live_stream_start_v2 : gsonHost.services.live_stream_start);
		serviceMap.put("live_stream_stop", gsonHost.services.live_stream_stop_v2 != null ? gsonHost.services.live_stream_stop_v2 : gsonHost.services.live_stream_stop);
		serviceMap.put("media_list", gsonHost.services.media_list);
		serviceMap.put("media_metadata", gsonHost.services.media_metadata);
		serviceMap.put("platform_auth", gsonHost.services.platform_auth);
		serviceMap.put("fw_update", gsonHost.services.fw_update);

        // The analytics endpoints are added only as a pair; if either one is missing, neither key
        // is put in the map.
        if (gsonHost.services.analytics_file_clear != null && gsonHost.services.analytics_file_get != null) {
            serviceMap.put("analytics_file_clear", gsonHost.services.analytics_file_clear);
            serviceMap.put("analytics_file_get", gsonHost.services.analytics_file_get);
        }

		SettingParseResults parseResult = new SettingParseResults();
		parseResult.Filters = filters;
		parseResult.SettingsByDisplayHints = settingsBySection;
		// This is the HashMap's values view, so the order is unspecified and it includes settings
		// and commands that no display hint mentions.
		parseResult.SettingsFlatList = settingsByID.values();
		parseResult.CameraInfo = gsonHost.info;
		parseResult.cameraServices = serviceMap;
		parseResult.Modes = gsonHost.modes;
        parseResult.Version = gsonHost.version;

		return parseResult;
	}

	/**
	 * A non-null label from the lookup wins over the JSON display name; with no lookup, the JSON
	 * name is used unchanged.
	 */
	private String getLabel(String key, String defaultValue) {
		if (mLabelLookup != null && mLabelLookup.getLabel(key) != null) {
			return mLabelLookup.getLabel(key);
		}

		return defaultValue;
	}

	/**
	 * Sorts by ascending precedence, for example 2 before 5. The explicit comparisons avoid the
	 * overflow that subtracting large or negative ints could cause.
	 */
	private final Comparator<GoProSetting> mSettingComparator = new Comparator<GoProSetting>() {
		@Override
		public int compare(GoProSetting lhs, GoProSetting rhs) {
			int left = lhs.getPrecedence();
			int right = rhs.getPrecedence();

			return left > right ? 1 : (left < right) ? -1 : 0;
		}
	};
}
