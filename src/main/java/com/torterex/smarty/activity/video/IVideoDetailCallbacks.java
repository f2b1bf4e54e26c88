/*
 * Notifications sent out by a video detail: the duration, whether hilight tags exist, and
 * controller visibility.
 */
package com.torterex.smarty.activity.video;

public interface IVideoDetailCallbacks
{
    void onSetDuration(long durationMS);

    void onObtainedHilightTags(boolean hasAnyHilightTags);
    void onSetMediaControllerVisibility(int visible);
}
