package com.torterex.wsdk.domain.streaming.player.h264.model;

import java.util.Arrays;

/**
 * One scaling list of a sequence parameter set, or the flag that the default list applies.
 */
public class ScalingList {
    public int[] scalingList;
    public boolean useDefaultScalingMatrixFlag;

    @Override
    public String toString() {
        return "ScalingList{scalingList=" + Arrays.toString(scalingList)
                + ", useDefaultScalingMatrixFlag=" + useDefaultScalingMatrixFlag + '}';
    }
}
