/*
 * Downloads camera analytics logs into app-private storage and uploads them, gzipped, to a
 * collector endpoint, as an IntentService driven by a command number in each intent.
 * AnalyticsDownloader saves one serial_millis file per camera fetch and then asks the camera to
 * clear its copy. AnalyticsUploader groups stored files by serial prefix, concatenates each group
 * into a .ap file, gzips it to .ap.gz and posts every archive with TokenInfo headers. Static
 * fields carry state between intents: analytics status, last serial, cache byte count, last upload
 * time and settings. A fetch enables the network monitor receiver, and a successful upload deletes
 * the files and disables it.
 */
package com.torterex.smarty.domain.cameraanalytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

/** 
 * Intent service to fetch camera analytics and upload them to the server.
 * Activity or receiver should add intent, EXTRA_COMMAND, to specify the command to fetch analytics or upload to server.
 * Each fetch/upload command also requires individual EXTRAs to be set.
 */
public class AnalyticsService extends IntentService {
    
    /**
     * Directory obtained through getDir; every stored log, .ap file and .ap.gz archive lives
     * directly inside it.
     */
    private final static String ANALYTICS_DIR = "analytics";
    /**
     * Separates the serial number from the millisecond timestamp in stored names, e.g. SN1_5000;
     * the uploader groups files by the text before the first delimiter.
     */
    private static final String ANALYTICS_FILE_NAME_DELIMITER = "_";
    /**
     * Suffix of a concatenated file; the gzip suffix below is added after it, giving names ending
     * in .ap.gz.
     */
    private final static String ANALYTICS_APPEND_EXTENSION = ".ap";
    private final static String ANALYTICS_GZIP_EXTENSION = ".gz";
    /**
     * Keys for intent extras; the download command reads the serial, address, status and the two
     * camera paths, while each setter command reads one or two of the remaining keys.
     */
    public final static String EXTRA_COMMAND = "AnalyticsService.EXTRA_COMMAND";
    public final static String EXTRA_CAMERA_SERIAL_NUMBER = "AnalyticsService.EXTRA_CAMERA_SERIAL_NUMBER";
    public final static String EXTRA_CAMERA_ADDRESS = "AnalyticsService.EXTRA_CAMERA_ADDRESS";
    public final static String EXTRA_CAMERA_ANALYTICS_STATUS = "AnalyticsService.EXTRA_CAMERA_ANALYTICS_STATUS";
    public final static String EXTRA_CAMERA_ANALYTICS_GET = "AnalyticsService.EXTRA_CAMERA_ANALYTICS_GET";
    public final static String EXTRA_CAMERA_ANALYTICS_CLEAR = "AnalyticsService.EXTRA_CAMERA_ANALYTICS_CLEAR";
    public final static String EXTRA_DEBUG_BUILD_MODE = "AnalyticsService.EXTRA_DEBUG_BUILD_MODE";
    public final static String EXTRA_ENDPOINT_URL = "AnalyticsService.EXTRA_ENDPOINT_URL";
    public final static String EXTRA_ENDPOINT_ENVIRONMENT = "AnalyticsService.EXTRA_ENDPOINT_ENVIRONMENT";
    public final static String EXTRA_TESTER_NAME = "AnalyticsService.EXTRA_TESTER_NAME";
    
    /**
     * Command values read from EXTRA_COMMAND; any other value, including the default -1 when the
     * extra is missing, is ignored by onHandleIntent.
     */
    public final static int COMMAND_DOWNLOAD = 1;
    public final static int COMMAND_UPLOAD = 2;
    public final static int COMMAND_SET_DEBUG_BUILD_MODE = 3;
    public final static int COMMAND_SET_ENDPOINT_URL = 4;
    public final static int COMMAND_SET_TESTER_NAME = 5;
    
    /**
     * Status strings passed to the GTM update maps when a transfer starts and when it succeeds.
     */
    private final static String STATUS_START = "start";
    private final static String STATUS_SUCCESS = "success";
    
    /**
     * Byte cap on stored downloads tracked through mCurrentCacheSize: 1024*1024 = 1048576 bytes.
     */
    private static final int FILE_CACHE_LIMIT = 1024*1024;
    
    private static final String TAG = AnalyticsService.class.getSimpleName();
    
    /**
     * This holds one of the ANALYTICS_* values declared below.
     */
    private static int mCurrentAnalyticsStatus = AnalyticsService.ANALYTICS_NOT_READY;
    /**
     * Serial of the last camera considered by canFetch; while it differs from the incoming serial,
     * canFetch allows a fetch, which is why uploadAnalyticsToServer resets it to empty.
     */
    private static String mLastCameraSerialNumber = "";
    /**
     * Running total of stored log bytes; recomputed from disk at each download command, raised by
     * each kept download, lowered as files are appended, and zeroed when files are deleted.
     */
    private static long mCurrentCacheSize = 0;
    
    /**
     * Both timeouts are 15000 ms and apply to camera and collector connections alike.
     */
    private static final int URL_READ_TIMEOUT = 15000;
    private static final int URL_CONNECT_TIMEOUT = 15000;
    
    /**
     * Settings changed only by the SET commands or, for endpoint and environment, by the defaults
     * chosen at an upload; being static they last as long as the process and are shared by every
     * intent, which IntentService hands one at a time to a single worker thread.
     */
    private static boolean mIsDebugMode = false;
    private static String mEndpointUrl = "";
    private static String mEnvironment = "";
    private static String mTesterName = "";

