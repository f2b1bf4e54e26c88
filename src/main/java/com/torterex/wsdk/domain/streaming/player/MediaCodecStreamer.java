/*
 * Runs a three-thread preview pipeline feeding ExoPlayer. A downloader thread fills pooled
 * segments from an IDownloader. A demux thread takes the filled segments and splits out the
 * default video PID through an H.264 parser into a copy queue. A writer thread drains that queue
 * into a SampleExtractor, which a PreviewSampleSource exposes to an ExoPlayerController rendering
 * into the canvas holder's surface. resume builds the pipeline once, pause and teardown interrupt
 * the threads and release the player, and surface and resolution callbacks are forwarded to the
 * controller and the base aspect-ratio logic.
 */
package com.torterex.wsdk.domain.streaming.player;

import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.google.android.exoplayer.SampleSource;
import com.torterex.wsdk.domain.streaming.ByteBufferPool;
import com.torterex.wsdk.domain.streaming.StreamingConstants;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IDemux;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.IHasSurfaceStatus;
import com.torterex.wsdk.domain.streaming.contract.IHasTelemetrySink;
import com.torterex.wsdk.domain.streaming.contract.IHasVideoSink;
import com.torterex.wsdk.domain.streaming.contract.IMediaBufferListener;
import com.torterex.wsdk.domain.streaming.contract.IVideoMetadataObserver;
import com.torterex.wsdk.domain.streaming.contract.IVideoStatusObserver;
import com.torterex.wsdk.domain.streaming.downloader.Segment;
import com.torterex.wsdk.domain.streaming.player.exoplayer.ExoPlayerController;
import com.torterex.wsdk.domain.streaming.player.exoplayer.IRendererFactory;
import com.torterex.wsdk.domain.streaming.player.exoplayer.PreviewSampleSource;
import com.torterex.wsdk.domain.streaming.player.exoplayer.SampleExtractor;

