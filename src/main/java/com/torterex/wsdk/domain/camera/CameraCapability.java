/*
 * Decodes a camera's capability byte array into a set of flags. Each flag is tested with one
 * bitmask against one byte, found at a fixed index past an offset that the caller supplies.
 */
package com.torterex.wsdk.domain.camera;

import java.util.EnumSet;

enum CameraCapability {
    // capabilities without a byte index; never set by parseCapabilities
    HI_LIGHT(-1, -1),
    PAIRABLE(-1, -1),
    HAS_HLS(-1, -1),

    // capabilities read from a byte of the capabilities array by bitmask
    CAMERA_ROLL(30, 1),
    OTA_UPDATABLE(30, 2),
    HAS_LTP(30, 4);

    private final int mIdx;
    private final int mBitmask;

    CameraCapability(int byteIndex, int bitmask) {
        mIdx = byteIndex;
        mBitmask = bitmask;
    }

    public static EnumSet<CameraCapability> parseCapabilities(byte[] capsBytes, int offset) {
        final EnumSet<CameraCapability> capsSet = EnumSet.noneOf(CameraCapability.class);
        for (CameraCapability cap : CameraCapability.values()) {
            // Flags with index -1 are never set, and an index past the end of the array is skipped
            // instead of throwing.
            if ((cap.mIdx >= 0) && ((cap.mIdx + offset) < capsBytes.length)) {
                int currCapByte = capsBytes[cap.mIdx + offset];
                // Every bit of the mask must be set. For example, with offset 2, CAMERA_ROLL reads
                // byte 32 and needs bit value 1.
                if ((cap.mBitmask & currCapByte) == cap.mBitmask) {
                    capsSet.add(cap);
                }
            }
        }
        return capsSet;
    }
}
