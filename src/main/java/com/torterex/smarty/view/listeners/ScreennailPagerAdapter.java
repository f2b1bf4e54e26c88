/*
 * Serves a copied list of thumbnail resources to a ViewPager as detail fragments made by the
 * Callbacks. getData maps positions to items, and titles come from each item's toString. Durations
 * come from a MediaItemDuration field that starts as a fresh instance and is replaced by the one
 * scoped to the fragment manager whenever getDurationStrategy is called. Every duration lookup is
 * written to the info log.
 */
package com.torterex.smarty.view.listeners;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torterex.common.Log;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;

import java.util.ArrayList;
import java.util.List;

public class ScreennailPagerAdapter<T extends IThumbnailResource> extends FragmentStatePagerAdapter implements ViewPagerWrapper.MediaPagerAdapter<List<T>, T> {
    public static final String TAG = ScreennailPagerAdapter.class.getSimpleName();

    private ArrayList<T> mMediaList = new ArrayList<>();
    private MediaItemDuration<T> mDurationStrategy = new MediaItemDuration<>();
    private FragmentManager mFragmentManager;
    private ViewPagerWrapper.Callbacks mCallbacks;

    public ScreennailPagerAdapter(FragmentManager fm, ViewPagerWrapper.Callbacks callbacks) {
        super(fm);
        mFragmentManager = fm;
        mCallbacks = callbacks;
    }

    @Override
    public void setData(List<T> mediaList) {
        // Emptied before refilling, so setData(null) leaves zero pages.
        mMediaList.clear();
        if (mediaList != null) {
            for (T item : mediaList) {
                mMediaList.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        return mMediaList == null ? 0 : mMediaList.size();
    }


    @Override
    public int getItemPosition(Object object) {
        // Pages whose fragment the manager still holds report POSITION_NONE, so a data change
        // rebuilds them rather than showing old content.
        return mFragmentManager.getFragments().contains(object) ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public Fragment getItem(int position) {
        // Fragment creation is left to the callbacks, which get only the position.
        return mCallbacks.createDetailFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions at or past the count get an empty title rather than an exception.
        return mMediaList == null || position >= getCount()
                ? ""
                : mMediaList.get(position).toString();
    }

    public void clear() {
        if (mMediaList != null) {
            mMediaList.clear();
        }
    }

    @Override
    public T getData(int position) {
        T media = null;
        if (mMediaList != null) {
            // An index past the end gives null, which ViewPagerWrapper's media search skips.
            if (position < mMediaList.size()) {
                media = mMediaList.get(position);
            }
        }
        return media;
    }

    @Override
    public MediaItemDuration<T> getDurationStrategy() {
        // Each call stores the instance found through the fragment manager. Until it has run,
        // getDuration queries the default instance created with the field.
        mDurationStrategy = MediaItemDuration.findOrCreateInstance(mFragmentManager);
        return mDurationStrategy;
    }

    @Override
    public String getDuration(T item) {
        String duration = mDurationStrategy.getDuration(item);
        // item must be non-null here, because toString is called on it to build the log line.
        Log.i(TAG, item.toString() + " duration " + duration);
        return duration;
    }
}
