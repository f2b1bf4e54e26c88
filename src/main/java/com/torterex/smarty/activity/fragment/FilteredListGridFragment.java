/*
 * Base for grid fragments whose items can be filtered by media type. The options menu adds a
 * filter item that opens a popup. Picking an entry sets the filter code and the action-bar
 * subtitle, then calls the subclass's reloadItems, which reads the choice through getFilterType.
 * Filter and subtitle are saved in onSaveInstanceState, restored in onActivityCreated, and the
 * subtitle is applied again on each resume.
 */
package com.torterex.smarty.activity.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;

public abstract class FilteredListGridFragment extends GridFragment {

    /**
     * Filter codes returned by getFilterType; FILTER_ALL is the default on first creation.
     */
    protected static final int FILTER_ALL = 0;
    protected static final int FILTER_VIDEOS = 1;
    protected static final int FILTER_PHOTOS = 2;
    protected static final int FILTER_MULTISHOT = 3;

    private final static String KEY_FILTER = "keyFilter";
    private final static String KEY_ACTIVITY_SUBTITLE = "keyActivitySubtitle";

    private String mActivitySubtitle;
    private int mFilter;
    private PopupMenu mFilterPopup = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Missing values fall back to an empty subtitle and FILTER_ALL.
            mActivitySubtitle = savedInstanceState.getString(KEY_ACTIVITY_SUBTITLE, "");
            mFilter = savedInstanceState.getInt(KEY_FILTER, FILTER_ALL);
        } else {
            mActivitySubtitle = "";
            mFilter = FILTER_ALL;
        }

        setSubtitle(mActivitySubtitle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapply the current subtitle.
        setSubtitle(mActivitySubtitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_ACTIVITY_SUBTITLE, mActivitySubtitle);
        outState.putInt(KEY_FILTER, mFilter);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_filter_media, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_filter:
                onMediaFilterItemSelected();
                break;
            default:
                break;
        }
        // The filter item is handled here, but the call still goes to super, and super's result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    protected int getFilterType() {
        return mFilter;
    }

    /**
     * Does nothing when the menu is null or has no filter item.
     */
    protected void enableFilterMediaMenuItem(Menu menu, boolean enable) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.menu_item_filter);
            if (menuItem != null) menuItem.setVisible(enable);
        }
    }

    protected void setSubtitle(String subTitle) {
        // The host must be a SmartyActivityBase with a support action bar, or the cast fails.
        SmartyActivityBase activity = (SmartyActivityBase) getActivity();
        activity.getSupportActionBar().setSubtitle(subTitle);
    }

    private void onMediaFilterItemSelected() {
        // The popup is built once and reused, anchored to the filter item's view in the activity.
        if (mFilterPopup == null) {
            mFilterPopup = new PopupMenu(getActivity(), getActivity().findViewById(R.id.menu_item_filter));
            mFilterPopup.inflate(R.menu.menu_filter_grid);
            mFilterPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_item_filter_grid_all:
                            // Null clears the subtitle for the unfiltered view.
                            mActivitySubtitle = null;
                            mFilter = FILTER_ALL;
                            break;
                        case R.id.menu_item_filter_grid_photos:
                            mActivitySubtitle = getString(R.string.filter_photos);
                            mFilter = FILTER_PHOTOS;
                            break;
                        case R.id.menu_item_filter_grid_videos:
                            mActivitySubtitle = getString(R.string.filter_videos);
                            mFilter = FILTER_VIDEOS;
                            break;
                        case R.id.menu_item_filter_grid_multishot:
                            mActivitySubtitle = getString(R.string.filter_multishot);
                            mFilter = FILTER_MULTISHOT;
                            break;
                        default:
                            break;
                    }

                    // Runs on every click, including unknown items that leave the filter
                    // unchanged, so subclasses reload even then.
                    setSubtitle(mActivitySubtitle);
                    reloadItems();

                    return true;
                }
            });
        }

        mFilterPopup.show();
    }

    protected abstract void reloadItems();

}
