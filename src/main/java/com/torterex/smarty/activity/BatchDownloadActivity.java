/*
 * Runs a batch download of camera media through a list fragment configured from intent extras, and
 * blocks back navigation until downloads finish or are cancelled. A finished flag, set by the
 * cancel button or by the fragment's completion callback, is saved with instance state and
 * replayed on restore to hide the cancel button again. The fragment reads progress from a tracker
 * obtained through a retain fragment, and camera polling is turned off for this screen.
 */
package com.torterex.smarty.activity;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.torterex.android.fragment.RetainFragment;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.activity.fragment.BatchDownloadListFragment;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.view.listeners.ProgressTracker;

public class BatchDownloadActivity extends RemoteActivityBase implements BatchDownloadListFragment.DownloaderCallbacks
{
	public static final String EXTRA_MEDIA_RESOLUTION_INT = "media_resolution_int";
	public static final String EXTRA_DOWNLOAD_GROUPS = "media_download_groups";
	public static final String EXTRA_MEDIA_IDS = "media_download_ids";
	public static final String EXTRA_FORCE_PHOTO_TYPE = "force_photo_type";

	private static final String FRAG_TAG_DOWNLOADS = "download_list_frag";

	private static final String FRAG_TAG_RETAIN_PROGRESS = "retain_progress";

	/**
	 * Gate for onBackPressed; false while downloads may still be running.
	 */
	private boolean mIsFinishedDownloading = false;
	private static final String STATE_IS_FINISHED = "state_is_finished";

	private ProgressTracker mProgressTracker;
	private BatchDownloadListFragment mList;
	private Button mBtnCancel;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.a_batch_download );

		initThumbnailList();

		mBtnCancel = (Button) findViewById( R.id.btn_cancel );
		mBtnCancel.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Cancelling sets the finished flag directly, which lets back navigation through;
				// the button's visibility is left as it is.
				mList.cancelAllDownloads( v.getContext() );

				mIsFinishedDownloading = true;
			}
		} );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );

		if ( savedInstanceState != null )
		{
			boolean wasFinished = savedInstanceState.getBoolean( STATE_IS_FINISHED, false );
			if ( wasFinished )
			{
				// Passing false hides the cancel button and sets the flag without finishing the
				// activity.
				onDownloadComplete( false );
			}
		}
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		// Written before calling super so the flag is in the bundle that onRestoreInstanceState
		// reads.
		outState.putBoolean( STATE_IS_FINISHED, mIsFinishedDownloading );

		super.onSaveInstanceState( outState );
	}

	@Override
	protected boolean shouldPollCamera()
	{
		return false;
	}

	@Override
	public void onBackPressed() {
		// While downloads run, back only shows a toast and the activity stays open.
		if ( mIsFinishedDownloading )
		{
			super.onBackPressed();
		}
		else
		{
			Toast.makeText( this, getString( R.string.downloads_in_progress ), Toast.LENGTH_SHORT ).show();
		}
		return;
	}

	private void initThumbnailList()
	{
		View root = findViewById( R.id.root );
		Drawable bg = root.getBackground();
		// Only a bitmap background can be tiled; any other drawable is left unchanged.
		if ( bg instanceof BitmapDrawable )
		{
			( ( BitmapDrawable ) bg ).setTileModeXY( Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
		}

		String cameraGuid = getIntent().getStringExtra( EXTRA_CAMERA_GUID );

		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction xact = fragManager.beginTransaction();

		mList = ( BatchDownloadListFragment ) fragManager.findFragmentByTag( FRAG_TAG_DOWNLOADS );
		if ( mList == null )
		{

			// Defaults when extras are missing: low resolution, no groups and no forced photo
			// type; the media id array is null if its extra is absent.
			mList = BatchDownloadListFragment.newInstance( cameraGuid, getIntent().getLongArrayExtra( EXTRA_MEDIA_IDS ), getIntent().getIntExtra( EXTRA_MEDIA_RESOLUTION_INT, Thumbnail.MODE_RESOLUTION_LOW ), getIntent().getBooleanExtra( EXTRA_DOWNLOAD_GROUPS, false ), getIntent().getBooleanExtra( EXTRA_FORCE_PHOTO_TYPE, false ) );

			xact.add( R.id.wrapper_frag_list, mList, FRAG_TAG_DOWNLOADS );
		}

		xact.commit();
	}

	@Override
	public ProgressTracker getTracker()
	{
		if ( mProgressTracker == null )
		{
			// Resolved through a retain fragment under a fixed tag on the first call, then cached
			// in the field for later calls.
			RetainFragment retain = RetainFragment.findOrCreateRetainFragment( getSupportFragmentManager(), FRAG_TAG_RETAIN_PROGRESS, new ProgressTracker() );
			mProgressTracker = ( ProgressTracker ) retain.getObject();
		}

		return mProgressTracker;
	}

	@Override
	public void onDownloadComplete( boolean showNotification )
	{
		mBtnCancel.setVisibility( View.GONE );
		mIsFinishedDownloading = true;
		// With true the activity closes at once; with false it stays open with the cancel button
		// hidden.
		if ( showNotification ) finish();
	}
}
