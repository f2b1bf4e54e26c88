/*
 * Tests the upload chain of GetUploadAction, UploadPartsAction and FinishUploadAction against a
 * local cloud server started for each test. Each test writes seeded random bytes to a temporary
 * file and wraps it in an UploadStatus with a medium id and an upload id. It runs the chain, then
 * checks the server's store under its lock for which parts arrived, at what size, and whether the
 * medium was assembled. The chain's success and failure listeners and its status updater record
 * into the lists below for the assertions.
 */
package com.torterex.smarty.service.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.net.Uri;

import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.testing.CloudSession;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** The direct upload's part plan: new uploads in PART_SIZE parts, resumed ones sending only what is missing. */
@RunWith(RobolectricTestRunner.class)
public class UploadPartsActionTest {
    /**
     * Files made through this rule are deleted after each test, so every upload gets a fresh file.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private CloudStandIn mCloud;
    private Account mAccount;
    /**
     * JUnit makes a new instance for each test, so these lists start empty in every test.
     */
    private final List<UploadStatus> mSucceeded = new ArrayList<>();
    private final List<UploadStatus> mFailed = new ArrayList<>();
    private final List<Long> mProgress = new ArrayList<>();
    private final List<Long> mSizes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The phone must be booted before the sign-in, because the sign-in drives the app's
        // account wizard.
        PhoneHost.boot();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        mAccount = CloudSession.signIn();
    }

    @After
    public void tearDown() {
        // Each test's setUp starts a server on the same port, so this one is stopped here.
        mCloud.stop();
    }

    @Test
    public void newUploadIsCreatedAndSentInPartSizePartsTheLastShort() throws Exception {
        // PART_SIZE + 100 bytes makes two parts: part 1 is a full PART_SIZE and part 2 is the
        // remaining 100.
        byte[] data = bytes(MediaUploadService.PART_SIZE + 100);
        CloudStore.Medium m = mCloud.store().addMedium(SmartyApp.getInstance().getCurrentGoProUser(), "Video", "GOPR0007.MP4");
        // An upload id of -1 leaves GetUploadAction to create the upload on the server.
        UploadStatus upload = upload(data, Long.parseLong(m.id), -1);

        chain().doAction(upload);

        assertEquals(Arrays.asList(upload), mSucceeded);
        assertEquals(QueuedUpload.Status.COMPLETED, upload.getStatus());
        // The store is read under its own lock, the same lock the other test takes when it writes
        // a part.
        synchronized (mCloud.store()) {
            CloudStore.Upload sent = mCloud.store().uploads.get(String.valueOf(upload.getUploadId()));
            // Parts are numbered from 1.
            assertEquals(MediaUploadService.PART_SIZE, sent.received.get(1).length);
            assertEquals(100, sent.received.get(2).length);
            assertTrue(sent.complete);
            assertArrayEquals(data, m.source);
        }
        // The file size is reported once, as the whole length, and the last progress report
        // reaches that length.
        assertEquals(Arrays.asList((long) data.length), mSizes);
        assertEquals(Long.valueOf(data.length), mProgress.get(mProgress.size() - 1));
    }

    @Test
    public void resumedUploadSendsOnlyThePartsTheCloudLacks() throws Exception {
        byte[] data = bytes(2500);
        CloudStore.Medium m = mCloud.store().addMedium(SmartyApp.getInstance().getCurrentGoProUser(), "Photo", "GOPR0008.JPG");
        // The cloud records a part size of 1000 for this upload, so the 2500 bytes split into
        // parts of 1000, 1000 and 500, and part 1 is already present.
        CloudStore.Upload partial = mCloud.store().addUpload(m, "gumi8", m.filename, data.length, 1000);
        byte[] first = Arrays.copyOfRange(data, 0, 1000);
        synchronized (mCloud.store()) {
            partial.received.put(1, first);
        }
        UploadStatus upload = upload(data, Long.parseLong(m.id), Long.parseLong(partial.id));

        chain().doAction(upload);

        assertEquals(Arrays.asList(upload), mSucceeded);
        synchronized (mCloud.store()) {
            // assertSame shows part 1 is still the very array stored before the run, so it was not
            // sent again.
            assertSame(first, partial.received.get(1));
            assertEquals(1000, partial.received.get(2).length);
            assertEquals(500, partial.received.get(3).length);
            assertArrayEquals(data, m.source);
        }

        // Asked again, the finished upload needs no parts at all.
        mSucceeded.clear();
        // Run with the same ids again, the upload is already complete. It must still reach the
        // shared success list, since GetUploadAction and FinishUploadAction report to the same
        // one.
        UploadStatus again = upload(data, Long.parseLong(m.id), Long.parseLong(partial.id));
        chain().doAction(again);
        assertEquals(QueuedUpload.Status.COMPLETED_ALREADY_UPLOADED, again.getStatus());
        assertEquals(Arrays.asList(again), mSucceeded);
        assertTrue(mFailed.isEmpty());
    }

    private byte[] bytes(int n) {
        byte[] data = new byte[n];
        // Seeding with the length gives the same bytes on every run for a given size.
        new Random(n).nextBytes(data);
        return data;
    }

    /**
     * The UploadStatus reaches the data through a file uri on the app-roll media.
     */
    private UploadStatus upload(byte[] data, long mediumId, long uploadId) throws Exception {
        File file = mTmp.newFile();
        Files.write(file.toPath(), data);
        AppRollMedia media = new AppRollMedia();
        media.setSourceUri(Uri.fromFile(file));
        UploadStatus upload = new UploadStatus();
        upload.setAccount(mAccount);
        upload.setAppRollMedia(media);
        upload.setMediumId(mediumId);
        upload.setUploadId(uploadId);
        return upload;
    }

    /** The service's chain after the medium id: get or create the upload, send the parts, finish. */
    private GetUploadAction chain() {
        OauthHandler oauth = new OauthHandler(PhoneHost.app());
        // Nothing sets this flag, so every action runs to its end.
        AtomicBoolean stopped = new AtomicBoolean(false);
        IStatusUpdater updater = new IStatusUpdater() {
            @Override
            public void setBytesUploaded(UploadStatus uploadStatus, long bytesUploaded) {
                uploadStatus.setBytesUploaded(bytesUploaded);
                mProgress.add(bytesUploaded);
            }

            @Override
            public void setFileSize(UploadStatus uploadStatus) {
                mSizes.add(uploadStatus.getUploadSize());
            }
        };
        // The chain is built back to front, each action taking the one that follows it.
        FinishUploadAction finish = new FinishUploadAction(mSucceeded::add, mFailed::add, oauth, stopped);
        UploadPartsAction parts = new UploadPartsAction(finish, mFailed::add, oauth, updater, stopped);
        return new GetUploadAction(parts, mSucceeded::add, mFailed::add, oauth, updater, stopped);
    }
}
