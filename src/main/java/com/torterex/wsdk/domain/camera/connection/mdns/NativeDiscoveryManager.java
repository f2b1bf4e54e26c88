/*
 * Returns null from discoverCamera for any timeout, so callers receive no list.
 */
package com.torterex.wsdk.domain.camera.connection.mdns;

import java.util.List;

public class NativeDiscoveryManager implements INetworkDiscoveryManager
{
    @Override
    public List<DiscoveryInfo> discoverCamera(long timeoutMillis)
    {
        // TODO Implement new API-agnostic discovery interface
        return null;
    }
}
