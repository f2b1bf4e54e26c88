package com.torterex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Utility to load images from file, stream.
 */
public class GPStreamUtil {

    public static final String TAG = GPStreamUtil.class.getSimpleName();

    /**
     * Utility class that exposes a method to notify the listener of the file download progress.
     * The progress reported is based on total number of bytes read from stream.
     */
    public interface ProgressUpdateListener {

        static final int TOTAL_SIZE_UNKNOWN = -1;

        /**
         * Called when some bytes are read from the download stream.
         * @param totalNumBytesRead total bytes read from stream so far (not the amount of previous query)
         * @param totalSize total bytes of stream.  TOTAL_SIZE_UNKNOWN if size cannot be determined.
         * @return true to continue, false to cancel.
         */
        boolean onProgressUpdate(long totalNumBytesRead, long totalSize);
    }

    /**
     * Upper bound on the gap between progress callbacks in downloadUrlToStream.
     */
    private final static int UPDATE_THRESHOLD_MAX = 1024 * 500;  // every 500k bytes

    /**
     * Download the resource denoted by the given URL to an atomic file.
     * @param urlString  resource location
     * @param atomicFile Atomic file to write to.
     * @param callback ProgressUpdateListener to allow updating UI progress
     * @return true if success, false if not.
     */
    static public boolean downloadUrlToStream(String urlString, AtomicFile atomicFile, ProgressUpdateListener callback) {
        boolean isSuccess = false;
        FileOutputStream fos = null;
        try {
            fos = atomicFile.startWrite();
            // The stream is left open (false) because finishWrite and failWrite close it
            // themselves.
            isSuccess = downloadUrlToStream(urlString, fos, callback, false);
            return isSuccess;
        } catch (IOException ex) {
            // failure to open the file stream to write to
        } finally {
            // Commits the file only when the download succeeded; any other outcome, including a
            // cancel from the callback, discards what was written.
            if (fos != null) {
                if (isSuccess)
                    atomicFile.finishWrite(fos);
                else
                    atomicFile.failWrite(fos);
            }
        }
        // Reached only when startWrite itself throws.
        return false;
    }

    /**
     * Download the resource denoted by the given URL to an OutputStream.
     * @param urlString  URL of resource to download
     * @param outputStream OutputStream to output stream to
     * @param callback ProgressUpdateListener to allow updating UI progress
     * @return true if success, false if not.
     */
    static public boolean downloadUrlToStream(String urlString, OutputStream outputStream, ProgressUpdateListener callback) {
        return downloadUrlToStream(urlString, outputStream, callback, true);
    }

