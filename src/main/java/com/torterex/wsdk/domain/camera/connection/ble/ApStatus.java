package com.torterex.wsdk.domain.camera.connection.ble;

/**
 * Wifi Access point states. Used to show if the wifi access is started, stopping, etc.
 */
public enum ApStatus 
{
    /** Used when state has not yet been read */
    Unknown(-1),
    
    /** Default state: Wifi has not been requested. AP is not broadcasting */
    Unavailable(0), 

    /** User has requested wifi. Camera has not yet read request, AP is not on */
    Requested(1),

    Stopping(2),

    Available(3);
    
    /**
     * Numeric code that fromCode maps back to the constant; -1 is reserved for Unknown.
     */
    private final int mCode;

    private ApStatus(int code)
    {
        mCode = code;
    }

    public int getCode()
    {
        return mCode;
    }

    /**
     * Unrecognised codes map to Unknown instead of throwing or returning null, so callers always
     * get a value back.
     */
    public static ApStatus fromCode(int code)
    {
        for(ApStatus status : values())
        {
            if (code == status.mCode)
                return status;
        }
        
        return ApStatus.Unknown;
    }
}
