/*
 * Feeds OtaFirmwareParser catalog JSON built from entry strings and checks the list it returns and
 * the local paths of each entry's files under the app's external fw folder.
 */
package com.torterex.internal.domain.applogic.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torterex.internal.domain.model.ota.OtaFirmware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** The firmware catalog parser: which entries it keeps and where their files go. */
@RunWith(RobolectricTestRunner.class)
public class OtaFirmwareParserTest {

    /**
     * Leaves out model_string or version when null; the sha1, release and license links and
     * release date are the same in every entry.
     */
    private static String entry(String name, String model, String version, String url) {
        return "{\"name\":\"" + name + "\"" + (model == null ? "" : ",\"model_string\":\"" + model + "\"")
                + (version == null ? "" : ",\"version\":\"" + version + "\"") + ",\"url\":\"" + url + "\",\"sha1\":\"ab12\""
                + ",\"release_html\":\"http://h/r.html\",\"license_html\":\"http://h/l.html\",\"release_date\":\"20150601\"}";
    }

    @Test
    public void keepsEntriesWithUrlUntilOneLacksAVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = context.getExternalFilesDir("fw");
        List<OtaFirmware> fws = new OtaFirmwareParser(context).parse("{\"cameras\":["
                + entry("HERO4 Black", "HD4.02", "05.01.02", "http://h/fw/HD4.02_05.01.02.zip") + ","
                + entry("No file", "HD4.01", "05.00.00", "") + ","
                + entry("No model", null, "01.00.00", "http://h/fw/x.zip") + ","
                + entry("Sneaky", "../../x", "01.00.00", "http://h/fw/y.zip") + ","
                + entry("No version", "HD3.11", null, "http://h/fw/z.zip") + ","
                + entry("After", "HD3.10", "03.05.00", "http://h/fw/w.zip") + "]}");

        // Kept are HERO4 Black, No model and Sneaky; No file has an empty url and is skipped, and
        // No version ends the parse, so After is never kept.
        assertEquals(3, fws.size());
        OtaFirmware hero4 = fws.get(0);
        assertEquals("HD4.02", hero4.getModelString());
        // 05.01.02 gives major 5 and minor 1.
        assertEquals(5, hero4.getMajorVersion());
        assertEquals(1, hero4.getMinorVersion());
        assertEquals("http://h/fw/HD4.02_05.01.02.zip", hero4.getRemoteUri());
        assertEquals("ab12", hero4.getSha());
        assertEquals("http://h/r.html", hero4.getReleaseUrl());
        // Files go in a folder named for the model: the zip under its URL file name, the release
        // and license pages as releaseInfo.html and license.html.
        assertEquals(new File(root, "HD4.02/HD4.02_05.01.02.zip").getPath(), hero4.getData());
        assertEquals(new File(root, "HD4.02/releaseInfo.html").getPath(), hero4.getReleaseInfoData());
        assertEquals(new File(root, "HD4.02/license.html").getPath(), hero4.getLicenseData());
        assertEquals("", fws.get(1).getModelString());
        // No model gives an empty model string and the folder unknown.
        assertEquals(new File(root, "unknown/x.zip").getPath(), fws.get(1).getData());
        // A model of ../../x must still give a path whose canonical form lies under root; the
        // message shows that path on failure.
        assertTrue(fws.get(2).getData(), new File(fws.get(2).getData()).getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator));
    }

    @Test
    public void unreadableCatalogGivesNothing() {
        OtaFirmwareParser parser = new OtaFirmwareParser(RuntimeEnvironment.getApplication());
        // Non-JSON, null and JSON without a cameras array each give an empty list rather than an
        // exception.
        assertTrue(parser.parse("<html>busy</html>").isEmpty());
        assertTrue(parser.parse((String) null).isEmpty());
        assertTrue(parser.parse("{\"firmware\":[]}").isEmpty());
    }
}
