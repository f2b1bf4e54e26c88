/*
 * Answers MediaScannerConnection.scanFile in tests by passing each path to scan and handing the
 * callback the resulting uri. scan installs MediaStoreStandIn for the media authority if another
 * provider holds it, and takes the MIME type from the file extension when none is given. It
 * returns null for a missing file or one that is neither image nor video. Otherwise it returns the
 * uri of the row whose _data equals the path, inserting that row first if needed.
 */
package com.torterex.smarty.testing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The phone's media scanner, which Robolectric only records: a scanned file gets its row in the
 * MediaStore of the app's era ({@link MediaStoreStandIn}, set up on first use in place of
 * Robolectric's later-era one, which refuses _data) with the columns the scanner fills,
 * and the caller hears back with the row's uri. Used as a shadow of MediaScannerConnection.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        // mimeTypes, when given, is read at the same index as paths, so it must be at least as
        // long.
        for (int i = 0; i < paths.length; i++) {
            Uri uri = scan(new File(paths[i]), mimeTypes != null ? mimeTypes[i] : null);
            // The callback hears of every path, including non-media ones, with a null uri.
            if (callback != null)
                callback.onScanCompleted(paths[i], uri);
        }
    }

    /** Adds the file's MediaStore row, or finds the one it has; returns its uri (null: not media). */
    public static synchronized Uri scan(File file, String mimeType) {
        ContentResolver cr = PhoneHost.app().getContentResolver();
        // The provider is installed only when the registered one is not ours, so rows from earlier
        // scans survive later ones.
        if (!(ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) instanceof MediaStoreStandIn))
            Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        String path = file.getAbsolutePath();
        if (mimeType == null) {
            String name = file.getName();
            // The text after the last dot is lowercased: "GOPR0007.MP4" gives "mp4". A name with
            // no dot uses the whole name as its extension.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        }
        boolean video = mimeType != null && mimeType.startsWith("video/");
        if (!file.isFile() || !(video || mimeType != null && mimeType.startsWith("image/")))
            return null;
        Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // _data is unique in the store, so at most one row matches, and a rescan returns that
        // row's uri instead of inserting.
        try (Cursor c = cr.query(table, new String[] {"_id"}, "_data=?", new String[] {path}, null)) {
            if (c.moveToFirst())
                return Uri.withAppendedPath(table, c.getString(0));
        }
        ContentValues v = new ContentValues();
        String name = file.getName();
        v.put("_data", path);
        v.put("_display_name", name);
        // The title drops the extension, so "GOPR0007.MP4" becomes "GOPR0007". A name without a
        // dot is kept whole.
        v.put("title", name.substring(0, name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.')));
        v.put("_size", file.length());
        v.put("mime_type", mimeType);
        // Both dates are stored in seconds, not milliseconds.
        v.put("date_added", System.currentTimeMillis() / 1000);
        v.put("date_modified", file.lastModified() / 1000);
        // The bucket id is the hash of the lowercased folder path, so files in one folder share
        // it.
        v.put("bucket_id", file.getParentFile().getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", file.getParentFile().getName());
        if (video) {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(path);
                // The duration comes back as text in milliseconds and is stored only when the file
                // has one.
                String duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null)
                    v.put("duration", Long.parseLong(duration));
            } finally {
                try {
                    // release declares IOException, which is rethrown unchecked.
                    r.release();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        } else {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only the bounds are read, so no pixels are decoded to get the width and height.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            v.put("width", o.outWidth);
            v.put("height", o.outHeight);
        }
        // The provider assigns the _id, and the returned uri ends with it.
        return cr.insert(table, v);
    }
}
