/*
 * Holds each service type as a bare string, which getService returns unchanged.
 */
package com.torterex.wsdk.domain.camera.connection.mdns;

public enum GoProMDnsServices
{
    Web("_gopro-web._tcp"),
    Wake("_gopro-wake._udp"),
    
    ;
    
    private final String mService;
    private GoProMDnsServices(String service)
    {
        mService = service;
    }
    
    public String getService()
    {
        return mService;
    }
}
