/*
 * Backs an Android list adapter with a List of models, reporting the list size as the count and
 * each position as its own item id.
 */
package com.torterex.android.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic data adapter super class.
 * 
 */
public abstract class BaseModelAdapter<TModel> extends BaseAdapter {

    protected List<TModel> mData = new ArrayList<TModel>();

    public BaseModelAdapter() {
        this(new ArrayList<TModel>());
    }

    /**
     * Keeps the given list itself, so changes the caller makes to it show through, unlike setData.
     */
    public BaseModelAdapter(List<TModel> data) {
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public TModel getItem(int position) {
        // Positions at or past the end give null rather than throwing.
        if (mData.size() <= position) {
            return null;
        }

        return mData.get(position);
    }

    /**
     * A null list is ignored; any other list is copied.
     */
    public void setData(List<TModel> data) {
        if (data != null) {
            mData = new ArrayList<TModel>(data);
        }
    }
}
