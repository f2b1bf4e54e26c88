/*
 * Lists the media of one app roll group, one level below the media library list. onCreate sets the
 * title from the media-type extra, builds an AppRollListFragment from the session, folder, group
 * and position extras and puts it in the fragment container. Tapping a thumbnail opens that item's
 * detail view. The Up button and an emptied group both return to MediaLibraryListActivity and
 * finish this screen.
 */
package com.torterex.smarty.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.ThumbnailAdapter;
import com.torterex.smarty.activity.fragment.AppRollListFragment;
import com.torterex.smarty.activity.fragment.ThumbnailListFragmentBase;
import com.torterex.smarty.domain.applogic.mediaLibrary.GoProMediaFacade;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;

public class MediaLibraryGroupListActivity extends MediaLibraryListActivity implements ThumbnailListFragmentBase.EmptyDataListener{
	public static final String TAG_FRAGMENT_GROUP_LIST = "tag_group_list";
	public static final String EXTRA_MEDIA_TYPE = "media_type";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Falls back to 4 when the extra is absent; the value is used only to choose the title.
		int mediaType = getIntent().getIntExtra(EXTRA_MEDIA_TYPE, 4);
		setTitleFromType(mediaType);
		
		final AppRollListFragment listFrag = AppRollListFragment.newInstance(getIntent().getStringExtra("session_id"),
				getIntent().getIntExtra("folder_id", 0),
				getIntent().getIntExtra("group_id", 0),
				getIntent().getIntExtra("position", 0),
				shouldApplyActionsToGroups());
		
		listFrag.setShouldShow3dBadge(false);
		listFrag.setThumbnailClickListener(new ThumbnailListFragmentBase.ThumbnailClickListener<AppRollMedia>() {
			@Override
			public void onItemClick(View v, int position, ThumbnailAdapter<AppRollMedia> adapter) {
				adapter.clearCache();
				
				AppRollMedia mediaItem = adapter.getItem(position);
				
				Intent detailView = createDetailIntent(mediaItem);				
				// These two extras tell the detail screen which item to open.
				detailView.putExtra("nav_to_id", mediaItem.getId());
				detailView.putExtra("nav_to_type", mediaItem.getType());
				
				startActivity(detailView);
			}
		});
		
		final FragmentManager mgr = getSupportFragmentManager();
        // replace with a fixed tag puts a single list fragment in the container.
        mgr.beginTransaction()
            .replace(R.id.fragment_container, listFrag, TAG_FRAGMENT_GROUP_LIST)
            .commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				if (isActionBarHomeButtonEnabled()) {
					Intent parent = this.createNavToParent(MediaLibraryListActivity.class);
		            this.startActivity(parent);
		            this.finish();
				}
				// Returns true even when the home button is disabled, so the event is consumed
				// without navigating.
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	@Override
	protected boolean shouldApplyActionsToGroups() {
		return false;
	}
	
	@Override
	protected boolean shouldSupportNavigationDrawer() {
		return false;
	}
	
	private void setTitleFromType(int mediaType) {
		setTitle(GoProMediaFacade.getTitleFromType(mediaType));
	}

	/**
	 * The fragment calls this once its data is empty; the user is sent to the parent list and this
	 * screen finishes.
	 */
	@Override
	public void onEmptyData() {
		// The group has no items left.
		// Take the user back up to the level above.
		Intent parent = this.createNavToParent(MediaLibraryListActivity.class);
        this.startActivity(parent);
        this.finish();
	}
}
