/*
 * Maps a camera model string to a per-model subdirectory of the app's external "fw" files
 * directory, comparing canonical paths so the chosen directory resolves inside that root.
 */
package com.torterex.internal.domain.applogic.ota;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Provides access to downloaded fw files structure, kept under the
 * {@link android.content.Context#getExternalFilesDir(String) files} dir.
 */
public class OtaFirmwareGateway {

    public static File getFwRootDir(Context context) {
        return context.getExternalFilesDir("fw");
    }

    public static File getFwDir(Context context, String modelString) {
        File root = getFwRootDir(context);
        File dir = new File(root, modelString);
        // A model string containing ".." or a separator can resolve outside the root. The fallback
        // percent-encodes it, dots included, so it becomes a single path segment.
        if (!isWithin(root, dir)) {
            dir = new File(root, Uri.encode(modelString).replace(".", "%2E"));
        }
        return dir;
    }

    /**
     * A null base is compared as the current working directory. An IOException counts as outside,
     * which sends getFwDir to the encoded fallback.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
