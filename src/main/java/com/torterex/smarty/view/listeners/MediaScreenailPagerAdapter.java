/*
 * Keeps its own copy of a media list and serves it to a ViewPager. Page fragments come from the
 * Callbacks' createDetailFragment, titles come from each item's toString, and getData maps a
 * position to an item. The duration strategy field starts as a fresh MediaItemDuration.
 * getDurationStrategy replaces it with the instance found or created through the fragment manager,
 * and getDuration uses whichever instance the field holds at that moment.
 */
package com.torterex.smarty.view.listeners;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;

import java.util.ArrayList;
import java.util.List;

public class MediaScreenailPagerAdapter<TData extends IThumbnailResource> extends FragmentStatePagerAdapter implements ViewPagerWrapper.MediaPagerAdapter<List<TData>, TData> {

    /**
     * A copy owned by this adapter, so changes to the caller's list show up only after setData
     * runs again.
     */
    private ArrayList<TData> mMediaList = new ArrayList<>();
    private MediaItemDuration<TData> mDurationStrategy = new MediaItemDuration<>();
    private FragmentManager mFragmentManager;
    private ViewPagerWrapper.Callbacks mCallbacks;

    public MediaScreenailPagerAdapter(FragmentManager fm, ViewPagerWrapper.Callbacks callbacks) {
        super(fm);
        mFragmentManager = fm;
        mCallbacks = callbacks;
    }

    @Override
    public void setData(List<TData> mediaList) {
        // The list is emptied first, so passing null leaves the adapter with a count of 0.
        mMediaList.clear();
        if (mediaList != null) {
            for (TData item : mediaList) {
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
        // Fragments still held by the manager report POSITION_NONE, so notifyDataSetChanged makes
        // the pager rebuild them instead of keeping stale pages.
        return mFragmentManager.getFragments().contains(object) ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public Fragment getItem(int position) {
        // Only the position is passed on; the callback must map it to an item itself, for example
        // through getData.
        return mCallbacks.createDetailFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position at or past the count gives an empty title instead of an
        // IndexOutOfBoundsException.
        return mMediaList == null  || position >= getCount()
                ? ""
                : mMediaList.get(position).toString();
    }

    public void clear() {
        if (mMediaList != null) {
            mMediaList.clear();
        }
    }

    @Override
    public TData getData(int position) {
        TData media = null;
        if (mMediaList != null) {
            // Positions at or past the end of the list return null.
            if (position < mMediaList.size()) {
                media = mMediaList.get(position);
            }
        }
        return media;
    }

    @Override
    public MediaItemDuration<TData> getDurationStrategy() {
        // Every call looks the instance up again and stores it in the field. getDuration therefore
        // uses the default instance until this method has run at least once, as
        // ViewPagerWrapper.setData does with non-null data.
        mDurationStrategy = MediaItemDuration.findOrCreateInstance(mFragmentManager);
        return mDurationStrategy;
    }

    @Override
    public String getDuration(TData item) {
        return mDurationStrategy.getDuration(item);
    }
}
