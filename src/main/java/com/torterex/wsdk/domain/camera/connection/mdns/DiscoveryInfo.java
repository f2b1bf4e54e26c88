package com.torterex.wsdk.domain.camera.connection.mdns;

/**
 * The result of a camera discovery: whether a camera was found, and its address once resolved.
 */
public class DiscoveryInfo {
    public boolean Found;
    public String IpAddress;
}
