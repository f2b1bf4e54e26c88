/*
 * Starts one clip job with MediaClipService, follows its progress through local broadcasts, and
 * then hands the finished file to a share delegate. The factory methods pack the stream URI,
 * start, length, remote flag and optional progress-frame URI into the arguments, and onCreate
 * reads them back. On a fresh creation onCreate builds either a JPEG still request or a video
 * request and starts the service. The queued preview frames and the time-left estimator live in
 * ProgressImageState, which a RetainFragment holds, so they survive activity recreation. A frame
 * extractor service, bound from onStart to onStop, feeds frames into that queue through
 * ProgressImageListener.
 */
package com.torterex.smarty.activity.fragment.clipAndShare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.android.fragment.RetainFragment;
import com.torterex.common.Log;
import com.torterex.internal.service.FrameExtractorBinder;
import com.torterex.internal.service.IFrameExtractor;
import com.torterex.internal.service.IMediaClipServiceJobStatus;
import com.torterex.internal.service.MediaClipOutputFormat;
import com.torterex.internal.service.MediaClipService;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.video.DisconnectOnShareDelegate;
import com.torterex.smarty.activity.fragment.video.LocalShareDelegate;
import com.torterex.smarty.activity.video.EstimateChangeThresholdStrategy;
import com.torterex.smarty.activity.video.IEstimatedTimeLeftStrategy;
import com.torterex.smarty.view.ClipViewLayout;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.torterex.wsdk.domain.contract.IAction;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executors;

/**
 * Represents the process of clipping a video. Downloads a frame partially done clipping for
 * preview purposes if supported, shows how much time is left, and finally creates a share
 * interface to get your video to its destination.
 */
public class ClipProgressFragment extends ClipAndShareProgressFragmentBase {
    public static final String TAG = ClipProgressFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreate; ARG_PROGRESS_SOURCE_URI is
     * inherited from the base class.
     */
    private static final String ARG_STREAM_URI = "arg_stream_uri";
    private static final String ARG_CLIP_START_POSITION = "arg_clip_start_position";
    private static final String ARG_CLIP_LENGTH = "arg_clip_length";
    private static final String ARG_REMOTE_INSTANCE = "arg_remote_instance";

    // extra parameters for tracking
    public static final String EXTRA_PROGRESS_SOURCE_URI = "EXTRA_PROGRESS_SOURCE_URI";
    public static final String EXTRA_CLIP_START_POSITION = "EXTRA_CLIP_START_POSITION";
    public static final String EXTRA_CLIP_LENGTH = "EXTRA_CLIP_LENGTH";

    /**
     * Start offset in the source stream; it is added to the service's output position so the
     * progress view shows an absolute source time.
     */
    private long mClipStartMillis;
    /**
     * Also becomes the progress bar maximum; the value ClipViewLayout.STILL_CLIP marks a
     * still-image job instead of a video clip.
     */
    private long mClipLengthMillis;
    /**
     * Chooses the share delegate in onActivityCreated: disconnect-on-share when true, local share
     * otherwise.
     */
    private boolean mIsRemoteInstance;
    private ProgressImageState mProgressImageState;

    /**
     * The input stream uri is a potentially complex http proxy uri.
     * The activity will determine if it can create a progress frame, then pass it to the fragment.
     *
     * @param streamInputUri
     * @param progressFrameUri
     * @param clipStartMillis
     * @param clipLengthMillis
     * @return
     */
    public static ClipProgressFragment newLocalInstance(final @NonNull Uri streamInputUri,
                                                        final @Nullable Uri progressFrameUri,
                                                        long clipStartMillis, long clipLengthMillis) {
        return newInstance(streamInputUri, progressFrameUri, clipStartMillis, clipLengthMillis, false);
    }
    /**
     * Same as newLocalInstance, but flagged remote so sharing goes through
     * DisconnectOnShareDelegate.
     */
    public static ClipProgressFragment newRemoteInstance(final @NonNull Uri streamInputUri,
                                                        final @Nullable Uri progressFrameUri,
                                                        long clipStartMillis, long clipLengthMillis) {
        return newInstance(streamInputUri, progressFrameUri, clipStartMillis, clipLengthMillis, true);
    }

