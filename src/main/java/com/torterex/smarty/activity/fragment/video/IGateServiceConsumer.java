/*
 * Lets a component receive the camera connection gate service.
 */
package com.torterex.smarty.activity.fragment.video;

import com.torterex.smarty.service.ICameraConnectedGate;

public interface IGateServiceConsumer {
    void setGateService(ICameraConnectedGate gate);
}
