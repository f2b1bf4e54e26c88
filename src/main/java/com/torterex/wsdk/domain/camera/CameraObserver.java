package com.torterex.wsdk.domain.camera;

import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.contract.IModelObserver;

/**
 * Observer of the fields of a GoProCamera.
 */
public interface CameraObserver extends IModelObserver<CameraFields> {
}
