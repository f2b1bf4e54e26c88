package com.torterex.wsdk.domain.camera;

/**
 * Reads a camera's state over one protocol and writes it into the GoProCamera.
 */
interface ICameraStateFetcher {
    void reset();

    boolean init();

    void fetchState(GoProCamera camera);

    void destroy();
}
