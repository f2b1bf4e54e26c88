/*
 * Implements ICameraCommandSender without sending anything: every boolean call returns false and
 * ignores its arguments, and the two calls that return a Pair return null.
 */
package com.torterex.wsdk.domain.camera;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.constants.CameraModes;

public class DefaultCameraCommandSender implements ICameraCommandSender {

    @Override
    public boolean sendCommand(String command, String value, ParameterFlag flag) {
        return false;
    }

    @Override
    public boolean sendCommand(String command) {
        return false;
    }

    @Override
    public boolean sendCommand(String command, int value) {
        return false;
    }

    /**
     * Returns null rather than a Pair, so callers must check for null before reading first or
     * second.
     */
    @Override
    public Pair<Boolean, Number> sendCommandHttpResponse(String command, int value) {
        return null;
    }

    @Override
    public boolean setPreviewEnabled(boolean enabled) {
        return false;
    }

    @Override
    public boolean setCameraPower(boolean powerOn)
    {
        return false;
    }

    @Override
    public boolean setWifiConfig(String ssid, String password) {
        return false;
    }

    @Override
    public boolean resetProtune(CameraModes mode) {
        return false;
    }

    /**
     * Returns null like sendCommandHttpResponse, so a caller reading the result must handle a
     * missing Pair.
     */
    @Override
    public Pair<Boolean, Number> enterOtaMode() {
        return null;
    }

    @Override
    public boolean cancelOta() {
        return false;
    }

    @Override
    public boolean setMode(CameraModes mode) {
        return false;
    }

    @Override
    public boolean setModeGroup(CameraModes.ModeGroup group) {
        return false;
    }
}
