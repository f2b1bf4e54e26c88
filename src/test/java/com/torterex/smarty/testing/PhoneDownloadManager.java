package com.torterex.smarty.testing;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * The phone's download manager where Robolectric's stops short: a query answers with all the
 * columns of the system's cursor, the local file name and media type included. The downloads
 * themselves are done by {@link PhoneHost#completeDownloads()}. {@link PhoneRequest} goes with it.
 */
@Implements(DownloadManager.class)
public class PhoneDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor rows = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
                "local_filename", DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        try (Cursor found = super.query(query)) {
            while (found.moveToNext()) {
                ShadowRequest r = Shadow.extract(getRequest(found.getLong(found.getColumnIndex(DownloadManager.COLUMN_ID))));
                Uri local = r.getDestination();
                rows.addRow(new Object[] {r.getId(), r.getStatus(), 0, r.getUri().toString(), local,
                        local == null ? null : local.getPath(), r.getMimeType(), r.getTitle(), r.getDescription(),
                        r.getTotalSize(), r.getBytesSoFar()});
            }
        }
        return rows;
    }

    /**
     * A request as the phone takes it from an app that targets an SDK before Q (legacy storage):
     * any folder under a public directory, made when missing.
     */
    @Implements(DownloadManager.Request.class)
    public static class PhoneRequest extends ShadowRequest {
        @RealObject
        private DownloadManager.Request mRequest;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) throws Exception {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q)
                return super.setDestinationInExternalPublicDir(dirType, subPath);
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return mRequest;
        }
    }
}
