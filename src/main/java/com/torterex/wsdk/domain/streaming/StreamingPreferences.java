package com.torterex.wsdk.domain.streaming;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StreamingPreferences {

    public interface AvcCodecSupportResult {
        void onAvcCodecSupportResult(boolean isAvcCodecSupported);
    }

    private static final String PREFS_KEY_UDP_RECEIVE_SUPPORT = "udp_receive_supported";
    private static final String PREFS_KEY_AVC_CODEC_SUPPORT = "avc_codec_supported";
    private static final String PREFS_KEY_TEST_TELEMETRY_VIEW = "pref_key_test_telemetry_view";


    /**
     * This method retrieves the shared application preferences and determines whether or not
     * AVC decoding is supported on this device.  If the application preferences lack an entry for
     * the support flag, creating an AVC decoder is attempted, the result is reported to the
     * callback and stored in the application preferences as PREFS_KEY_AVC_CODEC_SUPPORT.
     *
     * @param context - Android {@link Context}
     * @param callback - receives the result of the check
     */
    public static void checkAvcCodecSupported(final Context context, final AvcCodecSupportResult callback) {
        // The check runs only while no result is stored. Once stored, the callback is not called
        // on later invocations.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.contains(PREFS_KEY_AVC_CODEC_SUPPORT)) {
            final boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && checkAvcCodecSupportedJellyBean(context);
            callback.onAvcCodecSupportResult(result);
            // Stores the result that isAvcCodecSupported reads later. That method returns false
            // until this line has run.
            preferences.edit().putBoolean(PREFS_KEY_AVC_CODEC_SUPPORT, result).commit();
        }
    }

    /**
     * Api level 16 and up
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static boolean checkAvcCodecSupportedJellyBean(Context context) {
        final String AVC_CODEC_NAME = StreamingConstants.Video.DEFAULT_MIME;
        boolean result = false;
        MediaCodec mediaCodec = null;
        try {
            // Any exception counts as "not supported". A decoder that is created is released
            // immediately; it is only a probe.
            mediaCodec = MediaCodec.createDecoderByType(AVC_CODEC_NAME);
            if (mediaCodec != null) {
                result = true;
            }
        } catch (Exception e) {
            Log.e("Preview", "failed to create MediaCodec " + AVC_CODEC_NAME);
        } finally {
            if (mediaCodec != null) {
                mediaCodec.release();
            }
        }

        return result;
    }

    public static void checkUdpReceiveSupported(Context context) {
        try {
            // Only API levels 14 and 15 are checked; all others keep the default of true.
            if ((Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                return;
            }
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored result from an earlier probe is final, so the probe runs at most once per
            // install once a result is saved.
            if (preferences.contains(PREFS_KEY_UDP_RECEIVE_SUPPORT)) {
                return;
            }
            final Lock lock = new ReentrantLock();
            final Condition waitForBind = lock.newCondition();
            // The payload content is never checked; only the arrival of a datagram matters.
            final byte[] dataBuffer = new byte[]{(byte) 0xDE, (byte) 0xAD, (byte) 0xCA, (byte) 0xFE};
            DatagramChannel datagramChannel = null;
            DatagramPacket dataPacket = null;
            DatagramSocket dataSocket = null;

            try {
                datagramChannel = DatagramChannel.open();
                // The sender targets loopback port 8555, which is the same port the receiver binds
                // on all interfaces.
                dataPacket = new DatagramPacket(dataBuffer, dataBuffer.length, new InetSocketAddress("127.0.0.1", 8555));
                dataSocket = new DatagramSocket();
            } catch (IOException e) {
                GPStreamUtil.closeQuietly(datagramChannel);
                return;
            }

            final DatagramChannel incomingUdpChannel = datagramChannel;
            final DatagramPacket packet = dataPacket;
            final DatagramSocket outgoingUdpSocket = dataSocket;

            // Execute an AsyncTask to asynchronously test receiving UDP packets
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {
                    SocketAddress castBindAddress;
                    try {
                        castBindAddress = new InetSocketAddress(8555);
                        // The channel is blocking, so receive waits until a datagram arrives. With
                        // no datagram, this task does not finish.
                        incomingUdpChannel.configureBlocking(true);

                        Log.d("Preview", "checkUdp binding to " + castBindAddress);
                        incomingUdpChannel.socket().bind(castBindAddress);
                        lock.lock();
                        try {
                            // Signals the sender once the bind has happened. The sender also
                            // re-checks isBound, so a signal sent before it waits is not lost.
                            waitForBind.signal();
                        } finally {
                            lock.unlock();
                        }

                        // The 32-byte buffer holds the 4-byte payload.
                        ByteBuffer castBuffer = ByteBuffer.allocateDirect(32);
                        Log.d("Preview", "checkUdp receive");
                        incomingUdpChannel.receive(castBuffer);
                        Log.d("Preview", "checkUdp received buffer size " + castBuffer.position());

                        // "Supported" is stored only after a datagram has actually been received.
                        preferences.edit().putBoolean(PREFS_KEY_UDP_RECEIVE_SUPPORT, true).commit();
                    } catch (IOException ioException) {
                        // Nothing is stored on IOException, so a later call runs the probe again.
                        Log.w("Preview", "checkUdp receive IOException", ioException);
                    } catch (IndexOutOfBoundsException indexofBoundsException) {
                        Log.w("Preview", "checkUdp receive IndexOutOfBoundsException");
                        // Only this exception records a definite "unsupported" result.
                        preferences.edit().putBoolean(PREFS_KEY_UDP_RECEIVE_SUPPORT, false).commit();
                    } finally {
                        // The receiver closes both sockets, including the sender's, after receive
                        // returns or fails.
                        if (incomingUdpChannel != null) {
                            try {
                                incomingUdpChannel.close();
                            } catch (IOException e) {
                            }
                        }
                        if (outgoingUdpSocket != null) {
                            outgoingUdpSocket.close();
                        }
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Execute an AsyncTask to asynchronously send a test UDP packet once the receiver is bound
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {
                    lock.lock();
                    try {
                        // This loop waits in 1-second steps until the receiver's bind is visible,
                        // because a datagram sent before the bind would not be received.
                        while (!incomingUdpChannel.socket().isBound() && incomingUdpChannel.isOpen()) {
                            try {
                                waitForBind.await(1, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                            }
                        }

                        Log.d("Preview", "checkUdp send");
                        // Sends one datagram only. If it is lost, the receiver keeps waiting.
                        outgoingUdpSocket.send(packet);
                    } catch (IOException e) {
                        // Ignore,  failure will be noted in the receive
                    } finally {
                        lock.unlock();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method checks whether shared application preferences indicate that
     * UDP receive is supported on this platform.  If no preferences exist,  the
     * return value defaults to true.  The value returned does NOT indicate that
     * UDP receive has actually been tested.
     *
     * @param context - Android {@link Context}
     * @return true if shared application preferences indicates UDP receive is
     * supported,  false otherwise.
     */
    public static boolean isUdpReceiveSupported(Context context) {
        // Defaults to true when no probe result has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_KEY_UDP_RECEIVE_SUPPORT, true);
    }

    /**
     * This method checks whether shared application preferences indicate that
     * AVC decoding is supported on this platform.
     *
     * @param context - Android {@link Context}
     * @return true if shared application preferences indicates AVC decoding is supported
     */
    public static boolean isAvcCodecSupported(Context context) {
        // Defaults to false until checkAvcCodecSupported has stored a result.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_KEY_AVC_CODEC_SUPPORT, false);
    }

    /**
     * This method checks whether shared application preferences indicate that
     * the user has enabled the telemetry view.
     * @param context - Android {@link Context}
     * @return true if the telemetry view for the live preview is enabled
     */
    public static boolean isTelemetryViewEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_KEY_TEST_TELEMETRY_VIEW, false);
    }
}
