package com.torterex.internal.domain.camera.ota;

import android.os.SystemClock;
import android.util.Pair;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.response.StatusResponse;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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
 * OTA upload manager.  Allows callers to upgrade camera when connected to its WAP network.
 */
public class UploadManager {
    public static final String TAG = UploadManager.class.getSimpleName();
    private static final int MAX_BUFFER_SIZE = 512 * 1024;
    private static final String DOUBLE_HYPHEN = "--";
    private static final String MULTIPART_BOUNDARY = "frontier";
    private static final String NEW_LINE = "\r\n";
    private static final String DIPOSITION_FORM = "Content-Disposition: form-data; name=\"";
    private final GoProCamera mCamera;
    private String mUploadUrl;
    private final UploadProgressUpdateListener mUpdateListener;

    /**
     * uploadUrl is only parsed when an upload starts. A malformed value makes that upload return
     * false rather than failing here.
     */
    public UploadManager(GoProCamera camera, String uploadUrl, UploadProgressUpdateListener callback) {
        super();
        mCamera = camera;
        mUploadUrl = uploadUrl;
        mUpdateListener = callback;
    }

    /**
     * Upgrade or cancel an upgrade on the camera by uploading a firmware file and instructing the
     * camera to start the upgrade process.
     * <p/>
     * DOES NOT CHECK THAT YOUR DEVICE IS CONNECTED TO THE CAMERA.  PLZ CHECK BEFORE CALLING.
     * PLZ KICK OFF YOUR OWN THREAD/ASYNCTASK W/UI SYNC MAGIC GLUE.
     *
     * @param otaFile file source
     * @param uploadOnly true if this is a file upload for cancel.  for regular upload false
     * @return true if the upload request was accepted by the HTTP host (camera).  false if we bombed at any step
     */
    public boolean upgradeCamera(File otaFile, boolean uploadOnly) {
        boolean success = true;
        if (mCamera.remoteEnterOtaMode()) {
            if (uploadFirmwareFile(otaFile, 2)) {
                // start the upgrade unless we are only uploading
                if (!uploadOnly) {
                    // instruct camera to perform update
                    if (!mCamera.remoteOtaUpdate()) {
                        Log.d(TAG, "failed to send 'start upgrade' command to camera");
                        success = false;
                    }
                } else {
                    // upload only: take the camera back out of OTA mode
                    mCamera.remoteExitOtaMode();
                }
            } else {
                Log.d(TAG, "failed to upload file to camera");
                success = false;
            }
        } else {
            Log.d(TAG, "camera failed to enter upload mode");
            success = false;
        }
        // A cancelled upload has already exited OTA mode inside uploadFirmwareFile, so the exit
        // can be sent twice.
        if (!success) {
            // make sure to put camera back in binary mode if we blow up
            mCamera.remoteExitOtaMode();
        }

        return success;
    }

    /**
     * Upload the file w/SHA1 verification, and instructs the camera to start upgrading the S/W
     *
     * @param otaFile file source
     * @return true if the upload request was accepted by the HTTP host (camera).  false if we bombed at any step
     * @see #upgradeCamera(File, boolean)
     */
    public boolean upgradeCamera(File otaFile) {
        return upgradeCamera(otaFile, false);
    }

