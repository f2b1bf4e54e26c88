/*
 * Keeps the device MediaStore and the app's own album provider (GoProColumns) in step for
 * downloaded photos and videos. insertOrUpdate looks a file up by path in MediaStore, then either
 * updates the matching album row or inserts a MediaStore row followed by an album row built from
 * an AppRollMedia carrying the new MediaStore id. Deletion builds two parallel delete batches, one
 * per provider, optionally expanded to a whole group through the gateway. The static helpers build
 * URIs, read photo dimensions, grab a video's first frame to judge playability, compute and store
 * a gumi value, and ask the media scanner to index paths.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.torterex.cloud.domain.GUMICalculator;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.provider.GoProColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreHelper {
    public static final String TAG = MediaStoreHelper.class.getSimpleName();

    /**
     * Used only when deleting with includeGroup set, to fetch every item that shares a session,
     * folder and group with the item passed in.
     */
    private final AppRollGateway mGateway = new AppRollGateway();

    public MediaStoreHelper() {
    }

    public Uri insertOrUpdate(Context context, Thumbnail media, String sourceFilePath) {
        Uri uri = null;

        // Assigns and tests in one step. Note the two branches return different kinds of URI: an
        // existing match returns the MediaStore URI, while a fresh insert returns the album
        // provider URI from insertMedia, or null if the MediaStore insert failed.
        if (null != (uri = doesFileExist(context, media, sourceFilePath))) {
            updateMedia(context, media, uri, sourceFilePath);
        } else {
            uri = insertMedia(context, media, sourceFilePath);
        }

        return uri;
    }

    /**
     * The path must equal the DATA column exactly. It returns the content URI with the row's _ID
     * appended, or null when no row matches; the cursor is closed in finally on every path out.
     */
    public Uri doesFileExist(Context context, Thumbnail media, String destFilePath) {
        Cursor cursor = null;
        try {
            Uri baseUri = null;
            // The table is picked from media.isVideo() here, whereas insertMedia picks it from the
            // file's MIME type.
            if (media.isVideo() == true) {
                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                cursor =
                        context.getContentResolver().query(baseUri, new String[] { BaseColumns._ID },
                                MediaStore.Video.Media.DATA + "=?", new String[] { destFilePath }, null);
            } else {
                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                cursor =
                        context.getContentResolver().query(baseUri, new String[] { BaseColumns._ID },
                                MediaStore.Images.Media.DATA + "=?", new String[] { destFilePath }, null);
            }

            if (cursor.moveToFirst() == false) {
                return null;
            }

            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            return ContentUris.withAppendedId(baseUri, id);

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * The extension is whatever follows the last dot, lowercased, so "/x/G0001.JPG" gives "jpg"
     * and then "image/jpeg". With no dot, lastIndexOf is -1 and the whole path becomes the
     * extension. "lrv" is mapped to "video/mp4" directly; any other extension goes to MimeTypeMap,
     * which can return null.
     */
    public static String getMimeType(String filePath) {
        final int indexOfExtension = filePath.lastIndexOf(".");
        String extension = filePath.substring(indexOfExtension + 1).toLowerCase(Locale.US);
        return "lrv".equalsIgnoreCase(extension) ? "video/mp4" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        extension);
    }

    public int updateMedia(Context context, Thumbnail media, Uri uri, String destFilePath) {
        // The MediaStore row id is parsed from the URI's last path segment, so the uri must end in
        // a numeric id such as the one doesFileExist returns.
        AppRollMedia appRollMedia = AppRollMedia.newInstance(media, Long.parseLong(uri.getLastPathSegment()), destFilePath);
        ContentValues contentValues = AppRollMedia.getContentValues(appRollMedia);
        // DATA and MIME_TYPE are removed so the update never rewrites the stored path or type of
        // the existing row.
        contentValues.remove(MediaStore.MediaColumns.DATA);
        contentValues.remove(MediaStore.MediaColumns.MIME_TYPE);
        // Type 2 selects the video album table and 1 the image table. The result is the provider's
        // count of updated rows.
        return context.getContentResolver().update(
                getGoProAlbumUri(appRollMedia.getId(), media.isVideo() ? 2 : 1), contentValues, null, null);
    }

    public Uri insertMedia(Context context, Thumbnail media, String destFilePath) {

        String mimeType = getMimeType(destFilePath);

        Uri mediaStoreUri = null;
        Uri goProMediaUri = null;
        // Only an exact "video/mp4" goes to the video tables. Any other MIME type, including null,
        // is stored as an image.
        if ("video/mp4".equals(mimeType)) {
            mediaStoreUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            goProMediaUri = GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO;
        } else {
            mediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            goProMediaUri = GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES;
        }

        // -1 stands in as the id until MediaStore assigns a real one below.
        AppRollMedia appRollMedia = AppRollMedia.newInstance(media, -1L, destFilePath);
        appRollMedia.setMimeType(mimeType);

        ContentValues mediaStoreContentValues = new ContentValues();

        //synchronize Thumbnail metadata to MediaStore DB
        if (appRollMedia.isPhoto()) {
            InputStream is = null;
            // The size comes from the file at destFilePath. If it can't be opened or read, the
            // trace is printed and the insert goes on without dimensions.
            try {
                is = new FileInputStream(new File(destFilePath));
                updatePhotoDimensions(context, appRollMedia, is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                GPStreamUtil.closeQuietly(is);
            }
            mediaStoreContentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, appRollMedia.getMetadata());
        } else {
            mediaStoreContentValues.put(MediaStore.Video.VideoColumns.DESCRIPTION, appRollMedia.getMetadata());
            // The duration is multiplied by 1000 to fill MediaStore's DURATION column, which holds
            // milliseconds; a value of 12 is stored as 12000.
            mediaStoreContentValues.put(MediaStore.Video.VideoColumns.DURATION, appRollMedia.getDuration() * 1000);
        }

        //update Thumbnail MediaColumns metadata to MediaStore DB
        mediaStoreContentValues.put(MediaStore.MediaColumns.DATA, appRollMedia.getSourceUri().toString());
        mediaStoreContentValues.put(MediaStore.MediaColumns.MIME_TYPE, appRollMedia.getMimeType());

        //Insert the Thumbnail Metadata into MediaStore
        Uri mediaStoreRecordUri = context.getContentResolver().insert(mediaStoreUri, mediaStoreContentValues);
        // If MediaStore rejects the row, nothing is written to the album provider.
        if (mediaStoreRecordUri == null) {
            return null;
        }

        long id = ContentUris.parseId(mediaStoreRecordUri);
        // The MediaStore id is set before the album values are built, so the album row is keyed by
        // that id.
        appRollMedia.setId(id);

        //Video column need further validation
        if (appRollMedia.isVideo()) {
            // Playability is tested by decoding a first frame from the source URI, so it only runs
            // for videos and after the MediaStore row exists.
            boolean isVideoPlayable = isVideoPlayable(context, appRollMedia);
            appRollMedia.setIsPlayable(isVideoPlayable);
        }

        //Insert the GoPro record to GoPro Database
        ContentValues goproContentValues = AppRollMedia.getContentValues(appRollMedia);
        return context.getContentResolver().insert(goProMediaUri, goproContentValues);
    }

    public static Uri getGoProAlbumBaseUri(AppRollMedia appRollMedia) {
        return (appRollMedia.isVideo()) ?
                GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO :
                GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES;
    }

    public static Uri getGoProAlbumUri(AppRollMedia appRollMedia) {
        Uri base = getGoProAlbumBaseUri(appRollMedia);
        return Uri.withAppendedPath(base, String.valueOf(appRollMedia.getId()));
    }

    /**
     * Only type 2 means video; every other value falls through to images. For example, (42, 2)
     * gives the app-roll video URI followed by "/42".
     */
    public static Uri getGoProAlbumUri(long id, int type) {
        Uri base = null;
        switch (type) {
        case 2:
            base = GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO;
            break;
        default:
            base = GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES;
            break;
        }
        return Uri.withAppendedPath(base, String.valueOf(id));
    }

    public static Uri getMediaStoreUri(long id, boolean isVideo) {
        return Uri.withAppendedPath(isVideo ?
                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    /**
     * Items that are not AppRollMedia are skipped silently. A group is expanded only when
     * includeGroup is set and the item itself is a group type.
     */
    public ContentProviderResult[] deleteMedia(Context context, List<Parcelable> mediaItems, boolean includeGroup) {
        ArrayList<ContentProviderOperation> albumOps = new ArrayList<ContentProviderOperation>();
        ArrayList<ContentProviderOperation> mediaOps = new ArrayList<ContentProviderOperation>();
        for (Parcelable p : mediaItems) {
            if (p instanceof AppRollMedia) {
                AppRollMedia mediaItem = (AppRollMedia) p;
                appendDeleteOperation(context, mediaItem, (includeGroup && mediaItem.isGroupType()), albumOps, mediaOps);
            }
        }

        try {
            // The MediaStore batch runs first. If it throws, the album batch never runs and an
            // empty array is returned. The results passed back are from the album batch only.
            context.getContentResolver().applyBatch(MediaStore.AUTHORITY, mediaOps);
            return context.getContentResolver().applyBatch(GoProColumns.AUTHORITY, albumOps);
        } catch (RemoteException e) {
            Log.w(TAG, e.getMessage());
        } catch (OperationApplicationException e) {
            Log.w(TAG, e.getMessage());
        }

        return new ContentProviderResult[0];
    }

    public ContentProviderResult[] deleteMedia(Context context, Parcelable mediaItem, boolean includeGroup) {
        // Wraps the single item in a one-element list so both overloads share one path.
        return deleteMedia(context, Arrays.asList(mediaItem), includeGroup);
    }

    public static void updatePhotoDimensions(Context context, AppRollMedia mediaItem) throws IOException {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(mediaItem.getGoProAlbumUri());
            updatePhotoDimensions(context, mediaItem, is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }//Eat IOException
            }
        }
    }

    public static void updatePhotoDimensions(Context context, AppRollMedia mediaItem, InputStream is) throws IOException {
        long t1 = System.currentTimeMillis();
        // t1 is used only to log how long the size decode took. The width and height read from the
        // options are stored on mediaItem and nothing else is kept.
        BitmapFactory.Options opts = GPStreamUtil.decodeBitmapSize(is);
        Log.d(TAG, "decodeBitmapSize duration " + (System.currentTimeMillis() - t1) + " w/h "
                + opts.outWidth + "x" + opts.outHeight);
        mediaItem.setSize(opts.outWidth, opts.outHeight);
    }

    public void updateGumi(Context context, AppRollMedia mediaItem) {
        try {
            // Hashes the file at the source URI's path. The value is set on the object and also
            // written to the "gumi" column of its album row. If the file is missing, both steps
            // are skipped without any report.
            String gumi = GUMICalculator.calculate(mediaItem.getSourceUri().getPath());
            mediaItem.setGumi(gumi);
            ContentValues cv = new ContentValues();
            cv.put("gumi", gumi);
            context.getContentResolver().update(getGoProAlbumUri(mediaItem), cv, null, null);
        } catch (FileNotFoundException e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap getInitialVideoFrame(Context context, AppRollMedia mediaItem)
            throws IllegalArgumentException {
        String dataSource = mediaItem.getSourceUri().toString();
        Bitmap bmp = null;
        // A source with no "://" is treated as a plain file path and goes to the String overload.
        // Anything else is opened through the context as a URI.
        if (!dataSource.contains("://")) {
            return getInitialVideoFrame(dataSource);
        } else {
            MediaMetadataRetriever mmr = null;
            try {
                mmr = new MediaMetadataRetriever();
                Log.i(TAG, "getInitialVideoFrame " + dataSource);
                mmr.setDataSource(context, mediaItem.getSourceUri());
                // getFrameAtTime() with no arguments can return null; callers treat null as "not
                // playable". The retriever is released in finally even if setDataSource throws,
                // and any release error is only logged.
                bmp = mmr.getFrameAtTime();
            } finally {
                if (mmr != null) {
                    try { mmr.release(); } catch (java.io.IOException e) { Log.w(TAG, e); }
                }
            }
        }

        return bmp;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap getInitialVideoFrame(String dataSource) throws IllegalArgumentException {
        MediaMetadataRetriever mmr = null;
        Bitmap bmp = null;
        try {
            mmr = new MediaMetadataRetriever();
            Log.i(TAG, "getInitialVideoFrame " + dataSource);
            mmr.setDataSource(dataSource);
            bmp = mmr.getFrameAtTime();
        } finally {
            if (mmr != null) {
                try { mmr.release(); } catch (java.io.IOException e) { Log.w(TAG, e); }
            }
        }

        return bmp;
    }

    /**
     * Only the presence of a frame matters, so the bitmap is recycled at once. A null frame, an
     * IllegalArgumentException or any other RuntimeException all yield false, and the elapsed time
     * is logged on every exit.
     */
    public static boolean isVideoPlayable(Context context, AppRollMedia mediaItem) {
        long t1 = System.currentTimeMillis();
        try {
            Bitmap bitmap = getInitialVideoFrame(context, mediaItem);
            if (bitmap == null) {
                return false;
            } else {
                bitmap.recycle();
                return true;
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            Log.d(TAG, "getInitialVideoFrame duration " + (System.currentTimeMillis() - t1) + " msecs");
        }

        return false;
    }

    /**
     * Same check as the overload above, but it opens a plain path directly instead of resolving a
     * URI.
     */
    public static boolean isVideoPlayable(String dataSource) {
        long t1 = System.currentTimeMillis();
        try {
            Bitmap bitmap = getInitialVideoFrame(dataSource);
            if (bitmap == null) {
                return false;
            } else {
                bitmap.recycle();
                return true;
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            Log.d(TAG, "getInitialVideoFrame duration " + (System.currentTimeMillis() - t1) + " msecs");
        }

        return false;
    }

    public static void requestScan(ArrayList<String> filePaths) {
        // A null or empty list returns at once without contacting the scanner.
        if (filePaths == null || filePaths.isEmpty()) {
            return;
        }
        String[] paths = new String[filePaths.size()];
        filePaths.toArray(paths);
        String[] mimeTypes = new String[paths.length];
        int i = 0;
        // Builds a MIME array parallel to paths by index, so ["a.jpg", "b.LRV"] gives
        // ["image/jpeg", "video/mp4"].
        for (String f : paths) {
            mimeTypes[i++] = MediaStoreHelper.getMimeType(f);
        }

        // Uses the application-wide context, so it needs no caller context. The completion
        // callback does nothing, so callers are never told when the scan finishes or which URI it
        // assigned.
        MediaScannerConnection.scanFile(SmartyApp.getInstance(), paths, mimeTypes,
                new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    // Appends delete operations to remove an appRollMedia from the GoPro DB and MediaStore
    private void appendDeleteOperation(Context context, AppRollMedia appRollMedia, boolean includeGroup,
            ArrayList<ContentProviderOperation> albumOps, ArrayList<ContentProviderOperation> mediaOps) {
        // In group mode the passed item is deleted only if the gateway returns it among the
        // group's members. Each member adds one album delete and one MediaStore delete, so the two
        // lists grow in step.
        if (includeGroup) {
            ArrayList<AppRollMedia> media = mGateway.getMedia(context, appRollMedia.getSessionId(),
                    appRollMedia.getFolderId(), appRollMedia.getGroupId());
            for (AppRollMedia item : media) {
                albumOps.add(ContentProviderOperation.newDelete(getGoProAlbumUri(item)).build());
                mediaOps.add(ContentProviderOperation.newDelete(getMediaStoreUri(item.getId(), item.isVideo())).build());
            }
        } else {
            albumOps.add(ContentProviderOperation.newDelete(getGoProAlbumUri(appRollMedia)).build());
            mediaOps.add(ContentProviderOperation.newDelete(getMediaStoreUri(appRollMedia.getId(),
                    appRollMedia.isVideo())).build());
        }
    }
}
