/*
 * Downloads queued firmware files in a background service, resuming each partial file where it
 * stopped, and records progress in the firmware content provider. doWakefulWork enables the
 * FirmwareDownloadMonitor receiver and then checks whether the current network allows downloads;
 * only then does resumeDownloads walk the queue. For each firmware, download streams HTTP data
 * into the file, the file's SHA is checked, and the row is flagged DONE or FAILED. A preference
 * listener sets mIsCancelled, which stops the copy loop early. Failed transfers schedule a retry
 * through setAlarm, and each retry intent carries the next attempt number.
 */
package com.torterex.smarty.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.internal.domain.model.ota.OtaFirmware;
import com.torterex.smarty.BuildConfig;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.CameraListActivity;
import com.torterex.smarty.activity.UploadManager;
import com.torterex.smarty.contrib.cwac.WakefulIntentService;
import com.torterex.smarty.domain.analytics.GATracker;
import com.torterex.smarty.domain.applogic.ota.OtaGateway;
import com.torterex.smarty.domain.applogic.ota.OtaPreferenceUtil;
import com.torterex.smarty.domain.applogic.ota.OtaProgressLogger;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.receiver.FirmwareDownloadMonitor;
import com.torterex.smarty.receiver.NetworkMonitorReceiver;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Service downloads queued firmware when downloads are enabled on the current network.
 */
public class OtaDownloadService extends WakefulIntentService
{
    public static final String TAG = OtaDownloadService.class.getSimpleName();

    /**
     * Intent extra that carries the attempt number; alarmIntentFactory stores attempt + 1 in it,
     * so the retried run reads the next count.
     */
    private static final String EXTRA_ATTEMPT = "extra_attempt";

    /**
     * setAlarm schedules a retry only while the attempt is at most 3, so runs 1 to 3 can each
     * schedule one more run and run 4 schedules none.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Used for both the connect and the read timeout, in milliseconds (15 seconds).
     */
    private static final int TIMEOUT = 15 * 1000;

    private NotificationManager mNotificationManger;

    private GATracker mTracker;

    /**
     * Written by the preference listener and polled after every chunk in download's copy loop;
     * volatile so the loop sees a change made from another thread.
     */
    private volatile boolean mIsCancelled = false;

    /**
     * Starts at 1; an intent without the extra keeps whatever value the instance already holds.
     */
    private volatile int mAttempt = 1;

    private CameraWifiManager mWifiManager;