    /**
     * The caller's stream is wrapped, so closeStreamWhenFinished chooses between closing it and
     * only flushing the buffer into it.
     */
    static public boolean downloadUrlToStream(String urlString, OutputStream outputStream, ProgressUpdateListener callback, boolean closeStreamWhenFinished) {
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        final int kBufferSize = 8192; // 8k

        boolean success;
        long start = System.currentTimeMillis();
        long inputSize = 0;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // A read that stalls past 5 s raises SocketTimeoutException, which is logged apart
            // from other I/O errors.
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(5 * 1000);
            in = new BufferedInputStream(urlConnection.getInputStream(), kBufferSize);
            out = new BufferedOutputStream(outputStream, kBufferSize);

            // getInputStream above already throws IOException for 4xx and 5xx statuses, so those
            // responses end in the IOException catch rather than in this check.
            int statusCode = urlConnection.getResponseCode();
            if (statusCode > 0 && statusCode / 100 == 2) {
                long numBytesReadIntoBuffer = 0;
                // Starts at 1 so the first callback comes after one full threshold, then at 2x, 3x
                // and so on.
                long numBytesLastCallbackUpdatePosition = 1;
                // The response must carry Content-Length; the same value goes to the callback as
                // totalSize.
                inputSize = Long.parseLong(urlConnection.getHeaderField("Content-Length"));
                // One percent of the size, capped at 500 KB: 10,000,000 bytes gives a callback
                // every 100,000 bytes, 100 MB every 512,000. Below 100 bytes the threshold is 0
                // and every byte triggers a callback.
                final long UPDATE_THRESHOLD = Math.min(inputSize / 100, UPDATE_THRESHOLD_MAX);
                int inputValue;
                // Single-byte copy; both ends are buffered, so this does not reach the socket per
                // byte.
                while ((inputValue = in.read()) != -1) {
                    out.write(inputValue);
                    numBytesReadIntoBuffer++;
                    if (callback != null &&
                        numBytesReadIntoBuffer >= numBytesLastCallbackUpdatePosition * UPDATE_THRESHOLD) {
                        boolean shouldContinue = callback.onProgressUpdate(numBytesReadIntoBuffer, inputSize);
                        if (!shouldContinue) {
                            // Cancelled by the listener; the finally block still disconnects and
                            // closes or flushes.
                            return false;
                        }
                        numBytesLastCallbackUpdatePosition++;
                    }
                }
                // final callback
                if (callback != null) {
                    // Always sent, so the last count may repeat the final in-loop update.
                    callback.onProgressUpdate(numBytesReadIntoBuffer, inputSize);
                }
                success = true;
            } else {
                android.util.Log.w(TAG, "error code " + statusCode + ", " + urlString);
                success = false;
            }
        } catch (SocketTimeoutException ex) {
            android.util.Log.w(TAG, "timeout: " + urlString, ex);
            success = false;
        } catch (IOException e) {
            android.util.Log.w(TAG, "Error in download: " + urlString, e);
            success = false;
        } catch (NumberFormatException e) {
            android.util.Log.w(TAG, "Missing or invalid Content-Length: " + urlString, e);
            success = false;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
            try {
                if (out!=null) {
                    if (closeStreamWhenFinished)
                        out.close();
                    else
                        out.flush();
                }
            } catch (final IOException e) {
                success = false;
            }
            try {
                if (in != null)
                    in.close();
            } catch (final IOException e) { }
            long end = System.currentTimeMillis();
            // Bytes to kilobits per second: 1,000,000 bytes in 2000 ms gives 4000 kbps. inputSize
            // stays 0 when the transfer never started, and a 0 ms span divides by 0.0 to Infinity
            // or NaN rather than throwing.
            double bw = (inputSize * 8.0 / ((end - start) / 1000.0)) / 1000.0;
            android.util.Log.d("GPStream", String.format("downloadUrlToStream duration %d ms %.3f kbps", (end - start), bw));
        }
        return success;
    }

    /**
     * Reads only the bounds first, which allocates no pixels, then decodes with the sample size
     * derived from them.
     */
    static public Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        return decodeSampledBitmapFromDescriptor(fileDescriptor, inSampleSize);
    }

    static public Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int sampleFactor) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleFactor;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * Only the out* fields are filled; the stream is consumed and no Bitmap is built.
     */
    static public BitmapFactory.Options decodeBitmapSize(InputStream inputSource) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputSource, null, options);
        return options;
    }

    static public Bitmap decodeBitmapFromUrl(String path, ProgressUpdateListener progressCallback) {
        return decodeBitmapFromUrl(path, progressCallback, 1);
    }

    /**
     * Progress goes out with total size -1 because no Content-Length is read. Options stay null
     * for a factor of 1 or less, which decodes at full size. Returns null on a malformed URL or
     * I/O error.
     */
    static public Bitmap decodeBitmapFromUrl(String path, ProgressUpdateListener progressCallback, int inSampleSize) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path).openConnection();
            android.util.Log.i(TAG, "downloading " + path);
            final int kBufferSize = 8192; // 8k
            ProgressInputStream in = new ProgressInputStream(new BufferedInputStream(conn.getInputStream(), kBufferSize), progressCallback);

            BitmapFactory.Options options = null;
            if (inSampleSize > 1) {
                android.util.Log.d(TAG, "inSampleSize " + inSampleSize);
                options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
            }
            return BitmapFactory.decodeStream(in, null, options);

        } catch (MalformedURLException e) {
            android.util.Log.d(TAG, "", e);
            return null;
        } catch (IOException e) {
            android.util.Log.d(TAG, "", e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    static public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
    }

    /**
     * Takes the ratio of the shorter side to its request, then raises the factor until the sampled
     * pixel count is at most twice the requested area. 4000x3000 for 800x600: round(3000 / 600) =
     * 5, and 12,000,000 / 25 = 480,000 is within 960,000, so 5. reqWidth and reqHeight must be
     * positive.
     */
    static public int calculateInSampleSize(int imageWidth, int imageHeight, int reqWidth, int reqHeight) {
        final float totalPixelsCap = (reqWidth * reqHeight) * 2;
        int inSampleSize = 1;
        if (imageHeight > reqHeight || imageWidth > reqWidth) {
            // Math.round can give 0 here when the shorter side is under half its request; the loop
            // then divides by 0 to get Infinity and raises the factor to at least 1.
            if (imageWidth > imageHeight) {
                inSampleSize = Math.round((float) imageHeight / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) imageWidth / (float) reqWidth);
            }
            final float totalPixels = imageWidth * imageHeight;
            while (totalPixels / (inSampleSize * inSampleSize) > totalPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    public static String readString(InputStream is){
        try {
            // Uses the platform default charset and joins lines without their terminators. The
            // stream is closed after a full read or on IOException; null is returned on IOException.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) { sb.append(line); }
            is.close(); // close the stream
            return sb.toString();
        } catch (IOException e) {
            android.util.Log.w(TAG,"Error reading json data from stream");
            closeQuietly(is);
        }
        return null;
    }

    /**
     * Helper method to close resource.
     * @param closeable Closable to close
     */
    static public void closeQuietly(Closeable closeable) {
        // Accepts null and swallows any IOException from close.
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            // nothing to do - just making it clear that we don't care
        }
    }

    /**
     * Class that extends java.io.FilterInputStream to report total bytes read.
     */
    public static class ProgressInputStream extends FilterInputStream {

        // Once set, all further reads report end of stream.
        private boolean mCancelled;

        private volatile long mTotalNumBytesRead;

        private final ProgressUpdateListener mProgressCallback;

        private long mTotalSize = ProgressUpdateListener.TOTAL_SIZE_UNKNOWN;

        public ProgressInputStream(InputStream in, long totalSize, ProgressUpdateListener progressCallback) {
            super(in);
            mProgressCallback = progressCallback;
            mTotalSize = totalSize;
        }

        /**
         * Ctor
         * @param in Input stream to read from.
         * @param progressCallback Progress callback that will receive update.
         */
        public ProgressInputStream(InputStream in, ProgressUpdateListener progressCallback) {
            this(in, ProgressUpdateListener.TOTAL_SIZE_UNKNOWN, progressCallback );
        }

        @Override
        public int read() throws IOException {
            int nbyte = super.read();
            if (nbyte != -1 && updateProgress(1) == -1)
                return -1;
            return nbyte;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            return (int)updateProgress(super.read(buffer, byteOffset, byteCount));
        }

        @Override
        public long skip(long byteCount) throws IOException {
            return updateProgress(super.skip(byteCount));
        }

        /**
         * Marking is refused so bytes cannot be re-read and counted twice; markSupported reports
         * false to match.
         */
        @Override
        public void mark(int readlimit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void reset() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        /**
         * Update the progress in the stream
         * @param numBytesRead number of bytes read
         */
        private long updateProgress(long numBytesRead) {
            // Once cancelled, every count returned through here is -1.
            if (mCancelled) {
                return -1;
            }
            mTotalNumBytesRead += numBytesRead;
            // The callback only fires for calls that actually moved bytes; a false return cancels
            // and turns this call's result into -1.
            if (numBytesRead > 0) {
                if (mProgressCallback != null) {
                    if (!mProgressCallback.onProgressUpdate(mTotalNumBytesRead, mTotalSize)) {
                        mCancelled = true;
                        numBytesRead = -1;
                    }
                }
            }
            return numBytesRead;
        }
    }
}
