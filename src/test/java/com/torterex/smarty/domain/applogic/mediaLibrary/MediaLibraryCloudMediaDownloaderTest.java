package com.torterex.smarty.domain.applogic.mediaLibrary;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.ContentResolver;

import com.torterex.android.domain.GoProDiskLruCache;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.testing.CloudSession;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** Cloud previews the media library and its collections load by media id and the size they show it at. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryCloudMediaDownloaderTest {
    private CloudStandIn mCloud;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        Account account = CloudSession.signIn();
        ContentResolver.requestSync(account, SyncAdapter.AUTHORITY,
                ContentResolver.getPeriodicSyncs(account, SyncAdapter.AUTHORITY).get(0).extras);
        PhoneHost.runRequestedSyncs();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void aFullScreenViewLoadsTheLargePreview() throws Exception {
        long photoId = 0;
        for (CloudStore.Medium m : mCloud.store().media.values())
            if ("Photo".equals(m.type))
                photoId = Long.parseLong(m.id);
        Map<String, String> loaded = new HashMap<>();
        new MediaLibraryCloudMediaDownloader(PhoneHost.app(), GoProDiskLruCache.getInstance(PhoneHost.app()), loaded)
                .load(MediaLibraryCloudMediaDownloader.createPreviewImageUri(photoId, 1280, 720), false);
        assertEquals(mCloud.baseUrl() + "/files/photo.jpg", loaded.keySet().iterator().next());
    }
}
