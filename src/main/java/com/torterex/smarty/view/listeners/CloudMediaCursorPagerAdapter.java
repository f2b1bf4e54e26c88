/*
 * Adapts a Cursor of cloud media rows to the media pager contract. The CursorPagerAdapter base
 * builds MediaLibraryCloudMediaDetailFragment pages from the cursor, while getData re-reads one
 * row into a CloudMediaThumbnail for ViewPagerWrapper. Duration lookups go through a strategy
 * fetched from the fragment manager on first use.
 */
package com.torterex.smarty.view.listeners;

import android.database.Cursor;
import android.support.v4.app.FragmentManager;

import com.torterex.smarty.activity.fragment.MediaLibraryCloudMediaDetailFragment;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaItemDuration;
import com.torterex.smarty.domain.cloud.CloudMediaSerializer;
import com.torterex.smarty.domain.model.mediaLibrary.CloudMediaThumbnail;

public class CloudMediaCursorPagerAdapter
        extends CursorPagerAdapter<MediaLibraryCloudMediaDetailFragment>
        implements ViewPagerWrapper.MediaPagerAdapter<Cursor, CloudMediaThumbnail> {

    private FragmentManager mFragmentManager;
    private MediaItemDuration<CloudMediaThumbnail> mDurationStrategy;

    public CloudMediaCursorPagerAdapter(
            FragmentManager fm, String[] projection, Cursor cursor) {
        super(fm, MediaLibraryCloudMediaDetailFragment.class, projection, cursor);

        mFragmentManager = fm;
    }

    @Override
    public void setData(Cursor data) {
        swapCursor(data);
    }

    @Override
    public CloudMediaThumbnail getData(int position) {
        Cursor c = getCursor();
        // The cursor moves to the requested row before it is read. A missing cursor, or a position
        // that moveToPosition rejects because it is out of range, gives null instead of an
        // exception.
        if ((c != null) && c.moveToPosition(position)) {
            return new CloudMediaThumbnail(CloudMediaSerializer.fromMedia(c).build());
        }
        return null;
    }

    @Override
    public String getDuration(CloudMediaThumbnail data) {
        return getDurationStrategy().getDuration(data);
    }

    @Override
    public MediaItemDuration<CloudMediaThumbnail> getDurationStrategy() {
        // Looked up once on first use and then kept, so every later duration call reuses the same
        // instance.
        if (mDurationStrategy == null) {
            mDurationStrategy = MediaItemDuration.findOrCreateCloudInstance(mFragmentManager);
        }
        return mDurationStrategy;
    }

    @Override
    public int getItemPosition(Object object) {
        // Any object the fragment manager still holds reports POSITION_NONE, so the pager drops
        // and rebuilds that page after notifyDataSetChanged. Other objects keep their place.
        return mFragmentManager.getFragments().contains(object) ? POSITION_NONE : POSITION_UNCHANGED;
    }
}
