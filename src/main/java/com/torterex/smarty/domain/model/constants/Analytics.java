/*
 * Holds the fixed strings used as analytics screen names, event categories, actions, labels and
 * Tag Manager event names, plus small helpers that build the values sent with them. The top-level
 * methods describe the device from android.os.Build: capitalize tidies a word, getDeviceName
 * merges manufacturer and model, and getBuildInfo joins many Build fields into BUILD_INFO once,
 * when the class initializes. Screen and Events are plain string holders. The GTM classes pair
 * each event name with private payload keys and static builders that hand alternating keys and
 * values to DataLayer.mapOf. Every builder is static and reads only its arguments and constants,
 * so calls share no state.
 */
package com.torterex.smarty.domain.model.constants;

import android.os.Build;

import com.google.android.gms.tagmanager.DataLayer;
import com.torterex.common.GPTextUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Documentation of analytic events/names/labels etc.
 *
 */
public class Analytics {
    /**
     * Set once, when the class is first initialized, and the same string is read every time after
     * that. getBuildInfo reads only Build fields and a system property, never other fields of this
     * class, so declaring this first does not reach any field before it is set.
     */
    public static final String BUILD_INFO = getBuildInfo();

    /**
     * Plain title-case labels. The High/Low pairs differ only in their last word. getMediaMessage
     * can add a media type to any base text, for example "Copy Failed" with photos and videos
     * gives "Copy Failed (Both)".
     */
    public static final String COPY_FAILED = "Copy Failed";
    public static final String COPY_BATCH_HIGH = "Copy Batch High";
    public static final String COPY_BATCH_LOW = "Copy Batch Low";
    public static final String COPY_FILE_HIGH = "Copy File High";
    public static final String COPY_FILE_LOW = "Copy File Low";
    public static final String DELETE_BATCH = "Delete Batch";
    public static final String DELETE_FILE = "Delete File";
    public static final String NEED_FIRMWARE_UPDATE = "Firmware Update Required";
    public static final String PRO_LEVEL_MEDIA = "Pro Level Media";
    /**
     * Same text as Events.Network.CATEGORY, so either constant yields the identical string
     * "Network".
     */
    public static final String CATEGORY_NETWORK = "Network";
    public static final String SETTINGS_WIFI_PASSWORD = "Camera Settings - Wi-Fi Settings";
    /**
     * Unlike its neighbours, this value lacks the "Camera Settings - Wi-Fi Settings" prefix. The
     * constant name and the text differ, so search by value when tracing where an event comes
     * from.
     */
    public static final String SETTINGS_WIFI_PASSWORD_FORCED = "Password Change";
    public static final String SETTINGS_WIFI_PASSWORD_APPLIED = "Camera Settings - Wi-Fi Settings Applying";
    public static final String SETTINGS_WIFI_PASSWORD_MANUAL = "Camera Settings - Wi-Fi Settings Manual";
    public static final String LOW_DEVICE_SPACE = "Low Space";
    public static final String LOW_DEVICE_BATTERY = "Low Device Battery";
    public static final String LOW_CAMERA_BATTERY = "Low Camera Battery";



    /**
     * Upper-cases only the first character and keeps the rest as is. Null or empty input returns
     * "" rather than throwing, so callers get no null back.
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        // A string that already starts upper-case is returned unchanged, so "ACME" and "Acme" both
        // pass through. Only "acme" becomes "Acme", and "aCME" becomes "ACME".
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            // A char plus a String concatenates into a String, so the upper-cased first letter is
            // joined to the untouched rest.
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Builds a readable device name from Build.MANUFACTURER and Build.MODEL, avoiding a repeated
     * maker when the model already includes it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. Manufacturer "acme" with model "acme X1" gives "Acme X1".
        // Manufacturer "ACME" with model "Acme X1" fails the test and gives "ACME Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            // Only the manufacturer is capitalized here; the model is appended exactly as
            // reported, after a single space.
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Gathers hardware and firmware identifiers in a fixed order and joins them with commas. The
     * order of the add calls defines the position of each field in the result, so reordering or
     * inserting lines changes what each position means for anyone reading the output. Build fields
     * the device does not report read as Build.UNKNOWN.
     */
    public static String getBuildInfo() {
        LinkedList<String> info = new LinkedList<>();
        info.add(Build.BOARD);
        info.add(Build.BOOTLOADER);
        info.add(Build.BRAND);
        info.add(Build.CPU_ABI);
        info.add(Build.CPU_ABI2);
        info.add(Build.DEVICE);
        info.add(Build.DISPLAY);
        info.add(Build.HARDWARE);
        info.add(Build.MANUFACTURER);
        info.add(Build.MODEL);
        info.add(Build.PRODUCT);
        // The "" default keeps a null out of the list when the property is not set.
        info.add(System.getProperty("java.library.path", ""));
        return GPTextUtil.join(info, ",");
    }

