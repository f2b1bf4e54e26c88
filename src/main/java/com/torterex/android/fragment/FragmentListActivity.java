package com.torterex.android.fragment;

import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A support FragmentActivity whose content is a single ListView, created on first use.
 */
public class FragmentListActivity extends FragmentActivity {

    private ListView mList;

    public ListView getListView() {
        if (mList == null) {
            mList = new ListView(this);
            mList.setId(android.R.id.list);
            setContentView(mList);
        }
        return mList;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }
}