    /**
     * IntentService takes the name for its worker thread through this super call.
     */
    public AnalyticsService() {
        super(AnalyticsService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int command = intent.getIntExtra(EXTRA_COMMAND, -1);
        // The camera connection check gates only the download command; upload and setter commands
        // run whatever the Wi-Fi state.
        CameraWifiManager conn = new CameraWifiManager(this);

        if (command == COMMAND_DOWNLOAD) {
            if (conn.isConnectedToCamera()) {
                // Reseeded from disk before each fetch so the downloader's limit check starts from
                // the bytes actually stored.
                mCurrentCacheSize = computeCurrentCacheSize(this);
                String cameraSerialNumber = intent.getStringExtra(EXTRA_CAMERA_SERIAL_NUMBER);
                String cameraAddress = intent.getStringExtra(EXTRA_CAMERA_ADDRESS);
                int newAnalyticsStatus = intent.getIntExtra(EXTRA_CAMERA_ANALYTICS_STATUS, -1);
                String analyticsGetUrl = intent.getStringExtra(EXTRA_CAMERA_ANALYTICS_GET);
                String analyticsClearUrl = intent.getStringExtra(EXTRA_CAMERA_ANALYTICS_CLEAR); 
                fetchAnalyticsFromCamera(newAnalyticsStatus, cameraSerialNumber, cameraAddress, analyticsGetUrl, analyticsClearUrl);
            }
        } else if (command == COMMAND_UPLOAD) {
            // Defaults are chosen only while the endpoint is empty, so once any URL has been set,
            // later debug toggles no longer switch endpoint or environment.
            if (TextUtils.isEmpty(mEndpointUrl)) {
                mEndpointUrl = isDebugMode() ? "https://collector.staging.example/dse-ep/MessageProxy"
                        : "https://collector.prod.example/dse-ep/MessageProxy";
                mEnvironment = isDebugMode() ? "staging" : "production";
            }
            uploadAnalyticsToServer();
        } else if (command == COMMAND_SET_DEBUG_BUILD_MODE) {
            mIsDebugMode = intent.getBooleanExtra(EXTRA_DEBUG_BUILD_MODE, false);
        } else if (command == COMMAND_SET_ENDPOINT_URL) {
            // Both values are overwritten together; a missing extra leaves null.
            mEndpointUrl = intent.getStringExtra(EXTRA_ENDPOINT_URL);
            mEnvironment = intent.getStringExtra(EXTRA_ENDPOINT_ENVIRONMENT);
        } else if (command == COMMAND_SET_TESTER_NAME) {
            mTesterName = intent.getStringExtra(EXTRA_TESTER_NAME);
        }
    }
   
    /**
     * Sums the lengths of files in the analytics directory, filtered by name on the .ap and .gz
     * markers; the result reseeds mCurrentCacheSize at each download command.
     */
    private static long computeCurrentCacheSize(final Context context) {
        long size = 0;
        
        File analyticsDirectory = context.getDir(ANALYTICS_DIR, Context.MODE_PRIVATE); 
        File logFiles[] = analyticsDirectory.listFiles();
        
        for (final File logFile : logFiles) {
            String fileName = logFile.getName();
            if (!fileName.contains(ANALYTICS_APPEND_EXTENSION) || !fileName.contains(ANALYTICS_GZIP_EXTENSION)) {
                size += logFile.length();
            }
        }
        
        return size;
    }

    /**
     * Switches the AnalyticsNetworkMonitor receiver component through SmartyApp; it is turned on
     * after every fetch that canFetch allowed and off only after an upload succeeds.
     */
    private void setNetworkMonitorEnabled(boolean isEnabled) {
        Log.i(TAG, "analytics network monitor enabled: " + isEnabled);
        SmartyApp.getInstance().setReceiverEnabled(AnalyticsNetworkMonitor.class, isEnabled);
    }
    
    /**
     * Decides whether to fetch and records the new status and serial as a side effect, so
     * identical calls can answer differently. Example: status NOT_READY and last serial empty; a
     * call with (READY, SN1) returns true and stores READY and SN1; a repeat call with (READY,
     * SN1) returns false because the status is no longer NOT_READY and the serial matches.
     */
    private boolean canFetch(int newAnalyticsStatus, final String rhsCameraSerialNumber) {
        // fetch to application storage:
        // --- when network monitor disabled and connected to the camera for the first time or
        // --- when network monitor enabled but the fetched data has not been uploaded to the server
        
        boolean isNotReadyConnectedForFirstTime = (mCurrentAnalyticsStatus == ANALYTICS_NOT_READY && newAnalyticsStatus == ANALYTICS_READY);
        
        boolean isNotReadyOnConnectionForFirstTime = (mCurrentAnalyticsStatus == ANALYTICS_NOT_READY && newAnalyticsStatus == ANALYTICS_ON_CONNECTION);
        
        // in case that the user disconnects and then connects to another camera
        boolean isNewConnectedCamera = !mLastCameraSerialNumber.equals(rhsCameraSerialNumber) ? true : false;

        // Stored before returning whatever the result, so the next call compares against this
        // call's values.
        mCurrentAnalyticsStatus = newAnalyticsStatus;
        mLastCameraSerialNumber = rhsCameraSerialNumber;

        return isNotReadyConnectedForFirstTime || isNotReadyOnConnectionForFirstTime || isNewConnectedCamera;
    }

    /**
     * Runs one guarded fetch: a start event, the download, then either a success event followed by
     * the clear request to the camera, or a failure event carrying the downloader's message.
     */
    private void fetchAnalyticsFromCamera(int newAnalyticsStatus, final String cameraSerialNumber, final String cameraAddress,
            final String analyticsGetUrl, final String analyticsClearUrl) {
        if (canFetch(newAnalyticsStatus, cameraSerialNumber)) {
            AnalyticsDownloader downloader = new AnalyticsDownloader(this);
            gtmPushEvent(Analytics.GTM.CameraLogTransfer.CameraLogToApp.EVENT_NAME, 
                    Analytics.GTM.CameraLogTransfer.CameraLogToApp.getUpdateMap(STATUS_START));
            
            Pair<Boolean, String> fetchResult = downloader.fetchAnalyticsFromCamera(cameraSerialNumber, cameraAddress, analyticsGetUrl);
            if (fetchResult.first) {
                gtmPushEvent(Analytics.GTM.CameraLogTransfer.CameraLogToApp.EVENT_NAME,
                        Analytics.GTM.CameraLogTransfer.CameraLogToApp.getUpdateMap(STATUS_SUCCESS));
                // The camera is asked to clear only after the local file was kept, so a failed or
                // rejected download leaves the camera's copy in place; the clear result is not
                // checked.
                downloader.clearAnalyticsFromCamera(analyticsClearUrl);
            } else {
                gtmPushEvent(Analytics.GTM.CameraLogTransfer.CameraLogToAppFail.EVENT_NAME,
                        Analytics.GTM.CameraLogTransfer.CameraLogToAppFail.getUpdateMap(fetchResult.second));
            }
            // Enabled after both outcomes, so the monitor stays on until an upload succeeds.
            setNetworkMonitorEnabled(true);
        }
    }
    
    /**
     * Status codes compared in canFetch; the status extra is expected to carry one of them, and
     * the missing-extra default -1 matches none.
     */
    private static final int ANALYTICS_NOT_READY = 0;
    private static final int ANALYTICS_READY = 1;
    private static final int ANALYTICS_ON_CONNECTION = 2;

    /**
     * Time of the last upload attempt that passed the throttle, shared across intents.
     */
    private static long mTimeStampLastUpload = 0L;
    /**
     * Minimum gap between upload attempts; e.g. with the last attempt at 10000 ms, a call at 11500
     * is skipped and one at 12000 proceeds.
     */
    private static final long INTERVAL_BETWEEN_UPLOADS_MSEC = 2*1000L;

    /**
     * Uploads everything in the analytics directory; only on success are the files deleted, the
     * monitor disabled and the status reset to NOT_READY, so a failed or throttled attempt leaves
     * files and monitor as they were.
     */
    private void uploadAnalyticsToServer() {
        File analyticsDirectory = getDir(ANALYTICS_DIR, Context.MODE_PRIVATE); 

        AnalyticsUploader uploader = new AnalyticsUploader(this);
        boolean result = uploader.uploadAnalytics(analyticsDirectory);

        if (result) {
            uploader.deleteAnalytics();
            setNetworkMonitorEnabled(false);
            mCurrentAnalyticsStatus = ANALYTICS_NOT_READY;
            Log.i(TAG, "Upload success.");
        }
        // Cleared after every attempt, so the next download command passes canFetch's new-camera
        // test even for the same camera.
        mLastCameraSerialNumber = "";
    }
    
    /**
     * Logs by exception type. SocketTimeoutException is a subclass of InterruptedIOException, so
     * it is tested before that branch; otherwise timeouts would set the thread's interrupt flag.
     */
    private static void handleHttpException(Exception e) {
        if (e instanceof SSLException) {
            Log.w(TAG, "SSLException: "+e.getMessage());
        } else if (e instanceof SocketException) {
            Log.w(TAG, "SocketException: "+e.getMessage());
        } else if (e instanceof SocketTimeoutException) {
            Log.w(TAG, "SocketTimeoutException: "+e.getMessage());
        } else if (e instanceof InterruptedIOException) {
            Log.w(TAG, "InterruptedIOException: "+e.getMessage());
            Log.i(TAG, "interrupted "+Thread.currentThread().getName());
            // Sets the interrupt flag so later code on this worker thread can still observe the
            // interruption.
            Thread.currentThread().interrupt();
        } else {
            Log.e(TAG, "Exception: ", e);
        }
    }

    /**
     * Pairs a file with its last-modified time, read once at construction so sorting compares
     * fixed values; the natural order is ascending, oldest first.
     */
    private static class AnalyticsFile implements Comparable<AnalyticsFile> {

        public File file;
        public long timeStamp;

        public AnalyticsFile(File file) {
            this.file = file;
            this.timeStamp = file.lastModified();
        }

        @Override
        public int compareTo(AnalyticsFile another) {
            final long thisTimeStamp = this.timeStamp;
            final long thatTimeStamp = another.timeStamp;
            // Three-way comparison instead of subtracting and casting to int, which would overflow
            // for large gaps between long timestamps.
            return (thisTimeStamp < thatTimeStamp ? -1 : (thisTimeStamp == thatTimeStamp ? 0 : 1));
        }
    };

    /**
     * Returns the directory's files oldest first by last-modified time, reusing the listFiles
     * array for the result; appending in this order keeps each camera's logs in download order.
     */
    private static File[] getSortedFilesByTimeStamp(File analyticsDirectory) {
        File files[] = analyticsDirectory.listFiles();

        AnalyticsFile aFiles[] = new AnalyticsFile[files.length];
        int i;
        for (i = 0; i < files.length; i++) {
            aFiles[i] = new AnalyticsFile(files[i]);
        }

        Arrays.sort(aFiles);

        for (i = 0; i < files.length; i++) {
            files[i] = aFiles[i].file;
        }

        return files;
    }
    
    /**
     * Copies until end of stream in 2048-byte chunks and returns the byte count; it neither
     * flushes nor closes, leaving both streams to the caller.
     */
    private static long writeToStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        byte[] buf = new byte[2048];
        int len;
                
        long totalBytes = 0L;
        while ((len = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, len);
            totalBytes += len;
        }
        return totalBytes;
    }

