package com.torterex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for receivers, intents and filtering or printing collections.
 */
public class GPCommon {

    private static final String TAG = GPCommon.class.getSimpleName();

    /**
     * Decides whether an item is kept by {@link #select}.
     */
    public interface Filter<T> {
        boolean shouldInclude(T item);
    }

    /**
     * Turns an item into the text {@link #join} prints for it.
     */
    public interface IPrintDelegate<T> extends com.torterex.android.common.IPrintDelegate<T> {
    }

    /**
     * Unregisters the receiver; one that is not registered is only logged.
     */
    public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "receiver not registered: " + receiver);
        }
    }

    /**
     * True if some activity can handle the intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * The items the filter includes, in their order.
     */
    public static <T> ArrayList<T> select(List<T> items, Filter<T> filter) {
        ArrayList<T> result = new ArrayList<>();
        for (T item : items) {
            if (filter.shouldInclude(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Joins the delegate's text for each item with the separator between them.
     */
    public static <T> String join(Collection<T> items, com.torterex.android.common.IPrintDelegate<T> delegate, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<T> it = items.iterator(); it.hasNext(); ) {
            sb.append(delegate.print(it.next()));
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
