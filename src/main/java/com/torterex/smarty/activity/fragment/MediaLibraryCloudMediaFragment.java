/*
 * Shows one user's cloud media as a thumbnail grid, for a built-in collection type or for one user
 * collection, and drives selection actions on it. A loader queries the content provider with a
 * selection built from the collection type and the current filter. The loaded cursor goes into a
 * CursorAdapter, which loads Picasso thumbnails sized from a column width worked out at first
 * layout. A multi-selection action mode passes checked cloud ids to confirmation dialogs, the
 * gateway or another activity. Pull-to-refresh clears the image caches and local rows, then
 * restarts the loader. A sync status observer, registered in onStart and removed in onStop, shows
 * the list and stops the spinner when sync ends.
 */
package com.torterex.smarty.activity.fragment;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.torterex.android.domain.GoProDiskLruCache;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.GPTextUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.AddToCollectionActivity;
import com.torterex.smarty.activity.CloudMediaDetailActivity;
import com.torterex.smarty.activity.ICastManagerProvider;
import com.torterex.smarty.activity.MediaLibraryListActivity;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.loader.cloud.CloudCursorLoaderBase;
import com.torterex.smarty.activity.loader.cloud.media.CloudMediaSelectionBuilder;
import com.torterex.smarty.domain.applogic.data.SelectionParameters;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaLibraryCloudMediaDownloader;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.cloud.CloudMediaSerializer;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.domain.network.PicassoCollection;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.provider.CloudColumns;
import com.torterex.smarty.util.IntentFactory;
import com.torterex.smarty.view.GoProSwipeRefreshLayout;
import com.torterex.smarty.view.MultiSelectionGridView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The fragment is its own loader callback, and the loader id comes from mLoaderType.getId(), so
 * the loader slot depends on the collection type.
 */
