/*
 * Runs MediaClipService in the test host and records, through two LocalBroadcastManager receivers,
 * every status and completion broadcast it sends. Each test starts the service with request
 * intents, runs the started commands, then polls with waitFor for the expected state before
 * checking extras, output files and cleanup.
 */
package com.torterex.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.torterex.smarty.testing.MediaScannerStandIn;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.wsdk.domain.contract.SafeStateObservable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The clip job's status broadcasts, which the clip screen follows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class MediaClipServiceTest {
    /**
     * Statuses are appended in arrival order, so index 0 is the first and the last entry is the
     * current state.
     */
    private final List<Intent> mStatus = new ArrayList<>();
    private final List<Intent> mCompletions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        PhoneHost.keepRunning(MediaClipService.class);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(PhoneHost.app());
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mStatus.add(intent);
            }
        }, new IntentFilter(MediaClipService.ACTION_CLIP_STATUS));
        // This filter also names the MIME type video/mp4, so only completion intents of that type
        // are collected.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCompletions.add(intent);
            }
        }, new IntentFilter(MediaClipService.ACTION_CLIP_COMPLETION, "video/mp4"));
    }

    private int lastState() {
        // 0 before any status arrives, the same value as a missing extra.
        return mStatus.isEmpty() ? 0 : mStatus.get(mStatus.size() - 1).getIntExtra(MediaClipService.EXTRA_STATE, 0);
    }

    @Test
    public void aClipJobStartsIsDoneAndCompletesIntoTheMediaStore() throws Exception {
        // Copies the sample video from stubs/server/camera-media into the app album under the name
        // the request then points to.
        PhoneHost.putMedia("GOPR0002_15_high.MP4",
                Files.readAllBytes(Paths.get("stubs/server/camera-media/DCIM/100GOPRO/GOPR0002.MP4")), null);
        Uri source = Uri.fromFile(new File(PhoneHost.appAlbumDir(), "GOPR0002_15_high.MP4"));
        // 500 and 1000 also appear in the output name below, and the last status must report a
        // length of 1000 ms.
        MediaClipService.StartClipRequest request =
                MediaClipService.newVideoClipRequest(PhoneHost.app(), source, 500, 1000, null, 0, 0, 0);
        PhoneHost.app().startService(request.getIntent());
        PhoneHost.runStartedCommands();
        // Polls for up to 10000 ms until the latest status has state 3.
        assertTrue(PhoneHost.waitFor(() -> lastState() == 3, 10000));
        assertEquals(1, mStatus.get(0).getIntExtra(MediaClipService.EXTRA_STATE, 0));
        for (Intent status : mStatus)
            assertEquals(request.getRequestId(), status.getLongExtra(MediaClipService.EXTRA_REQUEST_ID, 0));
        assertEquals(1000, mStatus.get(mStatus.size() - 1).getLongExtra(MediaClipService.EXTRA_LENGTH_MS, 0));

        // The save folder is a clips folder beside the album folder.
        File saveTo = new File(PhoneHost.appAlbumDir().getParentFile(), "clips");
        PhoneHost.app().startService(MediaClipService.newCompleteRequest(PhoneHost.app(), request.getRequestId(),
                Uri.parse(saveTo.getPath())));
        PhoneHost.runStartedCommands();
        assertTrue(PhoneHost.waitFor(() -> mCompletions.size() == 1, 10000));
        Uri inserted = mCompletions.get(0).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("video/mp4", PhoneHost.app().getContentResolver().getType(inserted));
        // The output name is the source base name plus _clip_500_1000 and a lowercase .mp4.
        assertTrue(new File(saveTo, "GOPR0002_15_high_clip_500_1000.mp4").isFile());
        // The job's working folder in the cache, named by request id, must be removed.
        assertTrue(PhoneHost.waitFor(() -> !new File(PhoneHost.app().getCacheDir(),
                "gpmediaclip/" + request.getRequestId()).exists(), 10000));
        // Completion sends no status that changes the last state.
        assertEquals(3, lastState());
    }

    @Test
    public void aStillJobLeavesNoListenerOnTheFrameExtractor() throws Exception {
        PhoneHost.putMedia("GOPR0002_15_high.MP4",
                Files.readAllBytes(Paths.get("stubs/server/camera-media/DCIM/100GOPRO/GOPR0002.MP4")), null);
        Uri source = Uri.fromFile(new File(PhoneHost.appAlbumDir(), "GOPR0002_15_high.MP4"));
        // A still taken at 500, written as JPEG.
        PhoneHost.app().startService(MediaClipService.newImageClipRequest(PhoneHost.app(), source, 500,
                MediaClipOutputFormat.JPEG).getIntent());
        PhoneHost.runStartedCommands();
        assertTrue(PhoneHost.waitFor(() -> lastState() == 3, 10000));
        // The observer list is read by reflection from the bound FrameExtractorService's
        // mObservables field, so renaming that field breaks this check; no observer may remain
        // once the job is done.
        assertEquals(0, ((SafeStateObservable<?>) ReflectionHelpers.getField(
                PhoneHost.bound(FrameExtractorService.class), "mObservables")).getObservers().size());
    }

    @Test
    public void requestsForNoKnownJobReportAnError() {
        // A start request with no extras, then cancel and complete for ids 42 and 43, which were
        // never started.
        PhoneHost.app().startService(new Intent(MediaClipService.ACTION_START_REQUEST, null, PhoneHost.app(),
                MediaClipService.class));
        PhoneHost.app().startService(MediaClipService.newCancelRequest(PhoneHost.app(), 42));
        PhoneHost.app().startService(MediaClipService.newCompleteRequest(PhoneHost.app(), 43, Uri.parse("/sdcard")));
        PhoneHost.runStartedCommands();
        assertTrue(PhoneHost.waitFor(() -> mStatus.size() == 3, 10000));
        // The start request reports id 0, and the statuses are expected in command order.
        long[] ids = {0, 42, 43};
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], mStatus.get(i).getLongExtra(MediaClipService.EXTRA_REQUEST_ID, -1));
            // Each request gets state 4 with a non-empty error message, and nothing is completed.
            assertEquals(4, mStatus.get(i).getIntExtra(MediaClipService.EXTRA_STATE, 0));
            assertFalse(mStatus.get(i).getStringExtra(MediaClipService.EXTRA_ERROR_MSG).isEmpty());
        }
        assertTrue(mCompletions.isEmpty());
    }
}
