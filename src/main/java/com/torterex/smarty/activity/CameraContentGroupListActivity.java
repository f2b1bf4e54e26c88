/*
 * Lists camera media of one type, titled from the type in the intent, reusing the camera content
 * list screen with 3D badges off and menu actions applied to single items rather than groups.
 * Tapping an item opens its detail view with that item's id; the home button and an empty list
 * both return to the camera content list and close this screen.
 */
package com.torterex.smarty.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.ThumbnailAdapter;
import com.torterex.smarty.activity.fragment.ThumbnailListFragmentBase;
import com.torterex.smarty.domain.applogic.mediaLibrary.GoProMediaFacade;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;

public class CameraContentGroupListActivity extends CameraContentListActivity implements ThumbnailListFragmentBase.EmptyDataListener
{
	public static final String EXTRA_MEDIA_TYPE = "media_type";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Falls back to 4 when the extra is absent.
		int mediaType = getIntent().getIntExtra( EXTRA_MEDIA_TYPE, 4 );
		setTitleFromType( mediaType );

		getMediaListFragment().setShouldShow3dBadge( false );
		getMediaListFragment().setThumbnailClickListener( new ThumbnailListFragmentBase.ThumbnailClickListener<Thumbnail>()
		{
			@Override
			public void onItemClick( View v, int position, ThumbnailAdapter<Thumbnail> adapter )
			{
				adapter.clearCache();

				Thumbnail camMedia = adapter.getItem( position );

				Intent detailView = createDetailIntent( camMedia );
				// The "nav_to_id" extra carries the tapped item's id to the detail screen.
				detailView.putExtra( "nav_to_id", camMedia.getId() );
				startActivity( detailView );
			}
		} );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		switch ( item.getItemId() )
		{
			case android.R.id.home:

				if ( isActionBarHomeButtonEnabled() )
				{
					Intent parent = createNavToParent( CameraContentListActivity.class );
					startActivity( parent );
					finish();
				}
				// Home counts as handled even when the button is disabled, so the base class never
				// sees it.
				handled = true;

				break;

			default:
				handled = super.onOptionsItemSelected( item );
		}

		return handled;
	}

	@Override
	protected int getMenuResource()
	{
		return R.menu.menu_gpmedia_group;
	}

	@Override
	protected boolean shouldApplyActionsToGroups()
	{
		return false;
	}

	private void setTitleFromType( int type )
	{
		String title = GoProMediaFacade.getTitleFromType( type );
		setTitle( title );
	}

	@Override
	public void onEmptyData()
	{
		// Called when the fragment has no data, so the screen leaves for the parent list instead
		// of showing an empty one.
		Intent parent = createNavToParent( CameraContentListActivity.class );
		startActivity( parent );
		finish();
	}
}
