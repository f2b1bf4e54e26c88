/*
 * Lets a MediaController drive a ViewPager as if it were a media timeline in which each page is
 * worth 1000 ms. Duration and position are page indexes times 1000, and seeking divides back to a
 * page. Play state is only a flag; start and pause move no pages themselves.
 */
package com.torterex.smarty.view.listeners;

import android.support.v4.view.ViewPager;
import android.widget.MediaController;

public class ViewPagerMediaController implements MediaController.MediaPlayerControl {
    private final ViewPager mPager;
    private boolean mIsPlaying = false;

    public ViewPagerMediaController(ViewPager pager) {
        mPager = pager;
    }

    @Override
    public void start() {
        mIsPlaying = true;
    }

    @Override
    public void pause() {
        mIsPlaying = false;
    }

    @Override
    public int getDuration() {
        if (mPager.getAdapter() == null || mPager.getAdapter().getCount() == 0) {
            return 0;
        }
        // Five pages give 4000, the position of the last page, so the timeline runs from the first
        // page to the last.
        return (mPager.getAdapter().getCount() - 1) * 1000;
    }

    @Override
    public int getCurrentPosition() {
        return mPager.getCurrentItem() * 1000;
    }

    @Override
    public void seekTo(int pos) {
        // Integer division drops the remainder: seeking to 2500 scrolls smoothly to page 2.
        mPager.setCurrentItem(pos / 1000, true);
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // Reporting no backward or forward seeking tells MediaController to disable its rewind and
        // fast-forward buttons.
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