    public static ClipProgressFragment newInstance(final @NonNull Uri streamUri,
                                                   final @Nullable Uri progressFrameUri,
                                                   final long clipStartMillis,
                                                   final long clipLengthMillis,
                                                   final boolean isRemoteInstance) {
        ClipProgressFragment frag = new ClipProgressFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STREAM_URI, streamUri);
        args.putLong(ARG_CLIP_START_POSITION, clipStartMillis);
        args.putLong(ARG_CLIP_LENGTH, clipLengthMillis);
        args.putBoolean(ARG_REMOTE_INSTANCE, isRemoteInstance);
        // The progress source is stored only when given, so onCreate reads null and passes null to
        // the video request.
        if (progressFrameUri != null) {
            args.putParcelable(ARG_PROGRESS_SOURCE_URI, progressFrameUri);
        }
        frag.setArguments(args);
        return frag;
    }

    /**
     * Retained per-activity state that extends the base retain state with the frame queue filled
     * by ProgressImageListener and the estimator used for the time-left text.
     */
    private static class ProgressImageState extends ClipAndShareRetainFrag {
        public Queue<ProgressFrame> progressFrames = new LinkedList<ProgressFrame>();
        public IEstimatedTimeLeftStrategy timeLeftStrategy = new EstimateChangeThresholdStrategy();
    }

    public ClipProgressFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Reuses the state of an existing retain fragment under RETAIN_FRAG_TAG if one exists, so
        // a recreated fragment keeps the queued frames and the estimator history.
        RetainFragment retainFragment = RetainFragment
                .findOrCreateRetainFragment(getActivity()
                        .getSupportFragmentManager(), RETAIN_FRAG_TAG);
        mProgressImageState = (ProgressImageState) retainFragment.getObject();
        if (mProgressImageState == null) {
            mProgressImageState = new ProgressImageState();
            retainFragment.setObject(mProgressImageState);
        }
        // Paired with deleteObserver in onDestroy; the retained state outlives this fragment and
        // would otherwise keep a reference to a destroyed instance.
        mProgressImageState.addObserver(this);
        // A missing argument defaults to 0, so a length of 0 is treated as video unless it equals
        // STILL_CLIP.
        mClipStartMillis = args.getLong(ARG_CLIP_START_POSITION, 0);
        mClipLengthMillis = args.getLong(ARG_CLIP_LENGTH, 0);
        mIsRemoteInstance = args.getBoolean(ARG_REMOTE_INSTANCE);
        if (mClipLengthMillis == ClipViewLayout.STILL_CLIP) {
            mIsStill = true;
        }

        // Only on first creation: after a configuration change the job is already running, and
        // sending another request would start a second job.
        if (savedInstanceState == null) {
            Uri streamUri = args.getParcelable(ARG_STREAM_URI);
            Uri srcFrameUri = args.getParcelable(ARG_PROGRESS_SOURCE_URI);
            //send the request, grab the job id when it's ready
            MediaClipService.StartClipRequest request;
            // A still job needs no length or preview frames; it extracts one JPEG at the start
            // position.
            if (mIsStill) {
                request = MediaClipService.newImageClipRequest(getActivity(),
                        streamUri, mClipStartMillis,
                        MediaClipOutputFormat.JPEG);
            } else {
                // A video job also asks for preview frames from srcFrameUri, at
                // DEFAULT_PROGRESS_FRAME_WIDTH wide, every PROGRESS_PERIOD.
                request = MediaClipService.newVideoClipRequest(getActivity(),
                    streamUri, mClipStartMillis, mClipLengthMillis, srcFrameUri,
                    DEFAULT_PROGRESS_FRAME_WIDTH, -1, PROGRESS_PERIOD);
            }
            // The request id becomes mJobId, and each status, completion and frame callback is
            // matched against it.
            mJobId = request.getRequestId();
            getActivity().startService(request.getIntent());
        }
        // Built after mJobId is known and given the retained queue, so frames land in the same
        // queue that getProgressFrames returns.
        mProgressImageListener = new ProgressImageListener(mJobId, mProgressImageState.progressFrames, DEFAULT_PROGRESS_FRAME_WIDTH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (mIsStill) {
            // A still has no length to measure against, so the bar only spins.
            mClipProgressBar.setIndeterminate(true);
        } else {
            // Progress is later set from output_ms, so for a 5000 ms clip the bar is full once
            // 5000 ms of output have been written.
            mClipProgressBar.setMax((int) mClipLengthMillis);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CameraWifiManager wifiManager = new CameraWifiManager(getActivity());
        if (mIsRemoteInstance) {
            // The delegate gets the current SSID, and its callback forwards needsToWait to the
            // host's onBackPressedNeedsToWait.
            mShareDelegate = new DisconnectOnShareDelegate(wifiManager.getCurrentSsid(), new IAction<Boolean>() {
                @Override
                public void execute(Boolean needsToWait) {
                    mCallbacks.onBackPressedNeedsToWait(needsToWait);
                }
            });
        } else {
            mShareDelegate = new LocalShareDelegate();
        }
        mShareDelegate.setActivity(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Status broadcasts are matched by action only; each one is then filtered by request_id in
        // the receiver.
        IntentFilter filter = new IntentFilter("com.torterex.internal.service.MediaClipService.ACTION_CLIP_STATUS");
        localBroadcastManager.registerReceiver(mClipStatusReceiver, filter);
        try {
            // Adding a MIME type means a completion broadcast is delivered only if its type is the
            // photo type for a still or the video type otherwise.
            IntentFilter completionFilter = new IntentFilter("com.torterex.internal.service.MediaClipService.ACTION_CLIP_COMPLETION", mIsStill ? MIME_TYPE_PHOTO : MIME_TYPE_VIDEO);
            localBroadcastManager.registerReceiver(mClipCompletionReceiver, completionFilter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The type here is a constant, so this should never throw.
            e.printStackTrace();
        }
        // The inherited executor is replaced by a new single-thread executor on every start.
        mProgressExecutor = Executors.newSingleThreadExecutor();
        // The ProgressImageListener is registered only once the binder reports onConnected, not
        // here.
        mFrameExtractorBinder.bind(getActivity());
    }

    @Override
    public void onStop() {
        // Both receivers are removed first, so no status update reaches views after the fragment
        // stops.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mClipStatusReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mClipCompletionReceiver);
        // The listener is removed before unbinding so the extractor stops adding frames to the
        // retained queue.
        mFrameExtractor.unregisterObserver(mProgressImageListener);
        mFrameExtractorBinder.unbind(getActivity());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mProgressImageState.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Keeps the connected service so onStop can unregister from it, and registers the frame
     * listener on each connection.
     */
    private FrameExtractorBinder mFrameExtractorBinder = new FrameExtractorBinder(new FrameExtractorBinder.Listener() {
        @Override
        public void onConnected(IFrameExtractor service) {
            mFrameExtractor = service;
            service.registerObserver(mProgressImageListener);
        }
    });

    @Override
    protected void cancelJob() {
        // Stops the whole MediaClipService rather than one job; it does nothing once completion
        // has set mIsComplete.
        if (!mIsComplete) {
            Log.d(TAG, "Cancelling job: " + mJobId);
            Intent stopServiceIntent = new Intent(getActivity(), MediaClipService.class);
            getActivity().stopService(stopServiceIntent);
        }
    }

    @Override
    protected Bitmap getCurrentImage() {
        return mProgressImageState.getCurrentImage();
    }

    @Override
    protected Queue<ProgressFrame> getProgressFrames() {
        return mProgressImageState.progressFrames;
    }

    @Override
    protected ClipAndShareRetainFrag getRetainFrag() {
        return mProgressImageState;
    }

    /**
     * A missing request_id reads as 0, and any id other than mJobId is ignored, so broadcasts for
     * other jobs never touch this view.
     */
    private final BroadcastReceiver mClipStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long jobId = intent.getLongExtra("request_id", 0);
            if (jobId == mJobId) {
                int state = intent.getIntExtra("state", 0);
                switch (state) {
                    case IMediaClipServiceJobStatus.STATE_PROCESSING:
                        Log.d(TAG, "Progress: STATE_PROCESSING");
                        long lengthMs = intent.getLongExtra("length_ms", 0);
                        long elapseTimeMs = intent.getLongExtra("elapsed_time_ms", 0);
                        long outputMs = intent.getLongExtra("output_ms", 0);
                        mClipProgressBar.setProgress((int) outputMs);
                        // Returns whole seconds; for example, 75 becomes a minutes-and-seconds
                        // string and 30 becomes "30" plus the seconds suffix, while a negative
                        // value yields an empty string.
                        int timeLeft = mProgressImageState.timeLeftStrategy.estimateTimeLeft(lengthMs, outputMs, elapseTimeMs);
                        String progressText = ClipTimeLeftUtil.getTimeLeftString(context, timeLeft);
                        // An empty estimate never clears text already shown; it is written only
                        // while the view is still empty.
                        if (TextUtils.isEmpty(mProgressTextView.getText()) || !TextUtils.isEmpty(progressText)) {
                            mProgressTextView.setText(progressText);
                        }
                        // For example, a start of 10000 ms and an output of 2500 ms show the frame
                        // position at 12500 ms.
                        updateProgressView(mClipStartMillis + outputMs);
                        break;
                    case IMediaClipServiceJobStatus.STATE_FAIL:
                        Log.d(TAG, "Progress: STATE_FAIL");
                        String err = intent.getStringExtra("error_msg");
                        // A missing message becomes an empty string, so the host callback never
                        // receives null, and only a non-empty message is logged as an error.
                        if (err == null) {
                            err = "";
                        }
                        mClipAndShareCallbacks.onClipSaveFailed(err);
                        if (!TextUtils.isEmpty(err)) {
                            Log.e(TAG, "STATE_FAIL: " + err);
                        }
                        // Clears the estimator history so a later job does not inherit this job's
                        // timing.
                        mProgressImageState.timeLeftStrategy.reset();
                        break;
                    case IMediaClipServiceJobStatus.STATE_DONE:
                        Log.d(TAG, "Progress: STATE_DONE");
                        updateProgressView();
                        //create outputDirectory uri and make the directory
                        // store it in an app created directory under DCIM
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), context.getString(R.string.package_name));
                        File outputFile = new File(file, Long.toString(jobId));
                        outputFile.mkdirs();
                        // The service finishes the job into that directory, and the result comes
                        // back through mClipCompletionReceiver.
                        Intent completeIntent = MediaClipService.newCompleteRequest(context, jobId, Uri.parse(outputFile.getAbsolutePath()));
                        context.startService(completeIntent);
                        mProgressImageState.timeLeftStrategy.reset();
                        break;
                }
            }
        }
    };

    /**
     * Completion for this job stores the share URI from EXTRA_STREAM and finishes the view. It
     * sets mIsComplete so cancelJob no longer stops the service, then tells the host that the save
     * succeeded.
     */
    private final BroadcastReceiver mClipCompletionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mClipCompletionReceiver");
            long jobId = intent.getLongExtra("request_id", 0);
            if (jobId == mJobId) {
                mShareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                completeView();
                mIsComplete = true;
                mClipAndShareCallbacks.onClipSaveSuccessful();
                Log.d(TAG, "j/u, " + mJobId + "," + mShareUri);
            }
        }
    };

}
