package com.torterex.android;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads a list off the main thread through {@link #loadData()}, keeps the last list for
 * redelivery and reloads whenever the observer given to {@link #registerDataObserver} reports a
 * change.
 */
public abstract class AsyncListLoader<T> extends AsyncTaskLoader<List<T>> {

    private List<T> mData;
    private ContentObserver mObserver;

    public AsyncListLoader(Context context) {
        super(context);
    }

    protected abstract List<T> loadData();

    /**
     * Registers the observer on whatever content the list is read from; called once per start.
     */
    protected abstract void registerDataObserver(ContentObserver observer);

    /**
     * Undoes {@link #registerDataObserver}; by default unregisters it from the content resolver.
     */
    protected void unregisterDataObserver(ContentObserver observer) {
        getContext().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public List<T> loadInBackground() {
        return loadData();
    }

    @Override
    public void deliverResult(List<T> data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (mObserver == null) {
            mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };
            registerDataObserver(mObserver);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
        if (mObserver != null) {
            unregisterDataObserver(mObserver);
            mObserver = null;
        }
    }
}
