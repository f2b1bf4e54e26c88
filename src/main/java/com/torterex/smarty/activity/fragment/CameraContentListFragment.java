/*
 * Lists media stored on a camera, optionally narrowed to one folder and group, through a
 * CameraContentLoader that can filter by media type. The host activity must implement
 * CameraContentListCallbacks and be both a RemoteActivityBase and a SmartyActivityBase, because it
 * is cast to each. Delete and copy in action mode open MenuActionFactory dialogs. The positive and
 * negative choice handlers then delete through ThumbnailGateway or download at high or low
 * resolution. Delete results come back through a ResultReceiver held in a RetainFragment, which
 * ends the action mode through the current OnActionItemCompleted. Phone battery state is watched
 * between onStart and onStop.
 */
package com.torterex.smarty.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.torterex.android.action.IMenuAction;
import com.torterex.android.fragment.RetainFragment;
import com.torterex.common.GPImageUtil;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.GoProMediaThumbnailAdapter;
import com.torterex.smarty.activity.adapter.ThumbnailAdapter;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.loader.CameraContentLoader;
import com.torterex.smarty.activity.loader.FilterMediaSelection;
import com.torterex.smarty.activity.loader.cameraroll.CameraRollMediaSelectionBuilder;
import com.torterex.smarty.domain.applogic.mediaLibrary.LowBatteryHelper;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.applogic.mediaLibrary.ThumbnailGateway;
import com.torterex.smarty.domain.applogic.mediaLibrary.menuAction.MenuActionFactory;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.domain.network.PicassoCollection;
import com.torterex.smarty.service.GoProMediaService;
import com.torterex.smarty.view.listeners.ThumbnailMetadataTracker;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.contract.IFunc;

import java.util.List;

/**
 * The CameraContentListFragment provides a list of Thumbnail resources for the
 * provided camera guid.
 */
public class CameraContentListFragment extends ThumbnailListFragmentBase<Thumbnail> {
    /** Callbacks implemented by the activity that contains this fragment. */
    public interface CameraContentListCallbacks {
        void onDeleting();

        void onDeletingComplete(boolean success);

        /**
         * Returns whether a refresh is in progress; onAdapterChange shows a spinner instead of the
         * empty view while this is true.
         */
        boolean onContentRefreshing();

        /**
         * Called when the delete service returns result code 6, after the failure has been
         * reported.
         */
        void requestRefresh();
    }

    /**
     * A static nested class holds no hidden reference to a fragment, so it can outlive one in the
     * retained fragment. onCreate replaces its callback and listener each time.
     */
    private static class MyResultReceiver extends ResultReceiver {
        private CameraContentListCallbacks mCallback;
        private OnActionItemCompleted mDeleteActionListener;

        public MyResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // RESULT_PASS reports success. RESULT_FAIL ends the action mode and reports failure.
            // Code 6 reports failure and asks for a refresh. Any other code is ignored.
            switch (resultCode) {
                case GoProMediaService.RESULT_PASS:
                    mCallback.onDeletingComplete(true);
                    break;
                case GoProMediaService.RESULT_FAIL:
                    mDeleteActionListener.onActionItemComplete();
                    mCallback.onDeletingComplete(false);
                    break;
                case 6:
                    mCallback.onDeletingComplete(false);
                    mCallback.requestRefresh();
                    break;
                default:
                    break;
            }
        }

        public void setCallback(CameraContentListCallbacks callback) {
            mCallback = callback;
        }

