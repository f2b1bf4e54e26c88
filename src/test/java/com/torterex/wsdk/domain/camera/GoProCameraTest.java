package com.torterex.wsdk.domain.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraStandIn;

/** How a camera is told apart on connecting: gpControl (Hawaii) or the legacy binary protocol. */
@RunWith(RobolectricTestRunner.class)
public class GoProCameraTest {
    private CameraStandIn mCamera;

    @After
    public void tearDown() {
        if (mCamera != null)
            mCamera.stop();
    }

    /** Starts a camera stand-in (none if args is null) and initialises a new camera; returns it once init has answered. */
    private GoProCamera init(boolean expected, String... args) throws Exception {
        // A null args array means no camera at all, so init is expected to fail.
        if (args != null) {
            mCamera = new CameraStandIn(CameraStandIn.Options.parse(args));
            mCamera.start();
        }
        PhoneHost.boot();
        GoProCamera camera = CameraCollection.getInstance().createCamera(PhoneHost.app(), GoProCamera.ProtocolVersion.Unknown,
                SmartyApp.getTracker());
        // A one-element array lets the anonymous handler record the result; 0 means no answer yet,
        // so waitFor relies on init sending a nonzero what.
        int[] done = new int[1];
        camera.init(1, 2, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                done[0] = msg.what;
            }
        });
        assertTrue(PhoneHost.waitFor(() -> done[0] != 0, 20000));
        // Init answers with what 1 when it succeeds and 2 when it fails.
        assertEquals(expected ? 1 : 2, done[0]);
        return camera;
    }

    @Test
    public void aBacpacModelBelowTenIsLegacy() throws Exception {
        GoProCamera camera = init(true, "--protocol", "legacy");
        String polling = camera.startPolling();
        // The legacy model is not asserted straight after init, unlike the gpControl tests: the
        // test waits up to 10 s of polling for model 10 first.
        assertTrue(PhoneHost.waitFor(() -> camera.getModel() == 10, 10000));
        camera.stopPolling(polling);
        assertEquals("HD3.10", camera.getModelString());
    }

    @Test
    public void aBacpacModelOfTenOrMoreIsGpControl() throws Exception {
        GoProCamera camera = init(true, "--protocol", "gpcontrol");
        assertEquals(13, camera.getModel());
        assertEquals("HD4.02", camera.getModelString());
    }

    @Test
    public void aSilentBacpacIsGpControl() throws Exception {
        GoProCamera camera = init(true, "--protocol", "gpcontrol", "--bacpac-silent", "true", "--off-delay-ms", "3000");
        assertEquals(13, camera.getModel());
        // three tries, each timing out
        assertTrue(mCamera.getRequests().stream().filter("GET /bacpac/cv"::equals).count() >= 3);
    }

    @Test
    public void noCameraFailsTheInitAndPollingTakesUpTheCameraThatComesLater() throws Exception {
        GoProCamera camera = init(false, (String[]) null);
        // The camera appears only after init has already failed; polling must then find it by
        // itself.
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "gpcontrol"));
        mCamera.start();
        String polling = camera.startPolling();
        assertTrue(PhoneHost.waitFor(camera::isCameraReady, 10000));
        camera.stopPolling(polling);
    }
}