    /**
     * Media type words, and a helper that tags a message with the kind of media involved.
     */
    public static final class MediaType {
        public static final String PHOTO = "Photo";
        public static final String VIDEO = "Video";
        public static final String BOTH = "Both";

        /**
         * Package-private format: base text, a space, then the media type in parentheses.
         */
        static final String FORMAT_MEDIA = "%s (%s)";

        /**
         * Checks both flags first, then each alone. Photos only with "Delete Batch" gives "Delete
         * Batch (Photo)". Videos only gives "Delete Batch (Video)". Both flags give "Delete Batch
         * (Both)". A null baseMsg is printed as "null" by String.format.
         */
        public static String getMediaMessage(final String baseMsg, final boolean hasPhotos, final boolean hasVideos) {
            if (hasPhotos && hasVideos) {
                return String.format(Locale.ENGLISH, FORMAT_MEDIA, baseMsg, BOTH);
            } else if (hasPhotos) {
                return String.format(Locale.ENGLISH, FORMAT_MEDIA, baseMsg, PHOTO);
            } else if (hasVideos) {
                return String.format(Locale.ENGLISH, FORMAT_MEDIA, baseMsg, VIDEO);
            } else {
                // With neither flag set the result is "" whatever baseMsg holds, so callers get an
                // empty string, not the bare base text.
                return "";
            }
        }
    }

    /**
     * Screen names, grouped by area of the app. Each group is a holder of string constants only.
     */
    public static class Screen {

        public static class MOD {
            public static final String POD = "Photo of the Day";
            public static final String CHANNEL = "Channel";
        }

        public static class General {
            public static final String LAUNCH = "Launch";
            public static final String SPLASH = "Splash";
        }

        public static class CameraRoll {
            /**
             * Every value shares the "Media View - " prefix and ends with the kind of media shown.
             */
            public static final String VIDEO = "Media View - Video";
            public static final String PHOTO = "Media View - Photo";
            public static final String BURST = "Media View - Burst";
            public static final String TIMELAPSE = "Media View - Timelapse";
            public static final String CONTINUOUS = "Media View - Continuous";
            public static final String PHOTO_PLUS_VIDEO = "Media View - Photo + Video";
        }

        /**
         * Screen names for the firmware update steps, each prefixed "OTA - ".
         */
        public static class OTA {
            public static final String PREFLIGHT = "OTA - Preflight Check";
            public static final String LEGAL = "OTA - Legal";
            public static final String RELEASE_NOTES = "OTA - Release Notes";
            public static final String TRANSFER = "OTA - Transfer";
            public static final String VALIDATING = "OTA - Validating";
            /**
             * The constant is named STARTING_INSTALL but its text is "OTA - Updating".
             */
            public static final String STARTING_INSTALL = "OTA - Updating";
            public static final String CANCELLED = "OTA - Cancelled";
            public static final String OUTCOME_GOOD = "OTA - Outcome Good";
            public static final String OUTCOME_BAD = "OTA - Outcome Bad";
        }
    }

    /**
     * Event strings grouped by category. Most groups hold a CATEGORY plus nested Name and Label
     * holders. LegacyEvent.getUpdateMap takes category, action and label as plain strings, so the
     * types do not check that a constant goes in the right slot.
     */
    public static class Events {
        public static class Compatibility {
            public static final String CATEGORY = "Compatibility";


            /**
             * Label texts for the Compatibility category; sentence case, unlike the title-case
             * names below.
             */
            public static class Label {
                public static final String MEDIA_LOAD_FAILED = "Media load failed";
                public static final String CAMERA_POWER_OFF = "Camera power off";
                public static final String NO_LRV_AVAILABLE = "No LRV available";
            }

            /**
             * The two playback names differ only in their suffix, " - GoPro Album" or " - Camera
             * Roll".
             */
            public static class Name {
                public static final String PREVIEW_NOT_AVAILABLE = "Preview not available";
                public static final String PLAYBACK_NOT_AVAILABLE_GOPRO_ALBUM = "Playback not available - GoPro Album";
                public static final String PLAYBACK_NOT_AVAILABLE_CAMERA_ROLL = "Playback not available - Camera Roll";
            }
        }

        public static class OTA {
            /**
             * Category text matches the one-word prefix used by the OTA screen names.
             */
            public static final String CATEGORY = "OTA";

