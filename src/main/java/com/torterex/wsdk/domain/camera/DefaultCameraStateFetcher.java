/*
 * Implements ICameraStateFetcher without fetching anything: init only marks the constructor's
 * camera as attached and returns true, while reset, fetchState and destroy do nothing.
 */
package com.torterex.wsdk.domain.camera;

public class DefaultCameraStateFetcher implements ICameraStateFetcher {

    private final GoProCamera mCamera;

    public DefaultCameraStateFetcher(GoProCamera camera) {
        mCamera = camera;
    }

    @Override
    public void reset() {

    }


    @Override
    public boolean init() {
        mCamera.setCameraAttached(true);
        return true;
    }

    @Override
    public void fetchState(GoProCamera goProCamera) {

    }

    @Override
    public void destroy() {

    }
}
