/*
 * Stores and reads a user's cloud media, collections, hilight tags, verticals, products and upload
 * queue through the app's content provider, turning cursors into model objects and taking
 * ContentValues for writes. Media and collection changes are written locally with a flags_state
 * request state and an "Xact" URI that carries SyncAdapter endpoint flags, so the sync layer can
 * send them to the server later. Reads build provider URIs whose query parameters
 * (schedule_get_override, trigger_sync_boolean, limit, refresh_all_media) steer fetching and
 * syncing, then parse rows through CloudMediaSerializer or the shared parseCursor helper. Every
 * method shares the resolver, context and sync choice fixed at construction, and most writes
 * notify a URI_MULTIPLE observer URI only after rows actually changed.
 */
package com.torterex.smarty.domain.cloud;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.adapter.mediaService.model.CloudHiLightTag;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.cloud.adapter.mediaService.model.GoProProduct;
import com.torterex.cloud.adapter.mediaService.model.Vertical;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.Log;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.provider.CloudColumns;
import com.torterex.smarty.provider.CloudContent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import junit.framework.Assert;

/**
 * Reads and writes cloud media, collections, hilight tags and uploads of a GoPro user through the
 * content provider. Accepts content values, returns POJOs.
 */
public class CloudMediaGateway
{
    /**
     * Log tag, used when the collection entry batch in createCollection fails.
     */
    public static final String TAG = CloudMediaGateway.class.getSimpleName();

    /**
     * Column list passed as the projection by getCloudMedia and getRandomCloudMedia;
     * getCloudMediaInCollection passes null instead and so receives the provider's default
     * columns.
     */
    public static final String[] PROJECTION_CLOUD_MEDIA = new String[] {
            "_id", 
            "cloud_id", 
            "gopro_user_uuid",
            "media_type", 
            "title",
            "description", 
            "location_name", 
            "filename",
            "latitude", 
            "longitude", 
            "gear",
            "activity", 
            "hilight_count", 
            "is_favorited", 
            "is_public",
            "duration", 
            "deleted_date", 
            "capture_date", 
            "source_gumi", 
            "parent_cloud_id",
            "share_url", 
            "publish_state", 
            "preview_cloud_id",
            "url", 
            "height", 
            "width",
            "preview_filename", 
            "preview_gumi",
            "proxy_cloud_id",
            "proxy_height",
            "proxy_width",
            "proxy_url",
            "proxy_filename",
            "proxy_fps",
            "proxy_gumi",
            };


    /**
     * Fetched once in the constructor; several read methods call mContext.getContentResolver()
     * again instead of using this field.
     */
    private final ContentResolver mContentResolver;

    /**
     * Passed into the Xact URIs of writes and checked before the explicit requestSync calls for
     * collection entries; read methods ignore it and take their own sync flags.
     */
    private final boolean mTriggerSync;

    /**
     * Defaults to triggering a sync after every write.
     */
    public CloudMediaGateway(Context context)
    {
        this(context, true);
    }

