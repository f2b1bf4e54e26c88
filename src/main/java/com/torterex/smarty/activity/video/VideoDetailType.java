/*
 * Lists the sources a VideoDetail can be built for; the camera activity uses CAMERA.
 */
package com.torterex.smarty.activity.video;

public enum VideoDetailType {
    CAMERA,
    CLOUD,
    LOCAL
}
