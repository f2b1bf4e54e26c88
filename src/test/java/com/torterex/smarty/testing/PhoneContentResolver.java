package com.torterex.smarty.testing;

import android.accounts.Account;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two parts of the phone's content service that Robolectric's lacks: the sync queue (every sync the
 * app requests is kept in order, for {@link PhoneHost#runRequestedSyncs()}; Robolectric keeps only
 * the last extras of an account), and a change notified on a URI also reaching the observers of the
 * URIs below it.
 */
@Implements(ContentResolver.class)
public class PhoneContentResolver extends ShadowContentResolver {

    /** One requested sync. */
    static final class SyncRequest {
        final Account account;
        final String authority;
        final Bundle extras;

        SyncRequest(Account account, String authority, Bundle extras) {
            this.account = account;
            this.authority = authority;
            this.extras = extras;
        }
    }

    private static final ArrayDeque<SyncRequest> sRequested = new ArrayDeque<>();
    private static final Map<ContentObserver, Uri> sObserved = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected void registerContentObserver(Uri uri, boolean notifyForDescendents, ContentObserver observer) {
        super.registerContentObserver(uri, notifyForDescendents, observer);
        sObserved.put(observer, uri);
    }

    @Implementation
    @Override
    protected void unregisterContentObserver(ContentObserver observer) {
        super.unregisterContentObserver(observer);
        sObserved.remove(observer);
    }

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        String below = uri.getPath() == null || uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
        for (Map.Entry<ContentObserver, Uri> e : sObserved.entrySet()) {
            Uri at = e.getValue();
            if (e.getKey() != observer && String.valueOf(uri.getAuthority()).equals(at.getAuthority()) && below != null
                    && at.getPath() != null && at.getPath().startsWith(below))
                e.getKey().dispatchChange(false, uri);
        }
    }

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        synchronized (sRequested) {
            sRequested.add(new SyncRequest(account, authority, new Bundle(extras)));
        }
    }

    /** The oldest sync request not yet run, or null. */
    static SyncRequest nextRequest() {
        synchronized (sRequested) {
            return sRequested.poll();
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        sObserved.clear();
        synchronized (sRequested) {
            sRequested.clear();
        }
    }
}