        public void setDeleteActionListener(OnActionItemCompleted deleteActionListener) {
            mDeleteActionListener = deleteActionListener;
        }
    }

    private static String ARG_CAMERA_GUID = "camera_guid";
    private static String ARG_MEDIA_GROUP_ID = "media_group_id";
    private static String ARG_MEDIA_FOLDER_ID = "media_folder_id";
    private static String ARG_ACTIONS_GROUP = "action_grouped";
    /**
     * Shared by every receiver, so results are delivered on the looper of the thread that first
     * loaded this class.
     */
    private static final Handler mHandler = new Handler();

    private String mCameraGuid = "";
    private int mGroupId = 0;
    private int mFolderId = 0;
    private CameraFacade mCameraFacade;
    /**
     * This receiver is replaced in onCreate by the one held in the retained fragment.
     */
    private MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
    private CameraContentListCallbacks mRefreshHandler;
    private final ThumbnailGateway mGateway = new ThumbnailGateway();
    private ThumbnailMetadataTracker mMetadataTracker = new ThumbnailMetadataTracker();
    private LowBatteryHelper mBatteryHelper;
    private boolean mIsBatteryLow = false;
    private boolean mApplyActionsToGroups = false;
    private Activity mAttachedActivityForDialogs;

    /**
     * Lets cancel and result paths call onActionItemComplete safely before any delete or copy has
     * installed a real listener.
     */
    private OnActionItemCompleted mNoOpAction = new OnActionItemCompleted() {
        @Override
        public void onActionItemComplete() {
            // no-op
        }
    };
    private OnActionItemCompleted mDeleteActionListener = mNoOpAction;

    /**
     * A group id of 0 marks the top-level list, which is the only place where onPrepareOptionsMenu
     * shows the filter item.
     */
    public static CameraContentListFragment newInstance(String cameraGuid, int folderId, int groupId, boolean applyActionsToGroups) {
        final CameraContentListFragment fragment = new CameraContentListFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_CAMERA_GUID, cameraGuid);
        args.putInt(ARG_MEDIA_GROUP_ID, groupId);
        args.putInt(ARG_MEDIA_FOLDER_ID, folderId);
        args.putBoolean(ARG_ACTIONS_GROUP, applyActionsToGroups);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so copySelectedItems still has a context after getActivity returns null; cleared in
        // onDestroy.
        mAttachedActivityForDialogs = activity;
        // Fails fast, because deletes, refresh state and empty-view handling all call back into
        // the activity.
        if (!(activity instanceof CameraContentListCallbacks)) {
            throw new IllegalArgumentException(activity.getClass().getSimpleName() + " must implement "
                    + CameraContentListCallbacks.class.getSimpleName());
        }
        mRefreshHandler = (CameraContentListCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);
        final Bundle args = getArguments();
        if (args != null) {
            mCameraGuid = args.getString(ARG_CAMERA_GUID);
            mGroupId = args.getInt(ARG_MEDIA_GROUP_ID);
            mFolderId = args.getInt(ARG_MEDIA_FOLDER_ID);
            mApplyActionsToGroups = args.getBoolean(ARG_ACTIONS_GROUP);
        } else {
            Log.w(TAG, "CameraContent: onCreate: null state");
        }

        // Fetches the receiver kept under the "result_receiver" tag, then rewires it to this
        // instance's activity and listener, because the ones it held before recreation may be
        // gone.
        RetainFragment retainedFragment = RetainFragment.findOrCreateRetainFragment(getFragmentManager(), "result_receiver",
                new MyResultReceiver(mHandler));
        mReceiver = (MyResultReceiver) retainedFragment.getObject();
        mReceiver.setCallback(mRefreshHandler);
        // The listener is still the no-op here; each delete request swaps in one that finishes its
        // action mode.
        mReceiver.setDeleteActionListener(mDeleteActionListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag set here is later passed into the resolution dialog built by download.
        mBatteryHelper = new LowBatteryHelper(getActivity(), new LowBatteryHelper.LowBatteryListener() {
            @Override
            public void onExitLowBatteryMode(Intent batteryIntent) {
                mIsBatteryLow = false;
            }

            @Override
            public void onEnterLowBatteryMode(Intent batteryIntent) {
                mIsBatteryLow = true;
            }
        });
        // Requires the host to be a RemoteActivityBase; the facade is used for 3D, camera-battery
        // and Wi-Fi checks.
        mCameraFacade = ((RemoteActivityBase) getActivity()).getCameraFacade();
        setEmptyText(R.string.no_media_message_on_camera);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the battery listener is active only
        // while the fragment is visible.
        mBatteryHelper.registerLowBatteryWarnings();
    }

    @Override
    public void onStop() {
        super.onStop();
        mBatteryHelper.unregisterLowBatteryWarnings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAttachedActivityForDialogs = null;
        // Detaches observers from the tracker that was handed to the camera Picasso instance, and
        // clears that tracker from the shared collection.
        mMetadataTracker.deleteObservers();
        PicassoCollection.getInstance().clearMetaDataTracker();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_item_filter);
        if (item != null) {
            // Filtering is offered only on the top-level list, not inside a group.
            item.setVisible(mGroupId == 0);
        }
    }

    @Override
    protected Loader<List<Thumbnail>> createLoader() {
        CameraRollMediaSelectionBuilder builder = CameraRollMediaSelectionBuilder.createSelection(mFolderId, mGroupId);
        FilterMediaSelection filterMediaSelection = null;
        // Any other filter leaves the selection null, so the loader receives no media-type filter.
        switch (getFilterType()) {
            case FILTER_VIDEOS:
                filterMediaSelection = builder.videosOnly().build();
                break;
            case FILTER_PHOTOS:
                filterMediaSelection = builder.photosOnly().build();
                break;
            case FILTER_MULTISHOT:
                filterMediaSelection = builder.multishotOnly().build();
                break;
            default:
                break;
        }

        return new CameraContentLoader(getActivity(), filterMediaSelection, mFolderId, mGroupId);
    }

    @Override
    protected void reloadItems() {
        // A restart, rather than an init, makes createLoader run again, so a changed filter takes
        // effect.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void onLoadFinished(Loader<List<Thumbnail>> loader, List<Thumbnail> data) {
        // Reuses one duration strategy held in the fragment manager and gives it the group counter
        // from the finished loader before the base class fills the adapter.
        MediaItemDuration<Thumbnail> durationStrategy = MediaItemDuration.findOrCreateInstance(getFragmentManager());
        durationStrategy.setGroupCounter(((CameraContentLoader) loader).getGroupCounter());
        mAdapter.setDurationStrategy(durationStrategy);
        super.onLoadFinished(loader, data);
    }

    @Override
    protected ThumbnailAdapter<Thumbnail> createAdapter(Context context, FragmentManager fm) {
        GoProMediaThumbnailAdapter adapter = new GoProMediaThumbnailAdapter(
                context, fm, PicassoCollection.getInstance().getCameraPicasso(mMetadataTracker, mCameraGuid));
        adapter.setShouldShow3dBadge(mShouldShow3dBadge);
        adapter.enableOverlay(showOverlay());
        adapter.setMetadataTracker(mMetadataTracker);
        return adapter;
    }

    @Override
    public void onAdapterChange(ArrayAdapter adapter) {
        // The spinner is hidden if there are items, if this is a group view, or if there is no
        // empty view. Otherwise it spins while the activity is refreshing, and only then is the
        // empty view shown.
        if (mAdapter.getCount() > 0 || mGroupId != 0 || mNoMediaContentView == null) {
            showLoadingSpinner(false);
        } else {
            if (mRefreshHandler.onContentRefreshing()) {
                showLoadingSpinner(true);
            } else {
                showLoadingSpinner(false);
                mGrid.setEmptyView(mNoMediaContentView);
            }
        }
    }

    @Override
    public boolean onActionItemClickedHelper(ActionMode mode, MenuItem item) {
        long[] ids = getSelectedIds();
        boolean haveIds = (ids != null) && (ids.length != 0);

        switch (item.getItemId()) {
            case R.id.menu_item_delete:
                // Delete is not offered when nothing is selected or the camera is 3D-ready; the
                // action mode simply ends.
                if (!haveIds || mCameraFacade.is3dReady()) {
                    mode.finish();
                } else {
                    // The receiver keeps its own listener reference, so it must be updated too. A
                    // failed delete then finishes this action mode.
                    mDeleteActionListener = new FinishModeCommand(mode);
                    mReceiver.setDeleteActionListener(mDeleteActionListener);
                    handleDeleteRequest(ids, item);
                }
                break;
            case R.id.menu_item_copy:
                if (!haveIds) {
                    mode.finish();
                    break;
                }
                // Copy results do not go through the receiver, so only the field is updated; the
                // copy and cancel actions read it.
                mDeleteActionListener = new FinishModeCommand(mode);
                long totalHighResSize = 0;
                long totalLowResSize = 0;
                final int count = mAdapter.getCount();
                boolean hasLrv = true;
                Iterable<Thumbnail> selectedItems = getCheckedItems(true);
                for (Thumbnail thumbnail : selectedItems) {
                    // a group's size is spread over the items it contains
                    if (!mApplyActionsToGroups && thumbnail.isGroupType() && count > 0) {
                        totalHighResSize += thumbnail.getFileSize(Thumbnail.MODE_RESOLUTION_HIGH) / count;
                        totalLowResSize += thumbnail.getFileSize(Thumbnail.MODE_RESOLUTION_LOW) / count;
                    } else {
                        totalHighResSize += thumbnail.getFileSize(Thumbnail.MODE_RESOLUTION_HIGH);
                        totalLowResSize += thumbnail.getFileSize(Thumbnail.MODE_RESOLUTION_LOW);
                    }
                    // Stays true only if every selected item has an LRV.
                    hasLrv &= thumbnail.hasLrv();
                }
                download(totalHighResSize, totalLowResSize, hasLrv, item);
                break;
            default:
                return super.onActionItemClickedHelper(mode, item);
        }
        return true;
    }

    public void download(long totalHighResSize, long totalLowResSize, boolean hasLrv, MenuItem item) {
        // Builds a resolution dialog from the phone and camera battery flags, the Wi-Fi signal,
        // both size totals, LRV availability, a 3D message and a cancel action that ends the
        // action mode.
        MenuActionFactory.createChooseResolutionSingleAction(
                ((SmartyActivityBase) getActivity()), mIsBatteryLow, mCameraFacade.isCameraBatteryLow(), mCameraFacade.isWifiSignalLow(),
                totalHighResSize, totalLowResSize, hasLrv, mDownloadMessageDelegate, createOnCancelAction()).doAction(item);
    }

    /**
     * The positive choice deletes, unless the camera is 3D-ready, or copies at high resolution.
     */
    public void doActionItemClickedPositive(int positiveId) {
        long[] ids = getSelectedIds();
        switch (positiveId) {
            case R.id.menu_item_delete:
                if (!mCameraFacade.is3dReady()) {
                    deleteSelectedItems(ids);
                }
                break;
            case R.id.menu_item_copy:
                // Recomputes LRV availability and the total size from the current selection
                // instead of reusing the totals from the first dialog.
                copySelectedItemsHelper(ids, Thumbnail.MODE_RESOLUTION_HIGH, hasLrvForSelectedItems(), getTotalSizeOfSelected(Thumbnail.MODE_RESOLUTION_HIGH));
                break;
        }
    }

    /**
     * The negative choice cancels a delete by ending the action mode, or copies at low resolution.
     */
    public void doActionItemClickedNegative(int negativeId) {
        long[] ids = getSelectedIds();
        switch (negativeId) {
            case R.id.menu_item_delete:
                if (!mCameraFacade.is3dReady()) {
                    mDeleteActionListener.onActionItemComplete();
                }
                break;
            case R.id.menu_item_copy:
                copySelectedItemsHelper(ids, Thumbnail.MODE_RESOLUTION_LOW, hasLrvForSelectedItems(), getTotalSizeOfSelected(Thumbnail.MODE_RESOLUTION_LOW));
                break;
        }
    }

    /**
     * Builds a copy confirmation that knows whether free external storage exceeds totalSize.
     * Confirming starts the download and then ends the action mode.
     */
    public void copySelectedItemsHelper(final long[] ids, final int fileType, boolean hasLrv, long totalSize) {
        IMenuAction doCopy = new IMenuAction() {
            @Override
            public void doAction(MenuItem item) {
                copySelectedItems(ids, fileType, null);
                mDeleteActionListener.onActionItemComplete();
            }
        };
        MenuActionFactory.createCopyAction(((SmartyActivityBase) getActivity()), doCopy, ids.length,
                GPImageUtil.getAvailableSpaceOnExternalStorage() > totalSize, hasLrv, createOnCancelAction()
        ).doAction(null);
    }

    /**
     * Uses the same group-share rule as the copy branch of onActionItemClickedHelper, with the
     * adapter count as divisor.
     */
    private long getTotalSizeOfSelected(int fileType) {
        long totalsize = 0;
        final int count = mAdapter.getCount();
        Iterable<Thumbnail> selectedItems = getCheckedItems(true);
        for (Thumbnail media : selectedItems) {
            if (!mApplyActionsToGroups && media.isGroupType() && count > 0) {
                totalsize += media.getFileSize(fileType) / count;
            } else {
                totalsize += media.getFileSize(fileType);
            }
        }
        return totalsize;
    }

    /**
     * Returns true for an empty selection and stops at the first item without an LRV.
     */
    private boolean hasLrvForSelectedItems() {
        boolean hasLrv = true;
        Iterable<Thumbnail> selectedItems = getCheckedItems(true);
        for (Thumbnail media : selectedItems) {
            if (!media.hasLrv()) {
                hasLrv = false;
                break;
            }
        }
        return hasLrv;
    }

    private IMenuAction createOnCancelAction() {
        return new IMenuAction() {
            @Override
            public void doAction(MenuItem item) {
                // Reads the field when it runs, so it finishes whichever action mode was installed
                // most recently.
                mDeleteActionListener.onActionItemComplete();
            }
        };
    }

    @Override
    public void deleteSelectedItems(long[] ids) {
        // The activity is told before the request starts; the outcome arrives later through
        // mReceiver.
        mRefreshHandler.onDeleting();
        mGateway.deleteThumbnails(getActivity(), mCameraGuid, ids, mApplyActionsToGroups, mReceiver);
    }

    @Override
    protected void copySelectedItems(long[] ids, int fileType, String returnIntentUri) {
        Context context = null;
        // Falls back to the activity seen in onAttach when detached; if both are null, nothing is
        // downloaded.
        if (getActivity() == null) {
            context = mAttachedActivityForDialogs;
        } else {
            context = getActivity();
        }

        if (context != null) {
            mGateway.downloadThumbnails(context, mCameraGuid, ids,  fileType, mApplyActionsToGroups, false);
        }
    }

    public int getCount() {
        // Returns -1 before an adapter exists, which is distinct from an empty list's 0.
        return mAdapter != null ? mAdapter.getCount() : -1;
    }

    public void handleDeleteRequest(long[] selectedIds, MenuItem item) {
        MenuActionFactory.createDeleteAction((SmartyActivityBase) getActivity(),  selectedIds.length, false, mCameraFacade.isCameraBatteryLow(), createOnCancelAction())
                .doAction(item);
    }

    @Override
    protected boolean showOverlay() {
        // The overlay is enabled exactly when actions apply to whole groups.
        return mApplyActionsToGroups;
    }

    @Override
    protected boolean onPrepareActionModeHelper(ActionMode mode, Menu menu) {
        MenuItem item;
        boolean result = true;
        item = menu.findItem(R.id.menu_item_delete);
        if (item != null) {
            item.setVisible(!mCameraFacade.is3dReady());
        } else {
            // Returns false when the menu has no delete item; otherwise the item is hidden while
            // the camera is 3D-ready.
            result = false;
        }
        return result;
    }

    private interface OnActionItemCompleted {
        void onActionItemComplete();
    }

    /**
     * Ends the action mode it was created with; one is made for each delete or copy request.
     */
    private class FinishModeCommand implements OnActionItemCompleted {

        private final ActionMode mMode;

        public FinishModeCommand(ActionMode mode) {
            mMode = mode;
        }

        @Override
        public void onActionItemComplete() {
            mMode.finish();
        }
    }

    private IFunc<String> mDownloadMessageDelegate = new IFunc<String>() {
        @Override
        public String execute() {
            // Null-checks the facade, which is unset until onActivityCreated. It gives a 3D
            // message naming the camera, or null when the camera is not 3D-ready.
            return (mCameraFacade != null && mCameraFacade.is3dReady()) ?
                    getString(R.string.copy_info_3d, mCameraFacade.getCameraName()) : null;
        }
    };
}
