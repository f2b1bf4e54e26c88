/*
 * Shows the detail screen for a cloud-stored video and adds cloud download, publish and share
 * actions to it. A background obtain task loads the media record, and ObtainListener then stores
 * it, builds the video detail, finds the progress views and registers a content observer.
 * Downloads go through a bound download service: a tap enqueues the video and shows a progress
 * overlay, which stays until a local success or failure broadcast arrives for the current media
 * id. The loaded record's publishing state decides, each time the menu is prepared, whether the
 * publish item shows and whether publishing progress is visible. The share intent is built from
 * the record's title and share URL, so sharing does nothing until the record has loaded.
 */
package com.torterex.smarty.activity.video;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaType;
import com.torterex.cloud.adapter.mediaService.model.CloudPublishingState;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.mediaLibrary.IMediaDataSource;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaDataSourceFactory;
import com.torterex.smarty.domain.applogic.mediaLibrary.cloud.PublishTask;
import com.torterex.smarty.provider.CloudColumns;
import com.torterex.smarty.service.CloudMediaDownloadManagerService;

public class CloudVideoDetailActivity extends VideoDetailActivityBase
{
    /**
     * Null until the obtain task delivers the record, and the publish, share and menu-state logic
     * is skipped while it is null.
     */
    private CloudMedia mCloudMedia;
    protected String mGoProUserId;

    /**
     * Applied to the download item only in onPrepareOptionsMenu, so every change to it is followed
     * by invalidateOptionsMenu.
     */
    protected boolean mDownloadButtonEnabled;
    protected View mDownloadProgressLayout;
    protected View mPublishingProgress;

    /**
     * Holds the result of the latest bindService call, and onPause unbinds only when it is true.
     */
    protected boolean mDownloadServiceBound;
    protected CloudMediaDownloadManagerService mDownloadManagerService;
    protected ServiceConnection mDownloadServiceConnection;

    protected String mFilename;
    protected String mCurrentUrl;

