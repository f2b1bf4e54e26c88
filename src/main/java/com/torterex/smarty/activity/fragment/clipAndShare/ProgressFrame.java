package com.torterex.smarty.activity.fragment.clipAndShare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.WorkerThread;

import java.io.IOException;

/**
 * A wrapper class to represent a partially complete frame for the clipping process.
 */
public class ProgressFrame {
    private final long mSourceTimeMs;
    private final Uri mImageUri;

    private final int mWidth;
    private final int mHeight;

    /**
     * Package-private, so frames are only created inside this package, as ProgressImageListener
     * does.
     */
    ProgressFrame(long sourceTimeMs, Uri imageUri, int width, int height) {
        mSourceTimeMs = sourceTimeMs;
        mImageUri = imageUri;
        mWidth = width;
        mHeight = height;
    }

    /**
     *
     * @return the source time of this frame, used to sort and represent the point in time this frame is buffered for
     */
    public long getSourceTimeMs() {
        return mSourceTimeMs;
    }

    /**
     * Decodes the file at the uri's path from storage, so it must run off the main thread. Only
     * the path part of the uri is used.
     */
    @WorkerThread
    public Bitmap getAsBitmap() throws IOException {
        return BitmapFactory.decodeFile(this.mImageUri.getPath());
    }
}
