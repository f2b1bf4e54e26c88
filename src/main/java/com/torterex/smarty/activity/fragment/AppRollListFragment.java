/*
 * Shows a grid of AppRollMedia thumbnails for a session, folder and group, optionally limited to
 * album bucket IDs, on top of ThumbnailListFragmentBase. createLoader turns the current filter
 * type into a selection for AppRollLoader. onStart decides whether to wait for a local SYNC_DONE
 * broadcast or to force a load right away. mSyncingMediaStore, shared by the receiver, onStart,
 * onAdapterChange and onLoadFinished, decides whether the loading spinner stays up. The host
 * activity must implement AppRollListCallbacks, and deletion goes through a confirmation dialog,
 * AppRollGateway and a ResultReceiver posting to mHandler.
 */
package com.torterex.smarty.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ShareActionProvider;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.AppRollMediaThumbnailAdapter;
import com.torterex.smarty.activity.adapter.ThumbnailAdapter;
import com.torterex.smarty.activity.loader.FilterMediaSelection;
import com.torterex.smarty.activity.loader.approll.AppRollLoader;
import com.torterex.smarty.activity.loader.approll.AppRollMediaSelectionBuilder;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.service.MediaStoreSyncService;

import java.util.ArrayList;
import java.util.List;

public class AppRollListFragment extends ThumbnailListFragmentBase<AppRollMedia> {
	private static final String LOG_TAG = AppRollListFragment.class.getSimpleName();
	
	/**
	 * Action of the local broadcast that onStart listens for while a MediaStore sync is pending.
	 */
	public static final String SYNC_DONE = "sync_done"; //$NON-NLS-1$
	public static final String ARG_SESSION_ID = "session_id";
	public static final String ARG_FOLDER_ID = "folder_id";
	public static final String ARG_GROUP_ID = "group_id";
	public static final String ARG_POSITION = "position";
	public static final String ARG_BUCKET_IDS = "bucket_ids";
	/**
	 * Argument key for the flag stored in mApplyActionsToGroups.
	 */
	private static String ARG_ACTIONS_GROUP = "action_grouped" ;
	
	/**
	 * When non-null, syncShareIntent hands each share intent it builds to this provider.
	 */
	private ShareActionProvider mShareActionProvider; 
	/**
	 * Created with the fragment, so the delete ResultReceiver runs its callback on this handler's
	 * thread; it is also passed to hideProgressBar.
	 */
	private final Handler mHandler = new Handler();
	private final AppRollGateway mAppRollGateway = new AppRollGateway();

	/**
	 * Decides both whether deletions also apply to groups and, through showOverlay, whether
	 * thumbnails show the group overlay.
	 */
	private boolean mApplyActionsToGroups = false;

	/**
	 * The current session that videos and photos are viewed and edited
	 * according to.
	 */
	private String mSessionId;
	
	/**
	 * The current folder used for the selection.
	 */
	private int mFolderId;
	/**
	 * The current media group. 0 means we are not inside a group.
	 */
	private int mGroupId;
	
	/**
	 * Grid position to select in onActivityCreated; 0, the default, leaves the grid at the top.
	 */
	private int mPosition;

	/**
	 * The albums to list, or null for all.
	 */
	private String[] mBucketIds;

	/**
	 * Non-null only once onStart has taken the sync-pending branch; onStop uses this to decide
	 * whether to unregister.
	 */
	private AppRollListFragBroadcastReceiver mReceiver = null;
	/**
	 * Flag is true if the MediaStore is in a sync operation.
	 */
	private boolean mSyncingMediaStore = false;
	
	/**
	 * Bucket IDs are not added here, so fragments made this way read null for ARG_BUCKET_IDS in
	 * onCreate.
	 */
	public static AppRollListFragment newInstance(String sessionId, int folderId, int groupId, int position, boolean applyActionsToGroups)
	{
		AppRollListFragment result = new AppRollListFragment();
		Bundle args = new Bundle();
		args.putString(AppRollListFragment.ARG_SESSION_ID, sessionId);
		args.putInt(AppRollListFragment.ARG_FOLDER_ID, folderId);
		args.putInt(AppRollListFragment.ARG_GROUP_ID, groupId);
		args.putInt(AppRollListFragment.ARG_POSITION, position);
		args.putBoolean(ARG_ACTIONS_GROUP, applyActionsToGroups);
		result.setArguments(args);
		return result;
	}
	
