package com.torterex.smarty.activity;

import android.os.SystemClock;
import android.util.Pair;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.response.StatusResponse;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The class that handles an upload of data from the phone to the camera over
 * the network.
 */
public class UploadManager {
    public static final String TAG = UploadManager.class.getSimpleName();

    private final GoProCamera mCamera;
    private final UploadProgressUpdateListener mUpdateListener;

    public UploadManager(GoProCamera camera, UploadProgressUpdateListener callback) {
        mCamera = camera;
        mUpdateListener = callback;
    }

    /**
     * Uploads and updates a camera with the file.
     * 
     * 
     * @param file
     *            The zip file to upload.
     * @return Whether or not the camera was successfully updated.
     */
    public boolean upgradeCamera(File file) {
        return upgradeCamera(file, false);
    }

    /**
     * Uploads a file to the camera. Calls update command if uploadOnly flag is
     * false
     * 
     * 
     * @param file
     *            the file to upload
     * @param uploadOnly
     *            if true, only uploads the file, and skips the firmware update
     *            command
     * @return Whether or not the camera was successfully updated.
     */
    public boolean upgradeCamera(File file, boolean uploadOnly) {
        // OTA mode is entered first. Every failure path falls through to remoteExitOtaMode below,
        // and so does an upload-only success. Only a successful update command returns without
        // exiting.
        boolean camInstallMode = mCamera.remoteEnterOtaMode();
        if (camInstallMode) {
            // A retry count of 2 allows up to three upload attempts.
            if (uploadFirmwareFile(file, 2)) {
                if (uploadOnly) {
                    mCamera.remoteExitOtaMode();
                    return true;
                }
                boolean didFirmwareUpdate = mCamera.remoteOtaUpdate();
                if (didFirmwareUpdate) {
                    return true;
                }
                else {
                    Log.d(TAG, "failed to send 'start upgrade' command to camera");
                }
            }
            else {
                Log.d(TAG, "failed to upload file to camera");
            }
        }
        else {
            Log.d(TAG, "camera failed to enter upload mode");
        }
        // Reached on every failure path, so the camera is told to leave OTA mode whenever the
        // update does not start.
        mCamera.remoteExitOtaMode();
        return false;
    }

