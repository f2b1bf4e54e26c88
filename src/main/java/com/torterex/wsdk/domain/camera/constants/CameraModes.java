package com.torterex.wsdk.domain.camera.constants;

/**
 * A list of high level modes the current camera is in.
 */
public enum CameraModes
{
    /**
     * Each mode belongs to exactly one group. Unknown, SelfTimer and DualHero all report None.
     */
    Unknown(ModeGroup.None),
    Video(ModeGroup.Video),
    VideoPlusPhoto(ModeGroup.Video),
    VideoTimeLapse(ModeGroup.Video),
    Looping(ModeGroup.Video),
    Photo(ModeGroup.Photo),
    ContinuousShot(ModeGroup.Photo),
    Night(ModeGroup.Photo),
    Burst(ModeGroup.Multishot),
    TimeLapse(ModeGroup.Multishot),
    NightLapse(ModeGroup.Multishot),
    SelfTimer(ModeGroup.None),
    DualHero(ModeGroup.None),
    Settings(ModeGroup.Setup),
    Playback(ModeGroup.Playback);

    private final ModeGroup mGroup;

    CameraModes(ModeGroup group)
    {
        mGroup = group;
    }

    /**
     * Never null, since every constant passes a group to the constructor.
     */
    public ModeGroup getGroup()
    {
        return mGroup;
    }

    /**
     * An enum for all of the main camera screen modes.
     */
    public enum ModeGroup
    {
        /** Indicates no specific grouping */
        None,

        /** Video mode group */
        Video,

        /** Photo mode group */
        Photo,

        /** Multishot mode group */
        Multishot,

        /** Broadcast mode group */
        Broadcast,

        /** Playback mode group */
        Playback,

        /** Setup mode group */
        Setup
    }
}
