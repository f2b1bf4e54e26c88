package com.google.android.exoplayer.extractor;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for ExoPlayer 1.x's ExtractorSampleSource: reports the media as one track of the
 * container's type, whose duration is read from a file or http URI with MediaMetadataRetriever
 * (unknown for other URIs or unreadable files), and reads no samples: the track ends at its duration. A
 * file URI whose file cannot be read fails to prepare, as the real source fails to open it. Not
 * the real library.
 */
public final class ExtractorSampleSource implements SampleSource {
    private static final String TAG = "ExtractorSampleSource";
    private final Uri mUri;
    private TrackInfo mTrackInfo;

    /** The data source, renderer count and buffer size matter only to reading samples. */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Mp4Extractor extractor,
            int downstreamRendererCount, int requestedBufferSize) {
        mUri = uri;
    }

    @Override
    public boolean prepare(long positionUs) throws IOException {
        if (mTrackInfo == null) {
            if ("file".equals(mUri.getScheme()) && !new File(mUri.getPath()).canRead()) {
                throw new FileNotFoundException(mUri.getPath());
            }
            mTrackInfo = new TrackInfo(Mp4Extractor.MIME_TYPE, readDurationUs());
        }
        return true;
    }

    private long readDurationUs() {
        String scheme = mUri.getScheme();
        boolean remote = "http".equals(scheme) || "https".equals(scheme);
        if (scheme != null && !scheme.equals("file") && !remote) {
            return -1;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (remote) {
                retriever.setDataSource(mUri.toString(), new java.util.HashMap<String, String>());
            } else {
                retriever.setDataSource(mUri.getPath());
            }
            String durationMs =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return durationMs == null ? -1 : Long.parseLong(durationMs) * 1000;
        } catch (RuntimeException e) {
            Log.w(TAG, "no duration for " + mUri, e);
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "release", e);
            }
        }
    }

    @Override
    public int getTrackCount() {
        return 1;
    }

    @Override
    public TrackInfo getTrackInfo(int track) {
        return mTrackInfo;
    }

    /** Nothing is loaded, so there is no loading to start (nor to stop, move or free below). */
    @Override
    public void enable(int track, long positionUs) {
    }

    @Override
    public void disable(int track) {
    }

    @Override
    public boolean continueBuffering(long positionUs) {
        return true;
    }

    @Override
    public int readData(int track, long playbackPositionUs, MediaFormatHolder formatHolder,
            SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
        long durationUs = mTrackInfo.durationUs;
        return durationUs != -1 && playbackPositionUs >= durationUs ? END_OF_STREAM : NOTHING_READ;
    }

    /** Nothing needs loading, so all of the track counts as buffered. */
    @Override
    public long getBufferedPositionUs() {
        return mTrackInfo == null ? -1 : mTrackInfo.durationUs;
    }

    @Override
    public void seekToUs(long positionUs) {
    }

    @Override
    public void release() {
    }
}
