/*
 * Shows cloud media items in a swipeable pager, loaded through a cursor loader from a content
 * provider, with menu actions to undelete, open info, publish, download, share and cast the
 * current item. onCreate reads intent extras that shape the loader query, and onCreateLoader turns
 * them into a provider URI scoped to one collection or to all of the user's media. Detail pages
 * report each item's download URL and file name through showingImageForMediaItem, and the download
 * action later looks them up by mCurrentCloudId, which onPageSelected keeps current. The download
 * service is bound in onResume and unbound in onPause; local broadcasts then clear the progress
 * for the item on screen. Menu state is recomputed in onPrepareOptionsMenu whenever
 * invalidateOptionsMenu is called, from download progress changes, page changes or provider change
 * notifications.
 */
package com.torterex.smarty.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudPublishingState;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.DetailActivityBase;
import com.torterex.smarty.activity.fragment.MediaLibraryCloudMediaDetailFragment;
import com.torterex.smarty.activity.fragment.SimpleDialogFragment;
import com.torterex.smarty.activity.loader.cloud.CloudCursorLoaderBase;
import com.torterex.smarty.domain.analytics.GATracker;
import com.torterex.smarty.domain.applogic.data.SelectionParameters;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.applogic.mediaLibrary.cloud.PublishFlowFacade;
import com.torterex.smarty.domain.applogic.mediaLibrary.cloud.PublishTask;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.domain.model.mediaLibrary.CloudMediaThumbnail;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;
import com.torterex.smarty.provider.CloudColumns;
import com.torterex.smarty.service.CloudMediaDownloadManagerService;
import com.torterex.smarty.util.GetBestPreviewImageUtil;
import com.torterex.smarty.view.listeners.CloudMediaCursorPagerAdapter;
import com.torterex.smarty.view.listeners.ViewPagerWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds the detail base to Cursor data, CloudMediaThumbnail items and a cursor pager adapter, and
 * takes showingImageForMediaItem calls that fill the download lookup map.
 */