    /**
     * Get a SHA for the File so that the camera can verify the integrity of the file.
     *
     * @param otaFile file to perform SHA on
     * @return String containing bytes converted to hex or empty string if an error occurs getting SHA for file
     */
    public static String getSha(File otaFile) {
        // On any error, the empty string is returned and sent as the sha1 field. The camera then
        // answers with a status that fails the check in uploadFirmwareFile.
        String returnSha = "";
        BufferedInputStream bis = null;

        try {
            MessageDigest digest;
            digest = MessageDigest.getInstance("sha1");

            bis = new BufferedInputStream(new FileInputStream(otaFile));
            final int BUFFER_SIZE = 1024;
            byte[] shaBuffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;
            while ((bytesRead = bis.read(shaBuffer)) != -1) {
                digest.update(shaBuffer, 0, bytesRead);
            }

            // Locale.ENGLISH keeps the lowercase hex independent of the device locale.
            returnSha = GPTextUtil.bytesToHex(digest.digest()).toLowerCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException nsae) {
            Log.e(TAG, "device doesn't support sha1", nsae);
        } catch (FileNotFoundException fnfe) {
            Log.d(TAG, "couldn't find file to compute sha", fnfe);
        } catch (IOException ioe) {
            Log.d(TAG, "couldn't compute sha", ioe);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return returnSha;
    }

    /**
     * upload w/retries
     * DOES NOT CHECK THAT YOUR DEVICE IS CONNECTED TO THE CAMERA.  PLZ CHECK BEFORE CALLING.
     * PLZ KICK OFF YOUR OWN THREAD/ASYNCTASK W/UI SYNC MAGIC GLUE.
     *
     * @param otaFile file to upload to the camera
     * @param times number of times to retry.  times < 0 results in no upload attempt
     * @return true if the upload request was accepted by the HTTP host (camera).  false if we bombed at any step
     */
    public boolean uploadFirmwareFile(File otaFile, int times) {
        int i = 0;
        boolean success = false;

        // With times = 2, up to three attempts are made. If times is negative, no attempt is made
        // and false is returned.
        while (i <= times) {
            try {
                success = uploadFirmwareFile(otaFile);
                // Any outcome other than a SocketException ends the retries, including a false
                // result.
                break;
            } catch (SocketException e) {
                // keep trying after a socket exception
                SystemClock.sleep(250);
            }
            i++;
        }

        return success;
    }

    /**
     * upload the given File to a GoPro camera at the configured upload URL.
     * DOES NOT CHECK THAT YOUR DEVICE IS CONNECTED TO THE CAMERA.  PLZ CHECK BEFORE CALLING.
     * PLZ KICK OFF YOUR OWN THREAD/ASYNCTASK W/UI SYNC MAGIC GLUE.
     *
     * @param otaFile a non-null Java File
     * @return true if the upload request was accepted by the HTTP host (camera).  false if we bombed at any step
     * @throws SocketException to notify caller upload needs to be retried
     */
    public boolean uploadFirmwareFile(File otaFile) throws SocketException {
        ArrayList<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
        fields.add(new Pair<String, String>("DirectToSD", "1"));
        fields.add(new Pair<String, String>("sha1", getSha(otaFile)));
        fields.add(new Pair<String, String>("update", "submit"));
        // The file field is kept out of fields because its part carries raw file bytes and its own
        // header, not a text value.
        Pair<String, String> file = new Pair<String, String>("file", otaFile.getName());
        String meta = generateMultiPartPostBody(fields, MULTIPART_BOUNDARY);
        String fileHeader = uploadFileHeader(file, MULTIPART_BOUNDARY);
        // This closing delimiter ends the multipart body. It follows the CRLF that terminates the
        // file part.
        String endBoundary = DOUBLE_HYPHEN + MULTIPART_BOUNDARY + DOUBLE_HYPHEN + NEW_LINE;

        FileInputStream fis = null;
        HttpURLConnection conn = null;
        boolean success = false;

        try {
            fis = new FileInputStream(otaFile);
            Log.i(TAG, "Uploading firmware file to: " + makeCameraUpdateURL());
            conn = (HttpURLConnection)makeCameraUpdateURL().openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            int timeout = 120 * 1000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);

            // compute the fixed content length of the request body
            int metaSize = meta.getBytes().length;
            int fileHeaderSize = fileHeader.getBytes().length;
            // The body length is an int, so the file plus the multipart headers must stay below
            // 2^31 bytes.
            int fileSize = (int)otaFile.length();
            int newLineSize = NEW_LINE.getBytes().length;
            int endBoundarySize = endBoundary.getBytes().length;
            // The closing boundary "--frontier--\r\n" is 14 bytes and NEW_LINE is 2, so a
            // 1,000,000 byte file adds 1,000,016 to the two header sizes.
            int contentLength = metaSize + fileHeaderSize + fileSize + newLineSize + endBoundarySize;
            Log.d(TAG, "Content length set to: " + contentLength);
            // Fixed-length streaming sends the body without buffering it, so the bytes written
            // below must equal contentLength exactly. Any change to meta, fileHeader, the trailing
            // CRLF or the closing boundary has to be reflected in this sum.
            conn.setFixedLengthStreamingMode(contentLength);

            // additional conditions
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY);

            conn.connect();
            Log.d(TAG, "connected");

            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(conn.getOutputStream());
                Log.d(TAG, meta);
                Log.d(TAG, fileHeader);
                dos.write(meta.getBytes());
                dos.write(fileHeader.getBytes());
                Log.d(TAG, "****start streaming file****");
                byte[] buffer = null;
                int bytesRead;
                long uTotalSize = otaFile.length();
                // This gives a callback about every 1% of the file. For 50,000,000 bytes, bytesPerStep
                // is 500,000, so callbacks fire at or past 500,000, then 1,000,000, and so on. For
                // a file under 100 bytes, bytesPerStep is 0 and every chunk triggers a callback.
                int bytesPerStep = (int)uTotalSize / 100;
                long uTotalSent = 0;
                int progressStep = 1;
                buffer = new byte[MAX_BUFFER_SIZE];
                while ((bytesRead = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, bytesRead);
                    uTotalSent += bytesRead;
                    if (uTotalSent >= (bytesPerStep * progressStep)) {
                        Log.d(TAG, "uploaded MB: " + uTotalSent / (1024 * 1024));
                        boolean carryOn = mUpdateListener.onProgressUpdate(uTotalSent, uTotalSize);
                        if (!carryOn) {
                            // upload cancelled: take the camera out of OTA mode and give up
                            mCamera.remoteExitOtaMode();
                            // Returning here still runs the finally blocks below, which close the
                            // stream, disconnect and close the file.
                            return false;
                        }
                        progressStep++;
                    }
                }
                Log.d(TAG, "uploaded last MB: " + ((double)uTotalSent / 1048576.0f));
                Log.d(TAG, "****end streaming file****");
                // The CRLF ends the file part. The closing boundary must come after it.
                dos.write(NEW_LINE.getBytes());
                dos.write(endBoundary.getBytes());
                Log.d(TAG, endBoundary);
            } catch (IOException ioe) {
                Log.w(TAG, "error in writing to output stream during upload", ioe);
                // the body is incomplete, so closing would throw and hide this exception;
                // conn.disconnect() below releases the stream
                dos = null;
                throw ioe;
            } finally {
                if (dos != null) {
                    // Closing the stream finishes the request body before the response is read.
                    dos.close();
                }
            }

