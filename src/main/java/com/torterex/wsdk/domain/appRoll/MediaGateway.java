/*
 * Talks to a camera over HTTP and builds its content URIs. Every request URL is a string resource
 * formatted with the camera IP. fetchMediaList retries the list request and hands the body to
 * MediaListParser with a factory that maps each CameraMedia to the caller's type. fetchVideoInfo
 * reads a JSON record with Gson, fetchHilightTags sorts that record's tags, and fetchDuration
 * streams the reply through the shared duration parser. Each fetch opens and disconnects its own
 * connection, while the URI helpers only format strings.
 */
package com.torterex.wsdk.domain.appRoll;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaGateway {
    /**
     * Filled by Gson from the video info reply, matching JSON keys by SerializedName; dur is kept
     * as a string here, while the duration parser reads its "dur" key as a number.
     */
    public class VideoInfo {
        @SerializedName("tags")
        public int[] tags;
        @SerializedName("profile")
        public String profile;
        @SerializedName("tag_count")
        public int tag_count;
        @SerializedName("dur")
        public String dur;
    }

    public static final String TAG = MediaGateway.class.getSimpleName();

    public static final int ERROR_DURATION_PARSE = -1;

    public static int getLowResFileSize() {
        return MediaListParserBase.SIZE_LOW_RES;
    }

    public static String getVideoFileExtension() {
        return ".mp4";
    }

    private static final int RETRY_FETCH_THUMBNAILS_LIMIT = 3;

    private static final int SLEEP_THUMBNAIL_RETRY_MILLIS = 500;

    private final Context mContext;

    /**
     * One parser instance is reused by every fetchDuration call on this gateway.
     */
    private DurationParserBase mDurationParser = DurationParserBase.newInstance();

    public MediaGateway(Context context) {
        mContext = context;
    }

    /**
     * Fetches a full media list from a GoPro camera present at the cameraIp
     * address provided.
     *
     * @param cameraIp
     * @return MediaResponse instance that contains a list of available CameraMedia instances
     * @throws IOException
     */
    public MediaResponse<CameraMedia> fetchMediaList(String cameraIp) throws IOException {
        // Identity factory: each parsed CameraMedia is returned unchanged as the list element.
        return fetchMediaList(cameraIp, new ICameraMediaFactory<CameraMedia>() {
            @Override
            public CameraMedia createCameraMedia(CameraMedia baseMedia) {
                return baseMedia;
            }
        });
    }

    /**
     * Fetches a full media list from a GoPro camera present at the cameraIp
     * address provided.
     *
     * @param cameraIp
     * @param factory  {@link ICameraMediaFactory}
     * @return MediaResponse instance that contains a list of available {@link CameraMedia} instances
     * @throws IOException
     */
    public <TMedia> MediaResponse<TMedia> fetchMediaList(String cameraIp, ICameraMediaFactory<TMedia> factory) throws IOException {
        // A non-2xx status is retried up to 3 attempts in total. The code sleeps 500, 1000 and
        // then 1500 ms after each failure, 3000 ms in the worst case. An IOException is not
        // retried; it propagates after the disconnect. When no attempt succeeds, or an interrupt
        // during a sleep ends the loop, an IOException is thrown rather than an empty list.
        MediaListParser<TMedia> parser = new MediaListParser<>();
        // Stays null unless a 2xx reply is parsed, which is what the check after the loop tests.
        MediaResponse<TMedia> response = null;

        int retry = 0;

        while (retry < RETRY_FETCH_THUMBNAILS_LIMIT) {
            HttpURLConnection conn = null;
            try {
                Log.i(TAG, "Fetching media list from: "
                        + mContext.getString(R.string.approll_media_list, cameraIp));
                conn = (HttpURLConnection) new URL(mContext.getString(R.string.approll_media_list,
                        cameraIp)).openConnection();
                conn.addRequestProperty("Cache-Control", "no-cache");
                // Each attempt allows 15 s to connect and 45 s per read; a timeout is an
                // IOException and ends the method.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(45000);

                int responseCode = conn.getResponseCode();
                // Accepts 200 through 299; the -1 returned for a reply that is not valid HTTP
                // falls to the retry branch.
                if (responseCode > 0 && responseCode / 100 == 2) {
                    // only parse if status code is successful
                    response = parser.parse(conn.getInputStream(), factory);
                    break;
                } else {
                    // any other status code schedules a retry with a growing delay
                    Log.d(TAG, "failed, retrying");
                    retry++;
                    long retryInterval = SLEEP_THUMBNAIL_RETRY_MILLIS * retry;
                    try {
                        Thread.sleep(retryInterval);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } finally {
                // Runs after parse has returned, so the body is fully read before the connection
                // is dropped; it also runs after each failed attempt.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        if (response == null) {
            throw new IOException("media list not fetched from " + cameraIp);
        }
        return response;
    }

    public VideoInfo fetchVideoInfo(String filePathOnCamera, String cameraip) {
        String uri = getVideoInfoUri(mContext, filePathOnCamera, cameraip).toString();

        HttpURLConnection conn = null;
        Reader r = null;

        VideoInfo videoInfoResult = null;
        try {
            conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(45000);

            // Only 200 is accepted, unlike the 2xx range in fetchMediaList; returning here still
            // runs the finally block.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            Gson gson = new Gson();
            r = new InputStreamReader(conn.getInputStream());
            videoInfoResult = gson.fromJson(r, VideoInfo.class);

        } catch (IOException e) {
            Log.w(TAG, "media video info: " + uri, e);
        } finally {

            if (conn != null) {
                conn.disconnect();
            }
            // The reader is closed quietly after disconnect and is still null if no body was read.
            GPStreamUtil.closeQuietly(r);
        }
        return videoInfoResult;
    }

    /**
     * Returns null when the video info could not be fetched, otherwise the tags in ascending
     * order, so [30, 10, 20] becomes [10, 20, 30].
     */
    public List<Integer> fetchHilightTags(String filePathOnCamera, String cameraIp) throws IOException {
        List<Integer> tags = null;

        VideoInfo videoInfo = fetchVideoInfo(filePathOnCamera, cameraIp);

        if (videoInfo != null) {
            tags = new ArrayList<Integer>(videoInfo.tags.length);

            for (int i = 0; i < videoInfo.tags.length; i++) {
                tags.add(videoInfo.tags[i]);
            }

            if (tags != null) {
                Collections.sort(tags, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        // equals compares the Integer values, whereas == on boxed Integers would
                        // compare references.
                        return lhs > rhs ? 1 : (lhs.equals(rhs) ? 0 : -1);
                    }
                });
            }
        }
        return tags;
    }

    public int fetchDuration(String filePathOnCamera, String cameraip) {
        int duration = ERROR_DURATION_PARSE;

        // A null path or IP skips the request and returns ERROR_DURATION_PARSE.
        if (filePathOnCamera != null && cameraip != null) {
            Log.i(TAG, "Fetching duration from: " + filePathOnCamera);
            String uri = getDurationUri(mContext, filePathOnCamera, cameraip).toString();

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(uri).openConnection();
                // No status check is made, so an error status surfaces as the IOException from
                // getInputStream. The parser returns either at least 1 or -1, which is the same
                // value as ERROR_DURATION_PARSE.
                duration = mDurationParser.parse(conn.getInputStream());
                if (duration != ERROR_DURATION_PARSE) {
                    return duration;
                }
            } catch (IOException e) {
                Log.w(TAG, "media duration: " + uri, e);
            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        return ERROR_DURATION_PARSE;
    }

    public String getVideoDurationString(int durationInSeconds) {
        return GPTextUtil.getDurationString(durationInSeconds);
    }

    public Uri getPhotoDownloadUri(String cameraIp, String relativePath, boolean isFullRes) {
        Uri uri;
        // Full resolution joins the content root and the path, so DCIM/a.JPG and /DCIM/a.JPG both
        // become root/DCIM/a.JPG; otherwise the photo screennail URI is used.
        if (isFullRes) {
            String root = mContext.getString(R.string.approll_remote_content_root, cameraIp);
            // account for setups where relativePath may begin with a
            // slash or not.
            uri = relativePath.indexOf('/') != 0 ? Uri.parse(root + "/" + relativePath) : Uri.parse(root
                    + relativePath);
        } else {
            uri = getScreennailUri(cameraIp, relativePath, false);
        }
        return uri;
    }

    public Uri getVideoDownloadUri(String cameraIp, String relativePath, boolean isFullRes) {
        String uri = mContext.getString(R.string.approll_remote_content_root, cameraIp);
        // The low resolution name cuts the last four characters, the length of .mp4, and appends
        // .lrv, so DCIM/GOPR0001.MP4 becomes DCIM/GOPR0001.lrv; relativePath must end in a
        // four-character extension.
        if (!isFullRes) {
            // handle all low res conversions
            relativePath = relativePath.substring(0, relativePath.length() - MediaGateway.getVideoFileExtension().length()) + ".lrv";
        }
        // account for setups where relativePath may begin with a
        // slash or not.
        return relativePath.indexOf('/') != 0 ? Uri.parse(uri + "/" + relativePath) : Uri.parse(uri
                + relativePath);
    }

    /**
     * Forces a leading slash, percent-decodes the path and appends it unencoded as the p
     * parameter, so DCIM/a%20b.JPG becomes root?p=/DCIM/a b.JPG.
     */
    public Uri getThumbnailUri(String ip, String ref) {
        String uri = mContext.getString(R.string.approll_query_thumbnail_root, ip);
        if (!ref.startsWith("/")) {
            ref = "/" + ref;
        }
        ref = Uri.decode(ref);
        uri += "?p=" + ref;
        return Uri.parse(uri);
    }

    /**
     * Videos reuse the plain thumbnail URI, while photos build the same query plus t=scr.
     */
    public Uri getScreennailUri(String ip, String ref, boolean isVideo) {
        Uri uri;
        if (isVideo) {
            uri = getThumbnailUri(ip, ref);
        } else {
            if (!ref.startsWith("/")) {
                ref = "/" + ref;
            }
            String u = mContext.getString(R.string.approll_query_thumbnail_root, ip);
            ref = Uri.decode(ref);
            u += "?p=" + ref + "&t=scr";
            uri = Uri.parse(u);
        }
        return uri;
    }

    /**
     * Round-trips the path through the thumbnail URI and reads p back, so the path gains a leading
     * slash, is decoded and then loses the slash: /DCIM/a.JPG gives DCIM/a.JPG.
     */
    public String getDeletePath(String ip, String path) {
        Uri thUri = getThumbnailUri(ip, path);
        String dpath = thUri.getQueryParameter("p");
        if (dpath != null && dpath.startsWith("/")) {
            dpath = dpath.substring(1);
        }
        return dpath;
    }

    /**
     * Each delete method returns whatever the matching camera call returns.
     */
    public boolean deleteFileRemote(GoProCamera camera, String relativePath) {
        return camera.remoteDeleteFile(relativePath);
    }

    public boolean deleteAllFilesOnSDRemote(GoProCamera camera) {
        return camera.remoteDeleteAllFilesOnSD();
    }

    public boolean deleteLastFileOnSDRemote(GoProCamera camera) {
        return camera.remoteDeleteLastFileOnSD();
    }

    /**
     * The path is appended as given, with no leading-slash fix or decoding, unlike
     * getThumbnailUri; the t value selects the duration query here and the video info query below.
     */
    private Uri getDurationUri(Context context, String filePathOnCamera, String cameraip) {
        return Uri.parse(context.getString(R.string.approll_query_thumbnail_root, cameraip) + "?p=" + filePathOnCamera + "&t=dur");
    }

    private Uri getVideoInfoUri(Context context, String filePathOnCamera, String cameraip) {
        return Uri.parse(context.getString(R.string.approll_query_thumbnail_root, cameraip) + "?p=" + filePathOnCamera + "&t=videoinfo");
    }
}