    /**
     * Keeps mIsCancelled in line with the user's OTA preferences while a download is running.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mListener =  new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Turning the OTA download preference off cancels the transfer; turning it back on
            // clears the flag.
            if (TextUtils.equals(key, getString(R.string.prefs_key_ota_download))) {
                mIsCancelled = !prefs.getBoolean(key, getResources().getBoolean(R.bool.prefs_default_ota_download));
            } else if (TextUtils.equals(key, getString(R.string.prefs_key_ota_mobile_enabled))) {
                ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                // A change to the mobile-data setting re-evaluates the active network, so
                // disallowing mobile data while on mobile cancels the transfer.
                mIsCancelled = !NetworkMonitorReceiver.downloadEnabled(mWifiManager, manager.getActiveNetworkInfo());
            }
        }
    };

    public OtaDownloadService()
    {
        super(OtaDownloadService.class.getSimpleName());
        // With redelivery on, an intent whose work did not finish is delivered again if the
        // process is killed, so an interrupted download is picked up later.
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mTracker = SmartyApp.getTracker();
        mNotificationManger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Registered here and removed in onDestroy, so cancellation only tracks preferences while
        // the service exists.
        OtaPreferenceUtil.registerChangeListener(mListener);
        mWifiManager = new CameraWifiManager(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OtaPreferenceUtil.unRegisterChangeListener(mListener);
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        // Only retry intents built by alarmIntentFactory carry this extra.
        if (intent.hasExtra(EXTRA_ATTEMPT)) {
            mAttempt = intent.getIntExtra(EXTRA_ATTEMPT, 1);
        }

        OtaProgressLogger.printUpdate(TAG, "download service started: " + SimpleDateFormat.getDateTimeInstance().format(new Date()));

        // The monitor is enabled before the network check, so a later network change can restart
        // downloads when the current network does not allow them; resumeDownloads turns it off
        // again once nothing is left pending.
        setNetworkMonitorEnabled(true);
        
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // On a network where downloading is not allowed, nothing is downloaded and the monitor
        // stays enabled.
        if (NetworkMonitorReceiver.downloadEnabled(mWifiManager, manager.getActiveNetworkInfo())) {
            resumeDownloads();
        }
    }

    private void setNetworkMonitorEnabled(boolean isEnabled) {
        SmartyApp.getInstance().setReceiverEnabled(FirmwareDownloadMonitor.class, isEnabled);
    }

    /**
     * Resumes downloads of firmwares not completed.
     */
    private void resumeDownloads() {
        // Set to false when any download call reports failure; this keeps the network monitor on
        // so the download is retried later.
        boolean shouldDisableShortCircuitMonitor = true;

        List<OtaFirmware> queued = OtaGateway.getQueuedFirmwareDownloads(this);
        // With an empty queue there is nothing to wait for, so the monitor is disabled at once.
        if (queued.isEmpty()) {
            OtaProgressLogger.printUpdate("didn't find any fw needing to be downloaded, turn off monitor");
            setNetworkMonitorEnabled(false);
        } else {

            for (OtaFirmware fw : queued) {
                Notification.Builder builder = createBuilder(fw);

                Uri fwUri = GoProColumns.Firmware.getSingleItemUri(fw.getId());

                final File saveFile = new File(fw.getData());
                OtaProgressLogger.printUpdate("save fw to: " + saveFile.getAbsolutePath());

                try {

                    final String versionStyle = fw.getHDStyleVersionString();
                    // Analytics labels use the URL with any user:password part removed.
                    final String remoteLabel = stripUserInfo(fw.getRemoteUri());

                    // A non-empty file means an earlier run stopped partway; its length becomes
                    // the resume offset. The file is opened in append mode, so new bytes land
                    // after the existing ones, and download closes that stream.
                    if (saveFile.length() > 0) {
                        String resumeDownloadLabel = versionStyle + ", " + remoteLabel + ", " + saveFile.length();
                        mTracker.trackEvent("OTA", "FirmwareDownload - Resume", resumeDownloadLabel, 0);
                    }

                    
                    // download it
                    final Pair<Boolean, Number> download = download(new FileOutputStream(saveFile, true), saveFile.length(), fw.getRemoteUri(), fwUri, builder);

                    // A false result covers cancellation, HTTP errors, timeouts and I/O errors;
                    // the file is kept as it is, so the next run resumes from its current length.
                    if (download.first) {

                        final String downloadOkLabel = String.format("%s, %s", versionStyle, remoteLabel);
                        Log.d("ga", "FirmwareDownload - OK, " + downloadOkLabel);
                        mTracker.trackEvent("OTA", "FirmwareDownload - OK", downloadOkLabel, 0);

                        // verify sha
                        String targetSha = UploadManager.getSha(saveFile);

                        /*
                         * If this is a debug build and no sha exists we don't fail.
                         */
                        if ((BuildConfig.DEBUG && TextUtils.isEmpty(fw.getSha())) || TextUtils.equals(fw.getSha(), targetSha)) {

                            final String verifyOkLabel = String.format("%s, %s", versionStyle, remoteLabel);
                            mTracker.trackEvent("OTA", "FirmwareValidation - OK", verifyOkLabel, 0);
                            // verified
                            OtaProgressLogger.printUpdate("download verified");

                            // mark as done
                            OtaGateway.updateDownloadFlag(this, fwUri, GoProColumns.Flags.Download.DONE);

                            // fetch license info
                            OtaProgressLogger.printUpdate("fetching license...");
                            // The license and release notes are fetched only after verification,
                            // and each overwrites its own file; their results are ignored, so a
                            // failed note download does not undo the DONE flag.
                            downloadNotes(fw.getLicenseData(), fw.getLicenseUrl());

                            // fetch release info
                            OtaProgressLogger.printUpdate("fetching release info...");
                            downloadNotes(fw.getReleaseInfoData(), fw.getReleaseUrl());

                            if (builder != null) {

                                // Uses the same id as the progress notification in download,
                                // derived from the row id in the firmware URI, so each firmware
                                // keeps one notification slot.
                                int id = 0;
                                if (fwUri != null) {
                                    id = (int) ContentUris.parseId(fwUri);
                                }

                                // click opens the camera list
                                Intent i = new Intent(this, CameraListActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Tapping the finished notification opens CameraListActivity in a
                                // new task.
                                PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT);

                                builder.setContentTitle(getString(R.string.ota_notification_title_camera_update_available))
                                        .setProgress(0, 0, false)
                                        .setContentIntent(pi);

                                // download cancels the progress notification in its finally block,
                                // so this is posted as a new notification in the same slot.
                                mNotificationManger.notify(id, builder.getNotification());
                            }

                        } else {
                            final String verifyFailLabel = String.format("%s, %s, %s, %s", versionStyle, remoteLabel, fw.getSha(), targetSha);
                            mTracker.trackEvent("OTA", "FirmwareValidation - Fail", verifyFailLabel, 0);
                            // bad download!
                            OtaProgressLogger.printError("wrong sha on download. expected: " + fw.getSha() + ", but found: " + targetSha);

                            // A file whose hash does not match is flagged FAILED, and
                            // shouldDisableShortCircuitMonitor stays true, so this alone does not
                            // keep the network monitor on.
                            OtaGateway.updateDownloadFlag(this, fwUri, GoProColumns.Flags.Download.FAILED);
                        }

                    } else {

                        final String downloadFailLabel = String.format("%s, %s, %s", download.second, versionStyle, remoteLabel);
                        mTracker.trackEvent("OTA", "FirmwareDownload - Fail", downloadFailLabel, 0);
                        // Only a failed transfer keeps the monitor enabled; hash mismatches and
                        // unopenable files do not.
                        shouldDisableShortCircuitMonitor = false;
                    }

                } catch (FileNotFoundException e) {
                    // The stream could not be opened; this firmware is skipped without changing
                    // its flag or the monitor decision.
                    OtaProgressLogger.printError("failed for: " + fw.getName() + ", couldn't write to file: " + e.getMessage());
                    Log.w(TAG, "resume downloads couldn't open file", e);
                }
            }

            // if all downloads finished, its safe to not get bugged by network state change callback
            if (shouldDisableShortCircuitMonitor) {
                OtaProgressLogger.printUpdate("finished all downloading, turning off network monitor");
                setNetworkMonitorEnabled(false);
            } else {
                OtaProgressLogger.printUpdate("still have unfinished downloads, leaving network monitor on");
            }
        }
    }

