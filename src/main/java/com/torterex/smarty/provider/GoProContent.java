/*
 * Exposes one SQLite database to other components as a content provider, holding camera
 * thumbnails, app-roll videos and images, highlight tags, cameras, firmware records, model names
 * and a name-keyed file store. Each incoming URI is matched through URI_MATCHER to an integer
 * code, and query, insert, update and delete switch on that code to pick a table and, for
 * single-item codes, add a where term built from the URI's last segment. The db field is opened
 * once in onCreate through DBOpenHelper, which creates or upgrades the schema, and every later
 * call shares it. query, insert, update, delete, bulkInsert and applyBatch are synchronized on the
 * provider, so they run one at a time. Deleting a single thumbnail or firmware row, or updating a
 * file-store entry, also removes the file whose path that row held.
 */
package com.torterex.smarty.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.torterex.common.GPFileUtil;
import com.torterex.common.Log;
import com.torterex.internal.domain.applogic.ota.OtaFirmwareGateway;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.applogic.ota.OtaPreferenceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class GoProContent extends ContentProvider
{
    /**
     * Passed to DBOpenHelper; onUpgrade runs one step for each version between the stored one and
     * this, so raising it needs a matching step there and an updated onCreate schema.
     */
    public static final int             DB_VERSION  = 7;

    /**
     * Name of the database file that SQLiteOpenHelper opens or creates in the app's database
     * directory.
     */
    public static final String DB_NAME = "gopro_db";

    private static final String TAG = GoProContent.class.getSimpleName();

    /**
     * Match codes returned by URI_MATCHER; each value must stay unique because getType, query,
     * insert, update and delete all switch on them.
     */
    private final static int ALL_THUMBNAILS = 1;
    private final static int SINGLE_THUMBNAIL = 2;
    private final static int THUMBNAILS_BY_DOWNLOAD_STATUS = 3;
    private final static int THUMBNAILS_BY_XACT_STATUS = 4;
    private final static int THUMBNAILS_GROUPED = 5;
    private final static int THUMBNAILS_GROUPED_COUNT = 6;
    private final static int ALL_APP_ROLL_VIDEO = 7;
    private final static int ALL_APP_ROLL_IMAGES = 8;
    private final static int SINGLE_APP_ROLL_VIDEO = 9;
    private final static int SINGLE_APP_ROLL_IMAGE = 10;
    private final static int THUMBNAILS_CHAPTERED_COUNT = 11;
    private final static int ALL_CAMERAS = 12;
    private final static int SINGLE_CAMERA = 13;
    private final static int ALL_FIRMWARE = 14;
    private final static int SINGLE_FIRMWARE = 15;
    private final static int CAMERAS_BY_MODEL = 16;
    private final static int ALL_MODEL_NAMES = 17;
    private final static int ALL_POD = 18;
    private final static int ALL_HILIGHT_TAGS = 19;
    private final static int SINGLE_HILIGHT_TAG = 20;
    private final static int HILIGHT_TAGS_BY_THUMBNAIL_ID = 21;
    private final static int ALL_APP_ROLL_HILIGHT_TAGS = 22;
    private final static int SINGLE_APP_ROLL_HILIGHT_TAG = 23;
    private final static int APP_ROLL_HILIGHT_TAG_BY_MEDIA_STORE_ID = 24;

    /**
     * Unlike the other single-item codes, this one is keyed by a text name in the last path
     * segment, not by a number.
     */
    private final static int SINGLE_FILESTORE = 25;


    /**
     * Several of these names double as URI paths in the matcher below, while app-roll and firmware
     * rows use other paths ("approll/..." and "fw"), so renaming a table can change which URIs are
     * accepted.
     */
    public final static String TABLE_THUMBNAILS = "thumbnails";
    public final static String TABLE_APP_ROLL_VIDEO = "approll_video";
    public final static String TABLE_APP_ROLL_IMAGES = "approll_images";
    public final static String TABLE_APP_ROLL_HILIGHT_TAGS = "approll_hilight_tags";
    public final static String TABLE_CAMERAS = "cameras";
    public final static String TABLE_FIRMWARE = "firmware";
    public final static String TABLE_MODEL_NAMES = "models";
    public final static String TABLE_POD = "pod";
    public final static String TABLE_HILIGHT_TAGS = "hilight_tags";
    public final static String TABLE_FILESTORE = "filestore";


    private static UriMatcher URI_MATCHER = null;
    static
    {
        // NO_MATCH is what match() returns for any URI not registered below, and every switch
        // sends that to its default branch, which throws IllegalArgumentException.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_POD, ALL_POD);
        // These literal segments cannot be taken for the "/#" pattern below, because "#" matches
        // only digits.
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_THUMBNAILS + "/groups", THUMBNAILS_GROUPED);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_THUMBNAILS + "/groupcount", THUMBNAILS_GROUPED_COUNT);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_THUMBNAILS + "/chaptercount", THUMBNAILS_CHAPTERED_COUNT);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_THUMBNAILS, ALL_THUMBNAILS);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_THUMBNAILS + "/#", SINGLE_THUMBNAIL);
        // The trailing number is the flag value to filter on, read back with ContentUris.parseId
        // in query.
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_THUMBNAILS + "/flag/download/#", THUMBNAILS_BY_DOWNLOAD_STATUS);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_THUMBNAILS + "/flag/xact/#", THUMBNAILS_BY_XACT_STATUS);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, "approll/video", ALL_APP_ROLL_VIDEO);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, "approll/video/#", SINGLE_APP_ROLL_VIDEO);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, "approll/image", ALL_APP_ROLL_IMAGES);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, "approll/image/#", SINGLE_APP_ROLL_IMAGE);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, "approll/hilight_tag", ALL_APP_ROLL_HILIGHT_TAGS);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, "approll/hilight_tag/#", SINGLE_APP_ROLL_HILIGHT_TAG);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, "/approll/hilight_tags/media_store_id/#", APP_ROLL_HILIGHT_TAG_BY_MEDIA_STORE_ID);

        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_CAMERAS, ALL_CAMERAS);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_CAMERAS + "/#", SINGLE_CAMERA);
        // "models" is text, so it never collides with the numeric "cameras/#" pattern.
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_CAMERAS+"/models", CAMERAS_BY_MODEL);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, "fw", ALL_FIRMWARE);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, "fw/#", SINGLE_FIRMWARE);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_MODEL_NAMES, ALL_MODEL_NAMES);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_HILIGHT_TAGS, ALL_HILIGHT_TAGS);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_HILIGHT_TAGS + "/#", SINGLE_HILIGHT_TAG);
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_HILIGHT_TAGS + "/thumbnail_id/#", HILIGHT_TAGS_BY_THUMBNAIL_ID);

        // "*" matches any single segment; that segment becomes the file-store name used by query,
        // insert and update.
        URI_MATCHER.addURI(GoProColumns.AUTHORITY, TABLE_FILESTORE + "/*", SINGLE_FILESTORE);
    }

    @Override
    public boolean onCreate()
    {
        // getWritableDatabase creates the schema through DBOpenHelper.onCreate on first run, or
        // runs onUpgrade when the stored version is below DB_VERSION, before the provider serves
        // any call.
        DBOpenHelper dbHelper = new DBOpenHelper(getContext());
        db = dbHelper.getWritableDatabase();
        return db != null;
    }

    @Override
    public String getType(Uri uri)
    {
        // Codes with no case here (flag/xact, chaptercount, models, pod and filestore URIs) reach
        // the default branch and throw, even though query accepts them.
        String mimeType = null;
        switch (URI_MATCHER.match(uri))
        {
            case ALL_THUMBNAILS:
            case THUMBNAILS_BY_DOWNLOAD_STATUS:
            case THUMBNAILS_GROUPED:
            case THUMBNAILS_GROUPED_COUNT:
                mimeType = "vnd.android.cursor.dir/vnd.com.gopro.thumbnail";
                break;

            case SINGLE_THUMBNAIL:
                mimeType = "vnd.android.cursor.item/vnd.com.gopro.thumbnail";
                break;

            case ALL_APP_ROLL_VIDEO:
                mimeType = "vnd.android.cursor.dir/vnd.com.gopro.approll.video";
                break;

            case ALL_APP_ROLL_IMAGES:
                mimeType = "vnd.android.cursor.dir/vnd.com.gopro.approll.image";
                break;

            case SINGLE_APP_ROLL_VIDEO:
                mimeType = "vnd.android.cursor.item/vnd.com.gopro.approll.video";
                break;

            case SINGLE_APP_ROLL_IMAGE:
                mimeType = "vnd.android.cursor.item/vnd.com.gopro.approll.image";
                break;

            case ALL_APP_ROLL_HILIGHT_TAGS:
            case APP_ROLL_HILIGHT_TAG_BY_MEDIA_STORE_ID :
                mimeType = "vnd.android.cursor.dir/vnd.com.gopro.approll.hilight_tag";
                break;

            case SINGLE_APP_ROLL_HILIGHT_TAG:
                mimeType = "vnd.android.cursor.item/vnd.com.gopro.approll.hilight_tag";
                break;

            case ALL_CAMERAS:
            case CAMERAS_BY_MODEL:
                mimeType = "vnd.android.cursor.dir/vnd.com.gopro.camera";
                break;

            case SINGLE_CAMERA:
                mimeType = "vnd.android.cursor.item/vnd.com.gopro.camera";
                break;

            case ALL_FIRMWARE:
                mimeType = "vnd.android.cursor.dir/vnd.com.gopro.frmware";
                break;

            case SINGLE_FIRMWARE:
                mimeType = "vnd.android.cursor.item/vnd.com.gopro.frmware";
                break;

            case ALL_HILIGHT_TAGS:
            case HILIGHT_TAGS_BY_THUMBNAIL_ID:
                mimeType = "vnd.android.cursor.dir/vnd.com.gopro.hilight_tag";
                break;

            case SINGLE_HILIGHT_TAG:
                mimeType = "vnd.android.cursor.item/vnd.com.gopro.hilight_tag";
                break;

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return mimeType;
    }

    /**
     * Shared by every data method; it is only assigned in onCreate, so the provider must have been
     * created before any query, insert, update or delete runs.
     */
    private SQLiteDatabase db;

    /**
     * May be called from multiple threads; reads are synchronized together
     * with the writes on the single database object.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Most cases only choose a table and an optional appended where term, then fall through to
        // the common query at the end; the grouped-count, chapter-count and cameras-by-model cases
        // build and return their own cursors.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        Cursor cursor = null;
        switch (URI_MATCHER.match(uri))
        {
            case ALL_THUMBNAILS:
                builder.setTables(TABLE_THUMBNAILS);
                break;

            case SINGLE_THUMBNAIL:
                builder.setTables(TABLE_THUMBNAILS);
                // parseId reads the last segment as a long, so "thumbnails/42" yields the term
                // "_id=42"; SQLiteQueryBuilder ANDs it with the caller's selection.
                builder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;

            case THUMBNAILS_BY_DOWNLOAD_STATUS:
                builder.setTables(TABLE_THUMBNAILS);
                // For example "thumbnails/flag/download/6" limits rows to flag_download=6.
                builder.appendWhere("flag_download=" + ContentUris.parseId(uri));
                break;

            case THUMBNAILS_BY_XACT_STATUS:
            {
                // hasClause records whether a term has already been written, so " OR " is placed
                // only between terms and never before the first one.
                boolean hasClause = false;
                builder.setTables(TABLE_THUMBNAILS);

                // The number in the URI is treated as a bit mask; each transaction flag whose bits
                // are all set in it adds one equality test on flag_xact.
                int flag = (int) ContentUris.parseId(uri);

                StringBuilder where = new StringBuilder();

                // The first test has nothing before it, so it passes a null prefix.
                hasClause |= checkFlag(where, flag, "flag_xact", GoProColumns.Flags.Transaction.DELETING, null);
                hasClause |= checkFlag(where, flag, "flag_xact", GoProColumns.Flags.Transaction.COPYING_HIGH_RES, (hasClause ? " OR " : null));
                hasClause |= checkFlag(where, flag, "flag_xact", GoProColumns.Flags.Transaction.COPYING_LOW_RES, (hasClause ? " OR " : null));

                // With no matching bits the where stays empty and no restriction is added, so
                // every thumbnail row is returned; otherwise the OR group is wrapped so it stays
                // one term when joined to the caller's selection.
                if(where.length() > 0)
                {
                    builder.appendWhere("(");
                    builder.appendWhere(where);
                    builder.appendWhere(")");
                }
            }
            break;

            case THUMBNAILS_GROUPED:
            {
                final String groupByClause = "folder_id,group_id";
                // The subquery yields the lowest _id of each (folder_id, group_id) pair, so a
                // group is shown by one representative row.
                String sql = SQLiteQueryBuilder.buildQueryString(false, TABLE_THUMBNAILS, new String[] { "MIN(_id)" },
                        null, groupByClause, null, "_id DESC", null);

                builder.setTables(TABLE_THUMBNAILS);
                // The full term is "group_id=0 OR _id IN(<subquery>)": every row with group_id 0
                // is kept, plus one row per group. Example: rows 3, 4 and 5 in folder 100 group 7
                // and row 6 with group 0 give rows 3 and 6.
                builder.appendWhere("group_id=0");
                builder.appendWhere(" OR _id IN(");
                builder.appendWhere(sql);
                builder.appendWhere(")");
            }
            break;

            case THUMBNAILS_GROUPED_COUNT:
            {
                final String groupByClause = "group_id";
                // Returns one row per folder and group with its row count; see
                // countedThumbnailQuery.
                cursor = countedThumbnailQuery(builder, sortOrder, selection, selectionArgs, groupByClause);
                // The notification URI lets cursors registered here be told when a change is
                // announced for this URI.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }

            case ALL_APP_ROLL_VIDEO:
                builder.setTables(TABLE_APP_ROLL_VIDEO);
                break;

            case ALL_APP_ROLL_IMAGES:
                builder.setTables(TABLE_APP_ROLL_IMAGES);
                break;

            case SINGLE_APP_ROLL_VIDEO:
                builder.setTables(TABLE_APP_ROLL_VIDEO);
                // App-roll items are addressed by _media_store_id rather than _id, so
                // "approll/video/15" selects _media_store_id=15; insert returns URIs built from
                // that same id.
                builder.appendWhere("_media_store_id=" + ContentUris.parseId(uri));
                break;

            case SINGLE_APP_ROLL_IMAGE:
                builder.setTables(TABLE_APP_ROLL_IMAGES);
                builder.appendWhere("_media_store_id=" + ContentUris.parseId(uri));
                break;

            case THUMBNAILS_CHAPTERED_COUNT:
                builder.setTables(TABLE_THUMBNAILS);
                // Only rows of media_type 2 whose file_id is above 1 are considered.
                builder.appendWhere("media_type=2");
                builder.appendWhere(" AND ");
                builder.appendWhere("file_id>1");
                // The caller's projection, selection and arguments are not used for this code; the
                // result always has these three columns.
                final String[] projectionMap = new String[] {
                        "folder_id",
                        "file_id",
                        "COUNT(*) AS _count"
                };

                // Grouping by folder and file with HAVING COUNT(*) > 1 returns only the
                // (folder_id, file_id) pairs that occur in more than one row, each with its count
                // in _count.
                cursor = builder.query(db, projectionMap, null,
                        null, "folder_id,file_id", "COUNT(*) > 1", sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;

            case ALL_CAMERAS:
                builder.setTables(TABLE_CAMERAS);
                break;

            case SINGLE_CAMERA:
                builder.setTables(TABLE_CAMERAS);
                builder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;

            case ALL_FIRMWARE:
                builder.setTables(TABLE_FIRMWARE);
                break;

            case SINGLE_FIRMWARE:
                builder.setTables(TABLE_FIRMWARE);
                builder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;

            case CAMERAS_BY_MODEL:
                builder.setTables(TABLE_CAMERAS);

                // GROUP BY model_string gives each distinct model once, sorted ascending; the
                // caller's selection is applied but its projection and sort order are replaced.
                cursor = builder.query(db, new String[]{ "model_string" },  selection,
                        selectionArgs, "model_string", null,
                        "model_string ASC");
                // This cursor is returned without a notification URI.
                return cursor;

            case ALL_MODEL_NAMES:
                builder.setTables(TABLE_MODEL_NAMES);
                break;

            case ALL_POD:
                builder.setTables(TABLE_POD);
                break;

            case ALL_HILIGHT_TAGS:
                builder.setTables(TABLE_HILIGHT_TAGS);
                break;

            case SINGLE_HILIGHT_TAG:
                builder.setTables(TABLE_HILIGHT_TAGS);
                builder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;

            // For example "hilight_tags/thumbnail_id/9" returns every tag whose thumbnail_id is 9.
            case HILIGHT_TAGS_BY_THUMBNAIL_ID :
                builder.setTables(TABLE_HILIGHT_TAGS);
                builder.appendWhere("thumbnail_id=" + ContentUris.parseId(uri));
                break;

            case ALL_APP_ROLL_HILIGHT_TAGS:
                builder.setTables(TABLE_APP_ROLL_HILIGHT_TAGS);
                break;
            case SINGLE_APP_ROLL_HILIGHT_TAG:
                builder.setTables(TABLE_APP_ROLL_HILIGHT_TAGS);
                builder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;

            case APP_ROLL_HILIGHT_TAG_BY_MEDIA_STORE_ID :
                builder.setTables(TABLE_APP_ROLL_HILIGHT_TAGS);
                builder.appendWhere("_media_store_id=" + ContentUris.parseId(uri));
                break;

            case SINGLE_FILESTORE:
                builder.setTables(TABLE_FILESTORE);
                // The name is appended as an escaped SQL string literal, and because LIKE is used,
                // "%" and "_" in the name act as wildcards and ASCII letters match regardless of
                // case.
                builder.appendWhere("name LIKE ");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        // A null or empty sort order falls back to ascending _id for every case that reaches this
        // point.
        sortOrder = TextUtils.isEmpty(sortOrder) ? "_id ASC" : sortOrder;

        // The caller's selection and arguments are applied on top of any where term appended
        // above.
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Counts thumbnail rows per folder and group; countColumn is projected and counted, but
     * grouping is always by folder_id,group_id. With countColumn "group_id", three rows in folder
     * 100 group 7 give the row (100, 7, 3); COUNT of a column skips NULL values.
     */
    private Cursor countedThumbnailQuery(SQLiteQueryBuilder builder, String sortOrder,
                                         String selection, String[] selectionArgs, String countColumn) {

        // The builder passed in is set to the thumbnails table here, so the caller need not set a
        // table first.
        builder.setTables(TABLE_THUMBNAILS);
        sortOrder = TextUtils.isEmpty(sortOrder) ? "_id ASC" : sortOrder;
        final String[] projection = new String[] {
                "folder_id", countColumn,
                "COUNT(" + countColumn + ") AS _count"
        };
        return builder.query(db, projection, selection, selectionArgs, "folder_id,group_id", null, sortOrder);
    }

    /**
     * Reports whether every bit of test is set in flag and, when it is, appends the optional
     * prefix and "column=test" to where. Example: flag 5 and test 4 give 5&4 = 4, so "flag_xact=4"
     * is added; test 2 gives 0 and nothing is added. A test of 0 always counts as set.
     */
    private boolean checkFlag(StringBuilder where, int flag, String column, int test, String prepend)
    {
        boolean isSet = (flag & test) == test;
        if(isSet)
        {
            if(prepend != null)
            {
                where.append(prepend);
            }
            where.append(column + "=" + test);
        }
        return isSet;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // openFileHelper queries this provider for the URI and opens the path in the row's "_data"
        // column, so only URIs that query accepts and whose table has a _data column can be opened
        // this way.
        return openFileHelper(uri, mode);
    }

    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        // The base applyBatch calls insert, update and delete on this provider; those are
        // synchronized on the same object, and Java locks are reentrant, so the nested calls do
        // not block.
        ContentProviderResult[] result = null;

        // All operations share one transaction: if any of them throws, setTransactionSuccessful is
        // skipped and endTransaction rolls every operation back. No change notification is sent
        // from here.
        this.db.beginTransaction();

        try
        {
            result = super.applyBatch(operations);
            this.db.setTransactionSuccessful();
        }
        finally
        {
            this.db.endTransaction();
        }
        return result;
    }

    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values)
    {
        // The base bulkInsert calls insert once per value and returns how many it inserted; insert
        // throws on any failed row, which skips setTransactionSuccessful and rolls back the whole
        // batch.
        int count = -1;

        this.db.beginTransaction();
        try
        {
            count = super.bulkInsert(uri, values);
            this.db.setTransactionSuccessful();
        }
        finally
        {
            this.db.endTransaction();
        }

        // insert itself sends no notification, so observers hear about bulk inserts only through
        // this call, and only when at least one row was added.
        if(count > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }


    /**
     * May be called from multiple threads.
     * @throws IllegalArgumentException if the values do not provide the FileStore _data column.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values)
    {
        // Only collection URIs and file-store names are accepted; single-item URIs for other
        // tables throw. On success the result is a single-item URI for the new row.
        String tableName = null;
        switch (URI_MATCHER.match(uri))
        {
            case ALL_THUMBNAILS:
                tableName = TABLE_THUMBNAILS;
                break;

            case ALL_APP_ROLL_VIDEO:
                tableName = TABLE_APP_ROLL_VIDEO;
                break;

            case ALL_APP_ROLL_IMAGES:
                tableName = TABLE_APP_ROLL_IMAGES;
                break;

            case ALL_CAMERAS:
                tableName = TABLE_CAMERAS;
                break;

            case ALL_FIRMWARE:
                tableName = TABLE_FIRMWARE;
                break;

            case ALL_MODEL_NAMES:
                tableName = TABLE_MODEL_NAMES;
                break;

            case ALL_POD:
                tableName = TABLE_POD;
                break;

            case ALL_HILIGHT_TAGS:
                tableName = TABLE_HILIGHT_TAGS;
                break;

            case ALL_APP_ROLL_HILIGHT_TAGS:
                tableName = TABLE_APP_ROLL_HILIGHT_TAGS;
                break;

            case SINGLE_FILESTORE:
                if (values != null && values.containsKey("_data"))
                {
                    tableName = TABLE_FILESTORE;
                    // The file-store row's name always comes from the URI segment, overwriting any
                    // "name" in values; this put changes the caller's ContentValues object, not
                    // just the copy made below.
                    values.put("name", uri.getLastPathSegment());
                }
                else
                {
                    throw new IllegalArgumentException("Cannot update File Store without specifiying a new value for FileStore.Data");
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        // Inserts go through a copy that has created and updated filled in when absent.
        ContentValues initialValues = createDefaultContentValues(values);
        // SQLiteDatabase.insert returns -1 on failure rather than throwing, so the sign of the
        // result is checked below.
        Long recordId = db.insert(tableName, "", initialValues);

        if (recordId > 0L)
        {
            Uri singleUri;
            // App-roll rows are addressed by their media-store id, so the returned URI is built
            // from the _media_store_id in values instead of the row id; that column is NOT NULL,
            // so a successful insert means values supplied it.
            if(URI_MATCHER.match(uri) == ALL_APP_ROLL_IMAGES || URI_MATCHER.match(uri) == ALL_APP_ROLL_VIDEO)
            {
                Long mediaStoreId = values.getAsLong("_media_store_id");
                singleUri = GoProColumns.getSingleItemUri(uri, mediaStoreId);
            }
            else
            {
                singleUri = GoProColumns.getSingleItemUri(uri, recordId);
            }
            return singleUri;
        }

        // Any non-positive row id is reported to the caller as a SQLException.
        throw new SQLException("failed to insert row into " + uri);
    }

    /**
     * Builds the values actually inserted: a copy of the caller's values, or an empty set for
     * null, with created and updated set to the current time only when not already present.
     * Example: values holding only created=1000 keep created 1000 and gain updated set to now.
     */
    private ContentValues createDefaultContentValues(ContentValues values)
    {
        ContentValues initialValues = null;
        if (values == null)
        {
            initialValues = new ContentValues();
        }
        else
        {
            initialValues = new ContentValues(values);
        }

        Long now = Long.valueOf(System.currentTimeMillis());

        // Make sure that the fields are all set
        if (initialValues.containsKey("created") == false)
        {
            initialValues.put("created", now);
        }

        if (initialValues.containsKey("updated") == false)
        {
            initialValues.put("updated", now);
        }
        return initialValues;
    }


    /**
     * May be called from multiple threads.
     * @throws IllegalArgumentException if the values do not provide the FileStore _data column.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        // selection starts as the caller's where; single-item codes replace it with an id test
        // ANDed with the caller's where in parentheses. Example: "thumbnails/42" with where
        // "flag_download=1" gives "_id=42 AND (flag_download=1)".
        String tableName = null;
        String selection = where;

        long value = -1;
        switch (URI_MATCHER.match(uri))
        {
            case ALL_THUMBNAILS:
                tableName = TABLE_THUMBNAILS;
                break;

            case SINGLE_THUMBNAIL:
                tableName = TABLE_THUMBNAILS;
                value = ContentUris.parseId(uri);
                // The URI pattern admits only digits, so the id is never negative; an id of 0
                // leaves only the caller's where, and with a null where db.update changes every
                // row of the table.
                if (value > 0)
                    selection = "_id="
                            + value + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                else
                    selection = where;
                break;

            case ALL_APP_ROLL_VIDEO:
                tableName = TABLE_APP_ROLL_VIDEO;
                break;

            case ALL_APP_ROLL_IMAGES:
                tableName = TABLE_APP_ROLL_IMAGES;
                break;

            case SINGLE_APP_ROLL_VIDEO:
                tableName = TABLE_APP_ROLL_VIDEO;
                value = ContentUris.parseId(uri);
                if (value > 0)
                    selection = "_media_store_id="
                            + value + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                else
                    selection = where;
                break;

            case SINGLE_APP_ROLL_IMAGE:
                tableName = TABLE_APP_ROLL_IMAGES;
                value = ContentUris.parseId(uri);
                if (value > 0)
                    selection = "_media_store_id="
                            + value + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                else
                    selection = where;
                break;

            case ALL_CAMERAS:
                tableName = TABLE_CAMERAS;
                break;

            case SINGLE_CAMERA:
                tableName = TABLE_CAMERAS;
                value = ContentUris.parseId(uri);
                if (value > 0)
                    selection = "_id="
                            + value + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                else
                    selection = where;
                break;

            case ALL_FIRMWARE:
                tableName = TABLE_FIRMWARE;
                break;

            case SINGLE_FIRMWARE:
                tableName = TABLE_FIRMWARE;
                value = ContentUris.parseId(uri);
                if (value > 0)
                    selection = "_id="
                            + value + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                else
                    selection = where;
                break;

            case ALL_MODEL_NAMES:
                tableName = TABLE_MODEL_NAMES;
                break;

            case ALL_HILIGHT_TAGS:
                tableName = TABLE_HILIGHT_TAGS;
                break;

            case ALL_APP_ROLL_HILIGHT_TAGS:
                tableName = TABLE_APP_ROLL_HILIGHT_TAGS;
                break;

            case SINGLE_APP_ROLL_HILIGHT_TAG:
                tableName = TABLE_APP_ROLL_HILIGHT_TAGS;
                value = ContentUris.parseId(uri);
                if (value > 0)
                    selection = "_id="
                            + value + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                else
                    selection = where;
                break;

            case SINGLE_FILESTORE:
                // values must be non-null here. This path returns directly, so the caller's where
                // and whereArgs are not used and the entry is chosen only by the name in the URI.
                if (values.containsKey("_data"))
                {
                    String name = uri.getLastPathSegment();
                    Long now = System.currentTimeMillis();
                    // The file-store update stamps updated itself because it bypasses the common
                    // stamp below.
                    values.put("updated", now);
                    return  updateRecordAndFile(GoProContent.TABLE_FILESTORE, name, values);
                }
                else
                    throw new IllegalArgumentException("Cannot update File Store without specifiying a new value for FileStore.Data");

            case SINGLE_HILIGHT_TAG:
                if (value > 0)
                    selection = "_id="
                            + value + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                // single hilight tags cannot be updated; falls through
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        // Every other accepted update sets updated to now, overriding any value the caller gave;
        // this also writes into the caller's ContentValues object.
        Long now = Long.valueOf(System.currentTimeMillis());
        values.put("updated", now);

        // Returns the number of rows changed; no change notification is sent.
        return db.update(tableName, values, selection, whereArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String where, String[] whereArgs)
    {
        // Each case returns directly. Codes without a case, such as single cameras, model names,
        // pod and file-store URIs, throw IllegalArgumentException.
        long value;
        switch (URI_MATCHER.match(uri))
        {
            case ALL_THUMBNAILS:
                // Foreign keys are enabled in onConfigure, so deleting thumbnail rows also removes
                // their highlight_tags rows through ON DELETE CASCADE.
                return db.delete(TABLE_THUMBNAILS, where, whereArgs);

            case SINGLE_THUMBNAIL:
                // Single thumbnail and firmware deletes ignore the caller's where and also remove
                // the file named in the row.
                value = ContentUris.parseId(uri);
                return deleteThumb(value);

            case ALL_APP_ROLL_VIDEO:
                return db.delete(TABLE_APP_ROLL_VIDEO, where, whereArgs);

            case SINGLE_APP_ROLL_VIDEO:
                value = ContentUris.parseId(uri);
                if (value > 0)
                    where = "_media_store_id="
                            + value + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                return db.delete(TABLE_APP_ROLL_VIDEO, where, whereArgs);

            case ALL_APP_ROLL_IMAGES:
                return db.delete(TABLE_APP_ROLL_IMAGES, where, whereArgs);

            case SINGLE_APP_ROLL_IMAGE:
                value = ContentUris.parseId(uri);
                if (value > 0)
                    where = "_media_store_id="
                            + value + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                return db.delete(TABLE_APP_ROLL_IMAGES, where, whereArgs);

            case ALL_APP_ROLL_HILIGHT_TAGS:
                return db.delete(TABLE_APP_ROLL_HILIGHT_TAGS, where, whereArgs);

            case SINGLE_APP_ROLL_HILIGHT_TAG:
                value = ContentUris.parseId(uri);
                if (value > 0)
                    where = "_id="
                            + value + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                return db.delete(TABLE_APP_ROLL_HILIGHT_TAGS, where, whereArgs);

            case ALL_CAMERAS:
                return db.delete(TABLE_CAMERAS, where, whereArgs);

            case ALL_FIRMWARE:
                return db.delete(TABLE_FIRMWARE, where, whereArgs);

            case ALL_HILIGHT_TAGS:
                return db.delete(TABLE_HILIGHT_TAGS, where, whereArgs);

            case SINGLE_FIRMWARE:
                value = ContentUris.parseId(uri);
                return deleteFw(value);

            case SINGLE_HILIGHT_TAG:
                value = ContentUris.parseId(uri);
                if (value > 0)
                    where = "_id="
                            + value + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                return db.delete(TABLE_HILIGHT_TAGS, where, whereArgs);

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    /**
     * The thumbnail's local file path is kept in cache_uri.
     */
    private int deleteThumb(long id)
    {
        return deleteRecordAndFile(TABLE_THUMBNAILS, id, "cache_uri");
    }

    /**
     * The firmware's local file path is kept in _data, the same column openFile reads.
     */
    private int deleteFw(long id)
    {
        return deleteRecordAndFile(TABLE_FIRMWARE, id, "_data");
    }

    private int deleteRecordAndFile(String tableName, long id, String colName)
    {
        // A transaction is being used for two reasons.
        // 1. to coordinate the operations that are happening.
        // 2. to provide an acid safety blanket for the file system operations that
        // we can't suspend/rollback.
        String uribuffer = null;
        Cursor cursor = null;
        try
        {
            cursor = db.query(tableName, new String[]
                    { colName }, "_id=" + String.valueOf(id), null, null, null, null);

            // When no row has this id, uribuffer stays null: the delete below removes nothing, no
            // file is touched and 0 is returned.
            if (cursor.moveToFirst())
            {
                // A NULL column value comes back as null, so the row is still deleted but no file
                // is removed.
                uribuffer = cursor.getString(cursor.getColumnIndex(colName));
            }
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        db.beginTransaction();
        int retVal = 0;
        try
        {
            // The id is a long written into the clause, so no argument binding is needed.
            retVal = db.delete(tableName, "_id=" + id, null);

            if (uribuffer != null)
            {
                Uri burl = Uri.parse(uribuffer);

                File f = new File(burl.getPath());

                GPFileUtil.deleteFile(f);
            }

            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            // Any exception from the delete or the file step is swallowed; the row delete is
            // rolled back and the caller sees 0, with no way to tell this from a missing row.
            retVal = 0;
        } finally
        {
            db.endTransaction();
        }

        return retVal;
    }

    /**This method is analagous to the deleteRecordAndFile() method, but instead performs an update to a SQL record that contains a file.
     * It reads the old file path, updates the record in the database and then deletes the old file.
     * Therefore, if there is an issue with the update, the file will not be deleted.
     *
     * @param tableName
     * @param id -> The name of the file store record.
     * @param initialValues values to apply to new record.
     * @return the number of rows updated.
     */
    private int updateRecordAndFile(String tableName, String id, ContentValues initialValues)
    {
        // A transaction is being used for two reasons.
        // 1. to coordinate the operations that are happening.
        // 2. to provide an acid safety blanket for the file system operations that
        // we can't suspend/rollback.
        String uribuffer = null;
        Cursor cursor = null;
        try
        {
            // The name is bound as a LIKE pattern, so "%" or "_" in it match other names too, and
            // the first matching row's old _data path is the one recorded.
            cursor = db.query(tableName, new String[]
                    { "_data" }, "name LIKE ?", new String[] { id }, null, null, null);

            if (cursor.moveToFirst())
            {
                uribuffer = cursor.getString(cursor.getColumnIndex("_data"));
            }
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        db.beginTransaction();
        int retVal = -1;
        try
        {
            // If no row has this name, nothing is updated and 0 is returned; this method never
            // inserts a missing entry.
            retVal = db.update(tableName, initialValues, "name LIKE ?", new String[] { id });

            // The old path is deleted after the update, so the new _data must name a different
            // file than the old one, or the file just recorded is removed.
            if (uribuffer != null)
            {
                Uri burl = Uri.parse(uribuffer);

                File f = new File(burl.getPath());

                GPFileUtil.deleteFile(f);
            }

            db.setTransactionSuccessful();
        } catch (Exception e){
            // Unlike deleteRecordAndFile, failures are passed on to the caller after
            // endTransaction rolls the update back.
            throw e;
        } finally{
            db.endTransaction();
        }

        return retVal;

    }


    /**
     * Creates the schema on a fresh install and migrates older databases step by step, using the
     * table name constants of the outer class.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper
    {

        public DBOpenHelper(Context context)
        {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            // SQLite enforces foreign keys only when enabled on each connection; without this the
            // ON DELETE CASCADE clauses in the highlight tag tables would have no effect.
            db.setForeignKeyConstraintsEnabled(true);
        }

        /**
         * bssid is the primary key, so each network identifier holds at most one camera row; _id
         * here is an ordinary column, not an alias of the rowid, so it holds only what callers put
         * in it.
         */
        private static final String DB_CREATE_CAMERAS = "CREATE TABLE "
                + TABLE_CAMERAS
                + "("
                + "_id INTEGER"
                + ", bssid TEXT PRIMARY KEY"
                + ", ssid TEXT"
                + ", name TEXT"
                + ", model_string TEXT"
                + ", version TEXT"
                + ", version_update_time INTEGER"
                + ", expected_version TEXT"
                + ", has_ota INTEGER"
                + ", has_notified INTEGER"

                + ", updated INTEGER"
                + ", created INTEGER"
                + "); ";


        /**The Unique constraint on this table revolves around the fact that a thumbnail can only contain one hilight tag at a given time marker.
         * Two thumbnails can have the same time markers for their tags because they represent differnt video files.
         *
         */
        private static final String DB_CREATE_HILIGHT_TAGS = "CREATE TABLE "
                + TABLE_HILIGHT_TAGS
                + "("
                + "_id INTEGER PRIMARY KEY"
                + ", thumbnail_id INTEGER"
                + ",tag_time INTEGER"

                + ", updated INTEGER"
                + ", created INTEGER"
                + ", UNIQUE (thumbnail_id,tag_time) ON CONFLICT REPLACE"
                + " FOREIGN KEY (thumbnail_id) REFERENCES " + TABLE_THUMBNAILS + " (_id) ON DELETE CASCADE"
                + ");";


        /**  The Unique constraint on this table revolves around the fact that a video file can only contain one hilight tag at a given time marker.
         *
         */
        private static final String DB_CREATE_APP_ROLL_HILIGHT_TAGS = "CREATE TABLE "
                + TABLE_APP_ROLL_HILIGHT_TAGS
                + "("
                + "_id INTEGER"
                + ", media_store_id INTEGER"
                + ",tag_time INTEGER"
                + ",updated INTEGER"
                + ", created INTEGER"
                + ", UNIQUE (media_store_id,tag_time) ON CONFLICT REPLACE"
                + " FOREIGN KEY (media_store_id) REFERENCES " + TABLE_APP_ROLL_VIDEO + " (_media_store_id) ON DELETE CASCADE"
                + ");";


        /**
         * remote_uri must be supplied on every insert; flag_download takes its default when not
         * given, and _data holds the local file path used by deleteFw and openFile.
         */
        private static final String DB_CREATE_FIRMWARE =
                "CREATE TABLE " + TABLE_FIRMWARE + "(" +
                        "_id INTEGER PRIMARY KEY" +
                        ", name TEXT" +
                        ", _data TEXT" +
                        ", release_date TEXT" +
                        ", license_data TEXT" +
                        ", release_info_data TEXT" +

                        ", remote_uri TEXT NOT NULL" +
                        ", release_url TEXT" +
                        ", license_url TEXT" +
                        ", sha TEXT" +
                        ", version TEXT" +
                        ", model_string TEXT" +

                        ", bytes_downloaded INTEGER" +
                        ", bytes_total INTEGER" +

                        ", flag_download INTEGER" +
                        " DEFAULT 6" +

                        ", updated INTEGER" +
                        ", created INTEGER" +
                        ");";


        /**
         * _id INTEGER PRIMARY KEY aliases the rowid, so the id insert returns equals _id; both
         * remote URI columns must be supplied on insert, and folder_id, group_id and file_id drive
         * the grouping and chapter queries.
         */
        private static final String DB_CREATE_THUMBNAILS = "CREATE TABLE "
                + TABLE_THUMBNAILS
                + "("
                + "_id INTEGER PRIMARY KEY"
                + ", folder_id INTEGER"
                + ", group_id INTEGER"
                + ", file_id INTEGER"
                + ", is_chaptered INTEGER"
                + ", camera_3d_position INTEGER"
                + ", file_size_high INTEGER"
                + ", file_size_low INTEGER"
                + ", has_lrv INTEGER"
                + ", cache_uri TEXT"

                + ", remote_thumb_uri TEXT NOT NULL"
                + ", remote_screennail_uri TEXT NOT NULL"
                + ", video_hd_uri TEXT"
                + ", video_lrv_uri TEXT"

                + ", media_type INTEGER"
                + ", flag_download INTEGER"
                + ", flag_xact INTEGER"

                + ", date_taken INTEGER"
                + ", duration INTEGER"

                + ", updated INTEGER"
                + ", created INTEGER"
                + ");";

        /**
         * App-roll rows use a composite key of _id and _media_store_id, so the same media-store id
         * may appear with different _id values.
         */
        private static final String PRIMARY_KEY_MEDIA = TextUtils.join(",", new String[] {
                "_id", "_media_store_id"
        });
        /**
         * _media_store_id and _data are required on insert; _media_store_id is the key that the
         * app-roll URIs and insert's returned URI use.
         */
        private static final String DB_CREATE_APP_ROLL_VIDEO = "CREATE TABLE "
                + TABLE_APP_ROLL_VIDEO
                + "("
                + "_id INTEGER"
                + ", _media_store_id INTEGER NOT NULL"
                + ", album_id TEXT"
                + ", album_name TEXT"
                + ", _data TEXT NOT NULL"
                + ", media_type INTEGER"
                + ", session_id TEXT"
                + ", folder_id INTEGER"
                + ", group_id INTEGER"
                + ", height INTEGER"
                + ", width INTEGER"
                + ", mime_type TEXT"
                + ", date_modified INTEGER"
                + ", duration INTEGER"
                + ", xact_flag INTEGER"
                + ", playable_flag INTEGER"
                + ", camera_3d_position INTEGER"
                + ", gumi TEXT"
                + ", source_gumi TEXT"
                + ", updated INTEGER"
                + ", created INTEGER"
                + ", PRIMARY KEY( "
                + PRIMARY_KEY_MEDIA
                + "));";

        /**
         * Same layout as the video table minus duration and playable_flag, so app-roll code that
         * reads those two columns must handle images separately.
         */
        private static final String DB_CREATE_APP_ROLL_IMAGES = "CREATE TABLE "
                + TABLE_APP_ROLL_IMAGES
                + "("
                + "_id INTEGER"
                + ", _media_store_id INTEGER NOT NULL"
                + ", album_id TEXT"
                + ", album_name TEXT"
                + ", _data TEXT NOT NULL"
                + ", media_type INTEGER"
                + ", session_id TEXT"
                + ", folder_id INTEGER"
                + ", group_id INTEGER"
                + ", height INTEGER"
                + ", width INTEGER"
                + ", mime_type TEXT"
                + ", date_modified INTEGER"
                + ", xact_flag INTEGER"
                + ", camera_3d_position INTEGER"
                + ", gumi TEXT"
                + ", source_gumi TEXT"
                + ", updated INTEGER"
                + ", created INTEGER"
                + ", PRIMARY KEY( "
                + PRIMARY_KEY_MEDIA
                + "));";

        private static final String DB_CREATE_MODELS = "CREATE TABLE "
                + TABLE_MODEL_NAMES
                + "("
                + "_id INTEGER PRIMARY KEY"
                + ", model_string TEXT"
                + ", name TEXT"
                + ", updated INTEGER"
                + ", created INTEGER"
                + "); ";


        /**
         * name is the primary key; query and update find entries by name with LIKE, and _data
         * holds the current file's path.
         */
        private static final String DB_CREATE_FILESTORE = "CREATE TABLE "
                + TABLE_FILESTORE
                + "("
                + "_id INTEGER"
                + ", name TEXT PRIMARY KEY"
                + ", _data TEXT"
                + ", updated INTEGER"
                + ", created INTEGER"
                + "); ";

        /**
         * These ALTER statements bring older tables up to the columns onCreate creates directly,
         * so their column definitions must match the CREATE statements for fresh and upgraded
         * databases to end up alike.
         */
        private static final String DB_UPDATE_THUMBNAILS_ADD_3D_POSITION_COLUMN = "ALTER TABLE " + TABLE_THUMBNAILS + " ADD COLUMN camera_3d_position INTEGER;";
        private static final String DB_UPDATE_APP_ROLL_VIDEO_ADD_3D_POSITION_COLUMN = "ALTER TABLE " + TABLE_APP_ROLL_VIDEO + " ADD COLUMN camera_3d_position INTEGER;";
        private static final String DB_UPDATE_APP_ROLL_IMAGES_ADD_3D_POSITION_COLUMN = "ALTER TABLE " + TABLE_APP_ROLL_IMAGES + " ADD COLUMN camera_3d_position INTEGER;";

        private static final String DB_UPDATE_APP_ROLL_VIDEO_ADD_GUMI_COLUMN = "ALTER TABLE " + TABLE_APP_ROLL_VIDEO + " ADD COLUMN gumi TEXT;";
        private static final String DB_UPDATE_APP_ROLL_VIDEO_ADD_SOURCE_GUMI_COLUMN = "ALTER TABLE " + TABLE_APP_ROLL_VIDEO + " ADD COLUMN source_gumi TEXT;";
        private static final String DB_UPDATE_APP_ROLL_IMAGES_ADD_GUMI_COLUMN = "ALTER TABLE " + TABLE_APP_ROLL_IMAGES + " ADD COLUMN gumi TEXT;";
        private static final String DB_UPDATE_APP_ROLL_IMAGES_ADD_SOURCE_GUMI_COLUMN = "ALTER TABLE " + TABLE_APP_ROLL_IMAGES + " ADD COLUMN source_gumi TEXT;";

        /**
         * IF EXISTS lets these drops succeed whether or not an earlier step created the table.
         */
        private static final String DB_UPDATE_CAMERAS_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_CAMERAS;
        private static final String DB_UPDATE_FIRMWARE_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_FIRMWARE;
        private static final String DB_UPDATE_MODELS_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_MODEL_NAMES;
        private static final String DB_UPDATE_APP_ROLL_HILIGHT_TAGS_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_APP_ROLL_HILIGHT_TAGS;


        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Runs only when no database file exists and builds the current schema directly,
            // without running any upgrade step; it creates every table except the app-roll
            // highlight tags, matching the version-7 step that drops that table.
            db.execSQL(DB_CREATE_CAMERAS);
            db.execSQL(DB_CREATE_FIRMWARE);
            db.execSQL(DB_CREATE_THUMBNAILS);
            db.execSQL(DB_CREATE_APP_ROLL_IMAGES);
            db.execSQL(DB_CREATE_APP_ROLL_VIDEO);
            db.execSQL(DB_CREATE_MODELS);

            db.execSQL(DB_CREATE_HILIGHT_TAGS);
            db.execSQL(DB_CREATE_FILESTORE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

            // Steps are cumulative and each is guarded by the version it introduces. Example:
            // upgrading from 4 to 7 skips the first three steps and runs the 5, 6 and 7 steps,
            // adding the gumi columns and highlight tags, creating the file store, then dropping
            // the app-roll highlight tags table.
            if (oldVersion <= 1 && newVersion>=2)
            {
                db.execSQL(DB_CREATE_CAMERAS);
                db.execSQL(DB_CREATE_FIRMWARE);
            }

            if (oldVersion <= 2 && newVersion>=3)
            {
                db.execSQL(DB_UPDATE_THUMBNAILS_ADD_3D_POSITION_COLUMN);
                db.execSQL(DB_UPDATE_APP_ROLL_VIDEO_ADD_3D_POSITION_COLUMN);
                db.execSQL(DB_UPDATE_APP_ROLL_IMAGES_ADD_3D_POSITION_COLUMN);
                db.execSQL(DB_CREATE_MODELS);
            }

            if (oldVersion <= 3 && newVersion >= 4)
            {
                Log.d("DatabaseUpgrade", "Dropping and recreating tables");

                // Dropping and recreating cameras, firmware and models discards all their rows;
                // the transaction makes the three tables change together.
                db.beginTransaction();
                try {
                    db.execSQL(DB_UPDATE_CAMERAS_DROP_TABLE);
                    db.execSQL(DB_CREATE_CAMERAS);
                    db.execSQL(DB_UPDATE_FIRMWARE_DROP_TABLE);
                    db.execSQL(DB_CREATE_FIRMWARE);
                    db.execSQL(DB_UPDATE_MODELS_DROP_TABLE);
                    db.execSQL(DB_CREATE_MODELS);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // The preference clearing and firmware directory deletion happen outside the
                // transaction above and are not undone if a later upgrade step fails.
                Log.d("DatabaseUpgrade", "Deleting shared prefs tied to model numbers");
                // Clear shared prefs
                OtaPreferenceUtil.clearOtaLegacyPrefs();

                // Toss the fw files
                File fwDir = OtaFirmwareGateway.getFwRootDir(SmartyApp.getInstance());
                Log.d("DatabaseUpgrade", "Deleting firmware directory: " + fwDir.getAbsolutePath());
                GPFileUtil.deleteFile(fwDir);
            }

            if (oldVersion <= 4 && newVersion >=5)
            {
                db.execSQL(DB_UPDATE_APP_ROLL_VIDEO_ADD_GUMI_COLUMN);
                db.execSQL(DB_UPDATE_APP_ROLL_VIDEO_ADD_SOURCE_GUMI_COLUMN);
                db.execSQL(DB_UPDATE_APP_ROLL_IMAGES_ADD_GUMI_COLUMN);
                db.execSQL(DB_UPDATE_APP_ROLL_IMAGES_ADD_SOURCE_GUMI_COLUMN);
                db.execSQL(DB_CREATE_HILIGHT_TAGS);
            }

            if (oldVersion <= 5 && newVersion >=6)
            {
                db.execSQL(DB_CREATE_FILESTORE);
            }

            if (oldVersion <= 6 && newVersion >=7)
            {
              // The table is dropped and not recreated, so after this step the app-roll highlight
              // tag table no longer exists.
              db.execSQL(DB_UPDATE_APP_ROLL_HILIGHT_TAGS_DROP_TABLE);
            }


        } // end on upgrade.

    }

}
