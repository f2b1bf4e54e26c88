/*
 * Shows camera media items one per page in a swipeable full-screen pager, either every item of a
 * folder or the members of one group, and offers delete, copy, clip, share and group-navigation
 * actions on the item on screen. A CameraContentLoader supplies the list, which is sorted and
 * handed to the ViewPagerWrapper; the wrapper owns the pages, the current position and the media
 * bar. onLoadFinished then refreshes the titles and runs a one-shot command that jumps the pager
 * to mMediaId. mMediaId is the shared cursor: it is read from the intent or saved state, updated
 * on every page change, saved across recreation and re-read from EXTRA_NAV_TO_MEDIA_ID on restart.
 * For group items a larger screennail is fetched in a background task and swapped into the page
 * only if that page is still on screen.
 */
package com.torterex.smarty.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.android.action.IMenuAction;
import com.torterex.common.GPImageUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.activity.fragment.CameraContentDetailFragment;
import com.torterex.smarty.activity.fragment.MultiFileDialogFragment;
import com.torterex.smarty.activity.fragment.ScreennailFragment;
import com.torterex.smarty.activity.loader.CameraContentLoader;
import com.torterex.smarty.activity.video.ClipVideoRemoteActivity;
import com.torterex.smarty.activity.video.VideoDetailRemoteActivity;
import com.torterex.smarty.domain.applogic.mediaLibrary.CameraContentFetcher;
import com.torterex.smarty.domain.applogic.mediaLibrary.ImageFetcherBase;
import com.torterex.smarty.domain.applogic.mediaLibrary.LowBatteryHelper;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.applogic.mediaLibrary.ThumbnailGateway;
import com.torterex.smarty.domain.applogic.mediaLibrary.menuAction.MenuActionFactory;
import com.torterex.smarty.domain.model.mediaLibrary.ICachedResource;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.domain.model.mediaLibrary.VideoContent;
import com.torterex.smarty.service.GoProMediaService;
import com.torterex.smarty.service.ICameraConnectedGate;
import com.torterex.smarty.view.listeners.ScreennailPagerAdapter;
import com.torterex.smarty.view.listeners.ViewPagerWrapper;
import com.torterex.wsdk.domain.appRoll.MediaGateway;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.contract.IFunc;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Activity to display full-screen detail view of an approll item
 */
