/*
 * Maps the integer 3D camera position codes 0, 1 and 2 to NONE, LEFT and RIGHT, and maps each
 * constant back to its code.
 */
package com.torterex.wsdk.domain.appRoll.constants;

public enum Camera3dPosition {
    NONE(0),
    LEFT(1),
    RIGHT(2);

    private final int mPosition;

    Camera3dPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    public static Camera3dPosition fromValue(int value) {
        for (Camera3dPosition position : Camera3dPosition.values()) {
            if (position.getPosition() == value) {
                return position;
            }
        }
        // Any code with no matching constant, such as 5 or -1, falls back to NONE instead of
        // returning null.
        return NONE;
    }
}
