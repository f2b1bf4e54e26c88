/*
 * Shows download progress while one camera item, a still or a video, is fetched through
 * AppRollGateway, and shares the saved file once the download ends. onCreate reads the arguments,
 * finds or creates a holder kept by a RetainFragment, and connects this fragment to the holder's
 * result receiver. It starts the download only on first creation. The receiver turns each service
 * result code into a callback: progress updates move the bar and the time-left text, and for
 * videos they also advance preview frames made by a frame extractor bound in onStart. On
 * completion the media store row is read to build the share URI, which goes to the share delegate.
 */
package com.torterex.smarty.activity.fragment.clipAndShare;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.android.fragment.RetainFragment;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.IdGenerator;
import com.torterex.internal.service.FrameExtractorBinder;
import com.torterex.internal.service.IFrameExtractor;
import com.torterex.internal.service.ImageOutputFormat;
import com.torterex.smarty.activity.fragment.video.DisconnectOnShareDelegate;
import com.torterex.smarty.activity.video.EstimateChangeThresholdStrategy;
import com.torterex.smarty.activity.video.IEstimatedTimeLeftStrategy;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaStoreHelper;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.service.GoProMediaService;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.torterex.wsdk.domain.contract.IAction;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RelayShareProgressFragment extends ClipAndShareProgressFragmentBase
        implements RelayShareDownloadResultCallbacks {

    public static final String TAG = RelayShareProgressFragment.class.getSimpleName();

    /**
     * Bundle keys for the factory arguments; the progress source key is read from the base class.
     */
    private static final String ARG_THUMBNAIL_ID = "arg_thumbnail_id";
    private static final String ARG_CAMERA_GUID = "arg_camera_guid";
    private static final String ARG_REMOTE_URI_BASE = "arg_remote_uri_base";
    private static final String ARG_REMOTE_THUMBNAIL_URI = "arg_remote_thumbnail_uri";
    private static final String ARG_IS_STILL = "arg_is_still";
    private static final String ARG_PROGRESS_LENGTH = "arg_progress_length";

    /**
     * Upper bound on video preview frames: one frame per second, so any clip over 30 seconds gets
     * 30.
     */
    private static final int PROGRESS_FRAMES_CAP = 30;

    /**
     * Quality and format passed with every frame extraction job.
     */
    private static final int DEFAULT_IMAGE_QUALITY = 80;
    private static final ImageOutputFormat DEFAULT_IMAGE_OUTPUT_FORMAT = ImageOutputFormat.JPEG;
    /**
     * Number of frames asked of the extractor, set in onCreate for videos and left at 0 for
     * stills.
     */
    private int mProgressCount;

    private long mThumbnailId;
    private Uri mRemoteThumbnailUri;

    //used for video only
    private long mProgressLength;
    private Uri mProgressSourceUri;

    /**
     * State kept across activity recreation, shared with the retain fragment and the screennail
     * worker.
     */
    private DirectShareRetainFrag mRelayShareRetainFrag;

    /**
     * Runs after bind() in onStart, which happens on every start, so the NOT_SET check reuses an
     * earlier job instead of starting a second one. The listener is created and registered again
     * on each connect because onStop unregisters it. The range runs from 0 to the length in
     * microseconds, for example 12000 ms becomes 12,000,000 µs.
     */
    private FrameExtractorBinder mFrameExtractorBinder = new FrameExtractorBinder(new FrameExtractorBinder.Listener() {
        @Override
        public void onConnected(IFrameExtractor frameExtractor) {
            mFrameExtractor = frameExtractor;
            // start a new extraction job only if none was started yet
            if (mJobId == NOT_SET) {
                mJobId = IdGenerator.INSTANCE.get();
                frameExtractor.startJob(mProgressSourceUri, 0L, TimeUnit.MILLISECONDS.toMicros(mProgressLength),
                        mProgressCount, DEFAULT_PROGRESS_FRAME_WIDTH, -1, mJobId, DEFAULT_IMAGE_OUTPUT_FORMAT, DEFAULT_IMAGE_QUALITY);
            }
            // The listener writes into the retained frame queue, so frames already extracted
            // outlive recreation.
            mProgressImageListener = new ProgressImageListener(mJobId, getProgressFrames(), DEFAULT_PROGRESS_FRAME_WIDTH);
            frameExtractor.registerObserver(mProgressImageListener);
        }
    });

    /**
     * Still factory: sets the still flag and no progress arguments.
     */
    public static RelayShareProgressFragment newImageInstance(long thumbnailId, String cameraGuid,
                                                              String remoteUriBase, Uri remoteThumbnailUri) {
        RelayShareProgressFragment frag = new RelayShareProgressFragment();
        Bundle args = getBaseArgs(
                thumbnailId, cameraGuid, remoteUriBase, remoteThumbnailUri, true);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Video factory: the progress length is in milliseconds, because onCreate divides it by 1000
     * per frame and onConnected converts it from milliseconds.
     */
    public static RelayShareProgressFragment newVideoInstance(long thumbnailId, String cameraGuid,
                                                              String remoteUriBase, Uri remoteThumbnailUri,
                                                              Uri remoteProgressUri, long remoteProgressLength) {
        RelayShareProgressFragment frag = new RelayShareProgressFragment();
        Bundle args = getBaseArgs(
                thumbnailId, cameraGuid, remoteUriBase, remoteThumbnailUri, false);
        args.putParcelable(ARG_PROGRESS_SOURCE_URI, remoteProgressUri);
        args.putLong(ARG_PROGRESS_LENGTH, remoteProgressLength);
        frag.setArguments(args);
        return frag;
    }

    private static Bundle getBaseArgs(long thumbnailId, String cameraGuid, String remoteUriBase,
                                      Uri remoteThumbnailUri, boolean isStill) {
        Bundle args = new Bundle();
        args.putLong(ARG_THUMBNAIL_ID, thumbnailId);
        args.putString(ARG_CAMERA_GUID, cameraGuid);
        args.putString(ARG_REMOTE_URI_BASE, remoteUriBase);
        args.putParcelable(ARG_REMOTE_THUMBNAIL_URI, remoteThumbnailUri);
        args.putBoolean(ARG_IS_STILL, isStill);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mThumbnailId = args.getLong(ARG_THUMBNAIL_ID, 0);
        String cameraGuid = args.getString(ARG_CAMERA_GUID);
        String baseUri = args.getString(ARG_REMOTE_URI_BASE);
        mRemoteThumbnailUri = args.getParcelable(ARG_REMOTE_THUMBNAIL_URI);

        // A missing flag is treated as a still.
        mIsStill = args.getBoolean(ARG_IS_STILL, true);

        if (!mIsStill) {
            mProgressSourceUri = args.getParcelable(ARG_PROGRESS_SOURCE_URI);
            mProgressLength = args.getLong(ARG_PROGRESS_LENGTH, 0);
            //retrieve a frame every second
            mProgressCount = (int)mProgressLength / 1000;
            // Example: 45,500 ms gives 45, which is capped to 30; 800 ms gives 0 frames.
            mProgressCount = mProgressCount > PROGRESS_FRAMES_CAP ? PROGRESS_FRAMES_CAP : mProgressCount;
        }

        // Found by tag, so the stored object is null only the first time, before any recreation.
        RetainFragment retainFragment =
                RetainFragment.findOrCreateRetainFragment(getActivity().getSupportFragmentManager(),
                        RETAIN_FRAG_TAG);

        mRelayShareRetainFrag = (DirectShareRetainFrag)retainFragment.getObject();
        if (mRelayShareRetainFrag == null) {
            mRelayShareRetainFrag = new DirectShareRetainFrag();
            retainFragment.setObject(mRelayShareRetainFrag);
            // Only videos get a frame queue; for stills getProgressFrames returns null.
            if (!mIsStill) {
                mRelayShareRetainFrag.progressFrames = new LinkedList<ProgressFrame>();
            }
        }

        // Attach this instance so results arriving after recreation reach the live fragment;
        // onDestroy swaps in no-op callbacks.
        mRelayShareRetainFrag.resultReceiver.setCallbacks(this);
        mRelayShareRetainFrag.addObserver(this);

        // Start the download and the clock only on first creation; after a restore the running
        // download keeps reporting to the same retained receiver.
        if (savedInstanceState == null) {
            AppRollGateway appRollGateway = new AppRollGateway();
            appRollGateway.downloadFiles(getActivity(), cameraGuid, new long[]{mThumbnailId},
                    Thumbnail.MODE_RESOLUTION_HIGH, false, true, false, baseUri,
                    mRelayShareRetainFrag.resultReceiver);

            mRelayShareRetainFrag.startTime = System.currentTimeMillis();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // After a restore, the bar's maximum comes from the last total the receiver cached.
        if (savedInstanceState != null) {
            mClipProgressBar.setMax(mRelayShareRetainFrag.resultReceiver.getTotal());
        } else {
            if (mIsStill) {
                // For stills, the remote thumbnail becomes the preview image; after a restore it
                // is already in the holder.
                new ScreennailWorker(mRemoteThumbnailUri, mRelayShareRetainFrag).execute();
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CameraWifiManager wifiManager = new CameraWifiManager(getActivity());
        // The delegate is given the current Wi-Fi SSID; its callback passes on whether a back
        // press has to wait.
        mShareDelegate = new DisconnectOnShareDelegate(wifiManager.getCurrentSsid(), new IAction<Boolean>() {
            @Override
            public void execute(Boolean needsToWait) {
                mCallbacks.onBackPressedNeedsToWait(needsToWait);
            }
        });
        mShareDelegate.onRestoreInstance(savedInstanceState);
        mShareDelegate.setActivity(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mIsStill) {
            // A fresh executor and binding on each start, matched by the unbind in onStop.
            mProgressExecutor = Executors.newSingleThreadExecutor();
            mFrameExtractorBinder.bind(getActivity());
        }
    }

    @Override
    public void onStop() {
        if (!mIsStill) {
            // Stop receiving frames before releasing the service binding.
            mFrameExtractor.unregisterObserver(mProgressImageListener);
            mFrameExtractorBinder.unbind(getActivity());
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The retained receiver keeps receiving results, but from now on they go to no-op
        // callbacks.
        mRelayShareRetainFrag.deleteObserver(this);
        mRelayShareRetainFrag.resultReceiver.removeCallbacks();

        super.onDestroy();
    }

    @Override
    protected void cancelJob() {
        // A finished download is not cancelled.
        if (!mIsComplete) {
            AppRollGateway appRollGateway = new AppRollGateway();
            appRollGateway.cancelDownload(getActivity(), new long[]{mThumbnailId});
        }
    }

    @Override
    public void onRelayShareDownloadStart(int total) {
        mClipProgressBar.setMax(total);
    }

    @Override
    public void onRelayShareDownloadOngoing(int downloaded, int total) {
        if (!mIsStill) {
            // Maps the downloaded fraction to a time in the video. For example, 20,000 ms with 5
            // of 10 units done gives 10,000 ms. The math is done in double, so integer division
            // cannot round the fraction down to 0.
            long sourceTimeMs = (long)((double)mProgressLength * downloaded / total);
            updateProgressView(sourceTimeMs);
        }

        // Resets the maximum only when the reported total changes.
        if (mClipProgressBar.getMax() != total) {
            mClipProgressBar.setMax(total);
        }
        mClipProgressBar.setProgress(downloaded);

        // The estimate uses the total, the amount done, and the time elapsed since the retained
        // start time.
        int timeLeft = mRelayShareRetainFrag.timeLeftStrategy.estimateTimeLeft(
                total, downloaded, System.currentTimeMillis() - mRelayShareRetainFrag.startTime);
        String progressText = ClipTimeLeftUtil.getTimeLeftString(getActivity(), timeLeft);
        // An empty estimate never clears text already shown; it is written only while the view is
        // still blank.
        if (TextUtils.isEmpty(mProgressTextView.getText()) || !TextUtils.isEmpty(progressText)) {
            mProgressTextView.setText(progressText);
        }
    }

    @Override
    public void onRelayShareDownloadComplete(Uri mediaStoreUri) {
        completeView();
        if (!mIsStill) {
            // Shows the final progress frame for videos.
            updateProgressView();
        }

        mRelayShareRetainFrag.timeLeftStrategy.reset();
        // Marks completion so that cancelJob no longer cancels the download.
        mIsComplete = true;

        Cursor c = null;
        try {
            // If the query finds a row, the share URI is built from the media id and the video
            // flag; otherwise mShareUri keeps its previous value.
            c = getActivity().getContentResolver().query(mediaStoreUri, null, null, null, null);
            if (c.moveToFirst()) {
                AppRollMedia media = AppRollMedia.newInstance(c);
                mShareUri = MediaStoreHelper.getMediaStoreUri(media.getId(), media.isVideo());
            }
        } finally {
            if (c != null) c.close();
        }

        // Reports the save and the share start before handing the URI to the share delegate, with
        // the MIME type chosen by the still flag.
        mClipAndShareCallbacks.onClipSaveSuccessful();
        mClipAndShareCallbacks.onClipShareStarted();
        mShareDelegate.onShareClick(mShareUri, mIsStill ? MIME_TYPE_PHOTO : MIME_TYPE_VIDEO);
    }

    @Override
    public void onRelayShareDownloadFailed() {
        // Detach first so later results are ignored, then report failure with an empty message.
        mRelayShareRetainFrag.resultReceiver.removeCallbacks();
        mClipAndShareCallbacks.onClipSaveFailed("");
    }

    @Override
    protected Bitmap getCurrentImage() {
        return mRelayShareRetainFrag.getCurrentImage();
    }

    @Override
    protected Queue<ProgressFrame> getProgressFrames() {
        return mRelayShareRetainFrag.progressFrames;
    }

    @Override
    protected ClipAndShareRetainFrag getRetainFrag() {
        return mRelayShareRetainFrag;
    }

    /**
     * Decodes the remote thumbnail off the main thread. The weak reference means a pending task
     * does not keep the retained holder alive, and a null result leaves the current image
     * unchanged.
     */
    private static class ScreennailWorker extends AsyncTask<Void, Void, Bitmap> {

        Uri mSourceUri;
        WeakReference<DirectShareRetainFrag> mRetainFrag;

        public ScreennailWorker(Uri sourceUri, DirectShareRetainFrag retainFrag) {
            mSourceUri = sourceUri;
            mRetainFrag = new WeakReference<DirectShareRetainFrag>(retainFrag);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return GPStreamUtil.decodeBitmapFromUrl(mSourceUri.toString(), null, 1);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            DirectShareRetainFrag retainFrag = mRetainFrag.get();
            if (retainFrag != null && bitmap != null) {
                retainFrag.setCurrentImage(bitmap);
            }
        }
    }

    /**
     * The Handler is made on the thread running the constructor, which is onCreate's thread here,
     * so the receiver's results are posted to that thread's looper.
     */
    private static class DirectShareRetainFrag extends ClipAndShareProgressFragmentBase.ClipAndShareRetainFrag {
        public Queue<ProgressFrame> progressFrames;
        public long startTime;
        public IEstimatedTimeLeftStrategy timeLeftStrategy;
        private Handler handler;
        public DirectShareVideoResultReceiver resultReceiver;

        public DirectShareRetainFrag() {
            super();
            timeLeftStrategy = new EstimateChangeThresholdStrategy();
            handler = new Handler();
            resultReceiver = new DirectShareVideoResultReceiver(handler);
        }
    }

    /**
     * Caches the latest total and downloaded counts and forwards each result code to the current
     * callbacks, or to NULL_CALLBACKS when no fragment is attached.
     */
    private static class DirectShareVideoResultReceiver extends ResultReceiver {

        private static final RelayShareDownloadResultCallbacks NULL_CALLBACKS = new RelayShareDownloadResultCallbacks() {
            @Override
            public void onRelayShareDownloadStart(int total) {
            }

            @Override
            public void onRelayShareDownloadOngoing(int downloaded, int total) {
            }

            @Override
            public void onRelayShareDownloadComplete(Uri mediaStoreUri) {
            }

            @Override
            public void onRelayShareDownloadFailed() {
            }
        };

        private Uri mMediaStoreUri;

        private int mTotal = 0, mDownloaded = 0;
        private RelayShareDownloadResultCallbacks mCallbacks;

        public DirectShareVideoResultReceiver(Handler handler) {
            super(handler);
            mCallbacks = NULL_CALLBACKS;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            Uri mediaStoreUri = null;

            // Each result that has data overwrites the counts; they are read as longs and narrowed
            // to int, and the total becomes -1 when its key is absent.
            if (data != null) {
                mTotal = (int) data.getLong("download_size_total", -1);
                mDownloaded = (int) data.getLong("download_size_update", 0);
                mediaStoreUri = data.getParcelable("affected_uri");
            }

            switch (resultCode) {
                case 5:
                    mCallbacks.onRelayShareDownloadStart(mTotal);
                    break;
                case GoProMediaService.RESULT_ONGOING:
                    mCallbacks.onRelayShareDownloadOngoing(mDownloaded, mTotal);
                    break;
                case GoProMediaService.RESULT_COMPLETE:
                    // Completion is forwarded only if a pass result stored a URI earlier, so pass
                    // must come before complete.
                    if (mMediaStoreUri != null) {
                        mCallbacks.onRelayShareDownloadComplete(mMediaStoreUri);
                    }
                    break;
                case GoProMediaService.RESULT_FAIL:
                    mCallbacks.onRelayShareDownloadFailed();
                    break;
                case GoProMediaService.RESULT_PASS:
                    // Stored without a callback; this is null if the bundle had no URI.
                    mMediaStoreUri = mediaStoreUri;
                    break;
                default:
                    break;
            }
        }

        public void setCallbacks(RelayShareDownloadResultCallbacks callbacks) {
            mCallbacks = callbacks;
        }

        public void removeCallbacks() {
            mCallbacks = NULL_CALLBACKS;
        }

        /**
         * Read in onCreateView to restore the progress bar's maximum.
         */
        public int getTotal() {
            return mTotal;
        }

        public int getDownloaded() {
            return mDownloaded;
        }
    }
}