    /**
     * Gets the sha1 as a String of a given file
     * 
     * 
     * @param file
     *            The file to get the sha1 of.
     * @return the sha1 of the file, or an empty string on failure
     */
    public static String getSha(File file) {
        // Stays empty if the algorithm, the file or a read fails.
        String result = "";
        MessageDigest md;
        BufferedInputStream bs = null;
        try {
            md = MessageDigest.getInstance("sha1");
            bs = new BufferedInputStream(new FileInputStream(file));

            byte[] temp = new byte[1024];
            int readin = 0;

            while ((readin = bs.read(temp)) != -1) {
                md.update(temp, 0, readin);
            }

            byte[] hash = md.digest();

            // A 20-byte SHA-1 digest becomes 40 lower-case hex characters. Locale.ENGLISH keeps
            // the case mapping independent of the device locale.
            result = GPTextUtil.bytesToHex(hash).toLowerCase(Locale.ENGLISH);

        }
        catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "device doesn't support sha1", e);
        }
        catch (FileNotFoundException e) {
            Log.d(TAG, "couldn't find file to compute sha", e);
        }
        catch (IOException e) {
            Log.d(TAG, "couldn't compute sha", e);
        }
        finally {
            if (bs != null) {
                try {
                    bs.close();
                }
                catch (IOException e) {
                    // NOP
                }
            }
        }
        return result;
    }

    /**
     * Uploads a firmware file with automatic retry.
     * 
     * @param file
     *            The file to upload.
     * @param retryCount
     *            The number of retries after the first attempt when the
     *            connection to the camera fails.
     * @return Whether or not the entire process was successful.
     */
    public boolean uploadFirmwareFile(File file, int retryCount) {
        int attemptNum = 0;
        // Makes retryCount + 1 attempts. Only a SocketException is retried, after a 250 ms pause,
        // and the pause is also taken after the last failed attempt. Any other outcome is returned
        // at once.
        while (attemptNum <= retryCount) {
            try {
                return uploadFirmwareFile(file);
            }
            catch (SocketException e) {
                SystemClock.sleep(250);
                attemptNum++;
            }
        }
        return false;
    }

    /**
     * Uploads a firmware file
     * 
     * @param file
     *            The file to upload.
     * @return true if the file uploaded successfully.
     */
    public boolean uploadFirmwareFile(File file) throws SocketException {
        List<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
        postData.add(new Pair<String, String>("DirectToSD", "1"));
        // An empty string is sent here when the hash could not be computed.
        postData.add(new Pair<String, String>("sha1", getSha(file)));
        postData.add(new Pair<String, String>("update", "submit"));

        Pair<String, String> filePost = new Pair<String, String>("file", file.getName());
        String multiPartBody = generateMultiPartPostBody(postData, MULTIPART_BOUNDARY);
        String fileStart = uploadFileHeader(filePost, MULTIPART_BOUNDARY);
        // The closing delimiter, with two trailing hyphens, ends the multipart body.
        String fileEnd = "--" + MULTIPART_BOUNDARY + "--" + NEW_LINE;

        FileInputStream fw = null;
        HttpURLConnection conn = null;
        boolean success = false;
        try {
            fw = new FileInputStream(file);
            conn = (HttpURLConnection) makeCameraUpdateURL().openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // 2 * 60 * 1000 ms gives a two-minute limit for both connecting and reading.
            conn.setConnectTimeout(2 * 60 * 1000);
            conn.setReadTimeout(2 * 60 * 1000);

            // Fixed length streaming mode, so the content length is sent
            // together with the post request.
            int contentLength = (int) (multiPartBody.getBytes().length + fileStart.getBytes().length + file.length()
                    + NEW_LINE.getBytes().length + fileEnd.getBytes().length);
            Log.d(TAG, "Content length set to: " + contentLength);
            // This length must equal the bytes written below: fields, file header, file, CRLF and
            // closing delimiter. Each part is measured with getBytes() in the default charset, the
            // same call used when writing. The total is cast to int, so it holds only below 2^31
            // bytes.
            conn.setFixedLengthStreamingMode(contentLength);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY);

            conn.connect();
            Log.d(TAG, "connected");

            OutputStream out = null;
            try {
                out = new DataOutputStream(conn.getOutputStream());
                Log.d(TAG, multiPartBody);
                Log.d(TAG, fileStart);
                out.write(multiPartBody.getBytes());
                out.write(fileStart.getBytes());

                Log.d(TAG, "****start streaming file****");
                long sent = 0;
                int size = 0;
                int numBlocks = 1;
                final long fileSize = file.length();
                // Progress is reported about every 1% of the file. For a 200 MiB file, blockSize
                // is 2,097,152 bytes, so with 512 KiB reads a report comes every fourth read.
                // Files under 100 bytes give 0 and report on every read.
                final int blockSize = (int) fileSize / 100;
                byte[] buffer = new byte[MAX_BUFFER_SIZE];
                while ((size = fw.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                    sent += size;
                    // numBlocks grows by one per report. When one read covers several blocks, the
                    // following reads keep reporting until the count catches up.
                    if (sent >= blockSize * numBlocks) {
                        Log.d(TAG, "uploaded MB: " + (sent / (1024 * 1024)));
                        // A false return cancels the upload: OTA mode is exited,
                        // onFileUploadComplete is skipped, and the finally blocks still disconnect
                        // and close the file.
                        if (!mUpdateListener.onProgressUpdate(sent, fileSize)) {
                            mCamera.remoteExitOtaMode();
                            return false;
                        }
                        numBlocks++;
                    }
                }
                Log.d(TAG, "uploaded last MB: " + (sent / 1048576.0));
                Log.d(TAG, "****end streaming file****");
                out.write(NEW_LINE.getBytes());
                out.write(fileEnd.getBytes());
                Log.d(TAG, fileEnd);

            }
            catch (IOException e) {
                Log.w(TAG, "error in writing to output stream during upload", e);
            }
            finally {
                if (out != null) {
                    out.close();
                }
            }

            // Notify the UI the file has been sent to camera whether uploading
            // is success or not.
            mUpdateListener.onFileUploadComplete();

            // Stays 0 if the code can't be read, which makes success false below.
            int responseCode = 0;
            try {
                responseCode = conn.getResponseCode();
                Log.d(TAG, "response code: " + responseCode);
            }
            catch (IOException e) {
                Log.d(TAG, "wtf, i can't look at the response code");
            }

            // HttpURLConnection throws from getInputStream on error status codes. That lands in
            // the IOException handler and the result stays false.
            StatusResponse response = new StatusResponse().fill(GPStreamUtil.readString(conn.getInputStream()));

            Log.d(TAG, "ota response status: " + response.getStatus());

            // Status 2: sha1 validation failure
            if (response.getStatus() == 2) {
                Log.d(TAG, "sha1 validation failure.  did you FW contain a sha1 value?");
            }
            // Success needs both a 2xx HTTP code and status 0 in the body. For example, 200 with
            // status 2 is a failure.
            success = responseCode / 100 == 2;
            success = success && response.getStatus() == 0;

            if (!success) {
                SmartyApp.getTracker().trackEvent("OTA", "Error", String.valueOf(response.getStatus()), 0L);
            }

            Log.d(TAG, "success: " + success);
        }
        catch (MalformedURLException e) {
            Log.w(TAG, "bad url", e);
        }
        catch (SocketException e) {
            throw e;
        }
        catch (IOException e) {
            Log.w(TAG, "IOException in upload", e);
        }
        catch (Throwable e) {
            Log.w(TAG, "wtf", e);
        }
        finally {
            if (conn != null) {
                conn.disconnect();
                Log.d(TAG, "disconnected");
            }
            if (fw != null) {
                try {
                    fw.close();
                }
                catch (IOException e) {
                    // NOP
                }
            }
        }
        return success;
    }

    /**
     * Gets a URL to the camera for upload.
     * 
     * 
     * @return the URL
     * @throws MalformedURLException
     *             if the URL can't be built.
     */
    private URL makeCameraUpdateURL() throws MalformedURLException {
        // The URL comes from a string resource formatted with the camera's IP address.
        return new URL(SmartyApp.getInstance().getString(R.string.ota_upload_url, mCamera.getIpAddress()));
    }

    /**
     * The same boundary is used in the Content-Type header and in every delimiter of the body.
     */
    private static final String MULTIPART_BOUNDARY = "frontier";
    private static final String NEW_LINE = "\r\n";
    private static final String DOUBLE_HYPHEN = "--";
    private static final String DIPOSITION_FORM = "Content-Disposition: form-data; name=\"";
    private static final int MAX_BUFFER_SIZE = 1024 * 512;

    /**
     * Generates a multipart string from some custom post data.
     * 
     * 
     * @param postData
     *            The data to 'post'
     * @param boundary
     *            The string to use as the boundary
     * 
     * @return the POST body as a String to append to the multipart header
     */
    private String generateMultiPartPostBody(List<Pair<String, String>> postData, String boundary) {
        // Each field becomes, for example, "--frontier\r\nContent-Disposition: form-data;
        // name=\"update\"\r\n\r\nsubmit\r\n". No closing delimiter is added here.
        StringBuilder result = new StringBuilder();
        for (Pair<String, String> postField : postData) {
            result.append(DOUBLE_HYPHEN).append(boundary).append(NEW_LINE);
            result.append(DIPOSITION_FORM);
            result.append(postField.first).append("\"").append(NEW_LINE).append(NEW_LINE);
            result.append(postField.second).append(NEW_LINE);
        }
        return result.toString();
    }

    /**
     * Ends with a blank line so the file bytes follow directly. The caller writes the CRLF after
     * the file and then the closing delimiter.
     */
    private String uploadFileHeader(Pair<String, String> postData, String boundary) {
        StringBuilder result = new StringBuilder();
        result.append(DOUBLE_HYPHEN).append(boundary).append(NEW_LINE);
        result.append(DIPOSITION_FORM + postData.first + "\"" + "; filename=\"");
        result.append(postData.second + "\"\r\nContent-Type: application/x-zip-compressed\r\n\r\n");

        return result.toString();
    }

    /**
     * Thrown when the network SSID does not match the current camera.
     */
    public static class NotConnectedToCameraException extends IllegalStateException {
        public NotConnectedToCameraException() {
            super("Network SSID does not match current GoProCamera");
        }
    }

    /**
     * An interface for the UI to implement to receive part progress updates
     * from the file upload.
     * 
     */
    public interface UploadProgressUpdateListener extends GPStreamUtil.ProgressUpdateListener {
        /**
         * Called when all parts have been streamed off and the server is
         * busy/working on the data.
         */
        void onFileUploadComplete();
    }
}
