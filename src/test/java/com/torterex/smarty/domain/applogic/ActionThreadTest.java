package com.torterex.smarty.domain.applogic;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The action thread runs what is added to it, in order, on its own looper. */
@RunWith(RobolectricTestRunner.class)
public class ActionThreadTest {
    @Test
    public void anActionAddedRightAfterStartRuns() throws Exception {
        CountDownLatch completed = new CountDownLatch(1);
        ActionThread thread = new ActionThread(command -> completed.countDown());
        thread.start();
        thread.addAction(() -> { });
        assertTrue(completed.await(5, TimeUnit.SECONDS));
        thread.quit();
        thread.join(5000);
    }
}
