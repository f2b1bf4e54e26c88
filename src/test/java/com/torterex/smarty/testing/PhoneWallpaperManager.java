package com.torterex.smarty.testing;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The phone's wallpaper service: keeps the bitmap the app sets, or decodes from a stream it sets.
 * Robolectric's own wallpaper shadow names classes this SDK's jar lacks, so WallpaperManager could
 * not load with it.
 */
@Implements(WallpaperManager.class)
public class PhoneWallpaperManager {
    private static Bitmap sWallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        sWallpaper = bitmap;
    }

    @Implementation
    protected void setStream(java.io.InputStream data) {
        sWallpaper = BitmapFactory.decodeStream(data);
    }

    /** The bitmap last set as wallpaper, or null. */
    public static Bitmap wallpaper() {
        return sWallpaper;
    }

    @Resetter
    public static void reset() {
        sWallpaper = null;
    }
}
