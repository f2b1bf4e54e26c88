/*
 * Integer codes for an unknown, passed or failed connection state.
 */
package com.torterex.smarty.domain.model.constants;

public class ConnectionState {
    public static final int UNKOWN = 0;
    public static final int PASS = 1;
    public static final int FAIL = 2;
}