public class CloudMediaDetailActivity extends DetailActivityBase<Cursor, CloudMediaThumbnail, CloudMediaCursorPagerAdapter>
implements MediaLibraryCloudMediaDetailFragment.Callbacks {

    // EXTRAS
    public static final String EXTRA_LOADER_SELECTION = "extra_loader_selection";
    /**
     * Passed with the selection into SelectionParameters for the loader query.
     */
    public static final String EXTRA_LOADER_SELECTION_ARGS = "extra_loader_selection_args";
    /**
     * A value above zero scopes the loader URI to that collection; the default of -1 loads all of
     * the user's media.
     */
    public static final String EXTRA_LOADER_COLLECTION_ID = "extra_loader_collection_id";
    /**
     * Serializable CloudMediaCollectionType; DELETED_MEDIA makes the menu offer undelete instead
     * of delete.
     */
    public static final String EXTRA_MEDIA_DETAIL_TYPE = "extra_media_detail_type";

    private static final String TAG = CloudMediaDetailActivity.class.getSimpleName();

    /**
     * Returned by getLoaderId.
     */
    private static final int LOADER_CLOUD_MEDIA = 0x00;

    /**
     * Code the UriMatcher returns for the media URI.
     */
    private static final int CODE_POSTS_FOR_USER = 1;

    /**
     * Read once when the activity is constructed and never updated; onGoProUserChangedWhilePaused
     * finishes the activity instead of reloading for a new user.
     */
    private String mGoProUserId = SmartyApp.getInstance().getCurrentGoProUser();
    private String mLoaderSelection;
    private String[] mLoaderSelectionArgs;
    private long mLoaderCollectionId;

    private Uri mMediaColumnsUri;
    private UriMatcher mUriMatcher;

    private CloudMediaGateway mGateway;

    private CloudMediaCollectionType mCloudMediaCollectionType;

    private ProgressBar mProgressBar;

    /**
     * Cleared by showDownloadingProgress and set by hideDownloadingProgress; onPrepareOptionsMenu
     * applies it to the download item.
     */
    private boolean mDownloadButtonEnabled;

    /**
     * Keyed by cloud id, with the pair holding download URL then file name; filled by
     * showingImageForMediaItem and read by the download menu action.
     */
    private Map<Long, Pair<String, String>> mDownloadInfoMap;

    /**
     * Cloud id of the item on screen, set in onPageSelected; stays 0 until a page with media is
     * selected.
     */
    private long mCurrentCloudId;

    private CloudMediaDownloadManagerService mDownloadManagerService;

    /**
     * Holds bindService's return value and is cleared when the service disconnects.
     */
    private boolean mServiceBound;

    private ServiceConnection mServiceConnection;

    private Handler mHandler;

    private View mPublishingProgress;

    /**
     * Registered only while resumed; both download success and failure end the progress display.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra yields 0, which matches only while no page has set mCurrentCloudId.
            long cloudId = intent.getLongExtra("extra_cloud_id", 0L);
            // Broadcasts for items not on screen are ignored; their progress is re-synced from the
            // service when that page is selected.
            if (mCurrentCloudId == cloudId) {
                hideDownloadingProgress();
            }
        }
    };

    private BroadcastReceiver mConnectivityListener = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Counts as connected only with a non-null active network that is both connected and
            // available; no default network means offline.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
            CloudMediaDetailActivity.this.onConnectivityChanged(isConnected);
        }
    };

    private IVideoCastConsumer mCastListener = new VideoCastConsumerImpl() {
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
            // Once a cast session's app connects, the current page is sent at once rather than
            // waiting for the next page change.
            castCurrentMedia();
        }
    };

    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            int found = mUriMatcher.match(mMediaColumnsUri);
            switch (found) {
                case CODE_POSTS_FOR_USER:
                    // Invalidating re-runs onPrepareOptionsMenu, which re-reads the current item's
                    // publishing state from the refreshed data.
                    invalidateOptionsMenu();
                    break;
            }
        }
    };

    /**
     * Suppression covers the HashMap with Long keys created below.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so the loader fields are set if the base class
        // creates the loader during its onCreate; the intent must carry extras, since the bundle
        // is used without a null check.
        Bundle bundle = getIntent().getExtras();
        // A missing selection becomes an empty string.
        mLoaderSelection = bundle.getString(EXTRA_LOADER_SELECTION, "");
        mLoaderSelectionArgs = bundle.getStringArray(EXTRA_LOADER_SELECTION_ARGS);
        mLoaderCollectionId = bundle.getLong(EXTRA_LOADER_COLLECTION_ID, -1);
        // Null when absent; a null type is treated like any non-deleted collection in
        // onPrepareOptionsMenu.
        mCloudMediaCollectionType = (CloudMediaCollectionType) getIntent().getSerializableExtra(EXTRA_MEDIA_DETAIL_TYPE);

        mMediaColumnsUri = CloudColumns.MediaColumns.URI_MULTIPLE;
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Maps the exact authority and path of URI_MULTIPLE to CODE_POSTS_FOR_USER.
        mUriMatcher.addURI(mMediaColumnsUri.getAuthority(), mMediaColumnsUri.getPath(), CODE_POSTS_FOR_USER);
        // Passing true also reports changes to descendant URIs; the observer stays registered
        // until onDestroy.
        getContentResolver().registerContentObserver(mMediaColumnsUri, true, mContentObserver);

        super.onCreate(savedInstanceState);
        mGateway = new CloudMediaGateway(this);
        // View lookups come after super.onCreate, once the base class has set up the layout.
        mProgressBar = (ProgressBar) findViewById(R.id.download_progress_bar);
        mDownloadButtonEnabled = true;
        mDownloadInfoMap = new HashMap<>();
        mHandler = new Handler();
        mPublishingProgress = findViewById(R.id.publish_progress);
    }

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProUserId) {
        // mGoProUserId is fixed at construction, so a user change closes the screen instead of
        // showing another user's media.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with the unregister in onStop, so connectivity changes update the warning only
        // while the activity is started.
        registerReceiver(mConnectivityListener, intentFilter);

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // Local broadcasts only; the receiver is unregistered in onPause.
        filter.addAction("com.torterex.smarty.service.action.DOWNLOAD_SUCCESS");
        filter.addAction("com.torterex.smarty.service.action.DOWNLOAD_FAILURE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        // Binds on every resume; onPause unbinds when mServiceBound is true.
        connectToService();
        mCastManager.addVideoCastConsumer(mCastListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        if (mServiceBound) {
            unbindService(mServiceConnection);
        }
        mHandler.removeCallbacksAndMessages(null);
        mCastManager.removeVideoCastConsumer(mCastListener);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, mirroring its registration after super.onStart.
        unregisterReceiver(mConnectivityListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mContentObserver != null) {
            // Ends the observer registered in onCreate.
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation;
        // In landscape the title stays visible while download progress shows, matching
        // showDownloadingProgress.
        if (isLandscape && (mProgressBar.getVisibility() == View.VISIBLE)) {
                mTitleTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        //added for Chromecast
        mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Disabled while a download for the current item is in progress.
        menu.findItem(R.id.menu_item_download).setEnabled(mDownloadButtonEnabled);

        // Exactly one of delete and undelete stays in the menu; only DELETED_MEDIA keeps undelete.
        if (mCloudMediaCollectionType != CloudMediaCollectionType.DELETED_MEDIA) {
            menu.removeItem(R.id.menu_item_undelete);
        } else {
            menu.removeItem(R.id.menu_item_delete);
        }

        CloudMedia cloudMedia = getCurrentCloudMedia();
        // With no current item the publish item and progress banner are left as they were.
        if (cloudMedia != null) {
            CloudPublishingState publishingState = cloudMedia.getPublishingState();
            // Unpublished items can be published; Publishing shows the banner and disables the
            // action; Published hides the action.
            if (publishingState == CloudPublishingState.UnPublished) {
                menu.findItem(R.id.menu_item_publish).setVisible(true).setEnabled(true);
                hidePublishingProgress();
            } else if (publishingState == CloudPublishingState.Publishing) {
                menu.findItem(R.id.menu_item_publish).setVisible(true).setEnabled(false);
                showPublishingProgress();
            } else if (publishingState == CloudPublishingState.Published) {
                menu.findItem(R.id.menu_item_publish).setVisible(false);
                hidePublishingProgress();
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The base class handles its items first; this switch runs only when it returns false, and
        // the base result is returned either way, so items handled here still report false.
        boolean superResult = super.onOptionsItemSelected(menuItem);

        if (!superResult) {
            final int optionsId = menuItem.getItemId();

            final IThumbnailResource currentMedia = mViewPagerInitializer.getCurrentData();

            Intent intent;

            switch (optionsId) {
                case R.id.menu_item_delete:
                    // No action for delete in this switch.
                    break;
                case R.id.menu_item_undelete: {
                    // The confirmation toast is shown right after the gateway call, regardless of
                    // its outcome.
                    mGateway.undeleteMedia(mGoProUserId, currentMedia.getId());
                    Toast.makeText(this, R.string.undelete_confirmation, Toast.LENGTH_SHORT).show();
                }
                break;
                case R.id.menu_item_info: {
                    intent = new Intent(this, MediaInfoActivity.class);
                    intent.putExtra("GOPRO_USERID", mGoProUserId);
                    intent.putExtra("MEDIA_CLOUDID", currentMedia.getId());
                    startActivity(intent);

                    break;

                }
                case R.id.menu_item_publish:
                    // The callback shows the publishing banner; once the provider reports the new
                    // state, the content observer refreshes the menu and onPrepareOptionsMenu
                    // updates the banner.
                    PublishTask task = new PublishTask(this, new PublishTask.Callbacks() {
                        @Override
                        public void publishing() {
                            showPublishingProgress();
                        }
                    }, getCurrentCloudMedia().getCloudId(), mGoProUserId);
                    task.execute();
                    break;
                case R.id.menu_item_download:
                    //Start Download on download queue
                    Pair<String, String> downloadInfo = mDownloadInfoMap.get(mCurrentCloudId);
                    String currentMediaUrl = downloadInfo.first;
                    // Both URL and file name must be non-empty to download; the toast appears only
                    // for a null URL, so an empty URL or a missing file name returns silently.
                    if (TextUtils.isEmpty(currentMediaUrl) || TextUtils.isEmpty(downloadInfo.second)) {
                        if (currentMediaUrl == null) {
                            Toast.makeText(this, "Can't download unknown media type", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Rebinds if the binding was lost.
                        if (!mServiceBound) {
                            connectToService();
                        }
                        CloudMedia cloudMedia = mViewPagerInitializer.getCurrentData().getCloudMedia();
                        long cloudId = cloudMedia.getCloudId();
                        // The item is queued with its type, URL and file name, then the title
                        // shows the downloading suffix and the download item is disabled until a
                        // broadcast or page change hides it.
                        mDownloadManagerService.enqueue(cloudId, cloudMedia.getType(), currentMediaUrl, downloadInfo.second);
                        showDownloadingProgress();

                    }
                    break;
            }
        }
        return superResult;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_media_library_cloud_media_detail;
    }

    @Override
    public Fragment createDetailFragment(int imageIndex) {
        return null;
    }

    @Override
    public String getDuration(IThumbnailResource mediaItem) {
        return mViewPagerInitializer.getDuration((CloudMediaThumbnail) mediaItem);
    }

    @Override
    protected int getLoaderId() {
        return LOADER_CLOUD_MEDIA;
    }

    @Override
    protected Class<?> getNavToParentClass() {
        return MediaLibraryListActivity.class;
    }

    @Override
    protected MediaItemDuration.GroupCounter<CloudMediaThumbnail> getGroupCounter() {
        return null;
    }

    @Override
    protected ArrayList<Uri> getUrisToShare() {
        // Collects every preview image URL of every loaded item, not just the current one; three
        // items with two previews each give six URIs, so the list can grow past its initial
        // capacity.
        int photoCount = mViewPagerInitializer.getCount();
        ArrayList<Uri> uris = new ArrayList<Uri>(photoCount);
        for (int i = 0; i < photoCount; i++) {
            CloudMediaThumbnail thumbnail = mViewPagerInitializer.getData(i);
            List<CloudMedia.PreviewImage> previewImages = thumbnail.getCloudMedia().getPreviewImages();
            for(CloudMedia.PreviewImage image: previewImages) {
                Uri uri = Uri.parse(image.getUrl());
                uris.add(uri);
            }
        }
        return uris;
    }

    @Override
    protected ViewPagerWrapper<Cursor, CloudMediaThumbnail, CloudMediaCursorPagerAdapter> getViewPagerInitializer(
            ViewPager pager, int scrollMode) {

        // The adapter receives only the cloud id and media type columns.
        final String[] projection = new String[] {
                "cloud_id",
                "media_type"
        };
        CloudMediaCursorPagerAdapter adapter = new CloudMediaCursorPagerAdapter(getSupportFragmentManager(), projection, null);
        return new ViewPagerWrapper.Builder<Cursor, CloudMediaThumbnail, CloudMediaCursorPagerAdapter>(adapter)
                .setActivity(this)
                .setPager(pager)
                .setCallbacks(this)
                .setPagerMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin))
                .setScrollMode(scrollMode)
                .setOffscreenPageLimit(1)
                .build();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Newest captures come first, and _id ascending breaks ties so items with equal dates keep
        // a stable order.
        return new CloudCursorLoaderBase(this, createProviderUri(),
                null, new SelectionParameters(mLoaderSelection, mLoaderSelectionArgs), "capture_date DESC, _id ASC");
    }

    /**
     * Return a URI for the Loader to load, scoped to the collection when a collection ID is set.
     */
    private Uri createProviderUri() {
        // For collection id 42 this gives the collection's media URI with collection_cloud_id=42;
        // for 0 or -1 it gives the user's media URI with refresh_all_media=false.
        return mLoaderCollectionId > 0
                ? CloudColumns.MediaColumns.getMediaInCollection(mGoProUserId, mLoaderCollectionId)
                .buildUpon()
                .appendQueryParameter("collection_cloud_id", String.valueOf(mLoaderCollectionId))
                .build()
                : CloudColumns.MediaColumns.getMediaForUserUri(mGoProUserId)
                .buildUpon()
                .appendQueryParameter("refresh_all_media", String.valueOf(false))
                .build();
    }

    @Override
    protected void onDeleteSelected(final int index) {

        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(getString(R.string.delete_confirmation_title),
                getString(R.string.delete_confirmation_body),
                getString(R.string.ok_label));

        dialog.setOnOkClick(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item deleted is the one current when OK is tapped, not the index passed to
                // onDeleteSelected.
                final IThumbnailResource currentMedia = mViewPagerInitializer.getCurrentData();
                mGateway.deleteMedia(mGoProUserId, currentMedia.getId());
                Toast.makeText(getBaseContext(), R.string.delete_confirmation, Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show(getSupportFragmentManager(), "Media_Delete");
    }

    @Override
    protected void onGroupSelected() {
        Toast.makeText(this, "onGroupSelected", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void inflateShareMenuItem(Menu menu) {
    }

    @Override
    protected void onShareProviderEnabled() {
        // Nothing is set when the pager has no current item or the share provider is absent.
        CloudMediaThumbnail current = mViewPagerInitializer.getCurrentData();
        if (current != null) {
            final Intent newIntent = getShareIntent();
            CloudMedia cloudMedia = current.getCloudMedia();
            if (newIntent != null && mShareActionProvider != null) {
                // The publishing message is chosen from the media type and shown when the user
                // picks a share target.
                final String message = PublishFlowFacade.getPublishingMessage(cloudMedia.getType());
                mShareActionProvider.setShareIntent(newIntent);
                mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                    @Override
                    public boolean onShareTargetSelected(final ShareActionProvider source, final Intent intent) {
                        Toast.makeText(CloudMediaDetailActivity.this,
                                CloudMediaDetailActivity.this.getString((R.string.media_is_being_published), message),
                                Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });
            }
        }
    }

    @Override
    protected void onShareModalSelected() {
        Intent shareIntent = getShareIntent();
        if (shareIntent != null) {
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.menu_item_share)));
        }
    }

    @Override
    protected Intent getShareIntent() {
        final Intent returnIntent;
        final CloudMediaThumbnail current = mViewPagerInitializer.getCurrentData();

        if (current == null) {
            returnIntent = null;
        } else {
            // A plain-text send intent carrying the title and a message with the item's share URL.
            returnIntent = new Intent();
            returnIntent.setAction(Intent.ACTION_SEND);
            returnIntent.setType("text/plain");
            final CloudMedia cloudMedia = current.getCloudMedia();
            // A null or empty title becomes an empty string, so subject and title extras are
            // always present.
            String title = "";
            if (!TextUtils.isEmpty(cloudMedia.getTitle())) {
                title = cloudMedia.getTitle();
            }
            returnIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            returnIntent.putExtra(Intent.EXTRA_TITLE, title);

            final StringBuilder messageBuilder = new StringBuilder(3);
            // The message always uses the video string, whatever the media type, followed by the
            // share URL on its own line.
            messageBuilder.append(getString(R.string.sharing_message, getString(R.string.video)));
            messageBuilder.append("\n");
            messageBuilder.append(cloudMedia.getShareUrl());
            returnIntent.putExtra(Intent.EXTRA_TEXT, messageBuilder.toString());
        }
        return returnIntent;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        CloudMedia cloudMedia = getCurrentCloudMedia();
        if (cloudMedia != null) {
            // Updated before the service check so download broadcasts and the download action
            // refer to the newly shown item.
            mCurrentCloudId = cloudMedia.getCloudId();
            // The service is set asynchronously after binding, so progress is only re-synced once
            // it is available.
            if (mDownloadManagerService != null) {
                if (mDownloadManagerService.isPausedPendingOrRunning(mCurrentCloudId)) {
                    showDownloadingProgress();
                } else {
                    hideDownloadingProgress();
                }
            }

            // Refreshes download enablement and publishing state for the new item.
            invalidateOptionsMenu();
        }

        // Called even without media; castCurrentMedia checks for a current item itself.
        castCurrentMedia();
    }

    @Override
    public GATracker getTracker() {
        return mTracker;
    }

    /**
     * Returns null when the pager has no current item.
     */
    private CloudMedia getCurrentCloudMedia() {
        CloudMedia cloudMedia = null;

        CloudMediaThumbnail current = mViewPagerInitializer.getCurrentData();
        if (current != null) {
            cloudMedia = current.getCloudMedia();
        }

        return cloudMedia;
    }

    private void castCurrentMedia() {
        // Casting happens only with a connected session, a current item, a largest preview image,
        // a remote player and an API client.
        if (mCastManager.isConnected()) {
            CloudMedia cloudMedia = getCurrentCloudMedia();
            if (cloudMedia != null) {
                List<CloudMedia.PreviewImage> previewImages = cloudMedia.getPreviewImages();
                RemoteMediaPlayer remoteMediaPlayer = mCastManager.getRemoteMediaPlayer();
                GoogleApiClient apiClient = mCastManager.getApiClient();
                // The largest preview becomes the content URL, while the smallest is added as the
                // metadata thumbnail when one exists.
                CloudMedia.PreviewImage image = GetBestPreviewImageUtil.getLargestImage(previewImages);
                if (image != null && remoteMediaPlayer != null && apiClient != null) {
                    MediaMetadata metaData = new MediaMetadata();
                    metaData.putString(MediaMetadata.KEY_TITLE, cloudMedia.getTitle());
                    metaData.putString(MediaMetadata.KEY_SUBTITLE, cloudMedia.getDescription());

                    CloudMedia.PreviewImage imageSmall = GetBestPreviewImageUtil.getSmallestImage(cloudMedia.getPreviewImages());
                    if(imageSmall != null) {
                        metaData.addImage(new WebImage(Uri.parse(imageSmall.getUrl()), imageSmall.getWidth(), imageSmall.getHeight()));
                    }

                    MediaInfo mediaInfo = new MediaInfo.Builder(image.getUrl())
                        .setContentType("image/jpg")
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(metaData)
                        .build();

                    // Loads the image as buffered content on the cast device, then records the
                    // event as a photo cast.
                    remoteMediaPlayer.load(apiClient, mediaInfo);

                    mTracker.trackEvent("Media Library", "Chromecast", "Photo", 0L);
                }
            }
        }
    }

    private void showDownloadingProgress() {
        // Landscape hides the title normally, so it is made visible while progress shows.
        if (mIsLandscape) {
            mTitleTv.setVisibility(View.VISIBLE);
        }
        mProgressBar.setVisibility(View.VISIBLE);
        final StringBuilder builder = new StringBuilder(3);
        // Appends a suffix to the current title, so a title "Beach" becomes "Beach - Downloading";
        // calling this twice appends the suffix twice.
        builder.append(mTitleTv.getText()).append(" - ").append(getString(R.string.downloading));
        mTitleTv.setText(builder.toString());

        // Disables the download item to avoid queuing the same item again while progress shows.
        mDownloadButtonEnabled = false;
        invalidateOptionsMenu();
    }

    private void hideDownloadingProgress() {
        if (mIsLandscape) {
            mTitleTv.setVisibility(View.INVISIBLE);
        }
        mProgressBar.setVisibility(View.INVISIBLE);
        final StringBuilder builder = new StringBuilder(2);
        builder.append(" - ").append(getString(R.string.downloading));
        String title = (String) mTitleTv.getText();
        // Cuts the title at the first suffix, so "Beach - Downloading - Downloading" becomes
        // "Beach"; a title without the suffix is left unchanged.
        int index = title.indexOf(builder.toString());
        if (index > -1) {
            title = title.substring(0, index);
            mTitleTv.setText(title);
        }
        mDownloadButtonEnabled = true;
        invalidateOptionsMenu();
    }

    private void showPublishingProgress() {
        mPublishingProgress.setVisibility(View.VISIBLE);
        ((TextView) mPublishingProgress.findViewById(R.id.progress_text)).setText(getString(R.string.publishing));
    }

    private void hidePublishingProgress() {
        mPublishingProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showingImageForMediaItem(long cloudId, String downloadUrl, String fileName) {

        // A later report for the same cloud id replaces the earlier URL and file name.
        mDownloadInfoMap.put(cloudId, new Pair<>(downloadUrl, fileName));
    }

    private void connectToService() {
        Intent intent = new Intent(this, CloudMediaDownloadManagerService.class);
        // Starting the service as well as binding lets it keep downloading after the activity
        // unbinds in onPause.
        startService(intent);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                CloudMediaDownloadManagerService.DownloadManagerBinder binder = ((CloudMediaDownloadManagerService.DownloadManagerBinder) service);
                // mDownloadManagerService is only set here, after binding completes, so it is null
                // until then.
                mDownloadManagerService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mServiceBound = false;
                mDownloadManagerService = null;
            }
        };
        // mServiceBound reflects whether the bind request was accepted, not whether the connection
        // has arrived.
        mServiceBound = bindService(new Intent(this, CloudMediaDownloadManagerService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    private void onConnectivityChanged(boolean isConnectedToNetwork) {
        // The warning is visible only while there is no usable network.
        mNoCloudConnectionWarning.setVisibility(isConnectedToNetwork ? View.GONE : View.VISIBLE);
    }
}
