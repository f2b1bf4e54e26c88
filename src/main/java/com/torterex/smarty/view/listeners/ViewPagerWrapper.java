/*
 * Ties a ViewPager to an adapter that both builds page fragments and maps positions to thumbnail
 * data, and optionally to a MediaBar that advances pages by itself. Instances come only from
 * Builder, which configures the pager and installs the page-change listener and transformer; in
 * AUTO_SCROLL_RIGHT mode it also finds the MediaBar in the activity and drives it with a
 * ViewPagerMediaController. Callers push data with setData, choose the starting page with
 * initMedia or syncCurrentPage, and hear about page changes through Callbacks.onPageSelected. Auto
 * paging posts ScrollRight on a static Handler shared by all instances, which is why onDestroy
 * removes only this instance's posts.
 */
package com.torterex.smarty.view.listeners;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.MediaController;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.ScreennailFragment;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.view.MediaBar;
import com.torterex.smarty.view.dynamics.DepthPageTransformer;
import com.torterex.smarty.view.dynamics.NoAnimationTransformer;

public class ViewPagerWrapper<TLoader,
        TData extends IThumbnailResource,
        TAdapter extends FragmentStatePagerAdapter & ViewPagerWrapper.MediaPagerAdapter<TLoader, TData>> {
    public static final String TAG = ViewPagerWrapper.class.getSimpleName();
    /**
     * setAutoPage acts only on AUTO_SCROLL_RIGHT. Any other mode, this one included, builds a
     * wrapper without auto paging.
     */
    public static final int AUTO_SCROLL_LEFT = 1;
    public static final int AUTO_SCROLL_RIGHT = 2;
    /**
     * Milliseconds between automatic page steps. It is also the step passed to MediaBar.init.
     */
    private static final int SCROLL_PERIOD = 2000;
    /**
     * The no-argument constructor binds this Handler to the looper of the thread that first loads
     * the class.
     */
    private static final Handler mHandler = new Handler();

    /**
     * TDataInput is whatever setData accepts, such as a List or a Cursor. TDataOutput is the item
     * type returned per position.
     */
    public static interface MediaPagerAdapter<TDataInput, TDataOutput extends IThumbnailResource> {
        void setData(TDataInput data);
        TDataOutput getData(int position);
        MediaItemDuration<TDataOutput>
            getDurationStrategy();
        String getDuration(TDataOutput item);
    }

    public static interface Callbacks {
        public void onPageSelected(int position);
        public Fragment createDetailFragment(int position);
    }

    private ViewPager mPager;
    private TAdapter mAdapter;
    private Callbacks mCallbacks;
    /**
     * One runnable per wrapper. It also serves as the token for the reset message, so onDestroy
     * can remove both.
     */
    private ScrollRight mAutoPageRunnable = new ScrollRight();
    private MediaBar mMediaBar;
    /**
     * -1 means no media was chosen, and getPositionOfMedia then falls back to the pager's current
     * page.
     */
    private long mInitialMediaId = -1;
    /**
     * A value of 0 or less matches items of any type.
     */
    private int mInitialMediaType;

    private ViewPagerWrapper() { //hide default constructor
    }

    private class ScrollRight implements Runnable {
        @Override
        public void run() {
            // Advances one page, then reposts itself every SCROLL_PERIOD while the new page is
            // before the last one. With 4 pages and page 1 showing, it moves to 2, and since 2 < 3
            // it posts again. On reaching page 3 it schedules a single return to page 0 one period
            // later and does not repost itself, so looping stops there.
            int newPosition = mPager.getCurrentItem() + 1;
            mPager.setCurrentItem(newPosition, true);
            if (newPosition < mAdapter.getCount()-1) {
                mHandler.postDelayed(this, SCROLL_PERIOD);
            }
            else {
                // Posted with ScrollRight as its token, so removeCallbacksAndMessages in onDestroy
                // clears it, while removeCallbacks in pause does not.
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        mMediaBar.resetProgress();
                        mPager.setCurrentItem(0, true);
                    }
                }, this, SystemClock.uptimeMillis() + SCROLL_PERIOD);
            }
        }
    }

    public int getActionCount(TData media) {
        // Group items take their count from the adapter's duration text; any other item counts
        // every page.
        return media.isGroupType() ? GPNumberUtil.tryParseInt(mAdapter.getDuration(media), 1) : mAdapter.getCount();
    }

    public int getCurrentPosition() {
        return mPager == null ? -1 : mPager.getCurrentItem();
    }

    public void initMedia(long mediaId){
        initMedia(mediaId, 0);
    }

    public void initMedia(long mediaId, int mediaType) {
        // The id and type are kept so that later no-argument syncs reuse them. setData does not
        // sync, so with an empty adapter syncCurrentPage must be called again once data has
        // arrived.
        mInitialMediaId = mediaId;
        mInitialMediaType = mediaType;
        syncCurrentPage();
    }

    public void setData(TLoader mediaList) {
        setData(mediaList, null);
    }

    public void setData(TLoader mediaList, MediaItemDuration.GroupCounter<TData> groupCounter) {
        // The adapter always gets the data, even when it is null. The MediaBar update, the notify
        // and the group counter only happen for non-null data, so a null input does not notify the
        // pager.
        mAdapter.setData(mediaList);
        if (mediaList != null) {
            if (mMediaBar != null) {
                // Matches ViewPagerMediaController's scale of 1000 per page. Math.max turns the
                // -1000 from an empty adapter into 0.
                mMediaBar.setDuration(Math.max(0, (mAdapter.getCount() - 1) * 1000));
            }

            mAdapter.notifyDataSetChanged();
            MediaItemDuration<TData> durationStrategy
                    = mAdapter.getDurationStrategy();
            if (groupCounter != null) {
                durationStrategy.setGroupCounter(groupCounter);
            }
        }
    }

    private void syncCurrentPage() {
        syncCurrentPage(mInitialMediaId);
    }

    public void syncCurrentPage(long selecteId) {
        syncCurrentPage(selecteId, mInitialMediaType);
    }

    public void syncCurrentPage(long selecteId, int mediaType) {
        if (mAdapter.getCount() != 0) {
            int position = getPositionOfMedia(selecteId, mediaType);
            Log.d(TAG, "syncCurrentPage " + "selectedId " + selecteId + " position " + position);

            // Kept within 0 to count-1 before it is compared with the pager's page.
            if (position < 0) {
                position = 0;
            }
            else if (position >= mAdapter.getCount()) {
                position = mAdapter.getCount() - 1;
            }

            // A page change jumps without animation, and the pager's listener then reports it.
            // When the page is already showing, no change event fires, so the callback is called
            // directly and callers still hear about the page.
            if (position != mPager.getCurrentItem()) {
                mPager.setCurrentItem(position, false);
                mAdapter.notifyDataSetChanged();
            }
            else {
                mCallbacks.onPageSelected(position);
            }
        }
    }

    public int getCount() {
        return mAdapter.getCount();
    }

    public TData getCurrentData() {
        return getData(mPager.getCurrentItem());
    }

    public TData getData(int position) {
        return mAdapter.getData(position);
    }

    public String getDuration(TData item) {
        return mAdapter.getDuration(item);
    }

    public void fill(Bitmap image, int position) {
        // instantiateItem returns the fragment the adapter already holds for that position or
        // creates one. The adapter's pages must be ScreennailFragments, or the cast throws a
        // ClassCastException.
        ScreennailFragment<Thumbnail> fragment = (ScreennailFragment) mAdapter.instantiateItem(mPager, position);
        fragment.fill(image);
    }

    public void onDestroy() {
        if (mMediaBar != null) {
            mMediaBar.setVisibility(View.GONE);
            mMediaBar.destroy();
        }
        // Removes only this instance's pending ScrollRight and reset posts from the shared handler.
        mHandler.removeCallbacks(mAutoPageRunnable);
        mHandler.removeCallbacksAndMessages(mAutoPageRunnable);
    }

    public void mediaBarStart() {
        if (mMediaBar != null) {
            mMediaBar.start();
        }
    }

    public void mediaBarPause() {
        if (mMediaBar != null) {
            mMediaBar.pause();
        }
    }

    public boolean mediaBarIsPlaying() {
        // Without a media bar this is always false.
        return (null != mMediaBar) ? mMediaBar.isPlaying() : false;
    }

    private int getPositionOfMedia(long mediaId, int mediaType) {
        int position = -1;
        int size = mAdapter.getCount();

        if(mediaId != -1){ //in case initialMediaId was not set by the caller we'll use current position
            for (int i = 0; i < size ; i++) {
                IThumbnailResource current = mAdapter.getData(i);

                // The first match wins and null items are skipped. A mediaType of 0 or less
                // matches on id alone.
                if ((current != null) && (current.getId() == mediaId) &&
                        ((mediaType <= 0) || (current.getType() == mediaType))) {
                    position = i;
                    break;
                }
            }
        }

        // Falls back to the current page, capped at the last index. With an empty adapter this
        // gives -1.
        if (position == -1) {
            position = mPager.getCurrentItem();
            if (position >= size) {
                position = size - 1;
            }
        }

        return position;
    }

    /**
     * An adapter is required at construction and setPager before build, because build calls
     * methods on the pager. mScrollMode defaults to 0, which means no auto paging.
     */
    public static class Builder<ULoader,
            U extends IThumbnailResource,
            UAdapter extends FragmentStatePagerAdapter & MediaPagerAdapter<ULoader, U>> {
        private final UAdapter adapter;
        private ViewPager mPager;
        private Callbacks mCallbacks;
        private FragmentActivity mActivity;
        private int mPagerMargin;
        private int mScrollMode;
        private int mOffscreenPageLimit = 2; //default is 1
        private Runnable mAutoPageRunnable = null; //when un-null media bar is included

        public Builder(UAdapter adapter) {
            this.adapter = adapter;
        }

        public Builder<ULoader, U, UAdapter> setPager(ViewPager pager) {
            mPager = pager;
            return this;
        }

        public Builder<ULoader, U, UAdapter> setCallbacks(Callbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder<ULoader, U, UAdapter> setActivity(FragmentActivity activity) {
            mActivity = activity;
            return this;
        }

        public Builder<ULoader, U, UAdapter> setPagerMargin(int pagerMargin) {
            mPagerMargin = pagerMargin;
            return this;
        }

        public Builder<ULoader, U, UAdapter> setScrollMode(int scrollMode) {
            mScrollMode = scrollMode;
            return this;
        }

        public Builder<ULoader, U, UAdapter> setOffscreenPageLimit(int limit) {
            mOffscreenPageLimit = limit;
            return this;
        }

        public ViewPagerWrapper<ULoader, U, UAdapter> build() {
            final ViewPagerWrapper<ULoader, U, UAdapter> vpi = new ViewPagerWrapper();
            vpi.mPager = mPager;
            vpi.mCallbacks = mCallbacks;
            // Must run before the check on mAutoPageRunnable below, because it is what fills that
            // field.
            setAutoPage(vpi, mScrollMode);
            vpi.mAdapter = adapter;
            mPager.setAdapter(vpi.mAdapter);
            mPager.setPageMargin(mPagerMargin);
            mPager.setOffscreenPageLimit(mOffscreenPageLimit);

            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(final int position) {
                    // Posting to the pager's queue makes Callbacks.onPageSelected run after the
                    // current page-change dispatch has returned.
                    mPager.post(new Runnable() {
                        public void run() {
                            mCallbacks.onPageSelected(position);
                        }
                    });

                    if (vpi.mMediaBar != null) {
                        // Keeps the bar's progress in step with the page, using 1000 per page.
                        vpi.mMediaBar.seekTo(position * 1000);
                    }
                }
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                @Override
                public void onPageScrollStateChanged(int state) { }
            });

            if(mAutoPageRunnable != null) {
                initMediaBar(vpi);
                // Auto paging uses no page animation; manual paging uses the depth transformer.
                mPager.setPageTransformer(false, new NoAnimationTransformer());
            }
            else {
                mPager.setPageTransformer(false, new DepthPageTransformer());
            }
            return vpi;
        }

        private void initMediaBar(final ViewPagerWrapper<ULoader, U, UAdapter> vpi) {
            MediaController.MediaPlayerControl controls = new ViewPagerMediaController(mPager) {
                @Override
                public void start() {
                    super.start();
                    // start posts ScrollRight at once, so the first step happens right away. pause
                    // removes pending steps, but a return to page 0 that is already scheduled
                    // still runs.
                    mHandler.post(mAutoPageRunnable);
                }

                @Override
                public void pause() {
                    super.pause();
                    mHandler.removeCallbacks(mAutoPageRunnable);
                }
            };

            // Requires setActivity and a layout that contains mediabar_layout.
            vpi.mMediaBar = (MediaBar) mActivity.findViewById(R.id.mediabar_layout);
            // The bar is given SCROLL_PERIOD, the same interval ScrollRight uses.
            vpi.mMediaBar.init(controls, SCROLL_PERIOD);
            vpi.mMediaBar.setVisibility(View.VISIBLE);
        }

        private void setAutoPage(ViewPagerWrapper<ULoader, U, UAdapter> vpi, int scroll) {
            switch (scroll) {
                case AUTO_SCROLL_RIGHT:
                    mAutoPageRunnable = vpi.mAutoPageRunnable;
                    break;
                default:
                    break;
            }
        }
    }
}