            // notify any observers that the file upload has completed
            mUpdateListener.onFileUploadComplete();

            // will throw IOException on non-2xx response
            InputStream is = null;
            // If getResponseCode throws, the code stays 0, so the upload is reported as failed.
            int responseCode = 0;
            try {
                responseCode = conn.getResponseCode();
                Log.d(TAG, "response code: " + responseCode);
            } catch (IOException ioe) {
                Log.d(TAG, "wtf, i can't look at the response code");
            }
            is = conn.getInputStream();
            String response = GPStreamUtil.readString(is);
            StatusResponse status = new StatusResponse().fill(response);
            Log.d(TAG, "ota response status: " + status.getStatus());
            if (status.getStatus() == 2) {
                Log.d(TAG, "sha1 validation failure.  did you FW contain a sha1 value?");
            }
            // Both an HTTP 2xx code (for example 200 / 100 == 2) and a camera status of 0 are
            // required.
            boolean didItSucceed = (responseCode / 100) == 2 && status.getStatus() == 0;
            mUpdateListener.onFileUploadResponseCode(responseCode);
            success = didItSucceed;

            Log.d(TAG, "success: " + success);
        } catch (MalformedURLException me) {
            Log.w(TAG, "bad url", me);
        } catch (SocketException e) {
            // throw this exception so caller can choose to retry
            throw e;
        } catch (IOException ioe) {
            Log.w(TAG, "IOException in upload", ioe);
        } catch (Throwable t) {
            Log.w(TAG, "wtf", t);
        } finally {
            if (conn != null) {
                conn.disconnect();
                Log.d(TAG, "disconnected");
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioez) {
                    // can't do anything here
                }
            }
        }

        return success;
    }

    /**
     * Interface for observers of OTA upload progress
     */
    public interface UploadProgressUpdateListener extends GPStreamUtil.ProgressUpdateListener {
        public void onFileUploadComplete();
        public void onFileUploadResponseCode(int responseCode);
    }

    public static class NotConnectedToCameraException extends IllegalStateException {
        public NotConnectedToCameraException() {
            super("Network SSID does not match current GoProCamera");
        }
    }

    /**
     * Returns the upload URL exactly as passed to the constructor.
     */
    public String getCameraUpdateUrlFormatString() {
        return mUploadUrl;
    }

    private URL makeCameraUpdateURL() throws MalformedURLException {
        return new URL(mUploadUrl);
    }

    /**
     * Each field becomes its own form-data part opened by "--" plus the boundary, with a blank
     * line between its header and its value.
     */
    private String generateMultiPartPostBody(List<Pair<String, String>> fields, String boundary) {
        StringBuilder hrb = new StringBuilder();
        for (Pair<String, String> pair : fields) {
            hrb.append(DOUBLE_HYPHEN).append(boundary).append(NEW_LINE);
            hrb.append(DIPOSITION_FORM);
            hrb.append(pair.first);
            hrb.append("\"");
            hrb.append(NEW_LINE);
            hrb.append(NEW_LINE);
            hrb.append(pair.second);
            hrb.append(NEW_LINE);
        }

        return hrb.toString();
    }

    /**
     * Builds the part header for the file. The file bytes are streamed after the blank line that
     * ends this header.
     */
    private String uploadFileHeader(Pair<String, String> field, String boundary) {
        StringBuilder hrb = new StringBuilder();
        hrb.append(DOUBLE_HYPHEN).append(boundary).append(NEW_LINE);
        hrb.append("Content-Disposition: form-data; name=\""
                + field.first
                + "\"; filename=\""
                + field.second
                + "\"\r\n"
                + "Content-Type: application/x-zip-compressed\r\n\r\n");
        return hrb.toString();
    }
}
