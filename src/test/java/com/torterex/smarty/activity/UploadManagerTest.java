/*
 * Checks UploadManager's firmware upload against a local HTTP endpoint and, for a cancelled
 * upload, against a camera started through CameraStandIn. setUp writes a 5000-byte firmware file;
 * camera() starts an HttpServer that keeps the last request body and header line and answers with
 * a JSON status taken from mCode and mStatus. The shared listener records each progress pair in
 * mProgress and sets mSent on completion, and tearDown stops whichever server the test started.
 */
package com.torterex.smarty.activity;

import static com.torterex.smarty.activity.CameraContentListActivityTest.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import standin.camera.CameraStandIn;

/** The firmware upload to the camera: its multipart body and what it takes as success. */
@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {
    /**
     * Each entry is {totalRead, totalSize} as reported; the last one shows how far the upload got.
     */
    private final List<long[]> mProgress = new ArrayList<>();
    /**
     * Set only by onFileUploadComplete, so it stays false when an upload never finishes.
     */
    private boolean mSent;
    private HttpServer mServer;
    private CameraStandIn mStandIn;
    private File mFile;

    private final UploadManager.UploadProgressUpdateListener mListener = new UploadManager.UploadProgressUpdateListener() {
        @Override
        public boolean onProgressUpdate(long totalRead, long totalSize) {
            mProgress.add(new long[] {totalRead, totalSize});
            // Returning true lets the upload go on; the cancellation test returns false instead.
            return true;
        }

        @Override
        public void onFileUploadComplete() {
            mSent = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        // This name must appear in the filename field of the multipart file part.
        mFile = new File(PhoneHost.app().getExternalFilesDir("fw"), "HD4.02_05.00.00.zip");
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        Files.write(mFile.toPath(), data);
    }

    @After
    public void tearDown() {
        // Either field may be null, since each test starts only the server it needs.
        if (mServer != null)
            mServer.stop(0);
        if (mStandIn != null)
            mStandIn.stop();
    }

    /**
     * The handler reads these on every request, so a test can change the answer between uploads
     * without restarting the server.
     */
    private int mCode, mStatus;

    /** A camera's upload endpoint that keeps the last request and answers with mCode and mStatus. */
    private ByteArrayOutputStream camera(int code, int status, String[] head) throws Exception {
        mCode = code;
        mStatus = status;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Loopback port 8080 with the default backlog; only one server runs per test, and tearDown
        // stops it with no delay.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        mServer.createContext("/gp/gpUpdate", ex -> {
            // Reset on each request, so the buffer holds only the latest upload.
            body.reset();
            ex.getRequestBody().transferTo(body);
            // Method, Content-Type and Content-Length joined with spaces; the first test compares
            // the whole string.
            head[0] = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type")
                    + " " + ex.getRequestHeaders().getFirst("Content-Length");
            byte[] reply = ("{\"status\":" + mStatus + "}").getBytes(StandardCharsets.UTF_8);
            // Sends the status code with the exact reply length, so the client reads a
            // fixed-length body.
            ex.sendResponseHeaders(mCode, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        mServer.start();
        return body;
    }

    @Test
    public void postsFieldsAndFileAsMultipartForm() throws Exception {
        String[] head = new String[1];
        ByteArrayOutputStream body = camera(200, 0, head);
        GoProCamera camera = CameraCollection.getInstance().createCamera(PhoneHost.app());

        // Succeeds because the endpoint answers 200 with status 0.
        assertTrue(new UploadManager(camera, mListener).uploadFirmwareFile(mFile));

        byte[] file = Files.readAllBytes(mFile.toPath());
        StringBuilder sha = new StringBuilder();
        // Lowercase hex SHA-1 of the file, two digits per byte, as the sha1 form field must carry
        // it.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(file))
            sha.append(String.format("%02x", b));
        // The field order is fixed as DirectToSD, sha1, update, then the file part, and the body
        // is compared byte for byte.
        String form = "--frontier\r\nContent-Disposition: form-data; name=\"DirectToSD\"\r\n\r\n1\r\n"
                + "--frontier\r\nContent-Disposition: form-data; name=\"sha1\"\r\n\r\n" + sha + "\r\n"
                + "--frontier\r\nContent-Disposition: form-data; name=\"update\"\r\n\r\nsubmit\r\n"
                + "--frontier\r\nContent-Disposition: form-data; name=\"file\"; filename=\"HD4.02_05.00.00.zip\"\r\n"
                + "Content-Type: application/x-zip-compressed\r\n\r\n";
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // ISO-8859-1 writes each char as one byte, matching the single-byte form headers.
        expected.write(form.getBytes(StandardCharsets.ISO_8859_1));
        expected.write(file);
        expected.write("\r\n--frontier--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        assertArrayEquals(expected.toByteArray(), body.toByteArray());
        // The declared Content-Length must equal the size of the whole multipart body.
        assertEquals("POST multipart/form-data; boundary=frontier " + expected.size(), head[0]);
        assertTrue(mSent);
        // The last progress report must cover all 5000 bytes.
        assertEquals(5000, mProgress.get(mProgress.size() - 1)[0]);
    }

    @Test
    public void succeedsOnlyOnHttpOkWithStatusZero() throws Exception {
        GoProCamera camera = CameraCollection.getInstance().createCamera(PhoneHost.app());
        // A 200 answer with a non-zero status still counts as failure.
        camera(200, 2, new String[1]); // the camera's sha1 check failed
        assertFalse(new UploadManager(camera, mListener).uploadFirmwareFile(mFile));
        // Only the fields change, because the handler reads them per request; a 500 with status 0
        // must fail as well.
        mCode = 500;
        mStatus = 0;
        assertFalse(new UploadManager(camera, mListener).uploadFirmwareFile(mFile));
    }

    @Test
    public void cancelledUploadTakesCameraOutOfOtaMode() throws Exception {
        // Runs the camera on the gpcontrol protocol; connect() from the content list test links
        // the phone to it.
        mStandIn = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "gpcontrol"));
        mStandIn.start();
        GoProCamera camera = connect();

        UploadManager upload = new UploadManager(camera, new UploadManager.UploadProgressUpdateListener() {
            @Override
            public boolean onProgressUpdate(long totalRead, long totalSize) {
                return false; // the user cancels
            }

            @Override
            public void onFileUploadComplete() {
                mSent = true;
            }
        });
        // With the listener refusing to continue, upgradeCamera returns false and must leave the
        // camera out of update mode, with no upload stored and its firmware version unchanged.
        assertFalse(upload.upgradeCamera(mFile));
        assertFalse(mStandIn.isInOtaMode());
        assertFalse(mSent);
        assertNull(mStandIn.getLastUploadName());
        assertEquals("HD4.02.01.90.00", mStandIn.getFirmwareVersion());
        // Removes the camera from the shared collection so it does not carry over into later
        // tests.
        CameraCollection.getInstance().remove(camera);
    }
}
