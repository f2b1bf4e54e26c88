/*
 * Shows one video stored on a connected camera full screen and lets the user clip or share it.
 * onCreate reads the media id and the clip flag from the Intent, then starts a task that fetches
 * the video's Thumbnail. When the Thumbnail arrives, the listener builds a VideoDetail, hands it
 * to mVideoDetailHolder and refreshes the menu. The holder's onStart and onResume are called
 * through two MultiSubjectObservable gates. Each gate is fed by a lifecycle subject and by a
 * camera-connected subject that network updates complete or register again. Menu and touch events
 * go to the holder's VideoDetail, and both clip and share launch ClipVideoRemoteActivity.
 */
package com.torterex.smarty.activity.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.torterex.common.Log;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.applogic.mediaLibrary.IMediaDataSource;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaDataSourceFactory;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.service.ICameraConnectedGate;
import com.torterex.smarty.service.ICameraConnectedGate.CameraConnectionMode;
import com.torterex.smarty.service.ICameraConnectedGate.CameraNetworkState;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.view.CanvasHolderFactory;

import java.util.EnumSet;

public class VideoDetailRemoteActivity extends RemoteActivityBase implements IStartClipService {

    private static final String SUBJECT_ACTIVITY_STARTED = "video_detail_activity_started";
    private static final String SUBJECT_ACTIVITY_RESUMED = "video_detail_activity_resumed";
    private static final String SUBJECT_CAMERA_CONNECTED = "video_detail_camera_connected";

    /**
     * Sentinel for mDurationMs until the VideoDetail reports a duration; onOptionsItemSelected
     * tests > NOT_SET before it sends clip analytics.
     */
    private static final int NOT_SET = -1;

    public static final String EXTRA_VIDEO_MEDIA_ID = "extra_media_id";

    private static String TAG = VideoDetailRemoteActivity.class.getSimpleName();

    private long mMediaId;

    private ICanvasHolder mCanvasHolder;

    private final VideoDetailHolder mVideoDetailHolder = new VideoDetailHolder();

    public static final String EXTRA_START_CLIP = "extra_start_clip";

    public static final String EXTRA_VIDEO_URI_STRING = "extra_video_uri_str";

    public static final String EXTRA_VIDEO_DURATION = "extra_duration";

    private long mDurationMs = NOT_SET;

    /**
     * Set once onObtainedHilightTags has fired. Both analytics events wait for it, and
     * mHasHilightTags holds the reported result.
     */
    private boolean mObtainedHilightTags;

    private boolean mHasHilightTags;

    private MultiSubjectObservable mVideoDetailStarted;
    /**
     * Read from EXTRA_START_CLIP in onCreate and passed to the builder so the VideoDetail can open
     * straight into clip mode.
     */
    private boolean mShouldStartClipMode;
    private MultiSubjectObservable mVideoDetailResumed;