            public static class Name {
                public static final String UPDATE_AVAILABLE_HOME = "Update Available - Home";
                public static final String UPDATE_AVAILABLE_LIST = "Update Available - List";
                public static final String CATALOG_FETCH_OK = "CatalogFetch - OK";
                public static final String CATALOG_FETCH_FAIL = "CatalogFetch - Fail";
                public static final String CATALOG_SSL_FAIL = "Catalog SSL FAIL";
                public static final String FIRMWARE_DOWNLOAD_OK = "FirmwareDownload - OK";
                public static final String FIRMWARE_DOWNLOAD_FAIL = "FirmwareDownload - Fail";
                public static final String FIRMWARE_DOWNLOAD_RESUME = "FirmwareDownload - Resume";
                public static final String FIRMWARE_VALIDATE_OK = "FirmwareValidation - OK";
                public static final String FIRMWARE_VALIDATE_FAIL = "FirmwareValidation - Fail";
                public static final String PREFLIGHT_ERROR = "Preflight";
                public static final String START_OTA_MODE_OK = "StartOTAMode - OK";
                public static final String START_OTA_MODE_FAIL = "StartOTAMode - Fail";
                public static final String OUTCOME_OK = "Outcome - OK";
                public static final String OUTCOME_FAIL = "Outcome - Fail";
                /**
                 * "Error" is the text here, while the constant is named UPDATE_ERROR.
                 */
                public static final String UPDATE_ERROR = "Error";
            }

            public static class Label {
                /**
                 * Generic label. The Preflight holder below groups the upper-case preflight codes.
                 */
                public static final String TIMEOUT = "Timeout";

                public static class Preflight {
                    /**
                     * Codes are upper case with no spaces, unlike the other labels. Several names
                     * differ from their values: LOW_DEVICE_BATTERY is "DEVICELOWBATTERY" and
                     * WEAK_WIFI is "LOWSIGNAL".
                     */
                    public static final String BUSY = "CAMERABUSY";
                    public static final String CAMERAOFF = "CAMERAOFF";
                    public static final String LOW_DEVICE_BATTERY = "DEVICELOWBATTERY";
                    public static final String CAMERA_LOW_BATTERY = "CAMERALOWBATTERY";
                    public static final String NOSD = "NOSD";
                    public static final String SDFULL = "SDFULL";
                    public static final String WEAK_WIFI = "LOWSIGNAL";
                }
            }
        }

        public static class DeviceOs {
            /**
             * Ends in " - ", so it reads as a prefix; appending "Codec" would give "Device OS -
             * Codec".
             */
            public static final String CATEGORY = "Device OS - ";

            public static class Name {
                public static final String NATIVE_H_264_DECODER = "Native h.264 decoder";
            }

            public static class Label {
                /**
                 * Yes/No answer labels, with capital first letters.
                 */
                public static final String YES = "Yes";
                public static final String NO = "No";
            }
        }

        public static class SmartWireless {
            public static final String CATEGORY = "SmartWireless";

            public static class Name {
                public static final String WIFI_PAIRED = "WiFi paired";

            }

            public static class Label {
                public static final String POWERED_ON_VIA_WIFI = "Turned camera on via WiFi";
            }
        }

        public static class CameraModes {

            /**
             * Both values end in " - " and read as prefixes, for example CAMERA_MODES plus "Video"
             * gives "Camera Mode - Video".
             */
            public static final String CAMERA_MODES = "Camera Mode - ";
            public static final String CAMERA_SUBMODES = "Camera Submode - ";

        }

        public static class CameraSettings {

            public static final String CATEGORY = "Camera Settings";

            public static class Label {
                public static final String SUCCEEDED = "Succeeded";
                public static final String PRESSED = "Pressed";
            }

            /**
             * Nested inside CameraSettings but carries its own CATEGORY, "Camera Status", not the
             * outer "Camera Settings".
             */
            public static class CameraStatus {
                public static final String CATEGORY = "Camera Status";

                public static class Name {
                    public static final String SD_CARD_CAPACITY = "SD Card Capacity";

                }
            }

            /**
             * Like CameraStatus, its CATEGORY is separate from the enclosing CameraSettings one.
             */
            public static class CameraInfo {
                public static final String CATEGORY = "Camera Info";

                public static class Name {
                    public static final String EDIT_WIFI_CONFIGURATION = "Edit WiFi Configuration";

                }
            }

        }

        /**
         * No CATEGORY is declared in this group, only names and labels.
         */
        public static class SettingsWifi {

            public static class Name {
                public static final String CONNECT_DIRECT = "Connect Direct";
                /**
                 * Named CONNECT_AUTO but the text sent is "Reconnect".
                 */
                public static final String CONNECT_AUTO = "Reconnect";
            }

            public static class Label {
                /**
                 * DefaultPW/CustomPW and Fail/OK are written without spaces, unlike most labels
                 * here.
                 */
                public static final String DEFAULT_PW = "DefaultPW";
                public static final String CUSTOM_PW = "CustomPW";

                public static final String FAIL = "Fail";
                public static final String OK = "OK";
            }
        }

        public static class Android {
            public static final String CATEGORY = "Android";

            public static class Name {
                public static final String UNDOCUMENTED_CLIENT_ERROR = "Undocumented Client Error";
            }
        }

        public static class App {
            public static final String CATEGORY = "App";

            public static class Name {
                public static final String POD_WALLPAPER = "Pod - Wallpaper";
                public static final String APP_SETTINGS = "App settings";
                public static final String SHOPPING = "Shopping";
            }

