/*
 * Keeps one read-only data file per file type (customer support and poor connection settings): the
 * parsed data is written to a file in the app files directory, and a content provider row per type
 * holds that file's path. Bootstrap parses the packaged raw resources and stores them with an
 * "updated" time of zero. Sync sends the stored "updated" time as If-Modified-Since, parses any
 * 2xx body and stores it the same way. Every store writes a new timestamped file, then inserts or
 * updates the row's "_data" path and notifies observers. The load methods read the current file
 * back through the content resolver.
 */
package com.torterex.smarty.domain.applogic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torterex.common.GPFileUtil;
import com.torterex.common.Log;
import com.torterex.common.exception.CheckedExceptionDecorator;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.model.fileStore.CustomerSupport;
import com.torterex.smarty.domain.model.fileStore.IFileStore;
import com.torterex.smarty.domain.model.fileStore.PoorConnectionSetting;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.provider.GoProColumns.FileStore.FileType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A file store manager for retrieving file data.<br>
 * This is intended as a blob like Read-Only file mechanism, for such things as "Poor Connection Settings"
 * and "Support Links".<br>
 * Bootstrap populates the local cache from the packaged copy.<br>
 * Sync fetches the cloud copy with an "If-Modified-Since" header and stores it on a 2xx response.<br>
 */
public class FileStoreGateway
{
    public static final String TAG = FileStoreGateway.class.getSimpleName();
    private final Context mContext;

    public FileStoreGateway(Context context)
    {
        mContext = context;
        // One HTTP client per gateway, reused by every sync call made on this instance.
        this.client = new OkHttpClient();
    }

    public InputStream loadSupportData()
    {
        return loadFileData(FileType.Customer_Support);
    }

    public InputStream loadPoorConnectionSettingsData()
    {
        return loadFileData(FileType.PoorConnectionSetting);
    }

    /**
     * Opens the file behind the type's single-file URI through the content resolver. It returns
     * null when the provider throws FileNotFoundException, for example before any bootstrap or
     * sync has stored a row, so callers must check for null. A returned stream belongs to the
     * caller, who must close it.
     */
    private InputStream loadFileData(FileType type)
    {
        InputStream is = null;
        try
        {
            is = mContext.getContentResolver().openInputStream(GoProColumns.FileStore.getSingleFileUri(type));
        } catch (FileNotFoundException e)
        {
            Log.d(TAG, "cant load data: " + e.getMessage());
        }
        return is;
    }

    public void bootstrapCustomerSupportData()
    {
        // Insert the packaged bootstrap data
        ContentValues values = new ContentValues();
        // Setup bootstrap "last updated" time from the past, should cause ok for ifModifiedSinceHeader "update since",
        values.put("updated", new Date(0).getTime());
        // The same ContentValues is reused for every type: "_data" is replaced on each pass while
        // "updated" stays at zero.
        InputStream inputData;
        try
        {
            // A parse failure throws out of this loop, so types after the failing one are not
            // bootstrapped on that call.
            for (FileType type : FileType.values())
            {
                inputData = getBootstrapStream(type);
                // createFileStore returns null for types it has no parser for, and those are
                // skipped.
                IFileStore fileData = createFileStore(type, inputData);
                if (fileData == null)
                    continue;

                Log.d(TAG, "bootstrap, save from packaged data: " + type);
                updateSupportData(fileData, type, values);
            }
        }
        catch (CheckedExceptionDecorator e)
        {
            // Packaged data could not be parsed; stop bootstrapping
        }
    }

    public void syncPoorConnectionSettingDataWithCloud()
    {
        syncDataWithCloud(FileType.PoorConnectionSetting);
    }

    public void syncDataWithCloud()
    {
        syncDataWithCloud(FileType.Customer_Support);
    }

