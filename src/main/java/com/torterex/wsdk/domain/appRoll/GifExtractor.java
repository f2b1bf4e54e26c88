/*
 * Builds animated GIFs in memory on a background thread and hands the encoded bytes to a listener.
 * Each public entry point queues an AsyncTask whose doInBackground runs either the timed frame
 * loop or the image-decoding loop. Both loops write through the shared mEncoder into a fresh
 * ByteArrayOutputStream, and onPostExecute passes that stream on, empty when the input is
 * rejected. extractGif additionally requires mDataSourceSet to be true beforehand.
 */
package com.torterex.wsdk.domain.appRoll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifExtractor {

    public interface EventListener {
        public void onDataSourceSet();

        public void onOutputReady(ByteArrayOutputStream stream);

        public void onFrameExtractionStart(int index, int count);

        public void onFrameExtractionComplete(int index, int count);
    }

    public static final String TAG = GifExtractor.class.getSimpleName();

    protected static final int DEFAULT_OUTPUT_WIDTH = 960;
    protected static final int DEFAULT_OUTPUT_HEIGHT = 540;
    /**
     * No-op listener used whenever none is set, so both loops and onPostExecute call back without
     * checking for null.
     */
    private static final EventListener EMPTY_EVENT_LISTENER = new EventListener() {
        @Override
        public void onDataSourceSet() {
        }

        @Override
        public void onOutputReady(ByteArrayOutputStream stream) {
        }

        @Override
        public void onFrameExtractionStart(int index, int count) {
        }

        @Override
        public void onFrameExtractionComplete(int index, int count) {
        }
    };

    /**
     * volatile so a value written on one thread is seen by the check in extractGif on another.
     */
    protected volatile boolean mDataSourceSet;
    protected EventListener mEventListener = EMPTY_EVENT_LISTENER;
    protected final Context mContext;
    private AnimatedGifEncoder mEncoder;
    private final Uri mUri;

    public GifExtractor(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    /**
     * Throws on the calling thread, before any task is queued, when mDataSourceSet is false; start
     * and end must share one unit, and the frame delay comes out in the unit of outputDuration.
     */
    public void extractGif(final long start, final long end, final int frames, final long outputDuration) throws IllegalStateException {
        if (!mDataSourceSet) {
            throw new IllegalStateException("data source not set");
        }
        // The serial executor runs queued tasks one at a time in submission order, so tasks from
        // the two entry points never use the shared mEncoder together.
        new AsyncTask<Void, Void, ByteArrayOutputStream>() {
            @Override
            protected ByteArrayOutputStream doInBackground(Void... params) {
                return internalExtract(start, end, frames, outputDuration);
            }

            @Override
            protected void onPostExecute(ByteArrayOutputStream byteArrayOutputStream) {
                // Runs on the main thread; the listener gets the stream even when it is empty.
                mEventListener.onOutputReady(byteArrayOutputStream);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Unlike extractGif, no data source is required; uris must not be null, and an empty array
     * yields an empty stream.
     */
    public void createGifFromImages(final Uri[] uris, final long outputDuration) throws IllegalStateException {
        new AsyncTask<Void, Void, ByteArrayOutputStream>() {
            @Override
            protected ByteArrayOutputStream doInBackground(Void... params) {
                return internalCreateGif(uris, outputDuration);
            }

            @Override
            protected void onPostExecute(ByteArrayOutputStream byteArrayOutputStream) {
                mEventListener.onOutputReady(byteArrayOutputStream);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void setEventListener(EventListener eventListener) {
        if (eventListener == null) {
            eventListener = EMPTY_EVENT_LISTENER;
        }
        mEventListener = eventListener;
    }

    /**
     * Always returns a stream, which is empty when start >= end or frames < 1.
     */
    private ByteArrayOutputStream internalExtract(long start, long end, int frames, long outputDuration) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        if (start >= end) {
            Log.e(TAG, "invalid start/end, " + start + "," + end);
            return os;
        }
        if (frames < 1) {
            Log.e(TAG, "invalid frameCount, " + frames);
            return os;
        }

        // Step between sample times. With start 0, end 1000 and frames 5 it is 250, sampling 0,
        // 250, 500, 750 and 1000. Integer division can shorten the span: frames 4 gives 333 and
        // samples 0, 333, 666 and 999. A single frame uses end - start + 1 so the loop runs
        // exactly once.
        long increment = frames > 1 ? (end - start) / (frames - 1) : end - start + 1;
        long srcDelay = end - start;

        // Scales the source step into the output duration: outputDuration 2000, increment 250 and
        // srcDelay 1000 give a delay of 500 per frame.
        long destDelay = outputDuration * increment / srcDelay;

        mEncoder = new AnimatedGifEncoder();
        mEncoder.setRepeat(0);
        // The long delay is narrowed to int here.
        mEncoder.setDelay((int) destDelay);

        int position = 0;
        Bitmap bitmap = null;

        try {
            mEncoder.start(os);
            // no frame source is attached, so every frame is reported as null
            for (long j = start; j <= end; j += increment) {
                if (bitmap != null) {
                    mEncoder.addFrame(bitmap);
                    bitmap.recycle();
                    bitmap = null;
                    mEventListener.onFrameExtractionComplete(position, frames);
                } else {
                    Log.w(TAG, "null frame");
                }
                // position advances for null frames too, so completion indices follow the sample
                // position, not the number of frames added.
                position++;
            }
            // finish and clearing mEncoder happen only when the loop completes; on an exception
            // the finally block only recycles the bitmap.
            mEncoder.finish();
            mEncoder = null;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        return os;
    }

    private ByteArrayOutputStream internalCreateGif(final Uri[] uris, long outputDuration) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        if (uris.length == 0) {
            Log.e(TAG, "empty uris");
            return os;
        }

        mEncoder = new AnimatedGifEncoder();
        mEncoder.setRepeat(0);

        // With several images the output duration is split over the gaps between them, so 3000
        // over 4 images gives 1000 per frame; a single image keeps the encoder's own delay.
        if (uris.length > 1) {
            long increment = outputDuration / (uris.length - 1);
            mEncoder.setDelay((int) increment);
        }

        int position = 0;
        int count = uris.length;
        InputStream is = null;
        Bitmap bitmap = null;

        try {
            mEncoder.start(os);
            for (final Uri uri : uris) {
                is = mContext.getContentResolver().openInputStream(uri);
                // The stream is opened twice: this first read only measures the image, then
                // inJustDecodeBounds is cleared and a fresh stream is decoded with the sample size
                // chosen for a 480 by 360 target.
                BitmapFactory.Options options = GPStreamUtil.decodeBitmapSize(is);

                int sampleSize = GPStreamUtil.calculateInSampleSize(options, 480, 360);

                is.close();
                is = null;

                is = mContext.getContentResolver().openInputStream(uri);

                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;

                bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();
                is = null;

                if (bitmap != null) {
                    mEncoder.addFrame(bitmap);
                    // The reference is dropped without recycle, so the finally block never
                    // recycles a bitmap the encoder was given.
                    bitmap = null;
                    mEventListener.onFrameExtractionComplete(position, count);
                } else {
                    Log.w(TAG, "null frame");
                }
                position++;
            }

            mEncoder.finish();
            mEncoder = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
                is = null;
            }
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            // mEncoder is cleared on every exit path here, on success or failure.
            mEncoder = null;
        }

        return os;
    }

}