            public static class Label {
                public static final String ONLINE = "Online";
                public static final String OFFLINE = "Offline";
                /**
                 * On/Off and Online/Offline are paired labels.
                 */
                public static final String ON = "On";
                public static final String OFF = "Off";
                public static final String SUPPORT = "Support";
            }
        }

        public static class CameraSetUp {
            public static final String CATEGORY = "Camera Set Up";

            public static class Name {
                public static final String STARTED = "Started";
                public static final String CANCELED = "Canceled";
                public static final String SUCCESSFUL_COMPLETION = "Successful Completion";
            }

        }

        public static class CreateAccount {
            public static final String CATEGORY = "Create Account";

            public static class Name {
                public static final String START = "Start";
                public static final String SUCCESS = "Success";
            }
        }

        public static class Network {
            public static final String CATEGORY = "Network";

            public static class Name {
                public static final String CONNECT_CAMERA = "Connect Camera";
                public static final String CONNECT_WIFI = "Connect WiFi";
            }
        }

        public static class Device {
            /**
             * The only category written all in lower case, "device"; the LOAD_LIBRARY name is
             * camel case too.
             */
            public static final String CATEGORY = "device";

            public static class Name {
                public static final String LAUNCH = "Launch";
                public static final String LOAD_LIBRARY = "loadLibrary";
            }
        }

        public static class MediaLibrary {
            public static final String CATEGORY = "Media Library";

            public static class Name {
                /**
                 * Fields in this group use mixed-case names, not the upper-case style of the rest.
                 */
                public static final String Chromecast = "Chromecast";
            }

            public static class Label {
                public static final String Photo = "Photo";
                public static final String VideoStart = "Video Start";
            }
        }

        public static class DualHero {
            public static final String CATEGORY = "DualHero";

            public static class Name {
                public static final String CONNECT = "Connect";
            }
        }

        public static class HilightTagging {
            /**
             * "HiLight" spelling with a capital L in the middle is part of the text itself.
             */
            public static final String CATEGORY = "HiLight Tagging";

            public static class Name {
                public static final String VIDEO_WITH_HILIGHTS_VIEWED = "Video viewed with tags (Camera Roll)";
                public static final String PREVIOUS_HILIGHT = "Prev HiLight";
                public static final String NEXT_HILIGHT = "Next HiLight";
                public static final String HILIGHT_ADDED_DURING_RECORDING = "Tag add during recording via app";
            }
        }

        public static class Connectivity {
            public static final String CATEGORY = "Connectivity";

            public static class Name {
                public static final String SMART_WIFI_INSTALLED = "Smart WiFi App Installed";
                public static final String SMART_WIFI_INSTALLED_DISCONNECTED = "Smart WiFi App Installed - Disconnected";
                public static final String SMART_WIFI_INSTALLED_IGNORED = "Smart WiFi App Installed - Ignored";
                public static final String SMART_WIFI_INSTALLED_WEB_HELP = "Smart WiFi App Installed - Web Help";

                public static final String AVOID_POOR_WIFI_SETTING_ENABLED = "Avoid Poor Wifi Setting - Enabled";
                public static final String AVOID_POOR_WIFI_SETTING_GO_TO_SETTINGS = "Avoid Poor Wifi Setting - Go to Settings";
                public static final String AVOID_POOR_WIFI_SETTING_IGNORED = "Avoid Poor Wifi Setting - Ignored";
                /**
                 * The Avoid Poor Wifi names all begin "Avoid Poor Wifi Setting - " and differ only
                 * after that dash.
                 */
                public static final String AVOID_POOR_WIFI_SETTING_NOT_SAMSUNG = "Avoid Poor Wifi Setting - Enabled, Not Samsung";
                public static final String AVOID_POOR_WIFI_SETTING_STILL_ENABLED = "Avoid Poor Wifi Setting - Still Enabled";
                public static final String AVOID_POOR_WIFI_SETTING_WEB_HELP = "Avoid Poor Wifi Setting - Web Help";

                public static final String WIFI_OPTIMIZATION_ENABLED = "WiFi Optimization - Enabled";

                public static final String WIFI_5GHZ_ONLY_ENABLED = "WiFi 5GHz Only - Enabled";
            }
        }
    }

    /**
     * Tag Manager event names and payload keys. The five keys here are shared by the nested
     * builders, for example GTMGoProUserAccountBase uses WIDGET, METHOD, STATE and
     * VALIDATION_ERROR.
     */
    public static class GTM {

        public static final String WIDGET = "widget";
        public static final String METHOD = "method";
        public static final String STATE = "state";
        public static final String VALIDATION_ERROR = "validation-error";
        public static final String GA_ID = "gaID";

        public static class LegacyEvent {
            /**
             * Carries an event in the category/action/label/value form through a single event
             * name.
             */
            public static final String EVENT_NAME = "legacy-event"; // do not change
            public static final String CATEGORY = "category";
            public static final String ACTION = "action";
            public static final String LABEL = "label";
            public static final String VALUE = "value";

