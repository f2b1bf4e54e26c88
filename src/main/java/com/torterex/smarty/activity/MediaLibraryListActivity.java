/*
 * Hosts the media library screen and swaps in fragments chosen by tag: the local album grid, the
 * cloud smart collections, the collections list or a single user collection. The base class calls
 * getFragmentFromTag to turn a tag into a fragment plus one of the HIERARCHY_LEVEL constants.
 * loadAllMediaGrid writes the wanted tag into the activity's own intent and passes it to
 * loadFragment. onStart registers the user-selection and connectivity receivers and starts
 * MediaStoreSyncService, and onStop unregisters both; a flag saved on rotation makes the next
 * onStart skip one sync. Connectivity only toggles a no-connection warning, which stays hidden
 * while the local album is shown.
 */
package com.torterex.smarty.activity;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.AppRollListFragment;
import com.torterex.smarty.activity.fragment.CollectionsFragment;
import com.torterex.smarty.activity.fragment.MediaLibraryCloudMediaFragment;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.service.MediaStoreSyncService;

import java.util.ArrayList;

public class MediaLibraryListActivity extends SmartyActivityBase implements AppRollListFragment.AppRollListCallbacks {

    public static final String LOG_TAG = MediaLibraryListActivity.class.getSimpleName();

    public static final String TAG_FRAGMENT_GOPRO_ALBUM = "tag_fragment_gopro_album";

    public static final String TAG_FRAGMENT_COLLECTIONS = "tag_fragment_collections";

    public static final String EXTRA_SESSION_ID = "session_id";

    public static final String EXTRA_BUCKET_IDS = "bucket_ids";

    public static final String EXTRA_FOLDER_ID = "folder_id";

    public static final String EXTRA_GROUP_ID = "group_id";

    public static final String EXTRA_POSITION = "position";

    public static final String EXTRA_COLLECTION_ID = "collection_id";

    public static final String EXTRA_COLLECTION_TITLE = "collection_title";

    /**
     * Hierarchy levels are paired with each fragment in getFragmentFromTag: the album and
     * all-media grids are level 0, the collections list is level 1, and any single collection is
     * level 2.
     */
    public static final int HIERARCHY_LEVEL_ALL = 0;

    public static final int HIERARCHY_LEVEL_COLLECTIONS = 1;

    public static final int HIERARCHY_LEVEL_SINGLE_COLLECTION = 2;

    private static final String KEY_LAST_SYNC_REQUEST_TIME = "last_sync_request_time";

    private static final String KEY_SKIP_SYNC = "key_skip_sync";

    /**
     * Filled once when the class loads with the keys of the cloud-backed collection types plus the
     * collections tag, so it holds every tag except TAG_FRAGMENT_GOPRO_ALBUM.
     */
    private static final ArrayList<String> CLOUD_FRAGMENT_TAGS = new ArrayList<String>();

    static {

        CLOUD_FRAGMENT_TAGS.add(CloudMediaCollectionType.ALL_MEDIA.getKey());
        CLOUD_FRAGMENT_TAGS.add(CloudMediaCollectionType.USER.getKey());
        CLOUD_FRAGMENT_TAGS.add(CloudMediaCollectionType.DELETED_MEDIA.getKey());
        CLOUD_FRAGMENT_TAGS.add(CloudMediaCollectionType.HILIGHTED_MEDIA.getKey());
        CLOUD_FRAGMENT_TAGS.add(CloudMediaCollectionType.PROFILE.getKey());
        CLOUD_FRAGMENT_TAGS.add(TAG_FRAGMENT_COLLECTIONS);
    }

    /**
     * Taken from EXTRA_COLLECTION_ID in onCreate and onNewIntent, and -1 when the extra is absent;
     * it keeps its old value when the intent carries no extras at all.
     */
    private long mCollectionId;

    private ConnectivityManager mConnectivityManager;

    private View mNoCloudConnectionWarning;

    private AccountManagerHelper mAccountHelper;

    /**
     * Orientation captured in onResume and compared in onSaveInstanceState to tell a rotation
     * apart from other teardowns.
     */
    private int mInitialOrientation;

    /**
     * Wall-clock time of the last sync service start, exposed through getLastSyncRequestTime and
     * carried across recreation so a skipped sync still reports the earlier request.
     */
    private long mLastSyncRequestTime = 0;

