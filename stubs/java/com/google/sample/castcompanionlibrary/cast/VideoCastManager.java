package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the Cast Companion Library's VideoCastManager: there are no cast devices, so it is
 * never connected, hides the cast button and holds its consumers without ever calling them; not
 * the real library.
 */
public final class VideoCastManager {
    private static VideoCastManager sInstance;

    private final String mApplicationId;
    private final Set<IVideoCastConsumer> mConsumers = new CopyOnWriteArraySet<>();
    private Context mContext;
    private int mFeatures;

    private VideoCastManager(Context context, String applicationId) {
        mContext = context;
        mApplicationId = applicationId;
    }

    /** Makes the one manager on the first call; the target activity and namespace go unused. */
    public static synchronized VideoCastManager initialize(Context context, String applicationId,
            Class<?> targetActivity, String dataNamespace) {
        if (sInstance == null) {
            sInstance = new VideoCastManager(context, applicationId);
        }
        return sInstance;
    }

    public void enableFeatures(int features) {
        mFeatures = features;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /** Hides the menu's cast item, as no device can be picked. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) {
            item.setVisible(false);
        }
        return item;
    }

    public boolean isConnected() {
        return false;
    }

    public void addVideoCastConsumer(IVideoCastConsumer listener) {
        mConsumers.add(listener);
    }

    public void removeVideoCastConsumer(IVideoCastConsumer listener) {
        mConsumers.remove(listener);
    }

    /** Null: there is no session, so no player. */
    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return null;
    }

    /** Null: there is no session, so no client. */
    public GoogleApiClient getApiClient() {
        return null;
    }

    public void startCastControllerActivity(Context context, MediaInfo mediaInfo, int position,
            boolean shouldStart) {
        throw new IllegalStateException("no cast session");
    }
}
