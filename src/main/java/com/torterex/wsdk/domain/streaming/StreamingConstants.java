/*
 * Shared timing, MPEG-2 transport-stream and default video-format constants; -1 is the not-set
 * marker for timestamps and times.
 */
package com.torterex.wsdk.domain.streaming;

/**
 * Constants for Live Streaming endpoints
 */
public class StreamingConstants {
    public static final long INVALID_PTS = -1;
    public static final long INVALID_TIME_US = -1;
    /**
     * 1000000 / 60 is about 16666.7, rounded up here, whereas the 30 fps period below is
     * truncated.
     */
    public static final long PERIOD_60_FPS_US = 16667L;
    /**
     * Integer division gives 33333 microseconds.
     */
    public static final long PERIOD_30_FPS_US = 1000000L / 30L;
    public static final long PERIOD_HAWAII_BUFFER_THRESHOLD_US = 100000;
    public static final long DEFAULT_GOP_LENGTH = 8;
    /**
     * 33333 × 8 = 266664 microseconds, one default group of pictures at 30 fps.
     */
    public static final long PERIOD_30_FPS_DEFAULT_GOP_US = PERIOD_30_FPS_US * DEFAULT_GOP_LENGTH;
    public static final int MPEG2_TS_PACKET_SIZE = 188;
    /**
     * Every 188-byte transport-stream packet starts with this sync byte.
     */
    public static final int MPEG2_TS_SYNC_BYTE = 0X47;

    public enum TransportStreamPid {
        DEFAULT_VIDEO(4113),
        DEFAULT_AUDIO(4352),
        DEFAULT_TELEMETRY(512);

        private int mPid;

        TransportStreamPid(int pid) {
            mPid = pid;
        }

        public int pid() {
            return mPid;
        }
    }

    public class Video {
        public static final String DEFAULT_MIME = "video/avc";
        public static final int DEFAULT_WIDTH = 432;
        public static final int MAX_WIDTH = 1080;
        public static final int DEFAULT_HEIGHT = 240;
        public static final int MAX_HEIGHT = 720;
    }
}
