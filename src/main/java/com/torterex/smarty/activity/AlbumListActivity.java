/*
 * Hosts the album list fragment in the layout's wrapper container, adding it only when no fragment
 * with its tag exists yet so recreation does not stack a second copy; user changes are ignored.
 */
package com.torterex.smarty.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.AlbumListFragment;

public class AlbumListActivity extends SmartyActivityBase
{
	private static final String FRAG_TAG_ALBUM_LIST = "album_list_frag";
	private ListFragment mList;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.a_album_list );

		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction xact = fragManager.beginTransaction();

		mList = ( ListFragment ) fragManager.findFragmentByTag( FRAG_TAG_ALBUM_LIST );
		if ( mList == null )
		{
			mList = AlbumListFragment.newInstance();

			xact.add( R.id.wrapper_frag_list, mList, FRAG_TAG_ALBUM_LIST );
		}

		// Committed even when nothing was added, in which case the transaction is empty.
		xact.commit();
	}

	@Override
	protected void onGoProUserChangedWhilePaused( String newGoProUserId )
	{
		// we don't care
	}
}
