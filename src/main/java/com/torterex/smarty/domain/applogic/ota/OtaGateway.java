/*
 * Keeps the firmware table behind the content provider in step with stored camera versions and the
 * download service. New firmware records get a download flag by comparing them with the oldest
 * version CameraGateway reports for their model. They are then inserted or swapped in for an older
 * row, and later read back as queued downloads or as a finished download newer than a connected
 * camera. Changes to the download state go through updateDownloadFlag, which also notifies
 * observers of the firmware URI. All work is static calls on the Context's content resolver, so
 * the class keeps no state, and the delete helpers also remove firmware files.
 */
package com.torterex.smarty.domain.applogic.ota;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.torterex.common.GPFileUtil;
import com.torterex.common.Log;
import com.torterex.internal.domain.applogic.ota.OtaFirmwareGateway;
import com.torterex.internal.domain.model.ota.OtaFirmware;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.UploadManager;
import com.torterex.smarty.domain.applogic.CameraGateway;
import com.torterex.smarty.domain.model.ota.OtaFirmwareContent;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.service.OtaDownloadService;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GPVersion;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.contract.IAction;

import java.util.ArrayList;
import java.util.List;

public class OtaGateway
{
    /**
     * Writes only the flag_download column of the given row URI, then notifies observers of the
     * whole firmware URI even if nothing changed; returns true when the provider reports at least
     * one updated row, so a URI for a missing row gives false.
     */
    public static boolean updateDownloadFlag(Context context, Uri record, int flag)
    {
        ContentValues downloadXact = new ContentValues();
        downloadXact.put("flag_download", flag);
        int result = context.getContentResolver().update(record, downloadXact, null, null);
        context.getContentResolver().notifyChange(GoProColumns.Firmware.URI_FIRMWARE, null);
        return result > 0;
    }

    /**
     * If a stored firmware row for this model is in either non-downloading state and newer than
     * the version reported for the model, the row is marked as downloading and the download
     * service is started; when no row matches or the version lookup returns null, neither happens.
     */
    public static void newCameraInserted(Context context, String modelString)
    {
        // Select fw for this model with download flag 6 or 1
        OtaFirmware fw =
                selectFirstFirmware(context, "model_string=? AND flag_download IN(?,?)", new String[]
                {modelString, String.valueOf(GoProColumns.Flags.Download.DO_NOT_DOWNLOAD),
                        String.valueOf(GoProColumns.Flags.Download.NEEDS_DOWNLOAD)});

        CameraGateway cameraGateway = new CameraGateway();
        GPVersion oldestFwVersion =
                cameraGateway.oldestFirmwareVersionForModel(context, modelString);

        // Are we even interested in fw for this camera?
        if (fw != null && oldestFwVersion != null && fw.isNewerThan(oldestFwVersion)) {
            // The row is flagged before the service is started.
            updateDownloadFlag(context, GoProColumns.Firmware.getSingleItemUri(fw.getId()), GoProColumns.Flags.Download.DOWNLOADING);
            context.startService(new Intent(context, OtaDownloadService.class));
        }
    }

