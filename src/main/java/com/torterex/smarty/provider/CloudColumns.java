/*
 * Defines the column names, content URIs, cursor MIME types and SQL projection maps for a content
 * provider that stores cloud-synced records: scheduled posts and gets, collections and their
 * entries, media, preview images, proxy videos, products, verticals, uploads and hilight tags.
 * Each URI constant is built from AUTHORITY, which is read from a string resource when the class
 * loads. Builder methods put a user id in the path and put cloud ids, a packed endpoint-flag value
 * and a sync boolean in query parameters. Matching parse methods read those parameters back and
 * pass 0L as the fallback. The projection maps turn requested column names into table-qualified
 * SQL expressions, renaming shared columns so that joined tables do not clash.
 */
package com.torterex.smarty.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.sync.SyncAdapter;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * {@link android.provider.BaseColumns} for cloud columns
 */
public class CloudColumns implements BaseColumns {
    /**
     * Read from the app's string resources during class initialization, so SmartyApp.getInstance()
     * must already return a live instance before any member of this class or its nested classes is
     * first touched. Every URI constant below is built from this value in the same initialization
     * pass.
     */
    public static final String AUTHORITY = SmartyApp.getInstance().getString(R.string.provider_cloud_authority);
    /**
     * These are the generic sync bookkeeping column names. Nested classes whose queries can join
     * other tables expose prefixed copies, such as collection_updated or media_created, so the
     * names stay distinct in a result row.
     */
    public static final String UPDATED = "updated";
    public static final String CREATED = "created";
    /**
     * The stored column is named flags_state, and it holds one of the RequestState codes.
     */
    public static final String REQUEST_STATE = "flags_state";
    public static final String IS_XACTING = "is_xacting";
    public static final String XACTING_FIELDS = "xacting_fields";
    public static final String GLOBAL_USER_ID = "global_user_id";


    /**
     * The codes are consecutive ints from 0 to 4, not powers of two (3 equals 1|2), so they must
     * be compared for equality and cannot be combined as bit flags.
     */
    public static class RequestState {
        public final static int STATE_NONE = 0;
        public final static int STATE_POSTING = 1;
        public final static int STATE_PUTTING = 2;
        public final static int STATE_DELETING = 3;
        public final static int STATE_GETTING = 4;
    }

    /**
     * These are query-parameter keys that the builders below append and that the parse methods
     * read back with Uri.getQueryParameter. In this file every value written under them comes from
     * String.valueOf, so it is a decimal number or "true"/"false".
     */
    public static final String QUERY_PARAM_CLOUD_FLAG = "cloud_flag";
    public static final String QUERY_PARAM_CLOUD_ID = "cloud_id";
    public static final String QUERY_PARAM_LIMIT = "limit";
    public static final String QUERY_PARAM_MEDIA_CLOUD_ID = "media_cloud_id";
    public static final String QUERY_PARAM_COLLECTION_CLOUD_ID = "collection_cloud_id";
    /**
     * Written as "true" or "false" by String.valueOf(boolean).
     */
    public static final String QUERY_PARAM_TRIGGER_SYNC_BOOLEAN = "trigger_sync_boolean";
    public static final String QUERY_PARAM_SCHEDULE_GET = "schedule_get_override";
    public static final String QUERY_PARAM_IGNORE_CONFLICT_BOOLEAN = "ignore_conflict";


    /**
     * Evaluates to "_id DESC", which puts the highest row id first.
     */
    public static final String DEFAULT_SORT_ORDER = CloudColumns._ID + " DESC";
    /**
     * This field is private, but the nested classes can still read it. MediaColumns appends it as
     * the tie-breaker in its own sort.
     */
    private static final String DEFAULT_SORT_FIELD = CloudColumns._ID;
    /**
     * These are Android's cursor MIME prefixes: dir is used for a set of rows and item for a
     * single row. Each nested class appends "/" and its own MIME_NAME.
     */
    private static final String MIME_ANDROID_PREFIX_MULTIPLE = "vnd.android.cursor.dir";
    private static final String MIME_ANDROID_PREFIX_SINGLE = "vnd.android.cursor.item";

    /**
     * Uses ContentUris.withAppendedId, so the base URI gains one trailing path segment holding the
     * decimal id. The nested classes call this with their own URI_SINGLE.
     */
    public static Uri getSingleItemUri(final Uri uri, final long id) {
        return ContentUris.withAppendedId(uri, id);
    }



    /**
     * Extends CloudColumns, so it inherits _ID, the sync column names, and the two-argument
     * getSingleItemUri that its one-argument overload delegates to.
     */
    public static class ScheduledPost extends CloudColumns {
        public static final String GOPRO_USER_UUID = "gopro_user_uuid";
        public static final String ENDPOINT_FLAG = "endpoint_flag";
        public static final String PARAMS_BLOB = "params_blob";

        /**
         * The "#" marks the position of a numeric row id in the path.
         */
        protected static final String PATH_SINGLE = "scheduled/post/#";
        protected static final String PATH_MULTIPLE_FOR_USER = "scheduled/post/user";

        /**
         * Base URI for one scheduled post. getSingleItemUri appends the row id to it.
         */
        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_SINGLE);

        public static Uri getSingleItemUri(long id) {
            return getSingleItemUri(URI_SINGLE, id);
        }