    @Override
    protected boolean shouldIncludeToolbarByViewStub() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_video_detail_remote);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        Intent intent = getIntent();
        // Falls back to -1 when the extra is missing. The id feeds the obtain task, the
        // VideoDetail builder and the share Intent.
        mMediaId = intent.getLongExtra(EXTRA_VIDEO_MEDIA_ID, -1);
        if (intent.hasExtra(EXTRA_START_CLIP)) {
            mShouldStartClipMode = intent.getBooleanExtra(EXTRA_START_CLIP, false);
            // Removed after reading so later reads of this same Intent no longer ask for clip
            // mode.
            intent.removeExtra(EXTRA_START_CLIP);
            Log.d(TAG, "should start clip mode " + mShouldStartClipMode);
        }

        // Built before the obtain task because the listener hands it to the VideoDetail builder.
        mCanvasHolder = CanvasHolderFactory.createCanvasHolder(findViewById(R.id.video_player));

        // Fetches the Thumbnail for mMediaId; mObtainListener turns it into the VideoDetail.
        MediaTask<Thumbnail> obtainTask = CameraMediaTask.newObtainTask(this, mMediaId, mObtainListener);
        obtainTask.execute(Thumbnail.class);
        
        // The holder's onStart is called through this gate. The activity-started subject is
        // registered here, and the camera-connected subject is added in onStart.
        mVideoDetailStarted = new MultiSubjectObservable(true);
        mVideoDetailStarted.registerTask(SUBJECT_ACTIVITY_STARTED);
        mVideoDetailStarted.register(new ICompletable() {
            @Override
            public void onComplete() {
                mVideoDetailHolder.onStart();
            }
        });
        
        // Same pattern for onResume: the activity-resumed subject is registered here, and
        // camera-connected is added in onStart.
        mVideoDetailResumed = new MultiSubjectObservable(true);
        mVideoDetailResumed.registerTask(SUBJECT_ACTIVITY_RESUMED);
        mVideoDetailResumed.register(new ICompletable() {
            @Override
            public void onComplete() {
                mVideoDetailHolder.onResume();
            }
        });
    }

    @Override
    protected void onStart() {
        // Registered before super.onStart so the camera subject is already pending if the base
        // class reports a network state while starting; a Connected update then completes it.
        mVideoDetailStarted.registerTask(SUBJECT_CAMERA_CONNECTED);
        mVideoDetailResumed.registerTask(SUBJECT_CAMERA_CONNECTED);
        super.onStart();
        
        // Completes only the activity half of the start gate; the camera half waits for
        // onNetworkStateUpdate.
        mVideoDetailStarted.taskCompleted(SUBJECT_ACTIVITY_STARTED);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The holder reads back its own state from the Bundle it wrote in onSaveInstanceState.
        mVideoDetailHolder.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        mVideoDetailResumed.taskCompleted(SUBJECT_ACTIVITY_RESUMED);
    }

    @Override
    public void onPause() {
        super.onPause();

        mVideoDetailHolder.onPause();

        // Registers the resumed subject again, so the next onResume must complete it before the
        // holder is resumed once more.
        mVideoDetailResumed.registerTask(SUBJECT_ACTIVITY_RESUMED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mVideoDetailHolder.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mVideoDetailHolder.onStop();

        // Same for the start gate: the next onStart must complete the activity-started subject
        // again.
        mVideoDetailStarted.registerTask(SUBJECT_ACTIVITY_STARTED);
    }

    @Override
    protected boolean isActionBarEnabled() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The VideoDetail adds its items before the activity inflates its own menu resource.
        mVideoDetailHolder.getVideoDetail().onCreateOptionsMenu(menu);
        
        getMenuInflater().inflate(R.menu.menu_video_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // Items are removed only when the base class lets the menu show; the VideoDetail then
        // adjusts what remains.
        if (result) {
            // do not want this to appear ever
            menu.removeItem(R.id.menu_item_info);
            menu.removeItem(R.id.menu_item_delete);
            menu.removeItem(R.id.menu_item_download);
            
            mVideoDetailHolder.getVideoDetail().onPrepareOptionsMenu(menu);            
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The VideoDetail sees every selected item first, whatever the activity does with it
        // afterwards.
        mVideoDetailHolder.getVideoDetail().onOptionsItemSelected(item);
        
        // Clip analytics need both a known duration and a hilight tag result. For example, a
        // duration still at -1 sends nothing, even after tags were obtained.
        if (mDurationMs > NOT_SET) {
            if (mObtainedHilightTags && item.getItemId() == R.id.menu_item_clip) {
                AnalyticsDispatcher.getInstance().dispatch(
                        "clip-selected",
                        Analytics.GTM.ClipFromCamera.getClipSelectedMap(mDurationMs, mHasHilightTags));
            }
        }

        // Either share item is handled here and consumed with true, so the base class never sees
        // it.
        if (item.getItemId() == R.id.menu_item_media_share_modal
                        || item.getItemId() == R.id.menu_item_media_share_provider) {
            if (mObtainedHilightTags) {
                // Unlike the clip event this does not wait for a duration, so mDurationMs can
                // still be -1 here.
                AnalyticsDispatcher.getInstance().dispatch(
                        "share-selected",
                        Analytics.GTM.ShareFromCamera.getShareSelectedMap(mDurationMs, mHasHilightTags));
            }

            directShare();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onGateServiceConnected(ICameraConnectedGate gateService) {
        // In Manual connection mode the base class is not told that the gate service connected.
        if (gateService.getCurrentMode() != CameraConnectionMode.Manual) {
            super.onGateServiceConnected(gateService);
        }
    }

    @Override
    protected void onNetworkStateUpdate(CameraNetworkState newState, Bundle data) {
        super.onNetworkStateUpdate(newState, data);

        // Connected completes the camera subject on both gates. Any other state registers it
        // again, so start and resume handling wait for the camera to come back.
        if (newState == CameraNetworkState.Connected) {
            mVideoDetailResumed.taskCompleted(SUBJECT_CAMERA_CONNECTED);
            mVideoDetailStarted.taskCompleted(SUBJECT_CAMERA_CONNECTED);
        } else {
            mVideoDetailResumed.registerTask(SUBJECT_CAMERA_CONNECTED);
            mVideoDetailStarted.registerTask(SUBJECT_CAMERA_CONNECTED);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mVideoDetailHolder.getVideoDetail().onTouchEvent(event);
        // Returns false, so the event is not reported as consumed after the VideoDetail has seen
        // it.
        return false;
    }

    /**
     * Runs once the obtain task delivers the Thumbnail, and builds the camera-backed VideoDetail
     * from it.
     */
    private final MediaTask.IObtainListener<Thumbnail> mObtainListener = new MediaTask.IObtainListener<Thumbnail>() {
        @Override
        public void onMediaObtained(Thumbnail result) {
            IMediaDataSource dataSource = MediaDataSourceFactory.newCameraMediaDataSource(VideoDetailRemoteActivity.this,
                            mCamera, result);

            VideoDetail.Builder builder = VideoDetailFactory.createVideoDetailBuilder(VideoDetailRemoteActivity.this,
                            VideoDetailType.CAMERA, dataSource, mMediaId, isActionBarEnabled());

            // Taking new hilight tags is always off in this activity. Obtaining existing ones is
            // turned off only when the camera lacks hilight support.
            builder.setSupportsTakingHilightTags(false);

            if (!mCamera.isHilightSupported()) {
                builder.setSupportsObtainingHilightTags(false);
            }

            builder.setSupportsClipAndShare(true);
            builder.setCanvasHolder(mCanvasHolder);

            Log.d(TAG, "should start clip mode " + mShouldStartClipMode);
            builder.shouldStartClipModeAutomatically(mShouldStartClipMode);
            
            // Duration and hilight results are stored for the analytics and share code; visibility
            // changes are ignored.
            builder.setVideoDetailCallbacks(new IVideoDetailCallbacks() {
                @Override
                public void onSetMediaControllerVisibility(int visibility) {
                }

                @Override
                public void onSetDuration(long durationMs) {
                    mDurationMs = durationMs;
                }

                @Override
                public void onObtainedHilightTags(boolean hasHilightTags) {
                    mObtainedHilightTags = true;
                    mHasHilightTags = hasHilightTags;
                }
            });

            // invalidateOptionsMenu rebuilds the menu so the now-existing VideoDetail can add and
            // prepare its items.
            mVideoDetailHolder.onVideoDetailAvailable(builder.build());
            invalidateOptionsMenu();
        }
    };

    @Override
    public void onStartClipService(long clipStartMillis, long clipLengthMillis) {
        // Start and length are forwarded unchanged in milliseconds, with the clip source as the
        // stream and the frame source for progress.
        IMediaDataSource dataSource = mVideoDetailHolder.getVideoDetail().getMediaDataSource();

        Intent intent = new Intent(this, ClipVideoRemoteActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, dataSource.getClipSource());
        intent.putExtra("camera_guid", mCamera.getGuid());
        intent.putExtra(ClipVideoRemoteActivity.EXTRA_CLIP_START_POSITION, clipStartMillis);
        intent.putExtra(ClipVideoRemoteActivity.EXTRA_CLIP_LENGTH, clipLengthMillis);
        intent.putExtra(ClipVideoRemoteActivity.EXTRA_PROGRESS_SOURCE_URI, dataSource.getFrameSource());
        
        startActivity(intent);
    }

    private void directShare() {
        // Shares the whole video through ClipVideoRemoteActivity in relay mode. It passes the
        // media id, the remote URI base, the clip and frame sources, and mDurationMs, which is
        // still -1 if no duration was reported yet.
        IMediaDataSource dataSource = mVideoDetailHolder.getVideoDetail().getMediaDataSource();
        
        Intent intent = new Intent(this, ClipVideoRemoteActivity.class);
        intent.putExtra("camera_guid", mCamera.getGuid());
        intent.putExtra(ClipVideoRemoteActivity.EXTRA_RELAY_SHARE, true);
        intent.putExtra(ClipVideoRemoteActivity.EXTRA_THUMBNAIL_ID, mMediaId);
        intent.putExtra(ClipVideoRemoteActivity.EXTRA_REMOTE_URI_BASE, mCameraFacade.getRemoteUriBase());
        intent.putExtra(ClipVideoRemoteActivity.EXTRA_REMOTE_THUMBNAIL_URI, dataSource.getClipSource());
        intent.putExtra(ClipVideoRemoteActivity.EXTRA_PROGRESS_SOURCE_URI, dataSource.getFrameSource());
        intent.putExtra(ClipVideoRemoteActivity.EXTRA_PROGRESS_SOURCE_LENGTH, mDurationMs);
        intent.putExtra(ClipVideoRemoteActivity.EXTRA_IS_STILL, false);

        startActivity(intent);
    }
    @Override
    public void onDataChanged(EnumSet<CameraFields> changedData) {
        // Skips updates whose only change is BatteryLevels; otherwise a General or GeneralExtended
        // change with the shutter on closes the screen. Example: {BatteryLevels} is skipped, while
        // {BatteryLevels, General} with the shutter on calls finish(). super runs in every case.
        if (!(changedData.contains(CameraFields.BatteryLevels) && changedData.size() == 1)) {
            if (changedData.contains(CameraFields.General) || changedData.contains(CameraFields.GeneralExtended)) {
                if (mCamera.isShutterOn()) {
                    finish();
                }
            }
        }
        super.onDataChanged(changedData);
    }

}
