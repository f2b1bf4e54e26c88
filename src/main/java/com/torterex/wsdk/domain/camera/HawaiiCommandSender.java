/*
 * Sends camera commands as HTTP GET requests to a fixed base URL built from the camera's IP
 * address and judges each by its HTTP status code. Most public methods look up a command path with
 * mCamera.getCommandUrl and pass it through sendCameraCommand, which builds the URL, performs the
 * request through mCamera and returns a pair of pass flag and status code. Powering on uses a
 * wake-on-LAN magic packet instead of HTTP, and preview toggling goes through mCamera.sendToBoss.
 * Static helpers map mode groups and modes to the numeric mode and sub_mode values and back.
 */
package com.torterex.wsdk.domain.camera;

import android.util.Pair;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.connection.WolMagicPacket;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.response.StatusResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.EnumSet;

/**
 * "Hawaii" implementation of an ICameraCommandSender
 */
public class HawaiiCommandSender implements ICameraCommandSender {
    public static final String TAG = HawaiiCommandSender.class.getSimpleName();
    private static final int PORT_WOL = 9;
    private static final String ENC = "UTF-8";

    /**
     * Camera that performs the HTTP requests and resolves command names to paths.
     */
    private final GoProCamera mCamera;
    private final String mAddressBase;
    private WolMagicPacket mMagicPacket;

    public HawaiiCommandSender(GoProCamera camera, String deviceMacAddress) {
        mCamera = camera;

        // Hawaii boss is on port 80
        final String ip = camera.getIpAddress();
        // Computed once, so every command path is resolved against the IP address the camera had
        // at construction time.
        mAddressBase = "http://" + ip + "/gp/gpControl/";
        // Wake-on-LAN packet aimed at the device MAC address, the camera IP and port 9; it is used
        // only when powering on.
        mMagicPacket = new WolMagicPacket(deviceMacAddress, camera.getIpAddress(), PORT_WOL);
    }

    @Override
    public boolean sendCommand(String path, int value) {
        // Keeps only the pass flag. For example, path "a" with value 5 requests base + "a/5".
        return sendCommandHttpResponse(path, value).first;
    }

    @Override
    public boolean sendCommand(String path, String value, ParameterFlag flag) {
        // the parameter flag is not used
        return sendCameraCommand(path + "?p=" + value).first;
    }

    @Override
    public boolean sendCommand(String path) {
        return sendCameraCommand(path).first;
    }

    @Override
    public Pair<Boolean, Number> sendCommandHttpResponse(String path, int value) {
        // The second element is the HTTP status code, or 0 when the path is null or the request
        // throws.
        return sendCameraCommand(path + "/" + value);
    }

    @Override
    public boolean setPreviewEnabled(boolean enabled) {
        final String url;
        if (enabled) {
            url = mCamera.getCameraServiceUrl("live_stream_start");
        } else {
            url = mCamera.getCameraServiceUrl("live_stream_stop");
        }
        boolean result;
        try {
            // Any IOException or StatusResponse thrown here yields false; no status code is
            // examined.
            mCamera.sendToBoss(url);
            result = true;
        } catch (IOException | StatusResponse ex) {
            result = false;
        }
        Log.d("Preview", "set preview hawaii: "+url+", result: "+result);
        return result;
    }

    @Override
    public boolean setCameraPower(boolean powerOn) {
        boolean result = true;
        if (!powerOn) {
            // Power-off is an ordinary HTTP command; if the command name has no URL,
            // sendCameraCommand gets null and returns false without a request.
            final String cmd = mCamera.getCommandUrl("GPCAMERA_POWER_ID");

            result = sendCommand(cmd);

        } else {
            try {
                // Any exception while sending yields false; once send returns normally the result
                // is true.
                final String response = mMagicPacket.send();
                Log.d(TAG, "WOL packet sent to: " + response);
                result = true;
            } catch (Exception e) {
                result = false;
                Log.d(TAG, "exception sending WOL packet", e);
            }
        }
        return result;
    }

    @Override
    public boolean setWifiConfig(String ssid, String pw) {
        final String getCommand = mCamera.getCommandUrl("GPCAMERA_NETWORK_NAME_ID");
        // Both values are URL-encoded because they may contain reserved characters; the command's
        // own result is ignored and true is returned regardless.
        sendCommand(getCommand + "?ssid=" + urlEncode(ssid) + "&pw=" + urlEncode(pw));
        return true;
    }

    @Override
    public boolean resetProtune(CameraModes mode) {
        String cmd = null;
        // Groups other than Photo, Video and Multishot leave cmd null, which makes sendCommand
        // return false without sending anything.
        switch (mode.getGroup()) {
            case Photo:
                cmd = mCamera.getCommandUrl("GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT");
                break;
            case Video:
                cmd = mCamera.getCommandUrl("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT");
                break;
            case Multishot:
                cmd = mCamera.getCommandUrl("GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT");
                break;
        }
        return sendCommand(cmd);
    }

    @Override
    public Pair<Boolean, Number> enterOtaMode() {
        final String cmd = mCamera.getCommandUrl("GPCAMERA_FWUPDATE_DOWNLOAD_START");
        // The second element is the constant 200, not the status the camera actually returned.
        return new Pair<Boolean, Number>(sendCommand(cmd), HttpURLConnection.HTTP_OK);
    }

    @Override
    public boolean cancelOta() {
        final String cmd = mCamera.getCommandUrl("GPCAMERA_FWUPDATE_DOWNLOAD_CANCEL");
        return sendCommand(cmd);
    }