    /**
     * Collects every firmware row whose flag_download equals the literal 2, in provider order;
     * returns an empty list when none match, and the cursor is closed in finally, including on the
     * early return.
     */
    public static List<OtaFirmware> getQueuedFirmwareDownloads(Context context)
    {
        List<OtaFirmware> result = new ArrayList<>();
        Cursor c = null;
        try {
            c =
                    context.getContentResolver().query(GoProColumns.Firmware.URI_FIRMWARE, null,
                            "flag_download=2",
                            null, null);
            // An empty cursor returns before the do-while, which would otherwise build a firmware
            // from a row that does not exist.
            if (!c.moveToFirst()) {
                return result;
            }

            do {
                OtaFirmware fw = OtaFirmwareContent.newInstance(c);
                result.add(fw);
            } while (c.moveToNext());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Stores newFw as the row for its model and returns the stored copy, or null when an existing
     * row makes it redundant. The flag is set on the caller's object before any write:
     * needs-download when newFw is newer than the reported version, otherwise do-not-download,
     * including when no version is known. An existing row is replaced only if newFw is newer or
     * that row's flag is FAILED; for example, a failed download of the same version is replaced by
     * a fresh row carrying the recomputed flag.
     */
    public static OtaFirmware insertOrUpdateFirmware(Context context, OtaFirmware newFw)
    {
        // Only the first row for the model is consulted; if more than one is stored, the others
        // are left untouched.
        OtaFirmware existingFw =
                selectFirstFirmware(context, "model_string=?",
                        new String[]
                        { newFw.getModelString() });

        CameraGateway cameraGateway = new CameraGateway();
        GPVersion oldestFwVersion =
                cameraGateway.oldestFirmwareVersionForModel(context, newFw.getModelString());

        if (oldestFwVersion != null && newFw.isNewerThan(oldestFwVersion)) {
            newFw.setDownloadFlag(GoProColumns.Flags.Download.NEEDS_DOWNLOAD);
        } else {
            newFw.setDownloadFlag(GoProColumns.Flags.Download.DO_NOT_DOWNLOAD);
        }

        if (existingFw != null) {
            if (newFw.isNewerThan(existingFw)
                    || existingFw.getDownloadFlag() == GoProColumns.Flags.Download.FAILED) {
                // There's an update! Replace the old entry in the DB with the
                // new one.
                ArrayList<ContentProviderOperation> deleteAndInsert =
                        new ArrayList<ContentProviderOperation>();

                // Delete
                final ContentProviderOperation.Builder delete =
                        ContentProviderOperation.newDelete(GoProColumns.Firmware
                                .getSingleItemUri(existingFw.getId()));
                // An expected count of 1 makes the batch throw if the delete does not remove
                // exactly one row, so the insert that follows is not reached when the row vanished
                // or was duplicated.
                delete.withExpectedCount(1);
                deleteAndInsert.add(delete.build());

                // Re-insert
                final ContentProviderOperation.Builder insert =
                        ContentProviderOperation.newInsert(GoProColumns.Firmware.URI_FIRMWARE);
                insert.withValues(OtaFirmwareContent.getContentValues(newFw));
                deleteAndInsert.add(insert.build());
                // Delete and insert go in one batch so the old row is gone before the new one is
                // added; exceptions are only printed, and the re-query below then returns
                // whichever row is stored for the model, carrying the id the provider assigned.
                try {
                    context
                            .getContentResolver()
                            .applyBatch(GoProColumns.AUTHORITY, deleteAndInsert);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                // Re-query
                newFw =
                        selectFirstFirmware(context, "model_string=?",
                                new String[]
                                { newFw.getModelString() });
            } else {
                // Else, ignore it. Not actually a new update.
                return null;
            }

        } else {
            // This is the first, so insert it.
            Uri insertedAt =
                    context.getContentResolver().insert(GoProColumns.Firmware.URI_FIRMWARE,
                            OtaFirmwareContent.getContentValues(newFw));
            // parseId takes the trailing numeric segment of the returned row URI, e.g. a URI
            // ending in /7 gives id 7.
            newFw.setId(ContentUris.parseId(insertedAt));
        }
        // Either the re-queried row or the inserted object with its id set from the returned URI.
        return newFw;
    }

    /** Returns the downloaded firmware if it is newer than the camera's, otherwise null. **/
    public static OtaFirmware hasFirmwareAvailable(Context context, GoProCamera camera)
    {
        // A missing camera, a model value of 0 or an absent version object leaves nothing to
        // compare against, so null is returned before any query; unlike the callback overload,
        // this one does not check SmartyApp.ENABLE_OTA.
        if (camera == null || camera.getModel() == 0
                || camera.getCameraVersionObj() == null) {
            return null;
        }
        CameraFacade facade;

        // The facade is built only to log the camera's minor version; the comparison below uses
        // getCameraVersionObj instead.
        facade = new CameraFacade(SmartyApp.getInstance(), camera);
        Log.d(UploadManager.TAG, "camera model: " + camera.getModelString() + ", camera version: "
                + facade.getCameraMinorVersion());

        // Only a row flagged DONE counts, so a row that is still downloading or has failed gives
        // null.
        OtaFirmware fw =
                selectFirstFirmware(context, "model_string=? AND flag_download=?", new String[]
                { camera.getModelString(), String.valueOf(GoProColumns.Flags.Download.DONE) });

        if (fw == null) { // FW hasn't been downloaded yet, skipping
            Log.d(UploadManager.TAG, "FW hasn't been downloaded");
            return null;
        }
        boolean result = fw.isNewerThan(camera.getCameraVersionObj());
        return result ? fw : null;
    }

    /**
     * The guard cases and a disabled OTA build flag invoke the callback at once, on the caller's
     * thread, with null; otherwise the lookup runs in the background and the callback receives the
     * result in onPostExecute on the main thread.
     */
    public static void hasFirmwareAvailable(final Context context, final GoProCamera camera,
            final IAction<OtaFirmware> callback)
    {
        if (camera == null || camera.getModel() == 0
                || camera.getCameraVersionObj() == null) {
            callback.execute(null);
            return;
        }

        if (!SmartyApp.ENABLE_OTA) {
            callback.execute(null);
            return;
        }

        // THREAD_POOL_EXECUTOR lets lookups run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, OtaFirmware>() {

            @Override
            protected OtaFirmware doInBackground(Void... params)
            {
                return hasFirmwareAvailable(context, camera);
            }

            @Override
            protected void onPostExecute(OtaFirmware result)
            {
                callback.execute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the first stored row for the camera's model whatever its download flag, or null for
     * a null argument or when no row exists.
     */
    public static OtaFirmware getFirmwareForCamera(Context context, GoProCamera camera)
    {
        if (context == null || camera == null) {
            return null;
        }
        return selectFirstFirmware(context, "model_string=?", new String[]
        { camera.getModelString() });
    }

    /**
     * Builds an OtaFirmware from the first matching row, returns null when none match, and closes
     * the cursor in finally.
     */
    private static OtaFirmware selectFirstFirmware(Context context, String whereClause,
            String[] whereArgs)
    {
        Cursor cursor = null;
        try {
            cursor = selectFirmwareWhere(context, whereClause, whereArgs);
            if (!cursor.moveToFirst()) {
                return null;
            }
            return OtaFirmwareContent.newInstance(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the _id of the first matching row, or 0 when none match, so 0 doubles as the
     * not-found value.
     */
    private static long selectFirstFirmwareWhere(Context context, String whereClause,
            String[] whereArgs)
    {
        Cursor cursor = null;
        long fwId = 0;
        try {
            cursor = selectFirmwareWhere(context, whereClause, whereArgs);
            if (cursor.moveToFirst()) {
                fwId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fwId;
    }

    /**
     * Returns an open cursor over all columns in the provider's default order; the caller owns it
     * and must close it.
     */
    private static Cursor selectFirmwareWhere(Context context, String whereClause,
            String[] whereArgs)
    {
        return context.getContentResolver().query(GoProColumns.Firmware.URI_FIRMWARE, null, whereClause,
                whereArgs, null);
    }

    /*******************************************************************************
     * Delete All Firmware
     ******************************************************************************/
    public static int deleteFirmware(Context context)
    {
        // A null selection and null arguments delete every firmware row; the count returned covers
        // rows only, not the files removed afterwards.
        int result = deleteFirmwareWhere(context, null, null);
        GPFileUtil.deleteFile(OtaFirmwareGateway.getFwRootDir(context)); // Delete all fw files
        return result;
    }

    /*******************************************************************************
     * Delete Firmware For Model
     ******************************************************************************/
    public static int deleteFirmwareForModel(Context context, String modelString)
    {
        int result = deleteFirmwareWhere(context, "model_string=?",
                new String[]
                { modelString });
        // Rows are removed through the passed context, but the model's directory is resolved
        // through the application instance.
        GPFileUtil.deleteFile(OtaFirmwareGateway.getFwDir(SmartyApp.getInstance(), modelString));
        return result;
    }

    private static int deleteFirmwareWhere(Context context, String where, String[] values)
    {
        return context.getContentResolver().delete(GoProColumns.Firmware.URI_FIRMWARE, where, values);
    }
}
