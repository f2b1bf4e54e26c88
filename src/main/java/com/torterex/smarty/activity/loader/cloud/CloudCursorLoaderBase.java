/*
 * Provides a CursorLoader that, when it starts, queries its base URI with two extra query
 * parameters set to "true", and goes back to the plain URI once a cursor is delivered. The
 * mStarting flag marks the span of super.onStartLoading, so a force load started inside it also
 * uses the parameterized URI. Reloads that begin after a delivery, outside onStartLoading, query
 * the base URI.
 */
package com.torterex.smarty.activity.loader.cloud;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.torterex.smarty.domain.applogic.data.SelectionParameters;
import com.torterex.smarty.util.LogUtils;

public class CloudCursorLoaderBase extends CursorLoader
{
    private final Uri mBaseUri;

    private boolean mStarting;

    public CloudCursorLoaderBase(Context context, Uri uri, String[] projection, SelectionParameters selection, String sortOrder)
    {
        // The selection must not be null, since its getters are called directly here.
        super(context, uri, projection, selection.getSelection(), selection.getSelectionArgs(), sortOrder);
        mBaseUri = uri;
    }

    interface LoadDataStrategy
    {
        Uri transformUri(Uri baseUri);
    }

    private static final String TRUE_STRING = String.valueOf(Boolean.TRUE);

    private final LoadDataStrategy mTriggerGetLoader = new LoadDataStrategy()
    {
        @Override
        public Uri transformUri(Uri baseUri)
        {
            // A null base URI stays null instead of failing in buildUpon.
            if (baseUri == null)
            {
                return null;
            }

            return baseUri.buildUpon().appendQueryParameter("schedule_get_override",
                                                            TRUE_STRING)
                          .appendQueryParameter("trigger_sync_boolean",
                                                TRUE_STRING)
                          .build();
        }
    };

    @Override
    protected void onStartLoading()
    {
        setUri(mTriggerGetLoader.transformUri(mBaseUri));
        LogUtils.dump("GoProSyncAdapter", "start loading: ", getUri());
        mStarting = true;
        super.onStartLoading();
        mStarting = false;
    }

    @Override
    protected void onForceLoad()
    {
        // Only a force load reached from onStartLoading gets the parameterized URI. Any other
        // force load keeps the current URI, which is the base URI once a result has been
        // delivered.
        if (mStarting)
        {
            setUri(mTriggerGetLoader.transformUri(mBaseUri));
        }
        super.onForceLoad();
    }

    @Override
    public void deliverResult(Cursor data)
    {
        // Restoring the base URI before delivery keeps later content-change reloads from carrying
        // the trigger parameters.
        setUri(mBaseUri);
        LogUtils.dump("GoProSyncAdapter", "deliver results: ", getUri());
        super.deliverResult(data);
    }
}