    /**
     * Passing false lets callers write locally without asking for a sync, for example when
     * batching many changes.
     */
    public CloudMediaGateway(Context context, boolean triggerSync)
    {
        this.mContext = context;
        mTriggerSync = triggerSync;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Kept so collection methods can build an AccountManagerHelper for CloudContent.requestSync.
     */
    private final Context mContext;

    /**
     * Setting deleted_date back to 0 makes the media match the "deleted_date=0" filter used by
     * getCloudMedia(String) and getRandomCloudMedia again; the change goes out as a PutMedia
     * request through updateMedia.
     */
    public boolean undeleteMedia(String goproUserId, long mediaCloudId)
    {
        ContentValues values = new ContentValues();
        values.put("deleted_date", 0);
        return updateMedia(goproUserId, mediaCloudId, values);
    }

    public boolean updateMedia(String goproUserId, long mediaCloudId, ContentValues content)
    {
        // URI addresses one media row of the user and carries the PutMedia endpoint flag plus
        // mTriggerSync, so the provider knows which server call this local change needs.
        Uri uri = CloudColumns.MediaColumns
                .getXactSingleMediaUri(goproUserId, mediaCloudId, EnumSet.of(SyncAdapter.CloudEndpointFlags.PutMedia),
                        mTriggerSync);

        // Writes into the caller's ContentValues, so an object reused after this call still holds
        // flags_state STATE_PUTTING.
        content.put("flags_state", CloudColumns.RequestState.STATE_PUTTING);
        int updated = mContentResolver.update(uri, content, null, null);
        // A count of 0 means no row matched the user and cloud id; the method then returns false
        // and sends no notification.
        boolean updatedSuccessfully = updated > 0;
        if (updatedSuccessfully)
        {
            mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
        }

        return updatedSuccessfully;
    }

    /**
     * Does not remove the row: it marks it STATE_DELETING with the DeleteMedia endpoint flag,
     * leaving the delete to the sync layer.
     */
    public boolean deleteMedia(String goproUserId, long mediaCloudId)
    {
        ContentValues values = new ContentValues();
        values.put("flags_state", CloudColumns.RequestState.STATE_DELETING);

        Uri uri = CloudColumns.MediaColumns
                .getXactSingleMediaUri(goproUserId, mediaCloudId, EnumSet.of(SyncAdapter.CloudEndpointFlags.DeleteMedia),
                        mTriggerSync);
        int updated = mContentResolver.update(uri, values, null, null);
        boolean updatedSuccessfully = updated > 0;
        if (updatedSuccessfully)
        {
            mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
        }

        return updatedSuccessfully;
    }

    /**
     * Inserts an empty row; the media id travels only as the media_cloud_id query parameter, and
     * the insert's returned URI is not used.
     */
    public void postMediaToProfile(String currentGoProUserAccountUUID, long mediaCloudId)
    {
        Uri uri = CloudColumns.ScheduledPost.getScheduledPostsForUserUri(currentGoProUserAccountUUID,
                mTriggerSync);
        uri = uri.buildUpon()
                .appendQueryParameter("media_cloud_id", String.valueOf(mediaCloudId))
                .build();
        ContentValues values = new ContentValues();
        mContentResolver.insert(uri, values);
    }

    public void addMediaToCollection(String currentGoProUserAccountUUID, long collectionCloudId,
            long mediaCloudId)
    {
        addMediaToCollection(currentGoProUserAccountUUID, collectionCloudId, new long[] { mediaCloudId });
    }

    /**
     * Builds one row per media id and writes them with a single bulkInsert; for ids {5, 9} and
     * collection 3 the rows are (3, 5) and (3, 9).
     */
    public void addMediaToCollection(String currentGoProUserAccountUUID, long collectionCloudId,
            long[] mediaCloudIds)
    {
        ContentValues[] valuesArr = new ContentValues[mediaCloudIds.length];
        int i = 0;
        for (long cloudId : mediaCloudIds)
        {
            ContentValues values = new ContentValues();
            values.put("collection_cloud_id", collectionCloudId);
            values.put("media_cloud_id", cloudId);
            valuesArr[i++] = values;
        }
        // The URI asks for no sync itself (false); a single requestSync follows the whole insert
        // instead of one per row.
        Uri uri = CloudColumns.CollectionEntryColumns.getXactInsertEntriesForUserUri(
                currentGoProUserAccountUUID, EnumSet.of(SyncAdapter.CloudEndpointFlags.PostMediaCollectionEntry), false);
        int inserted = mContentResolver.bulkInsert(uri, valuesArr);
        // When the provider reports no inserted rows, as with an empty id array, neither a sync
        // nor a notification happens.
        if (inserted > 0)
        {
            if (mTriggerSync)
            {
                CloudContent.requestSync(new AccountManagerHelper(mContext),
                        currentGoProUserAccountUUID, null);
            }
            mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE, null);
        }

    }

    public void removeMediaFromCollection(String currentGoProUserAccountUUID, long collectionCloudId,
            long mediaCloudId)
    {
        removeMediaFromCollection(currentGoProUserAccountUUID, collectionCloudId, new long[] { mediaCloudId });
    }

