/*
 * Tells the pull-to-refresh layout whether its scrolling content can still scroll up, so a refresh
 * starts only at the top. The content is the list given through the constructor or setChildView;
 * otherwise it is the first child, if that child is a list or a RecyclerView. Any other content
 * never blocks a refresh.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.torterex.smarty.R;

/**
 * Extension to the regular pull to refresh widget to better handle the scrolling list detection.
 */
public class GoProSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * When set, the first-child lookup is skipped entirely.
     */
    private AbsListView mChildView;

    public GoProSwipeRefreshLayout(Context context) {
        super(context);
        setColorSchemeResources(R.color.logo_light_blue, R.color.logo_dark_blue, R.color.gopro_black);
    }

    public GoProSwipeRefreshLayout(Context context, AbsListView childView) {
        this(context);
        setChildView(childView);
    }

    public GoProSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorSchemeResources(R.color.logo_light_blue, R.color.logo_dark_blue, R.color.gopro_black);

    }

    public void setChildView(AbsListView childView) {
        this.mChildView = childView;
    }

    /**
     * Handles pull to refresh for AbsListView children and also supports RecyclerView scrolling.
     */
    @Override
    public boolean canChildScrollUp() {
        AbsListView list = mChildView;
        RecyclerView rv = null;
        if (mChildView == null) {
            if (getChildCount() > 0) {
                if (getChildAt(0) instanceof AbsListView) {
                    list = ((AbsListView) getChildAt(0));
                } else if (getChildAt(0) instanceof RecyclerView) {
                    rv = (RecyclerView) getChildAt(0);
                }
            }
        }

        if (list != null) {
            // Can scroll up unless the first item is visible and its top sits exactly at the
            // list's top padding; a list with no children counts as at the top.
            return list.getFirstVisiblePosition() != 0 || (list.getChildAt(0) == null ? 0 : list.getChildAt(0).getTop() - list.getListPaddingTop()) != 0;
        } else if (rv != null) {
            // A negative direction asks whether the content can scroll up.
            return rv.canScrollVertically(-1);
        } else
            return false;

    }
}
