package com.torterex.smarty.activity.fragment.clipAndShare;

import android.net.Uri;

/**
 * Since relay share is done by downloading the file, we have to tell the activity how much progress it is making,
 * so it can show progress to the user.
 */
public interface RelayShareDownloadResultCallbacks {
    void onRelayShareDownloadStart(int fileSize);
    /**
     * Each update carries both the current and total size, so progress can be computed from one
     * call alone.
     */
    void onRelayShareDownloadOngoing(int currentSize, int fileSize);
    void onRelayShareDownloadFailed();
    void onRelayShareDownloadComplete(Uri uri);
}
