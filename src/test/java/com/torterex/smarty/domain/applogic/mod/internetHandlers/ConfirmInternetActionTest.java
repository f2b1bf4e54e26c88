package com.torterex.smarty.domain.applogic.mod.internetHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudStandIn;

/** The internet check before a media-of-the-day page opens: the chain goes on only if the check URL answers. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmInternetActionTest {
    private CloudStandIn mCloud;
    /**
     * Each callback appends its word here, so the first entry tells which branch ran.
     */
    private final List<String> mOutcome = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        mCloud = new CloudStandIn(false, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    private void check() {
        // The action reports back through the main looper's handler, and the test then polls for
        // an outcome.
        new ConfirmInternetAction(item -> mOutcome.add("online"), item -> mOutcome.add("offline"), PhoneHost.app(),
                new Handler(Looper.getMainLooper())).doAction(new InternetRequest());
        // Waits up to ten seconds; the assertion fails if neither callback has run by then.
        assertTrue(PhoneHost.waitFor(() -> !mOutcome.isEmpty(), 10000));
    }

    @Test
    public void anAnsweringCheckUrlLetsTheChainGoOn() {
        check();
        assertEquals("online", mOutcome.get(0));
    }

    @Test
    public void noAnswerStopsTheChain() {
        mCloud.stop();
        check();
        assertEquals("offline", mOutcome.get(0));
    }
}