	/**
	 * A receiver for the MediaStore operations.
	 */
	private class AppRollListFragBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is cleared before reloading, so the onLoadFinished that follows hides the
			// spinner instead of keeping it.
			try {
				mSyncingMediaStore = false;
				getLoaderManager().getLoader(LOADER_ID).forceLoad();
			}
			catch(final IllegalStateException ex)
			{
				// getLoaderManager throws IllegalStateException when the fragment is no longer
				// attached to an activity; in that case the broadcast is only logged and no reload
				// happens.
				Log.w(TAG, "", ex);
			}
		}
	}

	/**
	 * Must be implemented by the host activity, which onAttach enforces: it builds the detail
	 * intent for a tapped item and reports when a MediaStore sync was last requested.
	 */
	public interface AppRollListCallbacks {
		public Intent createDetailIntent(AppRollMedia mediaItem);
		public long getLastSyncRequestTime();
	}
	private AppRollListCallbacks mCallbacks;
	
	@Override
	public void onAttach(Activity activity) {
		// The cast happens on attach, so a host that does not implement AppRollListCallbacks fails
		// straight away with a message naming it, not later with a NullPointerException.
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the interface so we can send events to the host
			mCallbacks = (AppRollListCallbacks) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AppRollListCallbacks");
		}
	}
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		Log.d(LOG_TAG, "onCreate");
		this.setHasOptionsMenu(true);

		final Bundle args = getArguments();
		// Without arguments the fields keep their defaults: a null session, zero folder, group and
		// position, no group actions and null bucket IDs.
		if(args != null){
			this.mSessionId = args.getString(ARG_SESSION_ID);
			this.mFolderId = args.getInt(ARG_FOLDER_ID, 0);
			this.mGroupId = args.getInt(ARG_GROUP_ID, 0);
			this.mPosition = args.getInt(ARG_POSITION, 0);
			this.mApplyActionsToGroups = args.getBoolean(ARG_ACTIONS_GROUP);
			this.mBucketIds = args.getStringArray(ARG_BUCKET_IDS);
		}
	}

	@Override
    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "Last request time was: " + mCallbacks.getLastSyncRequestTime());
        Log.d(LOG_TAG, "Last completion time was: " + MediaStoreSyncService.getLastSyncCompletionTime());
        
        // A request time at or after the last completion time means the latest requested sync has
        // not finished; for example, requested at 1000 and completed at 900 means wait, and equal
        // times also count as pending.
        if (mCallbacks.getLastSyncRequestTime() >= MediaStoreSyncService.getLastSyncCompletionTime()) {
			/* if true, a request is in progress. We should listen on and inform the UI to show waiting */
			Log.d(LOG_TAG, "Registering our BroadcastReceiver and showing the spinner");
			// Set before registering, so any load that finishes before the broadcast still keeps
			// the spinner showing.
			mSyncingMediaStore = true;
			// registers for the media store sync completion broadcast
			final IntentFilter filter = new IntentFilter();
			filter.addAction(SYNC_DONE);
			mReceiver = new AppRollListFragBroadcastReceiver();
			LocalBroadcastManager.getInstance(getActivity())
					.registerReceiver(mReceiver, filter);
		} else {
			/*  we can show our contents as nothing is in progress */
			Log.d(LOG_TAG, "NOT registering our BroadcastReceiver, instead hiding the spinner");
			mSyncingMediaStore = false;
			// No sync is pending, so the existing loader is forced to reload at once with the flag
			// already false.
			getLoaderManager().getLoader(LOADER_ID).forceLoad();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getString(R.string.on_cloud));
	}
	
	@Override
    public void onStop() {
    	// The receiver exists only if onStart took the sync-pending branch, hence the null check.
    	if(null != mReceiver){
			LocalBroadcastManager
			.getInstance(getActivity())
			.unregisterReceiver(mReceiver);
		}
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the progress dialog does not stay on screen after the fragment is
        // gone.
        if (mProgressSpinner != null && mProgressSpinner.isShowing())
        	mProgressSpinner.dismiss();
        super.onDestroy();
    }
	
	@Override
	public boolean onCreateActionModeHelper(ActionMode mode, Menu menu) {
		// Entering the contextual action mode switches the grid to selection mode before the local
		// context menu is inflated.
		setSelectionMode(MODE_SELECT);
		mode.getMenuInflater().inflate(R.menu.context_menu_local, menu);
		updateSelectAllMenuItem(menu);
		return true;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// Only positive positions are applied, matching the 0 default used when no position was
		// passed.
		if(this.mPosition > 0)
		{
			setSelection(this.mPosition);
		}

		setEmptyText(R.string.no_media_message_on_local);
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(LOG_TAG, "onCreateOptionsMenu");
		// Clears whatever is already in the menu before inflating this fragment's items, so only
		// menu_local_media plus what super adds remain.
		menu.clear();
		inflater.inflate(R.menu.menu_local_media, menu);
		super.onCreateOptionsMenu(menu, inflater);
		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Select is offered only when the adapter holds at least one item.
		showOptionMenu(menu, R.id.menu_item_select, mAdapter.getCount()>0);
		
		//"Filter Media" is only enabled outside a group, when a filter is set or media exists.
		enableFilterMediaMenuItem(menu, this.mGroupId == 0 && (getFilterType() != FILTER_ALL || mAdapter.getCount() > 0));
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_select:
			// Starts contextual action mode with this fragment as the callback;
			// super.onOptionsItemSelected is still called afterwards and its result returned.
			getGridView().startActionMode(this);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	private void showOptionMenu(Menu menu, int menuItemId, boolean isVisible)
    {
        MenuItem menuItem = menu.findItem(menuItemId);
        if(menuItem != null){
            menuItem.setVisible(isVisible);
        }
    }
	
	@Override
	public void onAdapterChange(ArrayAdapter adapter) {
		// The menu is rebuilt on every adapter change because the Select and Filter items depend
		// on the item count.
		getActivity().invalidateOptionsMenu();
		
		//When no Media, hides loading spinner
		if(mAdapter.getCount() <=0){
			// With no items, the empty view replaces the spinner only at the top level (group 0),
			// when the view exists and no sync is pending; inside a group or during a sync the
			// spinner stays up.
			if(this.mGroupId == 0 && mNoMediaContentView != null && !mSyncingMediaStore){
				//Hides loading spinner
				showLoadingSpinner(false);
				mGrid.setEmptyView(mNoMediaContentView);
			}
			else{
				showLoadingSpinner(true);
			}
		}
		else{
			showLoadingSpinner(false);
		}
	}
	
	
	@Override
	public boolean onActionItemClickedHelper(final ActionMode mode, MenuItem item) {
		// Read once up front; Delete with nothing selected returns false and leaves the action
		// mode open, and every other item goes to the base class.
		final long[] selected = getSelectedIds();
		boolean handled = false;
		final int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menu_item_delete:
			if (selected.length == 0) {
				handled = false;
			} else {
				// The action mode is finished only after the user confirms; cancelling the dialog
				// leaves the selection in place.
				handleDeleteSelectedItems(selected, new OnActionItemCompleted() {
					@Override
					public void onActionItemComplete() {
						mode.finish();
					}

				});
				handled = true;
			}
			break;
		default:
			handled = super.onActionItemClickedHelper(mode,item);
		}
		return handled;
	}

	private interface OnActionItemCompleted{
		void onActionItemComplete();
	}

	@Override
	public void onListItemClick(GridView l, View v, int position, long id) {
		if (isCABOpen()) {
			// While the contextual action bar is open, a tap toggles the item's checked state
			// instead of opening it.
			getGridView().setItemChecked(position, !getGridView().isItemChecked(position));
		}
		else {
			// The thumbnail cache is cleared before the host's detail intent is launched for the
			// tapped item.
			mAdapter.clearCache();
			
			AppRollMedia mediaItem = mAdapter.getItem(position);
			Intent detailView = this.mCallbacks.createDetailIntent(mediaItem);
			startActivity(detailView);
		}
	}


	/**
	 * Asks for confirmation first; deletion and the completion callback run only from the OK
	 * handler, and a null callback is allowed.
	 */
	public void handleDeleteSelectedItems(final long[] ids, final OnActionItemCompleted onComplete) {
		final SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(getString(R.string.delete_confirmation_title),
				getString(R.string.delete_confirmation_media),
				getString(R.string.ok_label));
		dialog.setOnOkClick(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteSelectedItems(ids);
				
				if(onComplete != null)
				{
					onComplete.onActionItemComplete();
				}
			}
		});
		dialog.show(getFragmentManager(),
				"Media_Delete");
	}
	
	/**
     * Builds a share intent for the first selected image/video.
     * @return the share intent, or null if nothing is selected
     */
	@SuppressLint("NewApi")
	private Intent syncShareIntent(){
		// Only the first selected ID is shared, with its media type taken from
		// getFirstSelectedType; no selection returns null without touching the provider.
		long[] ids = getSelectedIds();
		Intent shareIntent = null;
		if(ids != null && ids.length != 0){
			long id = ids[0];
			
			int mediaType = getFirstSelectedType();
			
			AppRollMedia current = mAppRollGateway.getMedia(getActivity(), id, mediaType);
			
			shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, current.getGoProAlbumUri() );
			shareIntent.setType( current.getMimeType() );
			
			if(mShareActionProvider != null){
				mShareActionProvider.setShareIntent(shareIntent);
			}
		}
		return shareIntent;
	}
	
	@Override
	protected Loader<List<AppRollMedia>> createLoader() {
		// The builder is scoped to the current session, folder and group; FILTER_ALL and any other
		// unlisted type leave filterMediaSelection null, and that null goes to the loader as is.
		final AppRollMediaSelectionBuilder builder = AppRollMediaSelectionBuilder.createSelection(
				mSessionId,
				this.mFolderId,
				this.mGroupId);
		FilterMediaSelection filterMediaSelection = null;
		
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

		// Bucket IDs are applied to the loader last; null bucket IDs are passed through unchanged.
		return new AppRollLoader(getActivity(), filterMediaSelection,
				this.mSessionId,
				this.mFolderId,
				this.mGroupId).setBucketIds(mBucketIds);
	}

	@Override
	protected void reloadItems() {
		// restartLoader discards the current loader and calls createLoader again, so a changed
		// filter type takes effect.
		getLoaderManager().restartLoader(LOADER_ID, null, this);
		
	}

	@Override
	public void onLoadFinished(Loader<List<AppRollMedia>> loader, List<AppRollMedia> data) {
		super.onLoadFinished(loader, data);
		// While a sync is pending the spinner stays even after data arrives; the receiver's
		// forceLoad later brings a second result with the flag cleared.
		if(mSyncingMediaStore)
			showLoadingSpinner(true);
		else
			showLoadingSpinner(false);
	}


	@Override
	protected ThumbnailAdapter<AppRollMedia> createAdapter(Context context, FragmentManager manager) {
		final AppRollMediaThumbnailAdapter adapter = new AppRollMediaThumbnailAdapter(context, manager);
		// The badge setting comes from the base class, and the overlay follows
		// mApplyActionsToGroups through showOverlay.
		adapter.setShouldShow3dBadge(mShouldShow3dBadge);
		adapter.enableOverlay(showOverlay());
		return adapter;
	}
	
	@Override
	public void deleteSelectedItems(long[] selected) {
		// A null or empty result from getItemsWithIds does nothing, and no spinner is shown.
		ArrayList<AppRollMedia> mediaList = getItemsWithIds(selected);
		if (mediaList != null && !mediaList.isEmpty()) {
			mProgressSpinner.show();
			this.mAppRollGateway.deleteMedia(getActivity(), mediaList, mApplyActionsToGroups,
					new ResultReceiver(mHandler){
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							// Any batch result that affected zero rows marks the whole deletion
							// failed and returns early; for example, counts 1, 0, 1 lead to
							// onFail, and only when every count is non-zero does onSuccess run.
							ContentProviderResult[] results = (ContentProviderResult[]) resultData
									.getParcelableArray("batch_results");
							for (ContentProviderResult result : results) {
								if(result.count == 0)
								{
									mProgressSpinner.onFail();
									hideProgressBar(mHandler);
									return;
								}
							}

							mProgressSpinner.onSuccess();
							hideProgressBar(mHandler);
						}
			});
		}
	}

	@Override
	protected boolean showOverlay() {
		// Group overlays are shown exactly when actions are applied to whole groups.
		return mApplyActionsToGroups;
	}
}