    private void syncDataWithCloud(FileType fileType)
    {
        String fetchFrom = getCloudJsonUrl(fileType);
        Log.d(TAG, "sync with cloud url: " + fetchFrom);
        // Read before the request is built so the header carries the time of the copy that is
        // stored now.
        final String refTimestamp = getLastUpdateTime(fileType);

        Request request = new Request.Builder()
            .url(fetchFrom)
            .addHeader("If-Modified-Since", refTimestamp)
            .build();

        try
        {
            Response response = this.client.newCall(request).execute();
            try
            {
                int responseCode = response.code();
                Log.d(TAG, "sync with cloud response: " + responseCode + ", timestamp: " + refTimestamp + ", length: " + response.header("content-length"));

                // Integer division groups the status codes. For example, 200 / 100 = 2 and 204 /
                // 100 = 2 are stored, while 304 / 100 = 3 (not modified) and 404 / 100 = 4 leave
                // the stored copy alone.
                if (responseCode / 100 == 2)
                {
                    // Response was modified
                    try
                    {
                        IFileStore fileData = createFileStore(fileType, response.body().byteStream());
                        // Empty ContentValues, so this method sets no "updated" value for cloud
                        // data; only "_data" is written here.
                        updateSupportData(fileData, fileType, new ContentValues());
                    }
                    catch (CheckedExceptionDecorator e)
                    {
                        Log.d(TAG, "failed to sync from cloud: " + e.getMessage());
                    }
                }
            }
            finally
            {
                // Closing the body in finally releases the connection whether parsing succeeded,
                // failed, or was skipped for a non-2xx code.
                response.body().close();
            }
        } catch (IOException e)
        {
            // Network failures from execute end here; the stored copy is left unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Last Update time, else now() which is suitable for an "IfModifiedSinceHeader".
     */
    private String getLastUpdateTime(FileType fileType)
    {
        Cursor c = null;
        try
        {
            c = mContext.getContentResolver().query(GoProColumns.FileStore.getSingleFileUri(fileType), null, null, null, null);
            if (c.moveToNext())
            {
                // "updated" holds milliseconds since the epoch, so a bootstrap row with 0 yields
                // the earliest possible time, and any server copy counts as newer.
                Date updatedAt = new Date(c.getLong(c.getColumnIndex("updated")));

                return getIfModifiedTimestamp(updatedAt);
            }

        }
        finally
        {
            if (c != null)
                c.close();
        }
        // With no row, the header uses the current time, so only a copy changed after this request
        // would count as modified.
        return getIfModifiedTimestamp(new Date());
    }

    private boolean updateSupportData(IFileStore data, FileType fileType, ContentValues values)
    {
        // The file name is "<current millis>_<type>", so each save goes to a new file rather than
        // overwriting the one the row points to now.
        File dstFile = new File(SmartyApp.getInstance().getFilesDir(), (new Date()).getTime() + "_" + fileType.toString());
        dstFile.getParentFile().mkdirs();
        try
        {
            data.save(new BufferedOutputStream(new FileOutputStream(dstFile)));
        }
        catch (CheckedExceptionDecorator | FileNotFoundException e)
        {
            // On a parse or open failure the partial file is removed and false is returned before
            // the provider row is touched, so the row keeps pointing at the previous file.
            GPFileUtil.deleteFile(dstFile);
            Log.d(TAG, "failed to save data: " + fileType + ", " + e.getMessage());
            return false;
        }

        // "_data" is the column Android content providers conventionally use to locate the file
        // they open for a row.
        values.put("_data", dstFile.getPath()); // favor the actual json file as the "blob"
        insertOrUpdatePath(values, fileType);
        return true;
    }

    private boolean insertOrUpdatePath(ContentValues values, FileType fileType)
    {
        Uri uri = GoProColumns.FileStore.getSingleFileUri(fileType);

        // If the record already exists, use update to overwrite the data "path"
        boolean runningUpdate = false;
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor c = null;
        try
        {
            c = contentResolver.query(uri, null, null, null, null);
            // Any existing row for this URI means update; an empty result means insert.
            runningUpdate = c.moveToNext();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        String path = null;
        if (values.containsKey("_data"))
            path = values.getAsString("_data");

        boolean result;
        if (runningUpdate)
        {
            Log.d(TAG, "update file: " + path);
            result = updateFile(contentResolver, uri, values);
        }
        else
        {
            Log.d(TAG, "insert file: " + path);
            result = insertFile(contentResolver, uri, values);
        }
        // Observers of the URI are notified after both insert and update, even when the update
        // changed no rows.
        contentResolver.notifyChange(uri, null);

        return result;
    }

    private boolean insertFile(ContentResolver contentResolver, Uri uri, ContentValues contentValues)
    {
        // Result URI may be invalid, ignore for now
        contentResolver.insert(uri, contentValues);
        return true;
    }

    private boolean updateFile(ContentResolver contentResolver, Uri uri, ContentValues contentValues)
    {
        // True only when the provider reports at least one changed row.
        return contentResolver.update(uri, contentValues, null, null) > 0;
    }

    private final OkHttpClient client;

    private String getIfModifiedTimestamp(Date date)
    {
        // SimpleDateFormat is not thread-safe, so every use of the shared static instance locks on
        // it.
        synchronized (VALID_IFMODIFIEDSINCE_FORMAT)
        {
            return FileStoreGateway.VALID_IFMODIFIEDSINCE_FORMAT.format(date);
        }
    }

    private boolean isValidFormatForIfModifiedSinceHeader(String timestamp)
    {
        boolean result;
        try
        {
            synchronized (VALID_IFMODIFIEDSINCE_FORMAT)
            {
                result = VALID_IFMODIFIEDSINCE_FORMAT.parse(timestamp) != null;
            }
        }
        catch (Exception ignored)
        {
            result = false;
        }
        return result;
    }

    /**
     * Pattern "EEE, dd MMM yyyy HH:mm:ss 'GMT'" is the HTTP date form; Locale.US keeps day and
     * month names in English whatever the device locale is.
     */
    private static final SimpleDateFormat VALID_IFMODIFIEDSINCE_FORMAT =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    static
    {
        // Without the GMT zone set here, times would be formatted in the device zone but still
        // labelled GMT.
        VALID_IFMODIFIEDSINCE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * These are resolved when the class loads, so the SmartyApp instance must already exist before
     * this class is first used.
     */
    private static final String URL_PROD_CUSTOMER_SUPPORT = SmartyApp.getInstance().getString(R.string.url_customer_support_json_prod);
    private static final String URL_STAGING_CUSTOMER_SUPPORT = SmartyApp.getInstance().getString(R.string.url_customer_support_json_staging);
    private static final String URL_PROD_POOR_CONNECTION_SETTING = SmartyApp.getInstance().getString(R.string.url_poor_connection_setting_json_prod);

    String getCloudJsonUrl(FileType fileType)
    {
        switch (fileType)
        {
            case Customer_Support:
                // Customer support data follows the environment preference (production or
                // staging); poor connection settings always use the production URL.
                if (SmartyPreferenceGateway.isProductionEnvironment(mContext))
                    return URL_PROD_CUSTOMER_SUPPORT;
                else
                    return URL_STAGING_CUSTOMER_SUPPORT;
            case PoorConnectionSetting:
                return URL_PROD_POOR_CONNECTION_SETTING;
            default:
                return null;
        }
    }

    /**
     * @throws CheckedExceptionDecorator cant parse data (NOT match type)
     */
    IFileStore createFileStore(FileType type, InputStream inputStream) throws CheckedExceptionDecorator
    {
        switch (type)
        {
            case Customer_Support:
                return CustomerSupport.newInstance(inputStream);
            case PoorConnectionSetting:
                return PoorConnectionSetting.newInstance(inputStream);
            default:
                return null;
        }
    }

    InputStream getBootstrapStream(FileType type)
    {
        switch (type)
        {
            case Customer_Support:
                // Packaged copies that bootstrap parses; types with no raw resource yield null.
                return SmartyApp.getInstance().getResources().openRawResource(R.raw.support_data);
            case PoorConnectionSetting:
                return SmartyApp.getInstance().getResources().openRawResource(R.raw.avoid_poor_connections_data);
            default:
                return null;
        }
    }
}