    /**
     * One-shot flag: set only from saved state after a rotation, and consumed by the next onStart.
     */
    private boolean mSkipNextSync = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.a_approll_content);
        setTitle(R.string.title_approll_list);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mNoCloudConnectionWarning = findViewById(R.id.wrapper_no_cloud_connection);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCollectionId = extras.getLong(EXTRA_COLLECTION_ID, -1);
        }
        if (savedInstanceState != null) {
            // If the device was rotated, skip the next sync
            mSkipNextSync = savedInstanceState.getBoolean(KEY_SKIP_SYNC, false);
            // Restoring the old request time keeps getLastSyncRequestTime meaningful when the
            // restarted activity skips its sync.
            mLastSyncRequestTime = savedInstanceState.getLong(
                    KEY_LAST_SYNC_REQUEST_TIME, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart");
        // Both receivers are registered here and removed in onStop, so they only run while the
        // activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNewSelectedUser,
                new IntentFilter("com.torterex.smarty.action.USER_SELECTED"));
        registerReceiver(mConnectivityListener,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Log.d(LOG_TAG, "The state of mSkipNextSync is: " + mSkipNextSync);
        // A sync starts on every onStart except the first one after a rotation. For example,
        // rotating from portrait to landscape saves KEY_SKIP_SYNC, the new instance reads true,
        // skips the service start here, and resets the flag so later starts sync again.
        if (!mSkipNextSync) {
            mLastSyncRequestTime = System.currentTimeMillis();
            final Intent serviceIntent = new Intent(this, MediaStoreSyncService.class);
            startService(serviceIntent);
        } else {
            mSkipNextSync = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        mAccountHelper = new AccountManagerHelper(this);
        mAccountHelper.getAccount(mGoProUserId);
        // Recorded at resume so onSaveInstanceState can compare it with the orientation at
        // teardown.
        mInitialOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        final int teardownOrientation = getResources()
                .getConfiguration().orientation;
        // A mismatch means the configuration change is a rotation; other saves, such as going to
        // the background, leave KEY_SKIP_SYNC unset, so onCreate reads false and the next start
        // syncs.
        if (mInitialOrientation != teardownOrientation) {
            // Rotated the device
            outState.putBoolean(KEY_SKIP_SYNC, true);
        }
        // Saved on every teardown so the time survives a rotation whether or not it is refreshed.
        outState.putLong(KEY_LAST_SYNC_REQUEST_TIME, mLastSyncRequestTime);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");
        // Mirrors the registrations in onStart so every start/stop cycle adds and removes each
        // receiver exactly once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewSelectedUser);
        unregisterReceiver(mConnectivityListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Log.d(LOG_TAG, "onNewIntent");
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            mCollectionId = extras.getLong(EXTRA_COLLECTION_ID, -1);
        }
        // Re-evaluates the warning because the new intent may lead to a different fragment being
        // current.
        checkCurrentConnectivity();
    }

    @Override
    protected void onGoProUserChangedWhilePaused(final String newGoProUserId) {
        // The local album does not depend on the selected user, so only the cloud grid is
        // reloaded, and it is forced so the new user's media replace the old.
        if (!TextUtils.equals(getCurrentFragmentTag(), TAG_FRAGMENT_GOPRO_ALBUM)) {
            loadAllMediaGrid(true);
        }
    }

    @Override
    public long getLastSyncRequestTime() {
        return mLastSyncRequestTime;
    }

    /**
     * Loads the top level of the hierarchical data.
     *
     * @param forceReload
     *            Whether or not to force a reload
     */
    public void loadAllMediaGrid(final boolean forceReload) {
        final Intent intent = getIntent();
        // The extras are stored on the activity's own intent, so the chosen tag and reload flag
        // travel with it into loadFragment and stay on it afterwards.
        intent.putExtra("extra_key_for_fragment_to_add",
                CloudMediaCollectionType.ALL_MEDIA.getKey());
        intent.putExtra("extra_key_force_fragment_reload", forceReload);
        loadFragment(intent);
    }

    /**
     * Protected so a subclass can return false; the value reaches AppRollListFragment.newInstance
     * in getFragmentFromTag and decides whether actions apply to groups.
     */
    protected boolean shouldApplyActionsToGroups() {
        return true;
    }

    @Override
    public Intent createDetailIntent(final AppRollMedia mediaItem) {
        // Copies the session, folder, group, item id and media type of the tapped item so the
        // detail screen can locate the same media.
        final Intent detailView = createNavToSibling(LocalDetailActivity.class);
        detailView.putExtra(EXTRA_SESSION_ID, mediaItem.getSessionId());
        detailView.putExtra(EXTRA_FOLDER_ID, mediaItem.getFolderId());
        detailView.putExtra("media_group_id", mediaItem.getGroupId());
        detailView.putExtra("screennail_id", mediaItem.getId());
        detailView.putExtra("media_type", mediaItem.getType());
        return detailView;
    }

    @Override
    protected boolean shouldSupportNavigationDrawer() {
        return true;
    }

    @Override
    protected Pair<Fragment, Integer> getFragmentFromTag(final String tag) {
        // Remains null when the tag matches no branch, so an unknown tag yields no fragment.
        Pair<Fragment, Integer> fragItemPair = null;
        final Bundle extras = getIntent().getExtras();
        if (TextUtils.equals(tag, TAG_FRAGMENT_GOPRO_ALBUM)) {
            // Folder, group and position default to 0 when the intent lacks them.
            final AppRollListFragment appRollList = AppRollListFragment.newInstance(
                    getIntent().getStringExtra(EXTRA_SESSION_ID),
                    getIntent().getIntExtra(EXTRA_FOLDER_ID, 0),
                    getIntent().getIntExtra(EXTRA_GROUP_ID, 0),
                    getIntent().getIntExtra(EXTRA_POSITION, 0),
                    shouldApplyActionsToGroups());
            // The albums picked in AlbumListActivity, if any, limit the grid.
            appRollList.getArguments().putStringArray(AppRollListFragment.ARG_BUCKET_IDS,
                    getIntent().getStringArrayExtra(EXTRA_BUCKET_IDS));
            // The bucket array may be null when no albums were picked; it is stored as is.
            fragItemPair = new Pair<Fragment, Integer>(appRollList, HIERARCHY_LEVEL_ALL);
        } else if (TextUtils.equals(tag, CloudMediaCollectionType.ALL_MEDIA.getKey())) {
            // Cloud smart collections receive the whole intent extras bundle, including the keys
            // written by loadAllMediaGrid.
            fragItemPair = new Pair<Fragment, Integer>(MediaLibraryCloudMediaFragment
                    .newSmartCollectionInstance(
                            mGoProUserId,
                            CloudMediaCollectionType.ALL_MEDIA,
                            extras), HIERARCHY_LEVEL_ALL);
        } else if (TextUtils.equals(tag, TAG_FRAGMENT_COLLECTIONS)) {
            fragItemPair = new Pair<Fragment, Integer>(CollectionsFragment.newInstance(
                    mGoProUserId), HIERARCHY_LEVEL_COLLECTIONS);
        } else if (TextUtils.equals(tag, CloudMediaCollectionType.DELETED_MEDIA.getKey())) {
            fragItemPair = new Pair<Fragment, Integer>(MediaLibraryCloudMediaFragment
                    .newSmartCollectionInstance(
                            mGoProUserId,
                            CloudMediaCollectionType.DELETED_MEDIA,
                            extras), HIERARCHY_LEVEL_SINGLE_COLLECTION);
        } else if (TextUtils.equals(tag, CloudMediaCollectionType.HILIGHTED_MEDIA.getKey())) {
            fragItemPair = new Pair<Fragment, Integer>(MediaLibraryCloudMediaFragment
                    .newSmartCollectionInstance(
                            mGoProUserId,
                            CloudMediaCollectionType.HILIGHTED_MEDIA,
                            extras), HIERARCHY_LEVEL_SINGLE_COLLECTION);
        } else if (TextUtils.equals(tag, CloudMediaCollectionType.PROFILE.getKey())) {
            fragItemPair = new Pair<Fragment, Integer>(MediaLibraryCloudMediaFragment
                    .newSmartCollectionInstance(
                            mGoProUserId,
                            CloudMediaCollectionType.PROFILE,
                            extras), HIERARCHY_LEVEL_SINGLE_COLLECTION);
        } else if (TextUtils.equals(tag, CloudMediaCollectionType.USER.getKey())) {
            // A missing collection id falls back to -1, the same default used for mCollectionId.
            final long collectionId = getIntent().getLongExtra(EXTRA_COLLECTION_ID, -1);
            final String collectionTitle = getIntent().getStringExtra(EXTRA_COLLECTION_TITLE);
            fragItemPair = new Pair<Fragment, Integer>(MediaLibraryCloudMediaFragment
                    .newCollectionInstance(mGoProUserId, collectionId, collectionTitle),
                        HIERARCHY_LEVEL_SINGLE_COLLECTION);
        }
        return fragItemPair;
    }

    private void checkCurrentConnectivity() {
        final NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // All three conditions must hold; with no active network getActiveNetworkInfo gives null,
        // which counts as disconnected.
        final boolean isConnectedToNetwork = info != null && info.isConnected()
                && info.isAvailable();

        onConnectivityChanged(isConnectedToNetwork);
    }

    private void onConnectivityChanged(final boolean isConnectedToNetwork) {
        // The local album grid shows device media, so the warning stays hidden there whatever the
        // network state; on any other fragment it shows only when offline.
        if (TextUtils.equals(getCurrentFragmentTag(), TAG_FRAGMENT_GOPRO_ALBUM)) {
            mNoCloudConnectionWarning.setVisibility(View.GONE);
        } else {
            mNoCloudConnectionWarning.setVisibility(isConnectedToNetwork ? View.GONE
                    : View.VISIBLE);
        }
    }

    private BroadcastReceiver mNewSelectedUser = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the user-selection action is handled; any other action is ignored.
            if (intent.getAction().equals("com.torterex.smarty.action.USER_SELECTED")) {
                final Account account = intent
                        .getParcelableExtra("extra_gopro_user_account");
                // A broadcast without an account changes nothing and triggers no reload.
                if (account != null) {
                    mGoProUserId = mAccountHelper.getGoProUserId(account);

                    // Reload the list with the new account unless the GoPro album is showing.
                    if (!TextUtils.equals(getCurrentFragmentTag(), TAG_FRAGMENT_GOPRO_ALBUM)) {
                        loadAllMediaGrid(true);
                    }
                }
            }
        }
    };

    /**
     * A broadcast receiver for network changes, used to warn the user when no
     * internet connection exists
     */
    private BroadcastReceiver mConnectivityListener = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The intent's extras are ignored; the state is re-read from the active network on
            // every broadcast.
            checkCurrentConnectivity();
        }
    };

}
