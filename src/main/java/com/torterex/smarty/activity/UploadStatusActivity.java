/*
 * Shows the media upload queue in a list and sends start, stop and per-item cancel commands to
 * MediaUploadService as intents. Two loaders feed one adapter. The LOADER_UPLOAD result replaces
 * the list and triggers a full rebind. The LOADER_UPLOAD_PROGRESS result swaps the data silently
 * and then rewrites only the progress text of the rows on screen. Each row keeps its views and a
 * reusable cancel listener in a ViewHolder stored as the row's tag, and that listener is
 * re-pointed at the row's upload on every bind.
 */
package com.torterex.smarty.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torterex.android.AsyncListLoader;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;
import com.torterex.smarty.service.upload.MediaUploadService;
import com.torterex.smarty.service.upload.loader.UploadLoader;
import com.torterex.smarty.service.upload.loader.UploadProgressLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class UploadStatusActivity extends SmartyActivityBase
    implements LoaderManager.LoaderCallbacks<List<QueuedUpload>> {
  /**
   * Loader ids that onCreateLoader and onLoadFinished branch on; any id other than
   * LOADER_UPLOAD_PROGRESS is treated as the full upload loader.
   */
  private static final int LOADER_UPLOAD = 0;
  private static final int LOADER_UPLOAD_PROGRESS = 1;

  // Private members
  private UploadAdapter mAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.a_upload_status);

    Button btnStartUploader;
    btnStartUploader = (Button) findViewById(R.id.btn_start_uploader);
    btnStartUploader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The start command carries the current user id under a string-resource key, while the
        // stop command below carries no extras.
        String goProUserId = SmartyApp.getInstance().getCurrentGoProUser();
        Intent intent = new Intent(
            UploadStatusActivity.this,
            MediaUploadService.class);
        intent.setAction("action_start_uploader");
        intent.putExtra(
            getString(R.string.media_upload_service_key_gopro_user_id),
            goProUserId);
        startService(intent);
      }
    });

    Button btnStopUploader;
    btnStopUploader = (Button) findViewById(R.id.btn_stop_uploader);
    btnStopUploader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(
            UploadStatusActivity.this,
            MediaUploadService.class);
        intent.setAction("action_stop_uploader");
        startService(intent);
      }
    });

    // Initialize adapter
    mAdapter = new UploadAdapter();

    // Hook up adapter to list view
    ListView listView = (ListView) findViewById(R.id.list_upload);
    listView.setAdapter(mAdapter);

    // Now initialize a loader to actually load the list
    getSupportLoaderManager().initLoader(LOADER_UPLOAD, null, this);
    // Both loaders report to the same callbacks and are told apart by id in onLoadFinished;
    // mAdapter is assigned above because onLoadFinished dereferences it as soon as a result is
    // delivered.
    getSupportLoaderManager().initLoader(LOADER_UPLOAD_PROGRESS, null, this);
  }

  @Override
  protected void onGoProUserChangedWhilePaused(String newGoProUserId) {

  }

  @Override
  public Loader<List<QueuedUpload>> onCreateLoader(int id, Bundle args) {
    // Each loader is built with the user id current at creation time; initLoader reuses an
    // existing loader with the same id, so the id is not read again on later calls.
    AsyncListLoader<QueuedUpload> loader = null;
    switch (id) {
      case LOADER_UPLOAD_PROGRESS:
        loader = new UploadProgressLoader(this, SmartyApp.getInstance()
            .getCurrentGoProUser());
        break;
      default:
        loader = new UploadLoader(this, SmartyApp.getInstance()
            .getCurrentGoProUser());
        break;
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<List<QueuedUpload>> loader,
      List<QueuedUpload> data) {
    switch (loader.getId()) {
      case LOADER_UPLOAD_PROGRESS:
        // The data is replaced without notifying, so the ListView does not rebind its rows; the
        // loop below patches just the progress text of the visible rows.
        mAdapter.updateDoNotNotify(data);

        ListView listView = (ListView) findViewById(R.id.list_upload);
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
          // getChildAt is indexed from the first visible row, hence i - first; for example, with
          // first = 5 and last = 8 the children are 0 to 3. Positions past the new count are
          // skipped because the list may have shrunk.
          View view = listView.getChildAt(i - first);
          QueuedUpload upload = i < mAdapter.getCount() ? mAdapter.getItem(i) : null;
          if (view == null || upload == null)
            continue;
          // Relies on the ViewHolder tag that getView sets on every row it creates.
          ViewHolder holder = (ViewHolder) view.getTag();
          holder.txtProgress.setText(
              getProgressString(upload.getBytesUploaded(), upload.getFileSize()));
        }
        break;
      default:
        // The full upload list arrives here, and setData notifies, so every visible row is
        // rebound.
        mAdapter.setData(data);
    }
  }

  @Override
  public void onLoaderReset(Loader<List<QueuedUpload>> loader) {

  }

  /**
   * Percent is 100 * bytes uploaded over the total, or 0 when the total is 0, which avoids a
   * division by zero; the size is shown in MB of 1048576 bytes. For example, 5242880 of 10485760
   * bytes gives "50.0% of 10.0 MB".
   */
  private String getProgressString(long bytesUploaded, long totalBytes) {
    double percentDone = totalBytes == 0 ?
        0 : (double) (100 * bytesUploaded) / totalBytes;
    double totalMB = ((double) totalBytes) / 1048576f;
    DecimalFormat format = new DecimalFormat("0.0");
    return format.format(percentDone) + "% of " + format.format(totalMB) + " MB";
  }

  /**
   * One instance lives in each row's ViewHolder and is reused as views are recycled; setValues
   * must run on each bind so that a click cancels the upload now shown in that row.
   */
  private class UploaderCancelOnClickListener implements View.OnClickListener {
    private String mGoProUserId;
    private Uri mMediaUri;

    public void setValues(String goProUserId, Uri mediaUri) {
      mGoProUserId = goProUserId;
      mMediaUri = mediaUri;
    }

    @Override
    public void onClick(View v) {
      Intent intent = new Intent(
          UploadStatusActivity.this,
          MediaUploadService.class);
      intent.setAction("action_cancel_upload");
      intent.putExtra(
          getString(R.string.media_upload_service_key_gopro_user_id),
          mGoProUserId);
      intent.putExtra(
          getString(R.string.media_upload_service_key_app_roll_media_uri),
          mMediaUri);
      startService(intent);
    }
  }

  /**
   * Caches a row's subviews and its cancel listener so that getView and the progress patch skip
   * findViewById.
   */
  private class ViewHolder {
    TextView txtGoProUserId;
    TextView txtFilename;
    TextView txtStatus;
    TextView txtProgress;
    Button btnCancel;
    UploaderCancelOnClickListener onClickListener;
  }

  // Private classes
  private class UploadAdapter extends BaseAdapter {
    /**
     * The adapter's own list; setData and updateDoNotNotify copy the loader's elements into it,
     * and both require non-null data.
     */
    private List<QueuedUpload> mData;

    public UploadAdapter() {
      mData = new ArrayList<QueuedUpload>();
    }

    public void setData(List<QueuedUpload> data) {
      mData.clear();
      mData.addAll(data);
      notifyDataSetChanged();
    }

    /**
     * Changes the contents, and possibly the count, without telling the ListView; the only caller
     * rewrites the visible rows itself.
     */
    public void updateDoNotNotify(List<QueuedUpload> data) {
      mData.clear();
      mData.addAll(data);
    }

    @Override
    public int getCount() {
      return mData.size();
    }

    @Override
    public QueuedUpload getItem(int position) {
      return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The id is simply the position.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;

      // A new row gets a fresh ViewHolder and listener stored as its tag; a recycled row reuses
      // the ones already attached.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(
            R.layout.listitem_upload,
            null);
        holder = new ViewHolder();

        holder.txtGoProUserId = (TextView) convertView.findViewById(R.id.txt_gopro_user_id);
        holder.txtFilename = (TextView) convertView.findViewById(R.id.txt_filename);
        holder.txtStatus = (TextView) convertView.findViewById(R.id.txt_status);
        holder.txtProgress = (TextView) convertView.findViewById(R.id.txt_progress);
        holder.btnCancel = (Button) convertView.findViewById(R.id.btn_cancel);

        holder.onClickListener = new UploaderCancelOnClickListener();
        holder.btnCancel.setOnClickListener(holder.onClickListener);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      QueuedUpload e = getItem(position);
      holder.txtGoProUserId.setText(e.getGoProUserId());
      holder.txtFilename.setText(e.getMediaUri().toString());
      holder.txtStatus.setText(e.getStatus().name());
      holder.txtProgress.setText(
          getProgressString(e.getBytesUploaded(), e.getFileSize()));
      // The cancel button is hidden for completed, failed or canceled uploads. Both branches set
      // visibility explicitly because a recycled row may still carry the state of another upload.
      if (QueuedUpload.Status.isCompleted(e.getStatus()) ||
          QueuedUpload.Status.isFailed(e.getStatus()) ||
          e.getStatus() == QueuedUpload.Status.CANCELED) {
        holder.btnCancel.setVisibility(View.GONE);
      } else {
        holder.btnCancel.setVisibility(View.VISIBLE);
        holder.onClickListener.setValues(e.getGoProUserId(), e.getMediaUri());
      }

      return convertView;
    }
  }
}