        /**
         * Uri of the scheduled posts for a user; the user id is appended to the path.
         * @param goproUserId the user id
         * @param triggerSync whether to trigger a sync
         * @return the scheduled posts uri
         */
        public static Uri getScheduledPostsForUserUri(String goproUserId, boolean triggerSync) {
            String uri = GPTextUtil.join(Arrays.asList(AUTHORITY, PATH_MULTIPLE_FOR_USER, goproUserId), "/");
            return Uri.parse("content://" + uri).buildUpon()
                    .appendQueryParameter(QUERY_PARAM_TRIGGER_SYNC_BOOLEAN, String.valueOf(triggerSync))
                    .build();
        }
    }

    /**
     * Does not extend CloudColumns, so it has no inherited _ID or sync columns. It can still use
     * AUTHORITY and the private MIME prefix because a nested class can reach the private static
     * members of its enclosing class.
     */
    public static class ScheduledGet {
        public static final String GOPRO_USER_UUID = "gopro_user_uuid";
        public static final String ENDPOINT_FLAG = "endpoint_flag";
        public static final String GET_PARAMS_BLOB = "get_params";

        private static final String MIME_NAME = "vnd.com.gopro.scheduled_gets";
        /**
         * Evaluates to "vnd.android.cursor.dir/vnd.com.gopro.scheduled_gets". Only a multiple-row
         * MIME type is defined here.
         */
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/" + MIME_NAME;

        protected static final String PATH_SINGLE = "scheduledGets/#";
        protected static final String PATH_MULTIPLE_FOR_USER = "scheduledGets/user";

        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_SINGLE);
        /**
         * Base for per-user lists. The user uuid is added later as one more path segment.
         */
        protected static final Uri URI_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE_FOR_USER);


        public static Uri getScheduledGetsForUserUri(final String userUuid) {
            return URI_MULTIPLE.buildUpon().appendPath(userUuid).build();
        }

        /**
         * Calls ContentUris directly, which has the same effect as the shared CloudColumns helper.
         */
        public static Uri getSingleItemUri(final long id) {
            return ContentUris.withAppendedId(URI_SINGLE, id);
        }
    }

    /**
     * Not a subclass of CloudColumns, but an unqualified _ID still resolves through the enclosing
     * class, which implements BaseColumns.
     */
    public static class CollectionColumns {
        private static final String MIME_NAME = "vnd.com.gopro.media_collection";
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/" + MIME_NAME;
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_NAME;

        public static final String CLOUD_ID = "cloud_id";
        public static final String TITLE = "title";
        public static final String GOPRO_USER_UUID = "gopro_user_uuid";
        private static final String QUERY_CLOUD_ID = "cloud_id";

        /**
         * These are result aliases, not stored column names. For example, REQUEST_STATE is
         * "collection_flags_state", and PROJECTION_MAP selects c.flags_state under that name.
         */
        public static final String REQUEST_STATE = "collection_" + CloudColumns.REQUEST_STATE;
        public static final String IS_XACTING = "collection_" + CloudColumns.IS_XACTING;

        public static final String UPDATED = "collection_" + CloudColumns.UPDATED;
        public static final String CREATED = "collection_" + CloudColumns.CREATED;
        /**
         * The local row _id of the collections table is returned under this alias so that it stays
         * separate from cloud_id and from any other table's _id.
         */
        public static final String CACHE_ID = "collection_id";

        /**
         * Defines four path shapes: the plain list, the per-user list, and the xact list and xact
         * single paths. The last three take the user id as a trailing segment.
         */
        protected static final String PATH_MULTIPLE = "collections";
        protected static final String PATH_COLLECTIONS_FOR_USER = "collections/user";
        protected static final String PATH_XACT_MULTIPLE = "xact/collections/user";
        protected static final String PATH_XACT_SINGLE = "xact/collections/single/user";


        /**
         * Only this URI is public; the other collection URIs are reached through the builder
         * methods.
         */
        public static final Uri URI_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);
        protected static final Uri URI_COLLECTIONS_FOR_USER = Uri.parse("content://" + AUTHORITY + "/" + PATH_COLLECTIONS_FOR_USER);
        protected static final Uri URI_XACT_COLLECTIONS_FOR_USER = Uri.parse("content://" + AUTHORITY + "/" + PATH_XACT_MULTIPLE);
        protected static final Uri XACT_URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_XACT_SINGLE);

        protected static final String PATH_SINGLE = "collections/#";
        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_SINGLE);

        public static Uri getSingleItemUri(long id) {
            return CloudColumns.getSingleItemUri(URI_SINGLE, id);
        }

        /**
         * A null or empty user id is rejected with IllegalArgumentException before any URI is
         * built. The query carries the collection cloud id, the endpoint set packed into one
         * number by getFlagValue, and the sync boolean. For example, cloud id 77 with triggerSync
         * true yields cloud_id=77, cloud_flag=<packed value> and trigger_sync_boolean=true.
         * parseCloudId and parseEndpointFlags read these values back.
         */
        public static Uri getXactSingleItemUri(String goproUserId, long collectionCloudId, EnumSet<SyncAdapter.CloudEndpointFlags> flags, boolean triggerSync) {
            if (TextUtils.isEmpty(goproUserId)) {
                throw new IllegalArgumentException("goproUserId can't be null");
            }

            String uri = GPTextUtil.join(Arrays.asList(AUTHORITY, PATH_XACT_SINGLE, goproUserId), "/");
            return Uri.parse("content://" + uri).buildUpon()
                    .appendQueryParameter(QUERY_PARAM_CLOUD_ID, String.valueOf(collectionCloudId))
                    .appendQueryParameter(QUERY_PARAM_CLOUD_FLAG, String.valueOf(SyncAdapter.CloudEndpointFlags.getFlagValue(flags)))
                    .appendQueryParameter(QUERY_PARAM_TRIGGER_SYNC_BOOLEAN, String.valueOf(triggerSync))
                    .build();
        }

        /**
         * Unlike the xact variant, this method does not check the uuid before appending it.
         */
        public static Uri getCollectionsForUserUri(final String userUuid) {
            return URI_COLLECTIONS_FOR_USER.buildUpon().appendPath(userUuid).build();
        }

        /**
         * Same path shape as getCollectionsForUserUri but under the xact/ prefix. A null or empty
         * uuid is refused up front.
         */
        public static Uri getXactCollectionsForUserUri(final String userUuid) {
            if (TextUtils.isEmpty(userUuid)) {
                throw new IllegalArgumentException("goproUserId can't be null");
            }
            return URI_XACT_COLLECTIONS_FOR_USER.buildUpon().appendPath(userUuid).build();
        }

        /**
         * Reads the cloud_id parameter, passing 0L as the fallback to tryParseLong. Its body is
         * identical to parseCloudId.
         */
        protected static long parseXactSingleCloudId(final Uri uri) {
            return GPNumberUtil.tryParseLong(uri.getQueryParameter(QUERY_PARAM_CLOUD_ID), 0L);
        }

        public static long parseCloudId(final Uri uri) {
            return GPNumberUtil.tryParseLong(uri.getQueryParameter(QUERY_PARAM_CLOUD_ID), 0L);
        }

        /**
         * Reverses the builder's getFlagValue call: cloud_flag is read as a long, with 0L as the
         * fallback, and then expanded back into an EnumSet by getEndpoints.
         */
        public static EnumSet<SyncAdapter.CloudEndpointFlags> parseEndpointFlags(Uri xactUri) {
            long flags = GPNumberUtil.tryParseLong(xactUri.getQueryParameter(QUERY_PARAM_CLOUD_FLAG), 0L);
            return SyncAdapter.CloudEndpointFlags.getEndpoints(flags);
        }

        /**
         * Maps each column name a query may request to the SQL expression that is selected for it.
         * It is filled once in the static block below. The qualified entries only resolve if the
         * collections table carries the alias "c" in the query.
         */
        public static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
        static {
            // Evaluates to "c._id AS collection_id".
            PROJECTION_MAP.put(CACHE_ID, "c." + _ID + " AS " + CACHE_ID);
            // An entry whose key and value are equal passes the column through under its own name,
            // unqualified.
            PROJECTION_MAP.put(CollectionColumns.CLOUD_ID, CollectionColumns.CLOUD_ID);
            PROJECTION_MAP.put(CollectionColumns.GOPRO_USER_UUID, CollectionColumns.GOPRO_USER_UUID);
            PROJECTION_MAP.put(CollectionColumns.TITLE, CollectionColumns.TITLE);

            // Evaluates to "c.flags_state AS collection_flags_state". The other three sync columns
            // are aliased in the same way.
            PROJECTION_MAP.put(CollectionColumns.REQUEST_STATE, alias("c", CloudColumns.REQUEST_STATE, CollectionColumns.REQUEST_STATE));
            PROJECTION_MAP.put(CollectionColumns.IS_XACTING, alias("c", CloudColumns.IS_XACTING, CollectionColumns.IS_XACTING));
            PROJECTION_MAP.put(CollectionColumns.UPDATED, alias("c", CloudColumns.UPDATED, CollectionColumns.UPDATED));
            PROJECTION_MAP.put(CollectionColumns.CREATED, alias("c", CloudColumns.CREATED, CollectionColumns.CREATED));
        }
    }

    /**
     * Returns "table.in AS out". For example, alias("m", "updated", "media_updated") returns
     * "m.updated AS media_updated".
     */
    private static String alias(String table, String in, String out) {
        return table + "." + in + " AS " + out;
    }

    /**
     * Rows here link a media cloud id to a collection cloud id. The class inherits _ID and the
     * sync column names from CloudColumns.
     */
    public static class CollectionEntryColumns extends CloudColumns {
        public static final String COLLECTION_CLOUD_ID = "collection_cloud_id";
        public static final String MEDIA_CLOUD_ID = "media_cloud_id";

        /**
         * The entry table's own _id is returned under the name entry_id, as set up in
         * PROJECTION_MAP.
         */
        public static final String CACHE_ID = "entry_id";

        public static final String REQUEST_STATE = "entry_" + CloudColumns.REQUEST_STATE;;
        public static final String IS_XACTING = "entry_" + CloudColumns.IS_XACTING;

        protected static final String PATH_MULTIPLE = "collection_media";
        protected static final String PATH_XACT_MULTIPLE = "xact/collection_media";
        /**
         * Base URI for entry transactions. The builders below append the user uuid as a path
         * segment.
         */
        public static final Uri URI_XACT_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_XACT_MULTIPLE);
        public static final Uri URI_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);

        protected static final String PATH_SINGLE = "collection_media/#";
        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_SINGLE);

        public static Uri getSingleItemUri(long id) {
            return getSingleItemUri(URI_SINGLE, id);
        }

        /**
         * These key strings equal QUERY_PARAM_MEDIA_CLOUD_ID and QUERY_PARAM_COLLECTION_CLOUD_ID,
         * so the parse methods below read a parameter the same way whichever constant was used to
         * write it.
         */
        private static final String QUERY_MEDIA_CLOUD_ID = "media_cloud_id";
        private static final String QUERY_MEDIA_COLLECTION_ID = "collection_cloud_id";

        /**
         * Rejects a null or empty uuid. The URI carries only the packed flag value and the sync
         * boolean; it holds no media or collection id.
         */
        public static Uri getXactInsertEntriesForUserUri(final String userUuid, EnumSet<SyncAdapter.CloudEndpointFlags> flags, boolean triggerSync) {
            if (TextUtils.isEmpty(userUuid)) {
                throw new IllegalArgumentException("goproUserId can't be null");
            }

            return URI_XACT_MULTIPLE.buildUpon().appendPath(userUuid)
                    .appendQueryParameter(QUERY_PARAM_CLOUD_FLAG, String.valueOf(SyncAdapter.CloudEndpointFlags.getFlagValue(flags)))
                    .appendQueryParameter(QUERY_PARAM_TRIGGER_SYNC_BOOLEAN, String.valueOf(triggerSync))
                    .build();
        }

        /**
         * Adds the media and collection cloud ids on top of the insert variant's parameters. For
         * example, mediaCloudId 5 and collectionCloudId 9 add media_cloud_id=5 and
         * collection_cloud_id=9 after cloud_flag. parseMediaCloudId and parseCollectionCloudId
         * read them back.
         */
        public static Uri getXactUpdateEntriesForUserUri(final String userUuid, final long mediaCloudId, final long collectionCloudId,
                                                         EnumSet<SyncAdapter.CloudEndpointFlags> flags, boolean triggerSync) {
            if (TextUtils.isEmpty(userUuid)) {
                throw new IllegalArgumentException("goproUserId can't be null");
            }

            return URI_XACT_MULTIPLE.buildUpon().appendPath(userUuid)
                    .appendQueryParameter(QUERY_PARAM_CLOUD_FLAG, String.valueOf(SyncAdapter.CloudEndpointFlags.getFlagValue(flags)))
                    .appendQueryParameter(QUERY_MEDIA_CLOUD_ID, String.valueOf(mediaCloudId))
                    .appendQueryParameter(QUERY_MEDIA_COLLECTION_ID, String.valueOf(collectionCloudId))
                    .appendQueryParameter(QUERY_PARAM_TRIGGER_SYNC_BOOLEAN, String.valueOf(triggerSync))
                    .build();
        }

        /**
         * 0L is the fallback passed to tryParseLong, so the caller gets that value when the URI
         * carries no media_cloud_id, as with the insert URI.
         */
        public static long parseMediaCloudId(final Uri uri) {
            return GPNumberUtil.tryParseLong(uri.getQueryParameter(QUERY_MEDIA_CLOUD_ID), 0L);
        }

        public static long parseCollectionCloudId(final Uri uri) {
            return GPNumberUtil.tryParseLong(uri.getQueryParameter(QUERY_MEDIA_COLLECTION_ID), 0L);
        }

        /**
         * Same decoding as CollectionColumns.parseEndpointFlags: cloud_flag is read as a long,
         * with 0L as the fallback, and expanded by getEndpoints.
         */
        public static EnumSet<SyncAdapter.CloudEndpointFlags> parseEndpointFlags(Uri xactUri) {
            long flags = GPNumberUtil.tryParseLong(xactUri.getQueryParameter(QUERY_PARAM_CLOUD_FLAG), 0L);
            return SyncAdapter.CloudEndpointFlags.getEndpoints(flags);
        }

        /**
         * Entry expressions are qualified with "m", so the entry table must carry that alias in
         * any query that uses this map.
         */
        public static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
        static {
            // Evaluates to "m._id AS entry_id".
            PROJECTION_MAP.put(CACHE_ID, alias("m", CollectionEntryColumns._ID, CACHE_ID));

            PROJECTION_MAP.put(CollectionEntryColumns.COLLECTION_CLOUD_ID, CollectionEntryColumns.COLLECTION_CLOUD_ID);
            PROJECTION_MAP.put(CollectionEntryColumns.MEDIA_CLOUD_ID, CollectionEntryColumns.MEDIA_CLOUD_ID);

            PROJECTION_MAP.put(CollectionEntryColumns.REQUEST_STATE, alias("m", CloudColumns.REQUEST_STATE, CollectionEntryColumns.REQUEST_STATE));
            PROJECTION_MAP.put(CollectionEntryColumns.IS_XACTING, alias("m", CloudColumns.IS_XACTING, CollectionEntryColumns.IS_XACTING));
        }
    }

    /**
     * Media columns, together with the path shapes for per-user, per-collection and legacy media
     * lists.
     */
    public static class MediaColumns extends CloudColumns {
        private static final String MIME_NAME = "vnd.com.gopro.media";
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/" + MIME_NAME;
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_NAME;

        /**
         * The source column is source_gumi. Preview images and proxy videos have their own
         * prefixed gumi columns, so all three can appear in one result row.
         */
        public static final String GUMI = "source_gumi";

        public static final String CLOUD_ID = "cloud_id";
        public static final String GOPRO_USER_UUID = "gopro_user_uuid";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String FILENAME = "filename";
        public static final String LOCATION_NAME = "location_name";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String GEAR = "gear";
        public static final String ACTIVITY = "activity";
        public static final String HILIGHT_COUNT = "hilight_count";
        public static final String MEDIA_TYPE = "media_type";
        public static final String IS_FAVORITED = "is_favorited";
        public static final String IS_PUBLIC = "is_public";
        public static final String DURATION = "duration";
        protected static final String PATH_MULTIPLE = "media";
        /**
         * Evaluates to "media/#", the single-row pattern with a numeric id.
         */
        protected static final String PATH_SINGLE = PATH_MULTIPLE + "/#";
        protected static final String PATH_XACT_SINGLE = "xact/media/user";

        protected static final String PATH_MEDIA_FOR_USER = "media/user";
        /**
         * The legacy paths differ from their current counterparts only by the leading "legacy/"
         * segment.
         */
        protected static final String PATH_MEDIA_FOR_USER_LEGACY = "legacy/media/user";
        public static final String PATH_MEDIA_FOR_COLLECTION_FOR_USER = "collections/media/user";
        public static final String PATH_MEDIA_FOR_COLLECTION_FOR_USER_LEGACY = "legacy/collections/media/user";

        public static final Uri URI_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);
        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_SINGLE);

        /**
         * These hold the prefixed aliases media_created and media_updated. PROJECTION_MAP selects
         * m.created and m.updated under them.
         */
        public static final String CREATED = "media_" + CloudColumns.CREATED;
        public static final String UPDATED = "media_" + CloudColumns.UPDATED;
        /**
         * Hides the private CloudColumns.DEFAULT_SORT_FIELD. Referring to CAPTURE_DATE before its
         * declaration compiles because the qualified name is a compile-time constant. The value is
         * "capture_date DESC, _id ASC": the newest capture comes first, and ties are broken by
         * ascending row id.
         */
        public static final String DEFAULT_SORT_FIELD = MediaColumns.CAPTURE_DATE + " DESC, " + CloudColumns.DEFAULT_SORT_FIELD + " ASC";
        public static final String CAPTURE_DATE = "capture_date";
        public static final String PARENT_CLOUD_ID = "parent_cloud_id";

        public static final String SHARE_URL = "share_url";
        public static final String PUBLISH_STATE = "publish_state";
        public static final String DELETED_DATE = "deleted_date";

        public static Uri getSingleItemUri(long id) {
            return getSingleItemUri(URI_SINGLE, id);
        }

        /**
         * A null or empty user id raises IllegalArgumentException. Otherwise the URI is built
         * under the xact/media/user path with the user id appended. Its query carries cloud_id,
         * the packed cloud_flag and the sync boolean. For example, cloudId 300 adds cloud_id=300,
         * which parseMediaCloudId reads back.
         */
        public static Uri getXactSingleMediaUri(String goproUserId, long cloudId, EnumSet<SyncAdapter.CloudEndpointFlags> flags, boolean triggerSync) {
            if (TextUtils.isEmpty(goproUserId)) {
                throw new IllegalArgumentException("goproUserId can't be null");
            }
            String uri = GPTextUtil.join(Arrays.asList(AUTHORITY, PATH_XACT_SINGLE, goproUserId), "/");

            return Uri.parse("content://" + uri ).buildUpon()
                    .appendQueryParameter(QUERY_PARAM_CLOUD_ID, String.valueOf(cloudId))
                    .appendQueryParameter(QUERY_PARAM_CLOUD_FLAG, String.valueOf(SyncAdapter.CloudEndpointFlags.getFlagValue(flags)))
                    .appendQueryParameter(QUERY_PARAM_TRIGGER_SYNC_BOOLEAN, String.valueOf(triggerSync))
                    .build();
        }

        /**
         * Reads cloud_id, with 0L passed as the fallback to tryParseLong.
         */
        public static long parseMediaCloudId(Uri uriXactForMedia) {
            return GPNumberUtil.tryParseLong(uriXactForMedia.getQueryParameter(QUERY_PARAM_CLOUD_ID), 0L);
        }

        /**
         * Only _ID, UPDATED and CREATED are qualified with "m". These are the inherited names that
         * other CloudColumns tables also have; every other media column passes through
         * unqualified.
         */
        public static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
        static {
            // Evaluates to "m._id AS _id", which keeps the plain _id name while naming its source
            // table.
            PROJECTION_MAP.put(_ID, alias("m", _ID, _ID));
            PROJECTION_MAP.put(MediaColumns.CLOUD_ID, MediaColumns.CLOUD_ID);
            PROJECTION_MAP.put(MediaColumns.GOPRO_USER_UUID, MediaColumns.GOPRO_USER_UUID);
            PROJECTION_MAP.put(MediaColumns.TITLE, MediaColumns.TITLE);
            PROJECTION_MAP.put(MediaColumns.DESCRIPTION, MediaColumns.DESCRIPTION);
            PROJECTION_MAP.put(MediaColumns.FILENAME, MediaColumns.FILENAME);
            PROJECTION_MAP.put(MediaColumns.LOCATION_NAME, MediaColumns.LOCATION_NAME);
            PROJECTION_MAP.put(MediaColumns.LATITUDE, MediaColumns.LATITUDE);
            PROJECTION_MAP.put(MediaColumns.LONGITUDE, MediaColumns.LONGITUDE);
            PROJECTION_MAP.put(MediaColumns.GEAR, MediaColumns.GEAR);
            PROJECTION_MAP.put(MediaColumns.ACTIVITY, MediaColumns.ACTIVITY);
            PROJECTION_MAP.put(MediaColumns.HILIGHT_COUNT, MediaColumns.HILIGHT_COUNT);
            PROJECTION_MAP.put(MediaColumns.IS_FAVORITED, MediaColumns.IS_FAVORITED);
            PROJECTION_MAP.put(MediaColumns.IS_PUBLIC, MediaColumns.IS_PUBLIC);
            PROJECTION_MAP.put(MediaColumns.MEDIA_TYPE, MediaColumns.MEDIA_TYPE);
            PROJECTION_MAP.put(MediaColumns.DURATION, MediaColumns.DURATION);
            PROJECTION_MAP.put(MediaColumns.CAPTURE_DATE, MediaColumns.CAPTURE_DATE);
            PROJECTION_MAP.put(MediaColumns.DELETED_DATE, MediaColumns.DELETED_DATE);
            PROJECTION_MAP.put(MediaColumns.GUMI, MediaColumns.GUMI);
            PROJECTION_MAP.put(MediaColumns.PARENT_CLOUD_ID, MediaColumns.PARENT_CLOUD_ID);
            PROJECTION_MAP.put(MediaColumns.SHARE_URL, MediaColumns.SHARE_URL);
            PROJECTION_MAP.put(MediaColumns.PUBLISH_STATE, MediaColumns.PUBLISH_STATE);

            PROJECTION_MAP.put(MediaColumns.UPDATED, alias("m", CloudColumns.UPDATED, MediaColumns.UPDATED));
            PROJECTION_MAP.put(MediaColumns.CREATED, alias("m", CloudColumns.CREATED, MediaColumns.CREATED));
        }

        /**
         * Builds the per-user media list URI, which has no query parameters.
         */
        public static Uri getMediaForUserUri(final String userUuid) {
            String uri = GPTextUtil.join(Arrays.asList(AUTHORITY, PATH_MEDIA_FOR_USER, userUuid), "/");
            return Uri.parse("content://" + uri);
        }

        public static Uri getMediaForUserUriLegacy(final String userUuid) {
            String uri = GPTextUtil.join(Arrays.asList(AUTHORITY, PATH_MEDIA_FOR_USER_LEGACY, userUuid), "/");
            return Uri.parse("content://" + uri);
        }

        /**
         * The legacy per-collection path stores the collection cloud id under the generic cloud_id
         * key. For example, collectionCloudId 12 adds cloud_id=12.
         */
        public static Uri getMediaInCollectionLegacy(final String userUuid, long collectionCloudId) {
            String uri = GPTextUtil.join(Arrays.asList(AUTHORITY, PATH_MEDIA_FOR_COLLECTION_FOR_USER_LEGACY, userUuid), "/");
            return Uri.parse("content://" + uri).buildUpon().
                    appendQueryParameter(QUERY_PARAM_CLOUD_ID, String.valueOf(collectionCloudId)).
                    build();
        }

        /**
         * Same query as the legacy variant, but under the collections/media/user path.
         * parseCollectionCloudId recovers the id.
         */
        public static Uri getMediaInCollection(final String userUuid, long collectionCloudId) {
            String uri = GPTextUtil.join(Arrays.asList(AUTHORITY, PATH_MEDIA_FOR_COLLECTION_FOR_USER, userUuid), "/");
            return Uri.parse("content://" + uri).buildUpon().
                    appendQueryParameter(QUERY_PARAM_CLOUD_ID, String.valueOf(collectionCloudId)).
                    build();
        }

        /**
         * The xact single-media URI also uses the cloud_id key, where it holds a media id, so the
         * meaning of the value depends on which path the URI was built for.
         */
        protected static long parseCollectionCloudId(final Uri uriMediaForCollection) {
            return GPNumberUtil.tryParseLong(uriMediaForCollection.getQueryParameter(QUERY_PARAM_CLOUD_ID), 0L);
        }
    }

    /**
     * Every stored column name is either prefixed with preview_ or not used by MediaColumns, so
     * the projection can map each name to itself without a table alias.
     */
    public static class PreviewImageColumns  extends CloudColumns {
        private static final String MIME_NAME = "vnd.com.gopro.preview_image";
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/" + MIME_NAME;
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_NAME;
        public static final String CLOUD_ID = "preview_cloud_id";

        public static final String MEDIA_ID = "media_id";
        public static final String URL = "url";
        public static final String HEIGHT = "height";
        public static final String WIDTH = "width";
        public static final String FILENAME = "preview_filename";

        public static final String GUMI = "preview_gumi";

        protected static final String PATH_MULTIPLE = "preview_image";
        protected static final String PATH_SINGLE = PATH_MULTIPLE + "/#";
        /**
         * Lists of previews for one media row or one collection, with the numeric id in the final
         * segment.
         */
        protected static final String PATH_IMAGES_FOR_MEDIA = PATH_MULTIPLE + "/media/#";
        protected static final String PATH_IMAGES_FOR_COLLECTION = PATH_MULTIPLE + "/collection/#";

        public static final Uri URI_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);
        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_SINGLE);
        protected static final Uri URI_PREVIEWS_FOR_MEDIA = Uri.parse("content://" + AUTHORITY + "/" + PATH_IMAGES_FOR_MEDIA);
        protected static final Uri URI_PREVIEWS_FOR_COLLECTION = Uri.parse("content://" + AUTHORITY + "/" + PATH_IMAGES_FOR_COLLECTION);

        public static Uri getSingleItemUri(long id) {
            return getSingleItemUri(URI_SINGLE, id);
        }

        /**
         * Uri.withAppendedPath adds the decimal id as one encoded trailing segment, for example
         * "7" for id 7.
         */
        public static Uri getPreviewsForCollection(final long id) {
            return Uri.withAppendedPath(URI_PREVIEWS_FOR_COLLECTION, String.valueOf(id));
        }

        /**
         * Same approach as getPreviewsForCollection, but on the base URI for previews of one media
         * row.
         */
        public static Uri getPreviewsForMediaUri(final long id) {
            return Uri.withAppendedPath(URI_PREVIEWS_FOR_MEDIA, String.valueOf(id));
        }

        /**
         * Identity mapping for the six preview columns. MEDIA_ID and the inherited columns have no
         * entry here.
         */
        public static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
        static {
            PROJECTION_MAP.put(CLOUD_ID, CLOUD_ID);
            PROJECTION_MAP.put(URL, URL);
            PROJECTION_MAP.put(HEIGHT, HEIGHT);
            PROJECTION_MAP.put(WIDTH, WIDTH);
            PROJECTION_MAP.put(FILENAME, FILENAME);
            PROJECTION_MAP.put(GUMI, GUMI);
        }
    }

    /**
     * Every column name starts with proxy_, including the media id, so none collides with media or
     * preview columns.
     */
    public static class ProxyVideoColumns  extends CloudColumns {
        private static final String MIME_NAME = "vnd.com.gopro.proxy_video";
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/" + MIME_NAME;
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_NAME;

        public static final String CLOUD_ID = "proxy_cloud_id";
        public static final String MEDIA_ID = "proxy_media_id";
        public static final String URL = "proxy_url";
        public static final String HEIGHT = "proxy_height";
        public static final String WIDTH = "proxy_width";
        public static final String FPS = "proxy_fps";
        public static final String FILENAME = "proxy_filename";
        public static final String GUMI = "proxy_gumi";

        protected static final String PATH_MULTIPLE = "proxy_videos";
        protected static final String PATH_SINGLE = PATH_MULTIPLE + "/#";
        /**
         * Same shape that getProxyVideosMediaUri fills with a number and parseMediaId
         * reads back at segment 1, e.g. media/42/proxy_videos.
         */
        protected static final String PATH_PROXIES_FOR_MEDIA = "media/#/" + PATH_MULTIPLE;

        public static final Uri URI_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);
        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_SINGLE);
        /**
         * Base URI for the proxies of one media row. getProxyVideosMediaUri produces a URI of the
         * same shape with a concrete id.
         */
        protected static final Uri URI_PROXIES_FOR_MEDIA = Uri.parse("content://" + AUTHORITY + "/" + PATH_PROXIES_FOR_MEDIA);

        public static Uri getSingleItemUri(long id) {
            return getSingleItemUri(URI_SINGLE, id);
        }

        public static Uri getProxyVideosMediaUri(final long mediaId) {
            // Joined and parsed rather than appended, so the numeric id lands at path segment 1,
            // where parseMediaId expects it.
            String uri = GPTextUtil.join(Arrays.asList(AUTHORITY, "media", String.valueOf(mediaId), PATH_MULTIPLE), "/");
            return Uri.parse("content://" + uri);
        }

        protected static long parseMediaId(final Uri uriProxiesForMedia) {
            return GPNumberUtil.tryParseLong(uriProxiesForMedia.getPathSegments().get(1), 0L);
        }

        /**
         * Identity mapping for the seven proxy columns, with no table qualification.
         */
        public static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
        static {
            PROJECTION_MAP.put(CLOUD_ID, CLOUD_ID);
            PROJECTION_MAP.put(URL, URL);
            PROJECTION_MAP.put(HEIGHT, HEIGHT);
            PROJECTION_MAP.put(WIDTH, WIDTH);
            PROJECTION_MAP.put(FPS, FPS);
            PROJECTION_MAP.put(FILENAME, FILENAME);
            PROJECTION_MAP.put(GUMI, GUMI);
        }
    }

    /**
     * Product rows store a name, a product id and a thumbnail URL, plus the inherited CloudColumns
     * names.
     */
    public static class ProductsColumns extends CloudColumns {
        private static final String MIME_NAME = "vnd.com.gopro.products";
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/" + MIME_NAME;
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_NAME;


        public static final String NAME = "name";
        public static final String PRODUCT_ID = "product_id";
        public static final String THUMBNAIL_URL = "thumbnail_url";

        /**
         * "products" for the list and "products/#" for a single row.
         */
        protected static final String PATH_MULTIPLE = "products";
        protected static final String PATH_SINGLE = PATH_MULTIPLE + "/#";

        public static final Uri URI_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);
        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_SINGLE);


        public static Uri getSingleItemUri(long id) {
            return getSingleItemUri(URI_SINGLE, id);
        }
    }


    /**
     * Vertical rows store an id and a description. DESCRIPTION has the same text as
     * MediaColumns.DESCRIPTION.
     */
    public static class VerticalsColumns extends CloudColumns {
        private static final String MIME_NAME = "vnd.com.gopro.verticals";
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/" + MIME_NAME;
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_NAME;

        public static final String VERTICALS_ID = "verticals_id";
        public static final String DESCRIPTION = "description";

        protected static final String PATH_MULTIPLE = "verticals";
        protected static final String PATH_SINGLE = PATH_MULTIPLE + "/#";

        public static final Uri URI_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);
        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_SINGLE);


        public static Uri getSingleItemUri(long id) {
            return getSingleItemUri(URI_SINGLE, id);
        }
    }

    /**
     * Upload rows store the media uri, a status, and the total and uploaded byte counts for a
     * user.
     */
    public static class UploadColumns extends CloudColumns {
        private static final String MIME_NAME = "vnd.com.gopro.uploads";
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/" + MIME_NAME;
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_NAME;

        public static final String MEDIA_URI = "uri";
        public static final String STATUS = "status";
        public static final String BYTES_TOTAL = "bytes_total";
        public static final String BYTES_UPLOADED = "bytes_uploaded";
        public static final String GOPRO_USER_ID = "gopro_user_id";

        protected static final String PATH_MULTIPLE = "uploads";
        /**
         * Evaluates to "progress/uploads", which is a separate URI shape from the plain uploads
         * list.
         */
        protected static final String PATH_PROGRESS = "progress/" + PATH_MULTIPLE;
        protected static final String PATH_SINGLE = PATH_MULTIPLE + "/#";

        public static final Uri URI_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);
        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_SINGLE);
        public static final Uri URI_PROGRESS = Uri.parse("content://" + AUTHORITY + "/" + PATH_PROGRESS);


        public static Uri getSingleItemUri(long id) {
            return getSingleItemUri(URI_SINGLE, id);
        }

        public static Uri getUploadsForUser(final String userId) {
            return URI_MULTIPLE.buildUpon().appendPath(userId).build();
        }
    }

    /**
     * Not a subclass of CloudColumns, so it has no inherited _ID or sync columns.
     */
    public static class HiLightTags {
        private static final String MIME_NAME = "vnd.com.gopro.hilight_tags";

        /**
         * The constant is named GOPRO_USER_ID, but its value is "gopro_user_uuid", the same column
         * name other classes expose as GOPRO_USER_UUID.
         */
        public static final String GOPRO_USER_ID = "gopro_user_uuid";
        public static final String TAG_TIME = "tag_time";
        public static final String CLOUD_ID = "hilight_cloud_id";
        public static final String MEDIA_CLOUD_ID = "cloud_media_id";

        protected static final String PATH_MULTIPLE = "hilights";
        /**
         * Evaluates to "xact/hilights/user". The user uuid is appended as the next segment.
         */
        protected static final String PATH_XACT_MULTIPLE = "xact/" + PATH_MULTIPLE + "/user";
        protected static final String PATH_SINGLE = PATH_MULTIPLE + "/#";

        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_SINGLE);
        public static final Uri URI_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);
        public static final Uri URI_XACT_MULTIPLE = Uri.parse("content://" + AUTHORITY + "/" + PATH_XACT_MULTIPLE);

        public static Uri getSingleItemUri(long id) {
            return CloudColumns.getSingleItemUri(URI_SINGLE, id);
        }

        public static Uri getTagsForUser(final String userUuid) {
            return URI_MULTIPLE.buildUpon().appendPath(userUuid).build();
        }

        /**
         * A null or empty uuid is refused before building. The tag's cloud id goes under the
         * generic cloud_id key, followed by cloud_flag and the sync boolean. For example,
         * tagCloudId 8 adds cloud_id=8.
         */
        public static Uri getXactMediaUri(String userUuid, long tagCloudId, EnumSet<SyncAdapter.CloudEndpointFlags> flags, boolean triggerSync) {
            if (TextUtils.isEmpty(userUuid)) {
                throw new IllegalArgumentException("goproUserId can't be null");
            }

            // The isEmpty check has already excluded null, so String.valueOf returns the uuid
            // string unchanged.
            return URI_XACT_MULTIPLE.buildUpon().appendPath(String.valueOf(userUuid))
                    .appendQueryParameter(QUERY_PARAM_CLOUD_ID, String.valueOf(tagCloudId))
                    .appendQueryParameter(QUERY_PARAM_CLOUD_FLAG, String.valueOf(SyncAdapter.CloudEndpointFlags.getFlagValue(flags)))
                    .appendQueryParameter(QUERY_PARAM_TRIGGER_SYNC_BOOLEAN, String.valueOf(triggerSync))
                    .build();
        }

    }




}
