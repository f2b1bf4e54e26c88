/*
 * Play/pause control whose two buttons sit in an ImageSwitcher and forward their clicks to a
 * MediaController.MediaPlayerControl set through setMediaControls, which must happen before the
 * first click. Pausing always flips the switcher, while starting flips it only when the player
 * reports that it can pause, so a player that cannot pause keeps showing play. reset shows the
 * switcher's first child again.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.MediaController;

import com.torterex.smarty.R;

public class MediaControllerFroyo extends FrameLayout {

    /**
     * Null until setMediaControls is called; the click handlers use it without a check.
     */
    private MediaController.MediaPlayerControl mMediaControls;
    private View mBtnPause;
    private View mBtnPlay;
    private ImageSwitcher mSwitcher;

    public MediaControllerFroyo(Context context) {
        this(context, null);
    }

    public MediaControllerFroyo(Context context, AttributeSet attrs) {
        // The style is laid over the theme: a style id is no default style attribute, and the
        // constructor taking a style id needs API 21.
        super(new ContextThemeWrapper(context, R.style.MediaControllerFroyo), attrs);
        // Inflated with attachToRoot set to true, so the inflated views become children of this
        // layout and initChildControls can find them.
        LayoutInflater.from(context).inflate(R.layout.include_media_controller, this, true);
        initChildControls();
    }

    public MediaController.MediaPlayerControl getMediaControls() {
        return mMediaControls;
    }

    public void setMediaControls(MediaController.MediaPlayerControl mPlayer) {
        this.mMediaControls = mPlayer;
    }

    public void reset() {
        mSwitcher.setDisplayedChild(0);
    }

    private void initChildControls() {
        mBtnPause = findViewById(R.id.btn_pause);
        mBtnPlay = findViewById(R.id.btn_play);
        mSwitcher = (ImageSwitcher) findViewById(R.id.wrapper_playpause);
        mBtnPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaController.MediaPlayerControl mediaControls = getMediaControls();

                // The pause call is skipped when canPause is false, but the switcher still
                // advances.
                if (mediaControls.canPause()) {
                    mediaControls.pause();
                }

                mSwitcher.showNext();
            }
        });
        mBtnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaController.MediaPlayerControl mediaControls = getMediaControls();

                mediaControls.start();

                if (mediaControls.canPause()) {
                    mSwitcher.showNext();
                }
            }
        });
    }
}
