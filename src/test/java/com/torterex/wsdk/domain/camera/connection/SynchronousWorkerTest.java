package com.torterex.wsdk.domain.camera.connection;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The worker runs one command at a time, each until its response is handed over by offer (at most 3 s). */
@RunWith(RobolectricTestRunner.class)
public class SynchronousWorkerTest {

    @Test
    public void aResponseOfferedBeforeTheWorkerWaitsForItIsTaken() throws Exception {
        final SynchronousWorker<String> worker = new SynchronousWorker<>();
        final boolean[] offered = new boolean[1];
        worker.addCommand(new SynchronousWorker.SynchronousCommand("READ_state") {
            @Override
            public void execute() {
                // the response comes back on another thread before execute returns
                Thread response = new Thread(() -> offered[0] = worker.offer("READ_state", "1"));
                response.start();
                try {
                    response.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        CountDownLatch done = new CountDownLatch(1);
        worker.start(keys -> done.countDown(), null);
        assertTrue(done.await(1, TimeUnit.SECONDS));
        assertTrue(offered[0]);
        worker.stop();
    }
}
