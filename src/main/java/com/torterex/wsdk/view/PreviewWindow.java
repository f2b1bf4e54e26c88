/*
 * A ViewAnimator that shows one of several status children (live preview surface, starting
 * spinner, camera off or busy, and several unsupported states) according to camera state, and
 * drives the creation and resumption of a video streamer behind the preview surface. Two
 * MultiSubjectObservable gates order the pipeline: the creation gate submits a background command
 * that probes codec and UDP support and then builds the streamer on the main thread, and the
 * resume gate resumes that streamer and starts PreviewService. Camera updates reach onDataChanged,
 * which completes or re-registers gate tasks and recomputes which child to show. Every child
 * change is queued on a single-thread executor and applied by a Handler message, with a one-second
 * pause after each. setCamera must be called before onResume, and onPause re-arms the resume gate.
 */
package com.torterex.wsdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ViewAnimator;

import com.torterex.common.Log;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.contract.IModelObserver;
import com.torterex.wsdk.domain.streaming.StreamingPreferences;
import com.torterex.wsdk.domain.streaming.aspectRatio.AspectRatioHandler;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IStreamer;
import com.torterex.wsdk.domain.streaming.contract.ISupportsPlaybackReady;
import com.torterex.wsdk.domain.streaming.player.StreamerFactory;
import com.torterex.wsdk.domain.streaming.player.exoplayer.DefaultRendererFactory;
import com.torterex.wsdk.domain.streaming.player.exoplayer.IVideoRendererFactory;
import com.torterex.wsdk.domain.streaming.view.CanvasHolderFactory;
import com.torterex.wsdk.service.PreviewService;

import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Provides a view window for displaying the preview rendering.
 *
 */
public class PreviewWindow extends ViewAnimator implements IModelObserver<CameraFields> {
    public static final String TAG = "Preview";

    /**
     * Child indices as passed to ViewAnimator's displayed-child index, so their order must match
     * the order of children inflated from include_preview_window.
     */
    private static final int INDEX_VIEW_PREVIEW                 = 0;
    private static final int INDEX_VIEW_PREVIEW_STARTING        = 1;
    private static final int INDEX_VIEW_CAMERA_OFF              = 2;
    private static final int INDEX_VIEW_CAMERA_BUSY             = 3;
    private static final int INDEX_VIEW_PREVIEW_NOT_SUPPORTED   = 4;
    private static final int INDEX_VIEW_WIFI_NOT_ATTACHED       = 5;
    private static final int INDEX_VIEW_PREVIEW_NOT_SUPPORTED_SETTINGS = 6;
    private static final int INDEX_VIEW_PREVIEW_NOT_SUPPORTED_PLAYBACK = 7;

    /**
     * Task names registered on and completed in the two gates below; registerTask marks a step as
     * pending again and taskCompleted marks it done.
     */
    private static final String SUBJECT_TASK_CAMERA_ON = "preview_camera_on";
    private static final String SUBJECT_TASK_KNOW_IF_LTP_SUPPORTED = "preview_know_if_ltp_supported";
    private static final String SUBJECT_TASK_NEEDS_NEW_PLAYER = "preview_needs_new_player";
    private static final String SUBJECT_TASK_PLAYER_CREATED = "preview_streamer_created";
    private static final String SUBJECT_TASK_RESUMED = "preview_task_resumed";

    private static final String CREATE_PLAYER_THREAD = "gp_create_player";

    /**
     * After each queued child change the updater thread sleeps this long, so successive changes
     * are applied at most about once per second.
     */
    private static final int PREVIEW_MSG_DELAY_MS = 1000;

    /**
     * Message codes keep internal and caller-added children apart, because removeMessages clears
     * only pending messages of the same code.
     */
    private static final int WHAT_INTERNAL_MSG = 1;
    private static final int WHAT_EXTERNAL_MSG = 2;

    public interface OnTapListener {
        public void execute();
    }

    public interface PlaybackErrorListener {
        void onPlaybackError();
    }

    public interface IPreviewTracker {
        void trackPreview(String message);
        void onJBDeviceWithUnsupportedCodec();
    }

