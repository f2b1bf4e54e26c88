/*
 * Plain field classes that Gson fills from the settings JSON by matching field names to keys, so
 * renaming a field breaks its mapping. The response nests modes with settings and options, command
 * definitions, display hints that point at settings by id and at commands by key, filters, and
 * service URLs.
 */
package com.torterex.wsdk.domain.camera.setting;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson models of the camera's settings definition, named after its JSON keys. Absent lists read
 * as empty.
 */
public class GsonSettingModels {

    public static class GsonSettingResponse {
        /**
         * Primitive fields missing from the JSON keep 0, or 0.0 for version, and string fields
         * stay null.
         */
        public float version;
        /**
         * Unlike the lists and services, info has no default and stays null when its key is
         * absent.
         */
        public GsonInfo info;
        public List<GsonSettingMode> modes = new ArrayList<>();
        public List<GsonCommand> commands = new ArrayList<>();
        public List<GsonDisplayHint> display_hints = new ArrayList<>();
        public List<GsonSettingFilter> filters = new ArrayList<>();
        /**
         * Defaults to an empty object, so an absent service reads as a null CameraService field
         * rather than a null container.
         */
        public GsonServices services = new GsonServices();
    }

    public static class GsonInfo {
        public int model_number;
        public String firmware_version;
        public String serial_number;
        public String ap_mac;
        public String ap_ssid;
        public String ap_has_default_credentials;
    }

    public static class GsonServices {
        public CameraService live_stream_start;
        public CameraService live_stream_start_v2;
        public CameraService live_stream_stop;
        public CameraService live_stream_stop_v2;
        public CameraService media_list;
        public CameraService media_metadata;
        public CameraService platform_auth;
        public CameraService fw_update;
        public CameraService analytics_file_clear;
        public CameraService analytics_file_get;
    }

    public static class CameraService {
        public String url;
    }

    public static class GsonSettingMode {
        public int value;
        public List<GsonSetting> settings = new ArrayList<>();
    }

    public static class GsonSetting {
        public int id;
        public String display_name;
        public List<GsonSettingOption> options = new ArrayList<>();
    }

    public static class GsonSettingOption {
        public int value;
        public String display_name;
    }

    public static class GsonCommand {
        public String key;
        public String display_name;
        public String url;
        public String widget_type;
        public String regex;
        public int min_length;
        public int max_length;
    }

    public static class GsonDisplayHint {
        public String key;
        public String display_name;
        public List<GsonSettingHint> settings = new ArrayList<>();
        public List<GsonCommandHint> commands = new ArrayList<>();
    }

    public static class GsonSettingHint {
        public int setting_id;
        public String widget_type;
        public int precedence;
    }

    public static class GsonCommandHint {
        public String command_key;
        public int precedence;
    }

    public static class GsonSettingFilter {
        /**
         * Each filter pairs a list of setting id and value criteria with one blacklist; blacklist
         * has no default and is null when absent.
         */
        public List<GsonFilterCriteria> activated_by = new ArrayList<>();
        public GsonBlacklist blacklist;
    }

    public static class GsonFilterCriteria {
        public int setting_id;
        public int setting_value;
    }

    public static class GsonBlacklist {
        public int setting_id;
        /**
         * Defaults to an empty array, so a missing values key yields no entries rather than null.
         */
        public int[] values = new int[0];
    }
}
