/*
 * Queues cloud media downloads with the system DownloadManager and tracks each one until the
 * system reports it finished, then records the file in the app's media store and shows
 * notifications. enqueue marks a cloud id pending, builds a request and posts the DownloadManager
 * call to a private HandlerThread, which then stores the download-id-to-cloud-id pair. A receiver
 * registered in onCreate handles completion broadcasts on the main thread, removes the pair and
 * posts the media-store work back to the handler thread. Local clients bind through
 * DownloadManagerBinder; when a completion leaves no downloads tracked, the service stops itself
 * and quits its thread.
 */
package com.torterex.smarty.service;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LongSparseArray;

import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaType;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.MediaLibraryListActivity;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaStoreHelper;
import com.torterex.smarty.domain.applogic.ota.OtaPreferenceUtil;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;

import java.util.HashSet;
import java.util.Set;

public class CloudMediaDownloadManagerService extends Service {
    /**
     * Each notification id also serves as the request code of its delete PendingIntent, and the
     * downloading one is cancelled once nothing is tracked.
     */
    private static final int NOTIFICATION_ID_DOWNLOADING = 1000;
    private static final int NOTIFICATION_ID_DOWNLOADED = 1001;
    private static final int NOTIFICATION_ID_FAILURE = 1002;
    private static final String ACTION_NOTIFICATION_DELETED = "com.torterex.smarty.action.NOTIFICATION_DELETED";
    private static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    private static final String TAG = CloudMediaDownloadManagerService.class.getSimpleName();
    /**
     * Distinct request codes keep the two content PendingIntents apart, since differing extras
     * alone do not make PendingIntents different.
     */
    private static final int REQUEST_CODE_CLOUD_ALL_MEDIA = 0;
    private static final int REQUEST_CODE_GOPRO_ALBUM =     1;

    public static final String ACTION_DOWNLOAD_SUCCESS = "com.torterex.smarty.service.action.DOWNLOAD_SUCCESS";
    public static final String ACTION_DOWNLOAD_FAILURE = "com.torterex.smarty.service.action.DOWNLOAD_FAILURE";
    public static final String EXTRA_CLOUD_ID = "extra_cloud_id";

    /**
     * Returned by the lookups when an id is not in mCloudIdArray; any other return value is the id
     * itself.
     */
    public static final long STATUS_NOT_QUEUED =             -2;
    public static final long STATUS_PAUSED_PENDING_OR_RUNNING = -1;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Tells whether mHandlerThread is live; it is volatile because stopService clears it from the
     * handler thread while startBackgroundThread reads it on the main thread.
     */
    private volatile boolean mRunning;

    private BroadcastReceiver mReceiver;

    private DownloadManager mDownloadManager;
    private NotificationManager mNotificationManager;

    /**
     * Running counts shown in the downloaded and failure notifications. They are static so the
     * static DeleteNotificationReceiver can reset them, which means they keep growing across
     * downloads until the user dismisses the matching notification.
     */
    private static int mTallyDownloaded;
    private static int mTallyFailed;

    /**
     * Maps a DownloadManager download id to its cloud id; it is guarded by this service's monitor
     * together with mPendingCloudIds.
     */
    private LongSparseArray<Long> mCloudIdArray;
    /**
     * Holds cloud ids accepted by enqueue whose DownloadManager call has not run yet. An id moves
     * from here into mCloudIdArray under one lock, so it is in one of the two collections from
     * acceptance until completion.
     */
    private final Set<Long> mPendingCloudIds = new HashSet<>();

    private MediaStoreHelper mMediaStoreHelper;
    private DownloadManagerBinder mBinder = new DownloadManagerBinder();
    private CloudMediaGateway mCloudMediaGateway;

