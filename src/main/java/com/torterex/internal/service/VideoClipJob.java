/*
 * Copies a time range of a video into a new MP4 file by reading compressed samples with
 * MediaExtractor and writing them unchanged to MediaMuxer, keeping the first video track and the
 * first audio track if there is one. call() first runs prepareVideo, which opens the source, picks
 * tracks, fixes the clip length, creates the output file and starts the muxer. It then copies
 * samples until end of stream, the clip end, an interrupt or a cancel request. While copying it
 * sends progress reports spaced out by wall time, and it can post a request for preview frames
 * across the clip to a frame extractor. Because the constructor is private, code outside this
 * class creates jobs through Builder.
 */
package com.torterex.internal.service;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/** Extracts video clip (currently only MP4) */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class VideoClipJob extends MediaClipServiceJobBase {

    private static final String TAG = VideoClipJob.class.getSimpleName();

    /**
     * Minimum wall-clock gap, in ms, between STATE_PROCESSING reports sent by
     * maybeSendProcessingProgress.
     */
    public static final long PROGRESS_PERIOD_MS = 500;
    /**
     * Size of the one direct buffer that every sample is read into (10 MiB); the catch block in
     * call() names this limit when it catches an IllegalArgumentException.
     */
    private static final int MAX_SAMPLE_SIZE = 10 * 1024 * 1024;
    private static final ImageOutputFormat DEFAULT_IMAGE_OUTPUT_FORMAT = ImageOutputFormat.JPEG;
    private static final int DEFAULT_IMAGE_QUALITY = 80;

    /**
     * Marks "no sample seen yet" in call(), and as a requested length it means "use the video
     * track's duration" in prepareVideo.
     */
    public static final long INVALID_PTS = -1;

    private final Uri mUri;
    private final Map<String, String> mHeaders;
    private final long mStartUs;
    private final long mRequestedLengthUs;
    /**
     * Effective clip length in µs; it stays -1 until prepareVideo sets it, so the progress
     * runnable and progress reports rely on prepareVideo having run first.
     */
    private long mClipLengthUs = -1;
    private final long mProgressPeriodUs;

    private final long mStartElapsedMs;
    /**
     * Time of the last processing report; it starts at 0, so the first sample almost always sends
     * a report.
     */
    private long mElapseMarkMs;

    private final Uri mProgressSourceUri;
    private final int mProgressWidth;
    private final int mProgressHeight;

    private MediaExtractor mExtractor;
    private MediaMuxer mMuxer;
    /**
     * Maps each extractor track index to its muxer track index; addTrack fills it and the copy
     * loop looks up each sample's destination in it.
     */
    private SparseIntArray mTrackIndex;
    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;

    /**
     * Fixed to MP4, which matches the MUXER_OUTPUT_MPEG_4 muxer in prepareVideo and the file
     * extension in prepareOutputFile.
     */
    private final SupportedOutputFormat mOutputFormat = SupportedOutputFormat.MP4;

    private VideoClipJob(
            MediaClipService service,
            ExecutorService executor,
            final long requestId,
            final BlockingFrameExtractorBinder frameExtractorBinder,
            final Uri uri,
            final long startUs,
            final long requestedLengthUs,
            Uri progressSourceUri,
            int progressWidth,
            int progressHeight,
            final long progressPeriodUs,
            final IMediaClipServiceJobStatus jobStatus,
            File outputDir) {
        super(service, executor, requestId, frameExtractorBinder, jobStatus, outputDir);
        mUri = uri;
        // Headers are always null, so non-file sources are opened without extra request headers.
        mHeaders = null;
        mStartUs = startUs;
        mRequestedLengthUs = requestedLengthUs;

        // Both the processing and the done reports measure elapsed time from this monotonic start.
        mStartElapsedMs = SystemClock.elapsedRealtime(); // monotonic time

        mProgressSourceUri = progressSourceUri;
        mProgressWidth = progressWidth;
        mProgressHeight = progressHeight;
        mProgressPeriodUs = progressPeriodUs;

        mOutputMimeType = mOutputFormat.getMimeType();
    }

    @Override
    @WorkerThread
    public Void call() throws Exception {

        // PTS of the first copied sample in the source timeline; it becomes time zero in the
        // output.
        long extractPtsUs = INVALID_PTS;
        // PTS of the last written sample in the source timeline; the done report subtracts
        // extractPtsUs from it to get the copied span.
        long writePtsUs = INVALID_PTS;

        try {

            mJobStatus.notifyProgress(id(), IMediaClipServiceJobStatus.STATE_PREPARING);

            // Must run before the runnable below is posted, because the frame count and range read
            // mClipLengthUs.
            prepareVideo();

            // progress callback with samples

            if (mProgressSourceUri != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // One frame per progress period plus one. For example, a 10,000,000 µs
                            // clip with a 2,000,000 µs period gives 5 + 1 = 6 frames. A period of
                            // 0 or less gives 2 frames.
                            long count = mProgressPeriodUs > 0 ? (mClipLengthUs / mProgressPeriodUs) + 1 : 2;
                            // Raises short results to 2: a 1,000,000 µs clip with a 2,000,000 µs
                            // period gives 0 + 1 = 1, which becomes 2.
                            count = count > 2 ? count : 2; // include first/last
                            final long startUs = mStartUs;

                            Log.i(TAG, "progress, c/w/h," + count + "," + mProgressWidth + "," + mProgressHeight);
                            // Runs on the handler's thread, not the worker thread; getting the
                            // extractor can throw InterruptedException, which is caught below.
                            IFrameExtractor frameExtractor = mFrameExtractorBinder.getFrameExtractor();
                            // be polite
                            if (!mCancelRequested && frameExtractor != null) {
                                // Frames span the requested start mStartUs, not the earlier sync
                                // frame where copying actually begins.
                                frameExtractor.startJob(mProgressSourceUri,
                                                        startUs, mClipLengthUs,
                                                        (int) count,
                                                        mProgressWidth, mProgressHeight,
                                                        id(),
                                                        DEFAULT_IMAGE_OUTPUT_FORMAT, DEFAULT_IMAGE_QUALITY);
                            }
                        } catch (InterruptedException e) {
                            Log.i(TAG, "interrupted");
                        }
                    }
                });
            }

            // The buffer is reused for every sample of every track; offset stays 0, so each read
            // overwrites the previous sample.
            final ByteBuffer dstBuf = ByteBuffer.allocateDirect(MAX_SAMPLE_SIZE);
            final int offset = 0;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            long endPtsUs = INVALID_PTS;

            Log.d(TAG, "thread int, " + Thread.currentThread().isInterrupted());
            // Future.cancel(true) sets the interrupt flag and cancel() sets mCancelRequested;
            // either one ends the loop without an exception, so the code after the finally block
            // still runs.
            while (!Thread.currentThread().isInterrupted() && !mCancelRequested) {
                bufferInfo.offset = offset;
                bufferInfo.size = mExtractor.readSampleData(dstBuf, offset);
                // A negative size means no selected track has any sample left; nothing more is
                // written.
                if (bufferInfo.size < 0) {
                    // end of stream
                    bufferInfo.size = 0;
                    break;
                }
                bufferInfo.presentationTimeUs = mExtractor.getSampleTime();
                bufferInfo.flags = mExtractor.getSampleFlags();

                int trackIndex = mExtractor.getSampleTrackIndex();

                // The first sample fixes both the start and the end. Because the seek lands on the
                // previous sync frame, this can be earlier than mStartUs: a start of 5,000,000
                // with a key frame at 4,200,000 gives extractPtsUs 4,200,000 and an end of
                // 4,200,000 plus the clip length.
                if (extractPtsUs == INVALID_PTS) {
                    extractPtsUs = bufferInfo.presentationTimeUs;
                    endPtsUs = bufferInfo.presentationTimeUs + mClipLengthUs;
                    Log.d(TAG, "len/start/end," + (float)mClipLengthUs/1e6 + "," + (float)extractPtsUs/1e6 + "," + (float)endPtsUs/1e6);
                }

                // The first sample past the end on any selected track ends the copy; a sample
                // exactly at endPtsUs is still written.
                if (bufferInfo.presentationTimeUs > endPtsUs) {
                    break; // clip done
                }

                writePtsUs = bufferInfo.presentationTimeUs;
                // Shifts the output to start at zero: a source PTS of 4,700,000 with extractPtsUs
                // 4,200,000 is written at 500,000.
                bufferInfo.presentationTimeUs -= extractPtsUs;

                mMuxer.writeSampleData(mTrackIndex.get(trackIndex), dstBuf, bufferInfo);
                mExtractor.advance();

                // Gets the shifted time, so the reported position is measured from the clip's
                // first sample.
                maybeSendProcessingProgress(bufferInfo.presentationTimeUs);
            }
        } catch (Exception e) {
            // On any failure the job removes itself, reports, and rethrows, so the task's Future
            // fails and ServiceJobBase.get throws ExecutionException.
            removeSelf();
            if (e instanceof IllegalArgumentException) {
                Log.e(TAG, "muxer: IllegalArgumentException, perhaps MAX_SAMPLE_SIZE needs to be larger than " + MAX_SAMPLE_SIZE);
            }
            // An interrupt is reported as a cancel rather than as an error.
            if (e instanceof InterruptedException) {
                mJobStatus.notifyProgress(id(), IMediaClipServiceJobStatus.STATE_CANCELLED);
                // Restore interrupt status.
                Thread.currentThread().interrupt();
            } else {
                mJobStatus.notifyError(id(), TAG + ": " + e.getMessage());
                e.printStackTrace();
            }
            throw e;
        } finally {
            Log.i(TAG, "finally releasing");
            // prepareVideo creates the extractor as its first step; the muxer can still be null if
            // preparation failed before it was created, hence the check.
            mExtractor.release();
            mExtractor = null;
            if (mMuxer != null) {
                mMuxer.release();
                mMuxer = null;
            }
        }

        // Reports elapsed ms, clip length in ms and the copied span in ms. For example, first PTS
        // 4,200,000 and last 14,100,000 give 9,900. If no sample was copied, both PTS stay -1 and
        // the span is 0.
        long elapsedMs = SystemClock.elapsedRealtime() - mStartElapsedMs;
        mJobStatus.notifyProgress(id(),
                                  IMediaClipServiceJobStatus.STATE_DONE,
                                  elapsedMs,
                                  mClipLengthUs / 1000L,
                                  (writePtsUs - extractPtsUs) / 1000L);

        return null;
    }

    void prepareVideo() throws IOException {
        Log.i(TAG, "setDataSource, " + mUri.toString());
        mExtractor = new MediaExtractor();

        // A URI with no scheme or the file scheme is opened as a local path; any other scheme is
        // passed as the full URI string with mHeaders.
        if (mUri.getScheme() == null || TextUtils.equals(mUri.getScheme(), ContentResolver.SCHEME_FILE)) {
            mExtractor.setDataSource(mUri.getPath());
        } else {
            mExtractor.setDataSource(mUri.toString(), mHeaders);
        }

        int numTracks = mExtractor.getTrackCount();

        mTrackIndex = new SparseIntArray(numTracks);

        int videoTrackIdx = -1;
        int audioTrackIdx = -1;
        // Tracks without a MIME type are skipped, and the loop stops once it has both a video
        // track and an audio track.
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (TextUtils.isEmpty(mime)) {
                continue;
            }

            Log.d(TAG, "track idx/mime, " + i + "," + mime);

            if (mime.startsWith("video") && videoTrackIdx == -1) {
                mVideoFormat = format; // handle multiple video tracks by ignoring all but the first
                videoTrackIdx = i;
            }

            if (mime.startsWith("audio") && audioTrackIdx == -1) {
                mAudioFormat = format; // handle multiple audio tracks by ignoring all but the first
                audioTrackIdx = i;
            }

            if (videoTrackIdx != -1 && audioTrackIdx != -1) {
                break;
            }
        }
        // The video track is required; audio is optional and is copied only if one was found.
        if (mVideoFormat == null) {
            throw new IOException("video track not found");
        }

        // A requested length of INVALID_PTS means the whole video duration, which is 0 if the
        // format has no duration key.
        mClipLengthUs = mRequestedLengthUs != INVALID_PTS ? mRequestedLengthUs : getDurationUs();

        Log.d(TAG, "reqlen/dur/clipLen," + mRequestedLengthUs + "," + getDurationUs() + "," + mClipLengthUs);

        // The output name includes mClipLengthUs, so this step must come after the length is
        // computed.
        mOutputFile = prepareOutputFile();
        Log.i(TAG, "preparing, " + mOutputFile.getAbsolutePath());

        mMuxer = new MediaMuxer(mOutputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        addTrack(videoTrackIdx, mVideoFormat);
        if (audioTrackIdx != -1) {
            addTrack(audioTrackIdx, mAudioFormat);
        }

        Log.i(TAG, "prepare: seekTo, " + mStartUs);
        // Seeks to the sync sample at or before mStartUs so the copy starts on a key frame. The
        // tracks were already added above; MediaMuxer accepts tracks only before start().
        mExtractor.seekTo(mStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        mMuxer.start();
    }

    /**
     * Selects the source track for reading and records its muxer index; it must be called before
     * mMuxer.start().
     */
    void addTrack(int sourceTrackIndex, MediaFormat format) {
        mExtractor.selectTrack(sourceTrackIndex);
        int dstIndex = mMuxer.addTrack(format);
        mTrackIndex.put(sourceTrackIndex, dstIndex);
    }

    void maybeSendProcessingProgress(long nPositionUs) {
        long nPositionMs = nPositionUs / 1000L;
        long nDurationMs = mClipLengthUs / 1000L;
        long nNowMs = SystemClock.elapsedRealtime();
        // Reports only when more than PROGRESS_PERIOD_MS has passed since the last report,
        // whatever the rate at which samples arrive.
        if (nNowMs - mElapseMarkMs > PROGRESS_PERIOD_MS) {
            mElapseMarkMs = nNowMs;
            mJobStatus.notifyProgress(id(),
                    IMediaClipServiceJobStatus.STATE_PROCESSING,
                                          nNowMs - mStartElapsedMs,
                                          nDurationMs,
                                          nPositionMs);
        }
    }

    /**
     * Video track duration in µs, or 0 when the format lacks KEY_DURATION.
     */
    long getDurationUs() {
        long dur = 0;
        if (!mVideoFormat.containsKey(MediaFormat.KEY_DURATION)) {
            Log.w(TAG, "format: key not found, " + MediaFormat.KEY_DURATION);
        } else {
            dur = mVideoFormat.getLong(MediaFormat.KEY_DURATION); // it's in usec
        }
        return dur;
    }

    private File prepareOutputFile() {
        // note: base outputFile on supplied uri

        // if the Uri has query params, we lose them here.
        // if there is any significance to them, perhaps e.g. size, we won't be able to differentiate outputs from these params
        // in this case, we should search existing outputs for Uri equality.
        String[] uriSpecTokens = mUri.getLastPathSegment().split("\\.");
        String filenameNoPostfix;

        if (uriSpecTokens.length > 1) {
            // base the outputFile on the last token before extension
            filenameNoPostfix = uriSpecTokens[uriSpecTokens.length - 2];
        } else {
            filenameNoPostfix = uriSpecTokens[0];
        }

        mOutputDir.mkdirs();

        String filename = filenameNoPostfix +
                "_clip_" +
                mStartUs / 1000L + "_" + mClipLengthUs / 1000L +
                "." +
                mOutputFormat.getExtension();

        File outputFile = new File(mOutputDir, filename);
        // Deletes any file left by an earlier identical request, so it is overwritten.
        outputFile.delete();

        Log.d(TAG, "output to: " + outputFile.getPath());
        return outputFile;
    }

    public enum SupportedOutputFormat {
        MP4("video/mp4");

        private final String[] mMimeTypes;

        SupportedOutputFormat(String ...mimeTypes) {
            mMimeTypes = mimeTypes;
        }

        String getMimeType() {
            // The first listed MIME type is the one this format reports.
            return mMimeTypes[0];
        }

        /**
         * Returns null when no format lists the given MIME type.
         */
        static SupportedOutputFormat getByMimeType (String mimeType) {
            for (SupportedOutputFormat fmt : SupportedOutputFormat.values()) {
                for (String type : fmt.mMimeTypes) {
                    if (TextUtils.equals(mimeType, type)) {
                        return fmt;
                    }
                }
            }
            return null;
        }

        static boolean isSupportedMimeType (String mimeType) {
            return getByMimeType(mimeType) != null;
        }

        public String getExtension() {
            // "video/mp4" gives "mp4".
            return getMimeType().substring(getMimeType().indexOf("/") + 1).toLowerCase(Locale.US);
        }
    }

    /**
     * Progress settings are optional: without a source URI no frames are requested, and an unset
     * period of 0 requests two frames.
     */
    static class Builder {
        private final MediaClipService mService;
        private final ExecutorService mExecutor;
        private final long mRequestId;
        private final Uri mUri;
        private final long mStartUs;
        private final long mLengthUs;
        private final IMediaClipServiceJobStatus mJobStatus;
        private final BlockingFrameExtractorBinder mFrameExtractorBinder;
        private final File mOutputDir;

        private Uri mProgressSourceUri;
        private int mProgressWidth;
        private int mProgressHeight;
        private long mProgressPeriodUs;

        Builder(MediaClipService service,
                ExecutorService executor,
                long requestId,
                BlockingFrameExtractorBinder frameExtractorBinder,
                Uri uri,
                long startUs,
                long lengthUs,
                IMediaClipServiceJobStatus jobStatus,
                File outputDir) {
            mService = service;
            mExecutor = executor;
            mRequestId = requestId;
            mUri = uri;
            mStartUs = startUs;
            mLengthUs = lengthUs;
            mJobStatus = jobStatus;
            mFrameExtractorBinder = frameExtractorBinder;
            mOutputDir = outputDir;
        }

        Builder setProgressSourceUri(Uri progressSourceUri) {
            mProgressSourceUri = progressSourceUri;
            return this;
        }

        Builder setProgressDimensions(int width, int height) {
            mProgressWidth = width;
            mProgressHeight = height;
            return this;
        }

        Builder setProgressPeriodUs(long progressPeriodUs) {
            mProgressPeriodUs = progressPeriodUs;
            return this;
        }

        VideoClipJob build() {
            return new VideoClipJob(
                    mService,
                    mExecutor,
                    mRequestId,
                    mFrameExtractorBinder,
                    mUri,
                    mStartUs,
                    mLengthUs,
                    mProgressSourceUri,
                    mProgressWidth,
                    mProgressHeight,
                    mProgressPeriodUs,
                    mJobStatus,
                    mOutputDir
                                 );
        }
    }
}
