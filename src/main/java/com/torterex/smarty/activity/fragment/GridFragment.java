package com.torterex.smarty.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torterex.smarty.R;

/**
 * A ListFragment for a GridView. The content view must hold a GridView with id grid inside a
 * container with id gridContainer, a sibling progressContainer shown while the list is hidden, and
 * a TextView with id empty that the grid shows when its adapter is empty.
 */
public class GridFragment extends Fragment {

    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((GridView) parent, v, position, id);
        }
    };

    private ListAdapter mAdapter;
    protected GridView mGrid;
    protected View mNoMediaContentView;
    private View mProgressContainer;
    private View mGridContainer;
    private boolean mGridShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.include_grid_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureGrid();
    }

    @Override
    public void onDestroyView() {
        mGridShown = false;
        mGrid = null;
        mNoMediaContentView = mProgressContainer = mGridContainer = null;
        super.onDestroyView();
    }

    /**
     * Called when an item of the grid is clicked. Does nothing here.
     */
    public void onListItemClick(GridView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        final boolean hadAdapter = mAdapter != null;
        mAdapter = adapter;
        if (mGrid != null) {
            mGrid.setAdapter(adapter);
            // The first adapter ends the progress state, animated only once the view is attached.
            if (!mGridShown && !hadAdapter) {
                setListShown(true, getView().getWindowToken() != null);
            }
        }
    }

    public void setSelection(int position) {
        ensureGrid();
        mGrid.setSelection(position);
    }

    /**
     * Null before the content view exists or after it is destroyed.
     */
    public GridView getGridView() {
        ensureGrid();
        return mGrid;
    }

    /**
     * Sets the text of the empty view and lets the grid show it while its adapter is empty.
     */
    public void setEmptyText(int resId) {
        ensureGrid();
        ((TextView) mNoMediaContentView).setText(resId);
        mGrid.setEmptyView(mNoMediaContentView);
    }

    /**
     * Shows the grid (true) or the progress indicator (false), with a fade.
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void setListShown(boolean shown, boolean animate) {
        ensureGrid();
        if (mGridShown == shown) {
            return;
        }
        mGridShown = shown;
        final View in = shown ? mGridContainer : mProgressContainer;
        final View out = shown ? mProgressContainer : mGridContainer;
        if (animate) {
            out.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            in.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        } else {
            out.clearAnimation();
            in.clearAnimation();
        }
        out.setVisibility(View.GONE);
        in.setVisibility(View.VISIBLE);
    }

    private void ensureGrid() {
        final View root = getView();
        if (mGrid != null || root == null) {
            return;
        }
        mNoMediaContentView = root.findViewById(R.id.empty);
        mProgressContainer = root.findViewById(R.id.progressContainer);
        mGridContainer = root.findViewById(R.id.gridContainer);
        mGrid = (GridView) root.findViewById(R.id.grid);
        mGridShown = true;
        mGrid.setOnItemClickListener(mOnClickListener);
        if (mAdapter != null) {
            final ListAdapter adapter = mAdapter;
            mAdapter = null;
            setListAdapter(adapter);
        } else {
            // Without an adapter the data is not there yet, so the progress indicator shows first.
            setListShown(false, false);
        }
    }
}
