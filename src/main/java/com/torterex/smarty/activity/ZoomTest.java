/*
 * Lists the user's cloud media collections and lets the user change them through
 * CloudMediaGateway. onCreate first gets or creates an account through AccountManagerHelper and
 * reads the user id from it. Only then does it start loader 0, whose CloudMediaCollectionLoader
 * needs that id, and each result replaces the adapter's data. A long press on a collection removes
 * or adds one fixed media id, and the copy menu item creates a collection titled with the text
 * typed into a dialog.
 */
package com.torterex.smarty.activity;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torterex.android.adapter.BaseModelAdapter;
import com.torterex.android.fragment.FragmentListActivity;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.GPTextUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.loader.cloud.CloudMediaCollectionLoader;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionViewInfo;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ZoomTest extends FragmentListActivity implements
    LoaderManager.LoaderCallbacks<List<CloudMediaCollectionViewInfo>> {
  public static final String TAG = "test";
  private Handler mHandler = new Handler();
  private AccountManagerHelper mAccountHelper;
  private CloudMediaGateway mGateway;
  private ListView mList;
  private CloudMediaAdapter mAdapter;
  
  /**
   * Null until the account callback runs; the loader, the long-press actions and the create dialog
   * all read it.
   */
  String mGoProUserId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    mAccountHelper = new AccountManagerHelper(this);
    mGateway = new CloudMediaGateway(this);
    
    mAdapter = new CloudMediaAdapter();
    setListAdapter(mAdapter);
    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view,
          final int position, long id) {
        // "Delete" is the positive button and removes the media id from the pressed collection;
        // "Add" is the negative button and adds the same id.
        new AlertDialog.Builder(parent.getContext())
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                CloudMediaCollectionViewInfo data = (CloudMediaCollectionViewInfo) mAdapter.getItem(position);
                mGateway.removeMediaFromCollection(mGoProUserId, data
                    .getCloudMediaCollection().getCloudId(),
                    126826283186259034L);
              }
            })
            .setNegativeButton("Add", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                CloudMediaCollectionViewInfo data = (CloudMediaCollectionViewInfo) mAdapter.getItem(position);
                mGateway.addMediaToCollection(mGoProUserId, data
                    .getCloudMediaCollection().getCloudId(),
                    126826283186259034L);
              }
            }).show();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
      }
    });
    
    mAccountHelper.getOrCreateAccount(this,
        new AccountManagerHelper.AccountCallback() {
          @Override
          public void onComplete(Account account) {
            mGoProUserId = mAccountHelper.getGoProUserId(account);
            // The loader starts only after the user id is known, because onCreateLoader passes
            // mGoProUserId to the loader.
            getSupportLoaderManager().initLoader(0, null, ZoomTest.this);
          }
        });
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_gpmedia_detail, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_item_copy:
      {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
            .setView(input)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The new collection is built with 0 as its first argument, the user id and the
                // typed title.
                mGateway.createCollection(mGoProUserId, new CloudMediaCollection(0, mGoProUserId,
                    input.getText().toString()));
              }
            }).show();
      }
      break;
    }
    // Every item, including the handled copy item, also reaches the base class, and its result is
    // returned.
    return super.onOptionsItemSelected(item);
  }
  

  // Adapter for the collection list.
  class CloudMediaAdapter extends BaseModelAdapter<CloudMediaCollectionViewInfo> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(
            android.R.layout.simple_list_item_1, parent, false);
      }
      TextView url = (TextView) convertView
          .findViewById(android.R.id.text1);

      CloudMediaCollectionViewInfo current = (CloudMediaCollectionViewInfo) getItem(position);
      // The row text is the title followed directly by GPTextUtil.join of the collection's media
      // ids with "," and nothing between the two.
      url.setText(current.getCloudMediaCollection().getTitle()
          + GPTextUtil.join(current.getCloudMediaCollection().getMediaCloudIds(),
              ","));
      return url;
    }
  }

  @Override
  public Loader<List<CloudMediaCollectionViewInfo>> onCreateLoader(int id, Bundle args) {
    // The id is ignored; the loader always uses the user id held at creation time.
    return new CloudMediaCollectionLoader(this, mGoProUserId);

  }

  @Override
  public void onLoadFinished(Loader<List<CloudMediaCollectionViewInfo>> loader,
      List<CloudMediaCollectionViewInfo> data) {

    // The loaded list replaces the adapter data, and the list is told to redraw.
    mAdapter.setData(data);
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onLoaderReset(
      Loader<List<CloudMediaCollectionViewInfo>> loader) {
    
  }
}
