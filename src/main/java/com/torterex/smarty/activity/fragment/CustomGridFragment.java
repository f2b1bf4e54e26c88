/*
 * Uses include_custom_grid_content as the fragment's view, keeping everything else from
 * FilteredListGridFragment.
 */
package com.torterex.smarty.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.smarty.R;

public abstract class CustomGridFragment extends FilteredListGridFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.include_custom_grid_content, container, false);
    }
}
