package com.torterex.wsdk.domain.camera.connection.mdns;

import java.util.List;

/**
 * Finds cameras on the local network.
 */
public interface INetworkDiscoveryManager {
    List<DiscoveryInfo> discoverCamera(long timeoutMillis);
}
