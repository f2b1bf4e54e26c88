/*
 * Shows one locally stored media item on a full-screen video detail screen, using the lifecycle
 * and menu handling of VideoDetailActivityBase. On creation the base calls buildVideoDetail, which
 * loads the media on a background task. ObtainListener then stores it in mAppRollMedia, builds a
 * detail with clip and share enabled, hands it to the holder and rebuilds the menu. The share
 * intent, the clip launch and the delete task rely on that stored media, or on mCurrentMediaId,
 * which the base reads from the launching intent.
 */
package com.torterex.smarty.activity.video;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.mediaLibrary.IMediaDataSource;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaDataSourceFactory;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaStoreHelper;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;

public class VideoDetailActivity extends VideoDetailActivityBase implements IStartClipService {
    /**
     * Null until the obtain task reports back, and getShareIntent returns null while it is unset.
     */
    private AppRollMedia mAppRollMedia;

    @Override
    public boolean onCreateOptionsMenu(final Menu pMenu) {
        // The detail adds its own menu entries first, then the base inflates the video and share
        // menus and returns true.
        getVideoDetail().onCreateOptionsMenu(pMenu);

        return super.onCreateOptionsMenu(pMenu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu) {
        boolean retVal = super.onPrepareOptionsMenu(pMenu);

        // local media cannot be downloaded and has no cloud info
        if (retVal) {
            pMenu.removeItem(R.id.menu_item_download);
            pMenu.removeItem(R.id.menu_item_info);
            getVideoDetail().onPrepareOptionsMenu(pMenu);
        }

        return retVal;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem) {
        boolean handled = false;
        // The modal share item is handled here alone; any other item goes to the detail and then
        // to the base, which handles delete.
        if (pItem.getItemId() == R.id.menu_item_media_share_modal) {
            onShareModalSelected();
            handled = true;
        } else {
            getVideoDetail().onOptionsItemSelected(pItem);
            handled = super.onOptionsItemSelected(pItem);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after every resume, so a title set in onCreate from EXTRA_VIDEO_TITLE is cleared
        // again each time.
        setTitle("");
    }
    /**
     * called if the user requests a delete and has confirmed the activity
     */
    @Override
    protected void onMediaDeleteRequested() {

        final VideoDetailActivity activity = this;
        // On success the listener calls onMediaDeleted, which shows a toast and finishes the
        // activity.
        MediaTask<AppRollMedia> deleteMediaTask = AppRollMediaTask.newDeleteTask(this, mCurrentMediaId, new MediaTask.IDeleteListener<AppRollMedia>() {
            @Override
            public void onMediaDeleted(AppRollMedia pResult) {
                activity.onMediaDeleted();
            }
        });
        deleteMediaTask.execute(AppRollMedia.class);
    }

    @Override
    protected void buildVideoDetail(final IVideoDetailListener listener) {
        MediaTask<AppRollMedia> getMediaTask = AppRollMediaTask.newObtainTask(this, mCurrentMediaId, new ObtainListener(listener));
        // Uses the thread pool executor rather than the serial default of execute, so loading is
        // not queued behind other serial AsyncTasks.
        getMediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppRollMedia.class);
    }

    @Override
    public void onStartClipService(long startTime, long duration) {
        // Assumes the detail has been built; its data source supplies both the clip source and the
        // frame source passed to the clip screen.
        IMediaDataSource dataSource = mVideoDetailHolder.getVideoDetail().getMediaDataSource();

        Intent i = new Intent(this, ClipVideoMediaLibraryActivity.class);
        i.putExtra(Intent.EXTRA_STREAM, dataSource.getClipSource());
        i.putExtra(ClipVideoMediaLibraryActivity.EXTRA_CLIP_START_POSITION, startTime);
        i.putExtra(ClipVideoMediaLibraryActivity.EXTRA_CLIP_LENGTH, duration);
        i.putExtra(ClipVideoMediaLibraryActivity.EXTRA_PROGRESS_SOURCE_URI, dataSource.getFrameSource());
        this.startActivity(i);
    }

    /**
     * Runs when the obtain task delivers the media; as an inner class it can set mAppRollMedia and
     * read the activity's type, id, clip flag and canvas holder.
     */
    class ObtainListener implements MediaTask.IObtainListener<AppRollMedia> {
        private final IVideoDetailListener mVideoDetailListener;

        public ObtainListener(IVideoDetailListener listener) {
            mVideoDetailListener = listener;
        }

        @Override
        public void onMediaObtained(AppRollMedia pAppRollMedia) {
            mAppRollMedia = pAppRollMedia;
            IMediaDataSource mediaDataSource = MediaDataSourceFactory.newLocalMediaDataSource(pAppRollMedia);
            VideoDetail.Builder builder = VideoDetailFactory.createVideoDetailBuilder(VideoDetailActivity.this, mType, mediaDataSource, mCurrentMediaId, isActionBarEnabled());
            builder.setSupportsObtainingHilightTags(false);
            builder.setSupportsTakingHilightTags(false);
            builder.setSupportsClipAndShare(true);
            // Automatic clip mode follows EXTRA_START_CLIP, which the base reads once in onCreate.
            builder.shouldStartClipModeAutomatically(mIsClipModeRequested);
            builder.setCanvasHolder(mCanvasHolder);
            mVideoDetailListener.onVideoDetailAvailable(builder.build());

            // Rebuilding the menu runs onCreateOptionsMenu again, so inflateShareMenuItem and
            // onShareProviderEnabled now run with mAppRollMedia set and the share provider gets a
            // real intent.
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onShareProviderEnabled() {
        Intent shareIntent = getShareIntent();
        // Before the media is obtained, getShareIntent returns null and nothing is attached to the
        // provider.
        if (shareIntent != null && mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
            mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    return false;
                }
            });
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
        if(mAppRollMedia != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Shares the media store URI built from the item's id and video flag, typed with the
            // item's own MIME type.
            shareIntent.putExtra(Intent.EXTRA_STREAM, MediaStoreHelper.getMediaStoreUri(mAppRollMedia.getId(), mAppRollMedia.isVideo()));
            shareIntent.setType(mAppRollMedia.getMimeType());
            return shareIntent;
        } else {
            return null;
        }
    }
}
