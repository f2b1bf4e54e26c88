/*
 * Holds a single no-op IVideoDetail for the video detail screens to use until a real one is set.
 */
package com.torterex.smarty.activity.video;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.torterex.smarty.domain.applogic.mediaLibrary.IMediaDataSource;

/**
 * Constants of the video detail screens.
 */
public final class VideoDetailConstants {

    /**
     * Stands in until the real detail exists: ignores every call, shows nothing, has no menu and
     * no media.
     */
    public static final IVideoDetail EMPTY_VIDEO_DETAIL = new IVideoDetail() {
        // Null, not an empty source, so callers must check for null before use.
        @Override public IMediaDataSource getMediaDataSource() { return null; }
        @Override public void onStart() {}
        @Override public void onStop() {}
        @Override public void onSaveInstanceState(Bundle outState) {}
        @Override public void onRestoreInstanceState(Bundle savedInstance) {}
        @Override public void onResume() {}
        @Override public void onPause() {}
        @Override public boolean isShowing() { return false; }
        // Returning false leaves the touch unconsumed, so other handlers still get it.
        @Override public boolean onTouchEvent(MotionEvent event) { return false; }
        @Override public void onConfigurationChanged(Configuration newConfig) {}
        // With false from the create hook, the activity shows no options menu for this detail.
        @Override public boolean onCreateOptionsMenu(Menu menu) { return false; }
        @Override public boolean onPrepareOptionsMenu(Menu menu) { return false; }
        @Override public boolean onOptionsItemSelected(MenuItem item) { return false; }
    };

    /**
     * A private constructor, so the class only holds constants and is never instantiated.
     */
    private VideoDetailConstants() {
    }
}
