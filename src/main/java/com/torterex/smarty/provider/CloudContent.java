/*
 * Exposes a local SQLite cache of cloud media, previews, proxy videos, collections, highlights,
 * verticals, products, uploads and queued sync work through a content provider. Every call first
 * maps its URI to an integer code with URI_MATCHER, then a switch picks the table, join and extra
 * WHERE text before one shared database handle runs the statement. Some reads also record a
 * scheduled_gets row for the sync adapter. Writes through "xact" paths give rows temporary
 * negative cloud ids and a posting or pending state. A true trigger_sync_boolean query parameter
 * asks the platform to start a sync for the account behind the user id in the URI. onCreate must
 * run first because it opens the database and seeds the id counters that the xact inserts use.
 */
package com.torterex.smarty.provider;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.mediaService.model.CloudPublishingState;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Assert;

/**
 * The same db handle serves query, insert, update and delete. Each of these methods, and getType,
 * throws IllegalArgumentException for a URI whose code its own switch does not handle, even when
 * the URI matches a pattern.
 */
public class CloudContent extends ContentProvider {

    private static final String TAG = CloudContent.class.getSimpleName();

    /**
     * Queries use these constants, but the CREATE statements in DBOpenHelper spell the table names
     * out, so a rename has to change both places.
     */
    public final static String TABLE_PREVIEWS = "cloud_media_previews";
    public final static String TABLE_MEDIA = "cloud_media";
    public final static String TABLE_PROXY_VIDEOS = "cloud_media_proxies";
    public final static String TABLE_COLLECTION_ENTRIES = "collection_cloud_media";
    public final static String TABLE_COLLECTION = "collection";
    public final static String TABLE_VERTICALS = "verticals";
    public final static String TABLE_PRODUCTS = "products";
    public final static String TABLE_HILIGHTS = "hilights";
    public final static String TABLE_SCHEDULED_GETS = "scheduled_gets";
    public final static String TABLE_SCHEDULED_POSTS = "scheduled_posts";
    public final static String TABLE_UPLOADS = "uploads";

    /**
     * Filled once in the static block below. The codes that follow are used only as switch labels,
     * so each must be unique but their values carry no meaning.
     */
    private static UriMatcher URI_MATCHER = null;
    private static final int MEDIA = 1;
    private static final int MEDIA_FOR_USER_LEGACY = 2;
    private static final int PREVIEW_IMAGES = 3;
    private static final int PREVIEW_IMAGES_FOR_MEDIA = 4;
    private static final int COLLECTIONS_FOR_USER = 5;
    private static final int COLLECTIONS_SINGLE = 6;
    private static final int COLLECTIONS = 7;
    private static final int MEDIA_FOR_COLLECTION_FOR_USER_LEGACY = 8;
    private static final int COLLECTION_ENTRY = 9;
    private static final int PROXY_VIDEOS_FOR_MEDIA = 10;
    private static final int PROXY_VIDEOS = 11;
    private static final int PREVIEW_IMAGES_FOR_COLLECTION = 12;
    private static final int XACT_COLLECTIONS_FOR_USER = 13;
    private static final int XACT_COLLECTIONS_SINGLE = 14;
    private static final int XACT_COLLECTIONS_ENTRIES = 15;
    private static final int COLLECTION_ENTRY_SINGLE = 16;
    private static final int XACT_MEDIA_SINGLE = 17;
    private static final int MEDIA_SINGLE = 18;
    private static final int VERTICALS_SINGLE = 19;
    private static final int VERTICALS = 20;
    private static final int PRODUCTS_SINGLE = 21;
    private static final int PRODUCTS = 22;
    private static final int XACT_HILIGHTS = 23;
    private static final int HIGLIGHTS_SINGLE = 24;
    private static final int HILIGHTS = 25;
    private static final int SCHEDULED_GETS_FOR_USER = 26;
    private static final int HILIGHTS_FOR_USER = 27;
    private static final int SCHEDULED_GETS_SINGLE = 28;
    private static final int SCHEDULED_POST_SINGLE = 29;
    private static final int SCHEDULED_POSTS_FOR_USER = 30;
    private static final int MEDIA_FOR_COLLECTION_FOR_USER = 31;
    private static final int MEDIA_FOR_USER = 32;
    private static final int UPLOADS_SINGLE = 33;
    private static final int UPLOADS = 34;
    private static final int UPLOADS_FOR_USER = 35;

    /**
     * Raising DB_VERSION calls DBOpenHelper.onUpgrade, which as written runs no statements.
     */
    public final static String DB_NAME = "gopro_cloud_db";
    public static final int DB_VERSION = 1;

    /**
     * Media m left-joined to previews p on m.cloud_id = p.media_id and to proxies v on m.cloud_id
     * = v.proxy_media_id. A media row with 2 previews and 3 proxies gives 2 × 3 = 6 rows. A media
     * row with neither gives one row whose preview and proxy columns are null.
     */
    final static private String QUERY_TABLE_MEDIA = String.format(Locale.US,"%s AS m LEFT OUTER JOIN %s AS p ON(m.%s = p.%s) LEFT OUTER JOIN %s AS v ON(m.%s = v.%s)",
                            TABLE_MEDIA, TABLE_PREVIEWS, "cloud_id", "media_id",
                            TABLE_PROXY_VIDEOS, "cloud_id", "proxy_media_id");

    /**
     * Collections c left-joined to entries aliased m, not to media. This gives one row per entry,
     * plus one row with null entry columns for a collection that has no entries.
     */
    final static private String QUERY_TABLE_COLLECTIONS = String.format(Locale.US,"%s AS c LEFT OUTER JOIN %s AS m ON(c.%s = m.%s)",
                            TABLE_COLLECTION,TABLE_COLLECTION_ENTRIES, "cloud_id", "collection_cloud_id");

    /**
     * Here c is the entries table and m is media, so each entry row carries the columns of its
     * media. An entry whose media row is missing keeps null media columns.
     */
    final static private String QUERY_MEDIA_IN_COLLECTION = String.format(Locale.US,"%s AS c LEFT OUTER JOIN %s AS m ON(c.%s = m.%s)",
                                TABLE_COLLECTION_ENTRIES,TABLE_MEDIA, "media_cloud_id", "cloud_id");

    /**
     * The same entry-to-media join, with previews as t and proxies as v joined to each media row.
     * As in QUERY_TABLE_MEDIA, one media row can repeat once for every preview and proxy
     * combination.
     */
    final static private String QUERY_MEDIA_IN_COLLECTION_LEGACY = String.format(Locale.US,"%s AS c LEFT OUTER JOIN %s AS m ON(c.%s = m.%s) LEFT OUTER JOIN %s AS t ON(m.%s = t.%s) LEFT OUTER JOIN %s AS v ON(m.%s = v.%s)",
                                TABLE_COLLECTION_ENTRIES,TABLE_MEDIA, "media_cloud_id", "cloud_id",
                                TABLE_PREVIEWS, "cloud_id", "media_id",
                                TABLE_PROXY_VIDEOS, "cloud_id", "proxy_media_id");