public class CameraContentDetailActivity extends RemoteActivityBase implements IHasImageFetcher<Thumbnail>, 
                                                                              ViewPagerWrapper.Callbacks, 
                                                                              MultiFileDialogFragment.Callbacks,
                                                                              LoaderManager.LoaderCallbacks<List<Thumbnail>>,
                                                                              ScreennailFragment.AdapterCallbacks<Thumbnail>{
    public static final String EXTRA_GP_MEDIA_FOLDER_ID = "media_folder_id";
    public static final String EXTRA_GP_MEDIA_GROUP_ID = "media_group_id";
    public static final String EXTRA_GP_MEDIA_ID = "screennail_id";
    public static final String EXTRA_NAV_TO_MEDIA_ID = "nav_to_id";
    public static final String EXTRA_AUTO_SCROLL = "auto_scroll";
    public static final String ARG_IS_PLAYING = "arg_is_playing";
    /**
     * Scroll modes passed through EXTRA_AUTO_SCROLL to the pager wrapper; 0, used when not viewing
     * a group, means no auto scroll.
     */
    public static final int AUTO_SCROLL_LEFT = 1;
    public static final int AUTO_SCROLL_RIGHT = AUTO_SCROLL_LEFT + 1;
    /**
     * Static, so it is shared by every instance of this activity; it delivers delete results and
     * the delayed spinner dismissal.
     */
    private static final Handler mHandler = new Handler();
  
    private final ThumbnailGateway mThumbGateway = new ThumbnailGateway();
    
    /**
     * The screennail download in flight, if any; it is cancelled when the page changes or the
     * activity stops, so only one download runs at a time.
     */
    private AsyncTask<Void, Void, Bitmap> mScreennailDownloader;
    private ViewPager mPager;
    private TextView mTitleTv;
    private SmartyProgressBar mProgressSpinner;
    
    /**
     * Orientation recorded in onResume, compared in onPause to decide whether the media bar should
     * be paused.
     */
    private int mInitialOrientation;
    private boolean mIsLowBattery = false;
    private int mGroupId;
    private int mFolderId;
    /**
     * Last seen 3D-ready state, kept so onDataChanged rebuilds the menu only when the state
     * actually flips.
     */
    private boolean mIs3dReady = false;
    private ImageFetcherBase<Thumbnail> mImageFetcher;
    private ViewPagerWrapper<List<Thumbnail>, Thumbnail, ScreennailPagerAdapter<Thumbnail>> mViewPagerInitializer;
    /**
     * Id of the item to show or being shown; -1 until the intent or saved state supplies one.
     */
    private long mMediaId;
    private int mSampleSize;
    /**
     * Screen width in pixels, set as a side effect of calculateSampleSize.
     */
    private int mWidth;
    private LowBatteryHelper mBatteryHelper;
    private boolean mIsLandscape;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.a_camera_content_detail);
        // Group id 0 means the activity shows a folder rather than a group; many choices below
        // (image kind, menu, scroll mode, fragment flag) branch on mGroupId > 0.
        mGroupId = getIntent().getIntExtra(EXTRA_GP_MEDIA_GROUP_ID, 0);
        mFolderId = getIntent().getIntExtra(EXTRA_GP_MEDIA_FOLDER_ID, 100);
        mMediaId = getIntent().getLongExtra(EXTRA_GP_MEDIA_ID, -1);   
        // A saved id wins over the intent id, so recreation returns to the page the user had
        // reached rather than the one first opened.
        if (savedState != null && savedState.containsKey(EXTRA_GP_MEDIA_ID)) {
            mMediaId = savedState.getLong(EXTRA_GP_MEDIA_ID);
        }
        mProgressSpinner = new SmartyProgressBar(this);
        // Must run before the fetcher is built, which takes the sample size, and it also fills
        // mWidth.
        mSampleSize = calculateSampleSize();
        // Group views fetch the thumbnail kind and folder views the screen kind, both sized to the
        // screennail dimensions.
        mImageFetcher = new CameraContentFetcher(this,getSupportFragmentManager(), 
                              mCamera.getGuid(), "screen.jpg",
                              mGroupId > 0 ? ICachedResource.KIND_THUMB : ICachedResource.KIND_SCREEN,
                              getResources().getDimensionPixelSize(R.dimen.approll_screennail_height),
                              getResources().getDimensionPixelSize(R.dimen.approll_screennail_width));
        mImageFetcher.setSampleSize(mSampleSize);
        mImageFetcher.setOnLoadComplete(new ImageFetcherBase.LoadCompleteListener() {
            @Override
            public void onImageLoadComplete(ImageView imageView) {
                // Assumes the image view's parent holds a progress_bar view; when it does not,
                // nothing is hidden.
                View v = ((ViewGroup)imageView.getParent()).findViewById(R.id.progress_bar);
                if (v!=null) {
                    // Remove the spinner/progress bar
                    v.setVisibility(View.GONE);
                }
            }
        });
        mPager = (ViewPager)findViewById(R.id.pager);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mIsLandscape = getResources().getBoolean(R.bool.is_landscape);
        // INVISIBLE rather than GONE, so the title still takes its layout space in landscape.
        mTitleTv.setVisibility(mIsLandscape ? View.INVISIBLE : View.VISIBLE);

        // Example: opening a group (mGroupId 3) with no EXTRA_AUTO_SCROLL gives AUTO_SCROLL_RIGHT;
        // opening a folder gives 0.
        int defaultScrollMode = (mGroupId > 0) ? AUTO_SCROLL_RIGHT : 0;
        int scrollMode = getIntent().getIntExtra(EXTRA_AUTO_SCROLL, defaultScrollMode);

        mViewPagerInitializer = new ViewPagerWrapper.Builder<List<Thumbnail>, Thumbnail, ScreennailPagerAdapter<Thumbnail>>(new ScreennailPagerAdapter<Thumbnail>(
                getSupportFragmentManager(), this))
                .setActivity(this)
                .setPager(mPager)
                .setCallbacks(this)
                .setPagerMargin((int)getResources().getDimension(R.dimen.image_detail_pager_margin))
                .setScrollMode(scrollMode)
                .build();
        
        mViewPagerInitializer.initMedia(mMediaId);
        // Armed before initLoader so the first onLoadFinished, even one delivered at once from
        // cached data, jumps the pager to mMediaId.
        mCurrentLoadFinishedCommand = new SetCurrentPageDelegate();
        getSupportLoaderManager().initLoader(0, null, this);
        mBatteryHelper = new LowBatteryHelper(this, new LowBatteryHelper.LowBatteryListener() {
            @Override
            public void onExitLowBatteryMode(Intent batteryIntent) {
                mIsLowBattery = false;
            }
            @Override
            public void onEnterLowBatteryMode(Intent batteryIntent) {
                mIsLowBattery = true;
            }
        });

        // ARG_IS_PLAYING is only written for group items, so for other items the default false
        // leaves the media bar stopped.
        if (savedState != null) {
            boolean mediaBarPlayStatus = savedState.getBoolean(ARG_IS_PLAYING,false);
            if (mediaBarPlayStatus) {
                mViewPagerInitializer.mediaBarStart();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so onRestart can read EXTRA_NAV_TO_MEDIA_ID from the newest intent.
        setIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Falls back to the current mMediaId when the new intent carries no navigation target;
        // re-arming the delegate makes the next load finish sync the pager to it.
        mMediaId = getIntent().getLongExtra(EXTRA_NAV_TO_MEDIA_ID, mMediaId);
        mViewPagerInitializer.initMedia(mMediaId);
        mCurrentLoadFinishedCommand = new SetCurrentPageDelegate();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so low-battery events arrive only while the
        // activity is visible.
        mBatteryHelper.registerLowBatteryWarnings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInitialOrientation = getResources().getConfiguration().orientation;

    }

    @Override
    protected void onPause() {
        if (mViewPagerInitializer != null) {
            Thumbnail pauseTn = mViewPagerInitializer.getCurrentData();
            
            // When the orientation now differs from the one recorded in onResume, the media bar is
            // left playing so its state can be saved and restarted after recreation.
            if (pauseTn != null && pauseTn.isGroupType() && (mInitialOrientation == getResources().getConfiguration().orientation)) {
                mViewPagerInitializer.mediaBarPause();
            }
        }
        
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        mBatteryHelper.unregisterLowBatteryWarnings();
        // Cancelling here stops a background screennail decode from filling a page after the
        // activity is hidden.
        if (mScreennailDownloader != null) {
            mScreennailDownloader.cancel(true);
        }
    }
    
    @Override
    protected void onDestroy(){
        // Releases the wrapper before the base class tears down the activity.
        mViewPagerInitializer.onDestroy();
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        if (mViewPagerInitializer != null ) {
            Thumbnail currentTn = mViewPagerInitializer.getCurrentData();
            if (currentTn != null && currentTn.isGroupType()) {
                outstate.putBoolean(ARG_IS_PLAYING, mViewPagerInitializer.mediaBarIsPlaying());
            }
        }
        super.onSaveInstanceState(outstate);
        // Written after super so this id is always present for onCreate to restore.
        outstate.putLong(EXTRA_GP_MEDIA_ID, mMediaId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mIsLandscape = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation;
        mTitleTv.setVisibility(mIsLandscape ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected String getActivityKey() {
        // Appending the group id gives each group view its own key, e.g. "_7" for group 7 and "_0"
        // for a folder view.
        return super.getActivityKey() + "_" + mGroupId;
    }

    protected final void refreshTitleForThumbnailResource(IThumbnailResource thumbnailResource) {
        mTitleTv.setText(thumbnailResource != null ? thumbnailResource.toString() : "");
    }

    private void refreshTitle(int position) {
        // Position is zero-based, so position 0 of 5 items shows "1 of 5".
        setTitle((position + 1) + " of " + mViewPagerInitializer.getCount());
        Log.d(TAG, "refreshTitle " + getTitle() );
    }

    /**
     * Calculate the sample size to scale down bitmap.
     * 
     * @return sample size
     */
    private int calculateSampleSize() {
        // Get the screen dimensions
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Target half of the longest screen side.
        int w = Math.max(dm.heightPixels, mWidth = dm.widthPixels) / 2;
        int h = w;
        return GPImageUtil.calculateInSampleSize(
                getResources().getDimensionPixelSize(R.dimen.approll_screennail_height),
                getResources().getDimensionPixelSize(R.dimen.approll_screennail_width), w, h);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(mGroupId > 0 ? R.menu.menu_gpmedia_group_detail : R.menu.menu_gpmedia_detail, menu); 
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem m = menu.findItem(R.id.menu_item_delete);
        if (m != null) {
            // Delete is hidden while the camera reports 3D ready; onDataChanged invalidates the
            // menu when that state changes so this is re-evaluated.
            m.setVisible(!mCameraFacade.is3dReady());
        }
        m = menu.findItem(R.id.menu_item_clip);
        if (m != null) {
            // The clip menu item is always hidden here.
            m.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Thumbnail tn = mViewPagerInitializer.getCurrentData();
        // Returns before the switch, so with no current item even the home button and unhandled
        // items are consumed here.
        if (tn == null) {
            Log.w(TAG, "CameraContent: currentItem " + mPager.getCurrentItem() + ": null screenToDelete");
            return true;
        }
        
        switch (itemId) {
            case android.R.id.home:
                if (isActionBarHomeButtonEnabled()) {
                    navigateUp();
                }
                return true;
            case R.id.menu_item_delete:
                // Re-checked because the menu may have been built before the camera became 3D
                // ready.
                if (mCameraFacade.is3dReady()) {
                    return true;
                }
                MenuActionFactory.createDeleteAction(this, 
                                    mViewPagerInitializer.getActionCount(tn),
                                    tn.isGroupType(),
                                    mCameraFacade.isCameraBatteryLow(),
                                    null).doAction(item);
                // Group playback is paused so it does not keep running behind the delete dialog.
                if (tn.isGroupType()) {
                    mViewPagerInitializer.mediaBarPause();
                }
                return true;
            case R.id.menu_item_copy:
                if (tn.isGroupType()) {
                    // The per-item size below divides by this count, so an empty pager is rejected
                    // first.
                    if (mViewPagerInitializer.getCount() <= 0) {
                        return false;
                    }
                    mViewPagerInitializer.mediaBarPause();
                    MenuActionFactory.createChooseResolutionGroupAction(this, 
                                                    mViewPagerInitializer.getActionCount(tn),
                                                    mIsLowBattery && !mBatteryHelper.isCharging(this),
                                                    mCameraFacade.isCameraBatteryLow(),
                                                    mCameraFacade.isWifiSignalLow(),
                                                    tn.getFileSize(Thumbnail.MODE_RESOLUTION_HIGH)/mViewPagerInitializer.getCount(),
                                                    tn.getFileSize(Thumbnail.MODE_RESOLUTION_HIGH),
                                                    MediaGateway.getLowResFileSize(),
                                                    tn.getFileSize(Thumbnail.MODE_RESOLUTION_LOW),
                                                    tn.hasLrv(),
                                                    mDownloadMessageDelegate,
                                                    null).doAction(item);
                } else {
                    MenuActionFactory.createChooseResolutionSingleAction(this, 
                                                    mIsLowBattery && !mBatteryHelper.isCharging(this),
                                                    mCameraFacade.isCameraBatteryLow(),
                                                    mCameraFacade.isWifiSignalLow(),
                                                    tn.getFileSize(Thumbnail.MODE_RESOLUTION_HIGH),
                                                    tn.getFileSize(Thumbnail.MODE_RESOLUTION_LOW),
                                                    tn.hasLrv(),
                                                    mDownloadMessageDelegate,
                                                    null).doAction(item);
                }
                return true;
            case R.id.menu_item_clip:
                // TODO: indirect cast - use IClipCreationSupport interface to prevent issues with future types
                VideoContent vc = (VideoContent) tn;
                // Don't allow clip if there is no low-res content.
                if (!TextUtils.isEmpty(vc.getLowResVideoPath())) {
                    Uri videoUri = vc.getDownloadUri(
                            mCameraFacade.getRemoteUriBase(),
                            Thumbnail.MODE_RESOLUTION_LOW);
                    if (videoUri != null) {
                        Intent i = new Intent(this, VideoDetailRemoteActivity.class);
                        i.putExtra("extra_media_id", vc.getId());
                        i.putExtra(EXTRA_CAMERA_GUID, mCamera.getGuid());
                        i.putExtra("extra_video_uri_str", videoUri.toString());
                        i.putExtra("extra_duration", tn.getDuration());
                        i.putExtra("extra_start_clip", true);
                        startActivity(i);
                    }
                }
                // Unlike the other cases this breaks instead of returning, so the item also goes
                // on to the base class handler.
                break;
            case R.id.menu_item_group:
                // Opens the group list for this folder and group, passing the current item's media
                // type.
                Intent intent = createNavToSibling(CameraContentGroupListActivity.class);
                intent.putExtra("media_type", tn.getType());
                intent.putExtra("media_group_id", mGroupId);
                intent.putExtra("media_folder_id", mFolderId);
                startActivity(intent);
                return true;
            case R.id.menu_item_media_share_provider:
            case R.id.menu_item_media_share_modal:
                relayShare(tn);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields) {
        super.onDataChanged(changedFields);
        if (changedFields.contains(CameraFields.GeneralExtended)) {
            // Compared with the stored value so the menu is rebuilt only on a real change, not on
            // every GeneralExtended update.
            if (mIs3dReady != mCameraFacade.is3dReady()) {
                mIs3dReady = mCameraFacade.is3dReady();
                invalidateOptionsMenu();
            }
        }
        // Playback is paused whenever an overlay is on screen, for any changed field.
        if (isScreenOverlayShowing()) {
            mViewPagerInitializer.mediaBarPause();
        }
    }

    private void navigateUp() {
        // Starts the folder list and finishes this activity so it does not stay on the back stack.
        Intent upIntent = createNavToParent(CameraContentListActivity.class);
        startActivity(upIntent);
        finish();
    }

    private void hideProgressDialog() {
        // Delayed by 750 ms so the spinner's success or fail state is visible briefly before it is
        // dismissed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog(mProgressSpinner);
            }
        }, 750);
    }

    /**
     * Gives the copy actions an extra message naming the camera while it is 3D ready, and null
     * otherwise.
     */
    private IFunc<String> mDownloadMessageDelegate = new IFunc<String>() {
        @Override
        public String execute() {
            return (mCameraFacade != null && mCameraFacade.is3dReady()) ? getString(R.string.copy_info_3d, mCameraFacade.getCameraName()) 
                    : null;
        };
    };

    @Override
    public ImageFetcherBase<Thumbnail> getImageFetcher() {
        return mImageFetcher;
    }

    private void copyItems(boolean all, int resolution) {
        Thumbnail tn = mViewPagerInitializer.getCurrentData();
        // Always sends the single current id; the last flag is true only for a group item when the
        // user did not choose all files.
        mThumbGateway.downloadThumbnails(this, 
                mCamera.getGuid(), 
                new long[]{ tn.getId() },
                resolution, 
                all, 
                tn.isGroupType() && !all);
    }

    @Override
    public void onMultiFileClickPositive(final int actionId, final boolean all) {
        switch (actionId) {
            case R.id.menu_item_delete:
                // Deleting is refused while 3D ready, matching the menu checks.
                if(mCameraFacade.is3dReady()) {
                    break;
                }
                mProgressSpinner.show();
                IThumbnailResource tn = mViewPagerInitializer.getCurrentData();
                // The receiver runs on mHandler, so spinner updates happen on that handler's
                // thread; result codes other than those listed leave the spinner showing.
                mThumbGateway.deleteThumbnails(this, mCamera.getGuid(), new long[]{tn.getId()}, all, new ResultReceiver(mHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                        case GoProMediaService.RESULT_PASS:
                            hideProgressDialog();
                            mProgressSpinner.onSuccess();
                            break;
                        case GoProMediaService.RESULT_FAIL:
                        case 6:
                            hideProgressDialog();
                            mProgressSpinner.onFail();
                            break;
                        }
                    }
                });
              
                break;
            case R.id.menu_item_copy:
                // The positive choice copies at high resolution; the copy action decides whether
                // to run it.
                IMenuAction doCopy = new IMenuAction() {
                    @Override
                    public void doAction(MenuItem item) {
                        copyItems(all, Thumbnail.MODE_RESOLUTION_HIGH);
                    }
                };
                Thumbnail screenToCopy = mViewPagerInitializer.getCurrentData();
                MenuActionFactory.createCopyAction(this, 
                        doCopy,
                        1,
                        GPImageUtil.getAvailableSpaceOnExternalStorage() > screenToCopy.getFileSize(Thumbnail.MODE_RESOLUTION_HIGH),
                        screenToCopy.hasLrv(),
                        null).doAction(null);
                
                break;
            default:
                break;
        }
    }

    @Override
    public void onMultiFileClickNegative(final int actionId, final boolean all) {
        switch (actionId) {
            case R.id.menu_item_copy:
                // The negative choice is the low-resolution copy; delete has no negative handling.
                IMenuAction doCopy = new IMenuAction() {
                    @Override
                    public void doAction(MenuItem item) {
                        copyItems(all, Thumbnail.MODE_RESOLUTION_LOW);
                    }
                };
                Thumbnail screenToCopy = mViewPagerInitializer.getCurrentData();
                MenuActionFactory.createCopyAction(this, 
                        doCopy,
                        1,
                        GPImageUtil.getAvailableSpaceOnExternalStorage() > screenToCopy.getFileSize(Thumbnail.MODE_RESOLUTION_LOW),
                        screenToCopy.hasLrv(),
                        null).doAction(null);
                break;
            default:
                break;
        }
    }

    @Override
    public CameraContentLoader onCreateLoader(int id, Bundle args) {
        // Loads the items for the folder and group read in onCreate.
        return new CameraContentLoader(this, null, mFolderId, mGroupId);
    }

    @Override
    public void onLoadFinished(Loader<List<Thumbnail>> loader, List<Thumbnail> data) {
        // Sorted in place by the items' natural order, so pager positions follow that order.
        Collections.sort(data);
        // The loader's group counter lets the wrapper work out per-group counts and durations.
        MediaItemDuration.GroupCounter<Thumbnail> groupCounter = ((CameraContentLoader) loader).getGroupCounter();
        mViewPagerInitializer.setData(data, groupCounter);

        // An empty list, for example after the last item was deleted, sends the user back to the
        // folder list.
        if ((data != null) && data.isEmpty()) {
            // Nothing left here. Navigate up.
            navigateUp();
        } else {
            int position = mViewPagerInitializer.getCurrentPosition();
            refreshTitle(position);
            refreshTitleForThumbnailResource(mViewPagerInitializer.getData(position));
            // Runs the pending command: after onCreate or onRestart this jumps to mMediaId,
            // otherwise it does nothing.
            mCurrentLoadFinishedCommand.execute();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Thumbnail>> loader) {
        // Clears the wrapper's data so it holds nothing the loader has released.
        mViewPagerInitializer.setData(null, null);
    }

    /**
     * One-shot: after syncing the pager to mMediaId it swaps itself for the no-op, so later
     * reloads keep the user's current page.
     */
    private class SetCurrentPageDelegate implements OnLoadFinishedCommand {
        @Override
        public void execute() {
            if (mViewPagerInitializer != null) {
                mViewPagerInitializer.syncCurrentPage(mMediaId);
                mCurrentLoadFinishedCommand = mNoOpDelegate;
            }
        }
    }

    @Override
    protected void onGateServiceConnected(ICameraConnectedGate service) {
        // In Manual connection mode the base class handling is skipped.
        if (service.getCurrentMode() != ICameraConnectedGate.CameraConnectionMode.Manual) {
            super.onGateServiceConnected(service);
        }
    }

    private interface OnLoadFinishedCommand {
        public void execute();
    }

    @Override
    public void onPageSelected(int position) {
        IThumbnailResource item = mViewPagerInitializer.getData(position);
        if (item != null) {
            // Keeping mMediaId current means save/restore and restart return to this page.
            mMediaId = item.getId();
            invalidateOptionsMenu();
            refreshTitle(position);
            refreshTitleForThumbnailResource(item);
            // Starts a screennail download for the new page and cancels any older one.
            updateScreennail();
        }
    }
    
    /**
     * Declared before mCurrentLoadFinishedCommand because field initializers run in order and that
     * field starts out as this no-op.
     */
    private OnLoadFinishedCommand mNoOpDelegate = new OnLoadFinishedCommand() {
        @Override
        public void execute() {
        }
    };
    private OnLoadFinishedCommand mCurrentLoadFinishedCommand = mNoOpDelegate;
    
    @Override
    public CameraContentDetailFragment createDetailFragment(int index) {
        Log.i(TAG, "createDetailFragment " + index + " pager curr " + mPager.getCurrentItem());
        IThumbnailResource tn = null;
        // Guards against positions the wrapper has no data for, such as pages built before the
        // load finishes.
        if (index >= 0 && index < mViewPagerInitializer.getCount()) {
            tn = mViewPagerInitializer.getData(index);
        }
        if (tn == null) {
            // No data for this position yet.
            return CameraContentDetailFragment.newInstance(mCamera.getGuid());
        }
        return CameraContentDetailFragment.newInstance(mCamera.getGuid(),
                                                       tn.getId(),
                                                       mGroupId <= 0);
    }

    @Override
    public String getDuration(Thumbnail media) {
        return mViewPagerInitializer.getDuration(media);
    }

    private void updateScreennail() {
        // Cancels and drops any earlier download so its result cannot overwrite the new page.
        if (mScreennailDownloader != null) {
            // Cancel pending download
            mScreennailDownloader.cancel(true);
            mScreennailDownloader = null;
        }

        // Get the screennail of the current view
        int positionToDownload = mPager.getCurrentItem();
        final Thumbnail itemToDownload = mViewPagerInitializer.getData(positionToDownload);
        // Only group items get the larger screennail; for other items nothing is fetched.
        if (itemToDownload!= null && itemToDownload.isGroupType()) {
            final String path =  itemToDownload.getRemoteScreennailUri().toString();
            mScreennailDownloader = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... arg0) {
                    // Checked first so a task cancelled before it starts skips the network call.
                    if (isCancelled()) {
                        return null;
                    }
                    Log.i(TAG, "download id " + itemToDownload.getId());
                    return GPStreamUtil.decodeBitmapFromUrl(path, new GPStreamUtil.ProgressUpdateListener() {
                                                                                @Override
                                                                                public boolean onProgressUpdate(long totalRead, long totalSize) {
                                                                                    // Returning false once cancelled tells the decoder
                                                                                    // to stop reading the stream.
                                                                                    return !isCancelled();
                                                                                }
                                                                            }, mSampleSize);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if ((bitmap != null) && !isCancelled()) {
                        Log.i(TAG, "onPostExecute, filling");
                        // The pager may have moved during the download, so the bitmap is used only
                        // if the page now shown still holds the same item id; otherwise it is
                        // recycled.
                        int positionToUpdate = mPager.getCurrentItem();
                        Thumbnail currentMedia = mViewPagerInitializer.getData(positionToUpdate);
                        if (currentMedia != null && itemToDownload != null && currentMedia.getId() == itemToDownload.getId()) {
                            mViewPagerInitializer.fill(bitmap, positionToUpdate);
                        } else {
                            // This bitmap will never be shown so recycle it.
                            bitmap.recycle();
                        }
                    }
                }
            };
            mScreennailDownloader.execute();
        }
    }

    private void relayShare(Thumbnail thumbnail) {
        // Forward sharing to the clip activity.
        Intent intent = new Intent(this, ClipVideoRemoteActivity.class);
        intent.putExtra(EXTRA_CAMERA_GUID, mCamera.getGuid());
        intent.putExtra("extra_relay_share", true);
        intent.putExtra("extra_thumbnail_id", thumbnail.getId());
        intent.putExtra("extra_remote_uri_base", mCameraFacade.getRemoteUriBase());
        intent.putExtra("extra_remote_thumbnail_uri", thumbnail.getRemoteScreennailUri());
        if (thumbnail.isVideo()) {
            // Videos pass their low-res URI and duration in milliseconds, e.g. a 12 second clip
            // gives 12000; stills only set extra_is_still to true.
            Uri progressSourceUri = thumbnail.getDownloadUri(mCameraFacade.getRemoteUriBase(), Thumbnail.MODE_RESOLUTION_LOW);
            intent.putExtra("EXTRA_PROGRESS_SOURCE_URI", progressSourceUri);
            intent.putExtra("extra_progress_source_length", TimeUnit.SECONDS.toMillis(thumbnail.getDuration()));
            intent.putExtra("extra_is_still", false);
        } else {
            intent.putExtra("extra_is_still", true);
        }
        startActivity(intent);
    }
}