            /**
             * Builds a four-entry map, value boxed to Long. For category "Network", action
             * "Connect WiFi", label "OK" and value 1 the map is category to "Network", action to
             * "Connect WiFi", label to "OK" and value to 1L.
             */
            public static Map<String, Object> getUpdateMap(String category, String action, String label, long value) {
                // DataLayer.mapOf reads its arguments as alternating key and value pairs, so each
                // key must sit directly before its value. An odd number of arguments makes it
                // throw IllegalArgumentException.
                return DataLayer.mapOf(
                        CATEGORY, category,
                        ACTION, action,
                        LABEL, label,
                        VALUE, value);
            }
        }


        /**
         * Screen-view payload keyed by "screen-name"; pass one of the Screen constants or any
         * text.
         */
        public static class LegacyScreenView {
            public static final String EVENT_NAME = "screen"; // do not change
            public static final String SCREEN_NAME = "screen-name";

            public static Map<String, Object> getUpdateMap(String screenName) {
                return DataLayer.mapOf(SCREEN_NAME, screenName);
            }
        }


        /**
         * Payload holding only the user id, under the "user-id" key.
         */
        public static class UserIdAvailable {
            public static final String EVENT_NAME = "init-user-id-available"; // do not change
            public static final String USER_ID = "user-id";

            public static Map<String, Object> getUpdateMap(String userId) {
                return DataLayer.mapOf(USER_ID, userId);
            }
        }


        /**
         * Abstract, so it is never instantiated; subclasses reach its static members through their
         * own names, for example LoginSignup.getUpdateMap.
         */
        public static abstract class GTMGoProUserAccountBase {

            public final static String USER_LOGIN = "user login";

            /**
             * getValue returns the lower-case text sent in the payload, not the enum name, for
             * example SUCCESS gives "success".
             */
            public enum State {
                SUBMIT("submit"),
                SUCCESS("success"),
                FAILED("failed");

                private final String value;

                State(String value) {
                    this.value = value;
                }

                public String getValue() {
                    return value;
                }
            }


            /**
             * The payload uses getValue, so ONSITE is sent as "Onsite", not "ONSITE".
             */
            public enum Method {
                ONSITE("Onsite"),
                GOOGLE_PLUS("Google+"),
                FACEBOOK("Facebook");

                private final String value;

                Method(String value) {
                    this.value = value;
                }

                public String getValue() {
                    return value;
                }
            }

            /**
             * ONSITE with SUBMIT gives widget to "user login", method to "Onsite" and state to
             * "submit". A null from or to throws NullPointerException when getValue is called on
             * it.
             */
            public static Map<String, Object> getUpdateMap(Method from, State to) {
                return DataLayer.mapOf(
                        WIDGET, USER_LOGIN,
                        METHOD, from.getValue()
                        , STATE, to.getValue()
                );
            }

            /**
             * State is always "failed" here, and a fourth key carries the error text, for example
             * method "Onsite" and validation-error "bad password".
             */
            public static Map<String, Object> getErrorUpdateMap(Method from, String errorDescription) {
                return DataLayer.mapOf(
                        WIDGET, USER_LOGIN,
                        METHOD, from.getValue(),
                        STATE, State.FAILED.getValue(),
                        VALIDATION_ERROR, errorDescription);

            }
        }


        /**
         * Adds only event names; the payload builders are inherited from the base class, so its
         * maps match those of LoginSignup.
         */
        public static class LoginAuthenticationScreen extends GTMGoProUserAccountBase {

            public static final String EVENT_NAME = "login-authentication-screen";// do not change

            public static final String EVENT_NAME_ERROR = "login-authentication-screen-error";// do not change

        }

        /**
         * Same inherited builders as LoginAuthenticationScreen; only the event names differ.
         */
        public static class LoginSignup extends GTMGoProUserAccountBase {

            public static final String EVENT_NAME = "login-signup"; // do not change

            public static final String EVENT_NAME_ERROR = "login-signup-error";// do not change

        }

        public static class ConnectedDevices {

            /**
             * Payload for showing the list of known cameras.
             */
            public static class CameraSelectorShow {
                public static final String EVENT_NAME = "device-history-list"; // do not change
                private static final String NUMBER_OF_DEVICES = "number-of-devices";
                private static final String DEVICE_MODEL_STRINGS = "device-model-strings";

                /**
                 * The count is boxed to Integer, not converted to text. The model strings are
                 * combined by GPTextUtil.join with "|" as separator into one value.
                 */
                public static Map<String, Object> getUpdateMap(int numberOfDevices, Collection<String> cameraModelFwVersions) {
                    return DataLayer.mapOf(
                            NUMBER_OF_DEVICES, numberOfDevices,
                            DEVICE_MODEL_STRINGS, GPTextUtil.join(cameraModelFwVersions, "|"));
                }
            }

            public static class ContactSupportShow {
                public static final String EVENT_NAME = "user-selects-contact-support"; // do not change
            }

