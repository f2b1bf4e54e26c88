/*
 * Base screen for paging through media details in a ViewPager. onCreate reads the media id, type
 * and group id from the intent (saved state overrides id and type), builds the pager wrapper
 * through getViewPagerInitializer and starts the loader. onLoadFinished hands data to the wrapper,
 * then runs a pending one-shot command that moves the pager to the remembered item. Page selection
 * updates that remembered item and the titles. Share and delete confirmations arrive through the
 * multi-file dialog callbacks. A delete sends a request to MediaStoreService, and its result is
 * routed through a swappable strategy that reports on the spinner and can also navigate up.
 */
package com.torterex.smarty.activity.base;

import android.content.ContentProviderResult;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.MultiFileDialogFragment;
import com.torterex.smarty.activity.fragment.ScreennailFragment;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;
import com.torterex.smarty.service.MediaStoreService;
import com.torterex.smarty.view.listeners.ViewPagerWrapper;

import java.util.ArrayList;

public abstract class DetailActivityBase<TLoader, T extends IThumbnailResource, TAdapter extends FragmentStatePagerAdapter & ViewPagerWrapper.MediaPagerAdapter<TLoader, T>>
        extends SmartyActivityBase
        implements ViewPagerWrapper.Callbacks, MultiFileDialogFragment.Callbacks, LoaderManager.LoaderCallbacks<TLoader>,
        ScreennailFragment.AdapterCallbacks<IThumbnailResource>{

    public static final String EXTRA_AUTO_SCROLL = "auto_scroll";
    /**
     * Id and type keys serve both as intent extras and as keys in the saved instance state bundle.
     */
    public static final String EXTRA_MEDIA_ID = "screennail_id";
    public static final String EXTRA_MEDIA_TYPE = "media_type";
    public static final String EXTRA_NAV_TO_MEDIA_ID = "nav_to_id";
    public static final String EXTRA_NAV_TO_MEDIA_TYPE = "nav_to_type";
    public static final String EXTRA_MEDIA_GROUP_ID = "media_group_id";

    /**
     * Bound to the looper of the thread that constructs the activity. It posts the group share,
     * receives the delete service results and schedules spinner dismissal.
     */
    private final Handler mHandler = new Handler();

    protected ViewPager mPager;
    protected ViewPagerWrapper<TLoader, T, TAdapter> mViewPagerInitializer;
    protected TextView mTitleTv;

    protected long mMediaId;
    protected int mMediaType;
    protected int mGroupId;

    protected SmartyProgressBar mProgressSpinner;
    protected ShareActionProvider mShareActionProvider;

    protected View mNoCloudConnectionWarning;
    protected Intent mPendingShareSingleIntent;

    private final DeletionResultStrategy mDefaultDeletionResultStrategy = new DefaultDeletionResultStrategy();
    private final DeletionResultStrategy mFinishDeletionResultStrategy = new FinishDeletionResultStrategy();

    /**
     * Chosen when a delete is confirmed and read when the service result arrives.
     */
    private DeletionResultStrategy mDeletionResultStrategy = mDefaultDeletionResultStrategy;

    private static interface DeletionResultStrategy {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private static interface OnLoadFinishedCommand {
        void execute();
    }

    /**
     * A one-shot command: after syncing the pager it replaces itself with the no-op, so later
     * loads do not jump back. If the wrapper is still null, it stays pending.
     */
    private class SetCurrentPageDelegate implements OnLoadFinishedCommand {
        private final long mSelectedId;
        private final int mMediaType;

        private SetCurrentPageDelegate(long selectedId, int mediaType) {
            mSelectedId = selectedId;
            mMediaType = mediaType;
        }

        @Override
        public void execute() {
            if (mViewPagerInitializer != null) {
                mViewPagerInitializer.syncCurrentPage(mSelectedId, mMediaType);
                mCurrentLoadFinishedCommand = mNoOpDelegate;
            }
        }
    }

    protected OnLoadFinishedCommand mNoOpDelegate = new OnLoadFinishedCommand() {

        @Override
        public void execute() {
            //no op
        }
    };

    /**
     * Starts as the no-op until onCreate queues a page sync.
     */
    protected OnLoadFinishedCommand mCurrentLoadFinishedCommand = mNoOpDelegate;

    protected boolean mIsLandscape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_media_library_detail);

        Intent intent = getIntent();
        // A value above 0 marks a group view, which selects the group menu and the default auto
        // scroll.
        mGroupId = intent.getIntExtra(EXTRA_MEDIA_GROUP_ID, 0);
        mMediaId = intent.getLongExtra(EXTRA_MEDIA_ID, -1);
        mMediaType = intent.getIntExtra(EXTRA_MEDIA_TYPE, -1);
        if (savedInstanceState != null) {
            // Saved state wins over the intent, so recreation returns to the last viewed item and
            // not the one first opened.
            mMediaId = savedInstanceState.getLong(EXTRA_MEDIA_ID, mMediaId);
            mMediaType = savedInstanceState.getInt(EXTRA_MEDIA_TYPE, mMediaType);
        }

        mNoCloudConnectionWarning = findViewById(R.id.wrapper_no_cloud_connection);

        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mIsLandscape = getResources().getBoolean(R.bool.is_landscape);
        // INVISIBLE keeps the title's layout space while hiding it in landscape.
        mTitleTv.setVisibility(mIsLandscape ?
                View.INVISIBLE
                : View.VISIBLE);
        
        mProgressSpinner = new SmartyProgressBar(this);
        mPager = (ViewPager) findViewById(R.id.pager);
        
        // Groups scroll right automatically by default; an explicit auto-scroll extra overrides
        // this.
        int defaultScroll = mGroupId > 0 ?
                ViewPagerWrapper.AUTO_SCROLL_RIGHT
                : 0;

        int scroll = getIntent().getIntExtra(EXTRA_AUTO_SCROLL, defaultScroll);

        mViewPagerInitializer = getViewPagerInitializer(mPager, scroll);
        mViewPagerInitializer.initMedia(mMediaId, mMediaType);

        // Queued before initLoader so that the first load result can move the pager to the
        // requested item.
        mCurrentLoadFinishedCommand = new SetCurrentPageDelegate(mMediaId, mMediaType);

        getSupportLoaderManager().initLoader(getLoaderId(), null, this);
    }

    protected int getMenuResource() {
        return R.menu.menu_media_single;
    }

    protected int getGroupMenuResource() {
        return R.menu.menu_media_group;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity's intent carries the nav-to extras, they pick the item to show after a
        // restart; otherwise the current item is kept.
        mMediaId = getIntent().getLongExtra(EXTRA_NAV_TO_MEDIA_ID, mMediaId);
        mMediaType = getIntent().getIntExtra(EXTRA_NAV_TO_MEDIA_TYPE, mMediaType);

        mViewPagerInitializer.initMedia(mMediaId, mMediaType);
        mCurrentLoadFinishedCommand = new SetCurrentPageDelegate(mMediaId, mMediaType);
    }

    @Override
    protected void onDestroy() {
        mViewPagerInitializer.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, orientation comes from the new configuration rather than
        // from the resource flag read in onCreate.
        mIsLandscape = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation;
        mTitleTv.setVisibility(mIsLandscape ?
                View.INVISIBLE
                : View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_MEDIA_ID, mMediaId);
        outState.putInt(EXTRA_MEDIA_TYPE, mMediaType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Group views (group id above 0) get the group menu; the share item is added to either
        // menu.
        int menuRes = (mGroupId > 0) ?
                getGroupMenuResource()
                : getMenuResource();
        inflater.inflate(menuRes, menu);
        inflateShareMenuItem(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_item_media_share_modal:
                onShareModalSelected();
                break;

            case R.id.menu_item_group:
                onGroupSelected();
                break;

            case R.id.menu_item_delete:
                // The item id is passed on so the subclass can open the multi-file dialog with it,
                // and the dialog reports the same id back on confirm.
                onDeleteSelected(id);
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    protected void navigateUp() {
        // Starts the parent screen, then finishes this one so that it leaves the back stack.
        Intent upIntent = createNavToParent(getNavToParentClass());
        startActivity(upIntent);
        finish();
    }

    protected abstract Intent getShareIntent();
    protected abstract ArrayList<Uri> getUrisToShare();
    protected abstract void onGroupSelected();
    protected abstract Class getNavToParentClass();
    protected abstract ViewPagerWrapper<TLoader, T, TAdapter> getViewPagerInitializer(ViewPager pager, int autoScroll);
    protected abstract int getLoaderId();
    protected abstract MediaItemDuration.GroupCounter<T> getGroupCounter();
    protected abstract void onShareProviderEnabled();
    protected abstract void onShareModalSelected();
    protected abstract void onDeleteSelected(int id);

    @Override
    public void onLoadFinished(Loader<TLoader> loader, TLoader data) {
        MediaItemDuration.GroupCounter<T> groupCounter = getGroupCounter();
        // Loaded data that yields 0 pages means nothing is left to show, so the screen navigates
        // up. Null data never navigates up and falls to the else branch.
        mViewPagerInitializer.setData(data, groupCounter);
        if (data != null
                && mViewPagerInitializer.getCount() == 0) {
            //the entire media library is empty. go up.
            navigateUp();
        }
        else {
            // Runs the pending page sync, if any, before the title is read from the current
            // position.
            mCurrentLoadFinishedCommand.execute();
            int pos = mViewPagerInitializer.getCurrentPosition();
            refreshTitle(pos);
            refreshTitleForThumbnailResource(mViewPagerInitializer.getData(pos));
        }
    }

    @Override
    public void onLoaderReset(Loader<TLoader> loader) {
        // Clears the wrapper's data so that it holds nothing from the reset loader.
        mViewPagerInitializer.setData(null, null);
    }

    @Override
    public void onMultiFileClickPositive(int menuItemId, boolean wholeGroup) {
        switch (menuItemId) {
            case R.id.menu_item_media_share_provider:
            case R.id.menu_item_media_share_modal:
                // Sharing needs an intent already stored in mPendingShareSingleIntent; if none is
                // stored, confirming does nothing.
                if (mPendingShareSingleIntent != null) {
                    if (wholeGroup) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                // The group share is posted to mHandler. It copies the pending
                                // single intent, replaces its stream with the subclass's URI list,
                                // switches the action to ACTION_SEND_MULTIPLE, and clears the
                                // pending intent after starting.
                                ArrayList<Uri> uriList = getUrisToShare();

                                Intent intent = new Intent(mPendingShareSingleIntent);
                                intent.removeExtra(Intent.EXTRA_STREAM);
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE)
                                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

                                startActivity(intent);
                                mPendingShareSingleIntent = null;
                            }
                        });
                    }
                    else {
                        startActivity(mPendingShareSingleIntent);
                        mPendingShareSingleIntent = null;
                    }
                }
                break;
            case R.id.menu_item_delete:
                // Delete is sent first and the result strategy is chosen afterwards. The
                // receiver's callback is posted to mHandler, so it runs after this method returns
                // and sees the strategy set here.
                deleteMedia(wholeGroup);
                //leave the screen when the whole group or the last item of a group is deleted
                T mediaItem = mViewPagerInitializer.getCurrentData();
                // The screen is left when the whole group is deleted, or when the current item is
                // a group and it is the only page.
                mDeletionResultStrategy = wholeGroup
                        || (mediaItem.isGroupType()
                                && mViewPagerInitializer.getCount() == 1) ?
                                        mFinishDeletionResultStrategy
                                        : mDefaultDeletionResultStrategy;
                break;
            default:
                break;
        }
    }

    @Override
    public void onMultiFileClickNegative(int menuItemId, boolean wholeGroup) {
        switch (menuItemId) {
            case R.id.menu_item_media_share_provider:
            case R.id.menu_item_media_share_modal:
                // Cancelling a share drops the stored intent, so a later confirmation cannot send
                // it.
                mPendingShareSingleIntent = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        //sync ids, types and fragments
        T media = mViewPagerInitializer.getData(position);
        // The stored id and type follow the selected page, so saved state and the next load keep
        // this item even if positions shift.
        mMediaId = media.getId();
        mMediaType = media.getType();
        mCurrentLoadFinishedCommand = new SetCurrentPageDelegate(mMediaId, mMediaType);
        refreshTitle(position);
        refreshTitleForThumbnailResource(media);
        onShareProviderEnabled();
    }

    protected final void refreshTitleForThumbnailResource(IThumbnailResource thumbnailResource) {
        // A null item shows an empty title.
        mTitleTv.setText(thumbnailResource != null ? thumbnailResource.toString() : "");
    }

    protected void refreshTitle(int position) {
        int count = mViewPagerInitializer.getCount();
        // Position is zero-based, so position 0 with 5 items gives "1 of 5".
        setTitle((position + 1) + " of " + count); // human readable
    }

    protected void hideProgressBar(Handler handler) {
        // Dismissal waits 300 ms so that the success or failure state stays visible; any exception
        // from dismiss is ignored.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try{
                    mProgressSpinner.dismiss();
                }
                catch (Exception e) {}
            }
        }, 300);
    }

    private void deleteMedia(boolean deleteWholeGroup) {
        T media = mViewPagerInitializer.getCurrentData();
        // Only AppRollMedia items are deleted; for other types no spinner is shown and no request
        // is sent.
        if (media instanceof AppRollMedia){
            mProgressSpinner.show();

            AppRollMedia amedia = (AppRollMedia) media;

            Intent intent = new Intent(this, MediaStoreService.class);
            intent.putExtra(MediaStoreService.EXTRA_OP_CODE, MediaStoreService.OP_DELETE_MEDIA_ITEM);

            intent.putExtra(MediaStoreService.EXTRA_REQUEST_DELETE_ITEM, amedia);
            intent.putExtra(MediaStoreService.EXTRA_REQUEST_DELETE_WHOLE_GROUP, deleteWholeGroup);

            intent.putExtra(MediaStoreService.EXTRA_RESULT_RECEIVER, new ResultReceiver(mHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    mDeletionResultStrategy.onReceiveResult(resultCode, resultData);
                }
            });
            startService(intent);
        }
    }

    private void processServiceResult(int resultCode, Bundle resultData) {
        // Any batch result with a count of 0 marks the delete as failed, and only a batch whose
        // counts are all nonzero reports success. An empty array reports success, and resultCode
        // is not consulted.
        ContentProviderResult[] results = (ContentProviderResult[])resultData.getParcelableArray(MediaStoreService.EXTRA_RESPONSE_BATCH_RESULTS);
        for (ContentProviderResult r : results) {
            if (r.count == 0) {
                mProgressSpinner.onFail();
                hideProgressBar(mHandler);
                return;
            }
        }

        mProgressSpinner.onSuccess();
        hideProgressBar(mHandler);
    }

    /**
     * Reports the result, then leaves the screen, because no page is left to show.
     */
    private class FinishDeletionResultStrategy implements DeletionResultStrategy {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            processServiceResult(resultCode, resultData);
            navigateUp();
        }

    }

    private class DefaultDeletionResultStrategy implements DeletionResultStrategy {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            processServiceResult(resultCode, resultData);
        }

    }

    /**
     * The share item is inflated after the main menu. The share provider is captured only when the
     * item exists and is visible, and then the subclass is told it can set the share intent.
     */
    protected void inflateShareMenuItem(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share_media, menu);
        MenuItem shareMenuItem = menu.findItem(R.id.menu_item_media_share_provider);
        if (shareMenuItem != null && shareMenuItem.isVisible()) {
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
            onShareProviderEnabled();
        }
    }

}