    /**
     * The builder is shared between download, which sets progress on it, and resumeDownloads,
     * which turns it into the "update available" notification.
     */
    private Notification.Builder createBuilder(OtaFirmware fw)
    {
        // download progress notification
        return new Notification.Builder(this)
                .setContentTitle(getString(R.string.ota_notification_title_camera_update))
                .setContentText("for " + fw.getName())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon_notification);
    }

    /**
     * The target file is truncated rather than appended to, so each call rewrites the notes
     * completely; returns false when the file cannot be opened or the stream fails.
     */
    private boolean downloadNotes(String filepath, String remoteUrl) {
        File f = new File(filepath);

        OutputStream w = null;
        try {
            w = new FileOutputStream(f);
            return GPStreamUtil.downloadUrlToStream(remoteUrl, w, null);
        } catch (FileNotFoundException e) {
            OtaProgressLogger.printError("failed to download extra fw notes: " + f.getName());
            return false;
        } catch (IOException e) {
            OtaProgressLogger.printError("failed to write extra fw notes: " + f.getName());
            return false;
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Attempts to download firmware.
     *
     * @return pair of the success flag and the HTTP response code
     */
    private Pair<Boolean, Number> download(OutputStream out, long startSeekBytes, String remoteUrl, Uri fwUri, Notification.Builder builder) {
        // Takes ownership of out and closes it in the finally block. The Range header asks the
        // server to resume at startSeekBytes. Returns true only when the whole stream was copied
        // without cancellation, along with the last HTTP response code (0 if none was read).
        OtaProgressLogger.printUpdate("downloading from: " + stripUserInfo(remoteUrl));

        HttpURLConnection urlConnection = null;
        BufferedInputStream is = null;
        BufferedOutputStream os = null;

        ContentValues cv = new ContentValues();

        int notificationId = 0;
        int responseCode = 0;
        if (fwUri != null) {
            notificationId = (int) ContentUris.parseId(fwUri);
        }

        try {
            URL url = new URL(remoteUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);
            // Sent on every request; for a new file it reads "bytes=0-", which asks for the whole
            // file.
            urlConnection.setRequestProperty("Range", "bytes=" + startSeekBytes + "-");
            Log.d(TAG, "resume download at " + startSeekBytes);
            
            if (startSeekBytes > 0) {
                OtaProgressLogger.printUpdate("resume download from bytes: " + startSeekBytes);
            }

            try
            {
                UrlHolder urlHolder = new UrlHolder();
                // Credentials embedded in the URL are sent as a Basic Authorization header. The
                // reassigned remoteUrl is used only in later log messages, because the connection
                // was already opened from the original URL.
                if (getEncodedCredentials(remoteUrl, urlHolder)) {
                    remoteUrl = urlHolder.cleanUrl;
                    urlConnection.setRequestProperty("Authorization", "Basic " + urlHolder.encodedCredentials);
                }
            }
            catch (MalformedURLException e) {
                Log.e(TAG, remoteUrl, e);
            }

            is = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            // Wraps the caller's file stream; closing os in the finally block also closes out.
            os = new BufferedOutputStream(out, 8192);

            responseCode = urlConnection.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);

            // Accepts any 2xx code; 206 means the server honoured the Range header, while 200
            // means it sent the whole file from the start.
            if (responseCode > 0 && responseCode / 100 == 2) {

                // start at the proper seek location if we're resuming.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // With a 200 response, the first startSeekBytes bytes are already on disk and
                    // must be thrown away. skip may return 0 without being at the end of the
                    // stream, so a single read both advances one byte and detects end of stream.
                    long toSkip = startSeekBytes;
                    while (toSkip > 0) {
                        long skipped = is.skip(toSkip);
                        if (skipped <= 0) {
                            if (is.read() == -1) {
                                break;
                            }
                            skipped = 1;
                        }
                        toSkip -= skipped;
                    }
                }

                long lengthOfStream = urlConnection.getContentLength();
                Log.d(TAG, "resume download stream length: " + lengthOfStream);
                // For a 206 response, the content length covers only the remaining part, so the
                // offset is added back; for example, 2,000,000 bytes on disk plus 48,000,000
                // remaining gives 50,000,000.
                long totalLengthOfFile = responseCode == HttpURLConnection.HTTP_OK ? lengthOfStream : lengthOfStream + startSeekBytes;

                // bytes_total is written only for a new download; a resumed row keeps the total
                // saved on the first attempt.
                if (startSeekBytes == 0) {
                    cv.put("bytes_total", lengthOfStream);
                    updateAndNotify(fwUri, cv);
                }

                long bytesTotal = startSeekBytes;
                // Progress is reported at each 1% of the total: 50,000,000 bytes gives a step of
                // 500,000. The int cast happens before the division, and a total under 100 gives a
                // step of 0, which reports after every chunk.
                int callBackIncrements = (int) totalLengthOfFile / 100;
                int callBackHold = 1;
                int downChunkSize = 1024;
                byte[] buffer = new byte[downChunkSize];

                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    bytesTotal += len;

                    cv.put("bytes_downloaded", bytesTotal);

                    // callBackHold moves up by one per chunk at most, so a resume at 2,000,000
                    // with a 500,000 step reports on four chunks in a row before it catches up.
                    // The cap at 100 stops further reports.
                    if ((bytesTotal >= callBackHold * callBackIncrements) && callBackHold <= 100) {
                        if (builder != null) {
                            builder.setProgress((int) totalLengthOfFile, (int) bytesTotal, false);
                            mNotificationManger.notify(notificationId, builder.getNotification());
                        }

                        updateAndNotify(fwUri, cv);

                        OtaProgressLogger.printUpdate("downloading progress update: " + bytesTotal + " bytes");
                        callBackHold++;
                    }

                    // Checked after each chunk is written, so a cancelled download leaves a valid
                    // partial file that the next run resumes from.
                    if (mIsCancelled) {
                        return new Pair<>(false, responseCode);
                    }
                }

                OtaProgressLogger.printUpdate("finished download");
                updateAndNotify(fwUri, cv);
                return new Pair<>(true, responseCode);
            } else {
                Log.w(TAG, "error code " + responseCode + ", " + remoteUrl);
                // A non-2xx reply schedules a retry with the current attempt number; setAlarm
                // ignores the request once the attempts run out.
                setAlarm(this, System.currentTimeMillis(), mAttempt);
                OtaProgressLogger.printError("response code: " + responseCode);
            }
        } catch (MalformedURLException e) {
            // A malformed URL schedules no retry, since a retry would use the same URL.
            Log.w(TAG, "bad url: " + remoteUrl, e);
            OtaProgressLogger.printError("fw download: bad url");
        } catch (SocketTimeoutException e) {
            OtaProgressLogger.printError("fw download: timeout, millis: " + TIMEOUT);
            Log.d(TAG, "timeout", e);
            // Timeouts and other I/O errors both schedule a retry; the I/O path also saves the
            // byte count reached so far.
            setAlarm(this, System.currentTimeMillis(), mAttempt);
        } catch (IOException e) {
            Log.w(TAG, "couldn't resume download for: " + remoteUrl, e);
            OtaProgressLogger.printError("fw download: io " + e.getMessage());
            updateAndNotify(fwUri, cv);
            setAlarm(this, System.currentTimeMillis(), mAttempt);
        } finally {
            // Runs on every exit, including success and cancellation, so the progress notification
            // is always removed here.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (builder != null) {
                mNotificationManger.cancel(notificationId);
            }

            // If the buffered wrapper was never created, the raw stream from the caller is closed
            // directly, so the file handle is released either way.
            try {
                if (os != null) {
                    os.close();
                } else if (out != null) {
                    out.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {

            }
        }

        return new Pair<>(false, responseCode);
    }

    /**
     * Output holder for getEncodedCredentials; both fields stay null when the URL has no user
     * info.
     */
    public static class UrlHolder {
        public String encodedCredentials;
        public String cleanUrl;
    }

    /**
     * Returns the URL unchanged when it has no user info or cannot be parsed, so it is always
     * usable in log and analytics text.
     */
    private static String stripUserInfo(String url) {
        try {
            UrlHolder holder = new UrlHolder();
            return getEncodedCredentials(url, holder) ? holder.cleanUrl : url;
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * Fills urlHolder and returns true only when the URL carries user info; otherwise urlHolder is
     * left untouched. Throws for a URL that cannot be parsed.
     */
    public static boolean getEncodedCredentials(String fullUrl, UrlHolder urlHolder) throws MalformedURLException {
        boolean updated = false;

        URL parsedUrl = new URL(fullUrl);
        String userInfo = parsedUrl.getUserInfo();

        if (!TextUtils.isEmpty(userInfo)) {
            urlHolder.encodedCredentials = Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP);
            // Removes every occurrence of the user info followed by "@" as plain text; for user
            // info u:p, the text "u:p@" is deleted and the Base64 of "u:p" becomes the credential.
            urlHolder.cleanUrl = fullUrl.replace(userInfo + "@", "");

            updated = true;

            Log.i("httputil", "updated url/ui/enc, " + urlHolder.cleanUrl);
        }

        return updated;
    }

    /**
     * Without a firmware URI there is no row to update, so progress is neither stored nor
     * broadcast. Observers of the firmware list URI are notified after each row update.
     */
    private void updateAndNotify(Uri fwUri, ContentValues cv) {
        if (fwUri != null) {
            getContentResolver().update(fwUri, cv, null, null);
            getContentResolver().notifyChange(GoProColumns.Firmware.URI_FIRMWARE, null);
        }
    }

    /**
     * Sets the alarm and schedules a retry after a set period
     */
    public static void setAlarm(Context ctx, long currentTime, int attempt) {
        // The delay grows with the attempt number: attempt 1 waits 5 seconds, attempt 2 waits 10,
        // attempt 3 waits 15.
        if (attempt <= MAX_RETRIES) {
            OtaProgressLogger.printUpdate(new StringBuilder("setting alarm for attempt: ").append(attempt + 1).toString());
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // All alarm intents share request code 0 and the same target, so they match one
            // another, and a new alarm replaces any pending one.
            am.set(AlarmManager.RTC_WAKEUP, currentTime + (attempt * 5000), alarmIntentFactory(ctx, attempt));
        }
    }

    public static void clearAlarm(Context ctx) {
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // Intent matching ignores extras, so this PendingIntent matches the one built by setAlarm
        // and cancels it, whatever attempt number it holds.
        am.cancel(alarmIntentFactory(ctx, 0));
    }

    private static PendingIntent alarmIntentFactory(Context ctx, int attempt) {
        Intent i = new Intent(ctx, OtaDownloadService.class);
        i.putExtra(EXTRA_ATTEMPT, attempt + 1);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // scheduled run receives the newest attempt number.
        return PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