    /**
     * Accepts null so finally blocks can pass streams that were never opened; any IOException from
     * close is ignored.
     */
    private static void closeQuietly(Closeable closeableObj) {
        if (closeableObj != null) {
            try {
                closeableObj.close();
            } catch(IOException e) {}
        }
    }

    /**
     * Returns a lowercase hex SHA-512 digest of 128 characters, or null when any exception is
     * caught.
     */
    private static String hashThisString(String dataString) {
        String hash = null;
        StringBuilder sbuilder = null;
        try {
            int length = dataString.length();
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(dataString.getBytes("utf-8"), 0, length);
            byte[] hashBytes = digest.digest();
            sbuilder = new StringBuilder();
            for (byte hashByte : hashBytes) {
                // Each byte yields two hex digits, high nibble first; the do-while runs twice as
                // two_halfs goes 0 then 1. Example: byte 0xA3 (-93) gives (b >>> 4) & 0x0F = 10,
                // printed as a, then b & 0x0F = 3, printed as 3, producing a3; the mask drops the
                // sign bits added when the byte widens to int.
                int halfbyte = (hashByte >>> 4) & 0x0F;
                int two_halfs = 0;
                do {
                    sbuilder.append(((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))));
                    halfbyte = hashByte & 0x0F;
                } while (two_halfs++ < 1);
            }
            hash = sbuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, "Should not have thrown this exception: "+e);
        }

        return hash;
    }
    
    /**
     * Dispatches the event to AnalyticsDispatcher every time; in debug mode it also logs the map
     * in the form [k1=v1; k2=v2].
     */
    private static void gtmPushEvent(String gtmCategory, Map<String, Object> updateMap) {
        AnalyticsDispatcher.getInstance().dispatch(gtmCategory, updateMap);
        
        if (isDebugMode()) {
            String updateMapString = "[";
            
            int i = 0;
            for (String key : updateMap.keySet()) {
                if (i > 0) {
                    updateMapString += "; ";
                }
                updateMapString += key + "=" + updateMap.get(key);
                i++;
            }
            
            updateMapString += "]";
            
            Log.d(TAG, "GTM event: " + gtmCategory + ": " + updateMapString);
        }
    }
    
    private static boolean isDebugMode() {
        return mIsDebugMode;
    }
    
    /**
     * Fetches one log from the camera's HTTP server on port 8080 into a new local file and can
     * then send the clear request to the same host; clearAnalyticsFromCamera relies on the address
     * stored by fetchAnalyticsFromCamera, so the two are called in that order on one instance.
     */
    private static class AnalyticsDownloader {

        private Context mContext;
        private String mCameraAddress;

        public AnalyticsDownloader(Context context) {
            mContext = context;
        }

        public Pair<Boolean, String> fetchAnalyticsFromCamera(String cameraSerialNumber, String cameraAddress, String analyticsUrl) {
            mCameraAddress = cameraAddress;
            String serverUrl = "http://" + mCameraAddress + ":8080" + analyticsUrl;

            BufferedInputStream in = null; 
            BufferedOutputStream out = null;
            HttpURLConnection urlConnection = null;
            try {
                File analyticsDirectory = mContext.getDir(ANALYTICS_DIR, Context.MODE_PRIVATE); 
                // The millisecond timestamp gives each fetch from one camera its own file name.
                File analyticsFile = new File(analyticsDirectory, (cameraSerialNumber + ANALYTICS_FILE_NAME_DELIMITER + Long.toString(System.currentTimeMillis())));
                // The serial comes from the intent and becomes part of a path; a value such as
                // ../x canonicalizes outside the directory, and the fetch returns a failure pair
                // without opening a file.
                if (!isInsideDirectory(analyticsDirectory, analyticsFile)) {
                    return new Pair<Boolean, String>(false, "Invalid camera serial number");
                }
                out = new BufferedOutputStream(new FileOutputStream(analyticsFile, false));
                
                // The inner try separates network failures, logged by handleHttpException, from
                // file and path failures caught by the outer try.
                try {
                    urlConnection = (HttpURLConnection) new URL(serverUrl).openConnection();
                    urlConnection.setReadTimeout(URL_READ_TIMEOUT);
                    urlConnection.setConnectTimeout(URL_CONNECT_TIMEOUT);
                    int responseCode = urlConnection.getResponseCode();
                    
                    Log.i(TAG, "fetchAnalyticsFromCamera: rsp " + responseCode);
                    
                    // 2xx test by integer division: 204/100 = 2 passes, 304/100 = 3 fails.
                    if (responseCode > 0 && responseCode/100==2) { // received 2xx code
                        
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        long totalDownloaded = writeToStream(in, out);
                        gtmPushEvent(Analytics.GTM.CameraLogTransfer.CameraLogDownloadedSize.EVENT_NAME,
                                Analytics.GTM.CameraLogTransfer.CameraLogDownloadedSize.getUpdateMap(totalDownloaded));

                        // Checked after the whole body is written. Example: 900000 bytes cached
                        // plus a 200000-byte download is 1100000, above 1048576, so the event
                        // reports 148576 bytes remaining, the new file is closed and deleted, and
                        // a failure pair is returned.
                        if (mCurrentCacheSize + totalDownloaded > FILE_CACHE_LIMIT) {
				
                            long currentlyRemainingSpace = FILE_CACHE_LIMIT - mCurrentCacheSize;
                            gtmPushEvent(Analytics.GTM.CameraLogTransfer.CameraLogToAppSpaceLimitReached.EVENT_NAME,
                                    Analytics.GTM.CameraLogTransfer.CameraLogToAppSpaceLimitReached.getUpdateMap(FILE_CACHE_LIMIT, currentlyRemainingSpace));
                            
                            closeQuietly(out);
                            analyticsFile.delete();
                            return new Pair<Boolean, String>(false, "Cache limit reached");
                        }
                        // Only downloads that are kept count toward the running total.
                        mCurrentCacheSize += totalDownloaded;
                        
                        Log.i(TAG, "fetchAnalyticsFromCamera() done: rsp " + responseCode);
                        return new Pair<Boolean, String>(true, "success (" + responseCode + ")");
                    } else {
                        return new Pair<Boolean, String>(false,
                                urlConnection.getResponseMessage() + " (" + responseCode + ")");
                    }
                } catch (Exception e) {
                    handleHttpException(e);
                    return new Pair<Boolean, String>(false, "http exception: "+e.getMessage());
                }
            } catch (Exception e) {
                handleFileException(e);
                return new Pair<Boolean, String>(false, "File exception: "+e.getMessage());
            } finally {
                // Runs for every return above, including the early ones, so the connection and
                // both streams are released on all paths.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                closeQuietly(in);
                closeQuietly(out);
            }
        }

        /**
         * Sends a request to the clear path and returns (true, code) for 2xx; returns (false, -1)
         * when no fetch set the address, otherwise (false, code), where 0 means an exception came
         * before any response code was read.
         */
        public Pair<Boolean, Number> clearAnalyticsFromCamera(String analyticsUrl) {
            if (TextUtils.isEmpty(mCameraAddress)) {
                // failed to get camera address to send the clear request
                Log.d(TAG, "Cannot clear analytics from an unknown camera address");
                return new Pair<Boolean, Number>(false, -1);
            }
            String serverUrl = "http://" + mCameraAddress + ":8080" + analyticsUrl ;

            HttpURLConnection urlConnection = null;
            int responseCode = 0;
            try {
                urlConnection = (HttpURLConnection) new URL(serverUrl).openConnection();
                urlConnection.setReadTimeout(URL_READ_TIMEOUT);
                urlConnection.setConnectTimeout(URL_CONNECT_TIMEOUT);
                responseCode = urlConnection.getResponseCode();
                
                if (responseCode > 0 && responseCode/100==2) { // received 2xx code
                    Log.i(TAG, "clearAnalyticsFromCamera() done: rsp " + responseCode);
                    return new Pair<Boolean, Number>(true, responseCode);
                } else {
                    Log.d(TAG, "Analytics clear fail: " + responseCode);
                    return new Pair<Boolean, Number>(false, responseCode);
                }
            } catch (Exception e) {
                handleHttpException(e);
                return new Pair<Boolean, Number>(false, responseCode);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        
        /**
         * Compares canonical paths with a trailing separator so a sibling directory whose name
         * merely starts with the same text does not count as inside; canonicalization can throw
         * IOException, which the caller's outer catch handles.
         */
        private static boolean isInsideDirectory(File directory, File file) throws IOException {
            String directoryPath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(directoryPath);
        }

        /**
         * FileNotFoundException is logged by message only; any other exception with its stack
         * trace.
         */
        private static void handleFileException(Exception e) {
            if (e instanceof FileNotFoundException) {
                Log.d(TAG, "FileNotFoundException " + e.getMessage());
            } else {
                Log.d(TAG, "Exception: ", e);
            }
        }
    }

    /**
     * Builds the authentication values for one upload request: a random number, the current UTC
     * time, and a SHA-512 token over both plus a fixed key string; getHeadersMap creates one per
     * request, so each upload sends fresh values.
     */
    private static class TokenInfo {
        private final String mRandomNumber;
        private final String mGoProUniversalTime;
        private final String mToken;
        
        public TokenInfo() {
            mRandomNumber = Integer.toString(generateRandomNumber());
            mGoProUniversalTime= generateGoProUniversalTime();
            mToken = generateToken(mRandomNumber, mGoProUniversalTime);
        }
        
        public String getRandomNumber() {
            return mRandomNumber;
        }
        
        public String getGoProUniversalTime() {
            return mGoProUniversalTime;
        }
        
        public String getToken() {
            return mToken;
        }
        
        /**
         * The token hashes the concatenation random + time + key in that order; changing the order
         * or the time format changes every token.
         */
        private String generateToken(final String randomString, final String goProUniversalTime) {
            final String goproSecretKeyString = "YOUR_TOKEN_SECRET";
            return hashThisString(randomString + goProUniversalTime + goproSecretKeyString);
        }
        
        /**
         * Reads four bytes from SecureRandom's SHA1PRNG as a big-endian int, falling back to
         * java.util.Random when that algorithm is unavailable, then negates negative results.
         */
        private int generateRandomNumber() {
            int num = 0;
            try {
                SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
                byte[] bytes = new byte[4];
                prng.nextBytes(bytes);
                num = ByteBuffer.wrap(bytes).getInt();
            } catch (NoSuchAlgorithmException e) {
                Random rnd = new Random();
                num = rnd.nextInt();
            }
            num = (num<0) ? (-1*num) : num;
            return num;
        }
        
        /**
         * Formats the current time in UTC as date, T, time, then milliseconds padded to four
         * digits and a literal Z; e.g. 45 ms prints as .0045.
         */
        private String generateGoProUniversalTime() {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.format(new Date());  // convert current user's time to UTC time
        }
    }
    
    /**
     * Prepares and posts stored logs: appendAndGzipAnalyticsFiles turns loose logs into one .ap.gz
     * per camera, uploadAnalytics posts every archive and stops at the first failure, and
     * deleteAnalytics, effective only after uploadAnalytics stored the directory, removes every
     * file.
     */
    private static class AnalyticsUploader {

        private Context mContext;
        private File mAnalyticsDir;
                        
        public AnalyticsUploader(Context context) {
            mContext = context;
        }

        /**
         * Returns true only when at least one archive exists and all are accepted; a throttled
         * call, nothing to upload, or any failed post returns false. Archives stay on disk as
         * .ap.gz and are collected again as existing files on the next call.
         */
        public boolean uploadAnalytics(File analyticsDir) {
            boolean result = false;
            mAnalyticsDir = analyticsDir;
            
            // skip if the last upload attempt was too recent
            long currentTimeStamp = System.currentTimeMillis();
            // The throttle timestamp is updated before any work, so a failed attempt also blocks
            // the next try for 2000 ms.
            if (currentTimeStamp - mTimeStampLastUpload < INTERVAL_BETWEEN_UPLOADS_MSEC) {
                return false;
            } else {
                mTimeStampLastUpload = currentTimeStamp;
            }
            
            Map<String, List<File>> zippedFiles = appendAndGzipAnalyticsFiles(analyticsDir);
            if (zippedFiles != null && !zippedFiles.isEmpty()) {                
                for (String serialNum : zippedFiles.keySet()) {
                    List<File> zippedFileList = zippedFiles.get(serialNum);
                    for (File zippedFile : zippedFileList) {
                        gtmPushEvent(Analytics.GTM.CameraLogTransfer.CameraLogToCloud.EVENT_NAME, 
                                Analytics.GTM.CameraLogTransfer.CameraLogToCloud.getUpdateMap(STATUS_START));
                        Pair<Boolean, String> response = uploadFile(serialNum, zippedFile);
                        if (!response.first) {
                            gtmPushEvent(Analytics.GTM.CameraLogTransfer.CameraLogToCloudFail.EVENT_NAME,
                                    Analytics.GTM.CameraLogTransfer.CameraLogToCloudFail.getUpdateMap(response.second));
                            if (isDebugMode()) {
                                Log.e(TAG, "Failed to upload file " + zippedFile + ".  Will try again later.  Rsp: " + response.second);
                            }
                            // Returns at the first failure; the failed archive and any not yet
                            // sent stay on disk for the next attempt.
                            return false;
                        } else {
                            gtmPushEvent(Analytics.GTM.CameraLogTransfer.CameraLogToCloud.EVENT_NAME,
                                    Analytics.GTM.CameraLogTransfer.CameraLogToCloud.getUpdateMap(STATUS_SUCCESS));
                        }
                    }
                }
                return true;
            }

            return result;
        }
        
        /**
         * Deletes every file in the directory recorded by uploadAnalytics, not only the uploaded
         * archives; does nothing if uploadAnalytics was never called on this instance.
         */
        public void deleteAnalytics() {
            if (mAnalyticsDir != null) {
                deleteAnalyticsFiles(mAnalyticsDir);
            }
        }

        /**
         * Returns a map from serial prefix to archives to upload. Example: files SN1_100, SN1_200
         * and SN2_150 become SN1_now.ap.gz and SN2_now.ap.gz, each the oldest-first concatenation
         * of its camera's logs, plus any .gz archives left from earlier runs.
         */
        private Map<String, List<File>> appendAndGzipAnalyticsFiles(File analyticsDir) {
            File[] files = getSortedFilesByTimeStamp(analyticsDir);

            Map<String, List<File>> analyticsMap = new HashMap<String, List<File>>();
            Map<String, List<File>> existingZippedFiles = new HashMap<String, List<File>>();
            Map<String, List<File>> allZippedFiles = new HashMap<String, List<File>>();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // fields[0] is the text before the first delimiter, taken as the serial for both
                // loose logs and archives, since archive names also begin with serial_.
                String[] fields = file.getName().split(ANALYTICS_FILE_NAME_DELIMITER);
                // Names containing .gz are earlier archives kept for retry; any other name,
                // including a .ap left by an earlier failed gzip, is treated as a loose log and
                // appended again.
                if (file.getName().contains(ANALYTICS_GZIP_EXTENSION)) {
                    String zippedFile = analyticsDir + "/" + file.getName();
                    List<File> fileList = existingZippedFiles.get(fields[0]);
                    if (fileList == null) {
                        fileList = new ArrayList<File>();
                        existingZippedFiles.put(fields[0], fileList);
                    }
                    fileList.add(new File(zippedFile));
                } else {
                    List<File> fileList = analyticsMap.get(fields[0]);
                    if (fileList == null) {
                        fileList = new ArrayList<File>();
                        analyticsMap.put(fields[0], fileList);
                    }
                    fileList.add(file);
                }
            }

            for (String cameraSerialNumber : analyticsMap.keySet()) {
                List<File> files2Upload = analyticsMap.get(cameraSerialNumber);

                // Example: serial SN1 at 7000 ms gives SN1_7000 in the directory, then
                // SN1_7000.ap, and after gzipping SN1_7000.ap.gz.
                String zipFile = analyticsDir.getAbsolutePath() + "/" +
                        cameraSerialNumber + ANALYTICS_FILE_NAME_DELIMITER + System.currentTimeMillis();
                String zipOrig = zipFile + ANALYTICS_APPEND_EXTENSION;
                if (!appendAnalyticsFiles(zipOrig, files2Upload)) {
                    Log.e(TAG, "Error appending files to " + zipOrig);
                    // On an append or gzip failure the archives built so far in this pass are
                    // dropped from the map and the loop stops, though their files stay on disk as
                    // .gz; existing archives are still merged below.
                    allZippedFiles.clear();
                    break;
                }
                zipFile = gzipAnalyticsFile(zipOrig);

                if (TextUtils.isEmpty(zipFile)) {
                    Log.e(TAG, "Error zipping file");
                    allZippedFiles.clear();
                    break;
                }

                List<File> zippedFiles = allZippedFiles.get(cameraSerialNumber);
                if (zippedFiles == null) {
                    zippedFiles = new ArrayList<File>();
                    allZippedFiles.put(cameraSerialNumber, zippedFiles);
                }
                zippedFiles.add(new File(zipFile));
            }

            // Earlier archives are added after the new ones, so a camera's list has its fresh
            // archive first.
            for (String cameraSerialNumber : existingZippedFiles.keySet()) {
                List<File> existingFiles = existingZippedFiles.get(cameraSerialNumber);
                List<File> allFiles = allZippedFiles.get(cameraSerialNumber);
                if (allFiles == null) {
                    allZippedFiles.put(cameraSerialNumber, existingFiles);
                } else {
                    allFiles.addAll(existingFiles);
                }
            }

            return allZippedFiles;
        }

        /**
         * Concatenates the files in list order into outputFile, deleting each source right after
         * it is copied and lowering mCurrentCacheSize by its length; returns false for empty input
         * or any IOException. After a failure the data of already-deleted sources exists only in
         * the partial .ap file, which the next pass treats as a loose log.
         */
        private boolean appendAnalyticsFiles(String outputFile, List<File> files2Upload) {
            boolean isUploadFileCreated = false;
            if (files2Upload == null || files2Upload.isEmpty() || TextUtils.isEmpty(outputFile)) {
                Log.e(TAG, "Invalid parameters in appendAnalyticsFiles");
                return false;
            }
            BufferedOutputStream out = null;
            int count = 0;
            long totalBytes = 0L;
            try {
                out = new BufferedOutputStream(new FileOutputStream(outputFile));
                for (File file : files2Upload) {
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                    try {
                        totalBytes += writeToStream(in, out);
                        count++;
                    } finally {
                        closeQuietly(in);
                    }
                    // length() is read before delete, since a deleted file reports 0.
                    mCurrentCacheSize -= file.length();
                    file.delete();
                }
                out.flush();
                isUploadFileCreated = true;
            } catch (IOException e) {
                Log.e(TAG, "Error creating analytics upload file: " + e.getMessage());
            } finally {
                closeQuietly(out);
            }
            return isUploadFileCreated;
        }

        /**
         * Gzips inputFileName into the same name plus .gz and returns that name, or null for an
         * empty name or any IOException.
         */
        private String gzipAnalyticsFile(String inputFileName) {
            if (TextUtils.isEmpty(inputFileName)) {
                Log.e(TAG, "Invalid parameter in gzipAnalyticsFile");
                return null;
            }
            String outputFileName = inputFileName + ANALYTICS_GZIP_EXTENSION;
            GZIPOutputStream out = null;
            BufferedInputStream in = null;
            File inputFile = new File(inputFileName);
            try {
                out = new GZIPOutputStream(new FileOutputStream(outputFileName));
                in = new BufferedInputStream(new FileInputStream(inputFile));
                writeToStream(in, out);
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "Error gzipping analytics file " + inputFileName + ": " + e.getMessage());
                new File(outputFileName).delete();
                outputFileName = null;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                // The .ap input is deleted here only when gzipping succeeded; otherwise it is kept
                // and the partial archive is removed. Null is returned when writing the archive
                // fails. Closing out writes the gzip trailer, so it is closed inside the try.
                if (outputFileName != null) {
                    inputFile.delete();
                }
            }
            return outputFileName;
        }

        /**
         * Deletes every file listed in the directory and zeroes the cache counter.
         */
        private void deleteAnalyticsFiles(File analyticsDir) {
            if (analyticsDir != null) {
                File files[] = analyticsDir.listFiles();

                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
                
                mCurrentCacheSize = 0;
            }
        }


        /**
         * Posts one archive as a chunked request body with the headers from getHeadersMap; returns
         * (true, success message) for 2xx, a getUploadFailMsg message for other codes, or the
         * exception message. A null file fails before any connection is opened.
         */
        private Pair<Boolean, String> uploadFile(String cameraSerialNumber, File compressedFile) {
            if (compressedFile == null) {
                return new Pair<Boolean, String>(false, "file to upload is not valid");
            }

            BufferedInputStream fileInput = null;
            BufferedOutputStream httpOutput = null;
            HttpURLConnection urlConnection = null;

            Log.i(TAG, "uploading analytics...");

            try {
                urlConnection = getUrlConnectionEndpoint();
                urlConnection.setReadTimeout(URL_READ_TIMEOUT);
                urlConnection.setConnectTimeout(URL_CONNECT_TIMEOUT);
                urlConnection.setDoOutput(true);
                // Chunk length 0 selects the default chunk size, so the body is streamed without
                // knowing its total length in advance.
                urlConnection.setChunkedStreamingMode(0);

                Map<String, String> headersMap = getHeadersMap(cameraSerialNumber);
                for (String key : headersMap.keySet()) {
                    urlConnection.setRequestProperty(key, headersMap.get(key));
                }
                if (isDebugMode()) {
                    displayHeaders(headersMap);
                    Log.d(TAG, "uploading " + compressedFile.getName());
                }
				
                fileInput = new BufferedInputStream(new FileInputStream(compressedFile));
                httpOutput = new BufferedOutputStream(urlConnection.getOutputStream());
                writeToStream(fileInput, httpOutput);
                // The output is closed before getResponseCode so the request body is complete when
                // the response is read.
                fileInput.close();
                httpOutput.close();

                int responseCode = urlConnection.getResponseCode();
                Log.i(TAG, "uploadFiles() done: rsp "+responseCode);

                if (responseCode > 0 && responseCode/100==2) { // received 2xx code
                    return new Pair<Boolean, String>(true, "success (" + responseCode + ")");
                } else {
                    return new Pair<Boolean, String>(false, getUploadFailMsg(responseCode));
                }
            } catch (Exception e) {
                handleHttpException(e);
                return new Pair<Boolean, String>(false, "http exception: "+e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                closeQuietly(fileInput);
                closeQuietly(httpOutput);
            }
        }

        /**
         * Maps 401, 403, 406 and 413 to the messages carried by the failure event; any other code
         * gives unknown error with the code.
         */
        private String getUploadFailMsg(int responseCode) {
            String msg;
            switch(responseCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                msg = "access token validation ("+responseCode+")";
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                msg = "forbidden ("+responseCode+")";
                break;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                msg = "one of the header values is incorrect ("+responseCode+")";
                break;
            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                msg = "message is too large ("+responseCode+")";
                break;
            default:
                msg = "unknown error ("+responseCode+")";
                break;
            }
            return msg;
        }
        
        /**
         * One TokenInfo per call, so r, dt and access_token in a request all come from the same
         * values; the tester header is added only in debug mode.
         */
        private Map<String, String> getHeadersMap(String cameraSerialNumber) {
            TokenInfo tokenInfo = new TokenInfo();

            Map<String, String> headersMap = new HashMap<String, String>();
            headersMap.put("Content-Type", "application/x-gzip");
            headersMap.put("User-Agent", getHeaderUserAgent()); 
            headersMap.put("_xgpdatacategory_", getHeaderDataCategory());
            headersMap.put("_xgpenvironment_", getHeaderEnvironment());
            headersMap.put("camera_sn", cameraSerialNumber);
            headersMap.put("r", tokenInfo.getRandomNumber());
            headersMap.put("dt", tokenInfo.getGoProUniversalTime());
            headersMap.put("access_token", tokenInfo.getToken());
            
            if (isDebugMode()) {
                headersMap.put("tester", getHeaderTesterName());
            }

            return headersMap;
        }

        /**
         * Opens a connection to mEndpointUrl as set by onHandleIntent; an empty or malformed URL
         * throws MalformedURLException, an IOException that uploadFile catches and reports.
         */
        private HttpURLConnection getUrlConnectionEndpoint() throws IOException {
            URL url;

            Log.d(TAG, "debugMode: " + isDebugMode());
            
            if (isDebugMode()) {
                Log.d(TAG, "upload to: " + mEndpointUrl);
            } 
            
            url = new URL(mEndpointUrl);
            
            // http and https endpoints both give an HttpURLConnection.
            return (HttpURLConnection) url.openConnection();
        }
        
        private String getHeaderDataCategory() {
            return "mobile-camera-analytics";
        }
        
        private String getHeaderEnvironment() {
            return mEnvironment;
        }
        
        private String getHeaderTesterName() {
            return mTesterName;
        }
        
        /**
         * Builds manufacturer/model/release/appVersion; if the package lookup fails, the version
         * segment is left off and the string ends after the release.
         */
        private String getHeaderUserAgent() {
            StringBuilder userAgent = new StringBuilder();
            
            userAgent.append(Build.MANUFACTURER).append("/");
            userAgent.append(Build.MODEL).append("/");
            userAgent.append(Build.VERSION.RELEASE);

            try {
                String packageName = mContext.getPackageName();
                String versionName = mContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
                userAgent.append("/").append(versionName);
            } catch (PackageManager.NameNotFoundException e) {}

            return userAgent.toString();
        }
        
        private void displayHeaders(Map<String, String> headersMap) {
            for (String key : headersMap.keySet()) {
                // keep the access token out of the log
                String value = "access_token".equals(key) ? "***" : headersMap.get(key);
                Log.i(TAG, "upload header: " + key + "=" + value);
            }
        }
    }
}