    @Override
    public void onCreate() {
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        mCloudIdArray = new LongSparseArray<>();
        mMediaStoreHelper = new MediaStoreHelper();
        // Runs on the main thread; onHandleDownloadComplete ignores download ids that are not in
        // mCloudIdArray.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    onHandleDownloadComplete(context, intent);
                }
            }
        };
        registerReceiver(mReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mCloudMediaGateway = new CloudMediaGateway(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed; the intent is
        // never read, so a null one on restart changes nothing.
        startBackgroundThread();
        return START_STICKY;
    }

    /**
     * Called from the completion tasks once no downloads remain tracked. Clearing mRunning makes
     * the next enqueue or bind create a fresh HandlerThread, and quitSafely still runs messages
     * that are already due.
     */
    public void stopService() {
        mRunning = false;
        stopSelf();
        if (mHandlerThread != null) {
            mHandlerThread.getLooper().quitSafely();
        }
    }

    @Override
    public void onDestroy() {
        // quit discards messages still in the queue, so enqueue tasks that have not run yet are
        // dropped.
        mRunning = false;
        if (mHandlerThread != null && mHandlerThread.getLooper() != null) {
            mHandlerThread.getLooper().quit();
        }

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        startBackgroundThread();
        return mBinder;
    }

    /**
     * Creates the worker thread only when none is running; onStartCommand, onBind and enqueue all
     * call it, so mHandler is set before any post.
     */
    private void startBackgroundThread() {
        if (!mRunning) {
            mRunning = true;
            mHandlerThread = new HandlerThread("DownloadManagerThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
    }

    /**
     * Linear scan of values that returns the matching cloud id itself, or STATUS_NOT_QUEUED. For a
     * map {55: 7}, asking for 7 returns 7 and asking for 9 returns -2. Only mCloudIdArray is
     * searched, not mPendingCloudIds.
     */
    private synchronized Long findQueuedCloudId(long cloudId) {
        Long value = STATUS_NOT_QUEUED;
        int size = mCloudIdArray.size();
        for (int i = 0; i < size; i++) {
            Long cloudIdValue = mCloudIdArray.valueAt(i);
            if (cloudIdValue == cloudId) {
                value = cloudIdValue;
                break;
            }
        }

        return value;
    }

    /**
     * Same scan over the keys, which are download ids; it lets completions of untracked downloads
     * be ignored.
     */
    private synchronized Long findQueuedDownloadId(long downloadId) {
        Long value = STATUS_NOT_QUEUED;
        int size = mCloudIdArray.size();
        for (int i = 0; i < size; i++) {
            Long downloadIdValue = mCloudIdArray.keyAt(i);
            if (downloadIdValue == downloadId) {
                value = downloadId;
                break;
            }
        }

        return value;
    }

    /**
     * The check and the add happen under one lock, so two callers with the same cloud id cannot
     * both pass; add also returns false when the id is already pending.
     */
    private synchronized boolean markPending(long cloudId) {
        return findQueuedCloudId(cloudId) == STATUS_NOT_QUEUED && mPendingCloudIds.add(cloudId);
    }

    private synchronized int trackedCount() {
        return mCloudIdArray.size();
    }

    /**
     * Does nothing when the cloud id is already tracked or waiting for its posted task. The map
     * entry is written only when the posted task runs.
     */
    public void enqueue(final long cloudId, final CloudMediaType type, String url, String filename) {
        // Only the first call for a cloud id builds a request; later calls return at once until
        // the completion handling removes the id.
        if (markPending(cloudId)) {
            Uri uri = Uri.parse(url).normalizeScheme();

            final DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDescription(filename);

            // Photos get image/jpg and the video-like types get video/mp4; any other type leaves
            // the MIME type unset on the request.
            if (type == CloudMediaType.Photo) {
                request.setMimeType("image/jpg");
            } else if (type == CloudMediaType.Video || type == CloudMediaType.Burst || type == CloudMediaType.TimeLapse) {
                request.setMimeType("video/mp4");
            }

            // The Wi-Fi-only preference limits the download to Wi-Fi; otherwise mobile data is
            // allowed as well.
            if (OtaPreferenceUtil.isWifiOnly()) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            } else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            }

            // Files land in the public DCIM directory under com.torterex.smarty/GoPro. The system
            // notification and the Downloads UI entry are hidden because this service shows its
            // own notifications.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM + "/com.torterex.smarty/GoPro/", filename);
            request.setTitle(filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setVisibleInDownloadsUi(false);

            // Recreates the thread if stopService ended it after the last download finished.
            startBackgroundThread();

            // DownloadManager.enqueue runs on the worker thread. Recording the id and clearing the
            // pending mark in one synchronized block keeps the id visible to markPending the whole
            // time.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    long id = mDownloadManager.enqueue(request);
                    synchronized (CloudMediaDownloadManagerService.this) {
                        mCloudIdArray.put(id, cloudId);
                        mPendingCloudIds.remove(cloudId);
                    }
                    // Shows the tracked count at this moment; the downloading notification is
                    // refreshed only here, not when downloads finish.
                    showDownloadingNotification();
                }
            });
        }
    }

    /**
     * True only after the posted task has stored the download id; a cloud id that is still pending
     * reports false.
     */
    public boolean isPausedPendingOrRunning(long cloudId) {
        return (findQueuedCloudId(cloudId) != STATUS_NOT_QUEUED);
    }

    /**
     * Three tracked downloads give "3" plus the items string and one gives "1" plus the item
     * string; a count of 0 also uses the singular string.
     */
    private void showDownloadingNotification() {
        int size = trackedCount();
        String items = (size > 1) ? getString(R.string.items)
                : getString(R.string.item);
        StringBuilder sb = new StringBuilder(3);
        sb.append(String.valueOf(size)).append(" ").append(items);
        showNotification(getString(R.string.downloading), sb.toString(), true, NOTIFICATION_ID_DOWNLOADING, false);
    }

    private void showDownloadedNotification() {
        String items = (mTallyDownloaded > 1) ? getString(R.string.items)
                : getString(R.string.item);
        StringBuilder sb = new StringBuilder(3);
        sb.append(String.valueOf(mTallyDownloaded)).append(" ").append(items);
        showNotification(getString(R.string.downloaded), sb.toString(), false, NOTIFICATION_ID_DOWNLOADED, true);
    }

    private void showDownloadFailureNotification() {
        String items = (mTallyFailed > 1) ? getString(R.string.items)
                : getString(R.string.item);
        StringBuilder sb = new StringBuilder(4);
        // The count is appended directly after the unable_to_download text, with no separator
        // added here.
        sb.append(getString(R.string.unable_to_download)).append(String.valueOf(mTallyFailed)).append(" ").append(items);
        showNotification(getString(R.string.download_failure), sb.toString(), false, NOTIFICATION_ID_FAILURE, true);
    }

    @SuppressLint("InlinedApi")
	private void showNotification(String title, String body, boolean showProgress, int notificationId, boolean sound) {
        Resources res = getResources();
        // The decoded bitmap is used as the large icon only in the pre-Lollipop branch.
        Bitmap notificationBitmap = BitmapFactory.decodeResource(res, R.drawable.icon);

        Notification.Builder builder = new Notification.Builder(this);

        int defaults = Notification.DEFAULT_LIGHTS;

        if (sound) {
            defaults = defaults | Notification.DEFAULT_SOUND;
        }

        // From Lollipop on, VISIBILITY_PRIVATE shows the title-only public version on a secure
        // lock screen instead of the full text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.Builder publicNotificationBuilder = new Notification.Builder(this);
            Notification publicNotification = publicNotificationBuilder
                    .setContentTitle(title)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .build();

            builder.setContentTitle(title)
                    .setContentText(body)
             .setSmallIcon(R.drawable.icon_notification);

            if (showProgress) {
                // The bar is indeterminate, so the 100 and 0 values are ignored.
                builder.setProgress(100, 0, true);
            }
            builder.setDefaults(defaults)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(publicNotification);
        } else {
            builder.setSmallIcon(R.drawable.icon_notification)
            .setLargeIcon(notificationBitmap)
            .setContentTitle(title)
            .setContentText(body);

            if (showProgress) {
                builder.setProgress(100, 0, true);
            }
            builder.setDefaults(defaults)
            .setPriority(Notification.PRIORITY_HIGH);
        }

        Intent intent = new Intent(this, MediaLibraryListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = null;
        // A tap on the downloading or failure notification opens the all-media list, and a tap on
        // the downloaded notification opens the album fragment; FLAG_ONE_SHOT lets each
        // PendingIntent fire once.
        switch (notificationId) {
            case NOTIFICATION_ID_DOWNLOADING:
            case NOTIFICATION_ID_FAILURE:
                intent.putExtra("extra_key_for_fragment_to_add", CloudMediaCollectionType.ALL_MEDIA.getKey());
                pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE_CLOUD_ALL_MEDIA, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                break;
            case NOTIFICATION_ID_DOWNLOADED:
                intent.putExtra("extra_key_for_fragment_to_add", "tag_fragment_gopro_album");
                pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE_GOPRO_ALBUM, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                break;
            default:
                break;
        }
        builder.setContentIntent(pendingIntent);

        Intent deleteIntent = new Intent(getApplicationContext(),
                DeleteNotificationReceiver.class);
        deleteIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        deleteIntent.setAction(ACTION_NOTIFICATION_DELETED);
        // Each notification id uses its own request code, so FLAG_CANCEL_CURRENT cancels only the
        // previous delete intent of the same notification.
        PendingIntent deleteNotificationPendingIntent = PendingIntent
                .getBroadcast(getApplicationContext(), notificationId,
                        deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(deleteNotificationPendingIntent);

        builder.setAutoCancel(true);
        // Posting again with the same id replaces the earlier notification of that kind.
        mNotificationManager.notify(notificationId, builder.build());
    }

    private void onHandleDownloadComplete(Context context, Intent intent) {
        // The -1 default marks a missing extra; that value and ids not in mCloudIdArray are
        // ignored.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (downloadId > -1 && findQueuedDownloadId(downloadId) != STATUS_NOT_QUEUED) {
            final DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            final Cursor cursor = mDownloadManager.query(query);
            // When the cursor is empty the method returns and the map entry stays in place.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            int index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            final int status = cursor.getInt(index);
            final long cloudId;
            // The entry is removed before any branch, so trackedCount already excludes this
            // download when the posted task checks it for zero.
            synchronized (this) {
                cloudId = mCloudIdArray.get(downloadId);
                mCloudIdArray.remove(downloadId);
            }

            // The success broadcast goes out at once. The media-store work moves to the worker
            // thread, which now owns the cursor and closes it.
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                Intent successIntent = new Intent(ACTION_DOWNLOAD_SUCCESS);
                successIntent.putExtra(EXTRA_CLOUD_ID, cloudId);
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(successIntent);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // if image or video, add to DB provider
                        if (cursor.moveToFirst()) {
                            String mediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                            boolean isImage = mediaType.startsWith("image");
                            boolean isVideo = mediaType.startsWith("video");
                            if (isImage || isVideo) {
                                Uri localUri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                                String localFileName = localUri.getPath();
                                String currentGoProAccountId = SmartyApp.getInstance().getCurrentGoProUser();
                                CloudMedia cloudMedia = mCloudMediaGateway.getCloudMedia(currentGoProAccountId, cloudId);
                                AppRollMedia appRollMedia = new AppRollMedia();

                                if (isVideo) {
                                    // Integer division truncates the remainder, so 12500 becomes
                                    // 12.
                                    int duration = cloudMedia.getDuration() / 1000;
                                    appRollMedia.setDuration(duration);
                                    // Video entries get type 2 and are marked playable; images get
                                    // type 1.
                                    appRollMedia.setType(2);
                                    appRollMedia.setIsPlayable(true);
                                } else {
                                    appRollMedia.setType(1);
                                }
                                appRollMedia.setMimeType(mediaType);
                                appRollMedia.setCreated(System.currentTimeMillis());
                                // COLUMN_LOCAL_FILENAME supplies the stored source path, while the
                                // scanner below uses the path taken from COLUMN_LOCAL_URI.
                                String destUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                Uri sourceUri = Uri.parse(destUri);
                                appRollMedia.setSourceUri(sourceUri);       // The URI to the actual media
                                String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                                appRollMedia.setDescription(description);

                                mMediaStoreHelper.insertMedia(CloudMediaDownloadManagerService.this, appRollMedia, destUri);
                                // Scanning the file lets the system media index pick it up as
                                // well.
                                MediaScannerConnection.scanFile(getBaseContext(), new String[]{localFileName}, null, null);
                            }
                        }

                        cursor.close();
                        // Counted whether or not a media row was inserted.
                        mTallyDownloaded++;
                        showDownloadedNotification();
                        // When no downloads are tracked, the service ends; an id still waiting in
                        // mPendingCloudIds does not count here.
                        if (trackedCount() == 0) {
                            mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOADING);
                            stopService();
                        }
                    }
                });
            } else if (DownloadManager.STATUS_FAILED == status) {
                Intent failureIntent = new Intent(ACTION_DOWNLOAD_FAILURE);
                failureIntent.putExtra(EXTRA_CLOUD_ID, cloudId);
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(failureIntent);
                // On the worker thread, and only if the cursor still has its row, the record is
                // removed from DownloadManager, the failure tally rises, and the service stops
                // when nothing is tracked.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cursor.moveToFirst()) {
                            mTallyFailed++;
                            mDownloadManager.remove(downloadId);
                            showDownloadFailureNotification();
                            if (trackedCount() == 0) {
                                mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOADING);
                                stopService();
                            }
                        }
                        cursor.close();
                    }
                });
            } else {
                // Other statuses only close the cursor; the entry removed above is not put back,
                // so such a download is no longer tracked.
                cursor.close();
            }
        }
    }

    /**
     * Handles the delete intent from showNotification and resets the tally of the dismissed
     * notification, so the next notification of that kind counts from one; id 0 or the downloading
     * id changes nothing.
     */
    public static class DeleteNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
            switch (notificationId) {
                case NOTIFICATION_ID_DOWNLOADED:
                    mTallyDownloaded = 0;
                    break;
                case NOTIFICATION_ID_FAILURE:
                    mTallyFailed = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bound clients call getService to reach enqueue and isPausedPendingOrRunning directly, which
     * works only within the same process.
     */
    public class DownloadManagerBinder extends Binder {
        public CloudMediaDownloadManagerService getService() {
            return CloudMediaDownloadManagerService.this;
        }
    }
}
