package com.torterex.smarty.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.torterex.smarty.R;

/**
 * Displays the list of camera modes in a vertical list. The available modes
 * are fetched through the mode adapter
 */
public class ModeListView extends LinearLayout {

    private ModeListObserver mDataSetObserver = null;
    private BaseAdapter mModeAdapter = null;
    private BaseAdapter mTitleAdapter = null;
    private int mMaxHeight = 0;

    public ModeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.include_mode_list, this, true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isEnabled()) { // swallow touches while disabled
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public void setModeAdapter(BaseAdapter modeAdapter, BaseAdapter titleAdapter) {
        // Detach from the old adapter so its changes no longer rebuild this view.
        if(mDataSetObserver != null && mModeAdapter != null) {
            mModeAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mTitleAdapter = titleAdapter;
        mModeAdapter = modeAdapter;
        // modeAdapter must not be null; rows are built before the observer is registered.
        refreshLayout();

        mDataSetObserver = new ModeListObserver();
        mModeAdapter.registerDataSetObserver(mDataSetObserver);
    }

    /**
     * Marks one of the child views of the list view as checked, and all others as unchecked
     * @param selectedIdx The index of the view to be checked
     */
    public void setCheckedChild(int selectedIdx) {
        // Children that are not Checkable are skipped; an index out of range leaves all unchecked.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof Checkable)
                ((Checkable) v).setChecked(i == selectedIdx);
        }
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    private void refreshLayout() {
        // clear and re-add children when the adapter data change
        removeAllViews();
        for (int i = 0; i < mModeAdapter.getCount(); i++) {
            // No convertView is passed, so the adapter builds each row anew.
            View itemView = mModeAdapter.getView(i, null, this);
            addView(itemView);
        }

    }

    class ModeListObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Any data change drops and rebuilds every row.
            refreshLayout();
        }
    }
}
