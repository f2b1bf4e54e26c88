/*
 * Checks the poor-connection setting data. Only version 4 of the document is accepted. The
 * setting's title is chosen by the phone model and then by the locale's language, and whether it
 * sits in advanced Wi-Fi settings depends on the model. A model with no display entry uses the
 * default model, and a language with no title uses the default language.
 */
package com.torterex.smarty.domain.model.fileStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torterex.common.exception.CheckedExceptionDecorator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The poor-connection data: only its own version is read; the setting's name and place follow the phone model. */
@RunWith(RobolectricTestRunner.class)
public class PoorConnectionSettingTest {
    /**
     * The SM- models have only an English title, and Nexus has German and English. The model
     * prefixes listed under not_in_advanced_settings decide where the setting sits.
     */
    private static final String DATA = "{'version':4,'default_language':'en','default_device_model':'Nexus',"
            + "'display':[{'used_by_models':['SM-'],'titles':[{'language_code':'en','title':'Smart switch'}]},"
            + "{'used_by_models':['Nexus'],'titles':[{'language_code':'de','title':'Schlecht vermeiden'},"
            + "{'language_code':'en','title':'Avoid poor'}]}],"
            + "'samsung_only':{'enabled':false,'is_samsung':['samsung']},'not_in_advanced_settings':['SM-G9']}";

    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    private static PoorConnectionSetting parse(String json) throws CheckedExceptionDecorator {
        return PoorConnectionSetting.newInstance(new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void onlyVersionFourIsRead() throws Exception {
        parse(DATA);
        for (String other : new String[] {"3", "5"}) {
            try {
                // Versions 3 and 5 must both be refused, showing that the check demands exactly 4
                // and is not a lower or upper bound.
                parse(DATA.replace("'version':4", "'version':" + other));
                fail("version " + other);
            } catch (CheckedExceptionDecorator expected) {
            }
        }
    }

    @Test
    public void titleAndPlaceFollowTheModelAndLanguage() throws Exception {
        Locale.setDefault(Locale.US);
        PoorConnectionSetting setting = parse(DATA);
        // Trimmed and matched regardless of case, " sm-g930f " starts with the SM- prefix.
        assertEquals("Smart switch", setting.getTitleForCurrentLocale(" sm-g930f "));
        // No display entry lists Pixel, so the default model Nexus supplies the title.
        assertEquals("Avoid poor", setting.getTitleForCurrentLocale("Pixel 9"));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("Schlecht vermeiden", setting.getTitleForCurrentLocale("Nexus 5"));
        Locale.setDefault(Locale.FRANCE);
        // Nexus has no French title, so the default language en is used.
        assertEquals("Avoid poor", setting.getTitleForCurrentLocale("Nexus 5"));

        // SM-G930F starts with SM-G9 and so is not in advanced settings; SM-N900 does not, so it
        // is. An empty model gives false.
        assertFalse(setting.isSettingInAdvancedWifi("SM-G930F"));
        assertTrue(setting.isSettingInAdvancedWifi("SM-N900"));
        assertFalse(setting.isSettingInAdvancedWifi(""));
    }
}
