/*
 * Reads and writes the local cache of cloud data (media, collections, collection entries,
 * highlight tags, verticals, products and the scheduled post and get queues) through the app's
 * ContentResolver. The read methods select rows by user and flags_state and return them as
 * XactData pairs, each holding a parsed payload and the local row id. A caller can use that id to
 * update or delete the same row once its cloud request is done. The write methods collect
 * ContentProviderOperation lists and apply each list as one batch, and the order of operations in
 * a list is chosen so that deletes run before inserts and parent rows before child rows. The only
 * shared state is the Context and its ContentResolver, and every cursor opened here is closed in a
 * finally block, except the one passed to the media parser.
 */
package com.torterex.smarty.domain.sync.cloud;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.adapter.mediaService.model.CloudHiLightTag;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.cloud.adapter.mediaService.model.GoProProduct;
import com.torterex.cloud.adapter.mediaService.model.Vertical;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.smarty.domain.cloud.CloudMediaSerializer;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.domain.sync.SyncAdapter.CloudEndpointFlags;
import com.torterex.smarty.domain.sync.cloud.xact.model.CollectionEntryData;
import com.torterex.smarty.provider.CloudColumns;
import com.torterex.smarty.provider.CloudColumns.CollectionColumns;
import com.torterex.smarty.provider.CloudColumns.CollectionEntryColumns;
import com.torterex.smarty.provider.CloudColumns.HiLightTags;
import com.torterex.smarty.provider.CloudColumns.MediaColumns;
import com.torterex.smarty.provider.CloudColumns.PreviewImageColumns;
import com.torterex.smarty.provider.CloudColumns.ProductsColumns;
import com.torterex.smarty.provider.CloudColumns.ProxyVideoColumns;
import com.torterex.smarty.provider.CloudColumns.ScheduledGet;
import com.torterex.smarty.provider.CloudColumns.ScheduledPost;
import com.torterex.smarty.provider.CloudColumns.VerticalsColumns;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CloudSyncHelper {
    public static final String TAG = CloudSyncHelper.class.getSimpleName();
    /**
     * Some methods fetch a fresh resolver from this context rather than using mContentResolver;
     * both point to the same content providers.
     */
    private final Context mContext;
    private final ContentResolver mContentResolver;

    public CloudSyncHelper(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Every returned XactData pairs the deserialized parameter map with the scheduled post's _id,
     * which is the value deleteScheduledPost expects. whereClause and selectionArgs narrow the
     * per-user queue, and either may be null.
     */
    public List<CloudSyncHelper.XactData<HashMap<String, String>>> getScheduledPosts(String goproUserId,
                                                                                     String whereClause, String[] selectionArgs) {

        List<CloudSyncHelper.XactData<HashMap<String, String>>> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = mContentResolver.query(
                    ScheduledPost.getScheduledPostsForUserUri(goproUserId, false),
                    null, whereClause, selectionArgs, null);

            // An empty queue returns the empty list, so callers never receive null.
            if (!c.moveToFirst()) {
                return result;
            }

            do{
                // endpoint_flag holds a packed number that getEndpoints unpacks into a set of
                // endpoints.
                EnumSet<CloudEndpointFlags> flag = CloudEndpointFlags.getEndpoints(c.getLong(c.getColumnIndex("endpoint_flag")));
                // Inside a do-while, continue jumps to the moveToNext check, so rows with no
                // recognised endpoint are skipped without ending the loop.
                if (flag.isEmpty()) {
                    continue;
                }

                byte[] paramsBlob = c.getBlob(c.getColumnIndex("params_blob"));
                // params is null when the blob column is null or cannot be deserialized, and such
                // rows are still added.
                HashMap<String, String> params = parseParamsBlob(paramsBlob);

                result.add(new CloudSyncHelper.XactData<>(params, c.getLong(c.getColumnIndex("_id"))));

            }while (c.moveToNext());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    public void deleteScheduledPost(long cacheId) {
        mContentResolver.delete(ScheduledPost.getSingleItemUri(cacheId), null, null);
    }

    /**
     * Builds one map entry per endpoint. If a row carries several flags, only the first one the
     * set's iterator returns becomes the key. When two rows share that key, the later row replaces
     * the earlier one, so at most one scheduled get per endpoint comes back.
     */
    public HashMap<CloudEndpointFlags, CloudSyncHelper.XactData<HashMap<String, String>>> getScheduledGets(String goproUserId) {
        HashMap<CloudEndpointFlags, CloudSyncHelper.XactData<HashMap<String, String>>> result = new HashMap<>();
        Cursor c = null;
        try {
            c = mContentResolver.query(
                    ScheduledGet.getScheduledGetsForUserUri(goproUserId),
                    null, null, null, null);

            if (!c.moveToFirst()) {
                return result;
            }

            do{
                EnumSet<CloudEndpointFlags> flag = CloudEndpointFlags.getEndpoints(c.getLong(c.getColumnIndex("endpoint_flag")));
                if (flag.isEmpty()) {
                    continue;
                }

                byte[] paramsBlob = c.getBlob(c.getColumnIndex("get_params"));
                HashMap<String, String> params = parseParamsBlob(paramsBlob);

                // HashMap.put overwrites, so for rows with ids 4 and 9 on the same endpoint, the
                // entry for row 9 stays if it is read second.
                result.put(flag.iterator().next(), new CloudSyncHelper.XactData<>(params, c.getLong(c.getColumnIndex("_id"))));

            }while (c.moveToNext());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }


    /**
     * Filters on the exact packed value of a single endpoint. Only the first matching row is read,
     * so the list holds zero or one element even when several rows match.
     */
    public List<CloudSyncHelper.XactData<HashMap<String, String>>> getScheduledGet(String goproUserId, CloudEndpointFlags flag) {
        List<CloudSyncHelper.XactData<HashMap<String, String>>> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = mContentResolver.query(
                    ScheduledGet.getScheduledGetsForUserUri(goproUserId),
                    null, "endpoint_flag=?", new String[]{String.valueOf(CloudEndpointFlags.getFlagValue(flag))}, null);

            if (!c.moveToFirst()) {
                return result;
            }

            byte[] paramsBlob = c.getBlob(c.getColumnIndex("get_params"));
            HashMap<String, String> params = parseParamsBlob(paramsBlob);
            result.add(new CloudSyncHelper.XactData<>(params, c.getLong(c.getColumnIndex("_id"))));

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Turns a Java-serialized blob back into a string map. The result is null when the blob is
     * null or when reading fails with an IOException or ClassNotFoundException; failures are
     * swallowed without a log entry.
     */
    private HashMap<String, String> parseParamsBlob(byte[] paramsBlob) {
        //extract HashMap from blob
        HashMap<String, String> params = null;
        if (paramsBlob != null) {
            ObjectInputStream paramsBytes = null;
            ByteArrayInputStream bais = new ByteArrayInputStream(paramsBlob);
            try {
                paramsBytes = new ObjectInputStream(bais);
                // The cast is unchecked. A blob that holds some other serialized type fails here
                // with a ClassCastException, and the catch clause does not cover that exception.
                params = (HashMap<String, String>) paramsBytes.readObject();

            } catch (IOException | ClassNotFoundException e) {
                GPStreamUtil.closeQuietly(bais);
            }
        }
        return params;
    }

    public void deleteScheduledGet(long cacheId) {
        mContentResolver.delete(ScheduledGet.getSingleItemUri(cacheId), null, null);
    }
    
    /**
     * An empty or null user id returns an empty list without querying. Otherwise the cursor is
     * handed to CloudMediaSerializer.parseCloudMedia, which builds the XactData objects, and the
     * identity transform keeps them unchanged.
     */
    public List<CloudSyncHelper.XactData<CloudMedia>> getMediaByRequest(String goproUserId, int flagsState) {
        List<CloudSyncHelper.XactData<CloudMedia>> result = new ArrayList<>();
        if (!TextUtils.isEmpty(goproUserId)) {
            result = CloudMediaSerializer.parseCloudMedia(
                    mContentResolver.query(
                            MediaColumns.getMediaForUserUriLegacy(goproUserId).buildUpon()
                                    .appendQueryParameter("schedule_get_override", String.valueOf(false))
                                    .build(),
                            null,
                            "flags_state=?",
                            new String[]{String.valueOf(flagsState)},
                            null

                    ),
                    new CloudUtil.IdentityTransform<CloudSyncHelper.XactData<CloudMedia>>());
        }
        return result;
    }


    /**
     * Looks up the media row by user and cloud id, not by local row id. Only the first matching
     * row's field list is used.
     */
    public String[] getXactFieldsForMediaByCloudId(String goproUserId, long mediaCloudId) {
        return getModifiedFieldsForMedia(mContentResolver.query(
                MediaColumns.URI_MULTIPLE,
                new String[]{"xacting_fields"},
                "gopro_user_uuid=? AND cloud_id=?",
                new String[]{goproUserId, String.valueOf(mediaCloudId)},
                null));
    }

    /**
     * Same lookup as getXactFieldsForMediaByCloudId, but addressed by the local cache row id.
     */
    public String[] getXactFieldsForMedia(long mediaCacheId) {
        return getModifiedFieldsForMedia(mContentResolver.query(
                MediaColumns.getSingleItemUri(mediaCacheId),
                new String[]{"xacting_fields"},
                null,
                null,
                null));
    }

    /**
     * xacting_fields is stored as a comma-separated list: "title,tags" becomes {"title","tags"}.
     * Both a missing row and a null or empty column give a zero-length array, so callers can loop
     * over the result without a null check. The method also closes the cursor it is given.
     */
    private String[] getModifiedFieldsForMedia(Cursor c) {
        try {
            if (!c.moveToFirst()) {
                return new String[0];
            }

            String fieldsCdl = c.getString(c.getColumnIndex("xacting_fields"));
            if (TextUtils.isEmpty(fieldsCdl)) {
                return new String[0];
            }
            // String.split drops trailing empty strings, so "title," yields a single element.
            return fieldsCdl.split(",");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Shortcut for collections whose flags_state equals STATE_POSTING.
     */
    public List<CloudSyncHelper.XactData<CloudMediaCollection>> getPostingCollections(String userId) {
        return getCollectionsByRequest(userId, CloudColumns.RequestState.STATE_POSTING);
    }

    /**
     * Shortcut for collections whose flags_state equals STATE_DELETING.
     */
    public List<CloudSyncHelper.XactData<CloudMediaCollection>> getDeletingCollections(String userId) {
        return getCollectionsByRequest(userId, CloudColumns.RequestState.STATE_DELETING);
    }

    /**
     * Each collection row is converted with CloudMediaSerializer.fromCollection and paired with
     * its _id, which updateCloudCollection and deleteCloudCollection accept. An empty user id
     * returns an empty list without querying.
     */
    public List<CloudSyncHelper.XactData<CloudMediaCollection>> getCollectionsByRequest(String userId, int flagsState) {
        List<CloudSyncHelper.XactData<CloudMediaCollection>> result = new ArrayList<>();
        if (!TextUtils.isEmpty(userId)) {
            Cursor c = null;
            try {
                c = mContentResolver.query(
                        CollectionColumns.URI_MULTIPLE,
                        null,
                        "gopro_user_uuid=? AND flags_state=?",
                        new String[]{userId, String.valueOf(flagsState)},
                        null
                );

                if (!c.moveToFirst()) {
                    return result;
                }

                do {
                    result.add(
                            new CloudSyncHelper.XactData<>(CloudMediaSerializer.fromCollection(c),
                                    c.getLong(c.getColumnIndex("_id")))
                    );
                } while (c.moveToNext());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the flags_state of the first collection matching the user and cloud id, or 0 when
     * there is no such row. The caller cannot tell a missing row from a stored state of 0.
     */
    public int getRequestStateOfCollection(String userId, long collectionCloudId){
        Cursor c = null;
        try {
            c = mContentResolver.query(
                    CollectionColumns.URI_MULTIPLE,
                    new String[]{"flags_state", "_id"},
                    "gopro_user_uuid=? AND cloud_id=?",
                    new String[]{userId, String.valueOf(collectionCloudId)},
                    null
            );

            if (!c.moveToFirst()) {
                return 0;
            }
            return c.getInt(c.getColumnIndex("flags_state"));

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads joined collection-entry rows by entry_flags_state, not by the collection's own
     * flags_state. Each result pairs the collection and media cloud ids with entry_id, so its
     * cache id addresses the entry row used by updateCollectionEntry and deleteCollectionEntry,
     * not the collection row.
     */
    public List<CloudSyncHelper.XactData<CollectionEntryData>> getCollectionEntries(String goproUserId, int flagsState) {
        List<CloudSyncHelper.XactData<CollectionEntryData>> result = new ArrayList<>();
        if (!TextUtils.isEmpty(goproUserId)) {
            Cursor c = null;
            try {
                c = mContentResolver.query(
                        CollectionColumns.getCollectionsForUserUri(goproUserId).buildUpon()
                                .appendQueryParameter("schedule_get_override", String.valueOf(false))
                                .build(),
                        null,
                        "entry_flags_state=?",
                        new String[]{String.valueOf(flagsState)}, null
                );
            if (!c.moveToFirst()) {
                return result;
            }

                do {
                    long collectionId = c.getLong(c.getColumnIndex("collection_cloud_id"));
                    result.add(
                            new CloudSyncHelper.XactData<>(
                                    new CollectionEntryData(
                                            collectionId,
                                            c.getLong(c.getColumnIndex("media_cloud_id"))
                                    ), c.getLong(c.getColumnIndex("entry_id"))
                            )
                    );
                } while (c.moveToNext());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the number of rows the provider reports as updated, normally 1 for an existing entry
     * and 0 when the id is gone.
     */
    public int updateCollectionEntry(long collectionEntryCacheId, int flagsState) {
        ContentValues values = new ContentValues();
        values.put("flags_state", flagsState);
        return mContentResolver.update(
                CollectionEntryColumns.getSingleItemUri(collectionEntryCacheId),
                values,
                null,
                null
        );
    }

    public int deleteCollectionEntry(long collectionEntryCacheId) {
        return mContentResolver.delete(CollectionEntryColumns.getSingleItemUri(collectionEntryCacheId), null, null);
    }

    /**
     * Applies the delete-then-insert batch from syncHiLightTags under SyncAdapter.AUTHORITY,
     * unlike the media batches, which use CloudColumns.AUTHORITY. The result is the number of
     * operations applied, deletes included, or 0 when the batch throws.
     */
    public int insertHiLightTags(final String goproUserId, Collection<CloudHiLightTag> hilights) {
        try {
            ContentProviderResult[] result = mContentResolver.applyBatch(
                    SyncAdapter.AUTHORITY,
                    syncHiLightTags(goproUserId, hilights));
            if (result != null) {
                return result.length;
            }
        } catch (RemoteException | OperationApplicationException e) {
            Log.w(TAG, "hilight tags batch failed", e);
        }
        return 0;
    }

    /**
     * Convenience overload that changes only flags_state; the other columns stay untouched.
     */
    public int updateHiLightTag(long cacheId, int flagsState) {
        ContentValues values = new ContentValues();
        values.put("flags_state", flagsState);
        return updateHiLightTag(cacheId, values);
    }

    public int updateHiLightTag(long cacheId, ContentValues values) {
        return mContentResolver.update(
                HiLightTags.getSingleItemUri(cacheId),
                values,
                null,
                null);
    }

    public int deleteHiLightTag(long cacheId) {
        return mContentResolver.delete(HiLightTags.getSingleItemUri(cacheId), null, null);
    }

    /**
     * The cursor goes to CloudMediaSerializer.parseHiLights, and the finally block closes it only
     * after parsing has finished.
     */
    public List<CloudSyncHelper.XactData<CloudHiLightTag>> getHiLightTags(String goproUserId, int flagsState) {
        Cursor c = null;
        try {
            c = mContentResolver.query(
                    HiLightTags.URI_MULTIPLE,
                    null,
                    "flags_state=? AND gopro_user_uuid=?",
                    new String[]{String.valueOf(flagsState), goproUserId},
                    null
            );
            return CloudMediaSerializer.parseHiLights(c, new CloudUtil.IdentityTransform<CloudSyncHelper.XactData<CloudHiLightTag>>());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Removes all of the user's tags, whatever their flags_state.
     */
    public int deleteHiLightTags(String userId) {
        return mContentResolver.delete(
                HiLightTags.URI_MULTIPLE,
                "gopro_user_uuid=?",
                new String[]{userId});
    }

    /**
     * For each distinct media cloud id in the input, adds one delete of that user's tags for that
     * media whose flags_state is STATE_NONE. Tags with a pending request state therefore survive
     * the refresh. Every insert is appended after all deletes, so the new rows cannot match a
     * delete in the same batch. For example, tags A and B on media 5 and tag C on media 7 give:
     * delete 5, delete 7, insert A, insert B, insert C.
     */
    private ArrayList<ContentProviderOperation> syncHiLightTags(String goproUserId, Collection<CloudHiLightTag> hilights) {
        ArrayList<ContentProviderOperation> deleteExisting = new ArrayList<>();
        ArrayList<ContentProviderOperation> insertFromCloud = new ArrayList<>();
        Set<Long> handledMedia = new HashSet<>();

        for(CloudHiLightTag hilight : hilights) {
            // handledMedia prevents a second delete for the same media when several tags refer to
            // it.
            if (!handledMedia.contains(hilight.getMediaCloudId())) {
                handledMedia.add(hilight.getMediaCloudId());
                String selection = "gopro_user_uuid=? AND "
                        + "cloud_media_id=? AND "
                        + "flags_state=?";
                deleteExisting.add(
                        ContentProviderOperation
                                .newDelete(HiLightTags.URI_MULTIPLE)
                                .withSelection(
                                        selection,
                                        new String[]{
                                                hilight.getGoProUserId(),
                                                String.valueOf(hilight.getMediaCloudId()),
                                                String.valueOf(CloudColumns.RequestState.STATE_NONE)
                                        })
                                .build());
            }
            insertFromCloud.add(
                    ContentProviderOperation
                            .newInsert(HiLightTags.URI_MULTIPLE)
                            .withValues(CloudMediaSerializer.toContentValues(hilight))
                            .build()
            );
        }
        // Deletes go first in the combined list; reversing the order would delete the rows
        // inserted by this batch.
        deleteExisting.addAll(insertFromCloud);
        return deleteExisting;
    }


    /**
     * Media without preview images is skipped. Playable types must also pass isValid, while
     * non-playable types need only the previews. Returns the number of applied operations (one
     * media row plus its preview and proxy rows per item), or -1 if the batch fails. An
     * all-or-nothing failure leaves no partial insert to count.
     */
    public int insertCloudMedia(Collection<CloudMedia> mediaItems) {

        ArrayList<ContentProviderOperation> insertMedia = new ArrayList<>();
        for (CloudMedia media : mediaItems) {
            if (media.getPreviewImages().size() != 0) {
                if(!media.getType().isPlayable() || media.isValid()){
                    insertMedia.addAll(buildMediaInsert(media));
                }
            }
        }

        int result = -1;
        try {
            result = mContext.getContentResolver().applyBatch(CloudColumns.AUTHORITY, insertMedia).length;
        } catch (Exception e) {
            Log.w(TAG, "cloud media bulk insert Failed", e);
        }

        return result;
    }

    /**
     * The media row comes first, then one row per preview image and one per proxy video. Both
     * child row types are keyed by the media's cloud id.
     */
    private ArrayList<ContentProviderOperation> buildMediaInsert(CloudMedia media){
        ArrayList<ContentProviderOperation> insertMedia = new ArrayList<>();
        insertMedia.add(ContentProviderOperation
                .newInsert(MediaColumns.URI_MULTIPLE)
                .withValues(CloudMediaSerializer.toContentValues(media))
                .build());

        for (CloudMedia.PreviewImage image : media.getPreviewImages()) {
            insertMedia.add(ContentProviderOperation
                    .newInsert(PreviewImageColumns.URI_MULTIPLE)
                    .withValues(CloudMediaSerializer.toContentValues(image, media.getCloudId()))
                    .build());
        }
        for (CloudMedia.ProxyVideo image : media.getProxyVideos()) {
            insertMedia.add(ContentProviderOperation
                    .newInsert(ProxyVideoColumns.URI_MULTIPLE)
                    .withValue("proxy_media_id", media.getCloudId())
                    .withValues(CloudMediaSerializer.toContentValues(image))
                    .build());
        }
        return insertMedia;
    }

    /**
     * Same batch shape as insertCloudMedia, but every cloud id is rewritten using testingIdOffset.
     * Unlike the first overload, this one has no playable or isValid check; only the preview-image
     * filter applies.
     */
    public int insertCloudMedia(Collection<CloudMedia> mediaItems, int testingIdOffset) {

        ArrayList<ContentProviderOperation> insertMedia = new ArrayList<>();
        for (CloudMedia media : mediaItems) {
            if (media.getPreviewImages().size() != 0) {

                ContentValues values = CloudMediaSerializer.toContentValues(media);
                // cloud_id is divided, not offset. For example, 1000 with testingIdOffset 10 is
                // stored as 100, and an offset of 0 throws ArithmeticException. The preview image
                // and proxy rows below are keyed by the same divided id.
                long testingCloudId = values.getAsLong("cloud_id")/testingIdOffset;
                values.put("cloud_id", testingCloudId);
                insertMedia.add(ContentProviderOperation
                        .newInsert(MediaColumns.URI_MULTIPLE)
                        .withValues(values)
                        .build());

                for (CloudMedia.PreviewImage image : media.getPreviewImages()) {
                    insertMedia.add(ContentProviderOperation
                            .newInsert(PreviewImageColumns.URI_MULTIPLE)
                            .withValues(CloudMediaSerializer.toContentValues(image, testingCloudId))
                            .build());
                }
                for (CloudMedia.ProxyVideo image : media.getProxyVideos()) {
                    insertMedia.add(ContentProviderOperation
                            .newInsert(ProxyVideoColumns.URI_MULTIPLE)
                            .withValue("proxy_media_id", testingCloudId)
                            .withValues(CloudMediaSerializer.toContentValues(image))
                            .build());
                }
            }
        }

        int result = -1;
        try {
            result = mContext.getContentResolver().applyBatch(CloudColumns.AUTHORITY, insertMedia).length;
        } catch (Exception e) {
            Log.w(TAG, "cloud media bulk insert Failed", e);
        }

        return result;
    }

    /**
     * Inserts each media item that has preview images together with an entry row linking it to
     * collectionId. The entry comes after the media's own rows in the batch. There is no playable
     * or isValid check here. Returns the count of applied operations, or -1 on failure.
     */
    public int insertCloudMediaInCollection(Collection<CloudMedia> mediaItems, long collectionId) {

        ArrayList<ContentProviderOperation> insertMedia = new ArrayList<>();

        for (CloudMedia media : mediaItems) {
            if (media.getPreviewImages().size() != 0) {
                insertMedia.addAll(buildMediaInsert(media));
                insertMedia.add(ContentProviderOperation
                        .newInsert(CollectionEntryColumns.URI_MULTIPLE)
                        .withValue("collection_cloud_id", collectionId)
                        .withValue("media_cloud_id", media.getCloudId())
                        .build());
            }
        }

        int result = -1;
        try {
            result = mContext.getContentResolver().applyBatch(CloudColumns.AUTHORITY, insertMedia).length;
        } catch (Exception e) {
            Log.w(TAG, "cloud media bulk insert Failed", e);
        }

        return result;
    }

    /**
     * Builds one batch holding each collection row followed by its entry rows. Separately, it
     * collects one stub media row per distinct media cloud id across all collections. For example,
     * collections X with media 1 and 2 and Y with media 2 and 3 give stubs 1, 2 and 3, and a batch
     * of X, X-1, X-2, Y, Y-2, Y-3. The result is the batch length, 6 in that case, or -1 on
     * failure.
     */
    public int insertCloudCollections(Collection<CloudMediaCollection> data) {
        ArrayList<ContentProviderOperation> insertCollection = new ArrayList<>();
        // unique is shared across all collections, so media that appear in several collections get
        // a single stub.
        Set<Long> unique = new HashSet<>();
        ArrayList<ContentValues> fkSafety = new ArrayList<>();
        for (CloudMediaCollection collection : data) {
            insertCollection.add(ContentProviderOperation
                    .newInsert(CollectionColumns.URI_MULTIPLE)
                    .withValues(CloudMediaSerializer.toContentValues(collection))
                    .build());

            for (Long mediaCloudId : collection.getMediaCloudIds()) {
                insertCollection.add(ContentProviderOperation
                        .newInsert(CollectionEntryColumns.URI_MULTIPLE)
                        .withValue("collection_cloud_id", collection.getCloudId())
                        .withValue("media_cloud_id", mediaCloudId)
                        .build());

                if (!unique.contains(mediaCloudId)) {
                    ContentValues values = new ContentValues();
                    values.put("cloud_id", mediaCloudId);
                    // The stub carries only the cloud id and the owning user.
                    values.put("gopro_user_uuid", collection.getGoProUserId());
                    fkSafety.add(values);

                    unique.add(mediaCloudId);
                }
            }
        }

        // make sure every referenced media row exists before the collection entries are inserted
        mContentResolver.bulkInsert(MediaColumns.URI_MULTIPLE
                        .buildUpon()
                        .appendQueryParameter("ignore_conflict", String.valueOf(true))
                        .build(),
                fkSafety.toArray(new ContentValues[0]));

        // Only applyBatch is inside the try; an exception from the earlier bulkInsert is not
        // caught here and reaches the caller.
        int result = -1;
        try {
            result = mContext.getContentResolver().applyBatch(CloudColumns.AUTHORITY, insertCollection).length;
        } catch (Exception e) {
            Log.w(TAG, "cloud collection bulk insert Failed", e);
        }

        return result;
    }

    /**
     * One insert per vertical in a single batch. Returns the number of applied operations, or -1
     * when the batch throws.
     */
    public int insertVerticals(final Collection<Vertical> data){
        ArrayList<ContentProviderOperation> insertVerticals = new ArrayList<>();
        for (Vertical vertical : data) {
            insertVerticals.add(ContentProviderOperation
                    .newInsert(VerticalsColumns.URI_MULTIPLE)
                    .withValue("verticals_id", vertical.getVerticalsId())
                    .withValue("description", vertical.getDescription())
                    .build());
        }

        int result = -1;
        try {
            result = mContentResolver.applyBatch(CloudColumns.AUTHORITY, insertVerticals).length;
        } catch (Exception e) {
            Log.w(TAG, "verticals bulk insert failed", e);
        }

        return result;
    }

    /**
     * One insert per product with its id, name and thumbnail URL in a single batch. Returns the
     * applied count, or -1 on failure.
     */
    public int insertProducts(Collection<GoProProduct> data) {
        ArrayList<ContentProviderOperation> insertProducts = new ArrayList<>();
        for (GoProProduct product : data) {
            insertProducts.add(ContentProviderOperation
                    .newInsert(ProductsColumns.URI_MULTIPLE)
                    .withValue("product_id", product.getProductId())
                    .withValue("name", product.getName())
                    .withValue("thumbnail_url", product.getThumbnailUrl())
                    .build());
        }

        int result = -1;
        try {
            result = mContentResolver.applyBatch(CloudColumns.AUTHORITY, insertProducts).length;
        } catch (Exception e) {
            Log.w(TAG, "products bulk insert failed", e);
        }

        return result;
    }

    public int updateCloudCollection(long cacheId, ContentValues values) {
        return mContentResolver.update(
                CollectionColumns.getSingleItemUri(cacheId),
                values, null, null);
    }

    /**
     * Overload that changes only the media row's flags_state.
     */
    public int updateCloudMedia(long mediaCacheId, int flagsState) {
        ContentValues values = new ContentValues();
        values.put("flags_state", flagsState);
        return updateCloudMedia(mediaCacheId, values);
    }

    public int updateCloudMedia(long mediaCacheId, ContentValues values) {
        return mContext.getContentResolver()
                .update(
                        MediaColumns.getSingleItemUri(mediaCacheId),
                        values, null, null);
    }


    /**
     * Builds one placeholder per allowed user id. For ["a","b"] the clause is "gopro_user_uuid NOT
     * IN(?,?)". A null or empty list is replaced by a single empty-string argument, so the IN list
     * always has at least one placeholder. Media rows are deleted before collection rows, and each
     * delete is a separate call, not one batch.
     */
    public void clearCacheForUsersNotInList(Collection<String> userIdWhiteList) {
        String[] whereArgs = (userIdWhiteList == null || userIdWhiteList.isEmpty())
                ? new String[]{""}
                : userIdWhiteList.toArray(new String[0]);
        String whereClause = " NOT IN(" + TextUtils.join(",", Collections.nCopies(whereArgs.length, "?")) + ")";
        mContentResolver.delete(
                MediaColumns.URI_MULTIPLE,
                "gopro_user_uuid" + whereClause,
                whereArgs);

        mContentResolver.delete(
                CollectionColumns.URI_MULTIPLE,
                "gopro_user_uuid" + whereClause,
                whereArgs);
    }

    /**
     * Passing null selection and arguments deletes all media under the user's media URI.
     */
    public int deleteCloudMedia(String goproUserId) {
        return deleteCloudMedia(goproUserId, null, null);
    }

    public int deleteCloudMedia(String goproUserId, String selection, String[] selectionArgs) {
        return mContext.getContentResolver()
                .delete(
                        MediaColumns.getMediaForUserUriLegacy(goproUserId), selection, selectionArgs);
    }

    /**
     * Deletes through the collection-scoped media URI, so the provider limits the rows by both
     * user and collection before applying the extra selection.
     */
    public int deleteCloudMediaByCollection(String goproUserId, long collectionId, String selection, String[] selectionArgs) {
        return mContext.getContentResolver()
                .delete(MediaColumns.getMediaInCollectionLegacy(goproUserId, collectionId),
                        selection, selectionArgs);
    }

    public int deleteCloudMedia(long mediaCacheId) {
        return mContext.getContentResolver().delete(
                MediaColumns.getSingleItemUri(mediaCacheId),
                null, null);
    }

    /**
     * Null selection and arguments delete all of the user's collections.
     */
    public int deleteCloudCollections(String goproUserId) {
        return deleteCloudCollections(goproUserId, null, null);
    }

    /**
     * Adds the schedule_get_override=false query parameter, as the media and collection-entry
     * reads do.
     */
    public int deleteCloudCollections(String goproUserId, String whereClause, String[] whereArgs) {
        return mContext.getContentResolver()
                .delete(CollectionColumns.getCollectionsForUserUri(goproUserId).buildUpon()
                                .appendQueryParameter("schedule_get_override", String.valueOf(false))
                                .build(),
                        whereClause, whereArgs);
    }

    public int deleteCloudCollection(long cacheId) {
        return mContext.getContentResolver().delete(
                CollectionColumns.getSingleItemUri(cacheId),
                null, null);
    }

    /**
     * Returns an operation instead of executing it, so callers can put it into their own batch. It
     * targets rows whose flags_state is STATE_NONE and whose updated time is earlier than time.
     * The caller's selection is appended in parentheses. For example, selection "type=?" with args
     * ["x"] and time 500 gives "flags_state=? AND updated<? AND (type=?)" with args [STATE_NONE,
     * "500", "x"].
     */
    public ContentProviderOperation deleteNotUpdatedRecords(Uri uri, long time, String selection, String[] selectionArgs) {
        String baseSelection = "flags_state=? AND updated<?";
        if (!TextUtils.isEmpty(selection)) {
            // The parentheses keep an OR inside the caller's selection from widening the delete
            // past the state and time checks.
            baseSelection += " AND (" + selection + ")";
        }
        int selectionArgsLength = ((selectionArgs == null) ? 0 : selectionArgs.length);
        String[] baseArgs = new String[2 + selectionArgsLength];
        baseArgs[0] = String.valueOf(CloudColumns.RequestState.STATE_NONE);
        baseArgs[1] = Long.toString(time);

        // The two fixed arguments fill slots 0 and 1, so the caller's arguments start at index 2,
        // matching their position after the fixed placeholders.
        for (int i = 0; i < selectionArgsLength; i++) {
            baseArgs[i + 2] = selectionArgs[i];
        }

        return ContentProviderOperation.newDelete(uri)
                .withSelection(baseSelection, baseArgs)
                .build();
    }

    /**
     * Pairs a payload read from the cache with the local row id it came from. After the cloud
     * call, the caller passes getCacheId to the matching update or delete method.
     */
    public static class XactData<T> {
        private final T mData;
        private final long mCacheId;

        public XactData(T data, long cacheId) {
            mData = data;
            mCacheId = cacheId;
        }

        public T getData() {
            return mData;
        }

        public long getCacheId() {
            return mCacheId;
        }
    }
}