    /**
     * Set in onMediaObtained, together with the matcher entry and the observer registration that
     * use it.
     */
    protected Uri mCloudMediaColumnsUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Read before super.onCreate so these fields are already set if the base class's onCreate
        // calls back into overridden methods here that use them.
        mGoProUserId = getIntent().getStringExtra(EXTRA_USER_ID);
        mFilename= getIntent().getStringExtra(EXTRA_FILENAME);
        mCurrentUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL_STRING);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The receiver is active only between onResume and onPause, so a result broadcast while
        // paused is missed here; the fresh service connection made on resume re-checks whether
        // this media's download is still active.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CloudMediaDownloadManagerService.ACTION_DOWNLOAD_SUCCESS);
        filter.addAction(CloudMediaDownloadManagerService.ACTION_DOWNLOAD_FAILURE);

        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadResultReceiver, filter);

        // Each resume starts the service again and creates a new connection object before binding.
        connectToDownloadService();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadResultReceiver);

        if (mDownloadServiceBound)
        {
            unbindService(mDownloadServiceConnection);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registerContentObserver call in onMediaObtained.
        getContentResolver().unregisterContentObserver(mCloudMediaContentObserver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The offset is chosen from the action bar's state as read before super.onTouchEvent runs:
        // a showing bar puts the layout at top margin zero, and a hidden bar puts it below the
        // bar's height.
        if(isLandscape() && event.getAction() == MotionEvent.ACTION_DOWN && mDownloadProgressLayout != null)
        {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar.isShowing())
            {
                offsetDownloadingProgressLayoutAtZero();
            }
            else
            {
                offsetDownloadingProgressLayoutBelowActionBar();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean prepared = super.onPrepareOptionsMenu(menu);

        if(prepared)
        {
            MenuItem downloadItem = menu.findItem(R.id.menu_item_download);

            // Keeps the download item disabled while a download of this media is shown as in
            // progress.
            downloadItem.setEnabled(mDownloadButtonEnabled);

            if(mCloudMedia != null)
            {
                CloudPublishingState publishingState = mCloudMedia.getPublishingState();

                // UnPublished shows and enables publish; Publishing shows it disabled and shows
                // the progress view; Published hides both; any other state leaves the item as it
                // was.
                if(publishingState == CloudPublishingState.UnPublished)
                {
                    menu.findItem(R.id.menu_item_publish).setVisible(true).setEnabled(true);
                }
                else if(publishingState == CloudPublishingState.Publishing)
                {
                    menu.findItem(R.id.menu_item_publish).setVisible(true).setEnabled(false);
                    showPublishingProgress();
                }
                else if(publishingState == CloudPublishingState.Published)
                {
                    menu.findItem(R.id.menu_item_publish).setVisible(false);
                    hidePublishingProgress();
                }
                // The share intent is refreshed on every menu preparation once the record is
                // loaded.
                onShareProviderEnabled();
            }
        }

        return prepared;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_item_publish:
                if(mCloudMedia != null)
                {
                    // Runs the publish with the record's cloud id and the user id, and its
                    // callback shows the publishing progress view.
                    new PublishTask(this, new PublishTask.Callbacks() {
                        @Override
                        public void publishing() {
                            showPublishingProgress();
                        }
                    },
                    mCloudMedia.getCloudId(),
                    mGoProUserId).execute();
                }
                break;

            case R.id.menu_item_download:
                // Without a connected service the tap does nothing beyond the base handling.
                if(mDownloadManagerService != null)
                {
                    // If the last bind failed, try to bind again
                    if(!mDownloadServiceBound)
                    {
                        connectToDownloadService();
                    }

                    // Queues this media as a video, using the URL and filename taken from the
                    // launching intent.
                    mDownloadManagerService.enqueue(mCurrentMediaId, CloudMediaType.Video, mCurrentUrl, mFilename);

                    showDownloadingProgress();
                }
                break;

            case R.id.menu_item_media_share_modal:
                onShareModalSelected();
                break;
        }

        // Every item, including the ones handled above, still goes on to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs mDownloadProgressLayout, which is found only in onMediaObtained.
     */
    private void showDownloadingProgress()
    {
        mDownloadProgressLayout.setVisibility(View.VISIBLE);
        mDownloadButtonEnabled = false;
        invalidateOptionsMenu(); // Need to force the menu to redraw, (so that the download item is disabled)
    }

    private void hideDownloadingProgress()
    {
        mDownloadProgressLayout.setVisibility(View.INVISIBLE);
        mDownloadButtonEnabled = true;
        invalidateOptionsMenu(); // Need to force the menu to redraw, (so that the download item is enabled)
    }

    private void offsetDownloadingProgressLayoutBelowActionBar()
    {
        TypedValue tv = new TypedValue();

        // Resolves the theme's action bar height; for example, a 56dp value on a display of
        // density 2 gives a top margin of 112 pixels. If the attribute does not resolve, the
        // margin is left unchanged.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int actionBarHeight =  TypedValue.complexToDimensionPixelSize(tv.data, metrics);

            // The cast assumes the overlay's parent is a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mDownloadProgressLayout.getLayoutParams();
            layoutParams.topMargin = actionBarHeight;
            mDownloadProgressLayout.requestLayout();
        }
    }

    private void offsetDownloadingProgressLayoutAtZero()
    {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mDownloadProgressLayout.getLayoutParams();
        layoutParams.topMargin = 0;
        mDownloadProgressLayout.requestLayout();
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds, so a
     * queued download continues while the screen is paused.
     */
    private void connectToDownloadService()
    {
        Intent intent = new Intent(this, CloudMediaDownloadManagerService.class);
        startService(intent);

        mDownloadServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The binder is cast to the service's local binder class and used to get the
                // service object directly.
                mDownloadManagerService = ((CloudMediaDownloadManagerService.DownloadManagerBinder) service).getService();

                // Show progress if a download of this media is already under way.
                if(mDownloadProgressLayout != null && mDownloadManagerService.isPausedPendingOrRunning(mCurrentMediaId))
                {
                    showDownloadingProgress();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Clearing the reference makes the download tap and the progress checks skip the
                // service.
                mDownloadManagerService = null;
            }
        };

        Intent bindIntent = new Intent(this, CloudMediaDownloadManagerService.class);
        mDownloadServiceBound = bindService(bindIntent, mDownloadServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Needs mPublishingProgress, which is found only in onMediaObtained.
     */
    private void showPublishingProgress()
    {
        mPublishingProgress.setVisibility(View.VISIBLE);
        ((TextView) mPublishingProgress.findViewById(R.id.progress_text)).setText(getString(R.string.publishing));
    }

    private void hidePublishingProgress()
    {
        mPublishingProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onMediaDeleteRequested()
    {
        // Keeps a reference to this activity so the listener can call back into the base class's
        // onMediaDeleted.
        final VideoDetailActivityBase self = this;
        MediaTask<CloudMedia> task = CloudMediaTask.newDeleteTask(
                this,
                mGoProUserId,
                mCurrentMediaId,
                new MediaTask.IDeleteListener<CloudMedia>()
                {
                    @Override
                    public void onMediaDeleted(CloudMedia media)
                    {
                        self.onMediaDeleted();
                    }
                });
        task.execute(CloudMedia.class);
    }

    @Override
    protected void buildVideoDetail(VideoDetailActivityBase.IVideoDetailListener videoDetailListener)
    {
        // The obtain task looks up the media by user id and media id, and the loaded record goes
        // to ObtainListener.
        MediaTask<CloudMedia> task = CloudMediaTask.newObtainTask(
                this,
                mGoProUserId,
                mCurrentMediaId,
                new CloudVideoDetailActivity.ObtainListener(videoDetailListener));
        task.execute(CloudMedia.class);
    }

    @Override
    protected void inflateShareMenuItem(Menu menu)
    {
        //Do not inflate the item. Inflate the MediaShare item later when media is obtained.
    }

    @Override
    protected void onShareProviderEnabled()
    {
        Intent shareIntent = getShareIntent();
        // The provider can be null until the share item has been inflated, so both the intent and
        // the provider are checked.
        if(shareIntent != null && mShareActionProvider != null)
        {
            mShareActionProvider.setShareIntent(shareIntent);
            mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                    Toast.makeText(CloudVideoDetailActivity.this,
                            getString(R.string.sharing_notification_message, getString(R.string.video)),
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        }
    }

    @Override
    protected void onShareModalSelected()
    {
        Intent shareIntent = getShareIntent();
        if(shareIntent != null)
        {
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.menu_item_share)));
        }
    }

    @Override
    protected Intent getShareIntent()
    {
        // Stays null until the record has loaded, and every caller checks for null.
        Intent shareIntent = null;
        if(mCloudMedia != null)
        {
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // A null or empty title gives an empty subject and title rather than leaving them out.
            String subject = "";
            if(!TextUtils.isEmpty(mCloudMedia.getTitle()))
            {
                subject = mCloudMedia.getTitle();
            }
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TITLE, subject);

            // The text is the sharing message, a newline, then the media's share URL.
            StringBuilder sb = new StringBuilder(3);
            sb.append(getString(R.string.sharing_message));
            sb.append("\n");
            sb.append(mCloudMedia.getShareUrl());

            shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        }

        return shareIntent;
    }

    /**
     * Completes setup once the record has loaded, then hands the built detail to the base class's
     * listener.
     */
    class ObtainListener implements MediaTask.IObtainListener<CloudMedia>
    {
        private final VideoDetailActivityBase.IVideoDetailListener mVideoDetailListener;

        public ObtainListener(final VideoDetailActivityBase.IVideoDetailListener videoDetailListener)
        {
            mVideoDetailListener = videoDetailListener;
        }

        @Override
        public void onMediaObtained(CloudMedia media)
        {
            mCloudMedia = media;
            invalidateOptionsMenu(); //This is required to make sure the MediaShare item is inflated

            // The data source wraps the loaded record and feeds the video detail builder.
            final IMediaDataSource mediaDataSource = MediaDataSourceFactory.newCloudMediaDataSource(media, 720);

            final VideoDetail.Builder builder = VideoDetailFactory
                    .createVideoDetailBuilder(CloudVideoDetailActivity.this, mType, mediaDataSource, mCurrentMediaId, isActionBarEnabled());

            builder.setVideoDetailCallbacks(new IVideoDetailCallbacks(){

                @Override
                public void onSetMediaControllerVisibility(int visibility)
                {
                    // In landscape cloud playback the download overlay follows the media
                    // controller: it is placed below the action bar and shown when the controller
                    // appears while this media is downloading, and hidden when the controller is
                    // hidden.
                    if (mType == VideoDetailType.CLOUD && isLandscape())
                    {
                        if (visibility == View.VISIBLE)
                        {
                            if(mDownloadManagerService != null && mDownloadManagerService.isPausedPendingOrRunning(mCurrentMediaId))
                            {
                                offsetDownloadingProgressLayoutBelowActionBar();
                                showDownloadingProgress();
                            }
                        }
                        else
                        {
                            hideDownloadingProgress();
                        }
                    }
                }

                @Override
                public void onObtainedHilightTags(
                    boolean hasHilightTags)
                {
                    // we don't care if there are highlights to display.
                }

                @Override
                public void onSetDuration(long durationMs)
                {
                    // we don't care about duration for cloud videos.
                }

            });


            mCloudMediaColumnsUri = CloudColumns.MediaColumns.URI_MULTIPLE;

            // The matcher maps the cloud media columns URI to CODE_POSTS_FOR_USER, and the
            // observer watches that URI together with its descendants.
            mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mUriMatcher.addURI(mCloudMediaColumnsUri.getAuthority(), mCloudMediaColumnsUri.getPath(), CODE_POSTS_FOR_USER);

            getContentResolver().registerContentObserver(mCloudMediaColumnsUri, true, mCloudMediaContentObserver);

            mDownloadButtonEnabled = true;
            mDownloadProgressLayout  = findViewById(R.id.download_progress);
            // Portrait gets its offset once here, while landscape moves the overlay on each touch.
            if (!isLandscape()) // landscape is handled in onTouchEvent
            {
                offsetDownloadingProgressLayoutBelowActionBar();
            }
            // Covers the case where the service connected before the record loaded, because
            // onServiceConnected skips the overlay while mDownloadProgressLayout is still null.
            if(mDownloadManagerService != null && mDownloadManagerService.isPausedPendingOrRunning(mCurrentMediaId))
            {
                showDownloadingProgress();
            }

            mPublishingProgress = findViewById(R.id.publish_progress);

            // Clip-and-share is turned off for cloud videos, and the activity's canvas holder is
            // passed to the builder.
            builder.setSupportsClipAndShare(false);
            builder.setCanvasHolder(mCanvasHolder);

            mVideoDetailListener.onVideoDetailAvailable(builder.build());

            // Invalidates the menu again so the enabled download item and the publishing state are
            // applied.
            invalidateOptionsMenu();
        }
    }

    private ContentObserver mCloudMediaContentObserver = new ContentObserver(new Handler())
    {
        @Override
        public void onChange(boolean selfChange, Uri uri) {

            // Invalidating the menu makes onPrepareOptionsMenu run again against mCloudMedia.
            if (mUriMatcher.match(mCloudMediaColumnsUri) == CODE_POSTS_FOR_USER) {
                invalidateOptionsMenu();
            }
        }
    };

    private BroadcastReceiver mDownloadResultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing id reads as 0, and both success and failure hide the overlay and re-enable
            // downloading.
            long cloudId = intent.getLongExtra(CloudMediaDownloadManagerService.EXTRA_CLOUD_ID, 0);

            if(mCurrentMediaId == cloudId && mDownloadProgressLayout != null)
            {
                hideDownloadingProgress();
            }
        }
    };
}
