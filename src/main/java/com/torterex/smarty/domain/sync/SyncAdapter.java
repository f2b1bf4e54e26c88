/*
 * Runs background sync for the cloud content provider authority: onPerformSync does nothing while
 * the camera Wi-Fi link is up, and otherwise picks one job from its extras: a wallpaper refresh
 * from the pod playlist, a cloud endpoint sync, or a pod/vod cache sync followed by file store
 * syncs. A cloud sync first runs the mapped transaction commands one by one in precedence order.
 * It then serves the scheduled gets stored in the database. Media pages are fetched by two fetcher
 * threads taking alternate pages and feeding one inserter thread through a bounded queue, with a
 * two-party CyclicBarrier holding the sync thread until the inserter has seen both fetchers
 * finish. Response outcomes are folded into SyncResult stats, and those stats decide whether a
 * scheduled get is removed and whether the last media sync date moves forward.
 */
package com.torterex.smarty.domain.sync;

import android.accounts.Account;
import android.app.WallpaperManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.PagedCloudResponse;
import com.torterex.cloud.adapter.channels.ChannelsServiceAdapter;
import com.torterex.cloud.adapter.channels.model.ChannelsMedia;
import com.torterex.cloud.adapter.channels.model.ChannelsPlaylist;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudHiLightTag;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.ResultKind;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.common.GPHttpUtil;
import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.applogic.FileStoreGateway;
import com.torterex.smarty.domain.applogic.mod.ModGateway;
import com.torterex.smarty.domain.model.experience.MODThumbnail;
import com.torterex.smarty.domain.model.experience.MediaOfTheDay;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.domain.sync.cloud.xact.DeleteCollectionXact;
import com.torterex.smarty.domain.sync.cloud.xact.DeleteMediaFromCollection;
import com.torterex.smarty.domain.sync.cloud.xact.DeleteMediaXact;
import com.torterex.smarty.domain.sync.cloud.xact.GetGearXact;
import com.torterex.smarty.domain.sync.cloud.xact.GetVerticalsXact;
import com.torterex.smarty.domain.sync.cloud.xact.PostCollectionXact;
import com.torterex.smarty.domain.sync.cloud.xact.PostHiLightTag;
import com.torterex.smarty.domain.sync.cloud.xact.PostMediaToCollection;
import com.torterex.smarty.domain.sync.cloud.xact.PostToProfileXact;
import com.torterex.smarty.domain.sync.cloud.xact.PutCollectionXact;
import com.torterex.smarty.domain.sync.cloud.xact.PutMediaXact;
import com.torterex.smarty.domain.sync.cloud.xact.XactCommandBase;
import com.torterex.smarty.provider.CloudColumns;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String TAG = "GoProSyncAdapter";
    /**
     * Resolved from a string resource through the application singleton when the class is loaded,
     * so that instance must exist before any code touches this class.
     */
    public static final String AUTHORITY = SmartyApp.getInstance().getString(R.string.provider_cloud_authority);
    public static final String SYNC_ACCOUNT_NAME = "syncAccount";
    /**
     * onPerformSync tests this key before the cloud and mod keys, so when several are true only
     * the first one in that order runs.
     */
    public static final String EXTRA_SYNC_ON_WALLPAPER_ENABLE = "wallpaper_enabled";
    public static final String EXTRA_SYNC_CLOUD_BOOLEAN = "sync_cloud";
    public static final String EXTRA_SYNC_CLOUD_FLAGS = "sync_cloud_flags";
    public static final String EXTRA_SYNC_MOD_BOOLEAN = "sync_mod";
    /**
     * When true, paging starts from Date(0) instead of the stored last sync date; scheduled
     * GetMedia params use the same literal "refresh_all_media" for the same choice.
     */
    public static final String EXTRA_CLOUD_REFRESH_ALL_MEDIA_BOOLEAN = "refresh_all_media";

    /**
     * Only used to detect a live camera connection, during which onPerformSync skips all work.
     */
    private final CameraWifiManager mWifiManager;
    private final AccountManagerHelper mAccountHelper;

    private ModGateway mModGateway = new ModGateway();
    private ChannelsServiceAdapter mChannelsAdapter;
    private WallpaperManager mWallpaperManager;
    private ContentResolver mContentResolver;
    private CloudSyncHelper mDbHelper;
    /**
     * Commands run by the ordered loop in syncCloudEndpoints; flags with no entry here are skipped
     * there, while GetMedia, GetCollections and GetHiLights are served from scheduled gets and
     * PostToProfile runs after them.
     */
    private Map<CloudEndpointFlags, XactCommandBase<?,?>> mCommandMap = new HashMap<CloudEndpointFlags, XactCommandBase<?,?>>();


    /**
     * Both constructors create the account helper before init, because buildCommandMap hands it to
     * every command.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mAccountHelper = new AccountManagerHelper(context);
        mWifiManager = new CameraWifiManager(context);
        init(context);
    }

    public SyncAdapter(Context context, boolean autoInitialize,
                       boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mAccountHelper = new AccountManagerHelper(context);
        mWifiManager = new CameraWifiManager(context);
        init(context);
    }

    /**
     * mContentResolver and mDbHelper must be assigned before buildCommandMap, since each command
     * receives them when it is constructed; running that call first would pass nulls.
     */
    private final void init(Context context) {
        mWallpaperManager = WallpaperManager.getInstance(context);
        mContentResolver = context.getContentResolver();
        mDbHelper = new CloudSyncHelper(context);
        mChannelsAdapter = new ChannelsServiceAdapter();
        buildCommandMap();
    }

    /**
     * Every command shares the same database helper, account helper and resolver, so their writes
     * go through one CloudSyncHelper instance.
     */
    private void buildCommandMap() {
        mCommandMap.put(CloudEndpointFlags.PostMediaCollection, new PostCollectionXact(mDbHelper, mAccountHelper, mContentResolver));
        mCommandMap.put(CloudEndpointFlags.DeleteMediaCollection, new DeleteCollectionXact(mDbHelper, mAccountHelper, mContentResolver));
        mCommandMap.put(CloudEndpointFlags.PostMediaCollectionEntry, new PostMediaToCollection(mDbHelper, mAccountHelper, mContentResolver));
        mCommandMap.put(CloudEndpointFlags.DeleteMediaCollectionEntry, new DeleteMediaFromCollection(mDbHelper, mAccountHelper, mContentResolver));
        mCommandMap.put(CloudEndpointFlags.DeleteMedia, new DeleteMediaXact(mDbHelper, mAccountHelper, mContentResolver));
        mCommandMap.put(CloudEndpointFlags.PutMedia, new PutMediaXact(mDbHelper, mAccountHelper, mContentResolver));
        mCommandMap.put(CloudEndpointFlags.PutMediaCollection, new PutCollectionXact(mDbHelper, mAccountHelper, mContentResolver));
        mCommandMap.put(CloudEndpointFlags.PostHiLights, new PostHiLightTag(mDbHelper, mAccountHelper, mContentResolver));
        mCommandMap.put(CloudEndpointFlags.GetVerticals, new GetVerticalsXact(mDbHelper, mAccountHelper, mContentResolver));
        mCommandMap.put(CloudEndpointFlags.GetGearUsed, new GetGearXact(mDbHelper, mAccountHelper, mContentResolver));
    }


    /**
     * Accounts that isDummiAccount reports are not given a periodic sync. The interval is in
     * seconds, so 60 * 60 * 24 = 86400 is one day; its extras route each run into the cloud branch
     * of onPerformSync with a full media refresh from Date(0).
     */
    public static void addPeriodicSync(Account account) {
        if (!AccountManagerHelper.isDummiAccount(account)) {
            Bundle syncCloudData = new Bundle();
            syncCloudData.putBoolean(EXTRA_SYNC_CLOUD_BOOLEAN, true);
            syncCloudData.putBoolean(EXTRA_CLOUD_REFRESH_ALL_MEDIA_BOOLEAN, true);
            final long syncInterval = 60 * 60 * 24;
            ContentResolver.addPeriodicSync(account, AUTHORITY, syncCloudData,
                    syncInterval);
        }
    }

    /**
     * Uses the stored account or a dummy one and requests an expedited sync whose extras set none
     * of the job keys read by onPerformSync.
     */
    public static void manualSync(Context context) {
        AccountManagerHelper accountManagerHelper =
                new AccountManagerHelper(context);
        //if there is no account, we use the a "dummy" account to sync
        Account account = accountManagerHelper.getAccountOrCreateDummy();
        Bundle bundle = new Bundle();
        SyncAdapter.manualSync(account, bundle);
    }

    /**
     * The settings are copied into a new bundle, so the caller's bundle never gains the manual and
     * expedited flags; those flags ask the framework to run the sync right away instead of waiting
     * on sync settings and backoff.
     */
    public static void manualSync(Account account, Bundle settingsBundle) {
        Bundle bundle = new Bundle(settingsBundle);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, AUTHORITY,
                bundle);
    }

    /**
     * Runs on the framework's sync thread; the if/else chain means one job per run, chosen by the
     * extras keys in the order wallpaper, cloud, mod.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {

        // A camera connection is counted as an I/O exception, which the framework treats as a soft
        // error and can retry later, rather than reporting a clean run.
        if (mWifiManager.isConnectedToCamera()) {
            syncResult.stats.numIoExceptions++;
            return;
        } else if (extras.getBoolean(EXTRA_SYNC_ON_WALLPAPER_ENABLE)) {
            // getPod returns null on an unsuccessful or empty playlist, in which case the
            // wallpaper is left unchanged.
            MediaOfTheDay pod = getPod(syncResult);
            if (pod != null) {
                syncWallpaperFromNetwork(pod);
            }
        } else if (extras.getBoolean(EXTRA_SYNC_CLOUD_BOOLEAN)) {
            syncCloudEndpoints(account, syncResult, extras != null ? extras.getBoolean(EXTRA_CLOUD_REFRESH_ALL_MEDIA_BOOLEAN, false) : false);
        } else if (extras.getBoolean(EXTRA_SYNC_MOD_BOOLEAN)) {
            // The pod and vod are refreshed first, then the file store sends its data and its
            // poor-connection settings through FileStoreGateway.
            syncMediaOfTheDay(syncResult);
            FileStoreGateway fileStoreGateway = new FileStoreGateway(getContext());
            fileStoreGateway.syncDataWithCloud();
            fileStoreGateway.syncPoorConnectionSettingDataWithCloud();
        }
    }

    /**
     * Writes go first (the command loop), then reads (full refresh, scheduled media, collections,
     * hilights), then PostToProfile, then expired media cleanup. Each step adds to the same
     * syncResult, and scheduled gets are removed per response by removeScheduledGet.
     */
    private void syncCloudEndpoints(Account account, SyncResult syncResult, boolean refreshAllMedia) {
        OauthHandler oauthHandler = new OauthHandler(getContext());
        String goproUserId = mAccountHelper.getGoProUserId(account);
        SmartyApp.getInstance().getLastCloudMediaSyncDate();
        // Orders flags by precedence, with ties broken by the flag bit. A TreeSet drops elements
        // that compare equal, so without the tie break GetGearUsed (precedence 0, bit 2048) would
        // be lost behind GetVerticals (precedence 0, bit 1024).
        SortedSet<CloudEndpointFlags> sortedFlags = new TreeSet<CloudEndpointFlags>(new Comparator<CloudEndpointFlags>() {

            @Override
            public int compare(CloudEndpointFlags lhs, CloudEndpointFlags rhs) {
                int result = GPNumberUtil.compare(lhs.mPrecedence, rhs.mPrecedence);
                if (result == 0) {
                    result = GPNumberUtil.compare(lhs.mOperationFlag, rhs.mOperationFlag);
                }
                return result;
            }
        });

        // All fifteen flags go into the set. With the map above, the commands run as GetVerticals,
        // GetGearUsed, PutMedia, DeleteMedia, PostMediaCollection, PutMediaCollection,
        // DeleteMediaCollection, PostMediaCollectionEntry, DeleteMediaCollectionEntry,
        // PostHiLights.
        sortedFlags.addAll(Arrays.asList(CloudEndpointFlags.values()));
        for (CloudEndpointFlags flag : sortedFlags) {
            if (mCommandMap.containsKey(flag)) {
                XactCommandBase<?,?> command = mCommandMap.get(flag);
                // Commands run one after another on this thread, so a later command sees the
                // database changes of earlier ones.
                command.execute(account, syncResult, oauthHandler);
            }
        }


        if (refreshAllMedia) {
            Log.d(TAG, "refresh all media from periodic sync");
            // Passing -1 as the scheduled get id means handlePagedMedia removes no scheduled get
            // and does not advance the last media sync date for this periodic refresh.
            handlePagedMedia(account, syncResult, oauthHandler, refreshAllMedia, -1);
        }

        HashMap<CloudEndpointFlags, CloudSyncHelper.XactData<HashMap<String, String>>> scheduledGets = mDbHelper.getScheduledGets(goproUserId);
        Log.d(TAG, "sync with gets: " + GPTextUtil.join(scheduledGets.keySet(), ", "));
        if (scheduledGets.containsKey(CloudEndpointFlags.GetMedia)) {
            HashMap<String, String> params = scheduledGets.get(CloudEndpointFlags.GetMedia).getData();
            long scheduledGetId = scheduledGets.get(CloudEndpointFlags.GetMedia).getCacheId();
            // Boolean.valueOf returns true only for "true" in any case, so a missing key or a null
            // params map gives an incremental fetch.
            refreshAllMedia = params == null ? false : Boolean.valueOf(params.get("refresh_all_media"));
            if (params != null && params.containsKey("collection_cloud_id")) {
                // A missing or unparsable id yields -1, and handleMediaInCollection sends nothing
                // for ids of 0 or less, so that scheduled get stays in the database.
                handleMediaInCollection(account, syncResult, oauthHandler,
                        GPNumberUtil.tryParseLong(params.get("collection_cloud_id"), -1),
                        scheduledGetId);
            } else {
                Log.d(TAG, "refresh media from scheduled get");
                handlePagedMedia(account, syncResult, oauthHandler, refreshAllMedia,
                        scheduledGetId);
            }
        }

        if (scheduledGets.containsKey(CloudEndpointFlags.GetCollections)) {
            CloudResponse<CloudMediaCollection> collectionResponse = oauthHandler.send(account,
                    new OauthHandler.RestCommand<CloudResponse<CloudMediaCollection>>() {
                        @Override
                        public CloudResponse<CloudMediaCollection> send(String accessToken) throws UnauthorizedException {
                            MediaServiceAdapter adapter = new MediaServiceAdapter(accessToken);
                            return adapter.getCollections();
                        }
                    });
            handleCloudResponseStats(syncResult, collectionResponse);
            // Called before the null check; removeScheduledGet ignores a null response, so a
            // failed request leaves the get for a later run.
            removeScheduledGet(scheduledGets.get(CloudEndpointFlags.GetCollections).getCacheId(), collectionResponse);
            if (collectionResponse != null) {
                // Taken before the insert and passed to every deleteNotUpdatedRecords operation
                // below, together with a selection that limits which rows each one covers.
                long record = System.currentTimeMillis();
                int amount = mDbHelper.insertCloudCollections(collectionResponse.getData());
                ArrayList<ContentProviderOperation> dbCleanupDeletes = new ArrayList<ContentProviderOperation>();
                // One delete covers the user's collections, with schedule_get_override set to
                // false on the URI. A further delete per returned collection covers that
                // collection's entries, matched by collection_cloud_id. All of them go to the
                // provider in a single applyBatch.
                dbCleanupDeletes.add(mDbHelper.deleteNotUpdatedRecords(CloudColumns.CollectionColumns.getCollectionsForUserUri(goproUserId).buildUpon()
                        .appendQueryParameter("schedule_get_override", String.valueOf(false)).build(),
                        record, null, null));
                for (CloudMediaCollection item : collectionResponse.getData()) {
                    dbCleanupDeletes.add(mDbHelper.deleteNotUpdatedRecords(CloudColumns.CollectionEntryColumns.URI_MULTIPLE,
                            record, "collection_cloud_id=?", new String[]{String.valueOf(item.getCloudId())}));
                }
                // A failing batch leaves the rows in place and the sync carries on with the next
                // get.
                try {
                    mContentResolver.applyBatch(AUTHORITY, dbCleanupDeletes);
                } catch (RemoteException | OperationApplicationException e) {
                }


                // Observers of both collections and collection entries are told only when at least
                // one collection row was inserted.
                if (amount > 0) {
                    Log.d(TAG, "inserted " + amount + " media collection records into db...");
                    mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE, null);
                    mContentResolver.notifyChange(CloudColumns.CollectionEntryColumns.URI_MULTIPLE, null);
                }
            } else {
                Log.d(TAG, "got failed collection response");
            }
        }

        if (scheduledGets.containsKey(CloudEndpointFlags.GetHiLights)) {
            HashMap<String, String> params = scheduledGets.get(CloudEndpointFlags.GetHiLights).getData();
            long scheduledGetId = scheduledGets.get(CloudEndpointFlags.GetHiLights).getCacheId();
            // Without params no request is made and the scheduled hilights get stays in the
            // database.
            if (params != null) {
                handleHiLights(account, syncResult, oauthHandler, GPNumberUtil.tryParseLong(params.get("media_cloud_id"), -1), scheduledGetId);
            }
        }

        // Runs on every cloud sync, after the scheduled gets, whether or not any gets were
        // pending.
        PostToProfileXact postToProfile = new PostToProfileXact(getContext(), mDbHelper, mAccountHelper, mContentResolver, goproUserId);
        postToProfile.execute(account, syncResult, oauthHandler);
        
        // Expired media are only purged on runs that served a scheduled GetMedia.
        if (scheduledGets.containsKey(CloudEndpointFlags.GetMedia)) {
            cleanUpExpiredMedia(goproUserId);
        }

        // Skipped entries come from fetchers whose queue offer timed out after one second, meaning
        // a page of media was dropped.
        if (syncResult.stats.numSkippedEntries > 0) {
            Log.w(TAG, "skipped entries, are producers flooding the consumer? " + syncResult.stats.numSkippedEntries);
        }
        Log.d(TAG, "io Exceptions: " + syncResult.stats.numIoExceptions
                + ", parse execptions " + syncResult.stats.numParseExceptions);
    }

    /**
     * Purges media marked deleted more than 30 days ago. With margin = now minus 30 days, a row
     * deleted 31 days ago has deleted_date below margin and is removed. Rows with deleted_date 0
     * would also be below margin, so the selection excludes them explicitly.
     */
    private void cleanUpExpiredMedia(String goproUserId) {
        // The calendar is pinned to UTC, and add on DAY_OF_YEAR carries into the year, so the
        // 30-day step also works across New Year.
        Calendar safeCal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        safeCal.add(Calendar.DAY_OF_YEAR, -30);
        long marginUnix = safeCal.getTimeInMillis();

        int amount = mDbHelper.deleteCloudMedia(goproUserId, "deleted_date<? AND deleted_date!=0", new String[]{Long.toString(marginUnix)});
        if (amount > 0) {
            mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
        }
    }

    /**
     * Uses the OauthHandler.send overload without an account. Only a Success result adds tags, so
     * any other non-null response calls insertHiLightTags with an empty list.
     */
    private void handleHiLights(final Account account, SyncResult syncResult,
                                OauthHandler oauthHandler, final long cloudId, long scheduledGetId) {
        List<CloudHiLightTag> tags = new ArrayList<>();

        CloudResponse<CloudHiLightTag> response = oauthHandler.send(new OauthHandler.RestCommand<CloudResponse<CloudHiLightTag>>() {
            @Override
            public CloudResponse<CloudHiLightTag> send(String accessToken) throws UnauthorizedException {
                MediaServiceAdapter adapter = new MediaServiceAdapter(accessToken);
                return adapter.getHiLightsForMedia(cloudId);
            }
        });

        handleCloudResponseStats(syncResult, response);
        removeScheduledGet(scheduledGetId, response);
        if (response != null) {
            if (response.getResult() == ResultKind.Success) {
                tags.addAll(response.getData());
            }

            int amount = mDbHelper.insertHiLightTags(mAccountHelper.getGoProUserId(account), tags);
            if (amount > 0) {
                mContentResolver.notifyChange(CloudColumns.HiLightTags.URI_MULTIPLE, null);
            }
        }
    }

    /**
     * Fetches the media of one collection, inserts them as its entries, and then runs one cleanup
     * delete for that collection's entries using a timestamp taken before the insert.
     */
    private void handleMediaInCollection(final Account account, SyncResult syncResult, OauthHandler oauthHandler, final long collectionId, long scheduledGetId) {
        if (collectionId > 0) {
            CloudResponse<CloudMedia> mediaResponse = oauthHandler.send(account, new OauthHandler.RestCommand<CloudResponse<CloudMedia>>() {
                @Override
                public CloudResponse<CloudMedia> send(String accessToken) throws UnauthorizedException {
                    MediaServiceAdapter adapter = new MediaServiceAdapter(accessToken);
                    return adapter.getMediaInCollection(collectionId, mAccountHelper.getProfileUrlTemplate(account));
                }
            });

            handleCloudResponseStats(syncResult, mediaResponse);
            removeScheduledGet(scheduledGetId, mediaResponse);
            if (mediaResponse == null) {
                return;
            }
            // Captured before the insert, as in the collections step, for the
            // deleteNotUpdatedRecords call below.
            long timeStamp = System.currentTimeMillis();
            int amount = mDbHelper.insertCloudMediaInCollection(mediaResponse.getData(), collectionId);
            final ArrayList<ContentProviderOperation> cleanUpDeletes = new ArrayList<>();
            cleanUpDeletes.add(mDbHelper.deleteNotUpdatedRecords(CloudColumns.CollectionEntryColumns.URI_MULTIPLE,
                    timeStamp, "collection_cloud_id=?", new String[]{String.valueOf(collectionId)}));

            try {
                mContentResolver.applyBatch(AUTHORITY, cleanUpDeletes);
            } catch (RemoteException | OperationApplicationException e) {
            }

            if (amount > 0) {
                mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE, null);
            }
        }
    }

    /**
     * Keeps a scheduled get for retry unless retrying cannot help. Success removes it, and so does
     * a Fail with a 4xx code, for example 404 / 100 = 4. A Fail with 503 (503 / 100 = 5) or code
     * 0, an IOException, a ParseException or a null response keeps it.
     */
    private void removeScheduledGet(long scheduledGetCacheId, CloudResponse<?> response) {
        if (response != null) {
            switch (response.getResult()) {
                case Success: {
                    mDbHelper.deleteScheduledGet(scheduledGetCacheId);
                    break;
                }
                case Fail: {
                    // client errors (4xx) will not succeed on retry
                    if (response.getResponseCode() > 0 && response.getResponseCode() / 100 == 4) {
                        mDbHelper.deleteScheduledGet(scheduledGetCacheId);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }


    /**
     * The sync thread submits one inserter and two fetchers, then waits on the barrier. The
     * inserter reaches the barrier only after both fetchers have queued their end markers. The
     * fetchers' per-thread counts are then merged, and, for a scheduled get, the get is removed
     * and the sync date updated, or both are left alone.
     */
    private void handlePagedMedia(Account account, SyncResult syncResult, OauthHandler oauthHandler, boolean refreshAll, long scheduledGetId) {
        ExecutorService dbWorker = Executors.newSingleThreadExecutor(createThreadFactory("gpsync_db_inserter"));
        ExecutorService networkWorker = Executors.newFixedThreadPool(2, createThreadFactory("gpsync_network_fetcher"));
        // Two parties: this thread and the inserter, which calls await once it has seen both end
        // markers.
        CyclicBarrier barrier = new CyclicBarrier(2);

        // Bounded at 500 payloads of up to 30 media each. Fetchers wait at most one second for
        // space before dropping a page, so a slow database shows up as skipped entries.
        final BlockingQueue<Payload<Collection<CloudMedia>>> mediaQueue = new ArrayBlockingQueue<>(500);
        CloudMediaInserter dbHelper = new CloudMediaInserter(getContext(), mediaQueue, barrier);
        dbWorker.submit(dbHelper);

        Date updateSince;
        if (refreshAll) {
            //set to beginning of time
            updateSince = new Date(0);
        } else {
            updateSince = SmartyApp.getInstance().getLastCloudMediaSyncDate();
        }

        // First pages 1 and 2 also serve as the end marker codes, whose bits 1 and 2 make up the
        // inserter's completion mask 3. Since each fetcher steps by 2, one fetcher gets odd pages
        // and the other even pages.
        CloudMediaFetcher oddPageFetcher = new CloudMediaFetcher(account, mediaQueue, oauthHandler, 1, updateSince, mAccountHelper);
        CloudMediaFetcher evenPageFetcher = new CloudMediaFetcher(account, mediaQueue, oauthHandler, 2, updateSince, mAccountHelper);
        
        Future<SyncResult> oddPageCount = networkWorker.submit(oddPageFetcher);
        Future<SyncResult> evenPageCount = networkWorker.submit(evenPageFetcher);
        try {
            //thread barrier is alerted when the dbHelper sees the all done 
            //flag that gets set when both network fetchers are done downloading
            //data
            barrier.await();
            // numInserts holds the number of media records each fetcher received, not rows written
            // to the database.
            long amount = oddPageCount.get().stats.numInserts + evenPageCount.get().stats.numInserts;
            Log.d(TAG, "media: db finished, found records: " + amount + ", update since: " + CloudUtil.toUTC(updateSince));
            SyncResult mediaResults = new SyncResult();
            addSyncResults(mediaResults, oddPageCount.get());
            addSyncResults(mediaResults, evenPageCount.get());
            if (scheduledGetId > 0) {
                // A parse error removes the scheduled get without moving the sync date. Any I/O
                // error or dropped page keeps the get and the old date, so the next run fetches
                // from the same point.
                if (mediaResults.stats.numParseExceptions > 0) {
                    //getting parse exceptions might mean the end point has changed or
                    //has a bug, so the scheduled get is dropped
                    mDbHelper.deleteScheduledGet(scheduledGetId);
                } else if (0 == mediaResults.stats.numIoExceptions && 0 == mediaResults.stats.numSkippedEntries) {
                    mDbHelper.deleteScheduledGet(scheduledGetId);
                    //If we got here we succeeded..so its safe to note the current time
                    //as our sync time
                    Date updatedAt = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).getTime();
                    SmartyApp.getInstance().setLastCloudMediaSyncDate(updatedAt);
                }
            }
            // addSyncResults copies only error and skip counters, so the received-record totals
            // stay in mediaResults.
            addSyncResults(syncResult, mediaResults);
        } catch (InterruptedException | BrokenBarrierException | ExecutionException e) {
            // Any of these failures counts as one I/O exception. An interrupt re-sets the thread's
            // interrupt flag so the framework's sync thread still sees it.
            ++syncResult.stats.numIoExceptions;
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        // shutdown lets queued and running tasks finish without interrupting them; the inserter
        // has already left its loop once the barrier tripped.
        networkWorker.shutdown();
        dbWorker.shutdown();
    }

    /**
     * Single unpaged media request, with network and database time measured separately from
     * elapsedRealtime and logged with the total.
     */
    private void handleMedia(final Account account, SyncResult syncResult, OauthHandler oauthHandler) {
        Log.d(TAG, "process sync media request...");
        long totalTime = SystemClock.elapsedRealtime();
        long timestamp = SystemClock.elapsedRealtime();
        CloudResponse<CloudMedia> mediaResponse = oauthHandler.send(account, new OauthHandler.RestCommand<CloudResponse<CloudMedia>>() {
            @Override
            public CloudResponse<CloudMedia> send(String accessToken) throws UnauthorizedException {
                MediaServiceAdapter adapter = new MediaServiceAdapter(accessToken);
                return adapter.getMedia(mAccountHelper.getProfileUrlTemplate(account));
            }
        });
        long networkTime = SystemClock.elapsedRealtime() - timestamp;
        handleCloudResponseStats(syncResult, mediaResponse);
        timestamp = SystemClock.elapsedRealtime();
        if (mediaResponse != null) {
            Log.d(TAG, "received " + mediaResponse.getData().size() + " media records");
            int amount = mDbHelper.insertCloudMedia(mediaResponse.getData());
            if (amount > 0) {
                Log.d(TAG, "inserted " + amount + " media records into db...");
                mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
            }
        } else {
            Log.d(TAG, "got failed media response");
        }
        long insertTime = SystemClock.elapsedRealtime() - timestamp;
        totalTime = SystemClock.elapsedRealtime() - totalTime;
        Log.d(TAG, "get media times. network: " + networkTime + ", db: " + insertTime + ", total: " + totalTime);
    }

    /**
     * Turns a response outcome into SyncResult counters. Null and IOException count as I/O errors,
     * ParseException as a parse error, and Fail is passed on by status code when the code is
     * positive. Success and any other result add nothing.
     */
    public static void handleCloudResponseStats(SyncResult syncResult, CloudResponse<?> response) {
        if (response == null) {
            ++syncResult.stats.numIoExceptions;
        } else {
            switch (response.getResult()) {
                case IOException:
                    ++syncResult.stats.numIoExceptions;
                    break;

                case ParseException:
                    ++syncResult.stats.numParseExceptions;
                    break;

                case Fail:
                    if (response.getResponseCode() > 0) {
                        handleResponseCode(syncResult, response.getResponseCode());
                    }
                    break;

                default: {
                }
            }
        }
    }

    /**
     * Only 5xx codes count, as I/O exceptions (500 / 100 = 5). A 4xx such as 404 adds nothing, and
     * codes in any other range also add nothing.
     */
    private static void handleResponseCode(SyncResult syncResult,
                                           int responseCode) {
        switch (responseCode / 100) {
            case 4:
                break;
            case 5: {
                ++syncResult.stats.numIoExceptions;
                break;
            }
        }
    }

    /**
     * Only the I/O, parse and skip counters are summed; numInserts and the other stats of newData
     * are not carried over.
     */
    private void addSyncResults(SyncResult addTo, SyncResult newData) {
        addTo.stats.numIoExceptions += newData.stats.numIoExceptions;
        addTo.stats.numParseExceptions += newData.stats.numParseExceptions;
        addTo.stats.numSkippedEntries += newData.stats.numSkippedEntries;
    }

    /**
     * Builds a MediaOfTheDay from the first media of the first playlist returned by
     * getPhotoOfTheDayPlaylist, adding one thumbnail for each preview image with its URL and size.
     * Returns null when the status code is not a success or the playlist or its media list is
     * empty.
     */
    private MediaOfTheDay getPod(SyncResult syncResult) {
        CloudResponse<ChannelsPlaylist> podRespone = mChannelsAdapter.getPhotoOfTheDayPlaylist();
        handleCloudResponseStats(syncResult, podRespone);
        if (GPHttpUtil.isSuccess(podRespone.getResponseCode()) && !podRespone.getData().isEmpty()) {
            ChannelsPlaylist podPlaylist = podRespone.getData().get(0);
            if (podPlaylist.getMedia().size() > 0) {
                ChannelsMedia podMedia = podPlaylist.getMedia().get(0);
                MediaOfTheDay day = MediaOfTheDay.newInstance(podMedia.getTitle(), podMedia.getPublishedDate());
                for (ChannelsMedia.PreviewImage previewImage : podMedia.getPreviewImages()) {
                    day.addThumbnail(new MODThumbnail(previewImage.getUrl(), previewImage.getWidth(), previewImage.getHeight()));
                }
                return day;
            }
        }
        return null;
    }

    /**
     * Same steps as getPod, applied to getVideoOfTheDayPlaylist.
     */
    private MediaOfTheDay getVod(SyncResult syncResult) {
        CloudResponse<ChannelsPlaylist> vodRespone = mChannelsAdapter.getVideoOfTheDayPlaylist();
        handleCloudResponseStats(syncResult, vodRespone);
        if (GPHttpUtil.isSuccess(vodRespone.getResponseCode()) && !vodRespone.getData().isEmpty()) {
            ChannelsPlaylist vodPlaylist = vodRespone.getData().get(0);
            if (vodPlaylist.getMedia().size() > 0) {
                ChannelsMedia vodMedia = vodPlaylist.getMedia().get(0);
                MediaOfTheDay day = MediaOfTheDay.newInstance(vodMedia.getTitle(), vodMedia.getPublishedDate());
                for (ChannelsMedia.PreviewImage previewImage : vodMedia.getPreviewImages()) {
                    day.addThumbnail(new MODThumbnail(previewImage.getUrl(), previewImage.getWidth(), previewImage.getHeight()));
                }
                return day;
            }
        }
        return null;
    }

    /**
     * Each item is written to the cache only when its updated date is later than the stored date.
     * After a successful write the title and date are stored and observers are notified. A failed
     * pod cache write counts an I/O error and returns before the vod is checked.
     */
    private void syncMediaOfTheDay(SyncResult syncResult) {
        MediaOfTheDay pod = getPod(syncResult);
        if (pod != null && (SmartyApp.getInstance().getPodDate().before(pod.getUpdated()))) {
            String podPath = mModGateway.writePodToCache(getContext(), pod);
            if (podPath == null) {
                ++syncResult.stats.numIoExceptions;
                return;
            } else {
                SmartyApp.getInstance().setPodTitle(pod.getTitle());
                SmartyApp.getInstance().setPodDate(pod.getUpdated());
                mContentResolver.notifyChange(GoProColumns.PhotoOfTheDay.URI_POD, null);
                if (SmartyApp.getInstance().isWallpaperEnabled()) {
                    // syncWallpaperFromNetwork returns false when the best-fit URL equals the
                    // stored pod source URL; the wallpaper is then set from the cached copy
                    // instead.
                    if (!syncWallpaperFromNetwork(pod)) {
                        mModGateway.setWallpaperFromCache();
                    }
                }
            }
        }

        MediaOfTheDay vod = getVod(syncResult);
        if (vod != null && (SmartyApp.getInstance().getVodDate().before(vod.getUpdated()))) {
            String vodPath = mModGateway.writeVodToCache(getContext(), vod);
            if (vodPath == null) {
                ++syncResult.stats.numIoExceptions;
            } else {
                SmartyApp.getInstance().setVodTitle(vod.getTitle());
                SmartyApp.getInstance().setVodDate(vod.getUpdated());
                mContentResolver.notifyChange(GoProColumns.VideoOfTheDay.URI_VOD, null);
            }
        }
    }

    /**
     * The target height is the larger screen dimension, so the image covers the screen in either
     * orientation; on a 1080x1920 display it is 1920. The download is skipped when the best-fit
     * URL equals the stored pod source URL, and the return value reports whether setWallpaper was
     * called.
     */
    private boolean syncWallpaperFromNetwork(MediaOfTheDay pod) {
        boolean wallpaperSet = false;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int bestFitHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        String bestFit = pod.getThumbnail(MediaOfTheDay.SizingStrategy.HEIGHT, bestFitHeight);
        if (!TextUtils.equals(bestFit, SmartyApp.getInstance().getPodSourceUrl())) {
            setWallpaper(bestFit);
            wallpaperSet = true;
            Log.d("bug", "set wall from network, bestfit height: " + bestFitHeight + ", " + bestFit);
        }
        return wallpaperSet;
    }

    /**
     * Streams the HTTP response straight into WallpaperManager, but only for a success status.
     * Errors are printed and swallowed, and the connection is disconnected in the finally block on
     * every path.
     */
    private void setWallpaper(String fileUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(fileUrl);
            conn = (HttpURLConnection) url.openConnection();
            if (GPHttpUtil.isSuccess(conn.getResponseCode())) {
                mWallpaperManager.setStream(conn.getInputStream());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Each factory has its own counter starting at 1, so the fetcher pool's threads are named
     * gpsync_network_fetcher_1 and gpsync_network_fetcher_2.
     */
    static ThreadFactory createThreadFactory(final String name) {
        return new ThreadFactory() {
            private final AtomicInteger mId = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, name + "_" + mId.getAndIncrement());
            }

        };
    }

    /**
     * Each constant has its own bit, which lets sets of endpoints be stored as one integer mask,
     * and a precedence that orders the command loop in syncCloudEndpoints.
     */
    public enum CloudEndpointFlags {
        GetMedia(1, 9),
        GetCollections(1 << 1, 10),
        PostMediaCollection(1 << 2, 4),
        PostMediaCollectionEntry(1 << 3, 7),
        DeleteMediaCollection(1 << 4, 6),
        DeleteMediaCollectionEntry(1 << 5, 8),
        DeleteMedia(1 << 6, 3),
        PutMedia(1 << 7, 2),
        PutMediaCollection(1 << 8, 5),
        PostMedia(1 << 9, 1),
        GetVerticals(1 << 10, 0),
        GetGearUsed(1 << 11, 0),
        PostHiLights(1 << 12, 11),
        GetHiLights(1 << 13, 12),
        PostToProfile(1 << 14, 13);

        private final int mOperationFlag;
        /**
         * Lower values run earlier in syncCloudEndpoints; GetVerticals and GetGearUsed share 0 and
         * are then ordered by their bits.
         */
        private final int mPrecedence;

        CloudEndpointFlags(int operationFlag, int precedence) {
            mOperationFlag = operationFlag;
            mPrecedence = precedence;
        }

        /**
         * Decodes a mask into the flags whose bit is set. For example, opValue 5 is 1 | 4, giving
         * GetMedia and PostMediaCollection; bits with no matching constant are ignored.
         */
        public static EnumSet<CloudEndpointFlags> getEndpoints(long opValue) {
            EnumSet<CloudEndpointFlags>  operations = EnumSet.noneOf(CloudEndpointFlags.class);
            for (CloudEndpointFlags flag : CloudEndpointFlags.values()) {
                if (flag.mOperationFlag == (flag.mOperationFlag & opValue)) {
                    operations.add(flag);
                }
            }

            return operations;
        }

        public static int getFlagValue(CloudEndpointFlags flag) {
            return flag.mOperationFlag;
        }

        /**
         * Encodes a set as the OR of its bits, for example {GetCollections, PutMedia} gives 2 |
         * 128 = 130. The highest bit, 1 << 14, fits in an int, and an empty set gives 0.
         */
        public static int getFlagValue(Set<CloudEndpointFlags> flags) {
            int result = 0;
            for (CloudEndpointFlags flag : flags) {
                result |= flag.mOperationFlag;
            }
            return result;
        }
    }

    /**
     * Single consumer for handlePagedMedia. take blocks until a payload arrives. Data payloads
     * (code 0 or less) are inserted and observers notified. End markers are ORed into mFlag until
     * both fetcher codes have arrived, and then the barrier releases the waiting sync thread.
     */
    static class CloudMediaInserter implements Callable<Void> {
        /**
         * Touched only by the inserter's own thread, so no synchronization is needed.
         */
        private int mFlag;
        private final BlockingQueue<Payload<Collection<CloudMedia>>> mData;
        private final CyclicBarrier mBarrier;
        private final CloudSyncHelper mDbHelper;
        private final ContentResolver mContentResolver;

        public CloudMediaInserter(Context context, BlockingQueue<Payload<Collection<CloudMedia>>> data, CyclicBarrier barrier) {
            mData = data;
            mBarrier = barrier;
            mDbHelper = new CloudSyncHelper(context);
            mContentResolver = context.getContentResolver();
        }

        @Override
        public Void call() throws Exception {

            while (!Thread.currentThread().isInterrupted()) {
                Payload<Collection<CloudMedia>> current = mData.take();
                //if the terminal passCode is non zero, we need to determine if we are all done.
                if (current.mCode <= 0) {
                    int amount = mDbHelper.insertCloudMedia(current.mPayload);
                    if (amount > 0) {
                        mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
                    }
                } else {
                    mFlag |= current.mCode;
                    // If fetcher 2 ends first, mFlag is 2, and 2 & 3 = 2, so consuming continues;
                    // when fetcher 1's marker arrives mFlag becomes 3. Each fetcher queues its
                    // marker after its last data, and the queue is FIFO, so every page queued by
                    // either fetcher has been inserted by then.
                    if ((mFlag & 3) == 3) {
                        //if we got here, then we are expecting no futher data so
                        //we raise the proper alert
                        mBarrier.await();
                        break;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Follows the same end-marker and barrier rules as CloudMediaInserter, but calls
     * insertCloudMedia with an index for each data payload.
     */
    static class CloudMediaInserterWithDups implements Callable<Void> {
        private static final int NUMBER_OF_DUPS = 300;
        private int mFlag;
        private final BlockingQueue<Payload<Collection<CloudMedia>>> mData;
        private final CyclicBarrier mBarrier;
        private final CloudSyncHelper mDbHelper;
        private final ContentResolver mContentResolver;

        public CloudMediaInserterWithDups(Context context, BlockingQueue<Payload<Collection<CloudMedia>>> data, CyclicBarrier barrier) {
            mData = data;
            mBarrier = barrier;
            mDbHelper = new CloudSyncHelper(context);
            mContentResolver = context.getContentResolver();
        }

        @Override
        public Void call() throws Exception {

            while (!Thread.currentThread().isInterrupted()) {
                Payload<Collection<CloudMedia>> current = mData.take();
                //if the terminal passCode is non zero, we need to determine if we are all done.
                if (current.mCode <= 0) {
                    // i runs from 1 to 299, so each payload is passed to insertCloudMedia 299
                    // times, logging each result.
                    for (int i = 1; i < NUMBER_OF_DUPS; i++) {
                        int amount = mDbHelper.insertCloudMedia(current.mPayload, i);
                        Log.d(TAG, "insert records: " + amount);
                        if (amount > 0) {
                            mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
                        }
                    }
                } else {
                    mFlag |= current.mCode;
                    if ((mFlag & 3) == 3) {
                        //if we got here, then we are expecting no futher data so
                        //we raise the proper alert
                        mBarrier.await();
                        break;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Message passed from the fetcher threads to the inserter thread. A code of
     * zero carries data; a non-zero code marks the fetcher with that first page
     * as finished.
     */
    static class Payload<T> {
        private final int mCode;
        private final T mPayload;

        public Payload(int code, T data) {
            mCode = code;
            mPayload = data;
        }
    }

    /**
     * Producer that pages through media, 30 per page, starting at its first page and stepping by
     * 2. Each page is queued for the inserter, and the total number of records received is
     * returned in numInserts.
     */
    static class CloudMediaFetcher implements Callable<SyncResult> {
        private final Account mAccount;
        private final BlockingQueue<Payload<Collection<CloudMedia>>> mData;
        private final OauthHandler mOauthHandler;
        private final int mFirstPage;
        private final Date mUpdateSince;
        private final AccountManagerHelper mAccountManagerHelper;

        public CloudMediaFetcher(Account account,
                                 BlockingQueue<Payload<Collection<CloudMedia>>> data,
                                 OauthHandler oauthHandler, int firstpage, Date lastUpdate,
                                 AccountManagerHelper accountManagerHelper) {
            mAccount = account;
            mData = data;
            mOauthHandler = oauthHandler;
            mFirstPage = firstpage;
            mUpdateSince = lastUpdate;
            mAccountManagerHelper = accountManagerHelper;
        }

        @Override
        public SyncResult call() throws Exception {
            SyncResult result = new SyncResult();
            int page = mFirstPage;
            int amount = 0;
            try {
                while (true) {
                    // The lambda-like anonymous class needs an effectively final copy of the page
                    // number.
                    final int currentPage = page;
                    PagedCloudResponse<CloudMedia> mediaResponse =
                            mOauthHandler.send(mAccount,
                                    new OauthHandler.RestCommand<PagedCloudResponse<CloudMedia>>() {
                                        @Override
                                        public PagedCloudResponse<CloudMedia> send(String accessToken)
                                                throws UnauthorizedException {
                                            MediaServiceAdapter adapter =
                                                    new MediaServiceAdapter(accessToken);
                                            return adapter.getMedia(currentPage, 30,
                                                    mUpdateSince, mAccountManagerHelper.getProfileUrlTemplate(mAccount));
                                        }
                                    });

                    handleCloudResponseStats(result, mediaResponse);
                    if (mediaResponse != null) {
                        amount += mediaResponse.getData().size();
                        // Stepping continues from the page number the server reports. With
                        // totalPages 5, fetcher 1 gets pages 1, 3, 5 and fetcher 2 gets 2, 4, then
                        // stops because 6 > 5.
                        page = mediaResponse.getPage();
                        int totalPages = mediaResponse.getTotalPages();
                        // On timeout the page is dropped and counted as skipped, and fetching goes
                        // on with the next page.
                        if (!mData.offer(new Payload<Collection<CloudMedia>>(0, mediaResponse.getData()),
                                1000, TimeUnit.MILLISECONDS)) {
                            ++result.stats.numSkippedEntries;
                        }

                        page += 2;
                        if (page > totalPages) {
                            break;
                        }
                    } else {
                        // A null response has already been counted as an I/O error by
                        // handleCloudResponseStats, and this fetcher stops.
                        break;
                    }
                }
            } catch (Throwable e) {
                // any failure ends this fetcher; the partial result is still reported
            } finally {
                // put waits for space instead of timing out, so the inserter receives this
                // fetcher's end marker even after an exception; without it the inserter would
                // never reach the barrier.
                mData.put(new Payload<Collection<CloudMedia>>(mFirstPage, null));
                result.stats.numInserts = amount;
            }
            return result;
        }
    }
}
