/*
 * Shows the progress of a clip or still job, then a completed view with a share button, and keeps
 * that state across recreation through the saved Bundle. Subclasses supply the frame queue, the
 * retained image holder and job cancellation. updateProgressView takes a ProgressFrame from the
 * queue and submits a ProgressBitmapWorker to mProgressExecutor, which decodes it off the calling
 * thread and posts WHAT_SET_BITMAP to mHandler. The handler calls setCurrentImage, which stores
 * the bitmap in the ClipAndShareRetainFrag Observable; that notifies its observers, and update()
 * copies the image into mProgressView. Sharing, back presses, dialog results and the gate service
 * are forwarded to mShareDelegate, which this class reads but does not assign.
 */
package com.torterex.smarty.activity.fragment.clipAndShare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torterex.internal.service.IFrameExtractor;
import com.torterex.internal.service.ImageOutputFormat;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.IBackPressable;
import com.torterex.smarty.activity.fragment.SimpleDialogFragment2;
import com.torterex.smarty.activity.fragment.video.DisconnectOnShareDelegate;
import com.torterex.smarty.activity.fragment.video.IGateServiceConsumer;
import com.torterex.smarty.service.ICameraConnectedGate;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public abstract class ClipAndShareProgressFragmentBase extends Fragment implements IGateServiceConsumer, IBackPressable, SimpleDialogFragment2.SimpleDialogFragmentListener, Observer {
    /**
     * Only one of these two types goes to the share delegate on a share click, chosen by mIsStill.
     */
    protected static final String MIME_TYPE_PHOTO = ImageOutputFormat.JPEG.getMimeType();
    protected static final String MIME_TYPE_VIDEO = "video/mp4";
    public static final String RETAIN_FRAG_TAG = "clip_video_fragment_retain_frag";

    protected static final String ARG_PROGRESS_SOURCE_URI = "arg_progress_source_uri";
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate and
     * onCreateView.
     */
    private static final String KEY_JOB_ID = "key_job_id";
    private static final String KEY_PROGRESS_TEXT_VIEW_TEXT = "key_progress_text_view_text";
    private static final String KEY_IS_COMPLETE = "key_is_complete";
    private static final String KEY_SHARE_URI = "key_share_uri";
    private static final String KEY_FIRST_FRAME_SHOWN = "key_first_frame_shown";
    protected static final int PROGRESS_PERIOD = 1000;
    /**
     * Sentinel for mJobId meaning no job yet; onStop skips cleanupJob while the id still holds it.
     */
    protected static final int NOT_SET = -1;
    /**
     * Message code sent by ProgressBitmapWorker and the only code ProgressBitmapHandler handles
     * itself.
     */
    private static final int WHAT_SET_BITMAP = 101;
    protected static final int DEFAULT_PROGRESS_FRAME_WIDTH = 400;

    protected long mJobId = NOT_SET;
    protected Uri mShareUri = null;
    protected boolean mIsComplete = false;
    protected boolean mIsStill = false;

    protected ProgressBar mClipProgressBar;
    protected View mDoneCheckOverlay;
    protected TextView mProgressTextView;
    protected Button mShareButton;
    protected ShareCallbacks mCallbacks;
    protected DisconnectOnShareDelegate mShareDelegate;
    /**
     * Defaults to the EMPTY extractor, so onStop can call cleanupJob without a null check.
     */
    protected IFrameExtractor mFrameExtractor = IFrameExtractor.EMPTY;
    protected ProgressImageListener mProgressImageListener;
    /**
     * Saved and restored so a recreated fragment does not repeat the show-first-frame-at-any-time
     * shortcut in updateProgressView.
     */
    private boolean mIsFirstProgressFrameShown;
    /**
     * Compared with mPausedOrientation in onStop to tell a rotation apart from leaving the screen.
     */
    private int mInitialOrientation;
    private int mPausedOrientation;

    /**
     * May be null; every submit checks for that, and onStop stops it with shutdownNow.
     */
    protected ExecutorService mProgressExecutor;

    /**
     * Callable that pulls the progress bitmap and posts it to the handler
     */
    private static class ProgressBitmapWorker implements Callable<Void> {

        private final ProgressFrame mProgressFrame;
        /**
         * Weak, so a queued or running worker does not keep the handler, and through it the
         * fragment, reachable.
         */
        private WeakReference<Handler> mHandlerWeakReference;

        public ProgressBitmapWorker(ProgressFrame progressFrame, Handler handler) {
            mProgressFrame = progressFrame;
            mHandlerWeakReference = new WeakReference<Handler>(handler);
        }

        @Override
        public Void call() throws Exception {

            Bitmap frameBitmap = getFrameBitmap(mProgressFrame);
            if (frameBitmap != null) {
                Handler handler = mHandlerWeakReference.get();
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = WHAT_SET_BITMAP;
                    msg.obj = frameBitmap;
                    handler.sendMessage(msg);
                }
            }
            return null;
        }

        /**
         * Pulls the bitmap from the progress frame
         *
         * @return the bitmap or null on failure
         */
        private Bitmap getFrameBitmap(ProgressFrame progressFrame) {
            Bitmap frameBitmap = null;

            try {
                // An IOException is swallowed and turns into a null result, which call() treats as
                // nothing to show.
                frameBitmap = progressFrame.getAsBitmap();
            } catch (IOException e) {
                //frame bitmap will be null
            }
            return frameBitmap;
        }
    }


    public interface ShareCallbacks {
        void onBackPressedNeedsToWait(boolean wait);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time, because mCallbacks is used without null checks afterwards.
        if (!(activity instanceof ShareCallbacks)) {
            throw new IllegalArgumentException(activity.getClass().getSimpleName() + " must implement " + ShareCallbacks.class.getSimpleName());
        }
        mCallbacks = (ShareCallbacks) activity;

        // Optional interface; if the activity lacks it, the no-op implementation assigned at field
        // initialisation stays in place.
        if (activity instanceof IClipAndShareCallbacks) {
            mClipAndShareCallbacks = (IClipAndShareCallbacks) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            mShareUri = savedInstanceState.getParcelable(KEY_SHARE_URI);
            mIsFirstProgressFrameShown = savedInstanceState.getBoolean(KEY_FIRST_FRAME_SHOWN);
            mJobId = savedInstanceState.getLong(KEY_JOB_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent, so the layout's root layout params are not applied against the
        // container.
        final View v = inflater.inflate(R.layout.f_clip_progress, null);
        mClipProgressBar = (ProgressBar) v.findViewById(R.id.clipping_progress_bar);
        mProgressTextView = (TextView) v.findViewById(R.id.progress_text_view);
        mDoneCheckOverlay = v.findViewById(R.id.done_check_overlay);
        mShareButton = (Button) v.findViewById(R.id.share_button);
        mProgressView = (ImageView) v.findViewById(R.id.place_holder_preview); //link to view

        if (savedInstanceState != null) {
            mProgressTextView.setText(savedInstanceState.getString(KEY_PROGRESS_TEXT_VIEW_TEXT, ""));

            // Re-setting the retained bitmap makes the retain object notify again, which repaints
            // the newly inflated view.
            final Bitmap retainedProgressBitmap = getCurrentImage();
            if (retainedProgressBitmap != null) {
                setCurrentImage(retainedProgressBitmap);
            }

            // completeView runs only after the views above are bound, since it changes their
            // visibility and text.
            mIsComplete = savedInstanceState.getBoolean(KEY_IS_COMPLETE, false);
            if (mIsComplete) {
                completeView();
            }
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners hear about the share before the delegate starts it.
                mClipAndShareCallbacks.onClipShareStarted();
                mShareDelegate.onShareClick(mShareUri, mIsStill ? MIME_TYPE_PHOTO : MIME_TYPE_VIDEO);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mInitialOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onPause() {
        mPausedOrientation = getResources().getConfiguration().orientation;
        super.onPause();
    }

    @Override
    public void onStop() {
        // Drops bitmaps already posted but not yet delivered, so none arrives after stop.
        mHandler.removeCallbacksAndMessages(null);
        if (mProgressExecutor != null) {
            mProgressExecutor.shutdownNow();
        }

        // Equal orientations mean the stop is not a rotation, so the job is cancelled and, if one
        // was started, cleaned up; on a rotation the job is left running for the recreated
        // fragment.
        if (mInitialOrientation == mPausedOrientation) {
            cancelJob();
            if (mJobId != ClipAndShareProgressFragmentBase.NOT_SET) {
                mFrameExtractor.cleanupJob(mJobId);
            }
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(KEY_JOB_ID, mJobId);
        outState.putString(KEY_PROGRESS_TEXT_VIEW_TEXT, mProgressTextView.getText().toString());
        outState.putBoolean(KEY_IS_COMPLETE, mIsComplete);
        outState.putParcelable(KEY_SHARE_URI, mShareUri);
        outState.putBoolean(KEY_FIRST_FRAME_SHOWN, mIsFirstProgressFrameShown);

        mShareDelegate.onSaveInstance(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_clip_progress, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Once complete, the done item's title is switched to the done string; completeView calls
        // invalidateOptionsMenu so this runs again.
        if (mIsComplete) {
            MenuItem menuItem = menu.findItem(R.id.menu_item_done);
            if (menuItem != null) {
                menuItem.setTitle(R.string.done);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_done:
                // The done item behaves like the back key, so it ends up in onBackPressed and the
                // share delegate's handling.
                getActivity().onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setGateService(ICameraConnectedGate gateService) {
        mShareDelegate.setGateService(gateService);
    }

    @Override
    public void onBackPressed() {
        mShareDelegate.onBackPressed();
    }

    @Override
    public void onSimpleDialogOkClick(int requestCode, Bundle bundle) {
        mShareDelegate.onSimpleDialogOkClick(requestCode, bundle);
    }

    @Override
    public void onSimpleDialogCancelClick(int requestCode, Bundle bundle) {
        mShareDelegate.onSimpleDialogCancelClick(requestCode, bundle);
    }

    protected void completeView() {
        getActivity().invalidateOptionsMenu();

        mClipProgressBar.setVisibility(View.INVISIBLE);
        mDoneCheckOverlay.setVisibility(View.VISIBLE);
        mShareButton.setVisibility(View.VISIBLE);

        // Only the still case relabels the share button; the clip case keeps the label from the
        // layout.
        if (mIsStill) {
            mProgressTextView.setText(getString(R.string.your_still_has_been_saved));
            getActivity().setTitle(R.string.still_saved);
            mShareButton.setText(getString(R.string.share_still));
        } else {
            mProgressTextView.setText(getString(R.string.your_clip_has_been_created));
            getActivity().setTitle(R.string.clip_created);
        }
    }

    /**
     * Handler which updates the progress view with the pulled bitmap.
     */
    private static class ProgressBitmapHandler extends Handler {

        /**
         * Weak, so a message still in the queue does not keep a destroyed fragment alive; a
         * cleared reference drops the bitmap.
         */
        private WeakReference<ClipAndShareProgressFragmentBase> mFragReference;

        public ProgressBitmapHandler(ClipAndShareProgressFragmentBase frag) {
            mFragReference = new WeakReference<ClipAndShareProgressFragmentBase>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SET_BITMAP:
                    final Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null) {
                        ClipAndShareProgressFragmentBase frag = mFragReference.get();
                        if (frag != null) {
                            frag.setCurrentImage(bitmap);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }


    @Override
    public void update(Observable observable, Object data) {
        // Reads the image from the retain object rather than the data argument, which
        // notifyObservers() passes as null.
        mProgressView.setImageBitmap(getRetainFrag().getCurrentImage());
    }

    /**
     * The first call shows the head frame whatever its time. Later calls remove every frame whose
     * source time is below sourceDurationMs and decode only the last one removed. Example: with
     * frames at 1000, 2000 and 3000 and sourceDurationMs 2500, frames 1000 and 2000 are removed
     * and 2000 is shown, leaving 3000 queued. With 500, nothing is removed or shown, and a frame
     * at exactly 2500 would not be taken.
     */
    protected void updateProgressView(long sourceDurationMs) {

        if (!getProgressFrames().isEmpty()) {

            if (!mIsFirstProgressFrameShown) { // just show first frame
                ProgressFrame frame = getProgressFrames().remove();
                if (mProgressExecutor != null) {
                    mProgressExecutor.submit(new ProgressBitmapWorker(frame, mHandler));
                }
                mIsFirstProgressFrameShown = true;
            } else {

                ProgressFrame toUse = null;

                // peek() is safe here because emptiness is checked first in the same condition.
                while (!getProgressFrames().isEmpty() && sourceDurationMs > getProgressFrames().peek().getSourceTimeMs()) {
                    toUse = getProgressFrames().remove();
                }

                if (null != toUse) {
                    if (mProgressExecutor != null) {
                        mProgressExecutor.submit(new ProgressBitmapWorker(toUse, mHandler));
                    }
                }
            }
        }
    }

    // updates progress view with latest frame only
    protected void updateProgressView() {
        // The whole queue is drained and only its last frame is decoded; an empty queue submits
        // nothing.
        ProgressFrame toUse = null;

        while (!getProgressFrames().isEmpty()) {
            toUse = getProgressFrames().remove();
        }

        if (null != toUse && null != mProgressExecutor) {
            mProgressExecutor.submit(new ProgressBitmapWorker(toUse, mHandler));
        }
    }

    protected void setCurrentImage(Bitmap bitmap) {
        getRetainFrag().setCurrentImage(bitmap);
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs the
     * fragment, which is where setCurrentImage then runs.
     */
    protected Handler mHandler = new ProgressBitmapHandler(this);

    /************************* PROTECTED ABSTRACT ***********************************/
    protected abstract void cancelJob();

    protected abstract Bitmap getCurrentImage();

    /**
     * The time scan in updateProgressView expects these frames in ascending getSourceTimeMs order,
     * since it stops at the first frame not yet reached.
     */
    protected abstract Queue<ProgressFrame> getProgressFrames();

    /************************* THIS IS NEEDED FOR CHANGING BITMAP **************************/
    protected abstract ClipAndShareRetainFrag getRetainFrag();

    /**
     * Holds the current preview bitmap outside the view hierarchy and notifies observers on every
     * change, so a recreated fragment can repaint from it.
     */
    protected static class ClipAndShareRetainFrag extends Observable {
        private Bitmap currentImage;

        public Bitmap getCurrentImage() {
            return currentImage;
        }

        public void setCurrentImage(Bitmap currentImage) {
            this.currentImage = currentImage;
            // setChanged must come first; without it notifyObservers returns without calling any
            // observer.
            setChanged();
            notifyObservers();
        }
    }

    protected ImageView mProgressView;
    protected IClipAndShareCallbacks mClipAndShareCallbacks = new IClipAndShareCallbacks() {
        @Override
        public void onClipSaveSuccessful() {}

        @Override
        public void onClipSaveFailed(final String errorMsg) {}

        @Override
        public void onClipShareStarted() {}

        @Override
        public void onClipShareCanceled() {}
    };
}