    /**
     * Marks each entry STATE_DELETING rather than deleting it, so the sync layer can send
     * DeleteMediaCollectionEntry requests; all updates run as one applyBatch.
     */
    public void removeMediaFromCollection(String currentGoProUserAccountUUID, long collectionCloudId,
            long[] mediaCloudIds)
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (long mediaCloudId : mediaCloudIds)
        {
            // We have to make a record in our DB, and ask the server for a resync.

            Uri uri = CloudColumns.CollectionEntryColumns.getXactUpdateEntriesForUserUri(
                    currentGoProUserAccountUUID, mediaCloudId, collectionCloudId,
                    EnumSet.of(SyncAdapter.CloudEndpointFlags.DeleteMediaCollectionEntry), false);
            // Each update targets the entry for this media id in this collection of the user.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValue("flags_state", CloudColumns.RequestState.STATE_DELETING);

            ops.add(builder.build());
        }
        // Starts empty so the length check below still works when applyBatch throws and results is
        // never reassigned.
        ContentProviderResult[] results = {};
        try
        {
            // If applyBatch throws RemoteException or OperationApplicationException, the sync
            // request is skipped and results stays empty.
            results = mContentResolver.applyBatch(CloudColumns.AUTHORITY, ops);

            if (mTriggerSync)
            {
                CloudContent.requestSync(new AccountManagerHelper(mContext),
                        currentGoProUserAccountUUID, null);
            }
        } catch (RemoteException e)
        {
        } catch (OperationApplicationException e)
        {
        }
        // applyBatch returns one result per operation, so for ids {3, 4} the length is 2 even when
        // an update matched no row; both list URIs are then notified, since media and collection
        // views show entries.
        if (results.length > 0)
        {
            mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE, null);
            mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
        }

    }

    /**
     * Creates the collection in two steps: insert the collection row, read it back to learn its
     * cloud id, then insert one entry per media id in a single batch using that id.
     */
    public CloudMediaCollection createCollection(String gpUserid, CloudMediaCollection collection)
    {
        ContentValues values = CloudMediaSerializer.toContentValues(collection);
        // This insert URI carries no endpoint flags or sync argument.
        Uri collectionUri = CloudColumns.CollectionColumns.getXactCollectionsForUserUri(gpUserid);
        Uri createdCollecitonUri = mContentResolver.insert(collectionUri, values);
        // Reading back the inserted row gives the stored collection, whose cloud id links the
        // entries built below.
        CloudMediaCollection createdCollection = getCollection(createdCollecitonUri);

        ArrayList<ContentProviderOperation> insertCollection = new ArrayList<ContentProviderOperation>();
        // A collection with no media ids yields an empty batch, so only the collection row is
        // written.
        for (Long cloudId : collection.getMediaCloudIds())
        {
            Uri uri = CloudColumns.CollectionEntryColumns.getXactInsertEntriesForUserUri(gpUserid,
                    EnumSet.of(SyncAdapter.CloudEndpointFlags.PostMediaCollectionEntry), false);
            ContentProviderOperation operation = ContentProviderOperation.newInsert(uri)
                    .withValue("collection_cloud_id", createdCollection.getCloudId())
                    .withValue("media_cloud_id", cloudId).build();
            insertCollection.add(operation);
        }
        try
        {
            mContext.getContentResolver().applyBatch(CloudColumns.AUTHORITY, insertCollection);
            if (mTriggerSync)
            {
                CloudContent.requestSync(new AccountManagerHelper(mContext), gpUserid, null);
            }
        } catch (Exception e)
        {
            // Any batch failure makes the method return null, although the collection row inserted
            // above stays in the provider.
            Log.w(TAG, "cloud collection bulk insert Failed", e);
            createdCollection = null;
        }


        return createdCollection;
    }

    /**
     * Looks up a collection by its local row id rather than its cloud id.
     */
    public CloudMediaCollection getCollection(int id)
    {
        Uri singleItemUri = CloudColumns.CollectionColumns.getSingleItemUri(id);
        return getCollection(singleItemUri);
    }

    /**
     * Reads one collection; an empty cursor gives null.
     */
    public CloudMediaCollection getCollection(Uri singleCollectionUri)
    {
        Cursor c = null;

        try
        {
            c = mContentResolver.query(singleCollectionUri, null, null, null, null);
            if (!c.moveToFirst())
            {
                return null;
            }

            // Sends a list change notification on this read path, so observers of the collection
            // list are told to reload whenever a single collection is found.
            mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE, null);
            return CloudMediaSerializer.fromCollection(c);
        } finally
        {
            // Closing in finally releases the cursor on every return path, including the early
            // null return.
            if (c != null)
                c.close();
        }
    }

    /**
     * Renames a collection locally and queues a PutMediaCollection request; false when no row
     * matched.
     */
    public boolean updateCollection(String currentGoProUserAccountUUID, long cloudId, String name)
    {
        ContentValues values = new ContentValues();
        values.put("title", name);
        values.put("flags_state", CloudColumns.RequestState.STATE_PUTTING);
        Uri uri = CloudColumns.CollectionColumns.getXactSingleItemUri(currentGoProUserAccountUUID, cloudId,
                EnumSet.of(SyncAdapter.CloudEndpointFlags.PutMediaCollection), mTriggerSync);
        int updated = mContentResolver.update(uri, values, null, null);
        boolean updatedSuccessfully = updated > 0;
        if (updatedSuccessfully)
        {
            mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE, null);
        }
        return updatedSuccessfully;
    }

    /**
     * Marks the collection STATE_DELETING with the DeleteMediaCollection flag; getCollections then
     * hides it through its collection_flags_state filter.
     */
    public boolean deleteCollection(String gpUserId, long collectionCloudId)
    {
        ContentValues values = new ContentValues();
        values.put("flags_state", CloudColumns.RequestState.STATE_DELETING);
        Uri collectionUri = CloudColumns.CollectionColumns.getXactSingleItemUri(gpUserId,
                collectionCloudId, EnumSet.of(SyncAdapter.CloudEndpointFlags.DeleteMediaCollection), mTriggerSync);
        int updated = mContentResolver.update(collectionUri, values, null, null);

        // Debug builds require exactly one updated row and fail with an assertion on zero or
        // several; release builds only check for more than zero.
        if (SmartyApp.getInstance().isDebugBuild())
        {
            Assert.assertEquals(1, updated);
        }

        boolean updatedSuccessfully = updated > 0;
        if (updatedSuccessfully)
        {
            mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE, null);
        }

        return updatedSuccessfully;
    }

    /**
     * True when at least one collection row has this cloud id; no flags_state filter is applied,
     * so a collection marked STATE_DELETING still counts.
     */
    public boolean doesCollectionExist(String currentGoProUserAccountUUID,
            long collectionCloudId)
    {
        Cursor c = null;
        try
        {

            // The id is a long, so concatenating it into the selection needs no quoting.
            c = mContentResolver.query(CloudColumns.CollectionColumns.URI_MULTIPLE, new String[] {"cloud_id"}, "cloud_id=" + collectionCloudId, null, null);
            return c.moveToFirst();
        } finally
        {
            if (c != null)
                c.close();
        }
    }

    /**
     * Reads from local data without asking the provider to schedule a GET or sync.
     */
    public List<CloudMediaCollection> getCollections(String currentUserUUID)
    {
        return getCollections(currentUserUUID, false);
    }

    /**
     * Gets all the collections for a given user. Sorted by date created (most recent first).
     */
    public List<CloudMediaCollection> getCollections(String currentUserUUID,
            boolean triggerGetOverride)
    {
        List<CloudMediaCollection> collections = new ArrayList<CloudMediaCollection>();

        // The one flag drives both schedule_get_override and trigger_sync_boolean, so a refresh
        // asks for both at once.
        Uri uri = CloudColumns.CollectionColumns.getCollectionsForUserUri(currentUserUUID);
        uri = uri.buildUpon()
                .appendQueryParameter("schedule_get_override", String.valueOf(triggerGetOverride))
                .appendQueryParameter("trigger_sync_boolean", String.valueOf(triggerGetOverride))
                .build();
        String order = "collection_created DESC";
        // Collections marked STATE_DELETING are left out, so a pending delete disappears from the
        // list immediately.
        String selection = "collection_flags_state!=?";
        String[] selectionArgs = { String.valueOf(CloudColumns.RequestState.STATE_DELETING) };
        Cursor c = null;
        try
        {
            c = mContext.getContentResolver().query(uri, null, selection, selectionArgs,
                    order);
            // No rows gives an empty list, never null.
            if (!c.moveToFirst())
            {
                return collections;
            }

            // Rows are collection/entry joins; rows with the same cloud id belong to one collection.
            CloudMediaCollection currentCollection = null;
            // Example rows (cloud 7, media 11), (7, 12), (9, 0) yield collection 7 holding 11 and
            // 12, and collection 9 holding nothing; list order follows first appearance, which is
            // collection_created DESC.
            do
            {
                long cloudId = c.getLong(c
                        .getColumnIndex("cloud_id"));

                // A cloud id not seen yet starts a new collection. The collection's own fields are read
                // from its first row only.
                currentCollection = findCollection(collections, cloudId);
                if (currentCollection == null)
                {
                    currentCollection = CloudMediaSerializer.fromCollection(c);
                    collections.add(currentCollection);
                }
                long currentMediaCloudId = c
                        .getLong(c.getColumnIndex("media_cloud_id"));
                int collectionEntryFlagsState = c.getInt(c
                        .getColumnIndex("entry_flags_state"));

                // Skips a media id of 0 or less and entries marked STATE_DELETING, so media
                // removed by removeMediaFromCollection vanish before the server confirms.
                if (currentMediaCloudId > 0
                        && collectionEntryFlagsState != CloudColumns.RequestState.STATE_DELETING)
                {
                    currentCollection.addMediaId(currentMediaCloudId);
                }
            } while (c.moveToNext());
        } finally
        {
            if (c != null)
                c.close();
        }

        return collections;
    }

    /**
     * Linear search by cloud id; null when no collection matches, which tells getCollections to
     * start a new one.
     */
    private static CloudMediaCollection findCollection(List<CloudMediaCollection> collections, long cloudId)
    {
        for (CloudMediaCollection collection : collections)
        {
            if (collection.getCloudId() == cloudId)
            {
                return collection;
            }
        }
        return null;
    }

    /**
     * Gets the preview images of the first media in a collection.
     */
    public List<CloudMedia.PreviewImage> getPreviewImagesForCollection(
            String currentGoProUserAccountUUID, long cloudCollectionId)
    {
        // Asks for at most one media row and no scheduled GET; without a sort order, which media
        // counts as first is whatever order the provider returns.
        Uri uri = CloudColumns.MediaColumns.getMediaInCollectionLegacy(currentGoProUserAccountUUID,
                cloudCollectionId);
        uri = uri.buildUpon().appendQueryParameter("limit", "1")
                .appendQueryParameter("schedule_get_override", String.valueOf(false))
                .build();
        List<CloudMedia> media = CloudMediaSerializer.parseCloudMedia(mContext.getContentResolver()
                .query(uri, null, null, null, null));
        List<CloudMedia.PreviewImage> previews = new ArrayList<CloudMedia.PreviewImage>();
        // A collection with no media gives an empty preview list.
        if (media.size() == 0)
        {
            ;
        } else
        {
            if (SmartyApp.getInstance().isDebugBuild())
            {

                // Debug builds check that the provider honoured the limit query parameter.
                Assert.assertTrue("the limit = 1 isn't being respected by content provider",
                        media.size() == 1);
            }

            CloudMedia firstCloudMedia = media.get(0);
            // The previews come from the media's own preview rows, looked up by its cloud id.
            previews = getPreviewImagesForMedia(firstCloudMedia.getCloudId());
        }

        return previews;
    }

    /**
     * Local data only: no GET, no sync, no extra filter.
     */
    public List<CloudMedia> getCloudMediaInCollection(String currentGoProUserAccountUUID,
            long cloudCollectionId)
    {
        return getCloudMediaInCollection(false, currentGoProUserAccountUUID, cloudCollectionId, null, null);
    }

    /**
     * Gets the media in a collection.
     */
    public List<CloudMedia> getCloudMediaInCollection(boolean triggerGet, String currentGoProUserAccountUUID,
            long cloudCollectionId, String selection, String[] selectionArgs)
    {
        // The collection id goes both into the URI helper and into the collection_cloud_id query
        // parameter; selection and selectionArgs are passed through unchanged, so deleted media
        // are not filtered here.
        Uri uri = CloudColumns.MediaColumns.getMediaInCollectionLegacy(currentGoProUserAccountUUID,
                cloudCollectionId);
        uri = uri.buildUpon()
                .appendQueryParameter("schedule_get_override", String.valueOf(triggerGet))
                .appendQueryParameter("trigger_sync_boolean", String.valueOf(triggerGet))
                .appendQueryParameter("collection_cloud_id", String.valueOf(cloudCollectionId))
                .build();
        return CloudMediaSerializer.parseCloudMedia(mContext.getContentResolver()
                .query(uri, null, selection, selectionArgs, null));
    }

    /**
     * Only media whose deleted_date is 0, with no refresh, GET override or sync.
     */
    public List<CloudMedia> getCloudMedia(String currentGoProUserAccountUUID)
    {
        String selection = "deleted_date=0";
        return getCloudMedia(currentGoProUserAccountUUID, selection, null, false, false, false);
    }

    /**
     * Matches one cloud id without the deleted_date filter, so media marked deleted are still
     * returned; null when nothing matches.
     */
    public CloudMedia getCloudMedia(String currentGoProUserAccountUUID, long cloudMediaId)
    {
        String selection = "cloud_id =?";
        String[] selectionArgs = { String.valueOf(cloudMediaId) };
        List<CloudMedia> cloudMedia = getCloudMedia(currentGoProUserAccountUUID, selection,
                selectionArgs, false, false, false);
        // Debug builds require at most one row per cloud id.
        if (SmartyApp.getInstance().isDebugBuild())
        {
            Assert.assertTrue(cloudMedia.size() <= 1);
        }


        return cloudMedia.size() > 0 ? cloudMedia.get(0) : null;
    }

    /**
     * An empty or null user id returns null without querying.
     */
    public CloudMedia getRandomCloudMedia(String currentGoProUserAccountUUID)
    {
        if (!TextUtils.isEmpty(currentGoProUserAccountUUID))
        {
            Uri uri = CloudColumns.MediaColumns.getMediaForUserUriLegacy(currentGoProUserAccountUUID);
            // The LIMIT rides inside the sort-order string, so a single random row comes back only
            // where the provider places that string at the end of an SQL ORDER BY clause.
            List<CloudMedia> media = CloudMediaSerializer
                    .parseCloudMedia(mContext.getContentResolver().query(uri,
                            PROJECTION_CLOUD_MEDIA, "deleted_date=0",
                            null, "RANDOM() LIMIT 1"));
            if (media.size() > 0)
            {
                return media.get(0);
            }
        }

        return null;
    }

    // Note - does NOT automatically filter out deleted media.
    public List<CloudMedia> getCloudMedia(String currentGoProUserAccountUUID, String selection,
            String[] selectionArgs, boolean refreshAllMedia, boolean scheduleGETOverride,
            boolean triggerSyncBoolean)
    {
        // Same query with no row limit.
        return getCloudMedia(currentGoProUserAccountUUID, selection, selectionArgs, null, refreshAllMedia,
                scheduleGETOverride, triggerSyncBoolean);
    }

    /**
     * An empty or null user id returns an empty list without querying the provider.
     */
    public List<CloudMedia> getCloudMedia(String currentGoProUserAccountUUID, String selection,
            String[] selectionArgs, Integer limit, boolean refreshAllMedia, boolean scheduleGETOverride,
            boolean triggerSyncBoolean)
    {
        if (TextUtils.isEmpty(currentGoProUserAccountUUID))
        {
            return new ArrayList<CloudMedia>();
        }

        Uri uri = CloudColumns.MediaColumns.getMediaForUserUriLegacy(currentGoProUserAccountUUID);
        // The three flags are always sent as "true" or "false" strings, so the provider sees every
        // parameter on each call.
        uri = uri.buildUpon()
                .appendQueryParameter("refresh_all_media",
                        String.valueOf(refreshAllMedia))
                .appendQueryParameter("schedule_get_override",
                        String.valueOf(scheduleGETOverride))
                .appendQueryParameter("trigger_sync_boolean",
                        String.valueOf(triggerSyncBoolean)).build();
        // The limit parameter is added only when given; null means no limit is requested.
        if (limit != null)
        {
            uri = uri.buildUpon().appendQueryParameter("limit", limit.toString()).build();
        }
        // Newest capture first; _id ASC orders rows that share a capture_date, keeping their order
        // stable between queries.
        String order = "capture_date DESC" + ", "
                + "_id ASC";
        return CloudMediaSerializer.parseCloudMedia(mContext.getContentResolver()
                .query(uri, PROJECTION_CLOUD_MEDIA, selection, selectionArgs, order));
    }

    /**
     * Counts the user's media matching the caller's selection with one count(*) query, without
     * scheduling a GET or sync; deleted media are counted unless the selection excludes them.
     */
    public int getMediaCount(String currentGoProUserAccountUUID, String selection,
            String[] selectionArgs)
    {
        Cursor c = null;
        try
        {

            Uri mediaGetUri = CloudColumns.MediaColumns.getMediaForUserUri(currentGoProUserAccountUUID);
            mediaGetUri = mediaGetUri.buildUpon()
                    .appendQueryParameter("schedule_get_override",
                            String.valueOf(false))
                    .appendQueryParameter("trigger_sync_boolean",
                            String.valueOf(false)).build();
            String[] projection = { "count(*) AS _count" };
            c = mContentResolver.query(mediaGetUri, projection, selection, selectionArgs, null);
            // A cursor with no row gives 0.
            if (!c.moveToFirst())
            {
                return 0;
            }

            return c.getInt(c.getColumnIndex("_count"));

        } finally
        {
            if (c != null)
                c.close();
        }
    }

    /**
     * parseCursor closes the cursor after reading it.
     */
    public List<CloudMedia.PreviewImage> getPreviewImagesForMedia(long cloudMediaId)
    {
        Uri uri = CloudColumns.PreviewImageColumns.getPreviewsForMediaUri(cloudMediaId);
        Cursor cur = mContext.getContentResolver().query(uri, null, null, null, null);
        return parseCursor(cur, new PreviewImageParser());
    }

    /**
     * Adapts CloudMediaSerializer.toPreviewImage to the ITransform interface so parseCursor can
     * map each row; holds no state.
     */
    private static class PreviewImageParser implements CloudUtil.ITransform<Cursor, CloudMedia.PreviewImage>
    {
        @Override
        public CloudMedia.PreviewImage transform(Cursor source)
        {
            return CloudMediaSerializer.toPreviewImage(source);
        }

    }

    /**
     * Adapts CloudMediaSerializer.toProxyVideo for parseCursor the same way.
     */
    private static class ProxyVideoParser implements CloudUtil.ITransform<Cursor, CloudMedia.ProxyVideo>
    {
        @Override
        public CloudMedia.ProxyVideo transform(Cursor source)
        {
            return CloudMediaSerializer.toProxyVideo(source);
        }

    }

    /**
     * Proxy video rows for one media id, closed by parseCursor.
     */
    public List<CloudMedia.ProxyVideo> getProxyVideosForMedia(long mediaId)
    {
        Uri uri = CloudColumns.ProxyVideoColumns.getProxyVideosMediaUri(mediaId);
        Cursor cur = mContext.getContentResolver().query(uri, null, null, null, null);
        return parseCursor(cur, new ProxyVideoParser());
    }

    /**
     * Gets the hilight tags of a given piece of media.
     * 
     * @param gpUserId the user owning the media
     * @param mediaId the cloud id of the media
     * @param triggerSync if true will trigger a sync
     * @return the list of tags for the media
     */
    public List<CloudMediaHilightTag> getHilightTagsForMedia(String gpUserId, long mediaId, boolean triggerSync)
    {
        // The media id is sent twice: as the media_cloud_id query parameter for the provider and
        // as the cloud_media_id selection on the rows.
        Uri uri = CloudColumns.HiLightTags.getTagsForUser(gpUserId);
        uri = uri.buildUpon().appendQueryParameter("trigger_sync_boolean", String.valueOf(triggerSync))
                .appendQueryParameter("media_cloud_id", String.valueOf(mediaId)).build();
        String selection = "cloud_media_id=?";
        String[] selectionArgs = { String.valueOf(mediaId) };
        // parseHiLights yields XactData wrappers; the transform unwraps each one's data into a
        // CloudMediaHilightTag.
        return CloudMediaSerializer.parseHiLights(
                mContentResolver.query(uri, null,
                        selection, selectionArgs, null),
                new CloudUtil.ITransform<CloudSyncHelper.XactData<CloudHiLightTag>, CloudMediaHilightTag>()
                {
                    @Override
                    public CloudMediaHilightTag transform(CloudSyncHelper.XactData<CloudHiLightTag> source)
                    {
                        return new CloudMediaHilightTag(source.getData());
                    }
                });
    }

    /**
     * Gets all verticals, sorted by description.
     * 
     * @param triggerSync if true will trigger a sync
     * @return a list of verticals
     */
    public List<Vertical> getVerticals(boolean triggerSync)
    {
        // Each vertical is built from its verticals_id and description columns only.
        Uri uri = CloudColumns.VerticalsColumns.URI_MULTIPLE;
        uri = uri.buildUpon().appendQueryParameter("trigger_sync_boolean", String.valueOf(triggerSync))
                .build();
        String orderBy = "description ASC";
        return parseCursor(mContext.getContentResolver().query(uri, null, null, null,
                orderBy), new CloudUtil.ITransform<Cursor, Vertical>()
        {
            @Override
            public Vertical transform(Cursor source)
            {
                return new Vertical.Builder().setVerticalsId(
                        source.getLong(source.getColumnIndex("verticals_id")))
                        .setDescription(
                                source.getString(source.getColumnIndex("description")))
                        .build();
            }
        });
    }

    /**
     * Gets all products, sorted by name.
     * 
     * @param triggerSync if true will trigger a sync
     * @return a list of products
     */
    public List<GoProProduct> getProducts(boolean triggerSync)
    {
        // Each product is built from product_id, name and thumbnail_url.
        Uri uri = CloudColumns.ProductsColumns.URI_MULTIPLE;
        uri = uri.buildUpon().appendQueryParameter("trigger_sync_boolean", String.valueOf(triggerSync))
                .build();
        String orderBy = "name ASC";
        return parseCursor(mContext.getContentResolver().query(uri, null, null, null,
                orderBy), new CloudUtil.ITransform<Cursor, GoProProduct>()
        {
            @Override
            public GoProProduct transform(Cursor source)
            {
                return new GoProProduct.Builder()
                        .setProductId(source.getLong(source.getColumnIndex("product_id"))).setName(
                                source.getString(source.getColumnIndex("name")))
                        .setThumbnailUrl(
                                source.getString(source.getColumnIndex("thumbnail_url")))
                        .build();
            }
        });
    }

    /**
     * All uploads of the user in any status, oldest created first.
     */
    public List<QueuedUpload> getUploadsByUser(String goProUserId)
    {
        Cursor cur = mContext.getContentResolver().query(
                CloudColumns.UploadColumns.getUploadsForUser(goProUserId), null, null, null,
                "created ASC");
        return parseCursor(cur, new CloudUtil.ITransform<Cursor, QueuedUpload>()
        {

            @Override
            public QueuedUpload transform(Cursor cursor)
            {
                return CloudMediaSerializer.parseUpload(cursor);
            }
        });
    }

    /**
     * Status is matched by its numeric id.
     */
    public List<QueuedUpload> getUploadsByUserAndStatus(String goProUserId, QueuedUpload.Status status)
    {
        Cursor cur = mContext.getContentResolver().query(
                CloudColumns.UploadColumns.getUploadsForUser(goProUserId), null, "status=?",
                new String[] { String.valueOf(status.getId()) }, "created ASC");
        return parseCursor(cur, new CloudUtil.ITransform<Cursor, QueuedUpload>()
        {

            @Override
            public QueuedUpload transform(Cursor cursor)
            {
                return CloudMediaSerializer.parseUpload(cursor);
            }
        });
    }

    /**
     * An upload counts as active when it is SUBMITTED, QUEUED or ACTIVE; oldest created first.
     */
    public List<QueuedUpload> getActiveUploadsByUser(String goProUserId)
    {
        Cursor cur = mContext.getContentResolver().query(
                CloudColumns.UploadColumns.getUploadsForUser(goProUserId), null, "status=? OR "
                        + "status=? OR " + "status=?",
                new String[] { String.valueOf(QueuedUpload.Status.SUBMITTED.getId()), String.valueOf(QueuedUpload.Status.QUEUED.getId()),
                        String.valueOf(QueuedUpload.Status.ACTIVE.getId()) }, "created ASC");
        return parseCursor(cur, new CloudUtil.ITransform<Cursor, QueuedUpload>()
        {

            @Override
            public QueuedUpload transform(Cursor cursor)
            {
                return CloudMediaSerializer.parseUpload(cursor);
            }
        });
    }

    /**
     * Deletes a CANCELED row for the same user and file first, so re-submitting a canceled file
     * leaves one fresh SUBMITTED row rather than keeping the old one beside it.
     */
    public Uri enqueueUpload(String goProUserId, Uri uri)
    {
        mContentResolver.delete(CloudColumns.UploadColumns.URI_MULTIPLE, "gopro_user_id=? AND "
                + "uri=? AND " + "status=?", new String[] { goProUserId,
                uri.toString(), String.valueOf(QueuedUpload.Status.CANCELED.getId()) });

        ContentValues cv = new ContentValues();
        cv.put("uri", uri.toString());
        cv.put("gopro_user_id", goProUserId);
        cv.put("status", QueuedUpload.Status.SUBMITTED.getId());
        Uri internalUri = null;
        try
        {
            // An SQLException from the insert is caught, so the method then returns null and sends
            // no notification.
            internalUri = mContentResolver.insert(CloudColumns.UploadColumns.URI_MULTIPLE, cv);
            mContentResolver.notifyChange(CloudColumns.UploadColumns.URI_MULTIPLE, null);
        } catch (SQLException e)
        {
        }

        return internalUri;
    }

    /**
     * Rows already in newStatus are excluded, so setting ACTIVE twice returns 1 and then 0, and
     * the repeat sends no notification.
     */
    public int updateUploadStatus(String goProUserId, Uri uploadUri, QueuedUpload.Status newStatus)
    {
        ContentValues cv = new ContentValues();
        cv.put("status", newStatus.getId());
        int updated = mContentResolver.update(CloudColumns.UploadColumns.URI_MULTIPLE, cv,
                "gopro_user_id=? AND " + "uri=? AND "
                        + "status!=?", new String[] { goProUserId, uploadUri.toString(),
                        String.valueOf(newStatus.getId()) });
        if (updated > 0)
        {
            mContentResolver.notifyChange(CloudColumns.UploadColumns.URI_MULTIPLE, null);
        }

        return updated;
    }

    /**
     * Notifies the main upload URI, as the total size is part of the upload list.
     */
    public int updateUploadFileSize(String goProUserId, Uri uri, long fileSize)
    {
        ContentValues cv = new ContentValues();
        cv.put("bytes_total", fileSize);
        int updated = updateUpload(goProUserId, uri, cv);
        if (updated > 0)
        {
            mContentResolver.notifyChange(CloudColumns.UploadColumns.URI_MULTIPLE, null);
        }
        return updated;
    }

    /**
     * Notifies URI_PROGRESS rather than URI_MULTIPLE, so frequent progress updates reach progress
     * observers without reloading list observers.
     */
    public int updateUploadBytesUploaded(String goProUserId, Uri uri, long bytesUploaded)
    {
        ContentValues cv = new ContentValues();
        cv.put("bytes_uploaded", bytesUploaded);
        int updated = updateUpload(goProUserId, uri, cv);
        if (updated > 0)
        {
            mContentResolver.notifyChange(CloudColumns.UploadColumns.URI_PROGRESS, null);
        }

        return updated; 
    }

    /**
     * Matches by user and file URI in any status.
     */
    private int updateUpload(String goProUserId, Uri uri, ContentValues cv)
    {
        return mContentResolver.update(CloudColumns.UploadColumns.URI_MULTIPLE, cv,
                "gopro_user_id=? AND " + "uri=?", new String[] { goProUserId,
                        uri.toString() });
    }

    /**
     * Moves only this user's SUBMITTED uploads to QUEUED.
     */
    public int queueSubmittedUploads(String goProUserId)
    {
        ContentValues cv = new ContentValues();
        cv.put("status", QueuedUpload.Status.QUEUED.getId());
        int updated = mContentResolver.update(CloudColumns.UploadColumns.URI_MULTIPLE, cv,
                "gopro_user_id=? AND " + "status=?", new String[] {
                        goProUserId, String.valueOf(QueuedUpload.Status.SUBMITTED.getId()) });

        if (updated > 0)
        {
            mContentResolver.notifyChange(CloudColumns.UploadColumns.URI_MULTIPLE, null);
        }

        return updated;
    }

    /**
     * Moves ACTIVE uploads of every user back to QUEUED, since the selection has no user filter.
     */
    public int queueActiveUploads()
    {
        ContentValues cv = new ContentValues();
        cv.put("status", QueuedUpload.Status.QUEUED.getId());
        int updated = mContentResolver.update(CloudColumns.UploadColumns.URI_MULTIPLE, cv, "status=?",
                new String[] { String.valueOf(QueuedUpload.Status.ACTIVE.getId()) });
        if (updated > 0)
        {
            mContentResolver.notifyChange(CloudColumns.UploadColumns.URI_MULTIPLE, null);
        }

        return updated;
    }

    /**
     * Removes uploads in the finished or failed statuses: canceled, both completed kinds and five
     * failure kinds; the eight placeholders must stay equal in number to the eight arguments when
     * a status is added.
     */
    public int cleanUpUploads()
    {
        int updated = mContentResolver.delete(CloudColumns.UploadColumns.URI_MULTIPLE, "status IN (?, ?, ?, ?, ?, ?, ?, ?)",
                new String[] { String.valueOf(QueuedUpload.Status.CANCELED.getId()),
                        String.valueOf(QueuedUpload.Status.COMPLETED.getId()),
                        String.valueOf(QueuedUpload.Status.COMPLETED_ALREADY_UPLOADED.getId()),
                        String.valueOf(QueuedUpload.Status.FAILURE_LOW_RESOLUTION.getId()),
                        String.valueOf(QueuedUpload.Status.FAILURE_FILE_NOT_FOUND.getId()),
                        String.valueOf(QueuedUpload.Status.FAILURE_UNRECOVERABLE.getId()),
                        String.valueOf(QueuedUpload.Status.FAILURE_USER_ACCOUNT_NOT_FOUND.getId()),
                        String.valueOf(QueuedUpload.Status.FAILURE_GUMI_CALCULATION.getId()) });

        if (updated > 0)
        {
            mContentResolver.notifyChange(CloudColumns.UploadColumns.URI_MULTIPLE, null);
        }

        return updated;
    }

    /**
     * @return the newly created hilight in case we need to get id of it
     */
    public CloudHiLightTag createHiLightTag(String gpUserId, CloudHiLightTag hilight)
    {
        // Inserts the tag through an Xact URI with PostHiLights, using 0 in place of a media id,
        // then raises the media's local hilight_count by one and returns the stored tag read back
        // from the insert's URI.
        ContentValues values = CloudMediaSerializer.toContentValues(hilight);
        Uri uri = CloudColumns.HiLightTags.getXactMediaUri(gpUserId, 0L,
                EnumSet.of(SyncAdapter.CloudEndpointFlags.PostHiLights), mTriggerSync);

        // uri now points at the inserted tag row and is queried below.
        uri = mContentResolver.insert(uri, values);
        CloudMedia media = getCloudMedia(gpUserId, hilight.getMediaCloudId());
        // The count is read from the local media row and increased here, so a count of 2 becomes 3
        // before the server answers.
        int updatedHilightCount = media.getHilightCount() + 1;
        values = new ContentValues();
        values.put("hilight_count", updatedHilightCount);
        // An empty flag set updates the count locally without queuing a PutMedia request for it.
        Uri mediaUri = CloudColumns.MediaColumns.getXactSingleMediaUri(gpUserId, media.getCloudId(), EnumSet.noneOf(SyncAdapter.CloudEndpointFlags.class), mTriggerSync);
        
        mContentResolver.update(mediaUri, values, null, null);

        Cursor c = null;
        try
        {
            c = mContentResolver.query(uri, null, null, null, null);
            // Null when the inserted tag cannot be read back; the change notifications are sent
            // only when it can.
            if (!c.moveToFirst())
            {
                return null;
            }

            mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
            mContentResolver.notifyChange(CloudColumns.HiLightTags.URI_MULTIPLE, null);
            return CloudMediaSerializer.parseHiLight(c);
        } finally
        {
            if (c != null)
                c.close();
        }
    }

    /**
     * Maps each row of a cursor through the transform, which sees the cursor positioned on that
     * row, and always closes it; an empty cursor gives an empty list.
     */
    private <TResult> List<TResult> parseCursor(Cursor c, CloudUtil.ITransform<Cursor, TResult> transform)
    {
        List<TResult> results = new ArrayList<TResult>();
        try
        {
            if (!c.moveToFirst())
            {
                return results;
            }

            do
            {
                results.add(transform.transform(c));
            } while (c.moveToNext());

        } finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return results;
    }
}