            public static class WiFiTroubleshootingShow {
                public static final String EVENT_NAME = "helper-screen-shown"; // do not change
            }

            /**
             * The public ERROR_AUTH and ERROR_TIMEOUT texts can be passed as errorReason, but any
             * string is accepted. This class names its constant EVENT rather than EVENT_NAME.
             */
            public static class WifiSwitchFail {
                public static final String EVENT = "device-history-list-wifi-fail"; // do not change
                private static final String ERROR = "error";
                public static final String ERROR_AUTH = "auth error";
                public static final String ERROR_TIMEOUT = "timeout";

                /**
                 * One-entry map under the "error" key.
                 */
                public static Map<String, Object> getUpdateMap(String errorReason) {
                    return DataLayer.mapOf(
                            ERROR, errorReason);
                }
            }

            public static class WifiSwitchSuccess {
                /**
                 * Same event text and same "camera-fw-number" payload key as
                 * CameraSetup.EVENT_WIFI_SUCCESSFULLY_CONNECTED, so both builders produce
                 * identical maps.
                 */
                public static final String EVENT = "wifi-successfully-connected"; // do not change
                private static final String CAMERA_FW_VERSION = "camera-fw-number";

                public static Map<String, Object> getUpdateMap(String fwVersion) {
                    return DataLayer.mapOf(
                            CAMERA_FW_VERSION, fwVersion);
                }
            }

            public static class CameraSelectorSelected {
                public static final String EVENT_NAME = "device-history-list-touched"; // do not change
                private static final String CONNECTIVITY_TYPE = "connectivity-type";
                public static final String WIFI_STATUS_VALUE_UNAVAILABLE = "none";
                public static final String WIFI_STATUS_VALUE_AVAILABLE = "WiFi";
                public static final String CAMERA_MODEL_STRING = "camera-model-string";

                /**
                 * true gives connectivity-type "WiFi", false gives "none". The model string goes
                 * under "camera-model-string" unchanged.
                 */
                public static Map<String, Object> getUpdateMap(boolean isAvailable, String cameraModelFwVersion) {
                    return DataLayer.mapOf(
                            CONNECTIVITY_TYPE, isAvailable ? WIFI_STATUS_VALUE_AVAILABLE : WIFI_STATUS_VALUE_UNAVAILABLE,
                            CAMERA_MODEL_STRING, cameraModelFwVersion
                    );
                }

            }

        }

        public static class LocalMedia {

            public static class Buttons {
                /**
                 * Record which local-media button was pressed; pass one of the BUTTON_ texts.
                 */
                public static final String EVENT = "local-media-button-pressed";// do not change
                private static final String BUTTON_LABEL = "button-name";
                public static final String BUTTON_DETAILS = "Media Details";
                public static final String BUTTON_PLAYER_CONTROLS = "Player Controls";
                public static final String BUTTON_HILIGHT = "Highlight";
                public static final String BUTTON_DELETE = "Delete";

                /**
                 * Only the button name is sent, under the "button-name" key.
                 */
                public static Map<String, Object> getUpdateMap(String buttonName) {
                    return DataLayer.mapOf(
                            BUTTON_LABEL, buttonName
                    );
                }
            }
        }

        /**
         * Payload keys in this class use underscores, "original_duration" and "clip_duration",
         * while most keys here use hyphens; the exact text must be kept.
         */
        public static class ClipFromCamera {
            public static final String EVENT_CLIP_SELECTED = "clip-selected";// do not change
            private static final String ORIGINAL_DURATION = "original_duration";
            private static final String HIGHLIGHTS = "highlights";

            public static final String EVENT_CLIP_SAVE_FAILED = "clip-save-failed";// do not change
            private static final String ERROR = "error";

            public static final String EVENT_CLIP_SHARE_STARTED = "clip-share-started";// do not change


            public static final String EVENT_CLIP_SAVE_STARTED = "clip-save-started";// do not change
            private static final String CLIP_DURATTION = "clip_duration";

            public static final String EVENT_CLIP_SAVE_SUCCESSFUL = "clip-save-successful";// do not change


            /**
             * Duration is boxed to Long and the flag to Boolean, for example 5000 and true give
             * original_duration 5000L and highlights true.
             */
            public static Map<String, Object> getClipSelectedMap(long duration, boolean hasHilights) {
                return DataLayer.mapOf(
                        ORIGINAL_DURATION, duration,
                        HIGHLIGHTS, hasHilights
                );
            }

            /**
             * One-entry map under the "error" key.
             */
            public static Map<String, Object> getClipSaveFailedMap(String errorMsg) {
                return DataLayer.mapOf(
                        ERROR, errorMsg
                );
            }

            /**
             * One-entry map holding the clip length under "clip_duration".
             */
            public static Map<String, Object> getClipSaveStartedMap(long clipDuration) {
                return DataLayer.mapOf(
                        CLIP_DURATTION, clipDuration
                );
            }
        }

