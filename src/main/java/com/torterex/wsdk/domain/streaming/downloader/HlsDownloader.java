/*
 * Downloads a live HLS stream by alternating between two states that share a queue of segment
 * numbers and a record of the last one handled. Each call to fill runs one state step.
 * FetchPlaylist sleeps, reads the playlist, takes the segment number from its last .ts entry and
 * queues it, keeping the queue short so playback stays close to live. FetchTsSegment then takes
 * the oldest queued number, builds its URL and streams that segment's bytes into the caller's
 * Segment buffer. It switches back to the playlist state once the queue is empty.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.streaming.StreamingConstants;
import com.torterex.wsdk.domain.streaming.contract.ISupportsPlaybackReady;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class HlsDownloader extends BaseDownloader {

    // delay in ms before polling the playlist again
    private static final int SLEEP_8_FRAMES = 50;

    /**
     * Used both as the longest the queue may grow before old entries are dropped and as the
     * largest gap allowed between the newest queued number and the playlist's latest.
     */
    private static final int FALL_BEHIND_ALLOWED_DELTA = 3;

    /**
     * A latest number equal to this is treated as a counter restart, so the gap check against
     * older queued numbers is skipped.
     */
    private static final int FIRST_SEGMENT_NUMBER_AFTER_WRAPAROUND = 1;

    public static final String TAG = HlsDownloader.class.getSimpleName();

    private static final String prefix = "amba_hls-";

    /**
     * Base for segment URLs; createUrlByNumber appends the prefix, number and .ts, and getLastUrl
     * prepends it to relative playlist entries.
     */
    private static final String ts_download_url = "http://" + GoProCamera.CAMERA_ADDRESS + ":" + HLS_PORT + "/live/";

    private static final String m3u8_url = ts_download_url + "amba.m3u8";

    private static final String DOT_TS = ".ts";

    private static final String SLASH_D = "\\D";

    private static final String PLAYLIST = "playlist";

    private static final String PLAYLIST_M3U8 = "playlist.m3u8";

    private static final String HTTP = "http";

    private static final String EMPTY = "";

    private static final String NEW_LINE = "\n";

    private static final String FRONT_SLASH = "/";

    /**
     * Both state objects are created once and reused; switching states only reassigns
     * mDownloadState.
     */
    private final DownloadState mFetchPlaylist = new FetchPlaylist();
    private final DownloadState mFetchSegment = new FetchTsSegment();
    protected DownloadState mDownloadState = mFetchPlaylist;

    /**
     * Holds segment numbers oldest first; FetchPlaylist adds at the tail and FetchTsSegment polls
     * from the head.
     */
    private Queue<Long> mSegmentsToDownload = new LinkedList<Long>();
    /**
     * Set in FetchTsSegment even when the download failed, so FetchPlaylist will not re-queue that
     * number if the playlist still shows it.
     */
    private long mLastSegmentDownloaded = -1; // none downloaded

    /**
     * Reused chunk buffer for every segment download, read 4096 bytes at a time.
     */
    private final byte[] mReadBuffer = new byte[4096];

    private DefaultHttpClient mHttpClient = GoProHttpClient.newInstance(HLS_PORT);

    public HlsDownloader(ISupportsPlaybackReady.OnPlaybackReadyListener playbackListener) {
        super(playbackListener);
        mDownloadState = mFetchPlaylist;
    }

    /**
     * This interface defines downloader state to download HLS segments.
     * 
     */
    public static interface DownloadState {
        /**
         * Method to implement downloader state.
         * 
         * @param segment
         */
        public void execute(Segment segment) throws InterruptedException;
    }

    @Override
    public void fill(Segment segment) throws IOException, IllegalStateException, InterruptedException {
        // A playlist step writes nothing into the segment, so a caller can get back an unchanged
        // segment and must call again.
        mDownloadState.execute(segment);
    }

    private void sleepUntilSegmentAvailable() throws InterruptedException {
        Thread.sleep(SLEEP_8_FRAMES);
    }

    /**
     * All failures from reading the playlist are rethrown as NumberFormatException, so
     * FetchPlaylist handles network and parse errors in the one catch block.
     */
    private long getSegmentNumberFromPlaylist() throws NumberFormatException {
        String strM3u8 = null;
        try {
            strM3u8 = readM3U8();
        } catch (ConnectException e) {
            throw new NumberFormatException(m3u8_url + ": ConnectException");
        } catch (SocketTimeoutException e) {
            throw new NumberFormatException(m3u8_url + ": SocketTimeoutException");
        } catch (Exception e) {
            throw new NumberFormatException(m3u8_url + ": Exception "
                    + e.toString());
        }
        String lastUrl = getLastUrl(strM3u8);
        return getTSNumber(lastUrl);
    }

    private String readM3U8() throws Exception {
        HttpGet m3u8Request = new HttpGet(m3u8_url);
        HttpResponse response = mHttpClient.execute(m3u8Request);
        int statusCode = response.getStatusLine().getStatusCode();

        // Integer division keeps only 2xx codes; for example 304 / 100 is 3, so it is treated as
        // an error.
        if (statusCode / 100 != 2) {
            m3u8Request.abort();
            throw new IOException("readM3U8 HTTP error " + statusCode);
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 32768);
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } finally {
            br.close();
        }

        return sb.toString();
    }

    private void fillSegment(String link, boolean segmentDiscontinuity, Segment segment) throws IOException,
            InterruptedException {
        int bytesLastRead = 0;
        try {
            HttpGet request = new HttpGet(link);
            HttpResponse response = mHttpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();

            // Only codes of 400 or higher are rejected here, unlike the stricter 2xx check in
            // readM3U8.
            if (statusCode >= 400) {
                request.abort();
                throw new IOException("transferSegment HTTP error " + statusCode);
            }
            if (!Thread.currentThread().isInterrupted()) {
                InputStream is = new BufferedInputStream(response.getEntity().getContent());

                try {
                    while (true) {
                        bytesLastRead = is.read(mReadBuffer);
                        // The full and interrupt checks come after the read, so a chunk read just
                        // as the segment fills is discarded.
                        if (bytesLastRead == -1 || segment.isFull() || Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        // If the chunk is larger than the space left, put throws
                        // BufferOverflowException without copying the chunk; the catch below logs
                        // it and keeps the bytes already stored.
                        segment.buffer().put(mReadBuffer, 0, bytesLastRead);
                    }
                } finally {
                    is.close();
                }
            }
        } catch (BufferOverflowException e) {
            Log.w(TAG, "fillSegment BufferOverflowException, segid/pos/size/bytesLastRead" + segment.id() + ","
                    + segment.buffer().position() + ","
                    + segment.buffer().capacity()
                    + "," + bytesLastRead);
        }
    }

    /**
     * Gets Segment Number from URL
     * 
     * @param tsUrl
     * @return
     */
    long getTSNumber(String tsUrl) throws NumberFormatException {
        // Trace for ".../live/amba_hls-42.ts": the substring after the last slash up to the end of
        // .ts gives "amba_hls-42.ts", removing .ts gives "amba_hls-42", and stripping non-digits
        // leaves 42.
        if (!TextUtils.isEmpty(tsUrl)) {
            // remove stuff before front slash
            String num = tsUrl.substring(tsUrl.lastIndexOf(FRONT_SLASH) + 1,
                    tsUrl.indexOf(DOT_TS) + 3).replaceAll(DOT_TS, EMPTY);
            num = num.replaceAll(SLASH_D, EMPTY);
            return Long.parseLong(num);
        } else {
            throw new NumberFormatException("URL is empty");
        }
    }

    /**
     * formats number to URL
     * 
     * @param number
     * @return
     */
    String createUrlByNumber(long number) {
        return ts_download_url + prefix + number + DOT_TS;
    }

    /**
     * Returns the last .ts line in the playlist, made absolute if it does not start with http, or
     * an empty string when no line contains .ts, which getTSNumber then rejects.
     */
    String getLastUrl(String strM3u8) {
        Scanner scanner = null;
        String url = EMPTY;
        try {
            scanner = new Scanner(strM3u8);
            while (scanner.hasNextLine() && !Thread.currentThread().isInterrupted()) {
                String tmp = scanner.nextLine();
                // Lines beginning with playlist are skipped, so they never become the result even
                // if they contain .ts.
                if (tmp.startsWith(PLAYLIST)) {
                    tmp.replace(PLAYLIST_M3U8, EMPTY);
                    continue;
                }

                if (tmp.contains(DOT_TS)) {
                    if (tmp.startsWith(HTTP)) {
                        url = tmp;
                    } else {
                        url = ts_download_url + tmp;
                    }
                }
            }
        } finally {
            if (scanner != null) {
                scanner.close();
            }

        }
        return url;
    }

    /**
     * FetchPlaylist Sleeps briefly, then reads the last .ts from the .m3u8 and queues its segment number.
     * 
     */
    private class FetchPlaylist implements DownloadState {

        @Override
        public void execute(Segment segment) throws InterruptedException {
            try {
                sleepUntilSegmentAvailable();

                long latestSegmentNumber = getSegmentNumberFromPlaylist();

                /* if we had last downloaded, don't double download last segment */
                if (mLastSegmentDownloaded == latestSegmentNumber) {
                    return;
                }

                // On the first fetch, or with nothing pending, the latest number is queued without
                // any trimming or gap checks.
                if (mLastSegmentDownloaded == -1
                        || mSegmentsToDownload.isEmpty()) {
                    mSegmentsToDownload.add(latestSegmentNumber);
                    return;
                }

                // Trims the head so at most three entries remain; for example [10,11,12,13,14]
                // gives toDrop 2 and leaves [12,13,14].
                int toDrop = mSegmentsToDownload.size() - FALL_BEHIND_ALLOWED_DELTA;
                Log.i(TAG, "toDrop," + toDrop);
                while (toDrop-- > 0) {
                    mSegmentsToDownload.poll();
                }

                // confirm against duplication
                if (mSegmentsToDownload.contains(latestSegmentNumber)) {
                    Log.i(TAG, "avoid adding duplicate segno," + latestSegmentNumber);
                    return;
                }

                // unless the segment numbers wrapped around, drop the queue when its last entry is too far from the
                // latest segment
                if (latestSegmentNumber != FIRST_SEGMENT_NUMBER_AFTER_WRAPAROUND) {
                    // The loop leaves the tail, the newest queued number, in queueFront.
                    long queueFront = -1;
                    Iterator<Long> it = mSegmentsToDownload.iterator();
                    while (it.hasNext())   {
                        queueFront = it.next();
                    }

                    long diff = latestSegmentNumber - queueFront;                    
                    // With tail 14, a latest of 15 gives diff 1 and is appended; a latest of 20
                    // gives diff 6, and a latest of 9 gives diff -5; both clear the queue so only
                    // the new number remains.
                    if (diff < 0
                            || diff > FALL_BEHIND_ALLOWED_DELTA) {
                        Log.i(TAG, "dropping due to diff," + diff);
                        mSegmentsToDownload.clear();
                    }
                }

                mSegmentsToDownload.add(latestSegmentNumber);
            } catch (NumberFormatException e) {
                Log.e(TAG, "segment number", e);
            } finally {
                // Runs on every exit path, including early returns and parse errors, so the state
                // moves on whenever anything is queued.
                if (!mSegmentsToDownload.isEmpty()) {
                    mDownloadState = mFetchSegment;
                }
            }
        }
    }

    /**
     * FetchTsSegment Will download the first (oldest) queued .ts segment
     * 
     */
    private class FetchTsSegment implements DownloadState {

        @Override
        public void execute(Segment segment) throws InterruptedException {
            // If the queue is empty, poll returns null and this call does nothing, leaving the
            // state unchanged.
            final Long currentSegmentNumber = mSegmentsToDownload.poll();
            if (currentSegmentNumber != null) {
                // A non-zero position means the caller passed a segment that still holds data; new
                // bytes are appended after it.
                if (segment.size() > 0) {
                    // validate
                    Log.w(TAG, "segbuf size," + segment.size());
                }
                final String finalUrl = createUrlByNumber(currentSegmentNumber);
                try {
                    fillSegment(finalUrl.trim(), false, segment);
                    // Reached only when fillSegment returned without an exception; the error
                    // branches below just log, possibly leaving a partly filled segment.
                    notifyPlaybackReady();
                } catch (ConnectException e) {
                    Log.e(TAG, "FetchTsSegment, " + finalUrl.trim(), e);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "FetchTsSegment, " + finalUrl.trim(), e);
                } catch (SocketTimeoutException e) {
                    Log.w(TAG, "FetchTsSegment SocketTimeoutException, " + finalUrl.trim());
                    // The last value is how many bytes of an incomplete MPEG-2 TS packet were
                    // written before the timeout.
                    Log.w(TAG, "segment dl id/pos/leftover, " + segment.id() + "," + segment.buffer().position() + ","
                            + (segment.buffer().position() % StreamingConstants.MPEG2_TS_PACKET_SIZE));
                } catch (IOException e) {
                    Log.e(TAG, "FetchTsSegment, " + finalUrl.trim(), e);
                } finally {
                    // Marked as downloaded whether or not the transfer succeeded, so a failed
                    // segment is skipped rather than retried.
                    mLastSegmentDownloaded = currentSegmentNumber;
                    if (mSegmentsToDownload.isEmpty()) {
                        mDownloadState = mFetchPlaylist;
                    }
                }
            }
        }
    }
}
