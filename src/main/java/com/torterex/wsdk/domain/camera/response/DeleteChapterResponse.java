package com.torterex.wsdk.domain.camera.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the DeleteChapter command response - status + valid and success
 */
public class DeleteChapterResponse extends StatusResponse
{
    //-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------

    private static final String KEY_PASS = "success";
    private static final String KEY_VALID = "valid";

    /**
     * Shared failed instance: status -1, not successful, but valid. Every createFailedResponse
     * call returns this same object.
     */
    private static final DeleteChapterResponse FAIL = new DeleteChapterResponse(-1, false, true);

    /**
     * Factory method to create a failed response
     * @return Create a failed response.
     */
    public static DeleteChapterResponse createFailedResponse()
    {
        return FAIL;
    }

    //-------------------------------------------------------------------------
    // Member Variables
    //-------------------------------------------------------------------------

    /**
     * The pass\fail response
     */
    private boolean mPass;

    /**
     * The valid\invalid response
     */
    private boolean mValid;

    //-------------------------------------------------------------------------
    // Construction\Destruction
    //-------------------------------------------------------------------------

    /**
     * Constructs a new DeleteChapterResponse for a Failed command.
     */
    public DeleteChapterResponse()
    {
        // Same values as the shared failed response: status -1, not successful, valid.
        this(-1, false, true);
    }

    /**
     * Constructs a new DeleteChapterResponse for a specific command.
     * @param status The status of the command.
     * @param pass Flag indicates whether the command was successful.
     * @param valid Flag indicates whether the command was valid.
     */
    public DeleteChapterResponse(int status, boolean pass, boolean valid)
    {
        super(status);

        mPass = pass;
        mValid = valid;
    }

    @Override
    public DeleteChapterResponse fill(String raw)
    {
        // The base class reads the status first. The body flags are read only when that status is
        // zero or more, so a missing or -1 status leaves them at their constructor values.
        super.fill(raw);

        // The base fill may hand back the shared failed response on bad JSON. That result is
        // ignored here, and this instance is still filled and returned.
        if (getStatus() >= 0)
        {
            try
            {
                JSONObject jObject = new JSONObject(raw);
                // Only the number 1 counts as true. A missing key reads as 0, and 0 or any other
                // number gives false.
                mPass = jObject.optInt(KEY_PASS, 0) == 1;
                mValid = jObject.optInt(KEY_VALID, 0) == 1;
            }
            catch (JSONException e)
            {
            //Do nothing
            }
        }
        // Always this instance, even when the base parse failed.
        return this;
    }

    /**
     * Property to indicate whether the delete command succeeded.
     * @return True if the delete command succeeded, false otherwise.
     */
    public boolean isSuccess()
    {
        return mPass;
    }


    /**
     * Property to indicate whether the delete command was valid.
     * @return True if the delete command was valid, false otherwise.
     */
    public boolean isValid()
    {
        return mValid;
    }
}
