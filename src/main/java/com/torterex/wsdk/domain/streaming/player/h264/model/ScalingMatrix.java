/*
 * Holds the H.264 scaling lists as two arrays, one for 4x4 and one for 8x8 lists, and prints both
 * for debugging.
 */
package com.torterex.wsdk.domain.streaming.player.h264.model;

import java.util.Arrays;

public class ScalingMatrix {
    public ScalingList[] ScalingList4x4;
    public ScalingList[] ScalingList8x8;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ScalingMatrix{");
        // Either array may be null. Arrays.asList is applied only when an array is set, so the
        // output shows the elements rather than an array identity.
        sb.append("ScalingList4x4=")
                .append(ScalingList4x4 == null ? null : Arrays.asList(ScalingList4x4))
                .append("\n");
        sb.append(", ScalingList8x8=")
                .append(ScalingList8x8 != null ? Arrays.asList(ScalingList8x8) : null)
                .append("\n");
        sb.append('}');
        return sb.toString();
    }

}
