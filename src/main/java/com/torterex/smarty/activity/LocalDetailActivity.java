/*
 * Shows app-roll media stored on the device in a swipeable detail pager, with one screennail
 * fragment per item. Session and folder ids from the launch intent feed the app-roll loader that
 * the base class creates, and its results drive the pager wrapper. That wrapper supplies the
 * current item for menus, sharing, deleting and group navigation. A full-screen thumbnail fetcher
 * is created after base setup and stopped on destroy, and for grouped items the media bar is
 * paused and restored across pauses and rotation. A nested NanoHTTPD server can stream the current
 * item's file over HTTP.
 */
package com.torterex.smarty.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;

import com.torterex.common.Log;
import com.torterex.smarty.BuildConfig;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.DetailActivityBase;
import com.torterex.smarty.activity.fragment.AppRollDetailFragment;
import com.torterex.smarty.activity.fragment.MultiFileDialogFragment;
import com.torterex.smarty.activity.fragment.ScreennailFragment;
import com.torterex.smarty.activity.loader.approll.AppRollLoader;
import com.torterex.smarty.activity.video.VideoDetailActivity;
import com.torterex.smarty.activity.video.VideoDetailType;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollFetcher;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.applogic.mediaLibrary.ImageFetcherBase;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaStoreHelper;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;
import com.torterex.smarty.view.listeners.MediaScreenailPagerAdapter;
import com.torterex.smarty.view.listeners.ViewPagerWrapper;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class LocalDetailActivity extends DetailActivityBase<List<AppRollMedia>, AppRollMedia, MediaScreenailPagerAdapter<AppRollMedia>> implements IHasImageFetcher<AppRollMedia> {

    public static final String TAG = LocalDetailActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate; onGroupSelected writes the same literal keys when it
     * opens the group list.
     */
    public static final String EXTRA_MEDIA_SESSION_ID = "session_id";
    public static final String EXTRA_MEDIA_FOLDER_ID = "folder_id";

    /**
     * Used only to build the group counter the base class asks for.
     */
    private final AppRollGateway mAppRollGateway = new AppRollGateway();

    public static final String ARG_IS_PLAYING = "arg_is_playing";

    private static final int LOADER_APP_ROLL_MEDIA = 0;
    private static final int SERVER_PORT = 60980;

    private ImageFetcherBase<AppRollMedia> mImageFetcher;
    /**
     * Orientation captured at each resume; onPause compares against it to tell a rotation from an
     * ordinary pause.
     */
    private int mInitialOrientation;
    private String mSessionId;
    /**
     * Defaults to 0 when the launch intent carries no folder extra.
     */
    private int mFolderId;
    private Uri mServerUri;
    private AppRollServer mAppRollServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Retrieve sessionId & folderId from intent, before super.onCreate creates the loader with them
        final Intent intent = getIntent();
        // A missing session extra leaves mSessionId null, and the loader receives it as is.
        mSessionId = intent.getStringExtra(EXTRA_MEDIA_SESSION_ID);
        mFolderId = intent.getIntExtra(EXTRA_MEDIA_FOLDER_ID, 0);

        super.onCreate(savedInstanceState);
        
        // Built only after super.onCreate returns, so getImageFetcher returns null to anything
        // that asks during base setup.
        mImageFetcher = new AppRollFetcher(this, getSupportFragmentManager(), "screen.jpg", MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);


        // The playing flag is only saved for group items, so its absence reads as not playing and
        // leaves the bar idle.
        if (savedInstanceState != null) {
            boolean mediaBarIsPlaying = savedInstanceState.getBoolean(ARG_IS_PLAYING, false);
            if (mediaBarIsPlaying) {
                mViewPagerInitializer.mediaBarStart();
            }
        }

    }

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProUserId) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so the comparison in onPause always uses the orientation from
        // the latest resume.
        mInitialOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    protected void onPause() {
        if (mViewPagerInitializer != null) {
            AppRollMedia currentMedia = mViewPagerInitializer.getCurrentData();
            // The bar is paused only if the orientation is unchanged since resume. A pause caused
            // by rotation therefore leaves the bar running, and onSaveInstanceState can record it
            // as playing so the recreated activity restarts it.
            if (currentMedia != null && currentMedia.isGroupType() && mInitialOrientation == getResources().getConfiguration().orientation) {
                mViewPagerInitializer.mediaBarPause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved only when the current item is a group; any other item writes no flag.
        if (mViewPagerInitializer != null && mViewPagerInitializer.getCurrentData() != null
                && mViewPagerInitializer.getCurrentData().isGroupType()) {
            outState.putBoolean(ARG_IS_PLAYING, mViewPagerInitializer.mediaBarIsPlaying());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The fetcher is stopped before the base class tears down.
        mImageFetcher.stop();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        if (mediaRouteMenuItem != null) {
            // The media route item appears only in debug builds.
            mediaRouteMenuItem.setVisible(BuildConfig.DEBUG);
        }

        AppRollMedia mediaData = mViewPagerInitializer.getCurrentData();
        // Share visibility is changed only when an item is loaded and this screen is not scoped to
        // a group (mGroupId <= 0). The item itself is shareable only if it belongs to no group, so
        // an item with group id 5 hides share while one with 0 shows it.
        if(mediaData != null && mGroupId <= 0) {
            final boolean shouldShare = mediaData.getGroupId() <= 0;

            // If both resource flags are true, only the modal share item is updated; the
            // share-provider item is left alone.
            if (getResources().getBoolean(R.bool.uses_modal_share)) {
                menu.findItem(R.id.menu_item_media_share_modal).setVisible(shouldShare);
            } else if (getResources().getBoolean(R.bool.uses_share_provider)) {
                menu.findItem(R.id.menu_item_media_share_provider).setVisible(shouldShare);
            }
        }

        // The clip item is hidden on every menu preparation.
        final MenuItem clipItem = menu.findItem(R.id.menu_item_clip);
        if(clipItem != null) {
            clipItem.setVisible(false);
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItemId = item.getItemId();

        AppRollMedia currentData = mViewPagerInitializer.getCurrentData();
        switch (menuItemId) {

            // Opens the video detail screen in local clip mode for the current item, which must be
            // non-null because its fields are read directly.
            case R.id.menu_item_clip:
                final Intent launchVideo = new Intent(this, VideoDetailActivity.class);
                launchVideo.putExtra("extra_video_url_string", currentData.getSourceUri().toString());
                launchVideo.putExtra("extra_id", currentData.getId());
                launchVideo.putExtra("extra_type", VideoDetailType.LOCAL);
                launchVideo.putExtra("extra_title", currentData.getFileName());
                launchVideo.putExtra("extra_start_clip", true);
                startActivity(launchVideo);
                break;

        }
        // Every selection, including the clip item, also goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ImageFetcherBase<AppRollMedia> getImageFetcher() {
        return mImageFetcher;
    }

    @Override
    public Fragment createDetailFragment(int position) {
        IThumbnailResource result = null;
        if (position >= 0 && position < mViewPagerInitializer.getCount()) {
            result = mViewPagerInitializer.getData(position);
        }
        ScreennailFragment<AppRollMedia> mediaDetailFragment;
        if (result == null) {
            mediaDetailFragment = AppRollDetailFragment.newInstance();
        } else {
            // The media bar shows only when the screen isn't scoped to a group.
            final boolean isMediaBarVisible = mGroupId <= 0;
            mediaDetailFragment = AppRollDetailFragment.newInstance(
                    result.getId(), result.getType(),
                    isMediaBarVisible);
        }
        return mediaDetailFragment;
    }

    @Override
    protected int getLoaderId() {
        return LOADER_APP_ROLL_MEDIA;
    }

    @Override
    protected Class getNavToParentClass() {
        return MediaLibraryListActivity.class;
    }

    @Override
    protected ViewPagerWrapper<List<AppRollMedia>, AppRollMedia, MediaScreenailPagerAdapter<AppRollMedia>> getViewPagerInitializer(ViewPager pager, int scrollMode) {
        return new ViewPagerWrapper.Builder<List<AppRollMedia>, AppRollMedia, MediaScreenailPagerAdapter<AppRollMedia>>(
                new MediaScreenailPagerAdapter<AppRollMedia>(getSupportFragmentManager(), this))
                .setActivity(this)
                .setPager(pager)
                .setCallbacks(this)
                .setPagerMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin))
                .setScrollMode(scrollMode)
                .setOffscreenPageLimit(1)
                .build();
    }

    @Override
    public String getDuration(IThumbnailResource mediaItem) {
        // The cast expects every item passed in from this pager to be AppRollMedia.
        return mViewPagerInitializer.getDuration((AppRollMedia) mediaItem);
    }

    @Override
    public Loader<List<AppRollMedia>> onCreateLoader(int id, Bundle args) {
        // The loader id is ignored; the session, folder and group fields must already be set,
        // which onCreate ensures by reading them before super.onCreate.
        return new AppRollLoader(this, null, mSessionId, mFolderId, mGroupId);
    }

    @Override
    protected MediaItemDuration.GroupCounter<AppRollMedia> getGroupCounter() {
        return mAppRollGateway.createGroupCounter(this);
    }

    @Override
    protected ArrayList<Uri> getUrisToShare() {
        // Gathers album URIs for every item in the pager and skips items that have none, so the
        // list can be shorter than the count: 4 items with one lacking a URI gives 3.
        int sz = mViewPagerInitializer.getCount();
        ArrayList<Uri> result = new ArrayList<>(sz);
        for (int i = 0; i < sz; ++i) {
            Uri shareUri = MediaStoreHelper.getGoProAlbumUri(mViewPagerInitializer.getData(i));
            if (shareUri != null) {
                result.add(shareUri);
            }
        }
        return result;
    }

    @Override
    protected void onDeleteSelected(int menuOptionId) {

        if (mViewPagerInitializer != null) {
            AppRollMedia media = mViewPagerInitializer.getCurrentData();
            if (media != null) {
                // For a group of 3 files, count is 3 and multipleFiles is true; a single non-group
                // item gives multipleFiles false whatever its count.
                int count = mViewPagerInitializer.getActionCount(media);
                boolean multipleFiles = media.isGroupType() && count > 1;

                if (media.isGroupType()) {
                    // Group playback is paused before the confirmation dialog opens, so the bar is
                    // not running behind it.
                    mViewPagerInitializer.mediaBarPause();
                }
                showDialog("dialog_multi_file", new MultiFileDialogFragment.Factory(menuOptionId,
                        getString(R.string.delete_confirmation_title),
                        count,
                        multipleFiles,
                        getString(R.string.delete_confirmation_body)));
            }
        }
    }

    @Override
    protected void onGroupSelected() {
        // Passes the session, folder and group scope plus the pager's current page to the group
        // list, and expects a current item to exist.
        final IThumbnailResource currentItem = mViewPagerInitializer.getCurrentData();
        final Intent appRollList = createNavToSibling(MediaLibraryGroupListActivity.class);
        appRollList.putExtra("media_type", currentItem.getType());
        appRollList.putExtra("session_id", mSessionId);
        appRollList.putExtra("folder_id", mFolderId);
        appRollList.putExtra("group_id", mGroupId);
        appRollList.putExtra("position", mPager.getCurrentItem());
        startActivity(appRollList);
    }

    @Override
    protected void onShareProviderEnabled() {
        // With no current item there is no intent, and the provider is left unchanged.
        Intent sendIntent = getShareIntent();
        if (sendIntent != null) {
            if (mShareActionProvider != null) {
                mShareActionProvider.setShareIntent(sendIntent);
                mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                        // Return true if you do not want the chooser shown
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
            // The chooser is titled with the share menu string and is skipped entirely when there
            // is no current item.
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.menu_item_share)));
        }
    }

    @Override
    protected Intent getShareIntent() {
        Intent shareIntent = null;

        AppRollMedia mediaData = mViewPagerInitializer.getCurrentData();
        if (mediaData != null) {
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Shares only the current item through its media store URI, choosing the video or
            // image form with isVideo and taking the MIME type from the item.
            shareIntent.putExtra(Intent.EXTRA_STREAM, MediaStoreHelper.getMediaStoreUri(mediaData.getId(), mediaData.isVideo()));
            shareIntent.setType(mediaData.getMimeType());
        }

        return shareIntent;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Rebuilds the menu so that share visibility follows the item on the newly selected page.
        invalidateOptionsMenu();
    }

    /**
     * Serves the file of whatever item is current, whatever path the request names.
     */
    private class AppRollServer extends NanoHTTPD {

        public AppRollServer(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Response response;
            try {
                // The item's source URI string is opened directly as a file path and streamed with
                // the item's MIME type and a wildcard CORS header. Without a wrapper, or when the
                // file can't be opened, NanoHTTPD's default response is used.
                if (mViewPagerInitializer != null) {
                    AppRollMedia currentData = mViewPagerInitializer.getCurrentData();
                    String uri = currentData.getSourceUri().toString();
                    String mimeType = currentData.getMimeType();

                    FileInputStream fis = new FileInputStream(uri);
                    Log.i(TAG, mimeType + ", " + uri);
                    response = new Response(Response.Status.OK, mimeType, fis);
                    response.addHeader("Access-Control-Allow-Origin", "*");
                    return response;
                }
            } catch (FileNotFoundException e) {
                // The error is logged with an empty message, and control falls through to the
                // default response.
                Log.e(TAG, "", e);
            }
            response = super.serve(session);
            return response;
        }
    }
}