        /**
         * Same payload shape as ClipFromCamera.getClipSelectedMap, except the duration key is
         * "duration".
         */
        public static class ShareFromCamera {
            public static final String EVENT_SHARE_SELECTED = "share-selected";// do not change
            private static final String DURATION = "duration";
            private static final String HIGHLIGHTS = "highlights";

            public static final String EVENT_SHARE_STARTED = "share-started";// do not change

            public static final String EVENT_SHARE_SAVE_STARTED = "share-save-started";// do not change

            public static final String EVENT_SHARE_SAVE_SUCCESSFUL = "share-save-successful";// do not change

            public static final String EVENT_SHARE_SAVE_FAILED = "share-save-failed";// do not change
            private static final String ERROR = "error";

            public static Map<String, Object> getShareSelectedMap(long duration, boolean hasHilights) {
                return DataLayer.mapOf(
                        DURATION, duration,
                        HIGHLIGHTS, hasHilights
                );
            }

            /**
             * One-entry map under "error", the same key ShareFromCamera and ClipFromCamera both
             * use.
             */
            public static Map<String, Object> getShareSaveFaileddMap(String errorMsg) {
                return DataLayer.mapOf(
                        ERROR, errorMsg
                );
            }

        }

        public static class CameraPreview {
            /**
             * An event name with no payload builder in this class.
             */
            public static final String EVENT_CAMERA_DISCONNECTED_MESSAGE = "disconnected-message";// do not change

        }



        /**
         * Its key uses an underscore, "fw_version", unlike "camera-fw-number" used in CameraSetup.
         */
        public static class CameraFirmware {
            public static final String EVENT_FIRMWARE_NOT_UPDATED = "fw-not-updated";
            private static final String FIRMWARE_VERSION = "fw_version";

            public static final Map<String, Object> getFirmwareNotUpdatedMap(String fwVersion) {
                return DataLayer.mapOf(
                        FIRMWARE_VERSION, fwVersion);
            }
        }

        /**
         * Camera setup event names, their private payload keys and builders for each one.
         */
        public static class CameraSetup {

            public static final String EVENT_WIFI_SUCCESSFULLY_CONNECTED = "wifi-successfully-connected"; // do not change
            private static final String CAMERA_FIRMWARE_NUMBER = "camera-fw-number";

            public static final String EVENT_CAMERA_DEVICE_SELECTED = "camera-device-selected"; // do not change
            private static final String DEVICE = "device";

            public static final String EVENT_CAMERA_INSTRUCTION_STEP = "camera-instruction-step"; // do not change
            private static final String CAMERA_INSTRUCTION_STEP = "instruction-step";

            public static final String EVENT_SCAN_FOR_CAMERA = "scan-for-camera"; // do not change
            private static final String SCAN_METHOD = "scan-method";
            public static final String EVENT_SCAN_FOR_CAMERA_SUCCESS = "scan-for-camera-success"; // do not change
            private static final String NUMBER_OF_DEVICES = "number-of-devices";

            public static final String EVENT_SCAN_FOR_CAMERA_EMPTY = "scan-for-camera-empty"; // do not change
            public static final String EVENT_CAMERA_PAIRED_FAILED = "camera-paired-failed"; // do not change
            private static final String ERROR_DESCRIPTION = "error";
            public static final String EVENT_CAMERA_DEFAULT_PASSWORD = "camera-default-password";
            public static final String EVENT_CAMERA_NON_DEFAULT_PASSWORD = "camera-non-default-password";

            public static final String EVENT_CAMERA_CREDENTIALS_CHANGE_FAIL = "camera-credentials-change-fail"; // do not change

            public static final String EVENT_CAMERA_CREDENTIALS_CHANGE_SUCCESS = "camera-credentials-change-success"; // do not change

            public static final String EVENT_CAMERA_PAIRED_SUCCESSFUL = "camera-paired-successful"; // do not change
            public static final String EVENT_SELECTS_SCANNED_DEVICE = "selects-scanned-device"; // do not change
            public static final String EVENT_CAMERA_CONNECTS_TO_HOME = "camera-connects-to-home"; // do not change

            /**
             * getValue gives the text sent, for example MDNS becomes "mDNS".
             */
            public enum ScanMethod {
                WIFI("WiFi"),
                BLE("BLE"),
                MDNS("mDNS");

                private String mValue;

                ScanMethod(String value) {
                    mValue = value;
                }

                public String getValue() {
                    return mValue;
                }
            }

            /**
             * Each value is used as a map key by getCameraCredentialsChangeFail, not as a value.
             */
            public enum ErrorType {

                PREFLIGHT("preflight-error"),
                RESPONSE("response-error");

                private String mValue;

                ErrorType(String value) {
                    mValue = value;
                }

                public String getValue() {
                    return mValue;
                }
            }

            /**
             * mapOf with no arguments yields a map with no entries, for events sent without
             * fields.
             */
            public static Map<String, Object> getEmptyMap() {
                return DataLayer.mapOf();
            }

