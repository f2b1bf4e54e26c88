/*
 * Shows a seek bar with play, pause and previous/next highlight buttons, drives a
 * MediaController.MediaPlayerControl with them, and draws highlight tags as thin markers over the
 * track. onFinishInflate finds the child views and wires their listeners. init then supplies the
 * player and the time formatter, and setDuration sets the seek bar range in milliseconds; only
 * after that may setHilightTags sort the tags and add one marker per tag. setTagPositions turns
 * the player's current position into the indices of the tags before and after it, which the
 * previous and next buttons use to jump. onLayout places each marker along the track in proportion
 * to its time, and drawThumb overlays a copy of the thumb drawable on the seek bar's own thumb.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Also serves as its own comparator, ordering tags by ascending time for setHilightTags.
 */
public class MediaBar extends LinearLayout implements Comparator<HilightTag> {
    /**
     * Notifies the host of seek-bar drags and of media button clicks; each button handler calls
     * onClickMediaButton before it acts.
     */
    public static interface Callbacks {
        public void onSeekBarStartTrackingTouch();

        public void onSeekBarEndTrackingTouch();

        public void onClickMediaButton();
    }

    private static final String TAG = "MediaBar";

    /**
     * Marks a tag index as absent, for example when no tag lies before the current position.
     */
    private static final int NOT_SET = -1;

    private View mParentLayout;

    private MediaController.MediaPlayerControl mMediaPlayerControl;
    /**
     * Default no-op callbacks, so the listeners can call mCallbacks before setCallbacks has been
     * called.
     */
    private Callbacks mNullCallbacks = new Callbacks() {
        @Override
        public void onSeekBarStartTrackingTouch() {
        }

        @Override
        public void onSeekBarEndTrackingTouch() {
        }

        @Override
        public void onClickMediaButton() {
        }
    };

    private ImageView mThumbView;
    private Drawable mThumb;

    private LayoutInflater mLayoutInflater;
    private FrameLayout mHilightTagsLayout;
    private FrameLayout mThumbLayout;
    private SeekBar mSeekBar;
    private TextView mEndTimeTv;
    private TextView mCurrentTimeTv;
    private boolean mPaused;
    private View mPlayBtn;
    private View mPauseBtn;
    private View mPrevBtn;
    private View mNextBtn;
    /**
     * The caller's own list, not a copy: setHilightTags sorts it in place and removeHilightTags
     * clears it.
     */
    private List<? extends HilightTag> mHilightTags;
    /**
     * Index of the first tag after the current position; it equals the list size when the position
     * lies past the last tag, which the next button treats as a seek to the end.
     */
    private int mNextTagPosition = NOT_SET;
    private int mPrevTagPosition = NOT_SET;
    private int mMiddleTagPosition = NOT_SET;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    /**
     * Stays -1 until setDuration is called; setHilightTags rejects tags while it is -1, and
     * onLayout places markers only once it is positive.
     */
    private long mDuration = -1;
    private Callbacks mCallbacks = mNullCallbacks;

    public MediaBar(Context context) {
        super(context);
    }

    public MediaBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(MediaController.MediaPlayerControl mediaPlayerControl) {
        init(mediaPlayerControl, 1000);
    }

    /**
     * Must run after inflation, because setMediaPlayerControl replaces the play and pause
     * listeners set in onFinishInflate; the second argument is not read here.
     */
    public void init(MediaController.MediaPlayerControl mediaPlayerControl, long progressDelayMsec) {
        Log.d(TAG, "mediaBar init()");
        setMediaPlayerControl(mediaPlayerControl);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    public void destroy() {
        Log.d(TAG, "mediaBar destroy()");
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this view as root attaches the layout's views to this bar, so the
        // findViewById lookups below search this bar's children.
        mParentLayout = mLayoutInflater.inflate(R.layout.media_bar, this);

        mSeekBar = (SeekBar) mParentLayout.findViewById(R.id.seekbar);

        // On API 21 and above, turns off the gap that the seek bar would otherwise cut in the
        // track around its thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSeekBar.setSplitTrack(false);
        }

        mHilightTagsLayout = (FrameLayout) mParentLayout.findViewById(R.id.tags_layout);

        mHilightTagsLayout.setFocusable(false);

        mThumbLayout = (FrameLayout) mParentLayout.findViewById(R.id.thumb_layout);

        mThumbLayout.setFocusable(false);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last progress reported, in milliseconds because the seek bar's max is the duration;
            // it is applied to the player only when the drag ends.
            private int mProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and also for setProgress calls from seekTo, so the thumb
                // overlay and the current time label follow both.
                this.mProgress = progress;
                drawThumb();
                mCurrentTimeTv.setText(stringForTime(mProgress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mCallbacks.onSeekBarStartTrackingTouch();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks the player once on release instead of on every progress step, then
                // recomputes the previous and next tags for the new position.
                seekTo(this.mProgress);
                mCallbacks.onSeekBarEndTrackingTouch();
                setTagPositions();
            }
        });

