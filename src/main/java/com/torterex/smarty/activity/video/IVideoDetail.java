/*
 * Contract for the video detail component that an activity drives. It receives lifecycle,
 * state-saving, touch, configuration and options-menu events and exposes the media data source
 * being shown.
 */
package com.torterex.smarty.activity.video;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.torterex.smarty.domain.applogic.mediaLibrary.IMediaDataSource;

public interface IVideoDetail
{
    IMediaDataSource getMediaDataSource();

    void onStart();

    void onStop();

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstance);

    void onResume();

    void onPause();
    boolean isShowing();

    boolean onTouchEvent(MotionEvent event);
    void onConfigurationChanged(Configuration newConfig);

    boolean onCreateOptionsMenu(Menu menu);
    boolean onPrepareOptionsMenu(Menu menu);
    boolean onOptionsItemSelected(MenuItem item);
}
