/*
 * Shows the media items being downloaded from one camera and tracks each download's progress,
 * failures and cancellations. onCreate reads the camera guid, media ids and options from the
 * arguments. onActivityCreated takes a ProgressTracker from the host's DownloaderCallbacks, builds
 * a cursor adapter of ProgressListItem rows, repoints a retained ProgressReceiver at this
 * fragment, and starts loader 0. Creating that loader also starts the download through
 * AppRollGateway, handing it the receiver. The receiver then updates the shared tracker, the queue
 * count and the failure count as result codes arrive. Both counts are saved in instance state so
 * they survive recreation.
 */
package com.torterex.smarty.activity.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.torterex.android.fragment.RetainFragment;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.applogic.mediaLibrary.GoProMediaFacade;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.domain.network.PicassoCollection;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.service.CameraService;
import com.torterex.smarty.service.GoProMediaService;
import com.torterex.smarty.view.ProgressListItem;
import com.torterex.smarty.view.listeners.ProgressTracker;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.util.HashMap;

/**
 * View for batch downloading.
 */
public class BatchDownloadListFragment extends ListFragment implements
    LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Callbacks for host activities to implement
     */
    public interface DownloaderCallbacks {
        /**
         * Provide a progress tracker for this fragment to place download
         * progress updates on. Must not be null.
         *
         * @return ProgressTracker instance.
         */
        ProgressTracker getTracker();

        /**
         * Download is complete that might include multiple files.
         *
         * @param success true if no download failed, false otherwise
         */
        void onDownloadComplete(boolean success);
    }

    /**
     * Turns result codes from the download service into tracker updates and fragment counter
     * changes, running on mHandler's thread. The fragment, tracker and callbacks are set through
     * setters rather than the constructor, so one retained instance can be repointed at a new
     * fragment after recreation. onReceiveResult assumes all three have been set.
     */
    private static class ProgressReceiver extends ResultReceiver {
        private BatchDownloadListFragment mFragment;
        private ProgressTracker mMyTracker;
        private DownloaderCallbacks mCallbacks;

        public ProgressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Fallbacks used when resultData is null: no size, id -1 and a count of 0. A bundle
            // that lacks a key gives -1 for the longs and 0 for the count.
            long totalSize = 0;
            long downloadId = -1;
            int count = 0;

            if (resultData != null) {
                totalSize = resultData.getLong("download_size_total", -1);
                downloadId = resultData.getLong("download_update_id", -1);
                count = resultData.getInt("media_count", 0);
            }

            // Both pass and fail count the queue down; fail also adds to the failure count first.
            // Complete reports success only when nothing failed, so three passes and one fail give
            // onDownloadComplete(false).
            switch (resultCode) {
                case GoProMediaService.RESULT_PASS:
                    mMyTracker.updateStatus(downloadId, ProgressTracker.PASSED);
                    mMyTracker.notifyObservers();
                    mFragment.countdownDownloadQueue();
                    break;
                case GoProMediaService.RESULT_FAIL:
                    mFragment.incrementFailedCount();
                    mMyTracker.updateStatus(downloadId, ProgressTracker.FAILED);
                    mMyTracker.notifyObservers();
                    mFragment.countdownDownloadQueue();
                    break;
                case GoProMediaService.RESULT_ONGOING: {
                    long size = resultData.getLong("download_size_update", 0);
                    mMyTracker.updateProgress(downloadId, totalSize, size);
                    mMyTracker.notifyObservers();
                    break;
                }
                case GoProMediaService.RESULT_COMPLETE:
                    mCallbacks.onDownloadComplete(mFragment.getFailedCount() == 0);
                    break;
                // Adds the bundle's media_count to the queue, which is 0 when resultData is null,
                // then continues into the code 5 handling.
                case 7:
                    mFragment.addToDownloadQueue(count);
                    // Falls through to also mark the start of the download
                case 5:
                    // elapsedRealtime is monotonic, so start times are not thrown off by
                    // wall-clock changes.
                    mMyTracker.updateStartTime(downloadId, SystemClock.elapsedRealtime());
                    mFragment.setSelection(downloadId);
                    break;
                default:
            }
        }

        /**
         * Called from onActivityCreated each time a fragment instance takes over the retained
         * receiver.
         */
        public void setFragment(BatchDownloadListFragment fragment) {
            mFragment = fragment;
        }

        public void setMyTracker(ProgressTracker tracker) {
            mMyTracker = tracker;
        }

        public void setCallbacks(DownloaderCallbacks callbacks) {
            mCallbacks = callbacks;
        }
    }

    /**
     * Shared variables
     */
    public static final String TAG = BatchDownloadListFragment.class.getSimpleName();

    /**
     * Args
     */
    private static String ARG_CAMERA_GUID = "camera_guid";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static String ARG_MEDIA_IDS =
        "media_ids";
    private static String ARG_MEDIA_RESOLUTION_TYPE =
        "resolution_type";
    private static String ARG_DOWNLOAD_GROUPS =
        "download_groups";
    private static String ARG_FORCE_PHOTO_TYPE =
        "force_photo_type";
    /**
     * Tag used to look up or create the RetainFragment that holds the ProgressReceiver, so the
     * same receiver is found again after the activity is recreated.
     */
    private static String FRAG_TAG_RETAIN_RECEIVER = "result_receiver";

    /**
     * Instance state
     */
    private static String STATE_DOWNLOAD_QUEUE = "download_queue";
    /**
     * Keys under which the queue and failure counters are saved in onSaveInstanceState.
     */
    private static String STATE_FAILED_COUNT = "failed_count";

    /**
     * Handler() binds to the Looper of the thread that initializes this class. It is shared by all
     * instances and handed to each newly created ProgressReceiver.
     */
    private static final Handler mHandler = new Handler();
    private ProgressReceiver mReceiver;

    private CursorAdapter mAdapter;
    private CameraFacade mCameraFacade;
    private String mCameraGuid = "";
    private long[] mMediaIds = null;
    /**
     * Raised by addToDownloadQueue and lowered on each pass, fail or cancel click. A cancel click
     * reports completion once it reaches zero or below.
     */
    private int mFilesInDownloadQueue = 0;
    private int mFailedCount = 0;
    private boolean mShouldDownloadGroups = false;
    private boolean mForcePhotoType = false;

    private ProgressTracker mTracker;
    private DownloaderCallbacks mCallbacks;

    /**
     * Views
     */
    private View mProgressContainer;

    private AppRollGateway mGateway = new AppRollGateway();
    /**
     * Caches one cancel listener per media id, so rebinding a recycled row reuses the existing
     * listener instead of building a new one.
     */
    private final HashMap<Long, View.OnClickListener> mClickListenerById = new HashMap<Long, View.OnClickListener>();

    /**
     * Resolution type taken from the fragment arguments.
     */
    private int mResolutionType;

    /**
     * A null ids array is stored as is. onCreateLoader then starts no download, and the list only
     * shows what the query returns.
     */
    public static BatchDownloadListFragment newInstance(String guid, long[] ids, int resolutionType,
            boolean shouldGroupDownload, boolean forcePhotoType) {
        BatchDownloadListFragment fragment = new BatchDownloadListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CAMERA_GUID, guid);
        args.putLongArray(ARG_MEDIA_IDS, ids);
        args.putInt(ARG_MEDIA_RESOLUTION_TYPE, resolutionType);
        args.putBoolean(ARG_DOWNLOAD_GROUPS, shouldGroupDownload);
        args.putBoolean(ARG_FORCE_PHOTO_TYPE, forcePhotoType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Counters are restored before the arguments are read; the arguments do not touch them.
        if (savedInstanceState != null) {
            mFilesInDownloadQueue = savedInstanceState.getInt(STATE_DOWNLOAD_QUEUE, 0);
            mFailedCount = savedInstanceState.getInt(STATE_FAILED_COUNT, 0);
        }

        Bundle args = getArguments();
        if (args != null) {
            mMediaIds = args.getLongArray(ARG_MEDIA_IDS);
            mResolutionType = args.getInt(ARG_MEDIA_RESOLUTION_TYPE);
            mCameraGuid = args.getString(ARG_CAMERA_GUID);
            mShouldDownloadGroups = args.getBoolean(ARG_DOWNLOAD_GROUPS);
            mForcePhotoType = args.getBoolean(ARG_FORCE_PHOTO_TYPE);
        }

        // mCameraFacade stays null when the guid is empty or the camera is not in
        // CameraCollection. In that case onCreateLoader starts no download.
        if (!TextUtils.isEmpty(mCameraGuid)) {
            GoProCamera camera = CameraCollection.getInstance().get(mCameraGuid);
            if (camera != null) {
                mCameraFacade = new CameraFacade(getActivity(), camera);
            }
        }

        Resources resources = getResources();
        resources.getDimensionPixelSize(R.dimen.batch_width_thumbnail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_batch_download, container, false);
        mProgressContainer = view.findViewById(R.id.progressContainer);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Throws unless the host implements DownloaderCallbacks. The tracker it returns is shared
        // by every row, the receiver and the cancel handlers.
        if (!(getActivity() instanceof DownloaderCallbacks)) {
            throw new IllegalStateException("Attached Activity expected to implement ITrackerProvider");
        }
        mCallbacks = (DownloaderCallbacks) getActivity();
        mTracker = mCallbacks.getTracker();

        // Prepare the list adapter
        mAdapter = new CursorAdapter(getActivity(), null, 0) {
            // Each new row registers as an observer of the tracker, so every notifyObservers call
            // refreshes all created rows.
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                final ProgressListItem progressListItem = new ProgressListItem(context);
                progressListItem.setTracker(mTracker);
                mTracker.addObserver(progressListItem);
                return progressListItem;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Builds a Thumbnail from the current cursor row. 3D LEFT and RIGHT items get
                // their label through an HTML format string; every other item shows its plain
                // toString.
                ProgressListItem progressListItem = (ProgressListItem) view;

                Thumbnail item = Thumbnail.newInstance(cursor);
                final long id = item.getId();

                progressListItem.setBoundToId(id);
                switch (item.get3dPosition()) {
                    case LEFT:
                        progressListItem.setPrimaryText(Html.fromHtml(getString(R.string.download_3dl,
                                item.toString())));
                        break;
                    case RIGHT:
                        progressListItem.setPrimaryText(Html.fromHtml(getString(
                                R.string.download_3dr, item.toString())));
                        break;
                    default:
                        progressListItem.setPrimaryText(item.toString());
                }

                progressListItem.setOverlayResource(GoProMediaFacade.getOverlayResource(item));

                // Loads the remote thumbnail with the Picasso instance kept for this camera guid.
                PicassoCollection.getInstance().getCameraPicasso(null, mCameraGuid)
                        .load(item.getRemoteThumbnailUri()).into(progressListItem.getThumbnail());

                // The listener cancels only this id, marks it CANCELLED and lowers the queue
                // count. For example, with a queue of 2 and no failures, one cancel leaves 1 and
                // no callback; a second cancel reaches 0 and calls onDownloadComplete(true).
                if (!mClickListenerById.containsKey(id)) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mGateway.cancelDownload(getActivity(), new long[] {
                                    id
                            });

                            mTracker.updateStatus(id, ProgressTracker.CANCELLED);
                            mTracker.notifyObservers();
                            if (--mFilesInDownloadQueue <= 0) {
                                mCallbacks.onDownloadComplete(mFailedCount == 0);
                            }
                        }
                    };
                    mClickListenerById.put(id, listener);
                }
                progressListItem.setOnCancelClick(mClickListenerById.get(id));
                // Calls the row's update directly with null arguments, so it reflects the tracker
                // without waiting for the next notifyObservers.
                progressListItem.update(null, null);
            }
        };

        // Grab the cached result receiver
        RetainFragment retainFragment = RetainFragment.findOrCreateRetainFragment(
                getFragmentManager(), FRAG_TAG_RETAIN_RECEIVER, new ProgressReceiver(mHandler));
        // The retained receiver may have been created for an earlier instance of this fragment.
        // The three setters point it at this fragment, callbacks and tracker so later results
        // reach the current screen.
        mReceiver = (ProgressReceiver) retainFragment.getObject();
        mReceiver.setCallbacks(mCallbacks);
        mReceiver.setMyTracker(mTracker);
        mReceiver.setFragment(this);

        // Wire up the list adapter
        setListAdapter(mAdapter);
        // The progress container stays visible until onLoadFinished delivers a non-empty cursor.
        setListShown(false);

        // Start querying the database
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the counters that onCreate restores. The receiver itself is kept by the retain
        // fragment, not in this bundle.
        bundle.putInt(STATE_DOWNLOAD_QUEUE, mFilesInDownloadQueue);
        bundle.putInt(STATE_FAILED_COUNT, mFailedCount);
        super.onSaveInstanceState(bundle);
    }

    // Return a cursor, quick way of getting items
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries thumbnail rows filtered by a transaction status. Because the download starts
        // here, it begins only when a new loader is created; initLoader reuses an existing loader
        // 0 without calling this again.
        CursorLoader thumbCursorLoader = new CursorLoader(getActivity(),
                GoProColumns.Thumbnail.getItemsByTransactionStatus(6), null, null, null, null);

        // Only spin it up once.
        if (mCameraFacade != null && mMediaIds != null) {
            new AppRollGateway().downloadFiles(getActivity(), mCameraGuid, mMediaIds, mResolutionType, mShouldDownloadGroups, mForcePhotoType, mCameraFacade.getRemoteUriBase(), mReceiver);
        }

        return thumbCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it, leaving its closing to the
        // loader.
        mAdapter.swapCursor(data);

        // An empty or null cursor leaves the list hidden. Nothing here hides it again once it has
        // been shown.
        if (data != null && data.getCount() > 0) {
            setListShown(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    /**
     * Control whether the list is being displayed. You can make it not
     * displayed if you are waiting for the initial data to show in it. During
     * this time an indeterminant progress indicator will be shown instead.
     *
     * @param shown If true, the list view is shown; if false, the progress
     *            indicator.
     */
    @Override
    public void setListShown(boolean shown) {
        // Toggles this layout's own progress container and the list view. It relies on
        // onCreateView having set mProgressContainer.
        if (shown) {
            mProgressContainer.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
        }
    }

    /**
     * Shows the list, cancels every download through the gateway, and marks each adapter row's
     * pending entry as cancelled. It then notifies observers once and reports completion, with
     * success only if nothing failed. The queue counter is not changed.
     */
    public void cancelAllDownloads(Context context) {
        // Cancel the remaining PENDING transactions
        setListShown(true);
        mGateway.cancelAllDownloads(context);

        for (int i = 0; i < mAdapter.getCount(); i++) {
            mTracker.cancelPending(mAdapter.getItemId(i));
        }
        mTracker.notifyObservers();

        mCallbacks.onDownloadComplete(mFailedCount == 0);
    }

    public void addToDownloadQueue(int count) {
        mFilesInDownloadQueue += count;
    }

    /**
     * Called by the receiver for every pass or fail result.
     */
    public void countdownDownloadQueue() {
        Log.d(CameraService.TAG, "counting down queue: " + mFilesInDownloadQueue);
        mFilesInDownloadQueue--;
    }

    public void incrementFailedCount() {
        mFailedCount++;
    }

    public int getFailedCount() {
        return mFailedCount;
    }

    /**
     * Finds the row with this id by a linear scan over the adapter. It scrolls only when that row
     * lies below the last visible position. It does nothing when the fragment is detached or no
     * row matches. The catch covers getListView throwing IllegalStateException before the content
     * view exists.
     */
    void setSelection(long id) {
        if (getActivity() == null) {
            return;
        }

        try {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                long tempId = mAdapter.getItemId(i);

                if (tempId == id) {
                    if (getListView().getLastVisiblePosition() < i) {
                        scrollTo(i);
                    }
                    return;
                }
            }
        } catch (IllegalStateException exception) {
        }
    }

    /**
     * Scrolls so the row ends up 10 pixels below the top of the list.
     */
    private void scrollTo(int position) {
        final int scrollAmount = 10;
        getListView().smoothScrollToPositionFromTop(position, scrollAmount);
    }
}