    private final MultiSubjectObservable mPlayerCreationObservable = new MultiSubjectObservable(true);
    private final MultiSubjectObservable mPipelineResumeObservable = new MultiSubjectObservable(true);

    /**
     * Single thread named by CreatePlayerThreadFactory; shut down on detach and rebuilt on attach.
     */
    private ExecutorService mPlayerCreationExecutor = createExecutorService();
    /**
     * Serializes displayed-child changes; while shut down, setDisplayedChild drops requests.
     */
    private ExecutorService mPreviewMsgUpdator = Executors.newSingleThreadExecutor();
    /**
     * Last seen power state, so onDataChanged reacts only when it flips.
     */
    private boolean mIsCameraOn;
    private boolean mIsLtpSupported;

    private OnTapListener mOnTapListener;
    private CameraFacade mCameraFacade;
    /**
     * Sentinel for no player yet; getPreviewStatusIndex compares against it by identity to choose
     * the starting view, and createPlayer replaces it.
     */
    private IStreamer mStreamer = IStreamer.EMPTY;
    private IPreviewTracker mTracker = null;
    private int mAspectRatioStrategy;
    /**
     * Random per instance and passed to the streamer's resume and pause, separate from the
     * camera's own guid sent to the service.
     */
    private final String mGuid;
    /**
     * A do-nothing default lets PlaybackReady.onError call it without a null check;
     * setOnPlaybackError ignores null.
     */
    private PlaybackErrorListener mOnPlaybackError = new DefaultPlaybackError();
    private GoProCamera mCamera;
    private View mStartingPreviewText;
    private View  mStartingPreview;

    private ICanvasHolder mPreviewCanvasHolder;
    private IVideoRendererFactory mRendererFactory;

    /**
     * Set while the camera reports ready but its BOSS side is not; while true, onDataChanged skips
     * recomputing the status child so the starting view stays up.
     */
    private boolean mFlagCameraRestarting = false;
    /**
     * Held so a later matchLayoutAndPositioning or removeLayoutAndPositioningListener can
     * unregister it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = null;

    /**
     * Starts true and is set from the codec check in the create-player command; read by
     * createPlayer and isPreviewNotSupported.
     */
    private boolean mIsAvcCodecSupported = true;

