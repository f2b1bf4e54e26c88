package com.torterex.wsdk.domain.camera;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.constants.CameraModes;

/**
 * Sends commands to a camera over one protocol.
 */
interface ICameraCommandSender {
    boolean sendCommand(String command, int value);

    boolean sendCommand(String command, String value, ParameterFlag flag);

    boolean sendCommand(String command);

    /**
     * @return whether the command succeeded, and the HTTP status code.
     */
    Pair<Boolean, Number> sendCommandHttpResponse(String command, int value);

    boolean setPreviewEnabled(boolean enabled);

    boolean setCameraPower(boolean powerOn);

    boolean setWifiConfig(String ssid, String password);

    boolean resetProtune(CameraModes mode);

    Pair<Boolean, Number> enterOtaMode();

    boolean cancelOta();

    boolean setMode(CameraModes mode);

    boolean setModeGroup(CameraModes.ModeGroup modeGroup);
}