    /**
     * For each collection, every entry is joined to the media row picked by the inner select:
     * among media rows whose cloud_id equals the entry's media_cloud_id, the one with the latest
     * capture_date, with ties broken by the lowest _id. That media row's previews are then joined
     * on preview_cloud_id.
     */
    final static private String QUERY_PREVIEW_IMAGES_FOR_COLLECTION = String.format(Locale.US,
            "%1$s AS c " +
            "LEFT JOIN %2$s AS ref ON(c.%3$s = ref.%4$s) " +
            "LEFT JOIN %5$s AS m ON(m.%6$s=" +
                    "(select %6$s from %5$s " +
                        "where %6$s = ref.%7$s " +
                        "order by %8$s " +
                        "limit 1)) " +
            "LEFT JOIN %9$s as p on(m.%6$s = p.%10$s)",
             TABLE_COLLECTION, TABLE_COLLECTION_ENTRIES, "cloud_id", "collection_cloud_id",
             TABLE_MEDIA, "cloud_id", "media_cloud_id",
            "capture_date DESC, _id ASC",
            TABLE_PREVIEWS, "preview_cloud_id"
    );


    /**
     * Counters for temporary cloud ids handed out by xact inserts. Each starts at the lowest
     * stored id of its table, or at 0 when none is negative, so the next xact row gets the next
     * unused negative id. Atomic because provider calls can arrive on several binder threads.
     */
    final private AtomicInteger mXactCloudIds = new AtomicInteger(0);
    /**
     * Seeded in onCreate from hilights.hilight_cloud_id and used only by inserts on the
     * XACT_HILIGHTS path, separately from the collection counter.
     */
    final private AtomicInteger mXactHiLightCloudIds = new AtomicInteger(0);
    /**
     * Opened writable once in onCreate and kept for the provider's lifetime. applyBatch and
     * bulkInsert open their transactions on this same handle.
     */
    private SQLiteDatabase db;
    /**
     * update() reads through it the current request state of a collection and the fields a media
     * row is already sending.
     */
    private CloudSyncHelper mDbHelper;
    /**
     * Used only by requestSync to turn a user id into a platform Account.
     */
    private AccountManagerHelper mAccountHelper;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "scheduled/post/user/*", SCHEDULED_POSTS_FOR_USER);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "scheduled/post/#", SCHEDULED_POST_SINGLE);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "scheduledGets/user/*", SCHEDULED_GETS_FOR_USER);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "scheduledGets/#", SCHEDULED_GETS_SINGLE);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "media", MEDIA);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "media/#", MEDIA_SINGLE);
        // The last segment is the user id. The media cloud id is read later by
        // CloudColumns.MediaColumns.parseMediaCloudId, not from this pattern.
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "xact/media/user/*", XACT_MEDIA_SINGLE);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "legacy/media/user/*", MEDIA_FOR_USER_LEGACY);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "media/user/*", MEDIA_FOR_USER);

        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "preview_image", PREVIEW_IMAGES);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "preview_image/media/#", PREVIEW_IMAGES_FOR_MEDIA);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "preview_image/collection/#", PREVIEW_IMAGES_FOR_COLLECTION);

        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "collections/#", COLLECTIONS_SINGLE);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "collections", COLLECTIONS);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "legacy/collections/media/user/*", MEDIA_FOR_COLLECTION_FOR_USER_LEGACY);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "collections/media/user/*", MEDIA_FOR_COLLECTION_FOR_USER);

        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "collection_media", COLLECTION_ENTRY);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "collection_media/#", COLLECTION_ENTRY_SINGLE);
        // The media id sits in the middle segment, so query() reads it with
        // ProxyVideoColumns.parseMediaId rather than ContentUris.parseId, which reads only the
        // last segment.
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "media/#/proxy_videos", PROXY_VIDEOS_FOR_MEDIA);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "proxy_videos", PROXY_VIDEOS);

        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "collections/user/*", COLLECTIONS_FOR_USER);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "xact/collections/user/*", XACT_COLLECTIONS_FOR_USER);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "xact/collections/single/user/*", XACT_COLLECTIONS_SINGLE);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "xact/collection_media/*", XACT_COLLECTIONS_ENTRIES);

        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "verticals/#", VERTICALS_SINGLE);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "verticals", VERTICALS);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "products/#", PRODUCTS_SINGLE);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "products", PRODUCTS);

        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "xact/hilights/user/*", XACT_HILIGHTS);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "hilights", HILIGHTS);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "hilights/#", HIGLIGHTS_SINGLE);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "hilights/*", HILIGHTS_FOR_USER);

        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "uploads", UPLOADS);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "uploads/#", UPLOADS_SINGLE);
        URI_MATCHER.addURI(CloudColumns.AUTHORITY, "uploads/*", UPLOADS_FOR_USER);

    }

    /**
     * The order matters: the helpers need the context, the counters need an open database, and
     * every later call needs db.
     */
    @Override
    public boolean onCreate() {
        mDbHelper = new CloudSyncHelper(getContext());
        mAccountHelper = new AccountManagerHelper(getContext());
        DBOpenHelper dbHelp = new DBOpenHelper(getContext());
        // On the first open this runs DBOpenHelper.onConfigure and then its onCreate. On later
        // opens only onConfigure runs.
        db = dbHelp.getWritableDatabase();
        // Example: stored collection cloud_ids {-3, 5, 12} give MIN -3, min(0, -3) = -3, and the
        // next xact insert takes -4. With {5, 12}, or an empty table where IFNULL yields 0, the
        // counter starts at 0 and the first temporary id is -1.
        mXactCloudIds.set((int) Math.min(0, DatabaseUtils.longForQuery(db, "SELECT IFNULL(MIN(cloud_id), 0) FROM " + TABLE_COLLECTION, null)));
        mXactHiLightCloudIds.set((int) Math.min(0, DatabaseUtils.longForQuery(db, "SELECT IFNULL(MIN(hilight_cloud_id), 0) FROM " + TABLE_HILIGHTS, null)));
        return (db != null);
    }

    /**
     * List URIs get a vnd.android.cursor.dir type and single-row URIs get vnd.android.cursor.item.
     * Any code not listed, including matched ones such as MEDIA_SINGLE, HILIGHTS or the xact
     * paths, reaches default and throws, so the initial "" is never returned.
     */
    @Override
    public String getType(Uri uri) {
        String toReturn = "";
        switch (URI_MATCHER.match(uri)){
            case MEDIA:
            case MEDIA_FOR_USER_LEGACY:
                toReturn = "vnd.android.cursor.dir/vnd.com.gopro.media";
                break;
            case PREVIEW_IMAGES:
            case PREVIEW_IMAGES_FOR_MEDIA:
                toReturn = "vnd.android.cursor.dir/vnd.com.gopro.preview_image";
                break;
            case COLLECTIONS:
            case COLLECTIONS_FOR_USER:
                toReturn = "vnd.android.cursor.dir/vnd.com.gopro.media_collection";
                break;
            case COLLECTIONS_SINGLE:
                toReturn = "vnd.android.cursor.item/vnd.com.gopro.media_collection";
                break;
            case VERTICALS:
                toReturn = "vnd.android.cursor.dir/vnd.com.gopro.verticals";
                break;
            case VERTICALS_SINGLE:
                toReturn = "vnd.android.cursor.item/vnd.com.gopro.verticals";
                break;
            case PRODUCTS:
                toReturn = "vnd.android.cursor.dir/vnd.com.gopro.products";
                break;
            case PRODUCTS_SINGLE:
                toReturn = "vnd.android.cursor.item/vnd.com.gopro.products";
                break;

            case UPLOADS:
            case UPLOADS_FOR_USER:
                toReturn = "vnd.android.cursor.dir/vnd.com.gopro.uploads";
                break;

            case UPLOADS_SINGLE:
                toReturn = "vnd.android.cursor.item/vnd.com.gopro.uploads";
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: "+uri);
        }
        return toReturn;
    }

    /**
     * ContentProvider.openFileHelper runs query() on this uri for a _data column holding a file
     * path and opens that file in the given mode. It throws FileNotFoundException when no row,
     * more than one row, or no path is found.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    /**
     * super.applyBatch runs each operation through this provider's insert, update or delete.
     * Wrapping them in one transaction makes the batch all or nothing. If any operation throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back every earlier operation in
     * the batch.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        ContentProviderResult[] toReturn;
        db.beginTransaction();
        try {
            // notifyChange calls made by update and delete inside the batch fire here, before the
            // transaction commits.
            toReturn = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return toReturn;
    }

    /**
     * The default bulkInsert calls insert once for each element and returns the array length. One
     * transaction gives a single commit instead of one per row, and an SQLException from any
     * insert rolls back the whole array.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numberRowsCreated = 0;
        db.beginTransaction();
        try {
            numberRowsCreated = super.bulkInsert(uri, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // insert() itself never notifies, so this single notification after the commit is the only
        // one a bulk load produces. It fires for any non-empty array that commits, including rows
        // that updateIfExists updated in place.
        if(numberRowsCreated>0){
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return numberRowsCreated;
    }

    /**
     * Builds the FROM, projection map and fixed WHERE text for the matched code, may record a
     * scheduled get or request a sync, then runs the query with the caller's selection, sort and
     * an optional limit.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqlQueryBuilder = new SQLiteQueryBuilder();

        // Used only when the caller passes no sortOrder. The legacy media and per-user collection
        // cases replace it with their own default.
        String defaultSortOrder = CloudColumns.DEFAULT_SORT_ORDER;
        int code = URI_MATCHER.match(uri);
        switch (code){
            case MEDIA:
                sqlQueryBuilder.setTables(TABLE_MEDIA);
                break;
            case MEDIA_FOR_USER_LEGACY:
                // The three maps are merged in order, so a key in a later map overwrites the same
                // key from an earlier one. With a projection map set, SQLiteQueryBuilder rejects
                // any requested column that is not in the map, and a null projection selects every
                // mapped column.
                HashMap<String, String> mediaMap = new HashMap<String, String>(CloudColumns.MediaColumns.PROJECTION_MAP);
                mediaMap.putAll(CloudColumns.PreviewImageColumns.PROJECTION_MAP);
                mediaMap.putAll(CloudColumns.ProxyVideoColumns.PROJECTION_MAP);
                defaultSortOrder = "_id ASC";
                sqlQueryBuilder.setTables(QUERY_TABLE_MEDIA);
                sqlQueryBuilder.setProjectionMap(mediaMap);
                // sqlEscapeString quotes the user id as an SQL literal. SQLiteQueryBuilder wraps
                // the appended text in parentheses and ANDs it with the caller's selection.
                sqlQueryBuilder.appendWhere("gopro_user_uuid=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                // shouldScheduleGet defaults to true, so every such query records a get unless the
                // URI carries schedule_get_override=false. The UNIQUE(endpoint_flag,
                // gopro_user_uuid) ON CONFLICT REPLACE rule keeps one row per user and endpoint,
                // so repeated queries replace the row instead of adding more.
                if (shouldScheduleGet(uri)){
                    Map<String, String> params = new HashMap<>();
                    // When the parameter is absent the map holds a null value under this key, and
                    // that null is serialized into the blob as well.
                    params.put("refresh_all_media", uri.getQueryParameter("refresh_all_media"));
                    LogUtils.dump("GoProSyncAdapter", "save get: ", uri);
                    saveScheduledGet(uri.getLastPathSegment(), SyncAdapter.CloudEndpointFlags.GetMedia, params);
                }
                break;
            case PREVIEW_IMAGES:
                sqlQueryBuilder.setTables(TABLE_PREVIEWS);
                break;
            case PREVIEW_IMAGES_FOR_MEDIA:
                // The path matched "#", so parseId reads a number and it can be placed in the SQL
                // as digits without quoting.
                long mediaCloudId = ContentUris.parseId(uri);
                sqlQueryBuilder.setTables(TABLE_PREVIEWS);
                sqlQueryBuilder.appendWhere("media_id="+mediaCloudId);
                break;
            case COLLECTIONS_FOR_USER:
                HashMap<String, String> collectionMap = new HashMap<String, String>(CloudColumns.CollectionColumns.PROJECTION_MAP);
                collectionMap.putAll(CloudColumns.CollectionEntryColumns.PROJECTION_MAP);
                defaultSortOrder = "collection_id ASC";
                sqlQueryBuilder.setProjectionMap(collectionMap);
                sqlQueryBuilder.setTables(QUERY_TABLE_COLLECTIONS);
                sqlQueryBuilder.appendWhere("gopro_user_uuid=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                if (shouldScheduleGet(uri)){
                    saveScheduledGet(uri.getLastPathSegment(), SyncAdapter.CloudEndpointFlags.GetCollections, null);
                }
                break;
            case COLLECTIONS_SINGLE:
                sqlQueryBuilder.setTables(TABLE_COLLECTION);
                sqlQueryBuilder.appendWhere("_id="+ContentUris.parseId(uri));
                break;
            case COLLECTIONS:
                sqlQueryBuilder.setTables(TABLE_COLLECTION);
                break;
            // The legacy code only selects the join that adds previews and proxies, then shares
            // the filter and scheduling code below.
            case MEDIA_FOR_COLLECTION_FOR_USER_LEGACY:
                sqlQueryBuilder.setTables(QUERY_MEDIA_IN_COLLECTION_LEGACY);
                // falls through
            case MEDIA_FOR_COLLECTION_FOR_USER:
                long collectionCloudId = CloudColumns.MediaColumns.parseCollectionCloudId(uri);

                // The legacy case has already set its tables, so this check leaves them in place.
                // Only the non-legacy code falls back to the plain entries-to-media join.
                if (TextUtils.isEmpty(sqlQueryBuilder.getTables())) {
                    sqlQueryBuilder.setTables(QUERY_MEDIA_IN_COLLECTION);
                }

                sqlQueryBuilder.appendWhere("gopro_user_uuid=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                // appendWhere joins raw text with no separator, so the leading space is required.
                // Example: user "abc" and collection 7 produce gopro_user_uuid='abc' AND
                // collection_cloud_id=7.
                sqlQueryBuilder.appendWhere(" AND collection_cloud_id="+collectionCloudId);

                if (shouldScheduleGet(uri)){
                    Map<String, String> params = new HashMap<>();
                    // The scheduled get takes the collection id from the query parameter, not from
                    // the value parsed out of the path for the filter.
                    params.put("collection_cloud_id", uri.getQueryParameter("collection_cloud_id"));
                    saveScheduledGet(uri.getLastPathSegment(), SyncAdapter.CloudEndpointFlags.GetMedia, params);
                }
                break;
            case COLLECTION_ENTRY:
                sqlQueryBuilder.setTables(TABLE_COLLECTION_ENTRIES);
                break;
            case PROXY_VIDEOS_FOR_MEDIA:
                long mediaId = CloudColumns.ProxyVideoColumns.parseMediaId(uri);
                sqlQueryBuilder.setTables(TABLE_PROXY_VIDEOS);
                sqlQueryBuilder.appendWhere("proxy_media_id=" + mediaId);
                break;
            case MEDIA_SINGLE:
                sqlQueryBuilder.setTables(TABLE_MEDIA);
                sqlQueryBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case VERTICALS_SINGLE:
                sqlQueryBuilder.setTables(TABLE_VERTICALS);
                sqlQueryBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case VERTICALS:
                sqlQueryBuilder.setTables(TABLE_VERTICALS);
                if (shouldScheduleGet(uri)) {
                    // Verticals and products are not tied to a user, so their get is stored under
                    // the fixed user value global_user_id. SCHEDULED_GETS_FOR_USER adds those rows
                    // to every user's results.
                    saveScheduledGet("global_user_id", SyncAdapter.CloudEndpointFlags.GetVerticals, null);
                }
                break;
            case PRODUCTS_SINGLE:
                sqlQueryBuilder.setTables(TABLE_PRODUCTS);
                sqlQueryBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case PRODUCTS:
                sqlQueryBuilder.setTables(TABLE_PRODUCTS);
                if (shouldScheduleGet(uri)) {
                    saveScheduledGet("global_user_id", SyncAdapter.CloudEndpointFlags.GetGearUsed, null);
                }
                break;
            case HIGLIGHTS_SINGLE:
                sqlQueryBuilder.setTables(TABLE_HILIGHTS);
                sqlQueryBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case SCHEDULED_GETS_FOR_USER:
                sqlQueryBuilder.setTables(TABLE_SCHEDULED_GETS);
                // SQLiteQueryBuilder puts parentheses around the appended text, so this OR stays
                // inside the user filter and cannot widen a selection passed by the caller.
                sqlQueryBuilder.appendWhere("gopro_user_uuid=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " OR gopro_user_uuid=\"global_user_id\"");
                break;
            case HILIGHTS:
                sqlQueryBuilder.setTables(TABLE_HILIGHTS);
                break;
            // No user filter is appended, so the table is limited only by the caller's selection.
            // The last segment is used only to schedule the get.
            case HILIGHTS_FOR_USER:
                sqlQueryBuilder.setTables(TABLE_HILIGHTS);
                if (shouldScheduleGet(uri)){
                    Map<String, String> params = new HashMap<>();
                    params.put("media_cloud_id", uri.getQueryParameter("media_cloud_id"));
                    saveScheduledGet(uri.getLastPathSegment(), SyncAdapter.CloudEndpointFlags.GetHiLights, params);
                }
                break;
            case SCHEDULED_POSTS_FOR_USER:
                sqlQueryBuilder.setTables(TABLE_SCHEDULED_POSTS);
                sqlQueryBuilder.appendWhere("gopro_user_uuid=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                break;
            case MEDIA_FOR_USER:
                sqlQueryBuilder.setTables(TABLE_MEDIA);
                sqlQueryBuilder.appendWhere("gopro_user_uuid=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                if (shouldScheduleGet(uri)){
                    Map<String, String> params = new HashMap<>();
                    params.put("refresh_all_media", uri.getQueryParameter("refresh_all_media"));
                    LogUtils.dump("GoProSyncAdapter", "save get: ", uri);
                    saveScheduledGet(uri.getLastPathSegment(), SyncAdapter.CloudEndpointFlags.GetMedia, params);
                }
                break;
            case UPLOADS_SINGLE:
                sqlQueryBuilder.setTables(TABLE_UPLOADS);
                sqlQueryBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case UPLOADS:
                sqlQueryBuilder.setTables(TABLE_UPLOADS);
                break;
            case UPLOADS_FOR_USER:
                sqlQueryBuilder.setTables(TABLE_UPLOADS);
                // The uploads table keys its rows on gopro_user_id, not gopro_user_uuid, matching
                // its CREATE statement.
                sqlQueryBuilder.appendWhere("gopro_user_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: "+code+", "+uri);
        }
        // shouldSync defaults to false. The last path segment is passed as the user id whatever
        // the URI's shape, and requestSync does nothing when no account matches it.
        if (shouldSync(uri)){
            LogUtils.dump("GoProSyncAdapter", "syncing requested: ", uri);
            requestSync(uri.getLastPathSegment(), null);
        }
        // A null or absent limit means no LIMIT clause. SQLiteQueryBuilder accepts only "n" or
        // "n,m" here and throws IllegalArgumentException for any other text. Example: ?limit=20.
        String limit = uri.getQueryParameter("limit");
        if (TextUtils.isEmpty(sortOrder))
            sortOrder = defaultSortOrder;
        Cursor cur = sqlQueryBuilder.query(db,
                projection,
                selection,
                selectionArgs,
                null,   //agg group by
                null,   //agg having
                sortOrder,
                limit
        );
        // The cursor observes this exact uri, so a later notifyChange on it, or on a URI below it,
        // tells clients to reload.
        cur.setNotificationUri(getContext().getContentResolver(), uri);
        return cur;
    }

    /**
     * The single endpoint is wrapped in an EnumSet and converted to the stored integer by
     * getFlagValue. A null params map leaves get_params unset. db.insert reports failure by
     * returning -1 rather than throwing, and that result is not checked.
     */
    private void saveScheduledGet(String goproUserId, SyncAdapter.CloudEndpointFlags flag, Map<String, String> params){
        byte[] paramsBlob = toByteArray(params);
        ContentValues values = new ContentValues();
        values.put("gopro_user_uuid", goproUserId);
        values.put("endpoint_flag", SyncAdapter.CloudEndpointFlags.getFlagValue(EnumSet.of(flag)));
        if (paramsBlob!= null){
            values.put("get_params", paramsBlob);
        }
        // Under the table's REPLACE rule, a new get for the same user and endpoint deletes the old
        // row. The new row gets fresh created and updated times and a new _id.
        db.insert(TABLE_SCHEDULED_GETS,null,createDefaultContentValues(values));
    }

    /**
     * Only builds the row; the SCHEDULED_POSTS_FOR_USER branch of insert() stores it. Parameters
     * go to params_blob here, while scheduled gets use get_params.
     */
    private ContentValues saveScheduledPost(String goproUserId, SyncAdapter.CloudEndpointFlags flag, Map<String, String> params){
        ContentValues values = new ContentValues();
        values.put("gopro_user_uuid", goproUserId);
        values.put("endpoint_flag", SyncAdapter.CloudEndpointFlags.getFlagValue(flag));
        byte[] paramsBlob = toByteArray(params);
        if (paramsBlob!= null){
            values.put("params_blob", paramsBlob);
        }
        return values;
    }

    /**
     * For media, previews, collections and proxies, an existing row with the same cloud key is
     * updated in place and the request uri itself is returned, not an item uri. Xact paths stamp
     * temporary ids and the posting state before the row is written. Any other path inserts
     * directly. An insert that yields no row id throws SQLException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Long rowId;
        int code = URI_MATCHER.match(uri);
        String tableName;
        Uri resultUri = null;
        switch (code){
            case MEDIA:
                tableName = TABLE_MEDIA;
                // Updating in place keeps the existing row and its _id. Without it, the table's
                // UNIQUE(cloud_id) ON CONFLICT REPLACE rule would swap in a new row with a new
                // _id.
                if (updateIfExists(tableName, "cloud_id", initialValues))
                    return uri;
                break;
            case PREVIEW_IMAGES:
                tableName = TABLE_PREVIEWS;
                if (updateIfExists(tableName, "preview_cloud_id", initialValues))
                    return uri;
                break;
            case COLLECTIONS:
                tableName = TABLE_COLLECTION;
                if (updateIfExists(tableName, "cloud_id", initialValues))
                    return uri;
                break;
            case COLLECTION_ENTRY:
                // There is no upsert for entries. A repeated collection/media pair is handled by
                // the table's UNIQUE ... ON CONFLICT REPLACE rule, which gives the replacement row
                // a new _id.
                tableName = TABLE_COLLECTION_ENTRIES;
                break;
            case PROXY_VIDEOS:
                tableName = TABLE_PROXY_VIDEOS;
                if (updateIfExists(tableName, "proxy_cloud_id", initialValues))
                    return uri;
                break;
            case HILIGHTS:
                tableName = TABLE_HILIGHTS;
                break;
            case VERTICALS:
                tableName = TABLE_VERTICALS;
                break;
            case PRODUCTS:
                tableName = TABLE_PRODUCTS;
                break;
            case XACT_COLLECTIONS_FOR_USER:
                tableName = TABLE_COLLECTION;
                // temporary negative cloud ids mark rows not yet created in the cloud
                initialValues.put("cloud_id", mXactCloudIds.decrementAndGet());
                // update() checks for this posting state as a collection's request state before
                // dropping a putting change.
                initialValues.put("flags_state", CloudColumns.RequestState.STATE_POSTING);
                // The returned item uri is built on the single-collection path rather than on the
                // xact uri, so callers address the new row through COLLECTIONS_SINGLE.
                resultUri = CloudColumns.CollectionColumns.URI_SINGLE;
                if (shouldSync(uri)) requestSync(uri.getLastPathSegment());
                break;
            case XACT_COLLECTIONS_ENTRIES:
                tableName = TABLE_COLLECTION_ENTRIES;
                // Entries get no temporary id because their collection and media cloud ids come
                // from the caller's values.
                initialValues.put("flags_state", CloudColumns.RequestState.STATE_POSTING);
                resultUri = CloudColumns.CollectionEntryColumns.URI_SINGLE;
                if (shouldSync(uri)) requestSync(uri.getLastPathSegment());
                break;
            case XACT_HILIGHTS:
                tableName = TABLE_HILIGHTS;
                // Highlights use their own counter, so collection and highlight temporary ids are
                // handed out independently.
                initialValues.put("hilight_cloud_id", mXactHiLightCloudIds.decrementAndGet());
                initialValues.put("flags_state", CloudColumns.RequestState.STATE_POSTING);
                resultUri = CloudColumns.HiLightTags.URI_SINGLE;
                if (shouldSync(uri)) requestSync(uri.getLastPathSegment());
                break;
            case SCHEDULED_POSTS_FOR_USER:
                tableName = TABLE_SCHEDULED_POSTS;
                // The caller's values are discarded and replaced with the user id, the endpoint
                // and every query parameter of the uri. Example:
                // scheduled/post/user/abc?title=x&trigger_sync_boolean=true stores the map
                // {title=x, trigger_sync_boolean=true} in params_blob.
                initialValues = saveScheduledPost(uri.getLastPathSegment(), SyncAdapter.CloudEndpointFlags.PostToProfile, queryParamsAsMap(uri));
                if (shouldSync(uri)) requestSync(uri.getLastPathSegment());
                break;
            case UPLOADS:
                tableName = TABLE_UPLOADS;
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: "+code+", "+uri);
        }
        // With ignore_conflict=true, a row that breaks a UNIQUE rule is skipped instead of
        // replaced. insertWithOnConflict then returns -1, which ends in the SQLException below.
        boolean ignoreConflict = uri.getBooleanQueryParameter("ignore_conflict", false);
        if (ignoreConflict){
            // createDefaultContentValues always adds created and updated, so the values are never
            // empty and the "" null-column hack is never used.
            rowId = db.insertWithOnConflict(tableName,"",createDefaultContentValues(initialValues),
                    SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            rowId = db.insert(tableName, "", createDefaultContentValues(initialValues));
        }
        // db.insert returns -1 on failure. On the uploads table, whose UNIQUE rule is ON CONFLICT
        // IGNORE, a repeated uri/user pair also inserts nothing, so both cases reach the throw.
        if (rowId > 0) {
            if (resultUri != null) uri = resultUri;
            return GoProColumns.getSingleItemUri(uri,rowId);
        }
        throw new SQLException("failed to insert row into "+uri);
    }

    /**
     * Returns true after updating the row found by keyColumn, or false so that insert() writes a
     * new row. The values must contain the key column, because a null key value fails when it is
     * bound as a query argument. The caller's ContentValues is changed in place.
     */
    private boolean updateIfExists(String tableName, String keyColumn, ContentValues values) {
        Cursor cur = null;
        try {
            String where = keyColumn+"=?";
            String []args = new String[]{values.getAsString(keyColumn)};
            String[] projection;
            // Only media also reads publish_state, which the publishing-state rule below needs.
            if (tableName.equals(TABLE_MEDIA)) {
                projection = new String[]{keyColumn,"publish_state"};
            } else {
                projection = new String[]{keyColumn};
            }
            // The "1" limit is enough because only whether a matching row exists matters.
            cur = db.query(
                    tableName,
                    projection,
                    where,
                    args,
                    null,
                    null,
                    "1");

            if (cur.moveToFirst()) {
                Long current = System.currentTimeMillis();
                // updated is overwritten with the current time while created is not touched, so
                // the stored creation time survives the update.
                values.put("updated", current);

                // media still publishing keeps its state unless a final state arrives
                if (tableName.equals(TABLE_MEDIA) && cur.getInt(cur.getColumnIndex("publish_state")) == CloudPublishingState.Publishing.getDbValue() &&
                    values.containsKey("publish_state")){
                    // Example: the stored row is Publishing. An incoming UnPublished or Publishing
                    // value is removed, so the row stays Publishing. Any other incoming state is
                    // kept and written over it.
                    CloudPublishingState passedState = CloudPublishingState.fromDb(values.getAsInteger("publish_state"));
                    switch (passedState){
                        case UnPublished:
                        case Publishing:
                            values.remove("publish_state");
                            break;
                        default:
                            break;
                    }
                }
                // In debug builds the assert throws AssertionFailedError if the row seen a moment
                // earlier matched no row in the update.
                int rowsUpdated = db.update(tableName, values, where, args);
                if (SmartyApp.getInstance().isDebugBuild()) {
                    Assert.assertTrue(rowsUpdated > 0);
                }
                return true;
            } else {
                return false;
            }
        } finally {
            if (cur != null){
                cur.close();
            }
        }
    }

    /**
     * Works on a copy, so the caller's values are never changed. A null input yields only the two
     * timestamps. created and updated are added only when missing and share one reading of the
     * clock. Example: {title=x} becomes {title=x, created=t, updated=t}.
     */
    private ContentValues createDefaultContentValues(ContentValues initialValues){
        ContentValues values;
        if (initialValues == null) {
            values = new ContentValues();
        } else {
            values = new ContentValues(initialValues);
        }

        Long current = System.currentTimeMillis();
        if (!values.containsKey("created")) {
            values.put("created", current);
        }
        if (!values.containsKey("updated")) {
            values.put("updated", current);
        }

        return values;
    }

    /**
     * Picks the table and an id or key clause for the matched code, adjusts values on the xact
     * paths, stamps updated, then ANDs the key clause with the caller's where. Observers of uri
     * are notified only when at least one row changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String [] whereArgs){
        int rowsUpdated;
        String tableName;
        StringBuilder additionalWhere = new StringBuilder();
        switch (URI_MATCHER.match(uri)){
            case VERTICALS_SINGLE:
                tableName = TABLE_VERTICALS;
                // The "#" pattern guarantees the id is made of digits, so it is joined into the
                // clause without quoting.
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case PRODUCTS_SINGLE:
                tableName = TABLE_PRODUCTS;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case HIGLIGHTS_SINGLE:
                tableName = TABLE_HILIGHTS;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case MEDIA_SINGLE:
                tableName = TABLE_MEDIA;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case COLLECTIONS_SINGLE:
                tableName = TABLE_COLLECTION;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case COLLECTION_ENTRY_SINGLE:
                tableName = TABLE_COLLECTION_ENTRIES;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            // No key clause is added, so the caller's where alone limits the rows, and a null
            // where updates every media row.
            case MEDIA:
                tableName = TABLE_MEDIA;
                break;
            case UPLOADS_SINGLE:
                tableName = TABLE_UPLOADS;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case UPLOADS:
                tableName = TABLE_UPLOADS;
                break;
            case XACT_COLLECTIONS_SINGLE:
                tableName = TABLE_COLLECTION;
                long cloudId = CloudColumns.CollectionColumns.parseXactSingleCloudId(uri);
                additionalWhere.append("cloud_id="+cloudId);
                // a delete request on a collection still pending creation leaves its state flag unchanged
                if (values.containsKey("flags_state")
                        && values.getAsInteger("flags_state") == CloudColumns.RequestState.STATE_PUTTING
                        && mDbHelper.getRequestStateOfCollection(uri.getLastPathSegment(), cloudId) == CloudColumns.RequestState.STATE_POSTING) {
                    // Example: a collection inserted through xact/collections/user/... holds
                    // STATE_POSTING. A later update carrying STATE_PUTTING and a new title writes
                    // only the title and the updated time, so flags_state stays STATE_POSTING.
                    values.remove("flags_state");
                }
                if (shouldSync(uri)) requestSync(uri.getLastPathSegment());
                break;
            case XACT_COLLECTIONS_ENTRIES:
                tableName = TABLE_COLLECTION_ENTRIES;
                additionalWhere.append("collection_cloud_id=" + CloudColumns.CollectionEntryColumns.parseCollectionCloudId(uri));
                additionalWhere.append(" AND media_cloud_id=" + CloudColumns.CollectionEntryColumns.parseMediaCloudId(uri));
                if (shouldSync(uri)) requestSync(uri.getLastPathSegment());
                break;
            case XACT_MEDIA_SINGLE:
                tableName = TABLE_MEDIA;
                // The fields this media row is already sending are read before values change, so
                // the new list adds to the stored one rather than replacing it.
                String [] currentlyXactingFields = mDbHelper.getXactFieldsForMediaByCloudId(uri.getLastPathSegment(), CloudColumns.MediaColumns.parseMediaCloudId(uri));
                // keySet is taken before xacting_fields and updated are put into values, so
                // neither column ever lists itself.
                List<String> xactFields = new ArrayList<>(values.keySet());
                xactFields.remove("flags_state");
                xactFields.addAll(Arrays.asList(currentlyXactingFields));
                // Example: the stored list is "title" and the values hold {description,
                // flags_state}, which gives "description,title". Duplicates are kept, so updating
                // title again stores "title,title".
                values.put("xacting_fields",GPTextUtil.join(xactFields,","));
                additionalWhere.append("cloud_id="+CloudColumns.MediaColumns.parseMediaCloudId(uri));
                if (shouldSync(uri)) requestSync(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: "+uri+", code: "+URI_MATCHER.match(uri));
        }

        // Unlike inserts, the updated time is always overwritten, even when the caller supplied
        // one, and the caller's ContentValues is changed in place.
        Long current = System.currentTimeMillis();
        values.put("updated", current);
        // The caller's where is wrapped in parentheses so that its OR terms cannot escape the key
        // clause. Example: _id=5 with title=? gives _id=5 AND (title=?). An empty caller where
        // leaves just _id=5.
        if (additionalWhere.length() > 0){
            where = additionalWhere.toString()+
                    (!TextUtils.isEmpty(where) ? " AND ("+where+")" : "");
        }
        rowsUpdated = db.update(tableName, values, where, whereArgs);
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    /**
     * Builds the table and key clause for the matched code, combines it with the caller's where as
     * update() does, and notifies on uri when any rows were removed. Rows in other tables that
     * point at deleted media or collections go through the schema's ON DELETE CASCADE rules, which
     * depend on onConfigure enabling foreign keys.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int rowsDeleted = 0;
        String tableName;
        StringBuilder additionalWhere = new StringBuilder();
        switch (URI_MATCHER.match(uri)){
            // With no key clause, a null where deletes every media row, and the cascades then
            // remove every preview, proxy, entry and highlight that points at them.
            case MEDIA:
                tableName = TABLE_MEDIA;
                break;
            case VERTICALS_SINGLE:
                tableName = TABLE_VERTICALS;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case PRODUCTS_SINGLE:
                tableName = TABLE_PRODUCTS;
                // This case binds the id instead of inlining it. The id's "?" comes first in the
                // combined clause, so appendSelectionArgs places its value ahead of the caller's
                // arguments. Example: where name=? with args {"x"} becomes _id=? AND (name=?) with
                // args {"7","x"}.
                additionalWhere.append("_id=?");
                whereArgs = DatabaseUtils.appendSelectionArgs(new String[] { String.valueOf(ContentUris.parseId(uri)) },
                        whereArgs == null ? new String[0] : whereArgs);
                break;
            case HIGLIGHTS_SINGLE:
                tableName = TABLE_HILIGHTS;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case HILIGHTS:
                tableName = TABLE_HILIGHTS;
                break;
            case MEDIA_FOR_USER_LEGACY:
                tableName = TABLE_MEDIA;
                additionalWhere.append("gopro_user_uuid=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                //removing previews and proxies will occur via DB FOREIGN KEY CASCADE constraint
                break;
            case COLLECTIONS:
                tableName = TABLE_COLLECTION;
                break;

            // Deletes the user's media rows that belong to the given collection. Their entry rows
            // then go through the entries table's cascade on media_cloud_id. In the subquery,
            // cloud_id, gopro_user_uuid and collection_cloud_id each exist in only one joined
            // table, so the names resolve without aliases.
            case MEDIA_FOR_COLLECTION_FOR_USER_LEGACY:
                tableName = TABLE_MEDIA;
                additionalWhere.append("cloud_id" +
                                " IN (SELECT cloud_id FROM "+QUERY_MEDIA_IN_COLLECTION_LEGACY+" WHERE " +
                                "gopro_user_uuid=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " AND " +
                                "collection_cloud_id="+ CloudColumns.CollectionColumns.parseCloudId(uri)+")");
                //removing previews and proxies will occur via DB FOREIGN KEY CASCADE constraint
                break;
            case COLLECTIONS_FOR_USER:
                tableName = TABLE_COLLECTION;
                additionalWhere.append("gopro_user_uuid=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                //removing media entries will occur via DB FOREIGN KEY CASCADE constraint
                break;
            case MEDIA_SINGLE:
                tableName = TABLE_MEDIA;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case COLLECTION_ENTRY:
                tableName = TABLE_COLLECTION_ENTRIES;
                break;
            case COLLECTION_ENTRY_SINGLE:
                tableName = TABLE_COLLECTION_ENTRIES;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case COLLECTIONS_SINGLE:
                tableName = TABLE_COLLECTION;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case SCHEDULED_GETS_SINGLE:
                tableName = TABLE_SCHEDULED_GETS;
                additionalWhere.append("_id=" + ContentUris.parseId(uri));
                break;
            case SCHEDULED_POST_SINGLE:
                tableName = TABLE_SCHEDULED_POSTS;
                additionalWhere.append("_id=" + ContentUris.parseId(uri));
                break;
            case UPLOADS_SINGLE:
                tableName = TABLE_UPLOADS;
                additionalWhere.append("_id="+ContentUris.parseId(uri));
                break;
            case UPLOADS:
                tableName = TABLE_UPLOADS;
                break;
            case UPLOADS_FOR_USER:
                tableName = TABLE_UPLOADS;
                additionalWhere.append("gopro_user_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: "+uri);
        }
        if (additionalWhere.length() > 0){
            where = additionalWhere.toString()+
                    (!TextUtils.isEmpty(where) ? " AND ("+where+")" : "");
        }
        // The return value is the number of rows SQLite deleted directly, not counting rows
        // removed by cascades.
        rowsDeleted = db.delete(tableName, where, whereArgs);
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    /**
     * getQueryParameter returns the first decoded value of a repeated key, so ?a=1&a=2 yields a=1.
     * A URI with no query gives an empty map, not null.
     */
    private HashMap<String, String> queryParamsAsMap(Uri uri){
        HashMap<String, String> toReturn = new HashMap<String, String>();
        for (String key : uri.getQueryParameterNames()){
            toReturn.put(key, uri.getQueryParameter(key));
        }
        return toReturn;
    }

    /**
     * Java-serializes the map into bytes. A null map, or an IOException while writing, returns
     * null, and callers then leave the blob column unset. Code that reads get_params or
     * params_blob must deserialize it with ObjectInputStream into a map.
     */
    private byte[] toByteArray(Map<String, String> obj){
        byte[] objAsBytes = null;
        if (obj != null){
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(obj);
                objAsBytes = bos.toByteArray();
                GPStreamUtil.closeQuietly(bos);
            } catch (IOException e) {
            }
        }
        return objAsBytes;
    }

    private boolean shouldSync(Uri uri){
        // A sync starts only when the URI asks for it explicitly with trigger_sync_boolean=true.
        return uri.getBooleanQueryParameter("trigger_sync_boolean", false);
    }

    private boolean shouldScheduleGet(Uri uri){
        // Defaults to true, so reads schedule a get unless schedule_get_override=false turns it
        // off.
        return uri.getBooleanQueryParameter("schedule_get_override", true);
    }

    private void requestSync(String goproUserId){
        requestSync(goproUserId, null);
    }

    private void requestSync(String goproUserId, Bundle bundle){
        requestSync(this.mAccountHelper, goproUserId, bundle);
    }

    /**
     * Public and static so that other code can request the same sync with its own helper. When no
     * account matches the user id, nothing is requested and no error is raised. The caller's
     * bundle is merged last, so it can override the three default extras. The sync targets
     * SyncAdapter.AUTHORITY, not this provider's authority.
     */
    public static void requestSync(AccountManagerHelper accountHelper, String goproUserId, Bundle bundle){

        Account account = accountHelper.getAccount(goproUserId);
        if (account != null){
            Log.d(OauthHandler.TAG, "making request from provider...");
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean("sync_cloud", true);
            // Manual and expedited extras ask the platform to run the sync promptly, outside its
            // usual scheduling and backoff.
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            if (bundle != null){
                settingsBundle.putAll(bundle);
            }
            ContentResolver.requestSync(account, SyncAdapter.AUTHORITY, settingsBundle);
        }
    }

    /**
     * Holds the schema. Tables keyed by a cloud id use UNIQUE ... ON CONFLICT REPLACE, so a plain
     * insert with a known id replaces the whole row. Uploads instead use ON CONFLICT IGNORE, which
     * keeps the existing row.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {
        private static final String DB_CREATE_COLLECTIONS =
                "CREATE TABLE collection(_id INTEGER PRIMARY KEY, cloud_id INTEGER, gopro_user_uuid TEXT, title TEXT, flags_state INTEGER DEFAULT 0, is_xacting INTEGER DEFAULT 0, updated INTEGER, created INTEGER, UNIQUE( cloud_id) ON CONFLICT REPLACE);";
        /**
         * ON UPDATE CASCADE carries a changed parent key to the entries. When a collection's
         * temporary negative cloud_id is updated to another value, its entries'
         * collection_cloud_id follows automatically.
         */
        private static final String DB_CREATE_COLLECTION_TO_MEDIA =
                "CREATE TABLE collection_cloud_media(_id INTEGER PRIMARY KEY, collection_cloud_id INTEGER, media_cloud_id INTEGER, flags_state INTEGER DEFAULT 0, is_xacting INTEGER DEFAULT 0, updated INTEGER, created INTEGER, FOREIGN KEY (collection_cloud_id) REFERENCES collection (cloud_id) ON DELETE CASCADE ON UPDATE CASCADE, FOREIGN KEY (media_cloud_id) REFERENCES cloud_media (cloud_id) ON DELETE CASCADE ON UPDATE CASCADE, UNIQUE( collection_cloud_id,media_cloud_id) ON CONFLICT REPLACE);";
        private static final String DB_CREATE_MEDIA =
                "CREATE TABLE cloud_media(_id INTEGER PRIMARY KEY, cloud_id INTEGER, gopro_user_uuid TEXT, media_type INTEGER, title TEXT, description TEXT, filename TEXT, gear TEXT, activity INTEGER, location_name TEXT, latitude DECIMAL(6,4), longitude DECIMAL(7,4), hilight_count INTEGER, is_favorited INTEGER, is_public INTEGER, duration INTEGER, capture_date INTEGER, deleted_date INTEGER, share_url TEXT, publish_state INTEGER, source_gumi TEXT, parent_cloud_id INTEGER, xacting_fields TEXT, flags_state INTEGER DEFAULT 0, is_xacting INTEGER DEFAULT 0, updated INTEGER, created INTEGER, UNIQUE( cloud_id) ON CONFLICT REPLACE);";
        /**
         * The proxy and preview foreign keys cascade only on delete and have no ON UPDATE action,
         * unlike the entries and highlights tables.
         */
        private static final String BD_CREATE_PROXY_VIDEOS =
                "CREATE TABLE cloud_media_proxies(_id INTEGER PRIMARY KEY, proxy_cloud_id INTEGER, proxy_media_id INTEGER, proxy_height INTEGER, proxy_width INTEGER, proxy_url TEXT, proxy_fps DECIMAL(5,2), proxy_filename TEXT, proxy_gumi TEXT, updated INTEGER, created INTEGER, UNIQUE( proxy_cloud_id) ON CONFLICT REPLACE, FOREIGN KEY (proxy_media_id) REFERENCES cloud_media (cloud_id) ON DELETE CASCADE);";
        private static final String BD_CREATE_PREVIEWS =
                "CREATE TABLE cloud_media_previews(_id INTEGER PRIMARY KEY, preview_cloud_id INTEGER, media_id INTEGER, height INTEGER, width INTEGER, url TEXT, preview_filename TEXT, preview_gumi TEXT, updated INTEGER, created INTEGER, UNIQUE( preview_cloud_id) ON CONFLICT REPLACE, FOREIGN KEY (media_id) REFERENCES cloud_media (cloud_id) ON DELETE CASCADE);";

        private static final String DB_CREATE_PRODUCTS =
                "CREATE TABLE products(_id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT, thumbnail_url TEXT, updated INTEGER, created INTEGER, UNIQUE(product_id) ON CONFLICT REPLACE);";
        private static final String DB_CREATE_VERTICALS =
                "CREATE TABLE verticals(_id INTEGER PRIMARY KEY, verticals_id INTEGER, description TEXT, updated INTEGER, created INTEGER, UNIQUE(verticals_id) ON CONFLICT REPLACE);";
        private static final String DB_CREATE_HILIGHTS =
                "CREATE TABLE hilights(_id INTEGER PRIMARY KEY, hilight_cloud_id INTEGER, gopro_user_uuid TEXT, tag_time INTEGER, cloud_media_id INTEGER, flags_state INTEGER DEFAULT 0, is_xacting INTEGER DEFAULT 0, updated INTEGER, created INTEGER, FOREIGN KEY (cloud_media_id) REFERENCES cloud_media (cloud_id) ON DELETE CASCADE ON UPDATE CASCADE, UNIQUE( hilight_cloud_id) ON CONFLICT REPLACE);";
        /**
         * The UNIQUE pair of endpoint and user keeps at most one pending get per endpoint for each
         * user.
         */
        private static final String DB_CREATE_SCHEDULED_GETS =
                "CREATE TABLE scheduled_gets(_id INTEGER PRIMARY KEY, gopro_user_uuid TEXT, endpoint_flag INTEGER, get_params BLOB, updated INTEGER, created INTEGER, UNIQUE( endpoint_flag,gopro_user_uuid) ON CONFLICT REPLACE);";
        /**
         * With no UNIQUE rule, every queued post stays as its own row until it is deleted through
         * SCHEDULED_POST_SINGLE.
         */
        private static final String DB_CREATE_SCHEDULED_POSTS =
                "CREATE TABLE scheduled_posts(_id INTEGER PRIMARY KEY, gopro_user_uuid TEXT, endpoint_flag INTEGER, params_blob BLOB, updated INTEGER, created INTEGER);";
        private static final String DB_CREATE_UPLOADS =
                "CREATE TABLE uploads(_id INTEGER PRIMARY KEY, uri TEXT, gopro_user_id TEXT, status INTEGER, bytes_uploaded INTEGER, bytes_total INTEGER, updated INTEGER, created INTEGER, UNIQUE( uri, gopro_user_id) ON CONFLICT IGNORE);";

        public DBOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Runs on every open, before onCreate or onUpgrade. The cascading deletes and updates
         * declared in the schema happen only while this setting is on.
         */
        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            // Ensure that foreign key constraints are enabled
            db.setForeignKeyConstraintsEnabled(true);
        }

        /**
         * Runs only when the database file does not yet exist, and creates all eleven tables in
         * the order media, previews, proxies, collections, entries, verticals, products,
         * highlights, scheduled gets, scheduled posts and uploads.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE_MEDIA);
            db.execSQL(BD_CREATE_PREVIEWS);
            db.execSQL(BD_CREATE_PROXY_VIDEOS);
            db.execSQL(DB_CREATE_COLLECTIONS);
            db.execSQL(DB_CREATE_COLLECTION_TO_MEDIA);
            db.execSQL(DB_CREATE_VERTICALS);
            db.execSQL(DB_CREATE_PRODUCTS);
            db.execSQL(DB_CREATE_HILIGHTS);
            db.execSQL(DB_CREATE_SCHEDULED_GETS);
            db.execSQL(DB_CREATE_SCHEDULED_POSTS);
            db.execSQL(DB_CREATE_UPLOADS);
        }

        /**
         * Runs no statements, so an existing database keeps the tables it was created with.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
