/*
 * Builds a ViewPager page for each cursor row: getItem moves the cursor to the page's row, copies
 * each projection column into a Bundle by name, and attaches the Bundle to a fresh fragment made
 * by reflection. Since getItemPosition reports every page as gone, swapCursor makes the pager
 * rebuild all pages.
 */
package com.torterex.smarty.view.listeners;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per cursor row. Each page is a new F whose arguments hold the row's projection
 * columns as strings, keyed by column name.
 */
public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {

    private final Class<F> mFragmentClass;
    private final String[] mProjection;
    private Cursor mCursor;

    /**
     * The cursor may be null, and getCount then reports no pages. Every projection column must
     * exist in the cursor, or getItem throws.
     */
    public CursorPagerAdapter(FragmentManager fm, Class<F> fragmentClass, String[] projection, Cursor cursor) {
        super(fm);
        mFragmentClass = fragmentClass;
        mProjection = projection;
        mCursor = cursor;
    }

    @Override
    public Fragment getItem(int position) {
        mCursor.moveToPosition(position);
        Bundle args = new Bundle();
        for (String column : mProjection) {
            args.putString(column, mCursor.getString(mCursor.getColumnIndexOrThrow(column)));
        }
        F fragment;
        try {
            // The fragment class needs a no-argument constructor that reflection can reach; any
            // failure is rethrown unchecked.
            fragment = mFragmentClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return (mCursor == null) ? 0 : mCursor.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Only a different cursor triggers a refresh; the old one is not closed here.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor != mCursor) {
            mCursor = cursor;
            notifyDataSetChanged();
        }
    }
}
