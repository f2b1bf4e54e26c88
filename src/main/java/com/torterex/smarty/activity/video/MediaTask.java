/*
 * Base for background media jobs run on AsyncTask. A subclass Builder gathers the context, action,
 * media id, user id and listeners. The subclass does its work in doInBackground, and onPostExecute
 * hands the result to the obtain or delete listener that the action selects. The context is held
 * weakly, and the listener is skipped once that context has been collected.
 */
package com.torterex.smarty.activity.video;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class MediaTask<T> extends AsyncTask<Class<T>, Void, T> {

    /**
     * Weak so this task does not keep the context reachable; onPostExecute checks it before
     * calling back.
     */
    protected final WeakReference<Context> mActivityWeakReference;
    protected final Action mAction;
    protected final long mMediaId;
    protected final String mGoProUserId;

    protected final IObtainListener<T> mObtainListener;
    protected final IDeleteListener<T> mDeleteListener;

    public MediaTask(final Builder builder) {
        this.mActivityWeakReference = new WeakReference<>(builder.mActivity);
        this.mAction = builder.mAction;
        this.mMediaId = builder.mMediaId;
        this.mGoProUserId = builder.mGoProUserId;
        this.mObtainListener = builder.mObtainListener;
        this.mDeleteListener = builder.mDeleteListener;
    }

    /**
     * Runs on a background thread; its return value is what onPostExecute delivers to the
     * listener.
     */
    @Override
    protected abstract T doInBackground(final Class<T>... params);

    @Override
    protected void onPostExecute(final T result) {
        Context activity = mActivityWeakReference.get();
        // Only the listener matching mAction is called. For example, a task built with DELETE
        // calls onMediaDeleted even if an obtain listener was also set.
        switch (mAction) {
            case GET:
                if (activity != null) {
                    mObtainListener.onMediaObtained(result);
                }
                break;
            case DELETE:
                if (activity != null) {
                    mDeleteListener.onMediaDeleted(result);
                }
                break;
            default:
                break;
        }
    }

    public abstract static class Builder<T> {
        private Context mActivity;
        private Action mAction;
        private long mMediaId;
        private String mGoProUserId;

        /**
         * These no-op defaults stay in place when no setter is called, so onPostExecute can call
         * through without a null check.
         */
        private IObtainListener<T> EMPTY_OBTAIN_LISTENER = new IObtainListener<T>() {
            @Override
            public void onMediaObtained(T media) {

            }
        };

        private IDeleteListener<T> EMPTY_DELETE_LISTENER = new IDeleteListener<T>() {
            @Override
            public void onMediaDeleted(T media) {

            }
        };

        private IObtainListener<T> mObtainListener = EMPTY_OBTAIN_LISTENER;
        private IDeleteListener<T> mDeleteListener = EMPTY_DELETE_LISTENER;

        protected Builder(final Context activity, final Action action, final long mediaId) {
            this.mActivity = activity;
            this.mAction = action;
            this.mMediaId = mediaId;
        }

        public Builder setObtainListener(final IObtainListener<T> listener) {
            this.mObtainListener = listener;
            return this;
        }

        public Builder setDeleteListener(final IDeleteListener<T> listener) {
            this.mDeleteListener = listener;
            return this;
        }

        public Builder setGoProUserId(final String goProUserId) {
            this.mGoProUserId = goProUserId;
            return this;
        }

        public abstract MediaTask<T> build();
    }

    public interface IObtainListener<T> {
        void onMediaObtained(T media);
    }

    public interface IDeleteListener<T> {
        void onMediaDeleted(T media);
    }

    public enum Action {
        GET, DELETE
    }
}
