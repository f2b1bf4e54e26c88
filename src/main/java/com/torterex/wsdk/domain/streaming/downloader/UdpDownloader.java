package com.torterex.wsdk.domain.streaming.downloader;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.ISupportsPlaybackReady;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

class UdpDownloader extends BaseDownloader {

    private static final String TAG = UdpDownloader.class.getSimpleName();

    // UDP keep alive is every 2.5 seconds
    private static final int CAM_STREAM_KEEPALIVE_PERIOD = 2500;

    private static final int CAM_STREAM_CMD_ID_KEEPALIVE = 2;

    // time without data before the status listener is told of a socket timeout
    private static final long WRITE_TIMEOUT_WAKEUP_THRESHOLD = 2000;

    private ScheduledExecutorService mKeepaliveExecutor;

    private DatagramSocket mOutgoingSocket;

    private DatagramChannel mIncomingUdpChannel;

    private Selector mIncomingSelector;

    private long mLastWriteTime;

    private IDownloader.StatusListener mDownloaderStatusListener;
    private IDownloader.StatusListener mEmptyDownloaderStatusListener = new IDownloader.StatusListener() {

        @Override
        public void onSocketTimeout() {
            // nothing
        }
    };

    /**
     * Constructor.
     * 
     * @param playbackListener Playback ready listener
     */
    public UdpDownloader(ISupportsPlaybackReady.OnPlaybackReadyListener playbackListener) {
        super(playbackListener);
        mDownloaderStatusListener = mEmptyDownloaderStatusListener;
    }

    @Override
    public void start() {
        super.start();
        startCameraStreamer();
    }

    @Override
    public void stop() {
        super.stop();
        stopCameraStreamer();
    }

    @Override
    public void setStatusListener(IDownloader.StatusListener delegate) {
        // A null listener is replaced by the no-op one, so fill can call onSocketTimeout without a
        // null check.
        mDownloaderStatusListener = (delegate == null) ? mEmptyDownloaderStatusListener : delegate;
    }

    private void startCameraStreamer() {
        Log.i(TAG, "startCameraStreamer");
        try {
            setupOutgoingSocket();
            setupIncomingSocket();
        } catch (IOException e) {
            // A failure here leaves the streamer partly started. If the selector was never opened,
            // fill returns immediately.
            Log.w(TAG, "startCameraStreamer", e);
        }
    }

    private void stopCameraStreamer() {
        Log.i(TAG, "stopCameraStreamer");
        teardownOutgoingSocket();
        teardownIncomingSocket();
    }

    String getCameraAddress() {
        return GoProCamera.CAMERA_ADDRESS;
    }

    int getUdpPort() {
        return 8554;
    }

    @Override
    public void fill(Segment segment) throws IOException, IllegalStateException, InterruptedException {
        // Stops when the segment reaches capacity, the thread is interrupted, or the selector was
        // never set up; in that last case fill returns at once.
        while (!Thread.currentThread().isInterrupted() && segment != null
                && segment.size() < segment.buffer().capacity() && mIncomingSelector != null) {

            // set aggressive timeout here to not lag behind consumer
            // returns number of keys received data
            mIncomingSelector.select(5);
            Set<SelectionKey> selectedKeys = mIncomingSelector.selectedKeys();
            if (selectedKeys.isEmpty()) {

                // A partly filled segment is returned as soon as a select finds no data, instead
                // of waiting until it is full.
                if (segment.size() > 0) {
                    // if a segment is partially filled when no data comes, maybe the camera is sleeping and ignoring
                    // keep alive. processing what we have is best.
                    break;
                }

                // if nothing received for too long, report a socket timeout
                long writeTimeDiff = System.currentTimeMillis() - mLastWriteTime;
                // mLastWriteTime stays 0 until a filled segment has been delivered, so no timeout
                // is reported before data has flowed at least once.
                if (mLastWriteTime > 0 && writeTimeDiff > WRITE_TIMEOUT_WAKEUP_THRESHOLD) {
                    Log.w(TAG, "timeout writeTimeDiff, " + writeTimeDiff);
                    mDownloaderStatusListener.onSocketTimeout();
                    mLastWriteTime = System.currentTimeMillis(); // reset so we don't fire again quickly
                }
            }
            for (SelectionKey key : selectedKeys) {
                if (key.isReadable()) {
                    // receive the packet, then advance a fixed 1328 bytes
                    int positionPrev = segment.buffer().position();
                    mIncomingUdpChannel.receive(segment.buffer());
                    segment.buffer().position(positionPrev + 1328);
                }
            }
            // The selector never removes keys from this set by itself. Without clearing, the same
            // key would be handled again on the next pass.
            selectedKeys.clear();
        }
        if (segment != null
                && segment.size() > 0) {
            // Only delivered segments that hold data move the timeout clock forward.
            mLastWriteTime = System.currentTimeMillis();
            notifyPlaybackReady();
        }
    }

