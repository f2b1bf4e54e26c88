package com.torterex.wsdk.domain.camera.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera response containing all of the global response fields.
 */
public class StatusResponse extends Exception
{
    //-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------

    private static final String KEY_STATUS = "status";

    /**
     * Shared instance with status -1. Every createFailedResponse call returns this same object.
     */
    private static final StatusResponse FAIL = new StatusResponse(-1);

    /**
     * Factory method to create a failed response
     * @return Create a failed response.
     */
    public static StatusResponse createFailedResponse()
    {
        return FAIL;
    }

    private static final long serialVersionUID = 4835353218066770058L;

    //-------------------------------------------------------------------------
    // Member Variables
    //-------------------------------------------------------------------------

    /**
     * The status of the command response.
     */
    private int mStatus;

    //-------------------------------------------------------------------------
    // Construction\Destruction
    //-------------------------------------------------------------------------

    /**
     * Constructs a new StatusResponse for a Failed command.
     */
    public StatusResponse()
    {
        this(-1);
    }

    /**
     * Constructs a new StatusResponse for a specific command.
     * @param status The status of the command.
     */
    public StatusResponse(int status)
    {
        // The exception message is fixed here. A later fill changes the status but not the
        // message.
        super("status: " + status);
        mStatus = status;
    }

    public StatusResponse fill(String raw)
    {
        StatusResponse response = this;
        // Returned only when the body is not valid JSON. This instance's status is then left as it
        // was.
        StatusResponse result = StatusResponse.createFailedResponse();

        if (raw == null)
        {
            // A null body marks this instance as failed, and this instance is still returned.
            mStatus = -1;
        }
        else
        {
            try
            {
                JSONObject jObject = new JSONObject(raw);
                // An absent or non-numeric status reads as -1, the same value used for failure.
                mStatus = jObject.optInt(KEY_STATUS, -1);
            }
            catch (JSONException e)
            {
                response = result;
            }
        }
        return response;
    }
    
    /**
     * Property to retrieve the status for a command.  Typically successful commands will return 0.
     * @return The status for a command.  Typically successful commands will return 0.
     */
    public int getStatus()
    {
        return mStatus;
    }
}
