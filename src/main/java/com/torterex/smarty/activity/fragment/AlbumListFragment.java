/*
 * Shows a plain list of album names loaded through AppRollGateway and opens
 * MediaLibraryListActivity for the tapped album. onCreateView installs an empty ArrayAdapter, and
 * onActivityCreated then starts the loader. onLoadFinished rebuilds the name-to-bucket-IDs map and
 * refills that same adapter from it. onListItemClick turns the tapped name back into its bucket
 * IDs through the map.
 */
package com.torterex.smarty.activity.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torterex.smarty.activity.MediaLibraryListActivity;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlbumListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Keyed by album name and replaced on every load, so a click only resolves names from the most
	 * recent cursor; it is empty until the first load finishes.
	 */
	private HashMap<String, ArrayList<String>> mMapNameToBucketIds = new HashMap<String, ArrayList<String>>();

	public static AlbumListFragment newInstance() {
		return new AlbumListFragment();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		return AppRollGateway.newAlbumLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The map is swapped before the adapter is refilled, so the names being shown and the
		// names clicks look up come from the same load; rows follow HashMap iteration order, which
		// is unspecified.
		mMapNameToBucketIds = AppRollGateway.getAlbumBuckets(cursor);

		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) getListAdapter();
		// Clearing first stops names from a previous load from staying in the list.
		adapter.clear();
		for (Map.Entry<String, ArrayList<String>> entry : mMapNameToBucketIds
				.entrySet()) {
			adapter.add(entry.getKey());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		setListAdapter(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Built with an empty backing list so that an adapter already exists when onLoadFinished
		// casts and fills it.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				inflater.getContext(), android.R.layout.simple_list_item_1,
				new ArrayList<String>());

		setListAdapter(adapter);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with ID 0 if there is one and delivers its last
		// result again, rather than starting a new query.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String name = (String) getListAdapter().getItem(position);

		ArrayList<String> bucketIdList = mMapNameToBucketIds.get(name);
		// putExtra needs a String[], so the list is copied element by element; for example, a list
		// of two IDs becomes a two-element array.
		Object[] bucketIdObjs = bucketIdList.toArray();
		String[] bucketIds = new String[bucketIdObjs.length];
		System.arraycopy(bucketIdObjs, 0, bucketIds, 0, bucketIds.length);

		Intent appRollList = new Intent(getActivity(),
				MediaLibraryListActivity.class);
		appRollList.putExtra("bucket_ids",
				bucketIds);
		// Tells the target activity which fragment to show for these buckets.
		appRollList.putExtra("extra_key_for_fragment_to_add", MediaLibraryListActivity.TAG_FRAGMENT_GOPRO_ALBUM);
		startActivity(appRollList);
	}
}