    private void setupOutgoingSocket() throws SocketException {

        mOutgoingSocket = new DatagramSocket();
        mKeepaliveExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "gp_keepalive");
            }
        });
        // The first keepalive is sent immediately. Each later one follows 2500 ms after the
        // previous send finishes.
        mKeepaliveExecutor.scheduleWithFixedDelay(
                new KeepaliveRunnable(mOutgoingSocket, getCameraAddress(), getUdpPort()), 0,
                CAM_STREAM_KEEPALIVE_PERIOD, TimeUnit.MILLISECONDS);
    }

    private void teardownOutgoingSocket() {
        if (mKeepaliveExecutor != null) {
            // The executor is stopped before the socket closes, so no further keepalive is
            // scheduled on a closed socket.
            mKeepaliveExecutor.shutdownNow();
        }

        if (mOutgoingSocket != null) {
            mOutgoingSocket.close();
        }
    }

    private void setupIncomingSocket() throws IOException {

        Log.i(TAG, "setupIncomingSocket");
        // Binds the wildcard address on the same port that getUdpPort gives as the keepalive
        // destination.
        SocketAddress incomingUdpAddress = new InetSocketAddress(getUdpPort());
        mIncomingUdpChannel = DatagramChannel.open();
        // Non-blocking mode is required before registering with a Selector.
        mIncomingUdpChannel.configureBlocking(false);

        // Binding makes it so the mIncomingUdpChannel.receive(bb) call doesn't require passing of host when
        // receiving
        Log.i(TAG, "binding to " + incomingUdpAddress);
        mIncomingUdpChannel.socket().bind(incomingUdpAddress);

        mIncomingSelector = Selector.open();
        mIncomingUdpChannel.register(mIncomingSelector, SelectionKey.OP_READ);
    }

    private void teardownIncomingSocket() {
        Log.i(TAG, "teardownIncomingSocket");
        try {
            // If closing the channel throws, the selector is not closed. This also catches the
            // case where setup never ran.
            mIncomingUdpChannel.close();
            mIncomingSelector.close();
        } catch (Exception e) {
            // regardless if we succeeded, ignore exceptions. Connection is already gone.
            Log.w(TAG, "teardownIncomingSocket: ignoring exception", e);
        }
    }

    /**
     * Helper class to encapsulate GoPro keep-alive mechanism
     */
    private static class KeepaliveRunnable implements Runnable {

        private final DatagramSocket mOutgoingSocket;
        private final SocketAddress mOutgoingSocketAddress;
        private final DatagramPacket mKeepalivePacket;

        /**
         * Built once with Locale.US, so the number formatting does not depend on the device
         * locale.
         */
        private static final byte[] KEEPALIVE_COMMAND = String.format(Locale.US, "_GPHD_:%d:%d:%d:%1f\n", 0, 0,
                CAM_STREAM_CMD_ID_KEEPALIVE, 0f).getBytes();

        /**
         * Prepares the preformatted keep alive packet for the given address and port
         * 
         * @param outgoingSocket the UDP socket used for sending the keep alive command
         * @param address camera address
         * @param port camera port
         */
        public KeepaliveRunnable(DatagramSocket outgoingSocket, String address, int port) throws SocketException {
            mOutgoingSocket = outgoingSocket;
            mOutgoingSocketAddress = new InetSocketAddress(address, port);
            mKeepalivePacket = new DatagramPacket(KEEPALIVE_COMMAND, KEEPALIVE_COMMAND.length,
                    mOutgoingSocketAddress);
        }

        @Override
        public void run() {
            try {
                // Failures are only logged. An exception escaping a fixed-delay task would cancel
                // every later keepalive.
                mOutgoingSocket.send(mKeepalivePacket);
            } catch (IOException e) {
                Log.w(TAG, "sendUdpCommand", e);
            }
        }
    }
}