        mPrevBtn = mParentLayout.findViewById(R.id.prev_btn);

        mPrevBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onClickMediaButton();
                // NOT_SET means no tag lies before the current position, so the button falls back
                // to the start of the media.
                if (mPrevTagPosition == NOT_SET) {
                    seekTo(0);
                } else {
                    HilightTag hilightTag = mHilightTags.get(mPrevTagPosition);
                    int tagTime = hilightTag.getTime();
                    seekTo(tagTime);
                }

                setTagPositions();
                SmartyApp.getTracker().trackEvent("HiLight Tagging", "Prev HiLight", "", 0);
            }
        });

        mNextBtn = mParentLayout.findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onClickMediaButton();

                // A next index equal to the tag count means the position is past the last tag, so
                // the button seeks to the player's duration.
                if (mNextTagPosition == mHilightTags.size()) {
                    int duration = mMediaPlayerControl.getDuration();
                    seekTo(duration);
                } else {
                    HilightTag hilightTag = mHilightTags.get(mNextTagPosition);
                    int tagTime = hilightTag.getTime();
                    seekTo(tagTime);
                }
                setTagPositions();
                SmartyApp.getTracker().trackEvent("HiLight Tagging", "Next HiLight", "", 0);
            }
        });

        // No tags are set at inflation, so this hides the previous and next buttons until
        // setHilightTags supplies a non-empty list.
        showHideHilightTagButtons();

        mPlayBtn = mParentLayout.findViewById(R.id.play_btn);
        // setMediaPlayerControl replaces this listener and the pause listener when init is called.
        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onClickMediaButton();
                start();
            }
        });

        mPauseBtn = mParentLayout.findViewById(R.id.pause_btn);
        mPauseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onClickMediaButton();
                pause();
            }
        });

        // Loads the thumb drawable for the overlay from XML; on failure the exception is only
        // printed and mThumb stays null.
        XmlResourceParser parser = null;
        try {
            parser = getResources().getXml(R.drawable.seekbar_thumb);
            mThumb = Drawable.createFromXml(getResources(), parser);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (parser != null) {
                parser.close();
            }
        }

        mCurrentTimeTv = (TextView) mParentLayout.findViewById(R.id.current_time_tv);
        mEndTimeTv = (TextView) mParentLayout.findViewById(R.id.end_time_tv);

        drawThumb();
    }

    private void showHideHilightTagButtons() {
        int mediaButtonsVisibility = mHilightTags != null && mHilightTags.size() > 0 ? View.VISIBLE : View.INVISIBLE;
        mPrevBtn.setVisibility(mediaButtonsVisibility);
        mNextBtn.setVisibility(mediaButtonsVisibility);
    }

    /**
     * Sets the seek bar range to the duration in milliseconds, so progress values and seek
     * positions use one unit; the long is narrowed with intValue.
     */
    public void setDuration(long durationMsec) {
        mDuration = durationMsec;
        mSeekBar.setMax(Long.valueOf(durationMsec).intValue());
        mEndTimeTv.setText(stringForTime(Long.valueOf(durationMsec).intValue()));
    }

    public int getSeekBarMax() {
        return mSeekBar != null ? mSeekBar.getMax() : 0;
    }

    /**
     * Moves the seek bar first, which also updates the thumb overlay and time label through the
     * change listener, then moves the player if one is set.
     */
    public void seekTo(int msec) {
        seekProgressBar(msec);
        if (mMediaPlayerControl != null)
            mMediaPlayerControl.seekTo(msec);
    }

    private void seekProgressBar(int msec) {
        mSeekBar.setProgress(msec);
    }

    public void resetProgress() {
        seekTo(0);
        pause();
    }

    /**
     * Throws IllegalStateException unless setDuration was called first, because marker placement
     * divides by the duration.
     */
    public void setHilightTags(List<? extends HilightTag> hilightTags) {
        if (mDuration == -1) {
            throw new IllegalStateException("You need to call setDuration(long) prior to calling addHilightTags" +
                    "(List<HilightTag>)");
        }
        setVisibility(View.VISIBLE);
        mHilightTagsLayout.removeAllViewsInLayout();
        mHilightTags = hilightTags;
        // Sorting in place keeps the list order equal to the order of the marker children, which
        // onLayout relies on when it pairs tag i with child i.
        Collections.sort(mHilightTags, this);
        for (int n = 0, N = mHilightTags.size(); n < N; n++) {
            View tagView = mLayoutInflater.inflate(R.layout.hilight_tag, null);
            // Each marker is 2 pixels wide; onLayout sets its position and height later.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(2, LayoutParams.WRAP_CONTENT);
            mHilightTagsLayout.addView(tagView, layoutParams);
        }
        setVisibility(View.VISIBLE);
        showHideHilightTagButtons();
        if (mHilightTags != null && mHilightTags.size() > 0) {
            SmartyApp.getTracker().trackEvent("HiLight Tagging", "Video viewed with tags (Camera Roll)", "", mHilightTags
                    .size());
        }
        // Computes the previous and next indices at once, so the buttons work before any seek.
        setTagPositions();
    }

    /**
     * Finds the last tag strictly before the player's current position and the first tag after it.
     * With tags at 1000, 5000 and 9000: position 500 gives prev NOT_SET and next 0; 3000 gives
     * prev 0 and next 1; 5000 gives prev 0, middle 1 and next 2; 9500 gives prev 2 and next 3, the
     * list size.
     */
    private void setTagPositions() {
        if (mHilightTags == null)
            return;
        // Resetting before the search keeps stale indices from surviving when the list is empty.
        mNextTagPosition = NOT_SET;
        mPrevTagPosition = NOT_SET;

        int size = mHilightTags.size();
        // Requires the player control to be set.
        int currentPosition = mMediaPlayerControl.getCurrentPosition();
        if (size > 0) {
            mMiddleTagPosition = NOT_SET;
            if (currentPosition < mHilightTags.get(0).getTime()) {
                mPrevTagPosition = NOT_SET;
                mNextTagPosition = 0;
            } else if (currentPosition > mHilightTags.get(size - 1).getTime()) {
                mPrevTagPosition = size - 1;
                mNextTagPosition = size;
            } else {
                // The tags are sorted ascending, so the loop moves prev and next past each earlier
                // tag and stops at the first tag at or after the position.
                for (int i = 0; i < size; i++) {
                    int time = mHilightTags.get(i).getTime();
                    currentPosition = mMediaPlayerControl.getCurrentPosition();
                    if (currentPosition > time) {
                        mPrevTagPosition = i;
                        mNextTagPosition = i + 1;
                    } else if (currentPosition == time) {
                        // A position exactly on a tag skips that tag in both directions; on the
                        // first tag this gives -1, which equals NOT_SET, so the previous button
                        // then seeks to 0.
                        mPrevTagPosition = i - 1;
                        mMiddleTagPosition = i;
                        mNextTagPosition = i + 1;
                        return;
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clearing the list also empties the caller's list, because the reference is shared.
     */
    public void removeHilightTags() {
        mHilightTagsLayout.removeAllViews();

        if (mHilightTags != null) {
            try {
                mHilightTags.clear();
            } catch (UnsupportedOperationException e) {
                // the list may not support removal, so drop the reference instead
                mHilightTags = null;
            }
        }
        showHideHilightTagButtons();
    }

    /**
     * Dereferences mPlayBtn and mPauseBtn, so it fails if called before onFinishInflate has found
     * them.
     */
    private void setMediaPlayerControl(MediaController.MediaPlayerControl controls) {
        mMediaPlayerControl = controls;

        // Unlike the listeners set in onFinishInflate, these also switch which button is visible.
        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onClickMediaButton();
                showPlay();
                start();
            }
        });

        mPauseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onClickMediaButton();
                showPause();
                pause();
            }
        });
    }

    /**
     * Shows the play button and hides pause; post runs the change on the view's UI thread, so
     * callers on other threads can use it.
     */
    public void showPlay() {
        post(new Runnable() {
            @Override
            public void run() {
                mPauseBtn.setVisibility(View.INVISIBLE);
                mPlayBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showPause() {
        post(new Runnable() {
            @Override
            public void run() {
                mPlayBtn.setVisibility(View.INVISIBLE);
                mPauseBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Clears mPaused so that a later pause() reaches the player again.
     */
    public void start() {
        if (mMediaPlayerControl != null) {
            mPaused = false;
            mMediaPlayerControl.start();
            showPause();
        }
    }

    public void pause() {
        // Because of mPaused, repeated pause calls reach the player only once until start is
        // called.
        if (!mPaused && mMediaPlayerControl != null) {
            mPaused = true;
            mMediaPlayerControl.pause();
            showPlay();
        }
    }

    /**
     * Requires init to have set the player control.
     */
    public boolean isPlaying() {
        return mMediaPlayerControl.isPlaying();
    }

    public boolean isSeekbarPressed() {
        return mSeekBar.isPressed();
    }

    public void setCallbacks(Callbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Markers are placed only after setHilightTags and a positive duration; the track width
        // excludes the seek bar's padding.
        if (mSeekBar != null && mHilightTags != null && mDuration > 0) {
            int seekbarWidth = mSeekBar.getMeasuredWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight();
            int i = 0;
            for (HilightTag hilightTag : mHilightTags) {
                // Child i is the marker for tag i, because both follow the sorted list order.
                View view = mHilightTagsLayout.getChildAt(i);
                // position the tag marker proportionally to its time along the seek bar
                float xPos = (float) hilightTag.getTime() / mDuration * seekbarWidth;

                int MeasureSpecSize = View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().width, View.MeasureSpec.EXACTLY);
                view.measure(MeasureSpecSize, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // Example: a duration of 60000 ms, a tag at 15000 ms and a track width of 400 give
                // an xPos of 100; adding the left padding and subtracting half the marker width
                // centres the marker on that point.
                view.setX(xPos + mSeekBar.getPaddingLeft() - view.getMeasuredWidth() / 2.0F);

                // The height and top follow the progress drawable's bounds, so the marker spans
                // the visible track.
                Rect progressDrawableRect = mSeekBar.getProgressDrawable().getBounds();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.height = progressDrawableRect.bottom - progressDrawableRect.top;
                view.setY(progressDrawableRect.top);
                i++;
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so that the thumb bounds reflect the new size before the overlay is rebuilt.
        post(new Runnable() {
            @Override
            public void run() {
                drawThumb();
            }
        });
    }

    /**
     * Rebuilds the overlay on each call: removes the previous ImageView and adds a new one placed
     * at, and sized to, the seek bar's current thumb bounds, showing mThumb.
     */
    private void drawThumb() {
        if (mThumbView != null) {
            mThumbLayout.removeView(mThumbView);
        }
        // copyBounds returns a new Rect, so the bounds given to mThumb are not the seek bar
        // thumb's own Rect.
        Rect progress = mSeekBar.getThumb().copyBounds();
        mThumb.setBounds(progress);
        ImageView progressImageView = new ImageView(getContext());
        progressImageView.setImageDrawable(mThumb);
        progressImageView.setX(progress.left);
        progressImageView.setY(progress.top);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(progress.right - progress.left, progress
                .bottom - progress.top);
        progressImageView.setLayoutParams(layoutParams);
        mThumbView = progressImageView;
        mThumbLayout.addView(progressImageView);
    }

    /**
     * Formats milliseconds as mm:ss, or as h:mm:ss from one hour up. Example: 3725000 ms is 3725
     * s, which gives 1:02:05; 65000 ms gives 01:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // mFormatter appends to mFormatBuilder, so the builder is emptied before each call; init
        // must have created both.
        mFormatBuilder.setLength(0);
        return hours > 0 ?
                mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    @Override
    public int compare(HilightTag lhs, HilightTag rhs) {
        // Orders by ascending time; equal times give 0, so Collections.sort keeps their relative
        // order.
        return lhs.getTime() > rhs.getTime() ? +1 : (lhs.getTime() < rhs.getTime()) ? -1 : 0;
    }
}