import java.io.IOException;
import java.nio.Buffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class MediaCodecStreamer extends StreamerBase implements IHasVideoSink, IHasTelemetrySink {
    public static final String TAG = MediaCodecStreamer.class.getSimpleName();

    /**
     * Used both as the buffer count of the output sample pool and as the capacity argument of the
     * SampleExtractor.
     */
    public static final int DEFAULT_GOP_COUNT = 8;

    private static final String NAME_DOWNLOADER = "gp_downloader";
    private static final String NAME_DEMUX = "gp_demux";
    private static final String NAME_WRITER = "gp_writer";

    private final IDownloader mDownloader;
    private final IRendererFactory mRendererFactory;
    /**
     * Passed unchanged to each PreviewSampleSource created by setupPipeline.
     */
    private final long mBufferingThresholdUs;

    /**
     * True from the end of setupPipeline until the next teardownPipeline; resume relies on it so
     * that at most one set of pipeline threads runs.
     */
    private boolean mIsPipelineReady;

    /**
     * Unbounded queue from the video DemuxFilter to the writer thread; a fresh one is made on each
     * setup, so items left from a torn-down pipeline are never read again.
     */
    private BlockingQueue<CopyDataInfo> mCopyDataQueue;
    private Thread mDataWriterThread;
    private Thread mDownloaderThread;
    private Thread mDemuxThread;

    private ExoPlayerController mExoPlayerController;

    /**
     * Replaced by the PreviewSampleSource in createSampleSource before the controller is built, so
     * each controller gets the current sample source as its status observer.
     */
    private IVideoStatusObserver mVideoStatusListener = IVideoStatusObserver.EMPTY;
    private final Handler mHandler = new Handler();


    public MediaCodecStreamer(boolean useLtp, IDownloader downloader, IRendererFactory rendererFactory,
                              long bufferingThresholdUs) {
        super(useLtp);
        mDownloader = downloader;
        mRendererFactory = rendererFactory;
        mBufferingThresholdUs = bufferingThresholdUs;
    }

    @Override
    public void resume() {
        // A pipeline whose downloader thread has died is torn down and built again. Repeated
        // resume calls while the pipeline is running do nothing, so a second set of threads is
        // never started.
        if (mIsPipelineReady && !mDownloaderThread.isAlive()) {
            teardownPipeline();
        }
        if (!mIsPipelineReady) {
            setupPipeline();
        }
    }

    /**
     * Tears the whole pipeline down; the next resume rebuilds every thread, queue and pool from
     * scratch.
     */
    @Override
    public void pause() {
        Log.i(TAG, "pause");
        teardownPipeline();
    }

    @Override
    public void teardown() {
        Log.i(TAG, "pause");
        teardownPipeline();
    }

    @Override
    public void setTelemetryListener(IMediaBufferListener listener) {
    }

    /**
     * The listener reads mExoPlayerController at callback time, so it keeps working across
     * pipeline rebuilds and does nothing while no pipeline exists.
     */
    @Override
    public synchronized void setSurface(View previewContainer, ICanvasHolder holder) {
        super.setSurface(previewContainer, holder);
        if (getCanvasHolder() instanceof IHasSurfaceStatus) {
            IHasSurfaceStatus surfaceStatus = (IHasSurfaceStatus) getCanvasHolder();
            surfaceStatus.setSurfaceListener(new IHasSurfaceStatus.SurfaceListener() {
                @Override
                public void onSurfaceReady(Surface surface, int width, int height) {
                    if (mExoPlayerController != null) {
                        mExoPlayerController.surfaceReady(getCanvasHolder());
                    }
                }
                @Override
                public void onSurfaceDestroyed() {
                    if (mExoPlayerController != null) {
                        mExoPlayerController.surfaceDestroyed();
                    }
                }
            });
        }
    }

    /**
     * The order matters: the queue must exist before the filter and writer that share it, and the
     * download pool is shared by all three stages. The threads start before the player is
     * prepared, and the controller gets the current holder's surface right away instead of waiting
     * for a surface callback.
     */
    private void setupPipeline() {
        Log.i(TAG, "setupPipeline");
        mCopyDataQueue = new LinkedBlockingQueue<>();

        // One pool links the stages: the downloader takes empty segments and puts filled ones, and
        // the demuxer takes filled ones; the extractor and writer also receive it.
        ByteBufferPool downloadBufferPool = new ByteBufferPool(63744);
        DownloaderRunnable downloader = new DownloaderRunnable(mDownloader, downloadBufferPool);
        mDownloaderThread = new Thread(downloader, NAME_DOWNLOADER);
        mDownloaderThread.start();

        // Only this single filter is registered, so the demux feeds H.264 data from the default
        // video PID into the copy queue.
        DemuxFilter videoDemuxFilter = new DemuxFilter(StreamingConstants.TransportStreamPid.DEFAULT_VIDEO.pid(),
                new H264EsParser(), mCopyDataQueue);
        IDemux demux = createDemux(videoDemuxFilter);

        mDemuxThread = new Thread(new Demuxer(demux, downloadBufferPool), NAME_DEMUX);
        mDemuxThread.start();

        ByteBufferPool outputSamples = new ByteBufferPool(DEFAULT_GOP_COUNT, ByteBufferPool.DEFAULT_BUFFER_SIZE);
        SampleExtractor sampleExtractor = new SampleExtractor(DEFAULT_GOP_COUNT, downloadBufferPool, outputSamples);
        mDataWriterThread = new Thread(new DataWriterRunnable(mCopyDataQueue, sampleExtractor, downloadBufferPool), NAME_WRITER);
        mDataWriterThread.start();

        // This call also swaps mVideoStatusListener, which the controller constructor below reads,
        // so the two lines must stay in this order.
        SampleSource sampleSource = createSampleSource(sampleExtractor);

        mExoPlayerController = new ExoPlayerController(sampleSource, new VideoMetadataObserver(),
                        mVideoStatusListener, mRendererFactory, mHandler);
        mExoPlayerController.surfaceReady(getCanvasHolder());
        mExoPlayerController.prepare();
        mExoPlayerController.resume();

        mIsPipelineReady = true;
    }

    /**
     * Each thread is interrupted but not joined, so stages may still be finishing after this
     * returns. The references are nulled so that a repeated call, or a call before any setup, only
     * clears the flag.
     */
    private void teardownPipeline() {
        Log.i(TAG, "begin: teardownPipeline");
        if (mDownloaderThread != null) {
            Log.i(TAG, "interrupt " + mDownloaderThread.getName());
            mDownloaderThread.interrupt();
            mDownloaderThread = null;
        }

        if (mDemuxThread != null) {
            Log.i(TAG, "interrupt " + mDemuxThread.getName());
            mDemuxThread.interrupt();
            mDemuxThread = null;
        }

        if (mDataWriterThread != null) {
            Log.i(TAG, "interrupt " + mDataWriterThread.getName());
            mDataWriterThread.interrupt();
            mDataWriterThread = null;
        }

        if (mExoPlayerController != null) {
            mExoPlayerController.pause();
            mExoPlayerController.release();
            mExoPlayerController = null;
        }

        mIsPipelineReady = false;
        Log.i(TAG, "end: teardownPipeline");

    }

    /**
     * Both demux types get the same filters; mUseLtp alone picks the container format.
     */
    private IDemux createDemux(DemuxFilter... demuxFilters) {
        return mUseLtp ? new LtpDemux(demuxFilters) : new TsDemux(demuxFilters);
    }

    private SampleSource createSampleSource(SampleExtractor sampleExtractor) {
        PreviewSampleSource sampleSource = new PreviewSampleSource(sampleExtractor, 1,
                                                         mBufferingThresholdUs);
        mVideoStatusListener = sampleSource;
        return sampleSource;
    }

    /**
     * Width and height start at 0, so the first real resolution is always posted. For example,
     * 1280x720 reported twice posts once, and a later 848x480 posts again.
     */
    private class VideoMetadataObserver implements IVideoMetadataObserver {
        private int mWidth;
        private int mHeight;

        @Override
        public void onVideoResolution(int width, int height) {
            // only react to actual resolution changes
            if (mWidth != width || mHeight != height) {
                Log.i(TAG, "onVideoResolution old/new w/h, " + mWidth + "," + mHeight +
                                "," + width + "," + height);
                mWidth = width;
                mHeight = height;
                postAspectRatio(width, height);
            }
        }
    }

    /**
     * Blocks on the queue until data arrives. An interrupt during take ends the loop through
     * BufferPoolRunnable, and the second check skips writing an item taken just as the interrupt
     * arrived.
     */
    private static class DataWriterRunnable extends BufferPoolRunnable {
        private final BlockingQueue<CopyDataInfo> mCopyDataQueue;
        private final SampleExtractor mSampleExtractor;

        public DataWriterRunnable(BlockingQueue<CopyDataInfo> dataQueue, SampleExtractor sampleExtractor, ByteBufferPool bufferPool) {
            super(bufferPool);
            mCopyDataQueue = dataQueue;
            mSampleExtractor = sampleExtractor;
        }

        @Override
        protected void doRun() throws InterruptedException {
            while (!Thread.currentThread().isInterrupted()) {
                CopyDataInfo copyDataInfo = mCopyDataQueue.take();
                if (!Thread.currentThread().isInterrupted()) {
                    mSampleExtractor.write(copyDataInfo);
                }
            }
        }
    }

    /**
     * Same pattern as the writer: it blocks in takeFilled and rechecks the interrupt flag so a
     * segment taken during teardown is not processed.
     */
    private static class Demuxer extends BufferPoolRunnable {
        private final IDemux mDemux;

        public Demuxer(IDemux demux, ByteBufferPool byteBufferPool) {
            super(byteBufferPool);
            mDemux = demux;
        }

        @Override
        protected void doRun() throws InterruptedException {
            while (!Thread.currentThread().isInterrupted()) {
                Segment current = mBufferPool.takeFilled();
                if (!Thread.currentThread().isInterrupted()) {
                    mDemux.process(current);
                }
            }
        }
    }

    /**
     * Starts the downloader, then repeatedly takes an empty segment, fills it and hands it on as
     * filled. An IOException or IllegalStateException ends the thread quietly, and the finally
     * block stops the downloader on every exit path. Once this thread dies, the next resume sees
     * it is not alive and rebuilds the pipeline.
     */
    private static class DownloaderRunnable extends BufferPoolRunnable {
        private final IDownloader mDownloader;

        public DownloaderRunnable(IDownloader downloader, ByteBufferPool bufferPool) {
            super(bufferPool);
            mDownloader = downloader;
        }

        @Override
        protected void doRun() throws InterruptedException {
            try {
                mDownloader.start();
                while (!Thread.currentThread().isInterrupted()) {
                    Segment seg = mBufferPool.takeEmpty();
                    if (seg == null) {
                        // a null segment is treated as a cancel
                        Log.i(TAG, "invalid segment, assume CANCEL");
                        return;
                    }
                    // fill may return without writing anything, so it is retried until the segment
                    // holds data or the thread is interrupted.
                    while (seg.size() == 0 && !Thread.currentThread().isInterrupted()) {
                        mDownloader.fill(seg);
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    ((Buffer) seg.buffer()).flip();
                    // The flip above turns the buffer from writing to reading, so the demuxer sees
                    // position 0 up to the bytes written.
                    mBufferPool.putFilled(seg);
                }
            } catch (IllegalStateException e) {
                Log.i(TAG, "IllegalStateException " + Thread.currentThread().getName());
            } catch (IOException e) {
                Log.i(TAG, "IOException " + Thread.currentThread().getName());
            } finally {
                mDownloader.stop();
            }
        }
    }

    /**
     * Holds the shared pool and turns an InterruptedException out of doRun into a normal end of
     * the thread.
     */
    private static abstract class BufferPoolRunnable implements Runnable {
        protected final ByteBufferPool mBufferPool;

        public BufferPoolRunnable(ByteBufferPool bufferPool) {
            mBufferPool = bufferPool;
        }

        @Override
        public void run() {
            try {
                doRun();
            } catch (InterruptedException e) {
                // normal exit upon interrupt
                Log.i(TAG, "interrupted " + Thread.currentThread().getName());
                // Throwing InterruptedException cleared the interrupt status; this sets it again
                // so it stays visible on the exiting thread.
                Thread.currentThread().interrupt();
            }
        }

        protected abstract void doRun() throws InterruptedException;
    }
}
