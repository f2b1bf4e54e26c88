/*
 * Parses the bundled HERO4 settings catalogue afresh before every test into a SettingParseResults
 * and a map from command keys to urls. The tests then check the command urls, the order of the
 * display sections and how the filters narrow the frame rates a resolution allows. Filters change
 * the frame-rate setting's options in place, so the results of frameRatesWith depend on the order
 * of calls within one test; the reparse in @Before keeps tests from seeing each other's changes.
 */
package com.torterex.wsdk.domain.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The camera's settings catalogue (the bundled HERO4 one) read into settings, commands and filters. */
@RunWith(RobolectricTestRunner.class)
public class SettingParserTest {
    private SettingParser.SettingParseResults mResults;
    private final HashMap<String, String> mCommandUrls = new HashMap<>();

    @Before
    public void parse() throws Exception {
        // The path is relative to the working directory, so the tests expect to run from the
        // module root.
        try (InputStream in = new FileInputStream("src/main/res/raw/hd4_02_1_settings.json")) {
            mResults = new SettingParser().parseSettingSections(in, mCommandUrls);
        }
    }

    /**
     * Linear search of the flat list; a missing key fails the test with the key as its message
     * instead of returning null.
     */
    private GoProSetting setting(String key) {
        for (GoProSetting s : mResults.SettingsFlatList)
            if (s.getKey().equals(key))
                return s;
        throw new AssertionError(key);
    }

    /**
     * Sets only setting "2" (resolution) in the current values, runs every filter against setting
     * "3" (frame rate) and returns the display names of the options it keeps.
     */
    private List<String> frameRatesWith(int resolution) {
        Map<String, Number> current = new HashMap<>();
        current.put("2", resolution);
        GoProSetting frameRate = setting("3");
        for (SettingBlackList filter : mResults.Filters)
            filter.syncBlackLists(frameRate, current);
        List<String> names = new ArrayList<>();
        for (SettingOption option : frameRate.getOptions())
            names.add(option.getDisplayName());
        return names;
    }

    @Test
    public void everyCommandTheCameraSendsHasAUrl() {
        for (String key : new String[] {"GPCAMERA_SHUTTER", "GPCAMERA_MODE", "GPCAMERA_LOCATE_ID", "GPCAMERA_INFO_NAME_ID",
                "GPCAMERA_SET_DATE_AND_TIME_ID", "GPCAMERA_DELETE_FILE_ID", "GPCAMERA_DELETE_LAST_FILE_ID",
                "GPCAMERA_DELETE_ALL_FILES_ID", "GPCAMERA_TAG_MOMENT", "GPCAMERA_WIFI_RESET_MODULE"})
            assertNotNull(key, mCommandUrls.get(key));
        // the wireless remote commands keep their fixed urls whatever the catalogue says
        assertEquals("/command/wireless/rc/pair", mCommandUrls.get("GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID"));
        // The current-remote command is a setting url, setting 63 with option 2, unlike the other
        // remote command, which is a command path.
        assertEquals("/setting/63/2", mCommandUrls.get("GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID"));
        assertEquals("/setting/2", setting("2").getOperation());
        // Services are looked up by name; each entry carries its url.
        assertEquals("/gp/gpControl/execute?p1=gpStream&c1=restart", mResults.cameraServices.get("live_stream_start").url);
    }

    @Test
    public void sectionsFollowTheDisplayHintsInPrecedenceOrder() {
        List<String> sections = new ArrayList<>();
        // The map's key order is what the assertion checks, so it must keep sections in
        // display-hint precedence order.
        for (SettingSection section : mResults.SettingsByDisplayHints.keySet())
            sections.add(section.getLabel());
        assertEquals(Arrays.asList("Capture settings", "Protune", "Setup", "Wireless settings", "Wireless controls",
                "Camera info", "Delete"), sections);
        List<String> protune = new ArrayList<>();
        // Values are copied into a list only so the second section, Protune, can be picked by
        // index.
        for (GoProSetting s : new ArrayList<>(mResults.SettingsByDisplayHints.values()).get(1))
            protune.add(s.getKey());
        assertEquals(Arrays.asList("10", "11", "21", "GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT",
                "GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT"), protune);
    }

    @Test
    public void aResolutionBlocksTheFrameRatesItCannotRecord() {
        // With resolution 1 the filter drops every rate above 30.
        assertEquals(Arrays.asList("30", "25", "24"), frameRatesWith(1)); // 4K
        assertEquals(Arrays.asList("60", "48", "30", "25", "24"), frameRatesWith(4)); // 2.7K
        assertEquals(Arrays.asList("240", "120", "90", "60", "48", "30", "25", "24"), frameRatesWith(9)); // 1080: the filter lifts
        // Checked after the 1080 pass, so the blacklist reflects only the last sync: the rates
        // blocked for 4K and 2.7K were not kept.
        assertEquals(Collections.emptyList(), setting("3").getOptionBlackList());
    }
}
