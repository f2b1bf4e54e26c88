/*
 * Reads and writes camera history rows and camera model-name rows through the content resolver,
 * and checks whether a firmware update reached the expected version. setExpectedVersion records a
 * target version with a timestamp and clears the notified flag. testUpgradeSuccess later reads
 * that row back on a background thread, compares it with the camera's reported version and
 * delivers the outcome on the main thread. Camera rows are keyed by the bssid column, filled with
 * the camera's BacPac SSID, and camera-row writers fire a change notification on the camera URI so
 * observers reload.
 */
package com.torterex.smarty.domain.applogic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.model.CameraHistoryInfo;
import com.torterex.smarty.domain.model.ota.OtaOutcomeTest;
import com.torterex.smarty.provider.GoProColumns.Camera;
import com.torterex.smarty.provider.GoProColumns.ModelName;
import com.torterex.wsdk.domain.camera.GPVersion;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.contract.IAction;

import java.util.ArrayList;
import java.util.List;

public class CameraGateway {
    public static final String TAG = CameraGateway.class.getSimpleName();

    /**
     * The check runs on the shared thread pool, so several checks can run in parallel instead of
     * queuing behind other AsyncTasks. With notifyOnce true, a camera whose user was already
     * notified yields no result and the callback is skipped.
     */
    public void testUpgradeSuccess(final Context context, final GoProCamera camera,
            final boolean notifyOnce, final IAction<OtaOutcomeTest> callback) {
        // query db, perform ota comparison check
        new AsyncTask<Void, Void, OtaOutcomeTest>() {
            @Override
            protected OtaOutcomeTest doInBackground(Void... params) {
                OtaOutcomeTest result = null;

                CameraHistoryInfo camHistory = getHistoryInfo(context, camera.getBacPacSSID());
                if (camHistory == null) {
                    Log.d(TAG, "history null for ssid: " + camera.getBacPacSSID());
                } else {
                    GPVersion actual = camera.getCameraVersionObj();
                    GPVersion expected = GPVersion.newInstance(camHistory.getExpectedVersion());

                    // All conditions must hold: both versions parsed, the notify-once rule allows
                    // a report, and the expected version was set at most 3,600,000 ms ago. For
                    // example, an update time 30 minutes back gives 1,800,000 and passes, while 61
                    // minutes back gives 3,660,000 and fails.
                    if (actual != null && expected != null
                            && (!notifyOnce || !camHistory.hasNotifiedUser())
                            && System.currentTimeMillis() - camHistory.getUpdateTime() <= (60 * 60 * 1000) /*within the hour*/
                    ) {
                        // The row is marked as notified before the outcome is returned. With
                        // notifyOnce, a second check for the same expected version then yields
                        // nothing until setExpectedVersion resets the flag.
                        ContentValues cv = new ContentValues();
                        cv.put("has_notified", 1);
                        updateCamera(context, camera.getBacPacSSID(), cv);
                        // Success means exact version equality, so a camera that ends up newer
                        // than expected still counts as a failure.
                        boolean success = actual.compareTo(expected) == 0;

                        result = new OtaOutcomeTest(actual, expected, success);

                    } else {
                        Log.d(TAG, "couldn't make comparison. actual: "
                                + (actual == null ? "null" : actual.toString()) + ", expected: "
                                + (expected == null ? "null" : expected.toString())
                                + ", notified user: " + camHistory.hasNotifiedUser());
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(OtaOutcomeTest result) {
                super.onPostExecute(result);

                // Runs on the main thread. It tracks an OK event with the actual version, or a
                // Fail event with both versions formatted for the camera model, then hands the
                // result to the callback. A null result causes neither tracking nor a callback.
                if (result != null && callback != null) {
                    if (result.isSuccess()) {
                        SmartyApp.getTracker().trackEvent("OTA", "Outcome - OK", result.getActualVersion().getHdStyleVersion(camera.getModelString()), 0L);
                    } else {
                        SmartyApp.getTracker().trackEvent(
                                "OTA",
                                "Outcome - Fail",
                                result.getActualVersion().getHdStyleVersion(camera.getModelString()) + ", "
                                + result.getExpectedVersion().getHdStyleVersion(
                                        camera.getModelString()), 0L);
                    }
                    callback.execute(result);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Matches the given value against the bssid column and returns the first matching row. Returns
     * null when the value is null or no row matches.
     */
    public CameraHistoryInfo getHistoryInfo(Context context, String ssid) {
        CameraHistoryInfo result = null;
        if (ssid != null) {
            List<CameraHistoryInfo> histList = getHistoryInfo(context, "bssid=?", new String[] {
                ssid
            });
            if (histList.size() != 0) {
                result = histList.get(0);
            }
        }

        return result;
    }

    /**
     * Builds one CameraHistoryInfo per cursor row, in cursor order. No matches give an empty list,
     * and the cursor is closed in finally even if a row conversion throws.
     */
    public List<CameraHistoryInfo> getHistoryInfo(Context context, String selection,
            String[] selectionArgs) {
        List<CameraHistoryInfo> result = new ArrayList<CameraHistoryInfo>();

        Cursor c = null;
        try {
            c = context.getContentResolver().query(Camera.URI_CAMERAS, null, selection,
                    selectionArgs, null);

            if (c.moveToFirst()) {
                do {
                    CameraHistoryInfo history = CameraHistoryInfo.newInstance(c);
                    result.add(history);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Resets has_notified to 0 and stamps the current time, which opens the one-hour window that
     * testUpgradeSuccess checks against.
     */
    public void setExpectedVersion(Context context, GoProCamera camera, String expectedVersion) {
        ContentValues cv = new ContentValues();
        cv.put("expected_version", expectedVersion);
        cv.put("version_update_time", System.currentTimeMillis());
        cv.put("has_notified", 0);
        updateCamera(context, camera.getBacPacSSID(), cv);
    }

    /**
     * String.valueOf turns a null address into the text "null", which is then used as the match
     * value. Listeners are notified only when at least one row changed.
     */
    public void updateCamera(Context context, String macAddress, ContentValues cv) {
        int updated = context.getContentResolver().update(Camera.URI_CAMERAS, cv,
                "bssid=?", new String[] {
                    String.valueOf(macAddress)
                });
        if (updated > 0) {
            context.getContentResolver().notifyChange(Camera.URI_CAMERAS, null);
        }
    }

    /**
     * Matches on the ssid column rather than bssid. Listeners are notified whether or not any row
     * was deleted.
     */
    public void deleteCamera(Context context, String macAddress) {
        context.getContentResolver().delete(Camera.URI_CAMERAS,
                "ssid=?", new String[] {
                    String.valueOf(macAddress)
                });
        context.getContentResolver().notifyChange(Camera.URI_CAMERAS, null);
    }

    /**
     * Queries the camera models table, not the model names table used further down. Returns true
     * when at least one row has the given model string.
     */
    public boolean hasModel(Context context, String modelString) {
        boolean hasModel = false;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Camera.URI_CAMERA_MODELS, null,
                    "model_string=?", new String[] {
                modelString
            }, null);
            if (c != null && c.moveToFirst()) {
                hasModel = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return hasModel;
    }

    /**
     * Writes the full column set from createContentValues, keyed by the camera's BacPac SSID.
     */
    public void insertOrUpdate(Context context, GoProCamera camera) {
        ContentValues cv = createContentValues(camera);
        insertOrUpdate(context, camera.getBacPacSSID(), cv);
    }

    /**
     * Creates or updates a bare row that holds only the address, in both the ssid and bssid
     * columns.
     */
    public void insertOrUpdate(Context context, String macAddress) {
        ContentValues cv = new ContentValues();
        cv.put("ssid", macAddress);
        cv.put("bssid", macAddress);
        insertOrUpdate(context, macAddress, cv);
    }

    /**
     * A null or empty address writes nothing and sends no notification. Otherwise the change
     * notification is sent after either branch, so an update that changed a row notifies twice,
     * once from updateCamera and once here.
     */
    private void insertOrUpdate(Context context, String macAddress, ContentValues cv) {
        if (TextUtils.isEmpty(macAddress)) {
            Log.d(TAG, "insert camera history: ssid was null, abort");
        } else {
            if (cameraExists(context, macAddress)) {
                updateCamera(context, macAddress, cv);
                Log.d(TAG, "update camera with mac address: " + macAddress);
            } else {
                Uri uri = context.getContentResolver().insert(Camera.URI_CAMERAS, cv);
                Log.d(TAG, "insert camera history: " + uri.toString());
            }
            context.getContentResolver().notifyChange(Camera.URI_CAMERAS, null);
        }
    }

    /**
     * Projects only the bssid column, since only whether a row exists matters.
     */
    public boolean cameraExists(Context context, String macAddress) {
        boolean exists = false;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Camera.URI_CAMERAS, new String[] {
                "bssid"
            }, "bssid=?", new String[] {
                String.valueOf(macAddress)
            }, null);

            if (c.moveToFirst()) {
                exists = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    /**
     * Checks existence first, then updates or inserts into the model names table keyed by
     * model_string. Unlike the camera-row writers, it sends no change notification.
     */
    public void insertOrUpdate(Context context, String modelString, String modelName) {
        boolean exists = modelNameExists(context, modelString);

        ContentValues values = new ContentValues();
        values.put("name", modelName);
        values.put("model_string", modelString);

        if (exists) {
            context.getContentResolver().update(
                    ModelName.URI_MODEL_NAMES,
                    values,
                    "model_string=?",
                    new String[] {
                        modelString
                    });
        } else {
            context.getContentResolver().insert(ModelName.URI_MODEL_NAMES, values);
        }
    }

    public boolean modelNameExists(Context context, String modelString) {
        boolean exists = false;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ModelName.URI_MODEL_NAMES, new String[] {
                "model_string"
            }, "model_string=?", new String[] {
                modelString
            }, null);

            if (c.moveToFirst()) {
                exists = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    /**
     * The BacPac SSID fills both the ssid and bssid columns, and OTA support is stored as 1 or 0.
     * The camera must report a version object, because toString is called on it directly.
     */
    public ContentValues createContentValues(GoProCamera camera) {
        ContentValues cv = new ContentValues();
        cv.put("name", camera.getName());
        cv.put("ssid", camera.getBacPacSSID());
        cv.put("bssid", camera.getBacPacSSID());
        cv.put("model_string", camera.getModelString());
        cv.put("version", camera.getCameraVersionObj().toString());
        cv.put("has_ota", camera.isOtaSupported() ? 1 : 0);

        return cv;
    }

    /**
     * Scans every camera row of the given model and keeps the lowest version by compareTo. Returns
     * null when no row matches.
     */
    public GPVersion oldestFirmwareVersionForModel(Context context, String modelString) {
        GPVersion result = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Camera.URI_CAMERAS, new String[] {
                "version"
            },
                    "model_string=?"
                    , new String[] {
                        modelString
                    }, null);
            if (c != null && c.moveToFirst()) {
                final int versionCol = c.getColumnIndex("version");
                String initialVersion = c.getString(versionCol);
                result = GPVersion.newInstance(initialVersion);

                // The first row seeds the minimum, and each later row replaces it only when the
                // current minimum compares greater. Equal versions therefore keep the earlier
                // row's object.
                while (c.moveToNext()) {
                    GPVersion temp = GPVersion.newInstance(c.getString(versionCol));
                    if (result.compareTo(temp) > 0) {
                        result = temp;
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

}
