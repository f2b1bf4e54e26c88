/*
 * Builds the downloader for a session: the UDP-based one when useLtp is set, the HLS one
 * otherwise, each given the playback-ready listener. A private helper instead builds a file-backed
 * downloader that reads from a "ts" folder in the public downloads directory.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.content.Context;
import android.os.Environment;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.ISupportsPlaybackReady;

import java.io.File;

public class DownloaderFactory {

    public static final String TAG = DownloaderFactory.class.getSimpleName();

    public static IDownloader createDownloader(boolean useLtp, ISupportsPlaybackReady.OnPlaybackReadyListener playbackListener) {
        Log.i(TAG, "createDownloader: ltp supported - " + useLtp);
        return useLtp ? new UdpDownloader(playbackListener) :
                new HlsDownloader(playbackListener);
    }

    /**
     * Serves segments from local files instead of the network; the folder must be filled by hand
     * beforehand.
     */
    private static IDownloader createStubDownloader(Context context) {
        Log.i(TAG, "createStubDownloader");

        /*
         * manually copy some .ts files to the "ts" folder inside the
         * public downloads directory
         */
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File tsDir = new File(dir, "ts");

        return new FileSourceDownloader(context, tsDir.getAbsolutePath());
    }
}
