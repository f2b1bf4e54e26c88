/*
 * Receives progress, completion and error reports for media clip jobs, each keyed by its job id.
 */
package com.torterex.internal.service;

import android.net.Uri;

public interface IMediaClipServiceJobStatus
{
    // job states
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_PREPARING = 1;
    /**
     * ImageClipJob reports PREPARING, PROCESSING and DONE, and sends its failures through
     * notifyError.
     */
    public static final int STATE_PROCESSING = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_FAIL = 4;
    public static final int STATE_CANCELLING = 5;
    public static final int STATE_CANCELLED = 6;

    void notifyProgress(long id, int state);

    void notifyProgress(long id, int state, long elapsedTimeMs, long lengthMs, long outputMs);

    void notifyCompletion(long id, Uri fileUri, String mimeType);

    void notifyError(final long id, final String errMsg);
}
