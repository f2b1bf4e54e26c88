/*
 * Shows the thumbnails of media stored on the connected camera in a list fragment and opens a
 * detail screen when one is tapped. onCreate reads the folder and group from the intent, attaches
 * or reuses the list fragment, then starts a sync through ThumbnailGateway; the sync's
 * ResultReceiver clears the refreshing flag and the action-bar indicator. Camera data updates
 * start a new sync when recording stops or an SD card reappears. The fragment reports deletions
 * through callbacks that drive a non-cancelable progress dialog, which is reshown after recreation
 * from the saved deleting flag and hidden 750 ms after completion.
 */
package com.torterex.smarty.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.ThumbnailAdapter;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.activity.fragment.CameraContentListFragment;
import com.torterex.smarty.activity.fragment.MultiFileDialogFragment;
import com.torterex.smarty.activity.fragment.ThumbnailListFragmentBase;
import com.torterex.smarty.domain.applogic.mediaLibrary.ThumbnailGateway;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.wsdk.domain.camera.constants.CameraFields;

import java.util.EnumSet;

public class CameraContentListActivity extends RemoteActivityBase implements MultiFileDialogFragment.Callbacks,
        CameraContentListFragment.CameraContentListCallbacks
{
    public static final String EXTRA_GP_MEDIA_GROUP_ID = "media_group_id";
    public static final String EXTRA_GP_MEDIA_FOLDER_ID = "media_folder_id";

    private static final String FRAG_TAG_LIST = "frag_thumb_list";
    private static final String STATE_CURRENT_SELECTED_FROYO = "state_current_selected_froyo";

    /**
     * Static, so one Handler is shared by every instance of this activity; it delivers sync
     * results and runs the delayed spinner hide that onStop cancels.
     */
    private static Handler mHandler = new Handler();

    private final ThumbnailGateway mThumbGateway = new ThumbnailGateway();

    // state fields
    private boolean mIsRefreshing = false;
    private boolean mIsRecording = false;
    private boolean mIsSdCardMissing = false;
    private boolean mIs3dReady = false;
    private long mCurrentSelectedFroyo = -1;
    /**
     * True from onDeleting until onDeletingComplete; saved in the bundle so a recreated activity
     * shows the spinner again in onStart.
     */
    private boolean mIsDeleting = false;
    private static final String STATE_IS_DELETING = "state_deleting";

    // fragments
    private CameraContentListFragment mList;

    private int mGroupId;
    private int mFolderId;

    private SmartyProgressBar mDeleteSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_camera_content);
        this.setTitle(R.string.camera_content_list_title);

        // Missing extras fall back to group 0 and folder 100; both values are used only when a new
        // list fragment is created.
        mGroupId = getIntent().getIntExtra(EXTRA_GP_MEDIA_GROUP_ID, 0);
        mFolderId = getIntent().getIntExtra(EXTRA_GP_MEDIA_FOLDER_ID, 100);
        mCurrentSelectedFroyo = -1;

        if (savedInstanceState != null)
        {
            // Restored here rather than in onRestoreInstanceState because onStart reads it, and
            // onStart runs before onRestoreInstanceState.
            mIsDeleting = savedInstanceState.getBoolean(STATE_IS_DELETING, false);
        }

        mDeleteSpinner = new SmartyProgressBar(this);
        mDeleteSpinner.setCancelable(false);

        // mList must be assigned before the click listener and refresh() below, both of which
        // dereference it.
        initThumbnailList();

        // The listener is installed on every creation, whether the fragment is new or reused, and
        // builds its intent through createDetailIntent so subclasses can change the target.
        mList.setThumbnailClickListener(new ThumbnailListFragmentBase.ThumbnailClickListener<Thumbnail>()
        {
            @Override
            public void onItemClick(View v, int position, ThumbnailAdapter<Thumbnail> adapter)
            {
                Thumbnail media = adapter.getItem(position);
                Intent detailView = createDetailIntent(media);
                startActivity(detailView);
            }
        });

        refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
        {
            mCurrentSelectedFroyo = savedInstanceState.getLong(STATE_CURRENT_SELECTED_FROYO, -1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putLong(STATE_CURRENT_SELECTED_FROYO, mCurrentSelectedFroyo);
        outState.putBoolean(STATE_IS_DELETING, mIsDeleting);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A deletion still in progress when the activity stopped or was recreated gets its dialog
        // back.
        if (mIsDeleting)
        {
            mDeleteSpinner.show();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The dialog is dismissed on every stop and reshown in onStart only while mIsDeleting is
        // set; the pending hide is removed because the dialog is already gone.
        mDeleteSpinner.dismiss();
        mHandler.removeCallbacks(mHideSpinner);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(getMenuResource(), menu);
        boolean result = super.onCreateOptionsMenu(menu);

        // The menu can be rebuilt in the middle of a sync (for example through
        // invalidateOptionsMenu), so the refresh indicator is reapplied from the flag.
        if (mIsRefreshing)
        {
            setRefreshActionItemState(true);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.menu_refresh:
            requestRefresh();
            // Observers of the thumbnails URI are told to requery after the local thumbnails were
            // wiped by requestRefresh.
            getContentResolver().notifyChange(GoProColumns.Thumbnail.URI_THUMBNAILS, null);
            break;
        case R.id.menu_item_edit:
            mList.getGridView().startActionMode(mList);
            break;
        }

        // super runs for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields)
    {
        super.onDataChanged(changedFields);

        // Compares the previous and current shutter and SD states: shutter true to false sets
        // finishedRecording, SD missing true to false sets sdCardInserted, and either one triggers
        // a resync.
        if (changedFields.contains(CameraFields.General))
        {
            boolean oldShutter = mIsRecording;
            mIsRecording = mCamera.isShutterOn();

            final boolean oldSdCard = mIsSdCardMissing;
            mIsSdCardMissing = mCameraFacade.isSDMissing();

            final boolean finishedRecording = oldShutter && !mIsRecording;
            boolean sdCardInserted = oldSdCard && !mIsSdCardMissing;
            if (finishedRecording || sdCardInserted)
            {
                // Copied into a final local so the anonymous Runnable can capture it.
                final boolean newSdCard = sdCardInserted;
                // Posted with runOnUiThread so the fragment cache and refresh() are touched on the
                // UI thread.
                this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (newSdCard)
                        {
                            // Only a newly inserted card drops the fragment's cache; a finished
                            // recording just resyncs.
                            mList.clearCache();
                        }
                        refresh();
                    }
                });
            }
        }

        if (changedFields.contains(CameraFields.GeneralExtended))
        {
            if (mIs3dReady != mCameraFacade.is3dReady())
            {
                // The menu is rebuilt only when 3D readiness actually flips, and the stored value
                // is then updated to match.
                invalidateOptionsMenu();
                mIs3dReady = mCameraFacade.is3dReady();
            }
        }
    }

    // region MultiFileDialogFragment.Callbacks Methods
    @Override
    public void onMultiFileClickPositive(int actionId, boolean allGroupChecked)
    {
        mList.doActionItemClickedPositive(actionId);
    }

    @Override
    public void onMultiFileClickNegative(int actionId, boolean allGroupChecked)
    {
        mList.doActionItemClickedNegative(actionId);
    }

    // endregion

    // region accessors/mutators
    protected int getMenuResource()
    {
        return R.menu.menu_gpmedia;
    }

    // endregion

    private void refresh()
    {
        // The flag and indicator are set before the gateway call so onContentRefreshing and
        // onCreateOptionsMenu already see a running sync.
        mIsRefreshing = true;
        setRefreshActionItemState(true);
        boolean listEmpty = (mList.getCount() <= 0);

        // Whatever resultCode the gateway reports, the receiver ends the refreshing state; it runs
        // through mHandler.
        mThumbGateway.syncThumbnailsWithCamera(this, mCamera.getGuid(), listEmpty, new ResultReceiver(mHandler)
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                setRefreshActionItemState(false);
                mIsRefreshing = false;
            }
        });
    }

    private void initThumbnailList()
    {
        String cameraGuid = getIntent().getStringExtra(EXTRA_CAMERA_GUID);
        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction xact = fragManager.beginTransaction();
        // Looking up the fragment by tag reuses the one kept across recreation instead of adding a
        // duplicate; the transaction is committed even when nothing was added.
        mList = (CameraContentListFragment) fragManager.findFragmentByTag(FRAG_TAG_LIST);
        if (mList == null)
        {
            mList = CameraContentListFragment.newInstance(cameraGuid, mFolderId, mGroupId, shouldApplyActionsToGroups());
            xact.add(R.id.wrapper_frag_list, mList, FRAG_TAG_LIST);
        }
        xact.commit();
    }

    protected boolean shouldApplyActionsToGroups()
    {
        // Passed to the fragment's newInstance; subclasses override this to change how actions
        // apply to grouped media.
        return true;
    }

    protected CameraContentListFragment getMediaListFragment()
    {
        return mList;
    }

    protected Intent createDetailIntent(Thumbnail media)
    {
        Intent detailView = this.createNavToSibling(CameraContentDetailActivity.class);
        // The id uses a literal key, while folder and group reuse this class's extra constants.
        detailView.putExtra("screennail_id", media.getId());
        detailView.putExtra(EXTRA_GP_MEDIA_FOLDER_ID, media.getFolderId());
        detailView.putExtra(EXTRA_GP_MEDIA_GROUP_ID, media.getGroupId());
        return detailView;
    }

    // region CameraContentListCallbacks Methods
    @Override
    public void requestRefresh()
    {
        // The fragment cache and every stored thumbnail are cleared before refresh() starts the
        // sync.
        mList.clearCache();
        mThumbGateway.deleteAllThumbnails(this);

        refresh();
    }

    @Override
    public void onDeleting()
    {
        mIsDeleting = true;
        mDeleteSpinner.show();
    }

    @Override
    public void onDeletingComplete(boolean success)
    {
        // The flag is cleared first so a stop and start during the 750 ms delay does not show the
        // dialog again.
        mIsDeleting = false;
        if (success)
        {
            mDeleteSpinner.onSuccess();
        }
        else
        {
            mDeleteSpinner.onFail();
        }
        // The dialog keeps showing its success or failure state for 750 ms before mHideSpinner
        // dismisses it.
        mHandler.postDelayed(mHideSpinner, 750);
    }

    @Override
    public boolean onContentRefreshing()
    {
        // Lets the fragment ask whether a sync started by refresh() is still running.
        return mIsRefreshing;
    }

    // endregion

    private Runnable mHideSpinner = new Runnable()
    {
        @Override
        public void run()
        {
            // Dismissing may fail if the spinner's window is no longer attached
            if (mDeleteSpinner.isShowing())
            {
                try
                {
                    mDeleteSpinner.dismiss();
                }
                catch (IllegalArgumentException iae)
                {
                    // do nothing
                }
            }
        }
    };
}
