/*
 * Lets the user pick a collection to receive media whose cloud ids arrive in the intent, or create
 * a new collection holding them. onCreate reads the user id and the ids, builds the adapter around
 * one gateway instance, then starts a loader whose callbacks put a count header first and then one
 * row per loaded collection into the adapter. Binding stores each row's collection identity in its
 * holder, and a click adds the ids through the gateway, opens that collection and finishes this
 * activity. The gateway is shared by the activity, the adapter and every holder.
 */
package com.torterex.smarty.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.CollectionsRecyclerAdapter;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.dialog.AddDialogFragment;
import com.torterex.smarty.activity.holder.CollectionsViewHolder;
import com.torterex.smarty.activity.loader.cloud.CloudMediaCollectionLoader;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionViewInfo;
import com.torterex.smarty.domain.model.mediaLibrary.CollectionListViewInfo;
import com.torterex.smarty.domain.network.PicassoCollection;
import com.torterex.smarty.util.IntentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity used for adding media to a collection. The user's collection list is shown with a header stating how many media items are being added.
 * Tapping a collection adds the selected media to it; the menu offers creating a new named collection containing the selected media.
 */
public class AddToCollectionActivity extends SmartyActivityBase implements AddDialogFragment.AddDialogFragmentClickListener
{
	/**
	 * Key for the long array of cloud ids to add; when it is absent the empty default stays, so
	 * the header count is zero and new collections get no media.
	 */
	public static final String EXTRA_ITEMS_SELECTED = "SELECTED_ITEMS";
	/**
	 * Key for the user id whose collections are listed and used for creating and adding; it is
	 * read once in onCreate.
	 */
	public static final String EXTRA_GOPRO_USERID = "GOPRO_USER_ID";
	/**
	 * Request code handed to the naming dialog and given back in onAddClickListener, which does
	 * not check it.
	 */
	private static final int ADD_COLLECTION_REQUEST = 0;
	private static final String TAG = AddToCollectionActivity.class.getSimpleName();
	/**
	 * Priority values passed to the row builder: 0 for the count header row, 1 for each collection
	 * row.
	 */
	private static final int LIST_PRIORITY_USER_COLLECTION_TITLE = 0;
	private static final int LIST_PRIORITY_USER_COLLECTION = 1;

	private static final int LOADER_ID_USER_COLLECTION = 1;

	private CollectionsRecyclerAdapter mAdapter;

	/**
	 * Starts as an empty array so the header count and the create loop have a value when the extra
	 * is missing.
	 */
	private long[] mSelectedItemsCloudIds = new long[0];

