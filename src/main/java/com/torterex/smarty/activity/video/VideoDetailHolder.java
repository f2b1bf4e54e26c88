/*
 * Buffers activity lifecycle events until a video detail exists, then forwards them to it. Three
 * MultiSubjectObservable gates each name the tasks they wait for and register a callback. Start
 * waits for the detail and the activity start. Resume waits for the detail and the activity
 * resume. Restore waits for the detail, a finished resume and a restored bundle. Stop, pause and
 * save call the detail at once and register their task again, so the matching gate waits for the
 * next start, resume or restore.
 */
package com.torterex.smarty.activity.video;

import android.os.Bundle;

import com.torterex.common.Log;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;

public class VideoDetailHolder {
    private static final String TAG = VideoDetailHolder.class.getSimpleName();
    private static final String SUBJECT_VIDEO_DETAIL_AVAILABLE = "video_detail_available";
    private static final String SUBJECT_ACTIVITY_STARTED = "video_detail_activity_started";
    private static final String SUBJECT_ACTIVITY_RESUMED = "video_detail_activity_resumed";
    private static final String SUBJECT_ACTIVITY_RESTORE_STATE = "video_detail_activity_restore_state";
    private Bundle mSavedStateInstance;
    /**
     * Starts as a placeholder, so stop, pause and save can call it before the real detail arrives.
     */
    private IVideoDetail mVideoDetail = VideoDetailConstants.EMPTY_VIDEO_DETAIL;
    private final MultiSubjectObservable mVideoDetailStartSubject = new MultiSubjectObservable(true);
    private final MultiSubjectObservable mVideoDetailResumeSubject;
    private final MultiSubjectObservable mVideoDetailRestoreStateSubject;

    public VideoDetailHolder() {
        mVideoDetailStartSubject.registerTask(SUBJECT_VIDEO_DETAIL_AVAILABLE);
        mVideoDetailStartSubject.registerTask(SUBJECT_ACTIVITY_STARTED);
        mVideoDetailStartSubject.register(new ICompletable() {
            @Override
            public void onComplete() {
                Log.i(TAG, "complete for onStart");
                mVideoDetail.onStart();
            }
        });

        mVideoDetailResumeSubject = new MultiSubjectObservable(true);
        mVideoDetailResumeSubject.registerTask(SUBJECT_VIDEO_DETAIL_AVAILABLE);
        mVideoDetailResumeSubject.registerTask(SUBJECT_ACTIVITY_RESUMED);
        mVideoDetailResumeSubject.register(new ICompletable() {
            @Override
            public void onComplete() {
                Log.i(TAG, "complete for onResume");
                mVideoDetail.onResume();
                // The restore gate reuses the started task name to mean the detail has resumed, so
                // saved state reaches the detail only after its onResume has run.
                mVideoDetailRestoreStateSubject.taskCompleted(SUBJECT_ACTIVITY_STARTED);
            }
        });

        mVideoDetailRestoreStateSubject = new MultiSubjectObservable(true);
        mVideoDetailRestoreStateSubject.registerTask(SUBJECT_VIDEO_DETAIL_AVAILABLE);
        mVideoDetailRestoreStateSubject.registerTask(SUBJECT_ACTIVITY_STARTED);
        mVideoDetailRestoreStateSubject.registerTask(SUBJECT_ACTIVITY_RESTORE_STATE);
        mVideoDetailRestoreStateSubject.register(new ICompletable() {
            @Override
            public void onComplete() {

                mVideoDetail.onRestoreInstanceState(mSavedStateInstance);
            }
        });
    }

    public void release() {
        // Pausing and stopping the detail releases the player; both tasks are registered again as
        // a side effect.
        onPause();
        onStop();
    }

    public IVideoDetail getVideoDetail() {
        return mVideoDetail;
    }

    public void onVideoDetailAvailable(IVideoDetail pVideoDetail) {
        mVideoDetail = pVideoDetail;

        // All three gates share this task, so one arrival can release several waiting callbacks.
        mVideoDetailStartSubject.taskCompleted(SUBJECT_VIDEO_DETAIL_AVAILABLE);
        mVideoDetailResumeSubject.taskCompleted(SUBJECT_VIDEO_DETAIL_AVAILABLE);
        mVideoDetailRestoreStateSubject.taskCompleted(SUBJECT_VIDEO_DETAIL_AVAILABLE);
    }

    public void onSaveInstanceState(Bundle outState) {
        mVideoDetail.onSaveInstanceState(outState);

        // Registers the restore task again, so a later restore waits for the next
        // onRestoreInstanceState.
        mVideoDetailRestoreStateSubject.registerTask(SUBJECT_ACTIVITY_RESTORE_STATE);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mVideoDetailRestoreStateSubject.taskCompleted(SUBJECT_ACTIVITY_RESTORE_STATE);
        mSavedStateInstance = savedInstanceState;
    }

    public void onStart() {
        mVideoDetailStartSubject.taskCompleted(SUBJECT_ACTIVITY_STARTED);
    }

    public void onStop() {
        // Called directly, not through a gate, so the detail is stopped whether or not its start
        // callback has run.
        mVideoDetail.onStop();

        mVideoDetailStartSubject.registerTask(SUBJECT_ACTIVITY_STARTED);
    }

    public void onResume() {
        mVideoDetailResumeSubject.taskCompleted(SUBJECT_ACTIVITY_RESUMED);
    }

    public void onPause() {
        mVideoDetail.onPause();

        mVideoDetailResumeSubject.registerTask(SUBJECT_ACTIVITY_RESUMED);
    }
}
