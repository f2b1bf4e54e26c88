/*
 * Turns a firmware catalog JSON into OtaFirmware entries whose local data, license and
 * release-notes paths sit under the per-model directory from OtaFirmwareGateway. The stream
 * overload reads everything into a string and passes it to the string overload, which walks the
 * "cameras" array. getFwPath builds each entry's local file path and creates its directory as a
 * side effect of parsing.
 */
package com.torterex.internal.domain.applogic.ota;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.torterex.common.GPStreamUtil;
import com.torterex.internal.domain.model.ota.OtaFirmware;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaFirmwareParser {
    private final Context mContext;

    private static final String KEY_CAMERAS = "cameras";
    private static final String KEY_NAME = "name";
    private static final String KEY_SHA = "sha1";
    private static final String KEY_URL = "url";
    private static final String KEY_VERSION = "version";
    private static final String KEY_MODEL_STRING = "model_string";
    private static final String KEY_LICENSE_URL = "license_html";
    private static final String KEY_RELEASE_URL = "release_html";
    private static final String KEY_RELEASE_DATE = "release_date";

    public OtaFirmwareParser(Context context) {
        mContext = context;
    }

    public List<OtaFirmware> parse(InputStream jsonStream) {
        return parse(GPStreamUtil.readString(jsonStream));
    }

    /**
     * Null input or a missing "cameras" array gives an empty list. A malformed document, or an
     * entry lacking name, url or version, throws JSONException; that ends the loop and returns
     * only the entries built before it.
     */
    public List<OtaFirmware> parse(String json) {
        ArrayList<OtaFirmware> result = new ArrayList<>();
        if (json != null) {
            JSONObject obj;
            try {
                obj = new JSONObject(json);
                JSONArray catalog = obj.optJSONArray(KEY_CAMERAS);
                if (catalog != null) {
                    for (int i = 0; i < catalog.length(); i++) {
                        JSONObject fw = catalog.getJSONObject(i);
                        String name = fw.getString(KEY_NAME);
                        String url = fw.getString(KEY_URL);
                        // Entries with an empty url are skipped silently rather than treated as
                        // errors.
                        if (!TextUtils.isEmpty(url)) {
                            Uri remoteUri = Uri.parse(url);
                            // The directory uses "unknown" when model_string is absent, while
                            // setModelString below gets an empty string in that same case.
                            File data = getFwPath(fw.optString(KEY_MODEL_STRING, "unknown"),
                                    remoteUri.getLastPathSegment());
                            // License and release HTML files are placed beside the firmware file,
                            // in the same model directory.
                            File licenseData = new File(data.getParentFile(), "license.html");
                            File releaseData = new File(data.getParentFile(), "releaseInfo.html");
                            result.add(new OtaFirmware.Builder()
                                    .setData(data.getAbsolutePath())
                                    .setReleaseInfoData(releaseData.getAbsolutePath())
                                    .setLicenseData(licenseData.getAbsolutePath())
                                    .setName(name)
                                    .setRemoteUri(remoteUri.toString())
                                    .setVersion(fw.getString(KEY_VERSION))
                                    .setModelString(fw.optString(KEY_MODEL_STRING))
                                    .setSha(fw.optString(KEY_SHA))
                                    .setReleaseDate(fw.optString(KEY_RELEASE_DATE))
                                    .setReleaseUrl(fw.optString(KEY_RELEASE_URL))
                                    .setLicenseUrl(fw.optString(KEY_LICENSE_URL))
                                    .build());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private File getFwPath(String modelString, String fileName) {
        File parent = OtaFirmwareGateway.getFwDir(mContext, modelString);
        // The remote file name is percent-encoded before use as a local name. The mkdirs result is
        // ignored, and it runs for every entry on every parse.
        File fw = new File(parent, Uri.encode(fileName));
        //noinspection ResultOfMethodCallIgnored
        parent.mkdirs();
        return fw;
    }
}
