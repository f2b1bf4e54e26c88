package com.torterex.wsdk.domain.appRoll;

/**
 * Turns each media entry parsed from the camera's list into the client's own media type.
 */
public interface ICameraMediaFactory<T> {
    T createCameraMedia(CameraMedia media);
}