    /**
     * Created without a Looper argument, so it delivers on the thread that built the view; both
     * message codes are handled alike, with arg1 carrying the child index.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

                int index = msg.arg1;
                if (getDisplayedChild() != index) {
                    Log.d(TAG, "set displayed child: " + index);
                    // Goes to the superclass directly; calling the overridden setDisplayedChild
                    // here would queue the change back onto the executor.
                    superDisplayChild(index);
                }
        }
    };

    public PreviewWindow(Context context) {
        this(context, null);
    }

    public PreviewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAspectRatioStrategy = AspectRatioHandler.ASPECT_RATIO_FIT_LANDSCAPE_TOGGLE;
        mGuid = UUID.randomUUID().toString();
        // Attaching the inflated layout to this view makes its children the animator's children,
        // in layout order.
        LayoutInflater.from(context).inflate(R.layout.include_preview_window, this, true);

        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);

        // Must follow inflation, since it looks the child views up by id.
        initChildViews();

        //Resume activity -> Camera | Streamer (ready) -> Create Streamer
        mPlayerCreationObservable.registerTask(SUBJECT_TASK_KNOW_IF_LTP_SUPPORTED);
        // Fires once the LTP task is complete; it then re-registers NEEDS_NEW_PLAYER, so another
        // player is built only after setCamera completes that task again.
        mPlayerCreationObservable.register(new ICompletable() {
            @Override
            public void onComplete() {
                Log.d(MultiSubjectObservable.TAG, "preview_" + " CREATE PLAYER");
                mPlayerCreationExecutor.submit(mCreatePlayerCommand); //Create player in background thread.
                mPlayerCreationObservable.registerTask(SUBJECT_TASK_NEEDS_NEW_PLAYER); //Player updated.
            }
        });
        //Resume activity -> Camera | Streamer (ready) -> Start streamer and stream service
        mPipelineResumeObservable.registerTask(SUBJECT_TASK_RESUMED);
        // Resume gate: all three of resumed, player created and camera on must be done before
        // resumeStreamer runs.
        mPipelineResumeObservable.registerTask(SUBJECT_TASK_PLAYER_CREATED);
        mPipelineResumeObservable.registerTask(SUBJECT_TASK_CAMERA_ON);

        mPipelineResumeObservable.register(new ICompletable() {
            @Override
            public void onComplete() {
                // Posted through mHandler so resumeStreamer runs on the view's thread whichever
                // thread completed the last task.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resumeStreamer();
                    }
                });
            }
        });

        // Taken right after inflation, so the count covers only the children from
        // include_preview_window. Views added later get indices from it up.
        mInternalChildThreshold = getChildCount();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The creation executor is rebuilt if it was shut down on detach, so a reattached window
        // can still create a new player.
        if (mPlayerCreationExecutor.isShutdown()) {
            mPlayerCreationExecutor = createExecutorService();
        }

        // Rebuilt as well, because setDisplayedChild skips all work while this executor is shut
        // down.
        if (mPreviewMsgUpdator.isShutdown()) {
            mPreviewMsgUpdator = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "preview window detach");
        // shutdown lets already queued tasks finish but rejects new submissions.
        mPlayerCreationExecutor.shutdown();
        mPreviewMsgUpdator.shutdown();
    }

    @Override
    public boolean performClick () {
        // Returns true only when a tap listener is set; reached from a confirmed single tap
        // through the gesture listener.
        super.performClick();

        boolean returnValue = false;
        if (mOnTapListener != null) {
            mOnTapListener.execute();
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Should be called from the Activity's onResume, starts listening for updates from the camera and
     * potentially starts the player.
     */
    public void onResume() {
        Log.d(TAG, "onResume");
        // Completing the resume task can let the resume gate fire right away if the player exists
        // and the camera is on.
        mPipelineResumeObservable.taskCompleted(SUBJECT_TASK_RESUMED);

        if (mCamera == null) {
            throw new IllegalArgumentException("Requires an instance of GoProCamera.  Must call #setCamera before #onResume.");
        } else if (getDisplayedChild() == INDEX_VIEW_PREVIEW_STARTING) {
            // If the starting view is showing, re-derive the restart flag, so status recomputation
            // stays suppressed until the camera reports both ready states.
            mFlagCameraRestarting = !mCamera.isCameraReady() || !mCamera.isBOSSReady();
        }

        mCamera.registerObserver(this);
    }

    /**
     * Should be called from the Activity's onPause, stops the player and listening to camera updates.
     */
    public void onPause() {
        Log.d(TAG, "onPause");
        // Re-arms the resume task so the streamer is not resumed again until the next onResume.
        mPipelineResumeObservable.registerTask(SUBJECT_TASK_RESUMED);

        mCamera.unregisterObserver(this);
        mStreamer.pause(mGuid);
        // The service is stopped with the camera's guid, not the window's mGuid.
        stopStreamerService(getContext(), mCamera.getGuid());
    }