            public static Map<String, Object> getCameraDeviceSelectedMap(String device) {
                return DataLayer.mapOf(
                        DEVICE, device);
            }

            /**
             * The step number is sent as text, so 3 becomes "3", unlike the boxed numbers in other
             * builders.
             */
            public static Map<String, Object> getCameraInstructionStepMap(int step) {
                return DataLayer.mapOf(
                        CAMERA_INSTRUCTION_STEP, String.valueOf(step));
            }

            public static Map<String, Object> getScanForCameraMap(ScanMethod method) {
                return DataLayer.mapOf(
                        SCAN_METHOD, method.getValue());
            }

            /**
             * Also converts the count to text, while CameraSelectorShow sends the same
             * "number-of-devices" key as a boxed Integer.
             */
            public static Map<String, Object> getScanForCameraSuccessMap(int numberOfDevices) {
                return DataLayer.mapOf(
                        NUMBER_OF_DEVICES, String.valueOf(numberOfDevices));
            }

            public static Map<String, Object> getCameraPairedFailedMap(String errorDescription) {
                return DataLayer.mapOf(
                        ERROR_DESCRIPTION, errorDescription);
            }

            /**
             * The key varies with the error type: PREFLIGHT with "timeout" gives preflight-error
             * to "timeout", and RESPONSE gives response-error. A null errorType throws
             * NullPointerException.
             */
            public static Map<String, Object> getCameraCredentialsChangeFail(ErrorType errorType, String errorDescription) {
                return DataLayer.mapOf(errorType.getValue(), errorDescription);
            }

            /**
             * Produces the same map as ConnectedDevices.WifiSwitchSuccess.getUpdateMap for the
             * same version text.
             */
            public static Map<String, Object> getWIfiSuccessfullyConnected(String firmwareVersion) {
                return DataLayer.mapOf(
                        CAMERA_FIRMWARE_NUMBER, firmwareVersion);
            }
        }

        /**
         * Event names and payload builders for moving camera logs to the app and then to the
         * cloud.
         */
        public static class CameraLogTransfer {
            public static class CameraLogToAppSpaceLimitReached {
                public static final String EVENT_NAME = "transfer-camera-log-to-app-space-limit-reached";// do not change

                private static final String SPACE_LIMIT = "space-limit";
                private static final String REMAINING_BUFFER_SPACE = "remaining-buffer-space";

                /**
                 * Both sizes are boxed to Long under "space-limit" and "remaining-buffer-space".
                 */
                public static Map<String, Object> getUpdateMap(long spaceLimit, long remainingBufferSize) {
                    return DataLayer.mapOf(
                            SPACE_LIMIT, spaceLimit,
                            REMAINING_BUFFER_SPACE, remainingBufferSize
                    );
                }


            }

            public static class CameraLogDownloadedSize {
                public static final String EVENT_NAME = "transfer-camera-log-size";// do not change

                private static final String LOG_SIZE = "file-size";

                /**
                 * The log size is sent as a boxed Long under "file-size".
                 */
                public static Map<String, Object> getUpdateMap(long logSize) {
                    return DataLayer.mapOf(
                            LOG_SIZE, logSize
                    );
                }
            }

            public static class CameraLogToCloudFail {
                public static final String EVENT_NAME = "transfer-camera-log-to-cloud-fail";// do not change
                private static final String ERROR_MSG = "error";


                /**
                 * One-entry map under the "error" key.
                 */
                public static Map<String, Object> getUpdateMap(String errorMsg) {
                    return DataLayer.mapOf(
                            ERROR_MSG, errorMsg
                    );
                }

            }

            public static class CameraLogToCloud {
                public static final String EVENT_NAME = "transfer-camera-log-to-cloud";// do not change

                /**
                 * Public key "state", the same text as GTM.STATE. The state value is any string
                 * the caller passes.
                 */
                public static final String START_OR_SUCCESS_STATE = "state";

                public static Map<String, Object> getUpdateMap(String state) {
                    return DataLayer.mapOf(
                            START_OR_SUCCESS_STATE, state
                    );
                }
            }

            public static class CameraLogToAppFail {
                public static final String EVENT_NAME = "transfer-camera-log-to-app-fail";// do not change
                private static final String ERROR_MSG = "error";

                /**
                 * Same shape as CameraLogToCloudFail, under a different event name.
                 */
                public static Map<String, Object> getUpdateMap(String errorMsg) {
                    return DataLayer.mapOf(
                            ERROR_MSG, errorMsg
                    );
                }

            }

            public static class CameraLogToApp {
                public static final String EVENT_NAME = "transfer-camera-log-to-app";// do not change
                public static final String START_OR_SUCCESS_STATE = "state";

                /**
                 * Same "state" key and shape as CameraLogToCloud; only the event name differs.
                 */
                public static Map<String, Object> getUpdateMap(String state) {
                    return DataLayer.mapOf(
                            START_OR_SUCCESS_STATE, state
                    );
                }
            }
        }
    }
}