    @Override
    public boolean setMode(CameraModes cameraMode) {
        // Hawaii mode change
        final String cmd = mCamera.getCommandUrl("GPCAMERA_SUBMODE");
        boolean result = false;
        if (cmd != null) {
            final int groupProp = getGroupValue(cameraMode.getGroup());
            final int subProp = getModeValue(cameraMode);

            // Either lookup returns -1 for unmapped values, and then no request is sent. A mode
            // with group value 1 and sub value 2 gives "?mode=1&sub_mode=2".
            if (groupProp >= 0 && subProp >= 0) {
                final String modePath = cmd + "?mode=" + groupProp + "&sub_mode=" + subProp;
                result = sendCommand(modePath);
            }
        }
        return result;
    }

    @Override
    public boolean setModeGroup(CameraModes.ModeGroup group) {
        // Hawaii mode change
        final String cmd = mCamera.getCommandUrl("GPCAMERA_MODE");
        boolean result = false;
        if (cmd != null) {
            final int groupProp = getGroupValue(group);
            if (groupProp >= 0) {
                // Sends cmd + "?p=" + groupProp, for example "?p=2" for Multishot.
                result = sendCommand(cmd, String.valueOf(groupProp), ParameterFlag.FLAG_NONE);
            }
        }
        return result;
    }

    /**
     * Returns -1 for any group not listed, including None.
     */
    static int getGroupValue(CameraModes.ModeGroup group) {
        int groupProp = -1;
        switch (group) {
            case Video:
                groupProp = 0;
                break;
            case Photo:
                groupProp = 1;
                break;
            case Multishot:
                groupProp = 2;
                break;
            case Broadcast:
                groupProp = 3;
                break;
            case Playback:
                groupProp = 4;
                break;
            case Setup:
                groupProp = 5;
                break;
        }
        return groupProp;
    }

    /**
     * Sub values repeat across groups, so a sub value only identifies a mode together with its
     * group. Modes not listed give -1.
     */
    static int getModeValue(CameraModes mode) {
        int subProp = -1;
        switch (mode) {
            case Video:
            case Photo:
            case Burst:
            case Settings:
            case Playback:
                subProp = 0;
                break;
            case TimeLapse:
            case ContinuousShot:
            case VideoTimeLapse:
                subProp = 1;
                break;
            case NightLapse:
            case Night:
            case VideoPlusPhoto:
                subProp = 2;
                break;
            case Looping:
                subProp = 3;
                break;
        }
        return subProp;
    }

    private static EnumSet<CameraModes> getModesInGroup(CameraModes.ModeGroup group) {
        EnumSet<CameraModes> set = EnumSet.noneOf(CameraModes.class);
        final CameraModes[] modes = CameraModes.values();
        for (CameraModes mode : modes) {
            if (mode.getGroup() == group) {
                set.add(mode);
            }
        }
        return set;
    }

    static CameraModes getMode(int groupProp, int subProp) {
        // unknown to start
        CameraModes.ModeGroup modeGroup = CameraModes.ModeGroup.None;

        // determine the group
        final CameraModes.ModeGroup[] groups = CameraModes.ModeGroup.values();
        // Takes the first group whose value matches. If none matches, modeGroup stays None and the
        // search below runs over the modes whose group is None.
        for (CameraModes.ModeGroup group : groups) {
            if (getGroupValue(group) == groupProp) {
                modeGroup = group;
                break;
            }
        }

        // determine mode within group
        CameraModes mode = CameraModes.Unknown;

        EnumSet<CameraModes> groupModes = getModesInGroup(modeGroup);
        // EnumSet iterates in declaration order, so the first declared mode in the group with a
        // matching sub value wins; if none matches, Unknown is returned.
        for (CameraModes subMode : groupModes) {
            if (getModeValue(subMode) == subProp) {
                mode = subMode;
                break;
            }
        }

        return mode;
    }

    // --------------------------------------------------------------------
    // Private
    // --------------------------------------------------------------------

    private Pair<Boolean, Number> sendCameraCommand(String commandPath) {
        if (commandPath == null) {
            return new Pair<Boolean, Number>(false, 0);
        }

        // The base already ends with "/", so stripping a leading slash avoids "//" in the URL.
        if (commandPath.startsWith("/")) {
            commandPath = commandPath.substring(1);
        }

        final String getUrl = mAddressBase + commandPath;
        // The query is dropped from logs so values such as the Wi-Fi password sent by
        // setWifiConfig are not written out.
        final String logUrl = withoutQuery(getUrl);
        Log.i(TAG, "Sending GET to: " + logUrl);

        Pair<byte[], Number> response = null;
        try {
            response = mCamera.sendGETHttpResponse(getUrl);
        } catch (Exception e) {
            // Any exception from the request is reported as (false, 0), the same shape as a null
            // path.
            Log.i(TAG, "Failed: " + logUrl, e);
            return new Pair<Boolean, Number>(false, 0);
        }

        final boolean passFail = passFail(response.second);
        Log.i(TAG, passFail ? "Success" : "Fail");
        return new Pair<Boolean, Number>(passFail, response.second);
    }

    private static String withoutQuery(String url) {
        final int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    private boolean passFail(Number i) {
        // returns true if the code is in the 200 block
        return (i.intValue() / 100 == 2);
    }

    private String urlEncode(String s) {
        String result = s;
        try {
            // If the encoding is unsupported, the raw input string is returned unchanged.
            result = URLEncoder.encode(s, ENC);
        } catch (UnsupportedEncodingException e) {
            // keep the unencoded value
        }
        return result;
    }
}