    @Override
    public void setDisplayedChild(final int index) {
        try {
            if (!mPreviewMsgUpdator.isShutdown()) {
                mPreviewMsgUpdator.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        // Indices below the child count captured at construction use one message
                        // code and higher ones use another, so an update to an internal child and
                        // one to a caller-added child do not cancel each other.
                        int what = index < mInternalChildThreshold ? WHAT_INTERNAL_MSG : WHAT_EXTERNAL_MSG;

                        //Clear any prior messages, we're updating status
                        mHandler.removeMessages(what);
                        // The index travels as arg1; arg2 is unused.
                        mHandler.sendMessage(Message.obtain(mHandler, what, index, 0));

                        //Wait for preview image to persist
                        Thread.sleep(PREVIEW_MSG_DELAY_MS);
                        return null;
                    }
                });
            }
        } catch (RejectedExecutionException ree) {
            //okay, maybe the activity was closed.
        }
    }

    private void superDisplayChild(int index) {
        super.setDisplayedChild(index);
    }

    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields) {
        if (changedFields.contains(CameraFields.CameraReady)) {
            if (mCameraFacade.isCameraReadyForPreview()) {
                //Show what the camera sees after power on...
                mCamera.remoteSendCommand("/camera/PV", 2);
            }
            if (mCamera.isCameraReady()) {
                // Ready but BOSS not ready is treated as a restart: the flag suppresses the status
                // recomputation at the end of this method.
                if (!mCamera.isBOSSReady()) {
                    //Camera is restarting; show the 'starting preview' view.
                    mFlagCameraRestarting = true;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            PreviewWindow.this.setDisplayedChild(INDEX_VIEW_PREVIEW_STARTING);
                            Log.i(TAG, "READY displayed child " + getDisplayedChild() + " mFlagCameraRestarting " + mFlagCameraRestarting);
                        }
                    });
                } else {
                    mFlagCameraRestarting = false;
                }
            }
        }

        // Only a change in power state touches the resume gate, so repeated updates with the same
        // value do nothing.
        if (changedFields.contains(CameraFields.BacPac)) {
            boolean isOn = mCamera.isCameraOn();
            if (mIsCameraOn != isOn) {
                mIsCameraOn = isOn;
                if (mIsCameraOn) {
                    mPipelineResumeObservable.taskCompleted(SUBJECT_TASK_CAMERA_ON);
                } else {
                    mPipelineResumeObservable.registerTask(SUBJECT_TASK_CAMERA_ON);
                }
            }
        }

        if (changedFields.contains(CameraFields.CameraVersion) || changedFields.contains(CameraFields.BacPac)) {
            // Support is only trusted while the camera is on; when off, the LTP task is
            // re-registered so player creation waits for the next power-on.
            boolean ltpSupported = mCamera.isLtpSupported();
            if (mCamera.isCameraOn()) {
                if (mIsLtpSupported != ltpSupported) {
                    mIsLtpSupported = ltpSupported;
                }
                //Let the player creation happen.
                mPlayerCreationObservable.taskCompleted(SUBJECT_TASK_KNOW_IF_LTP_SUPPORTED);
            } else {
                //Wait for the camera to turn "on" before creating the player.
                mPlayerCreationObservable.registerTask(SUBJECT_TASK_KNOW_IF_LTP_SUPPORTED);
            }
        }

        // Any field that can affect the status picks a new child, posted to the view's thread,
        // unless a restart is in progress.
        if ( (changedFields.contains(CameraFields.CameraVersion)
                || changedFields.contains(CameraFields.BacPac)
                || changedFields.contains(CameraFields.General)
                || changedFields.contains(CameraFields.GeneralExtended)
                || changedFields.contains(CameraFields.Mode)
            )
                && !mFlagCameraRestarting) {
            post(new Runnable() {
                @Override
                public void run() {
                    handlePreviewConnectionImage(getPreviewStatusIndex());
                }
            });
        }
    }

    /**
     * Sets the aspect ratio strategy of the preview window and resizes the window to a 4:3 ratio.
     *
     * @param strategy The aspect ratio strategy passed to the streamer.
     */
    public void setAspectRatioStrategy(int strategy) {
        // Stored for the next streamer built by createPlayer; the current streamer is not updated
        // here.
        mAspectRatioStrategy = strategy;
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = getWidth();
                // Height is three quarters of the current width, e.g. a width of 800 gives a
                // height of 600; posted so getWidth reflects a measured size.
                layoutParams.height = (int)(layoutParams.width * 3.0 / 4.0);
                setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Match the size and position of arbitrary view to this player window.
     * @param viewGroup the view to resize and move along with this window
     */
    public void matchLayoutAndPositioning(final ViewGroup viewGroup) {
        // Keeps at most one listener registered for this window.
        removeLayoutAndPositioningListener();

        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            // Looked up once when the listener is built.
            private final View surfacePreview = findViewById(R.id.surface_preview);

            @Override
            public void onGlobalLayout() {
                View baselineView;
                // While the live preview is shown, the target view follows the surface; otherwise
                // it follows the whole window.
                if (getDisplayedChild() == INDEX_VIEW_PREVIEW) {
                    baselineView = surfacePreview;
                } else {
                    baselineView = PreviewWindow.this;
                }

                ViewGroup.LayoutParams layout = viewGroup.getLayoutParams();

                layout.width = baselineView.getWidth();
                layout.height = baselineView.getHeight();

                viewGroup.setLayoutParams(layout);
                viewGroup.setX(baselineView.getX());
                viewGroup.setY(baselineView.getY());
            }
        };

        mOnGlobalLayoutListener = layoutListener;
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void removeLayoutAndPositioningListener() {
        if (mOnGlobalLayoutListener != null) {
            try {
                // Wrapped because removing from a ViewTreeObserver that is no longer alive throws
                // IllegalStateException.
                getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
            } catch (IllegalStateException ise) {
                //Thrown if the view tree observer is no longer alive
            }
        }
    }

    /**
     * Provides the preview window with an instance of the camera.  Must be called before
     * {@link #onResume()}.
     * @param camera the camera to preview
     */
    public void setCamera(GoProCamera camera) {
        setCamera(camera, new DefaultRendererFactory());
    }

    public void setCamera(GoProCamera camera, IVideoRendererFactory renderFactory) {
        // Resets both gates for the new camera: LTP support unknown, no player created, and the
        // new-player task completed so creation can run once LTP support is known.
        mPlayerCreationObservable.registerTask(SUBJECT_TASK_KNOW_IF_LTP_SUPPORTED);
        mPipelineResumeObservable.registerTask(SUBJECT_TASK_PLAYER_CREATED);
        mPlayerCreationObservable.taskCompleted(SUBJECT_TASK_NEEDS_NEW_PLAYER);

        mCamera = camera;
        mCameraFacade = new CameraFacade(getContext(), camera);
        mRendererFactory = renderFactory;
    }

    /**
     * Sets the listener that is executed when the window is tapped once.
     * @param onTapListener the listener to execute on a single tap
     */
    public void setOnTapListener(OnTapListener onTapListener) {
        mOnTapListener = onTapListener;

        // One touch listener is shared by the window and both starting-preview views, so taps on
        // any of them reach performClick.
        OnTouchListener onTap = createSetPreviewOnTap();
        setOnTouchListener(onTap); //The window
        mStartingPreviewText.setOnTouchListener(onTap);
        mStartingPreview.setOnTouchListener(onTap);
    }

    public void setOnPlaybackError(PlaybackErrorListener listener) {
        if (listener != null) {
            mOnPlaybackError = listener;
        }
    }

    public void setPreviewTracker(IPreviewTracker tracker) {
        mTracker = tracker;
    }

    private static class CreatePlayerThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            // Every creation thread gets the same fixed name.
            return new Thread(r, CREATE_PLAYER_THREAD);
        }
    }

    /**
     * Executed via the {@link PreviewWindow#mPlayerCreationExecutor} thread pool.
     */
    private final Callable<Void> mCreatePlayerCommand = new Callable<Void>() {
        // Runs on the creation thread: probes AVC codec and UDP receive support off the main
        // thread, then posts the streamer creation to mHandler.
        @Override
        public Void call() throws InterruptedException {
            //The execution of this command is in another dedicated thread, so fetch these results in the background.
            StreamingPreferences.checkAvcCodecSupported(getContext(), new StreamingPreferences.AvcCodecSupportResult() {
                @Override
                public void onAvcCodecSupportResult(boolean isAvcCodecSupported) {
                    mIsAvcCodecSupported = isAvcCodecSupported;
                    if (!mIsAvcCodecSupported && mTracker != null) {
                        mTracker.onJBDeviceWithUnsupportedCodec();
                    }
                }
            });

            StreamingPreferences.checkUdpReceiveSupported(getContext());
            // Read right after the check above, and captured for the posted runnable.
            final boolean udpSupport = StreamingPreferences.isUdpReceiveSupported(getContext());

            //But, the actual Stream creation must be done on the Main thread!
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //Create - then wait for ready.
                    createPlayer(mIsLtpSupported && udpSupport);
                    // The UDP player path is requested only when both LTP and UDP receive are
                    // supported; completing the task can then let the resume gate fire.
                    mPipelineResumeObservable.taskCompleted(SUBJECT_TASK_PLAYER_CREATED);

                    // Recomputes the status child now that mStreamer is no longer the EMPTY
                    // sentinel.
                    handlePreviewConnectionImage(PreviewWindow.this.getPreviewStatusIndex());
                }
            });

            return null;
        }
    };

    private static ExecutorService createExecutorService() {
        return Executors.newSingleThreadExecutor(new CreatePlayerThreadFactory());
    }

    /**
     * Each call builds its own GestureDetector; a confirmed single tap calls performClick, which
     * runs the OnTapListener.
     */
    private OnTouchListener createSetPreviewOnTap() {
        return new OnTouchListener() {
            GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener(new OnTapListener() {
                @Override
                public void execute() {
                    performClick();
                }
            }));

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private OnTapListener mOnSingleTapListener;
        public GestureListener(OnTapListener onSingleTapListener) {
            super();
            mOnSingleTapListener = onSingleTapListener;
        }
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes onTouch claim the touch, so the detector
            // receives the rest of the gesture.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are not consumed; onSingleTapConfirmed fires only when no second tap
            // follows.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mOnSingleTapListener != null) {
                mOnSingleTapListener.execute();
            }
            return true;
        }
    }

    private void createPlayer(final boolean udpReceiveSupported) {
        Log.i(TAG, "createPlayer");
        // The old streamer is torn down first, and the field holds EMPTY until the factory
        // returns, so it never keeps a torn-down instance.
        mStreamer.teardown();
        mStreamer = IStreamer.EMPTY;
        mStreamer = StreamerFactory.createPlayer(mIsAvcCodecSupported,
                udpReceiveSupported,
                mRendererFactory,
                new PlaybackReady(),
                this,
                mPreviewCanvasHolder,
                mCamera.getPreviewStreamBufferingThresholdUs());

        // Applies the strategy most recently stored by setAspectRatioStrategy.
        mStreamer.setAspectRatioStrategy(mAspectRatioStrategy);
    }

    private void initChildViews() {
        mStartingPreview = findViewById(R.id.progress_starting_preview);
        mStartingPreviewText = findViewById(R.id.txt_starting_preview);

        View surface = findViewById(R.id.surface_preview);
        // The canvas holder wraps the surface child and is handed to every streamer built by
        // createPlayer.
        mPreviewCanvasHolder = CanvasHolderFactory.createCanvasHolder(surface);
    }

    protected class PlaybackReady implements ISupportsPlaybackReady.OnPlaybackReadyListener {
        @Override
        public void onPlaybackReady() {
            //Switch view from 'Loading'
            // .. to the surface preview
            PreviewWindow.this.post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the view's thread; the child only changes if the preview is not
                    // already the displayed child.
                    if (PreviewWindow.this.getDisplayedChild() != INDEX_VIEW_PREVIEW) {
                        Log.d(TAG, "playback ready, update child index");
                        setDisplayedChild(INDEX_VIEW_PREVIEW);
                    } else {
                        Log.d(TAG, "playback ready, already showing");
                    }
                }
            });
        }

        @Override
        public void onError() {
            // Forwards to the listener from setOnPlaybackError, or to the do-nothing default.
            mOnPlaybackError.onPlaybackError();
        }
    }

    private class DefaultPlaybackError implements PlaybackErrorListener {
        @Override
        public void onPlaybackError() {
            //Do nothing.
        }
    }

    private void handlePreviewConnectionImage(int index) {
        // The preview child is chosen only while this window is still registered with the camera,
        // i.e. between onResume and onPause; otherwise a preview index is ignored.
        if (index == INDEX_VIEW_PREVIEW && mCamera.isObserver(PreviewWindow.this)) {
            //Show video preview when not already playing
            if (getDisplayedChild() != INDEX_VIEW_PREVIEW) {
                setDisplayedChild(INDEX_VIEW_PREVIEW);
            }
        } else if (index != INDEX_VIEW_PREVIEW && getDisplayedChild() != index) {
            // For the unsupported-settings case the tracker gets the resolution, frame rate and
            // Protune state, e.g. "Incompatible settings: <resolution>/<rate>/On".
            if (index == INDEX_VIEW_PREVIEW_NOT_SUPPORTED && mTracker != null) {
                String videoResolutionText = mCameraFacade.getVideoResolutionText();
                String frameRateText = mCameraFacade.getFrameRateText();
                String protuneText = mCamera.isProtuneOn() ? "On" : "Off";
                StringBuilder builder = new StringBuilder();
                builder.append("Incompatible settings: ")
                    .append(videoResolutionText).append("/")
                    .append(frameRateText).append("/")
                    .append(protuneText);
                mTracker.trackPreview(builder.toString());
            }

            setDisplayedChild(index);
        }
    }

    private void resumeStreamer() {
        // Resumes with this window's guid, then starts the service for the camera's guid,
        // mirroring onPause.
        mStreamer.resume(mGuid);
        startStreamerService(getContext(), mCamera.getGuid());
    }

    private void showStartingPreview() {
        // After 500 ms the starting view is shown unless the live preview already is.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PreviewWindow.this.getDisplayedChild() != INDEX_VIEW_PREVIEW) {
                    Log.d(TAG, "changing display to 'starting preview'");
                    setDisplayedChild(INDEX_VIEW_PREVIEW_STARTING);
                }
            }
        }, 500);
    }

    /**
     * Both start and stop go through startService; the op-code extra tells PreviewService which
     * action to take.
     */
    private void startStreamerService(Context context, String guid) {
        Intent intent = new Intent(context, PreviewService.class);
        intent.putExtra(PreviewService.EXTRA_OP_CODE, PreviewService.OP_PREVIEW_START);
        intent.putExtra(PreviewService.EXTRA_CAMERA_GUID_STRING, guid);
        context.startService(intent);
    }

    private void stopStreamerService(Context context, String guid) {
        Intent intent = new Intent(context, PreviewService.class);
        intent.putExtra(PreviewService.EXTRA_OP_CODE, PreviewService.OP_PREVIEW_STOP);
        intent.putExtra(PreviewService.EXTRA_CAMERA_GUID_STRING, guid);
        context.startService(intent);
    }

    /**
     * Checks run in priority order and the first match wins; e.g. an attached, powered, idle
     * camera in Settings mode gives the settings view even if preview is also unsupported.
     */
    private int getPreviewStatusIndex() {
        int index;
        if (!mCamera.isCameraAttached()) {
            // Which not-attached view is shown depends only on whether getModel returns 1.
            if (mCamera.getModel() == 1) {
                index = INDEX_VIEW_WIFI_NOT_ATTACHED;
            } else {
                index = INDEX_VIEW_CAMERA_OFF;
            }
        } else if (!mCamera.isCameraOn()) {
            // Side effect: each evaluation with the camera off reports "Camera power off" to the
            // tracker.
            if (mTracker != null) {
                mTracker.trackPreview("Camera power off");
            }
            index = INDEX_VIEW_CAMERA_OFF;
        } else if (mCameraFacade.isCameraBusy()) {
            index = INDEX_VIEW_CAMERA_BUSY;
        } else if (mCamera.getMode() == CameraModes.Settings) {
            index = INDEX_VIEW_PREVIEW_NOT_SUPPORTED_SETTINGS;
        } else if (mCamera.getMode() == CameraModes.Playback) {
            index = INDEX_VIEW_PREVIEW_NOT_SUPPORTED_PLAYBACK;
        } else if (isPreviewNotSupported()) {
            index = INDEX_VIEW_PREVIEW_NOT_SUPPORTED;
        } else if (mStreamer == IStreamer.EMPTY) {
            index = INDEX_VIEW_PREVIEW_STARTING;
        } else {
            index = INDEX_VIEW_PREVIEW;
        }
        return index;
    }

    /**
     * Set at the end of the constructor to the number of inflated children; setDisplayedChild
     * compares indices against it.
     */
    private int mInternalChildThreshold;

    /**
     * True if any of four conditions fails: preview available, preview supported, UDP receive or
     * HLS available, and AVC codec supported; e.g. a phone without UDP receive still qualifies
     * when the camera supports HLS.
     */
    public boolean isPreviewNotSupported() {
        return !(mCamera.isPreviewAvailable()
                && mCamera.isPreviewSupported()
                && (StreamingPreferences.isUdpReceiveSupported(getContext()) || mCamera.isHlsSupported())
                && mIsAvcCodecSupported);
    }
}
