package com.torterex.smarty.activity.fragment.clipAndShare;

/**
 * Activities that host the clip and share fragments must implement this interface.
 */
public interface IClipAndShareCallbacks {
    /**
     * Called when the experience moves from the camera download to the clip step
     */
    void onClipShareStarted();

    /**
     * Called when the fragment responsible for letting the user pick their share destination is canceled.
     */
    void onClipShareCanceled();

    /**
     * Called when media clip service successfully created an output file.
     */
    void onClipSaveSuccessful();

    /**
     * Called when media clip service wasn't able to successfully process the file.
     * @param error
     */
    void onClipSaveFailed(String error);
}