	/**
	 * Created in onCreate and handed to the adapter, which passes it on to every row holder.
	 */
	private CloudMediaGateway mCloudMediaGateway;
	private String mUserId;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.f_collections_list );

		mUserId = getIntent().getStringExtra( EXTRA_GOPRO_USERID );
		if ( getIntent().hasExtra( EXTRA_ITEMS_SELECTED ) )
		{
			mSelectedItemsCloudIds = getIntent().getLongArrayExtra( EXTRA_ITEMS_SELECTED );
		}

		mCloudMediaGateway = new CloudMediaGateway( this );
		PicassoCollection picassoCollection = PicassoCollection.getInstance();

		RecyclerView recyclerView = (RecyclerView) findViewById( R.id.collectionsList );
		// The adapter gets the same id array reference and passes it to each holder for use on
		// click.
		mAdapter = new AddToCollectionsRecyclerAdapter( this, picassoCollection, mCloudMediaGateway, mSelectedItemsCloudIds );
		recyclerView.setAdapter( mAdapter );
		recyclerView.setHasFixedSize( false );
		recyclerView.setLayoutManager( new LinearLayoutManager( this ) );
		recyclerView.setItemAnimator( new DefaultItemAnimator() );

		LoaderManager lm = getSupportLoaderManager();
		// The callbacks field is set when the activity is constructed, so it is non-null here.
		lm.initLoader( LOADER_ID_USER_COLLECTION, null, mUserCollectionLoaderCallbacks );
	}

	@Override
	public void finish()
	{
		super.finish();

		// Passing 0 for both animations turns off the closing transition.
		overridePendingTransition( 0, 0 );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate( R.menu.menu_collections, menu );

		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
			case R.id.menu_add_collection:

				String title = getResources().getString( R.string.name_collection );
				String ok = getResources().getString( R.string.create_label );
				String cancel = getResources().getString( R.string.cancel_label );

				// The dialog reports the typed title back through onAddClickListener, which this
				// activity implements.
				AddDialogFragment addFragment = AddDialogFragment.newInstance( title, ok, cancel, ADD_COLLECTION_REQUEST );
				addFragment.show( getSupportFragmentManager(), "AddCollection" );

				break;
		}

		// Every item, including the add item after its dialog is shown, still goes through the
		// base handling.
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onAddClickListener( int requestCode, String newCollectionTitle )
	{
		// The new collection is built locally with 0 as its cloud id and the current user id, then
		// filled with every selected id before the gateway is asked to create it.
		CloudMediaCollection newCollection = new CloudMediaCollection( 0L, mUserId, newCollectionTitle );

		for ( long cloudId : mSelectedItemsCloudIds )
		{
			newCollection.addMediaId( cloudId );
		}

		mCloudMediaGateway.createCollection( mUserId, newCollection );

		// Opens the top-level collections list; unlike a row click, this path does not finish the
		// activity.
		Intent collectionsIntent = IntentFactory.createMediaLibraryIntent( this, MediaLibraryListActivity.class, MediaLibraryListActivity.TAG_FRAGMENT_COLLECTIONS, MediaLibraryListActivity.HIERARCHY_LEVEL_COLLECTIONS );
		startActivity( collectionsIntent );
	}

	@Override
	protected void onGoProUserChangedWhilePaused( String newGoProUserId )
	{
		// The list and selected ids belong to the user id read from the intent, so the screen
		// closes instead of acting for another user.
		finish();
	}

	/**
	 * Adapter that swaps in click-aware holders and records in each which collection its row
	 * shows.
	 */
	private static class AddToCollectionsRecyclerAdapter extends CollectionsRecyclerAdapter
	{
		private Context mContext;
		private CloudMediaGateway mCloudMediaGateway;

		private long[] mSelectedItemsCloudIds = new long[0];

		public AddToCollectionsRecyclerAdapter( Context context, PicassoCollection picassoCollection, CloudMediaGateway cloudMediaGateway, long[] selectedItemsCloudIds )
		{
			super( picassoCollection );
			mContext = context;
			mCloudMediaGateway = cloudMediaGateway;
			mSelectedItemsCloudIds = selectedItemsCloudIds;
		}

		@Override
		public CollectionsViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
		{
			CollectionsViewHolder baseHolder = super.onCreateViewHolder( parent, viewType );

			// Rebuilds the base holder's view, type and image size into an
			// AddCollectionsViewHolder, so the cast in onBindCollectionView holds for every holder
			// this adapter creates.
			return new AddCollectionsViewHolder( mContext, baseHolder.itemView, baseHolder.mViewType, baseHolder.mImageHeight, baseHolder.mImageWidth, mSelectedItemsCloudIds, mCloudMediaGateway );
		}

		@Override
		public void onBindCollectionView( CollectionsViewHolder viewHolder, int i )
		{
			super.onBindCollectionView( viewHolder, i );

			CollectionListViewInfo item = getItem( i );
			CloudMediaCollectionViewInfo viewInfo = item.getInfo();
			CloudMediaCollection cloudMediaCollection = viewInfo.getCloudMediaCollection();
			AddCollectionsViewHolder addCollectionsViewHolder = ( AddCollectionsViewHolder )viewHolder;
			// Copies the collection's user id, cloud id and title into the holder, because onClick
			// has no access to the adapter's items.
			addCollectionsViewHolder.mGoProUserId = cloudMediaCollection.getGoProUserId();
			addCollectionsViewHolder.mCollectionCloudId = cloudMediaCollection.getCloudId();
			addCollectionsViewHolder.mCollectionTitle = cloudMediaCollection.getTitle();
			// The per-row menu is hidden since tapping the row is the only action on this screen.
			viewHolder.mMenuButton.setVisibility( View.GONE );
		}
	}

	/**
	 * Row holder whose click sends the selected ids to the collection recorded during binding.
	 */
	private static class AddCollectionsViewHolder extends CollectionsViewHolder
	{
		private long[] mSelectedItemsCloudIds = new long[0];
		private Context mContext;
		private CloudMediaGateway mCloudMediaGateway;

		private String mGoProUserId;
		private long mCollectionCloudId;
		private String mCollectionTitle;

		public AddCollectionsViewHolder( Context context, View itemView, int viewType, int imageHeight, int imageWidth, long[] selectedItemsCloudIds, CloudMediaGateway cloudMediaGateway )
		{
			super( itemView, viewType, imageHeight, imageWidth );
			mSelectedItemsCloudIds = selectedItemsCloudIds;
			mContext = context;
			mCloudMediaGateway = cloudMediaGateway;
		}

		@Override
		public void onClick( View view )
		{
			// Checks with the gateway first; if the collection no longer exists, only a short
			// toast is shown and the screen stays open.
			if ( !mCloudMediaGateway.doesCollectionExist( mGoProUserId, mCollectionCloudId ) )
			{
				Toast.makeText( view.getContext(), R.string.adding_to_collection_not_exist_error, Toast.LENGTH_SHORT ).show();
			}
			else
			{
				Log.d( TAG, "adding media to collection with id: " + mCollectionCloudId );

				if ( mSelectedItemsCloudIds != null )
				{
					mCloudMediaGateway.addMediaToCollection( mGoProUserId, mCollectionCloudId, mSelectedItemsCloudIds );
				}

				// Opens the chosen collection as a user collection at single-collection level,
				// passing its cloud id and title.
				Intent collectionIntent = IntentFactory.createCollectionIntent( mContext, MediaLibraryListActivity.class, CloudMediaCollectionType.USER.getKey(), MediaLibraryListActivity.HIERARCHY_LEVEL_SINGLE_COLLECTION, mCollectionCloudId, mCollectionTitle );
				// The context cast to FragmentActivity must be the hosting activity, which
				// onCreate supplies as this, so the picker closes after navigating.
				view.getContext().startActivity( collectionIntent );
				( ( FragmentActivity )mContext ).finish();
			}
		}
	}

	/**
	 * Field initialized at construction, before onCreate passes it to initLoader.
	 */
	private LoaderManager.LoaderCallbacks<List<CloudMediaCollectionViewInfo>> mUserCollectionLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<CloudMediaCollectionViewInfo>>()
	{
		@Override
		public Loader<List<CloudMediaCollectionViewInfo>> onCreateLoader( int i, Bundle bundle )
		{
			// The loader is bound to the user id read in onCreate.
			return new CloudMediaCollectionLoader( getBaseContext(), mUserId );
		}

		@Override
		public void onLoadFinished( Loader<List<CloudMediaCollectionViewInfo>> listLoader, List<CloudMediaCollectionViewInfo> cloudMediaCollectionViewInfos )
		{
			ArrayList<CollectionListViewInfo> listInfoList = new ArrayList<>();

			// header showing how many items are being added
			int numItems = mSelectedItemsCloudIds.length;

			// With 3 ids selected, getQuantityString gets quantity 3 and format argument 3 and
			// picks the plural form for three; with none, both are 0.
			listInfoList.add(
				new CollectionListViewInfo.Builder()
					.setPriority( LIST_PRIORITY_USER_COLLECTION_TITLE )
					.setTitle(
						getResources().getQuantityString( R.plurals.adding_media_to_collection, numItems, numItems )
					).build() );

			// One row per loaded collection follows the header, in the order the loader returned
			// them.
			for ( CloudMediaCollectionViewInfo info : cloudMediaCollectionViewInfos )
			{
				listInfoList.add(
					new CollectionListViewInfo.Builder()
						.setInfo( info )
						.setPriority( LIST_PRIORITY_USER_COLLECTION ).build() );
			}

			// Replaces the adapter's rows with this newly built list on every finished load.
			mAdapter.setUserCollections( listInfoList );
		}

		@Override
		public void onLoaderReset( Loader<List<CloudMediaCollectionViewInfo>> listLoader )
		{
			// nothing to do here.
		}
	};
}
