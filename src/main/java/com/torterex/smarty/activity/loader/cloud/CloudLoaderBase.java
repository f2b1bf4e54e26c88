/*
 * Serves as the base for list loaders whose first load asks the subclass to trigger a fetch and
 * whose later loads do not. loadData() hands off to the current strategy. The trigger strategy
 * switches the current strategy to the standard one and then calls loadData(true), so only the
 * first call on a loader instance passes true.
 */
package com.torterex.smarty.activity.loader.cloud;

import android.content.Context;

import com.torterex.android.AsyncListLoader;

import java.util.List;

public abstract class CloudLoaderBase<TResult> extends AsyncListLoader<TResult>
{
    interface LoadDataStrategy<T>
    {
        List<T> loadDataHelper();
    }

    private final LoadDataStrategy<TResult> mTriggerGetLoader = new LoadDataStrategy<TResult>()
    {
        @Override
        public List<TResult> loadDataHelper()
        {
            // The switch happens before the load, so even if loadData(true) throws, every later
            // load passes false.
            mCurrentStrategy = mStandardLoader;
            return loadData(true);
        }
    };

    private final LoadDataStrategy<TResult> mStandardLoader = new LoadDataStrategy<TResult>()
    {
        @Override
        public List<TResult> loadDataHelper()
        {
            return loadData(false);
        }
    };

    abstract protected List<TResult> loadData(boolean triggerGet);

    // The first load triggers a get; later loads switch to the standard loader.
    private LoadDataStrategy<TResult> mCurrentStrategy = mTriggerGetLoader;

    protected CloudLoaderBase(Context context)
    {
        super(context);
    }

    @Override
    final protected List<TResult> loadData()
    {
        return mCurrentStrategy.loadDataHelper();
    }
}
