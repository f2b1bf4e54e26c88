package com.torterex.wsdk.domain.camera;

/**
 * How a command parameter is encoded into the request.
 */
public enum ParameterFlag {
    FLAG_NONE, FLAG_TWO_DIGIT, FLAG_PREPEND_LENGTH
}
