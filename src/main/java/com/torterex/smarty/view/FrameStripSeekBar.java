/*
 * A FrameLayout that turns a seek bar into a video scrubber. It combines a fixed strip of overview
 * thumbnails, a horizontally scrolling RecyclerView of zoomed frames, a clip selection overlay and
 * play/pause buttons. Holding the thumb still on a long enough video, or starting clipping, zooms
 * the bar into a fixed-length time segment. While zoomed, progress is read relative to the seek
 * bar's time start offset, and the zoomed strip auto-scrolls when the thumb or clip edges approach
 * the sides. Frames are requested through OnSeekBarFrameEventListener, whose job ids are stored
 * for cancellation, and arrive back through updateImage and updateZoomImage. Position, clip and
 * zoom changes go out through SeekBarEventListener, and instance state restore re-applies scroll,
 * progress and clip positions in one-shot layout listeners.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.video.IVideoPlayer;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as the media bar facade, receives player positions, listens to its own seek bar and listens
 * to the clip overlay's edge movements.
 */
public class FrameStripSeekBar extends FrameLayout
        implements IMediaBar, IVideoPlayer.PositionListener, SeekBar.OnSeekBarChangeListener, ClipViewLayout.OnClipViewPositionChangedListener {

    public static final String TAG = FrameStripSeekBar.class.getSimpleName();

    /**
     * Videos shorter than this leave isZoomAvailable false, so neither the long-press zoom nor the
     * zoom done by startClipping and finishClipping happens.
     */
    public static final long VIDEO_MIN_LENGTH_FOR_ZOOM = 120000L; //2 minutes

    /**
     * Duration of each zoomed item's translate animation when zooming in and out.
     */
    public static final int ZOOM_ANIMATION_TIME = 500; //in ms
    /**
     * Delay before the first auto-scroll step in startZoomScrollTask.
     */
    public static final int SCROLL_LOGIC_START_DELAY = 500; //in ms
    /**
     * Delay between later auto-scroll steps while a touch is still held.
     */
    public static final int SCROLL_LOGIC_UPDATE_DELAY_MS = 30; //in ms
    /**
     * Fraction of the overshoot distance scrolled per step: a thumb 40 px past its bound scrolls
     * the strip 20 px.
     */
    public static final float ACCELERATION = 0.5f;

    /**
     * Checked together with isZoomAvailable before the long-press watcher thread is started.
     */
    private static boolean IS_ZOOM_FEATURE_ACTIVE = true;

    /**
     * Starts as the no-op listener so every call site can invoke it without a null check;
     * setSeekBarEventListener maps null back to it.
     */
    private SeekBarEventListener mSeekBarEventListener = EMPTY_THUMB_LISTENER;
    private static final SeekBarEventListener EMPTY_THUMB_LISTENER = new SeekBarEventListener() {
        @Override
        public void onStartTrackingTouch() { }
        @Override
        public void onStopTrackingTouch() { }
        @Override
        public void onProgressChanged(long progress) { }
        @Override
        public void onPositionChanged(float x, long progress, boolean isClipViewActive, boolean isStillClipping) { }
        @Override
        public void onClipSizeChanged() { }
        @Override
        public void onZoomStarted(long seekbarProgress, long segmentLengthMillis) { }
        @Override
        public void onZoomFinished(long seekbarProgress) { }
        @Override
        public void onSeekBarLengthChanged(long offsetMs, long offsetMaxMs) { }
        @Override
        public void onStopVideo() { }
        @Override
        public void onPlayVideo() { }
    };

    /**
     * The watcher thread in onStartTrackingTouch compares the time since the last touch start or
     * progress change against this timeout.
     */
    public static final long LONG_PRESS_TIME = ViewConfiguration.getLongPressTimeout();

    private CustomSeekBar mSeekBar;
    private ClipViewLayout mClipView;
    private ImageSwitcher mPlayImageSwitcher;
    private View mButtonPause;
    private View mButtonPlay;

    private LinearLayoutManager mRecyclerLayoutManager;

    private LinearLayout mOriginalFrameStrip;
    private ZoomedInFrameStripAdapter mAdapter;
    private RecyclerView mZoomedInFrameRecyclerView;

    private HiLightTagBarView mHiLightTagBarView;

    /**
     * Job id returned for the overview frame request, cancelled in teardown.
     */
    private long mOverviewFramesJobId;
    /**
     * Length in ms of the zoomed time window, read from resources; it becomes the seek bar max
     * while zoomed.
     */
    private int mZoomSegmentMillis;
    /**
     * Volatile because the long-press watcher thread reads it while the UI thread writes it.
     */
    private volatile boolean mIsTrackingTouch;
    private boolean mIsZoomActive;
    private float mPaddingLeft;
    private float mPaddingRight;
    private float mSeekBarZoomScrollOffset;
    /**
     * Full video length in ms; zoom windows and the zoom frame list are clamped to it.
     */
    private long mDurationMs;
    /**
     * Clip length in ms, or ClipViewLayout.STILL_CLIP while a still frame is being picked.
     */
    private int mClipTimeMs;
    /**
     * Absolute video time in ms of the playhead or clip start, derived from either the thumb or
     * the clip view's left edge.
     */
    private int mPositionMs;
    private boolean isClippingActive;
    private boolean isStillClipping;
    private boolean isZoomAvailable;

    private OnSeekBarFrameEventListener mOnSeekBarFrameEventListener;
    /**
     * Screen x where the zoom began; the zoom animations grow from and shrink back to this pivot.
     */
    private float initXZoomPos;
    /**
     * Absolute progress in ms captured at zoom start and saved across instance state.
     */
    private long seekBarZoomProgress;
    /**
     * Last left and right edges reported by the clip view; they serve as the auto-scroll bounds
     * while clip-edge scrolling is active.
     */
    float mClipLeft, mClipRight;
    boolean isClipViewTouch;
    /**
     * Time of the last touch start or unzoomed drag progress; atomic because the UI thread writes
     * it and the watcher thread reads it.
     */
    private AtomicLong mStartTime = new AtomicLong(0);

    /**
     * Registered in startClipping and removed in finishClipping, so it runs on every layout of the
     * clip view during clipping. It first recomputes the playhead from the clip start, and it
     * reports a clip size change only when the clip view says the user resized it.
     */
    private View.OnLayoutChangeListener clipLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            checkSeekBarThumbBounds();
            if (mClipView.isManualChangeOccurred()) {
                mSeekBarEventListener.onClipSizeChanged();
            }
        }
    };

    public FrameStripSeekBar(Context context) {
        super(context);
        initView(context);
    }

    public FrameStripSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FrameStripSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the layout, reads paddings and the zoom segment length from resources, and wires
     * child views and buttons. All three constructors call it, so every field referencing a child
     * is set before any other method runs.
     */
    private void initView(Context context){

        inflate(context, R.layout.frame_strip_seek_bar, this);

        mPaddingLeft = context.getResources().getDimension(R.dimen.seekbar_padding_left);
        mPaddingRight = context.getResources().getDimension(R.dimen.seekbar_padding_right);
        mSeekBarZoomScrollOffset = context.getResources().getDimension(R.dimen.seekbar_scrubber_start_offset);
        mZoomSegmentMillis = context.getResources().getInteger(R.integer.zoom_segment_millis);
        mSeekBar = (CustomSeekBar) findViewById(R.id.player_seekbar);
        mOriginalFrameStrip = (LinearLayout) findViewById(R.id.original_strip);
        mHiLightTagBarView = (HiLightTagBarView) findViewById(R.id.hilight_tag_bar);

        mZoomedInFrameRecyclerView = (RecyclerView) findViewById(R.id.zoomed_strip_view);
        mZoomedInFrameRecyclerView.setHasFixedSize(false);
        createNewRecyclerLayoutManager();

        mAdapter = new ZoomedInFrameStripAdapter();
        mZoomedInFrameRecyclerView.setAdapter(mAdapter);

        final View frame1 = mOriginalFrameStrip.findViewById(R.id.frame1);
        // Zoomed items copy the size of the first overview frame, so both strips show frames at
        // the same size; notifyDataSetChanged re-binds existing holders so they pick up the new
        // size.
        frame1.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mAdapter.setItemDimens(frame1.getWidth(), frame1.getHeight());
                mAdapter.notifyDataSetChanged();
                mHiLightTagBarView.setPlayheadWidth((int)getSeekBarThumbWidth());
            }
        });

        mClipView = (ClipViewLayout) findViewById(R.id.clip_view_layout);
        mClipView.setSeekBarPadding(mPaddingLeft, mPaddingRight);
        mClipView.setOnViewPositionChangedListener(this);
        mButtonPause = findViewById(R.id.btn_pause);
        mButtonPlay = findViewById(R.id.btn_play);
        mPlayImageSwitcher = (ImageSwitcher) findViewById(R.id.wrapper_playpause);

        mButtonPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSeekBarEventListener.onStopVideo();
            }
        });
        mButtonPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSeekBarEventListener.onPlayVideo();
            }
        });
    }

    /**
     * Installs a fresh horizontal layout manager. Zoom-out calls it so the next zoom does not
     * inherit the previous scroll position.
     */
    private void createNewRecyclerLayoutManager() {
        mRecyclerLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mZoomedInFrameRecyclerView.setLayoutManager(mRecyclerLayoutManager);
    }

    /**
     * Wraps the superclass state in a Bundle together with zoom, clip, bounds and frame-list
     * state. Clip start and length are stored only while clipping, so a restore without clipping
     * reads them as 0.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Log.d(TAG, "onSaveInstanceState");
        Bundle bundle = new Bundle();
        bundle.putParcelable("FrameStripSeekBar", super.onSaveInstanceState());
        bundle.putBoolean("IS_ZOOM_ACTIVE", mIsZoomActive);
        bundle.putBoolean("IS_CLIPPING_ACTIVE", isClippingActive);
        bundle.putBoolean("IS_STILL_ACTIVE", isStillClipping);

        // In FrameInfo, mUri and wasFrameRequested are transient, so a serialized copy comes back
        // with no images and no request marks, and binding requests the frames again.
        bundle.putSerializable("ZOOM_FRAME_INFO_LIST", mAdapter.mFrameInfoList);
        bundle.putLong("VIDEO_DURATION_TIME_MS", mDurationMs);
        bundle.putInt("SEEK_BAR_VIDEO_START_OFFSET", mSeekBar.getTimeValueStartOffset());
        bundle.putInt("SEEK_BAR_MAX", mSeekBar.getMax());
        bundle.putFloat("FRAME_STRIP_ZOOM_PIVOT_POSITION", initXZoomPos);
        bundle.putLong("SEEK_BAR_ZOOM_PROGRESS", seekBarZoomProgress);

        Log.d(TAG, "video duration ms: " + mDurationMs + " start offset: " + mSeekBar.getTimeValueStartOffset() + " seekbar max: " + mSeekBar.getMax());


        // Records the first visible zoomed item and its pixel offset, so the restore can scroll
        // back to the same spot.
        if(mIsZoomActive){
            int firstVisibleItemPosition = mRecyclerLayoutManager.findFirstVisibleItemPosition();
            View view = mRecyclerLayoutManager.findViewByPosition(firstVisibleItemPosition);
            int leftOffset = view.getLeft();
            bundle.putInt("RecyclerViewFirstPositionVisible", firstVisibleItemPosition);
            bundle.putInt("RecyclerViewFirstPositionVisibleOffset", leftOffset);
        }

        if(isClippingActive){
            bundle.putInt("CLIP_START_MILLIS", mPositionMs);
            bundle.putInt("CLIP_LENGTH_MILLIS", mClipTimeMs);
        }

        Log.d(TAG, "setClipLength clipMillis: " + mClipTimeMs + " startClipTime: " + mPositionMs + " endClipTime: " + (mPositionMs + mClipTimeMs));

        return bundle;
    }

    /**
     * Restores the saved flags, then may move the seek bar start offset so the clip still fits in
     * the zoom window. Every pixel-dependent step (strip scroll, progress, clip overlay) waits in
     * a one-shot layout listener, because the position conversions need measured widths.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Log.d(TAG, "onRestoreInstanceState");
        if(state instanceof Bundle){
            Bundle bundle = (Bundle)state;

            mIsZoomActive = bundle.getBoolean("IS_ZOOM_ACTIVE", false);
            isClippingActive = bundle.getBoolean("IS_CLIPPING_ACTIVE", false);
            isStillClipping = bundle.getBoolean("IS_STILL_ACTIVE", false);

            mDurationMs = bundle.getLong("VIDEO_DURATION_TIME_MS");
            initXZoomPos = bundle.getFloat("FRAME_STRIP_ZOOM_PIVOT_POSITION");
            seekBarZoomProgress = bundle.getLong("SEEK_BAR_ZOOM_PROGRESS");
            mClipTimeMs = bundle.getInt("CLIP_LENGTH_MILLIS");
            mPositionMs = bundle.getInt("CLIP_START_MILLIS");

            int seekbarStartOffset = bundle.getInt("SEEK_BAR_VIDEO_START_OFFSET");
            // The end of a normal clip must lie inside the window. With a 30000 ms segment and
            // offset 10000, a clip from 35000 lasting 10000 ends at 45000 > 40000, so the offset
            // moves by 5000 to 15000.
            if(isClippingActive && !isStillClipping && mZoomSegmentMillis + seekbarStartOffset < mPositionMs + mClipTimeMs ) {
                int offset = (mPositionMs + mClipTimeMs) - (mZoomSegmentMillis + seekbarStartOffset);
                seekbarStartOffset = seekbarStartOffset + offset;
            }
            // A still clip is a single point, so only its start has to fit in the window.
            if(isClippingActive && isStillClipping && mZoomSegmentMillis + seekbarStartOffset < mPositionMs) {
                int offset = mPositionMs - (mZoomSegmentMillis + seekbarStartOffset);
                seekbarStartOffset = seekbarStartOffset + offset;
            }
            //in zoom mode the zoom segment must never end past the video duration
            if(mIsZoomActive && mZoomSegmentMillis + seekbarStartOffset > mDurationMs){
                seekbarStartOffset = (int)(mDurationMs - mZoomSegmentMillis);
            }
            // The amount the restore moved the window start; it is turned into pixels below so the
            // strip scroll moves by the same amount.
            final int seekBarStartAdjustOffset = seekbarStartOffset - bundle.getInt("SEEK_BAR_VIDEO_START_OFFSET");

            // While zoomed the bar spans a single segment; otherwise the saved max is reused.
            setSeekBarBounds(seekbarStartOffset, mIsZoomActive ? mZoomSegmentMillis : bundle.getInt("SEEK_BAR_MAX"));

            Log.d(TAG, "seekbar start offset: " + seekbarStartOffset + " seekbar max: " + (mIsZoomActive ? mZoomSegmentMillis : bundle.getInt("SEEK_BAR_MAX")) + " zoom segment ms: " + mZoomSegmentMillis);

            if(mIsZoomActive){
                Log.d(TAG, "zoom was active, restoring recycler information");
                ArrayList<FrameInfo> zoom_frame_info_list = (ArrayList<FrameInfo>) bundle.getSerializable("ZOOM_FRAME_INFO_LIST");
                Log.d(TAG, "list size: " + zoom_frame_info_list.size());
                mAdapter.setFrameInfoList(zoom_frame_info_list);

                final int firstPositionVisible = bundle.getInt("RecyclerViewFirstPositionVisible");
                final int scrollLeftOffset = bundle.getInt("RecyclerViewFirstPositionVisibleOffset");
                Log.d(TAG, "scroll to position: " + firstPositionVisible + " with offset: " + scrollLeftOffset );

                // Runs once after the recycler is laid out, because calculateXPositionFromProgress
                // depends on the seek bar width.
                mZoomedInFrameRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        mZoomedInFrameRecyclerView.removeOnLayoutChangeListener(this);

                        // Converts the ms shift to pixels on its magnitude and then restores the
                        // sign, so a shift of -5000 ms scrolls left by the pixel width of 5000 ms.
                        int adjustXPosition = (seekBarStartAdjustOffset != 0) ? calculateXPositionFromProgress(Math.abs(seekBarStartAdjustOffset)) : 0;
                        adjustXPosition = seekBarStartAdjustOffset < 0 ? adjustXPosition * -1 : adjustXPosition;

                        mRecyclerLayoutManager.scrollToPositionWithOffset(firstPositionVisible, scrollLeftOffset + adjustXPosition);
                    }
                });

                mZoomedInFrameRecyclerView.setVisibility(View.VISIBLE);
                mHiLightTagBarView.setVisibility(View.VISIBLE);

                // Progress is relative to the new window start, so the thumb stays at the same
                // absolute time.
                mSeekBar.setProgress((int)(seekBarZoomProgress - seekbarStartOffset));

                // The restore path does not run onZoomIn, so the lazy frame request listener is
                // attached here instead.
                mAdapter.setOnRequestZoomFramesListener(new OnRequestZoomFramesListener() {
                    @Override
                    public void onNewFramesNeeded(long startPositionMillis, long endPositionMillis, int startPositionInAdapter, int framesRequested) {
                        requestZoomFrames(startPositionMillis, endPositionMillis, startPositionInAdapter, framesRequested);
                    }
                });
            }

            // Sets progress again after the seek bar is laid out; the unzoomed branch uses the
            // restored clip start.
            mSeekBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mSeekBar.setProgress( mIsZoomActive ? (int)(seekBarZoomProgress - mSeekBar.getTimeValueStartOffset()) : mPositionMs);
                    mSeekBar.removeOnLayoutChangeListener(this);
                }
            });

            // Final copy so the layout listener below can use the adjusted offset.
            final int videoStartOffset = seekbarStartOffset;
            if(isClippingActive){
                // Still clipping hides the overlay and activates the seek bar, matching what
                // setClipLength does for STILL_CLIP.
                if(isStillClipping){
                    mClipView.setVisibility(View.GONE);
                    mSeekBar.setActivated(true);
                }else {
                    mClipView.setVisibility(View.VISIBLE);
                    mClipView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            mClipView.removeOnLayoutChangeListener(this);
                            int startClipXPosition = calculateXPositionFromProgress(mPositionMs - videoStartOffset);
                            // The end x adds both paddings and the thumb width, the same way
                            // setClipViewLength computes its end.
                            int endClipXPosition = (int) (calculateXPositionFromProgress(mClipTimeMs) + mPaddingLeft + mPaddingRight + getSeekBarThumbWidth());
                            mClipView.setClipViewStartPosition(startClipXPosition);
                            mClipView.setClipViewLengthPosition(endClipXPosition);
                        }
                    });
                }
                mButtonPlay.setActivated(true);
                mButtonPause.setActivated(true);
            }

            // Unwraps the state the superclass saved, so super receives its own Parcelable rather
            // than the Bundle.
            state = bundle.getParcelable("FrameStripSeekBar");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Derives the playhead from the clip view's left edge, adding the window offset when zoomed so
     * the value is absolute. It reports the new progress and, during clipping, the overlay
     * midpoint with the clip length. Every call ends by asking the listener to stop the video.
     */
    private void checkSeekBarThumbBounds() {
        mPositionMs = calculateProgressFromXPosition(getClipViewStartPosition());
        if(mIsZoomActive){
            mPositionMs = mPositionMs + mSeekBar.getTimeValueStartOffset();
        }
        Log.d(TAG, "new playhead and clip view start: " + getClipStartMillis() + " end clip: " + getClipEndMillis());
        mSeekBarEventListener.onProgressChanged(mPositionMs);

        if (isClippingActive) {
            // Midpoint x: start plus half of (end minus start minus left padding).
            mSeekBarEventListener.onPositionChanged(getClipViewStartPosition() + ((getClipViewEndPosition() - getClipViewStartPosition() - mPaddingLeft) / 2f), getClipEndMillis() - getClipStartMillis(), true, isStillClipping);
        }
        mSeekBarEventListener.onStopVideo();
    }

    /**
     * Scales x by ms per pixel, which is max over the usable track (width minus both paddings and
     * thumb). With max 30000, width 1100, paddings 40 and 40 and a thumb of 20, the track is 1000
     * px at 30 ms/px, so x=200 gives 6000.
     */
    private int calculateProgressFromXPosition(int positionX){
        return (int)(positionX * (mSeekBar.getMax() / (double)(mSeekBar.getWidth() - mPaddingLeft - mPaddingRight - getSeekBarThumbWidth())));
    }

    /**
     * Inverse of calculateProgressFromXPosition plus one pixel: 6000 ms at 30 ms/px gives 200 + 1
     * = 201.
     */
    private int calculateXPositionFromProgress(long progress){
        return (int)(progress / (mSeekBar.getMax() / (double)(mSeekBar.getWidth() - mPaddingLeft - mPaddingRight - getSeekBarThumbWidth()))) + 1;
    }

    private int getClipViewStartPosition(){
        return (int) mClipView.getClipViewStartPosition();
    }

    /**
     * Subtracts the right padding and thumb width so the result can be compared with thumb-left
     * positions.
     */
    private int getClipViewEndPosition(){
        return (int) (mClipView.getClipViewEndPosition() - mPaddingRight - getSeekBarThumbWidth());
    }

    /**
     * Width from the thumb drawable's bounds; it is 0 until the drawable has been given bounds.
     */
    private float getSeekBarThumbWidth(){
        return mSeekBar.getThumb().getBounds().right - mSeekBar.getThumb().getBounds().left;
    }

    private float getSeekBarThumbCenterPosition(){
        return mSeekBar.getThumb().getBounds().left + (getSeekBarThumbWidth() / 2f);
    }

    /**
     * Thumb left plus left padding; onProgressChanged compares it with getClipViewEndPosition to
     * detect the clip end.
     */
    private float getSeekBarThumbPosition(){
        return mSeekBar.getThumb().getBounds().left + mPaddingLeft;
    }

    /**
     * Keeps the segment max while zoomed, so a re-init does not undo the zoom. Seek bar callbacks
     * reach this view only after the first init registers it as the listener.
     */
    @Override
    public void init(long durationMs) {
        if(!mIsZoomActive){
            mSeekBar.setMax((int) durationMs);
        }
        mDurationMs = durationMs;
        mClipView.setSeekBarThumbWidth(getSeekBarThumbWidth());
        mSeekBar.setOnSeekBarChangeListener(FrameStripSeekBar.this);

        // Zoom is only available for videos of at least the minimum length
        isZoomAvailable = (durationMs >= VIDEO_MIN_LENGTH_FOR_ZOOM);
    }

    /**
     * Requests one overview frame per child of the overview strip and keeps the job id for
     * teardown; the frame listener must already be set.
     */
    @Override
    public void prepare() {
        mOverviewFramesJobId = mOnSeekBarFrameEventListener.onPrepareOverviewFrames(getImageCount());
    }

    /**
     * Cancels the job of every zoomed item and the overview job.
     */
    @Override
    public void teardown() {
        Log.d(TAG, "teardown");
        removeZoomFrameStripCache();
        removeOverviewFrameStripCache();
    }

    /**
     * While zoomed, re-binds all zoomed items so frames still missing are requested again.
     */
    @Override
    public void start() {
        Log.d(TAG, "start");
        if (mIsZoomActive) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
    }

    @Override
    public View getView(){
        return this;
    }

    /**
     * Buckets tags into overview frames by time. With max 60000 and 10 frames each frame covers
     * 6000 ms, so a tag at 59000 goes to frame 9 and a tag at 61000, giving 10, is clamped to 9. A
     * frame with one tag shows its overlay as laid out, and two or more switch the overlay
     * drawable.
     */
    @Override
    public void setHilightTags(List<? extends HilightTag> hilightTags) {
        // determine which frame each tag is closest to
        int numFrames = getImageCount() > 0 ? getImageCount() : 1;
        int timePerFrame = mSeekBar.getMax() / numFrames;
        int[] frames = new int[numFrames];
        for(HilightTag tag : hilightTags) {
            int frame = tag.getTime() / timePerFrame;
            frame = (frame > numFrames - 1) ? (numFrames - 1) : frame;
            frames[frame]++;
        }
        // for each tag, set the corresponding frame to 'hilight'
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] > 0) {
                ImageView hilightSquare = ((ImageView)(getFrameAt(i).findViewById(R.id.hilight_tag_overlay)));
                hilightSquare.setVisibility(View.VISIBLE);
                if(frames[i] > 1) {
                    hilightSquare.setImageResource(R.drawable.frame_strip_hilights);
                }
            }
        }
        this.mHiLightTagBarView.setHiLightTags(hilightTags);
    }

    /**
     * Hides every overview overlay but leaves the tag bar's tags and any swapped drawable as they
     * are.
     */
    @Override
    public void removeHilightTags() {
        for (int i = 0; i < getImageCount(); i++) {
            getFrameAt(i).findViewById(R.id.hilight_tag_overlay).setVisibility(View.GONE);
        }
    }

    /**
     * The number of overview frames is the child count of the inflated strip.
     */
    public int getImageCount() {
        return mOriginalFrameStrip.getChildCount();
    }

    /**
     * The zoomed view shows as many frames at once as the overview strip.
     */
    public int getZoomImageCount() {
        return getImageCount();
    }

    @Override
    public void updateImage(int index, Uri uri){
        Log.d(TAG, "frame updated at index: " + index);
        View frame = getFrameAt(index);
        if(frame != null){
            ImageView image = (ImageView) frame.findViewById(R.id.img_frame);
            Picasso.with(SmartyApp.getInstance())
                    .load(uri)
                    .placeholder(R.drawable.frame_empty)
                    .into(image);
        }
    }

    /**
     * Stores the uri on the matching FrameInfo and re-binds only that item.
     */
    @Override
    public void updateZoomImage(int index, Uri uri){
        Log.d(TAG, "Update image at position: " + index + " uri " + uri);

        // ignore updates for positions the adapter no longer holds
        if (index >= mAdapter.getItemCount()) {
            Log.i(TAG, "updateZoomImage: ignoring spurious update, index/count," + index + "," + mAdapter.getItemCount());
            return;
        }
        FrameInfo frameInfo = mAdapter.getItemAt(index);
        frameInfo.setUri(uri);
        mAdapter.notifyItemChanged(index);
    }

    /**
     * Records the absolute progress and pivot, tells the listener about the zoom, and builds the
     * zoom frame list over the whole video. The animation is deferred until the last visible item
     * is bound, since zoomInAnimate needs those item views. Only the first visible items are
     * requested at once; the rest are requested lazily on bind.
     */
    public void onZoomIn(float initZoomPosX){
        Log.d(TAG, "onZoomIn progress: " + mSeekBar.getProgress() + " min time value: " + mSeekBar.getTimeValueStartOffset());
        seekBarZoomProgress = mSeekBar.getProgress();
        initXZoomPos = initZoomPosX;
        mSeekBarEventListener.onZoomStarted(seekBarZoomProgress, mZoomSegmentMillis);

        mSeekBar.setProgress((int) (seekBarZoomProgress - mSeekBar.getTimeValueStartOffset()));
        Log.d(TAG, "seekBarZoomProgress in zoom state: " + seekBarZoomProgress + " reg progress: " + mSeekBar.getProgress());

        // Centers the window on the thumb, then clamps it. With a 30000 ms segment, progress 5000
        // gives 0..30000; with a duration of 100000, progress 95000 gives 70000..100000.
        long startZoomPos =  seekBarZoomProgress - mZoomSegmentMillis/2;
        long endZoomPos =  seekBarZoomProgress + mZoomSegmentMillis/2;
        if(startZoomPos < 0){ //video is near the start, we start at 0
            startZoomPos = 0;
            endZoomPos = mZoomSegmentMillis;
        }
        if(endZoomPos > mDurationMs){ //video is near the end, we end at duration
            startZoomPos = mDurationMs - mZoomSegmentMillis;
            endZoomPos = mDurationMs;
        }

        int startPositionInAdapter = createZoomFrameInfoList(startZoomPos, getZoomImageCount());
        // The adapter clamps this target to its last index, so near the end of the video the
        // animation still starts.
        int recyclerLastPositionVisible = startPositionInAdapter + getZoomImageCount();

        mRecyclerLayoutManager.scrollToPositionWithOffset(startPositionInAdapter, 0);
        mAdapter.setOnLastFrameBindListener(new ZoomedInFrameStripAdapter.OnLastFrameBind() {
            @Override
            public void onLastFrameBound() {
                Log.d(TAG, "last frame bound");
                zoomInAnimate(initXZoomPos);
                mAdapter.setOnLastFrameBindListener(null, 0);
            }
        }, recyclerLastPositionVisible);

        Log.d(TAG, "frames from pos: " + startZoomPos + " to pos: " + endZoomPos + " start position in adapter: " + startPositionInAdapter);
        mHiLightTagBarView.setVisibility(View.VISIBLE);

        // Requesting before attaching the listener marks these items as requested, so binding them
        // does not request them a second time.
        requestZoomFrames(startZoomPos, endZoomPos, startPositionInAdapter, getZoomImageCount());
        mAdapter.setOnRequestZoomFramesListener(new OnRequestZoomFramesListener() {
            @Override
            public void onNewFramesNeeded(long startPositionMillis, long endPositionMillis, int startPositionInAdapter, int framesRequested) {
                requestZoomFrames(startPositionMillis, endPositionMillis, startPositionInAdapter, framesRequested);
            }
        });
        mIsZoomActive = true;
    }

    /**
     * Does nothing without a frame listener. Otherwise one job covers the whole range, and each
     * covered position is marked and tagged with the job id for later cancellation; a start of 10
     * with 8 frames marks positions 10 to 17, and every position must exist in the adapter.
     */
    private void requestZoomFrames(long startPositionMillis, long endPositionMillis, int startPositionInAdapter, int framesRequested) {
        if(mOnSeekBarFrameEventListener != null){
            Log.d(TAG, "Requesting " + framesRequested + " frames, from position in adapter: " + startPositionInAdapter + " from start pos millis: " + startPositionMillis + " end pos millis: " + endPositionMillis);
            long jobId = mOnSeekBarFrameEventListener.onPrepareZoomFramesEvent(startPositionMillis, endPositionMillis, startPositionInAdapter, framesRequested);

            //mark the requested adapter positions as requested and
            //associate them with the cancellable job id
            for(int position = startPositionInAdapter; position < startPositionInAdapter + framesRequested; position++){
                FrameInfo frameInfo = mAdapter.getItemAt(position);
                frameInfo.setWasFrameRequested(true);
                Log.d(TAG, "image at position: " + position + "requested");
                frameInfo.setJobId(jobId);
            }
        }
    }

    /**
     * Pairs the n-th visible zoomed item with the n-th overview frame, so each zoomed frame
     * appears to grow out of the pivot toward the matching thumbnail slot.
     */
    private void zoomInAnimate(float initZoomPosX){
        mZoomedInFrameRecyclerView.setVisibility(View.VISIBLE);
        int firstVisibleItemPosition = mRecyclerLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = mRecyclerLayoutManager.findLastVisibleItemPosition();
        Log.d(TAG, "first Visible Item: " +  firstVisibleItemPosition + " last Visible Item:" + lastVisibleItemPosition);
        for(int position = firstVisibleItemPosition, originalFramePos = 0; position <= lastVisibleItemPosition; position++, originalFramePos++){
            View zoomedImage = mZoomedInFrameRecyclerView.findViewHolderForPosition(position).itemView;
            View frame = getFrameAt(originalFramePos);
            zoomInAnimation(zoomedImage, frame, initZoomPosX);
        }
    }

    /**
     * Translates from the pivot x to the overview frame's x. X is set to 0 at the start so the
     * absolute translation values map to parent coordinates. At the end the item's X is restored
     * and replaced by a 1 ms zero translation.
     */
    private void zoomInAnimation(final View zoomedImage, View originalFrame, float initZoomPosX){
        final float originalPositionX = zoomedImage.getX();
        final TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, initZoomPosX, Animation.ABSOLUTE, originalFrame.getX(), 0, 0, 0, 0);
        animation.setDuration(ZOOM_ANIMATION_TIME);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                zoomedImage.setX(0);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                zoomedImage.setX(originalPositionX);
                Animation resetAnimation = new TranslateAnimation(0, 0, 0, 0);
                resetAnimation.setDuration(1);
                zoomedImage.startAnimation(resetAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        zoomedImage.startAnimation(animation);
    }

    /**
     * Forwards the zoom pivot x to the clip view's own zoom animation.
     */
    private void zoomInClipViewAnimation(float zoomXPosition){
        mClipView.zoomAnimateClipView(zoomXPosition);
    }

    /**
     * Reports the absolute progress and clears the zoom flag before animating. Each visible item
     * shrinks back toward the pivot, and items without an attached view are skipped.
     */
    public void onZoomOut(float initZoomPosX){
        Log.d(TAG, "onZoomOut animate to X pos " + mSeekBar.getCurrentXTouch());

        mSeekBarEventListener.onZoomFinished(mSeekBar.getProgress() + mSeekBar.getTimeValueStartOffset());
        mIsZoomActive = false;
        int firstVisibleItemPosition = mRecyclerLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = mRecyclerLayoutManager.findLastVisibleItemPosition();
        for(int position = firstVisibleItemPosition; position <= lastVisibleItemPosition; position++){
            View zoomedImage = mRecyclerLayoutManager.findViewByPosition(position);
            if(zoomedImage == null){
                Log.w(TAG, "no zoomedImage at pos," + position);
                continue;
            }
            zoomOutAnimation(zoomedImage, initZoomPosX);
        }
        mHiLightTagBarView.setVisibility(View.INVISIBLE);
    }

    /**
     * Slides the item from its x to the pivot. When it ends, the recycler is hidden, pending zoom
     * jobs are cancelled, the list is emptied and a new layout manager is installed. This end runs
     * once per animated item, but after the first one the list is empty, so the later cleanups
     * loop over nothing.
     */
    private void zoomOutAnimation(final View zoomedImage, float initZoomPosX){
        final float originalPositionX = zoomedImage.getX();
        final TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, zoomedImage.getX(), Animation.ABSOLUTE, initZoomPosX, 0, 0, 0, 0);
        animation.setDuration(ZOOM_ANIMATION_TIME);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                zoomedImage.setX(0);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mZoomedInFrameRecyclerView.setVisibility(View.INVISIBLE);
                zoomedImage.setX(originalPositionX);

                removeZoomFrameStripCache();
            mAdapter.setFrameInfoList(new ArrayList<>());
                mAdapter.notifyDataSetChanged();
                createNewRecyclerLayoutManager();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
           }
        });
        zoomedImage.startAnimation(animation);
    }

    /**
     * Needs the frame listener set, since it is dereferenced without a check.
     */
    private void removeOverviewFrameStripCache(){
        mOnSeekBarFrameEventListener.onCancelFrameEvent(mOverviewFramesJobId);
    }

    /**
     * Cancels every item's job id, which is 0 for items never requested. Items still without an
     * image are unmarked so a later bind requests them again, while loaded items keep their flag.
     */
    private void removeZoomFrameStripCache(){
        for(int position = 0; position < mAdapter.getItemCount(); position++){
            FrameInfo frameInfo = mAdapter.getItemAt(position);
            mOnSeekBarFrameEventListener.onCancelFrameEvent(frameInfo.getJobId());
            if(frameInfo.getUri() == null){
                frameInfo.setWasFrameRequested(false);
            }
        }

    }

    /**
     * Splits the video into items one increment wide, where the increment is segment divided by
     * frame count. With 30000 and 10 this is 3000, so start 7000 gives [0,3000], [1000,4000],
     * [4000,7000] from the backward loop, then [7000,10000] at index 3. The forward loop with a
     * duration of 14000 adds [10000,13000] and [13000,14000], the last end clamped. The returned
     * index is the item at the zoom start.
     */
    private int createZoomFrameInfoList(long startZoomPosMillis, int zoomFrameDisplayNumber){
        long segmentIncrement = mZoomSegmentMillis/zoomFrameDisplayNumber;
        ArrayList<FrameInfo> frameInfoList = new ArrayList<>();
        //fill in the frames before the start position,
        //going back one segment increment at a time
        long nextStartZoomPosMillis = startZoomPosMillis;
        while(nextStartZoomPosMillis > 0){
            nextStartZoomPosMillis = nextStartZoomPosMillis - segmentIncrement;
            if(nextStartZoomPosMillis < 0){
                nextStartZoomPosMillis = 0;
            }
            frameInfoList.add(0,new FrameInfo(nextStartZoomPosMillis, nextStartZoomPosMillis + segmentIncrement));
        }

        //now add the frame at the start position itself
        nextStartZoomPosMillis = startZoomPosMillis;
        long endPosition = nextStartZoomPosMillis + segmentIncrement;
        frameInfoList.add(new FrameInfo(nextStartZoomPosMillis, endPosition));
        //started the adapter from this position when we do the animation
        int startAdapterFromPosition = frameInfoList.size() - 1;

        //keep adding frame info index positions until we reach the duration
        //end position
        while (endPosition < mDurationMs){
            nextStartZoomPosMillis = nextStartZoomPosMillis + segmentIncrement;
            endPosition = nextStartZoomPosMillis + segmentIncrement;
            if(endPosition > mDurationMs){
                endPosition =  mDurationMs;
            }
            frameInfoList.add(new FrameInfo(nextStartZoomPosMillis, endPosition));
        }

        Log.d(TAG,"createZoomFrameInfoList");
        mAdapter.setFrameInfoList(frameInfoList);
        mAdapter.notifyDataSetChanged();
        return startAdapterFromPosition;
    }

    /**
     * Immediately reports the current bounds, so a new listener starts in sync.
     */
    @Override
    public void setSeekBarEventListener(SeekBarEventListener listener) {
        mSeekBarEventListener = listener == null ? EMPTY_THUMB_LISTENER: listener;
        mSeekBarEventListener.onSeekBarLengthChanged(mSeekBar.getTimeValueStartOffset(), mSeekBar.getTimeValueStartOffset() + mSeekBar.getMax());
    }

    /**
     * Stores the frame listener used for overview, zoom requests and cancellation. Items bound
     * without it were never marked requested, so re-binding lets them request now.
     */
    @Override
    public void setOnZoomEventListener(OnSeekBarFrameEventListener listener){
        mOnSeekBarFrameEventListener = listener;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * offsetMs is the absolute time at progress 0. The clip view, tag bar and listener are all
     * kept on the same range, so offset 40000 with length 30000 gives the tag bar 40000..70000.
     */
    @Override
    public void setSeekBarBounds(int offsetMs, int lengthMs) {
        Log.d(TAG, "seekbar start offset: " + offsetMs + " max: " + lengthMs);
        mSeekBar.setMax(lengthMs);
        mSeekBar.setTimeValueStartOffset(offsetMs);
        mClipView.setVideoDurationMillis(lengthMs);
        mHiLightTagBarView.setTemporalBounds(offsetMs, offsetMs + lengthMs);
        mSeekBarEventListener.onSeekBarLengthChanged(mSeekBar.getTimeValueStartOffset(), mSeekBar.getTimeValueStartOffset() + mSeekBar.getMax());
    }

    /**
     * When zoom is possible, zooms around the thumb, shifting the pivot half an item left so the
     * item is centered on it. The layout listener then makes clip overlay moves drive the
     * playhead.
     */
    @Override
    public void startClipping() {
        if(isZoomAvailable) {
            initXZoomPos = getSeekBarThumbPosition();
            onZoomIn(initXZoomPos - (mAdapter.mItemWidth / 2f));
            mIsZoomActive = true;
        }
        mClipView.setVisibility(View.VISIBLE);
        mButtonPlay.setActivated(true);
        mButtonPause.setActivated(true);
        isClippingActive = true;
        mClipView.addOnLayoutChangeListener(clipLayoutListener);
    }

    /**
     * Mirrors startClipping. Still mode ends only if the current clip length is STILL_CLIP.
     */
    @Override
    public void finishClipping() {
        if(isZoomAvailable) {
            onZoomOut(initXZoomPos - (mAdapter.mItemWidth / 2f));
            mIsZoomActive = false;
        }
        mClipView.removeOnLayoutChangeListener(clipLayoutListener);
        mClipView.setVisibility(View.INVISIBLE);
        mButtonPlay.setActivated(false);
        mButtonPause.setActivated(false);
        isClippingActive = false;
        //leave still clipping mode
        if(mClipTimeMs == ClipViewLayout.STILL_CLIP){
            mSeekBar.setActivated(false);
            isStillClipping = false;
        }
    }

    /**
     * Both clip getters return absolute ms derived from mPositionMs; the end adds the current clip
     * length.
     */
    @Override
    public long getClipStartMillis(){
        return mPositionMs;
    }

    @Override
    public long getClipEndMillis(){
        return getClipStartMillis() + mClipTimeMs;
    }

    /**
     * A still clip hides the overlay and reports the thumb position. A normal clip starts at the
     * current progress and is pulled back if it passes the max: max 30000, progress 25000, length
     * 10000 gives 20000..30000.
     */
    @Override
    public void setClipLength(int clipMillis){
        mClipTimeMs = clipMillis;
        if(clipMillis == ClipViewLayout.STILL_CLIP){
            mClipView.setVisibility(View.GONE);
            mSeekBar.setActivated(true);
            //nudge the progress so that the seekbar fires its
            //progress changed listener
            mSeekBar.setProgress(mSeekBar.getProgress() - 1);
            mSeekBar.setProgress(mSeekBar.getProgress() + 1);
            isStillClipping = true;
            //the first clip view position will be the same as the thumb position
            mSeekBarEventListener.onPositionChanged(getSeekBarThumbCenterPosition(), mSeekBar.getProgress(), isClippingActive, isStillClipping);
        }else {
            isStillClipping = false;
            mSeekBar.setActivated(false);
            mClipView.setVisibility(View.VISIBLE);
            long startClipTimePosition = mSeekBar.getProgress();
            long endClipTimePosition = startClipTimePosition + clipMillis;
            if(endClipTimePosition > mSeekBar.getMax()){
                endClipTimePosition = mSeekBar.getMax();
                startClipTimePosition = endClipTimePosition - clipMillis;
            }
            setClipViewLength(startClipTimePosition, endClipTimePosition);
        }
    }

    /**
     * Converts both times to x. The length passed is end x (with paddings and thumb) minus start
     * x: at 30 ms/px, 20000..30000 gives 667 and 1101, so the length is 434.
     */
    private void setClipViewLength(long startTimeMillis, long endTimeMillis) {
        int startClipXPosition = calculateXPositionFromProgress(startTimeMillis);
        int endClipXPosition = (int) (calculateXPositionFromProgress(endTimeMillis) + mPaddingLeft + mPaddingRight + getSeekBarThumbWidth());
        mClipView.setClipViewStartPosition(startClipXPosition);
        mClipView.setClipViewLengthPosition(endClipXPosition - startClipXPosition);
    }

    /**
     * Resets only when the overlay does not already span the full width.
     */
    @Override
    public void resetClipView() {
        if (mClipView.getClipViewStartPosition() != 0 || mClipView.getClipViewEndPosition() != mClipView.getWidth()) {
            mClipView.resetClipView();
        }
    }

    /**
     * Raw thumb left, without the left padding that getSeekBarThumbPosition adds.
     */
    @Override
    public float getSeekBarPosition(){
        return mSeekBar.getThumb().getBounds().left;
    }

    @Override
    public float getSeekBarOffset(){
        return mPlayImageSwitcher.getWidth();
    }

    /**
     * Advances the switcher only when play is hidden, so repeated pause calls do not switch it
     * back.
     */
    @Override
    public void videoPaused() {
        //display the play button
        if(mButtonPlay.getVisibility() != View.VISIBLE){
            mPlayImageSwitcher.showNext();
        }
    }

    @Override
    public void videoResumed() {
        //display the pause button
        if(mButtonPause.getVisibility() != View.VISIBLE){
            mPlayImageSwitcher.showNext();
        }
    }

    @Override
    public void setConfiguration(int configuration) {
    }

    /**
     * Player times are absolute. While zoomed they become relative to the window (offset 40000,
     * position 52000 gives 12000), and the position is reported only outside clipping.
     */
    @Override
    public void onPosition(long positionMs) {
        if(mIsZoomActive){
            int zoomedProgress = (int) (positionMs - mSeekBar.getTimeValueStartOffset());
            mSeekBar.setProgress(zoomedProgress);
            if(!isClippingActive){
                mSeekBarEventListener.onPositionChanged(getSeekBarThumbCenterPosition(), zoomedProgress, isClippingActive, isStillClipping);
            }
        }else {
            mSeekBar.setProgress((int)positionMs);
        }
    }

    /**
     * Returns null for indices outside the strip.
     */
    private View getFrameAt(int index) {
        return mOriginalFrameStrip.getChildAt(index);
    }

    /**
     * The four checks are independent, so more than one can fire for the same change.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Refreshing mStartTime on each unzoomed drag restarts the long-press timer, so zoom needs
        // the thumb held still.
        if(mIsTrackingTouch && !mIsZoomActive) {
            mSeekBarEventListener.onProgressChanged(progress);
            mStartTime.set(System.currentTimeMillis());
        }

        if(mIsTrackingTouch && mIsZoomActive) {
            int zoomedProgress = progress + ((CustomSeekBar)seekBar).getTimeValueStartOffset();
            mSeekBarEventListener.onProgressChanged(zoomedProgress);
            mSeekBarEventListener.onPositionChanged(getSeekBarThumbCenterPosition(), zoomedProgress, isClippingActive, isStillClipping);
        }

        //this is for clip mode scrubbing
        if (isClippingActive && !isStillClipping && getSeekBarThumbPosition() >= getClipViewEndPosition()) {
            mSeekBarEventListener.onProgressChanged(mPositionMs);
            mSeekBarEventListener.onStopVideo(); //pause video
        }

        // Outside clipping, or in still mode, the playhead follows the thumb in absolute time.
        if(isStillClipping || !isClippingActive){
            mPositionMs = mSeekBar.getTimeValueStartOffset() + progress;
            mSeekBarEventListener.onPositionChanged(getSeekBarThumbCenterPosition(), mPositionMs, isClippingActive, isStillClipping);
        }
    }

    /**
     * Starts a watcher thread that polls every 200 ms until the long-press timeout has passed
     * since mStartTime or the touch ends. If the touch is still held, the zoom runs on the Handler
     * created here on the calling UI thread.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsTrackingTouch = true;
        mSeekBarEventListener.onStartTrackingTouch();
        mStartTime.set(System.currentTimeMillis());

        final Handler handler = new Handler();
        final Runnable fireLongPress = new Runnable() {
            @Override
            public void run() {
                // Zoom may have started another way while the watcher slept.
                if(FrameStripSeekBar.this.mIsZoomActive){
                    return;
                }
                FrameStripSeekBar.this.initXZoomPos = FrameStripSeekBar.this.mSeekBar.getCurrentXTouch();
                FrameStripSeekBar.this.onZoomIn(FrameStripSeekBar.this.initXZoomPos - (FrameStripSeekBar.this.mAdapter.mItemWidth / 2f));
                FrameStripSeekBar.this.startZoomScrollTask();
                FrameStripSeekBar.this.mIsZoomActive = true;
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    long elapsedTime = 0;
                    while(elapsedTime < LONG_PRESS_TIME && FrameStripSeekBar.this.mIsTrackingTouch){
                        sleep(200);
                        elapsedTime = (System.currentTimeMillis() - mStartTime.get());
                    }
                    if(mIsTrackingTouch){
                        handler.post(fireLongPress);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // The watcher runs only when zoom is possible, not already active and not clipping.
        if(IS_ZOOM_FEATURE_ACTIVE && isZoomAvailable && !mIsZoomActive && !isClippingActive){
            thread.start();
        }
        // When a still frame is being picked inside a zoom, dragging the thumb near an edge
        // scrolls the strip.
        if(isStillClipping && mIsZoomActive){
            startZoomScrollTask();
        }
    }

    /**
     * Ends a long-press zoom but keeps a clipping zoom; the scroll loop also stops because
     * shouldScrollContinue now sees no touch.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mIsTrackingTouch = false;
        mSeekBarEventListener.onStopTrackingTouch();

        if(mIsZoomActive && !isClippingActive){
            // Drops every pending callback and message on the seek bar's Handler before zooming
            // out.
            mSeekBar.getHandler().removeCallbacksAndMessages(null);
            onZoomOut(initXZoomPos - (mAdapter.mItemWidth / 2f));
            mIsZoomActive = false;
        }
    }

    /**
     * Hides the thumb while the overlay is dragged, and the auto-scroll runs on the clip edges
     * until isClipViewTouch clears.
     */
    @Override
    public void onPositionStartMoving(float leftEdgeX, float rightEdgeX) {
        Log.d(TAG, "clipview start moving");
        mClipLeft = leftEdgeX;
        mClipRight = rightEdgeX;
        mSeekBar.getThumb().setAlpha(0);
        isClipViewTouch = true;
        startZoomScrollTask();
    }

    @Override
    public void onPositionChanged(float newLeftEdgeX, float newRightEdgeX) {
        mClipLeft = newLeftEdgeX;
        mClipRight = newRightEdgeX;
        checkSeekBarThumbBounds();
    }

    @Override
    public void onPositionEndMoving(float leftEdgeX, float rightEdgeX) {
        Log.d(TAG, "clipview stop moving");
        mClipLeft = leftEdgeX;
        mClipRight = rightEdgeX;
        mSeekBar.getThumb().setAlpha(255);
        isClipViewTouch = false;
    }

    /**
     * The first step runs after 500 ms, then every 30 ms while a touch is held. A bound within the
     * edge margin scrolls the strip by half the overshoot and moves the window by the same time.
     * At 30 ms/px a 30 px overshoot scrolls 15 px, moving offset 40000 to 39550. Windows are
     * clamped to 0 and to duration minus segment without scrolling.
     */
    private void startZoomScrollTask(){
        mSeekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                float scrollOffset = getCurrentScrollOffset();
                int leftBound = getLeftBound();
                int rightBound = getRightBound();
                if(leftBound < scrollOffset){
                    // Overshoot past the left margin, including the recycler's left padding.
                    int distance = (int) (mZoomedInFrameRecyclerView.getPaddingLeft() + scrollOffset - leftBound);
                    int velocity = (int)(distance * ACCELERATION);

                    int progressInMillis = calculateProgressFromXPosition(velocity);
                    if((mSeekBar.getTimeValueStartOffset() - progressInMillis) <= 0){
                        setSeekBarBounds(0, mZoomSegmentMillis);
                    }else {
                        mZoomedInFrameRecyclerView.scrollBy(-velocity, 0);
                        setSeekBarBounds(mSeekBar.getTimeValueStartOffset() - progressInMillis, mZoomSegmentMillis);
                    }
                }else if(rightBound > mZoomedInFrameRecyclerView.getWidth() - scrollOffset){
                    // Overshoot past the right margin, including the recycler's right padding.
                    int distance = (int) (rightBound - ((mZoomedInFrameRecyclerView.getWidth() - scrollOffset) - mZoomedInFrameRecyclerView.getPaddingRight()));
                    int velocity = (int)(distance * ACCELERATION);

                    int progressInMillis = calculateProgressFromXPosition(velocity);
                    if((mSeekBar.getTimeValueStartOffset() + progressInMillis + mZoomSegmentMillis) >= mDurationMs){
                        setSeekBarBounds((int)(mDurationMs - mZoomSegmentMillis), mZoomSegmentMillis);
                    }else {
                        mZoomedInFrameRecyclerView.scrollBy(velocity, 0);
                        setSeekBarBounds(mSeekBar.getTimeValueStartOffset() + progressInMillis, mZoomSegmentMillis);
                    }
                }
                // Reports the thumb's absolute time after every step, whether or not anything
                // scrolled.
                mSeekBarEventListener.onPositionChanged(getSeekBarThumbCenterPosition(), mSeekBar.getTimeValueStartOffset() + mSeekBar.getProgress(), isClippingActive, isStillClipping);
                if(shouldScrollContinue()){
                    FrameStripSeekBar.this.postDelayed(this, SCROLL_LOGIC_UPDATE_DELAY_MS);
                }
                //if this is clip only scrubbing mode, we need to check if the player went past the
                //boundary of the clipview
                if(isClippingActive && !isStillClipping){
                    checkSeekBarThumbBounds();
                }
            }
        }, SCROLL_LOGIC_START_DELAY);
    }

    /**
     * The edge margin is doubled when following the thumb rather than the clip edges.
     */
    private float getCurrentScrollOffset(){
        return isStillClipping || !isClippingActive? mSeekBarZoomScrollOffset * 2f: mSeekBarZoomScrollOffset;
    }

    /**
     * The thumb drawable's edges are the bounds outside clip mode or in still mode, and the clip
     * view edges otherwise.
     */
    private int getLeftBound(){
        return isStillClipping || !isClippingActive? mSeekBar.getThumb().getBounds().left : (int)mClipLeft;
    }

    private int getRightBound(){
        return isStillClipping || !isClippingActive? mSeekBar.getThumb().getBounds().right: (int)mClipRight;
    }

    private boolean shouldScrollContinue(){
        return  mIsTrackingTouch || isClipViewTouch;
    }

    public static class ZoomedInFrameViewHolder extends RecyclerView.ViewHolder {
        ImageView mZoomedImage;
        TextView mNumberLabel;

        public ZoomedInFrameViewHolder(View itemView) {
            super(itemView);

            mZoomedImage = (ImageView) itemView.findViewById(R.id.zoomed_image);
            mNumberLabel = (TextView) itemView.findViewById(R.id.frame_number_label);
        }
    }

    /**
     * Time range of one zoomed item with its image uri, request mark and job id. The uri and mark
     * are transient, so after Java deserialization they are null and false while the range and job
     * id survive.
     */
    public static class FrameInfo implements Serializable{
        private transient Uri mUri;
        private transient boolean wasFrameRequested;
        private long jobId;
        private long startPosMillis;
        private long endPosMillis;

        public FrameInfo(long startPosMillis, long endPosMillis) {
            this.startPosMillis = startPosMillis;
            this.endPosMillis = endPosMillis;
        }

        public void setUri(Uri uri){
            mUri = uri;
        }

        public Uri getUri(){
            return mUri;
        }

        public boolean wasFrameRequested() {
            return wasFrameRequested;
        }

        public void setWasFrameRequested(boolean wasFrameRequested) {
            this.wasFrameRequested = wasFrameRequested;
        }

        public void setJobId(long jobId) {
            this.jobId = jobId;
        }

        public long getJobId() {
            return jobId;
        }
    }

    /**
     * One item per FrameInfo, sized like an overview frame. It requests a missing frame when that
     * item is bound and fires a one-shot callback when the target position is bound.
     */
    public static class ZoomedInFrameStripAdapter extends RecyclerView.Adapter<ZoomedInFrameViewHolder>{

        ArrayList<FrameInfo> mFrameInfoList = new ArrayList<>();
        private float mItemWidth;
        private float mItemHeight;
        private int lastFrameTarget;
        private OnRequestZoomFramesListener mOnRequestZoomFramesListener;
        private OnLastFrameBind mOnLastFrameBind;

        public ZoomedInFrameStripAdapter() {
           setHasStableIds(true);
        }

        public void setFrameInfoList(ArrayList<FrameInfo> frameInfoList){
            mFrameInfoList = frameInfoList;
        }

        public void setItemDimens(float width, float height){
            mItemWidth = width;
            mItemHeight = height;
        }

        public void setOnLastFrameBindListener(OnLastFrameBind onLastFrameBind, int lastFrameTarget){
            mOnLastFrameBind = onLastFrameBind;
            // Clamps the target to the last index; an empty list gives -1, which no bound position
            // matches.
            this.lastFrameTarget = (lastFrameTarget >= getItemCount()) ? getItemCount() -1: lastFrameTarget;
        }

        public void setOnRequestZoomFramesListener(OnRequestZoomFramesListener onRequestZoomFramesListener){
            mOnRequestZoomFramesListener = onRequestZoomFramesListener;
        }

        @Override
        public ZoomedInFrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_zoomed_image, parent, false);

            // Overrides the inflated size with the overview frame size; binding repeats this so
            // recycled holders pick up size changes.
            ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
            viewLayoutParams.width = (int)mItemWidth;
            viewLayoutParams.height = (int)mItemHeight;
            view.setLayoutParams(viewLayoutParams);

            ImageView zoomedImage = (ImageView) view.findViewById(R.id.zoomed_image);
            ViewGroup.LayoutParams zoomedImageLayoutParams = zoomedImage.getLayoutParams();
            zoomedImageLayoutParams.width = (int)mItemWidth;
            zoomedImageLayoutParams.height = (int)mItemHeight;
            zoomedImage.setLayoutParams(zoomedImageLayoutParams);

            return new ZoomedInFrameViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ZoomedInFrameViewHolder holder, int position) {
           FrameInfo frameInfo = mFrameInfoList.get(position);

            ViewGroup.LayoutParams itemViewLayoutParams = holder.itemView.getLayoutParams();
            itemViewLayoutParams.width = (int)mItemWidth;
            itemViewLayoutParams.height = (int)mItemHeight;
            holder.itemView.setLayoutParams(itemViewLayoutParams);

            ViewGroup.LayoutParams layoutParams = holder.mZoomedImage.getLayoutParams();
            layoutParams.width = (int)mItemWidth;
            layoutParams.height = (int)mItemHeight;
            holder.mZoomedImage.setLayoutParams(layoutParams);

            // Requests a single frame covering this item's own range; the request mark stops
            // repeat requests on re-bind.
            if(frameInfo.getUri() == null && mOnRequestZoomFramesListener != null && !frameInfo.wasFrameRequested()){
                Log.d(TAG, "request image at position: " + position );
                mOnRequestZoomFramesListener.onNewFramesNeeded(frameInfo.startPosMillis, frameInfo.endPosMillis, position, 1);
            }

            // While the uri is still null the placeholder is shown.
            Picasso.with(SmartyApp.getInstance())
                    .load(frameInfo.getUri())
                    .placeholder(R.drawable.frame_empty)
                    .into(holder.mZoomedImage);

            // The listener from onZoomIn clears itself after its first call, so the animation runs
            // once per zoom.
            if(mOnLastFrameBind != null && position == lastFrameTarget){
                    mOnLastFrameBind.onLastFrameBound();
            }
        }

        @Override
        public int getItemCount() {
            return mFrameInfoList.size();
        }

        /**
         * Ids are positions, matching how the list is rebuilt wholesale rather than edited.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        public FrameInfo getItemAt(int position){
            return mFrameInfoList.get(position);
        }

        public interface OnLastFrameBind{
            void onLastFrameBound();
        }
    }

    /**
     * The adapter calls this for missing frames, and this view forwards each call to
     * requestZoomFrames.
     */
    interface OnRequestZoomFramesListener {
        void onNewFramesNeeded(long startPositionMillis, long endPositionMillis, int startPositionInAdapter, int framesRequested);
    }

}