public class MediaLibraryCloudMediaFragment extends CustomGridFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = MediaLibraryCloudMediaFragment.class.getSimpleName();

    /**
     * The ARG_ keys are written by the factory methods and read in onCreate. The KEY_ keys carry
     * state through onSaveInstanceState into onActivityCreated.
     */
    private static final String ARG_LOADER_TYPE = "arg_loader_type";
    private static final String ARG_GOPRO_USER_ID = "arg_gopro_user_id";
    private static final String ARG_COLLECTION_ID = "arg_collection_id";
    private static final String ARG_COLLECTION_TITLE = "arg_collection_title";
    private static final String KEY_THUMBNAIL_IMAGE_SIZE = "keyThumbnailImageSize";
    private static final String KEY_LOADER_SELECTION = "keyLoaderSelection";
    private static final String KEY_LOADER_SELECTION_ARGS = "keyLoaderSelectionArgs";

    /**
     * Chooses the loader id, title, provider URI, selection builder and which action buttons the
     * grid shows.
     */
    private CloudMediaCollectionType mLoaderType;
    /**
     * Stays -1, the default read in onCreate, unless newCollectionInstance supplied an id.
     */
    private long mCollectionId;
    private String mGoProUserId;
    private CloudMediaCursorAdapter mCursorAdapter;
    private CloudSyncHelper mDbHelper;
    private GoProSwipeRefreshLayout mSwipeRefreshLayout;
    private MultiSelectionGridView mGridView;
    /**
     * Created on the thread that builds the fragment. The sync observer posts its UI work here,
     * and onStop drops anything still pending.
     */
    private Handler mHandler = new Handler();

    /**
     * The token from ContentResolver.addStatusChangeListener. It must be handed back to
     * removeStatusChangeListener in onStop.
     */
    private Object mStatusSyncChangeListenerHandle;
    private CloudMediaGateway mGateway;
    private String mActivityTitle;
    /**
     * Set in onCreateLoader from the built selection. Reused by refreshList to delete matching
     * local rows and sent to the detail screen, so both see the same subset as the grid.
     */
    private String mLoaderSelection = "";
    private String[] mLoaderSelectionArgs = null;
    private Menu mMediaLibraryMenu;
    private VideoCastManager mCastManager;
    /**
     * True when the arguments carry EXTRA_START_ACTION_MODE. The fragment then works as a picker
     * whose Done button returns the checked ids as the activity result.
     */
    private boolean mActionModeActive = false;

    public static MediaLibraryCloudMediaFragment newSmartCollectionInstance(String goproUserId, CloudMediaCollectionType smartCollectionType, Bundle extras) {
        MediaLibraryCloudMediaFragment result = new MediaLibraryCloudMediaFragment();

        // The extras are copied into the arguments, which is how flags such as
        // EXTRA_START_ACTION_MODE reach onCreate. They are null when the fragment key was the
        // intent's only extra, as in the download notification's.
        Bundle args = extras != null ? new Bundle(extras) : new Bundle();
        // The user id and collection type are written after the copy, so they override any
        // same-named keys in the extras.
        args.putString(ARG_GOPRO_USER_ID, goproUserId);
        args.putSerializable(ARG_LOADER_TYPE, smartCollectionType);
        result.setArguments(args);

        return  result;
    }

    /**
     * The loader type is always USER, so the title comes from ARG_COLLECTION_TITLE and rows are
     * queried by collection id.
     */
    public static MediaLibraryCloudMediaFragment newCollectionInstance(String goproUserId, long collectionId, String collectionTitle) {
        MediaLibraryCloudMediaFragment result = new MediaLibraryCloudMediaFragment();

        Bundle args = new Bundle();
        args.putString(ARG_GOPRO_USER_ID, goproUserId);
        args.putLong(ARG_COLLECTION_ID, collectionId);
        args.putSerializable(ARG_LOADER_TYPE, CloudMediaCollectionType.USER);
        args.putString(ARG_COLLECTION_TITLE, collectionTitle);
        result.setArguments(args);

        return  result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Enforced here because onActivityCreated casts the activity to ICastManagerProvider to
        // get the cast manager.
        if (!(activity instanceof ICastManagerProvider)) {
            throw new IllegalArgumentException(activity.getClass().getSimpleName() + " must implement " + ICastManagerProvider.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Relies on arguments set by one of the factory methods. A fragment built any other way
        // has no arguments to read.
        mLoaderType = (CloudMediaCollectionType) getArguments().getSerializable(ARG_LOADER_TYPE);
        mGoProUserId = getArguments().getString(ARG_GOPRO_USER_ID);
        mCollectionId = getArguments().getLong(ARG_COLLECTION_ID, -1);
        // Read under the same plain key that newSmartCollectionInstance copies in from the
        // caller's extras.
        mActionModeActive = getArguments().getBoolean("EXTRA_START_ACTION_MODE", false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.setHasOptionsMenu(true);

        mCastManager = ((ICastManagerProvider) getActivity()).getCastManager();

        // Zero means no thumbnail width was saved. The layout listener then falls back to the
        // measured column width.
        int thumbnailImageSize = 0;

        // Restored values matter when a retained loader delivers data without calling
        // onCreateLoader again. Refresh and the detail screen still get the selection that loader
        // was built with.
        if (savedInstanceState != null) {
            thumbnailImageSize = savedInstanceState.getInt(KEY_THUMBNAIL_IMAGE_SIZE, 0);
            mLoaderSelection = savedInstanceState.getString(KEY_LOADER_SELECTION, "");
            String[] loaderSelectionArgs = savedInstanceState.getStringArray(KEY_LOADER_SELECTION_ARGS);
            if (loaderSelectionArgs != null) {
                // A missing array leaves the field at its null default.
                mLoaderSelectionArgs = loaderSelectionArgs;
            }
        }

        final PicassoCollection picassoCollection = PicassoCollection.getInstance();
        final Picasso cloudPicasso = picassoCollection.getCloudPicasso();

        // Starts with no cursor. onLoadFinished swaps in each loaded cursor.
        mCursorAdapter = new CloudMediaCursorAdapter(getActivity(), null, 0, cloudPicasso);

        setListAdapter(mCursorAdapter);

        mGateway = new CloudMediaGateway(getActivity());
        mDbHelper = new CloudSyncHelper(getActivity());

        setEmptyText(R.string.no_media_message_on_cloud);

        mGridView = (MultiSelectionGridView) getGridView();

        // For example, ALL_MEDIA outside picker mode shows add and delete, USER shows remove and
        // delete, and DELETED_MEDIA shows only undelete.
        mGridView.setRemoveButtonVisible(mLoaderType == CloudMediaCollectionType.USER);
        mGridView.setAddButtonVisible(mLoaderType == CloudMediaCollectionType.ALL_MEDIA && !mActionModeActive);
        mGridView.setDeleteButtonVisible(mLoaderType != CloudMediaCollectionType.DELETED_MEDIA && !mActionModeActive);
        mGridView.setUndeleteButtonVisible(mLoaderType == CloudMediaCollectionType.DELETED_MEDIA);

        final View doneButton = getView().findViewById(R.id.btn_done);

        if (mActionModeActive) {

            // On a first creation in picker mode, selection starts at once. After recreation the
            // action mode is not started again here.
            if (savedInstanceState == null) {
                mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                mGridView.startActionMode();
                mCursorAdapter.setCABActiveState(true);
                mCursorAdapter.notifyDataSetChanged();
            }

            // The Done button is shown in picker mode whether or not the fragment was recreated.
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Provide the results
                    Intent data = new Intent();
                    // Checked item ids are cloud ids, because the adapter's getItemId returns each
                    // row's cloud id.
                    data.putExtra("EXTRA_MEDIA_SELECTED", mGridView.getCheckedItemIds());

                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();


                    // Clears the picker flag and hides the button before closing the action mode,
                    // so the action-mode callback does not see the fragment as still picking.
                    getArguments().remove("EXTRA_START_ACTION_MODE");
                    doneButton.setVisibility(View.GONE);

                    mGridView.getActionMode().finish();
                }
            });
        }

        mGridView.setOnContextualActionSelectedListener(new MultiSelectionGridView.OnContextualActionSelectionListener() {
            @SuppressLint("NewApi")
            @Override
            public void onActionMenuActive(boolean isActive) {
                // if we're in add mode, the button needs to be removed when the "X" button is pressed in action mode
                if (!isActive && !getActivity().isChangingConfigurations()) {
                    doneButton.setVisibility(View.GONE);
                    getArguments().remove("EXTRA_START_ACTION_MODE");
                    mGridView.setAddButtonVisible(mLoaderType == CloudMediaCollectionType.ALL_MEDIA);

                    boolean deleteButtonVisible = true;
                    if (mLoaderType == CloudMediaCollectionType.DELETED_MEDIA) {
                        deleteButtonVisible = false;
                    }
                    mGridView.setDeleteButtonVisible(deleteButtonVisible);
                }

                // In picker mode, closing the action mode also closes the host activity. The Done
                // button sets its result first.
                if (!isActive && !getActivity().isChangingConfigurations()) {
                    if (mActionModeActive) {
                        getActivity().finish();
                    }
                }

                // Checkmarks on each bound cell follow this flag, so they appear or disappear as
                // cells are rebound.
                mCursorAdapter.setCABActiveState(isActive);
                // setStatusBarColor exists from API 21. The system-bar flag is needed for the
                // window to draw the colour: blue while selecting, black otherwise.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    int statusBarColor = getResources().getColor((isActive) ? R.color.gopro_blue1 : R.color.black);
                    getActivity().getWindow().setStatusBarColor(statusBarColor);
                }
            }

            @Override
            public void onSelectAllAction() {

            }

            @Override
            public void onAddActionSelected(long[] itemsSelectedIdSet) {

                // Hands the user id and selected cloud ids to AddToCollectionActivity, which
                // starts without a transition animation.
                Intent addMediaToCollection = new Intent(getActivity(), AddToCollectionActivity.class);
                addMediaToCollection.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                Bundle extras = new Bundle();
                extras.putString("GOPRO_USER_ID", mGoProUserId);
                extras.putLongArray("SELECTED_ITEMS", itemsSelectedIdSet);
                addMediaToCollection.putExtras(extras);

                startActivity(addMediaToCollection);
            }

            @Override
            public void onRemoveActionSelected(long[] itemsSelectedIdSet) {
                // The dialog only confirms. mRemoveClickListener reads the checked ids from the
                // grid again when OK is pressed.
                SimpleDialogFragment removePopUp = SimpleDialogFragment.newInstance(
                        getString(R.string.remove_confirmation_title),
                        getString(R.string.remove_confirmation_body),
                        getString(R.string.remove)
                );

                // The dialog tag matches the lookup in onViewStateRestored, which reattaches this
                // listener after the dialog is recreated.
                removePopUp.setOnOkClick(mRemoveClickListener);
                removePopUp.show(getFragmentManager(), "Remove_Media_Dialog");
            }

            @Override
            public void onDeleteActionSelected(long[] itemsSelectedIdSet) {

                SimpleDialogFragment deletePopUp = SimpleDialogFragment.newInstance(
                        getString(R.string.delete_confirmation_title),
                        getString(R.string.delete_confirmation_media),
                        getString(R.string.ok_label)
                );

                deletePopUp.setOnOkClick(mDeleteClickListener);
                deletePopUp.show(getFragmentManager(), "Delete_Media_Dialog");
            }

            @Override
            public void onUndeleteActionSelected(long[] itemsSelectedIds) {
                // Each selected cloud id goes to the gateway separately, and one toast follows the
                // loop.
                for (long mediaCloudId : itemsSelectedIds) {
                    mGateway.undeleteMedia(mGoProUserId, mediaCloudId);
                }
                Toast.makeText(getActivity(), R.string.undelete_confirmation, Toast.LENGTH_SHORT).show();
            }

        });

        // Spacing and column count come from resources, so they can vary by configuration.
        final int thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.media_library_thumbnail_spacing_horizontal);
        final int numColumns = getResources().getInteger(R.integer.approll_column_number);
        final int initialThumbnailWidth = thumbnailImageSize;

        // Calculate ItemWidth in Grid's onGlobalLayout()
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The width is computed once. Later layout passes do nothing after the adapter
                // holds a positive item width.
                if (mCursorAdapter.getItemWidth() <= 0) {
                    final int gridWidth = mGridView.getWidth();
                    // For example, a 1080 px grid with 3 columns and 8 px spacing gives (1080 -
                    // 16) / 3 = 354 px. Integer division drops the fraction.
                    final int viewWidth = (gridWidth - (numColumns - 1) * thumbnailSpacing) / numColumns;
                    if (viewWidth > 0) {
                        mCursorAdapter.setItemWidth(viewWidth);
                        // A thumbnail width saved before recreation takes precedence, so Picasso
                        // asks for the same preview size as before.
                        mCursorAdapter.setThumbnailWidth(initialThumbnailWidth > 0 ? initialThumbnailWidth : viewWidth);
                    }
                }
            }
        });

        mSwipeRefreshLayout = (GoProSwipeRefreshLayout) getView().findViewById(R.id.gridContainer);
        mSwipeRefreshLayout.setChildView(mGridView);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Posting runs refreshList on a later pass of the UI message queue, not inside the
                // swipe callback.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }
        });

        // The progress state is shown only when no loader exists yet, so data from a retained
        // loader is not hidden on recreation.
        final Loader<Cursor> loader = getLoaderManager().getLoader(mLoaderType.getId());

        if (loader == null) {
            setListShown(false);
        }

        // With an empty user id no loader starts and the grid stays in its progress state.
        if (!TextUtils.isEmpty(mGoProUserId)) {
            getLoaderManager().initLoader(mLoaderType.getId(), null, this);
        }

        // Cached so onResume can put the title back after onStop cleared it.
        mActivityTitle = getActivityTitle();
        getActivity().setTitle(mActivityTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // SYNC_OBSERVER_TYPE_ACTIVE reports syncs starting and stopping, which the observer uses
        // to update the spinner and list.
        mStatusSyncChangeListenerHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, mSyncStatusChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(mActivityTitle);
    }

    @Override
    public void onStop() {
        // Removes the observer and drops queued runnables, so none touch views after the fragment
        // has stopped.
        ContentResolver.removeStatusChangeListener(mStatusSyncChangeListenerHandle);
        mHandler.removeCallbacksAndMessages(null);

        getActivity().setTitle(null);

        // Assumes the host is a SmartyActivityBase, to clear the subtitle on its support action
        // bar.
        SmartyActivityBase smartyActivity = (SmartyActivityBase) getActivity();
        smartyActivity.getSupportActionBar().setSubtitle(null);

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mGridView is still null if onActivityCreated never ran, and then no thumbnail width is
        // saved.
        if (mGridView != null) {
            outState.putInt(KEY_THUMBNAIL_IMAGE_SIZE, mCursorAdapter.getThumbnailWidth());
        }
        outState.putString(KEY_LOADER_SELECTION, mLoaderSelection);
        outState.putStringArray(KEY_LOADER_SELECTION_ARGS, mLoaderSelectionArgs);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Dialog fragments survive recreation but their OK listeners do not, so both listeners are
        // looked up by tag and reattached.
        Fragment mediaRemoveFragment = getFragmentManager().findFragmentByTag("Remove_Media_Dialog");

        if (mediaRemoveFragment != null) {
            ((SimpleDialogFragment) mediaRemoveFragment).setOnOkClick(mRemoveClickListener);
        }

        Fragment mediaDeleteFragment = getFragmentManager().findFragmentByTag("Delete_Media_Dialog");
        if (mediaDeleteFragment != null) {
            ((SimpleDialogFragment) mediaDeleteFragment).setOnOkClick(mDeleteClickListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Every thumbnail request from the adapter is tagged with TAG, so this cancels all of this
        // grid's pending loads.
        PicassoCollection.getInstance().getCloudPicasso().cancelTag(TAG);

        // Closes any action mode still open so it does not outlive the fragment.
        if (mGridView != null && !mGridView.isActionModeFinished()) {
            mGridView.getActionMode().finish();
        }
    }

    /**
     * Assumes an action mode has been started. getActionMode() is called without a check.
     */
    public void finishActionMode() {
        mGridView.getActionMode().finish();
    }

    /**
     * USER collections show the title passed to newCollectionInstance, or an empty string if none
     * was given. Any type not listed gets the generic cloud title.
     */
    private String getActivityTitle() {
        String activityTitle;
        switch (mLoaderType) {
            case ALL_MEDIA:
                activityTitle = getString(R.string.collection_title_all_media);
                break;
            case HILIGHTED_MEDIA:
                activityTitle = getString(R.string.collection_title_hilighted_media);
                break;
            case PROFILE:
                activityTitle = getString(R.string.collection_title_profile_media);
                break;
            case DELETED_MEDIA:
                activityTitle = getString(R.string.collection_title_deleted_media);
                break;
            case USER:
                activityTitle = getArguments().getString(ARG_COLLECTION_TITLE, "");
                break;
            default:
                activityTitle = getString(R.string.on_cloud);
                break;
        }
        return activityTitle;
    }

    @Override
    public void onListItemClick(GridView l, View v, int position, long id) {
        // While a multi-choice action mode is open, a tap toggles the item using the cell's
        // current activated state. Otherwise it opens the detail screen.
        if (!mGridView.isActionModeFinished() && (mGridView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE)) {
            mGridView.onItemCheckedStateChanged(mGridView.getActionMode(), position, id, v.isActivated());
        } else {
            // getMedia returns null when the cursor is missing, closed or cannot reach the
            // position. The tap is then ignored.
            final CloudMedia cloudMedia = mCursorAdapter.getMedia(position);
            if (cloudMedia == null) {
                return;
            }

            final Intent detailIntent = new Intent(getActivity(), CloudMediaDetailActivity.class);

            // Sends the selection, its arguments and the collection type, so the detail screen can
            // query the same set of media the grid shows.
            detailIntent.putExtra("screennail_id", cloudMedia.getCloudId());
            detailIntent.putExtra("media_type", cloudMedia.getType().getValue());
            detailIntent.putExtra("extra_loader_selection", mLoaderSelection);
            detailIntent.putExtra("extra_loader_selection_args", mLoaderSelectionArgs);
            detailIntent.putExtra("extra_media_detail_type", getMediaType());

            // The collection id is added only for USER collections, matching createProviderUri.
            if (mLoaderType == CloudMediaCollectionType.USER) {
                detailIntent.putExtra("extra_loader_collection_id", mCollectionId);
            }

            startActivity(detailIntent);
        }
    }

    public CloudMediaCollectionType getMediaType (){
        return mLoaderType;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears items added by the activity or an earlier inflate before inflating this
        // fragment's menu.
        menu.clear();

        menuInflater.inflate(R.menu.menu_cloud_media, menu);

        mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);

        // Kept so onLoadFinished can change item visibility outside onPrepareOptionsMenu.
        mMediaLibraryMenu = menu;

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Select is offered only when rows exist. The filter item stays enabled while a filter is
        // applied, even if it matches nothing, so the filter can still be changed.
        showOptionMenu(R.id.menu_item_select, mCursorAdapter.getCount() > 0);
        enableFilterMediaMenuItem(menu, getFilterType() != FILTER_ALL || mCursorAdapter.getCount() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                // A refresh already running from a swipe is not restarted from the menu.
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    refreshList();
                }
                break;
            case R.id.menu_item_collections:
                Intent collectionIntent = IntentFactory.createMediaLibraryIntent(getActivity(), MediaLibraryListActivity.class,
                                                                                 MediaLibraryListActivity.TAG_FRAGMENT_COLLECTIONS, MediaLibraryListActivity.HIERARCHY_LEVEL_COLLECTIONS);
                startActivity(collectionIntent);
                break;
            case R.id.menu_item_select:
                // Same steps as the picker start in onActivityCreated: multi-choice mode, action
                // mode, then a rebind to show checkmarks.
                mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                mGridView.startActionMode();
                mCursorAdapter.setCABActiveState(true);
                mCursorAdapter.notifyDataSetChanged();
                // Returns here without passing the item to super. Refresh, collections and unknown
                // items all reach super below.
                return handled;

            default:
                break;
        }

        handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {

        // The builder starts from the collection type and is narrowed by the current filter.
        CloudMediaSelectionBuilder cloudMediaSelectionBuilder = initSelectionBuilder();
        // Filter types: 1 = videos, 2 = photos, 3 = multishot, anything else = all media
        switch(getFilterType()) {
            case FILTER_VIDEOS:
                cloudMediaSelectionBuilder.videosOnly();
                break;
            case FILTER_PHOTOS:
                cloudMediaSelectionBuilder.photosOnly();
                break;
            case FILTER_MULTISHOT:
                cloudMediaSelectionBuilder.multishotOnly();
                break;
            default:
                break;
        }

        // Only refreshList passes this flag. reloadItems and initLoader pass no bundle, so it is
        // false.
        boolean refreshAll = (bundle != null) ? bundle.getBoolean("refresh_all_media", false) : false;

        SelectionParameters selectionParams =  cloudMediaSelectionBuilder.build();

        // Recorded on every loader creation, so refreshList and the detail intent use the
        // selection currently shown.
        mLoaderSelection = selectionParams.getSelection();
        mLoaderSelectionArgs = selectionParams.getSelectionArgs();

        // Newest capture date first. Equal dates are ordered by _id ascending so row order stays
        // stable.
        return new CloudCursorLoaderBase(getActivity(),
                                     createProviderUri(refreshAll),
                                     null,
                                     selectionParams,
                                     "capture_date DESC, _id ASC");
    }

    @Override
    protected void reloadItems() {
        // Restarts with no bundle, so the query carries no refresh-all request.
        getLoaderManager().restartLoader(mLoaderType.getId(), null, this);
    }

    private CloudMediaSelectionBuilder initSelectionBuilder() {
        return CloudMediaSelectionBuilder.createSelection(mLoaderType);
    }

    private Uri createProviderUri(boolean refreshAll) {
        Uri uri;

        // A user collection is addressed by user and collection id, with the collection id
        // repeated as a query parameter. Every other type queries the user's media with
        // refresh_all_media set to "true" or "false".
        if (mLoaderType == CloudMediaCollectionType.USER) {
            uri = CloudColumns.MediaColumns.getMediaInCollection(mGoProUserId, mCollectionId).buildUpon()
                    .appendQueryParameter("collection_cloud_id", String.valueOf(mCollectionId))
                    .build();
        } else {
            Log.d("GoProSyncAdapter", "user Id: " + mGoProUserId);
            uri = CloudColumns.MediaColumns.getMediaForUserUri(mGoProUserId).buildUpon()
                    .appendQueryParameter("refresh_all_media", String.valueOf(refreshAll))
                    .build();
        }
        return uri;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // changeCursor closes the previous cursor, so rows must not be read from an old cursor
        // after this.
        mCursorAdapter.changeCursor(cursor);
        mCursorAdapter.notifyDataSetChanged();
        // Loaded rows may have changed, so the action menu is updated for the current checked
        // count.
        mGridView.updateMenuVisibilities(mGridView.getCheckedItemCount());
        setListShown(shouldShowList());

        showOptionMenu(R.id.menu_item_select, mCursorAdapter.getCount() > 0);
        // Same rules as onPrepareOptionsMenu, applied to the stored menu, which may still be null.
        enableFilterMediaMenuItem(mMediaLibraryMenu, getFilterType() != FILTER_ALL || mCursorAdapter.getCount() > 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    /**
     * Holds the cell's subviews. newView stores it as the view tag and bindView reads it back,
     * saving lookups on every bind.
     */
    private static class ViewHolder {
        public ImageView imageView;
        public View checkmark;
        public TextView txtHilightOverlay;
        public TextView txtFooterCountOverlay;
        public ImageView imgFooterOverlay;
        public View hilightOverlay;
    }

    /**
     * Removes the grid's checked ids from the collection at click time, then closes the action
     * mode.
     */
    private final DialogInterface.OnClickListener mRemoveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mGateway.removeMediaFromCollection(mGoProUserId, mCollectionId, mGridView.getCheckedItemIds());
            mGridView.getActionMode().finish();
            Toast.makeText(getActivity(), R.string.remove_confirmation, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Deletes each checked cloud id through the gateway, then closes the action mode.
     */
    private final DialogInterface.OnClickListener mDeleteClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            for (long cloudId : mGridView.getCheckedItemIds()) {
                mGateway.deleteMedia(mGoProUserId, cloudId);
                Toast.makeText(getActivity(), R.string.delete_confirmation, Toast.LENGTH_SHORT).show();
            }

            mGridView.getActionMode().finish();
        }
    };

    private static class CloudMediaCursorAdapter extends CursorAdapter {
        /**
         * Height divided by width for cells and thumbnails. For example, a 354 px width gives
         * (int)(354 * 0.75) = 265 px.
         */
        private static final double ASPECT_RATIO = 0.75;

        private final Picasso mPicasso;
        private final LayoutInflater mInflater;
        private boolean mIsCABActive;

        private int mItemWidth;
        private int mThumbnailWidth;

        public CloudMediaCursorAdapter(Context context, Cursor cursor, int flags, Picasso picasso) {
            super(context, cursor, flags);

            mPicasso = picasso;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent, so AbsListView layout params are set by hand. bindView
            // casts to that type when sizing.
            View view = mInflater.inflate(R.layout.listitem_thumbnail, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.img_thumbnail);
            viewHolder.checkmark = view.findViewById(R.id.checkmark_overlay);
            viewHolder.txtFooterCountOverlay = (TextView) view.findViewById(R.id.txt_thumbnail_footer_count);
            viewHolder.imgFooterOverlay = (ImageView) view.findViewById(R.id.img_thumbnail_footer_image);
            viewHolder.txtHilightOverlay = (TextView) view.findViewById(R.id.txt_hilight_overlay);
            viewHolder.hilightOverlay = view.findViewById(R.id.hilight_overlay);

            view.setTag(viewHolder);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Builds the media model from the row the cursor is currently on.
            CloudMedia cloudMedia = CloudMediaSerializer.fromMedia(cursor).build();

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            View checkmark = viewHolder.checkmark;
            TextView txtFooterCount = viewHolder.txtFooterCountOverlay;
            ImageView imgFooterImage = viewHolder.imgFooterOverlay;
            TextView txtHilightOverlay = viewHolder.txtHilightOverlay;
            View hilightOverlayBackground = viewHolder.hilightOverlay;
            ImageView imageView = viewHolder.imageView;

            // Size the view to the computed item width before loading the thumbnail.
            if (mItemWidth > 0) {
                AbsListView.LayoutParams currentParams = (AbsListView.LayoutParams) view.getLayoutParams();

                // Layout is changed only when the width differs, so rebinding an already sized
                // cell does not request a new layout.
                if (currentParams.width != mItemWidth) {
                    currentParams.height = (int)(mItemWidth * ASPECT_RATIO);
                    currentParams.width = mItemWidth;
                    view.requestLayout();
                }

                // The preview URI and Picasso's resize use the same thumbnail size, so the image
                // matches the requested preview. Thumbnails load only after setItemWidth has run.
                mPicasso.load(MediaLibraryCloudMediaDownloader.createPreviewImageUri(cloudMedia.getCloudId(), (int)(mThumbnailWidth * ASPECT_RATIO), mThumbnailWidth))
                        .tag(TAG)
                        .resize(mThumbnailWidth, (int)(mThumbnailWidth * ASPECT_RATIO))
                        .centerCrop()
                        .placeholder(R.drawable.default_grid)
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                            }
                        });
            }

            // While the action mode is active every cell shows its checkmark overlay.
            checkmark.setVisibility(mIsCABActive ? View.VISIBLE : View.GONE);


            final int hilightCount = cloudMedia.getHilightCount();
            // The highlight badge shows only for a positive count, though its text is set in every
            // case.
            hilightOverlayBackground.setVisibility((hilightCount > 0) ? View.VISIBLE : View.GONE);
            txtHilightOverlay.setText(String.valueOf(hilightCount));

            // INVISIBLE keeps the footer's space for non-playable media. For example, a duration
            // of 125000 ms becomes 125 seconds before formatting.
            txtFooterCount.setVisibility(cloudMedia.getType().isPlayable() ? View.VISIBLE : View.INVISIBLE);
            txtFooterCount.setText(GPTextUtil.getDurationString((int) TimeUnit.MILLISECONDS.toSeconds(cloudMedia.getDuration())));

            // Picks the footer icon from the media type.
            switch (cloudMedia.getType()) {
                case Photo:
                    imgFooterImage.setImageResource(R.drawable.icon_media_count_photos);
                    break;
                case Video:
                    imgFooterImage.setImageResource(R.drawable.icon_media_count_videos);
                    break;
                case Burst:
                    imgFooterImage.setImageResource(R.drawable.icon_media_count_burst);
                    break;
                case TimeLapse:
                    imgFooterImage.setImageResource(R.drawable.icon_media_count_timelapse);
                    break;
            }
        }

        /**
         * Returning the cloud id makes the grid's checked item ids cloud ids, which the gateway
         * and the add, remove and delete actions use. It returns 0 when the row cannot be read.
         */
        @Override
        public long getItemId(int position) {
            CloudMedia item = getMedia(position);
            return (item == null) ? 0 : item.getCloudId();
        }

        /**
         * Moves the adapter's shared cursor to the position. Returns null when the cursor is
         * missing, closed or the position is out of range.
         */
        public CloudMedia getMedia(int position) {
            CloudMedia cloudMedia = null;

            final Cursor cursor = getCursor();
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToPosition(position)) {
                    cloudMedia = CloudMediaSerializer.fromMedia(cursor).build();
                }
            }

            return cloudMedia;
        }

        public void setCABActiveState(boolean isCABActive) {
            mIsCABActive = isCABActive;
        }

        public int getItemWidth() {
            return mItemWidth;
        }

        /**
         * The rebind sizes cells that already exist and starts their thumbnail loads.
         */
        public void setItemWidth(int itemWidth) {
            mItemWidth = itemWidth;
            notifyDataSetChanged();
        }

        public int getThumbnailWidth() {
            return mThumbnailWidth;
        }

        /**
         * Does not rebind. The layout listener sets it right after setItemWidth in the same
         * callback, before the layout pass rebinds cells.
         */
        public void setThumbnailWidth(int thumbnailWidth) {
            mThumbnailWidth = thumbnailWidth;
        }
    }

    /**
     * Sync status callbacks may arrive off the main thread, so the UI work is posted to mHandler.
     */
    private final SyncStatusObserver mSyncStatusChangeListener = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setListShown(shouldShowList());
                    // Ends the pull-to-refresh spinner once no sync is active for the account.
                    if (!syncIsActive() && mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    };

    @Override
    public void setListShown(boolean shown) {
        mSwipeRefreshLayout.setEnabled(shown); // Disable swipe refresh while showing progress indicator.
        super.setListShown(shown);
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu, or when the menu lacks the item.
     */
    private void showOptionMenu(int menuItemId, boolean showMenuItem) {
        if (mMediaLibraryMenu != null) {
            MenuItem selectMenuItem = mMediaLibraryMenu.findItem(menuItemId);

            if (selectMenuItem != null) {
                selectMenuItem.setVisible(showMenuItem);
            }
        }
    }

    /**
     * The progress state is shown only when the list is empty, a sync is active and no
     * pull-to-refresh is running. For example, an empty list with no sync still shows the list and
     * its empty text.
     */
    public boolean shouldShowList() {
        return mSwipeRefreshLayout.isRefreshing() || !mCursorAdapter.isEmpty() || !syncIsActive();
    }

    /**
     * No account for the user id counts as no sync.
     */
    private boolean syncIsActive() {
        AccountManagerHelper accountManagerHelper = new AccountManagerHelper(getActivity());
        final Account account = accountManagerHelper.getAccount(mGoProUserId);
        return account != null && ContentResolver.isSyncActive(account, CloudColumns.AUTHORITY);
    }

    /**
     * Order: show the spinner, clear the memory and disk image caches, delete local rows matching
     * the current selection, then restart the loader with refresh_all_media set. That flag reaches
     * the provider URI through createProviderUri.
     */
    private void refreshList() {
        mSwipeRefreshLayout.setRefreshing(true);

        PicassoCollection picassoCollection = PicassoCollection.getInstance();
        picassoCollection.clearPicassoCache();

        GoProDiskLruCache.getInstance(getActivity()).clearDiskLruCache();

        if (mLoaderType == CloudMediaCollectionType.USER) {
            mDbHelper.deleteCloudMediaByCollection(mGoProUserId, mCollectionId, mLoaderSelection, mLoaderSelectionArgs);
        } else {
            mDbHelper.deleteCloudMedia(mGoProUserId, mLoaderSelection, mLoaderSelectionArgs);
        }
        Bundle loaderArgs = new Bundle();
        loaderArgs.putBoolean("refresh_all_media", true);
        getLoaderManager().restartLoader(mLoaderType.getId(), loaderArgs, this);
    }

    /**
     * A {@link com.squareup.picasso.Transformation} that calculates and caches the palette.
     */
    private static final class PaletteTransformation implements Transformation {
        private static final PaletteTransformation INSTANCE = new PaletteTransformation();
        /**
         * WeakHashMap keys are held weakly, so a palette entry can be dropped once nothing else
         * references its bitmap.
         */
        private static final Map<Bitmap, Palette> CACHE = new WeakHashMap<>();

        public static PaletteTransformation instance() {
            return INSTANCE;
        }

        public static Palette getPalette(Bitmap bitmap) {
            return CACHE.get(bitmap);
        }

        @Override
        public Bitmap transform(Bitmap bitmap) {
            // Computes the palette and caches it under the same bitmap it returns, so getPalette
            // can find it after Picasso delivers that bitmap.
            Palette palette = Palette.generate(bitmap);
            CACHE.put(bitmap, palette);
            return bitmap;
        }

        @Override
        public String key() {
            return "";
        }
    }
}
