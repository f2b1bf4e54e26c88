/*
 * Queries and commands a camera over HTTP and decodes its binary replies. Each query builds a URL
 * from the camera's address and usually its token, fetches it through the camera object, and hands
 * the body to a sequential parser whose first field is a result code. Fields must be read in exact
 * wire order, because each extract call moves the parser forward. The extended settings query
 * reuses the basic settings reader and then keeps reading from the same parser. Commands share one
 * URL builder that adds "?t=token&p=value", and a reply passes only when its first byte is zero.
 */
package com.torterex.wsdk.domain.camera;

import android.util.Pair;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.response.StatusResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.EnumSet;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Most failures become null or false instead of exceptions; the exceptions are getBacpacStatus and
 * the package-level sendGETHttpResponse, which can throw anything, and getBackPackInfo, which
 * rethrows timeouts.
 */
class LegacyCameraCommandSender implements ICameraCommandSender {

    public static final String TAG = LegacyCameraCommandSender.class.getSimpleName();
    /**
     * Gates hexDump; while this is false, hexDump writes nothing.
     */
    public static final boolean LOGGING_ENABLED = false;

    private final GoProCamera mCamera;
    private String mCameraAddress = null;
    /**
     * Shared failure result for a null command or an exception; the status 0 means no HTTP status
     * was obtained.
     */
    private static final Pair<Boolean, Number> RESPONSE_FAILED = new Pair<>(false, 0);

    /**
     * Path sent through sendToBoss when preview is enabled on cameras that report live-preview
     * support.
     */
    private static final String INDO_LTP_START_URL =
            "/gp/gpExec?p1=gpTsFeeder&a1=%22%22&c1=restart&p2=gpStream&a2=%22%22&c2=restart";


    public LegacyCameraCommandSender(GoProCamera camera) {
        mCamera = camera;
        mCameraAddress = "http://" + mCamera.getIpAddress() + ":" + mCamera.getPort();
    }

    /**
     * Timeout exceptions are rethrown so callers can tell an unreachable camera apart from a bad
     * reply; any other error, or a non-OK result code, yields null.
     */
    public BackPack getBackPackInfo() throws SocketTimeoutException, ConnectTimeoutException {

        BackPack bp = new BackPack();

        byte[] response;
        try {
            // Uses the bare IP address without the port or token, unlike the other queries, which
            // go through mCameraAddress.
            response = sendGET("http://" + mCamera.getIpAddress() + "/bacpac/cv");
        } catch (Exception e) {
            Log.d(TAG, "bacpac cv error: " + e.toString());

            if (e instanceof SocketTimeoutException) {
                throw (SocketTimeoutException) e;
            } else if (e instanceof ConnectTimeoutException) {
                throw (ConnectTimeoutException) e;
            } else {
                return null;
            }
        }

        GoProProtocolParser parser = new GoProProtocolParser(response);

        // Parse
        byte resultCode = parser.extractResultCode();

        // A non-OK result code discards the new object, so callers get null and no partly filled
        // BackPack.
        if (resultCode != GoProProtocolParser.RESULT_IS_OK) {
            bp = null;
        } else {

            bp.setVersion(parser.extractUnsignedByte());
            bp.setModel(parser.extractUnsignedByte());
            // The id is a fixed two-byte string; the Wi-Fi MAC below is a fixed six-byte string,
            // and the SSID is a variable-length string read last.
            bp.setId(parser.extractFixedLengthString(2));
            bp.setBootLoaderMajor(parser.extractUnsignedByte());
            bp.setBootLoaderMinor(parser.extractUnsignedByte());
            bp.setBootLoaderBuild(parser.extractUnsignedByte());
            bp.setRevision(parser.extractUnsignedByte());
            bp.setMajorversion(parser.extractUnsignedByte());
            bp.setMinorversion(parser.extractUnsignedByte());
            bp.setBuildversion(parser.extractUnsignedByte());
            bp.setWifimac(parser.extractFixedLengthString(6));
            bp.setSSID(parser.extractString());
        }

        return bp;
    }

    /**
     * Sends a <b>GET</b> request for the <code>bacpac/se</code> function and returns the response if it is supported.
     *
     * @return the response if it is supported and available, else null.
     * @throws Exception
     */
    public BacPacStatus getBacpacStatus() throws Exception {
        // The bacpac/se reply holds fifteen single unsigned bytes after the result code; a non-OK
        // code returns null, and request errors propagate to the caller.
        BacPacStatus bp = new BacPacStatus();
        byte[] response;
        try {
            response = sendGET(mCameraAddress + "/bacpac/se?t=" + mCamera.getToken());
            // Only dumps the raw reply for logging; it does not touch the bytes the parser reads.
            hexDump(response, "BacPac SE");
        } catch (Exception e) {
            throw e;
        }
        GoProProtocolParser parser = new GoProProtocolParser(response);

        // Parse
        byte resultCode = parser.extractResultCode();

        if (resultCode != GoProProtocolParser.RESULT_IS_OK) {
            bp = null;
        } else {
            // if there is information on the Bac Pac then get it
            bp.setBacPacBattery(parser.extractUnsignedByte());
            bp.setWifiMode(parser.extractUnsignedByte());
            bp.setBlueToothMode(parser.extractUnsignedByte());
            bp.setRSSI(parser.extractUnsignedByte());
            bp.setShutterStatus(parser.extractUnsignedByte());
            bp.setAutoPowerOff(parser.extractUnsignedByte());
            bp.setBlueToothAudioChannel(parser.extractUnsignedByte());
            bp.setFileServer(parser.extractUnsignedByte());
            bp.setCameraPower(parser.extractUnsignedByte());
            bp.setCameraI2CError(parser.extractUnsignedByte());
            bp.setCameraReady(parser.extractUnsignedByte());
            bp.setCameraModel(parser.extractUnsignedByte());
            bp.setCameraProtocolVersion(parser.extractUnsignedByte());
            bp.setCameraAttached(parser.extractUnsignedByte());
            bp.setBOSSReady(parser.extractUnsignedByte());
        }

        return bp;
    }

    /**
     * Any request error, including a non-2xx status raised by sendGET, is logged and returns null
     * instead of propagating.
     */
    public CamFields getCameraInfo() {
        CamFields cf = new CamFields();

        byte[] response;
        try {
            response = sendGET(mCameraAddress + "/camera/cv?t=" + mCamera.getToken());
        } catch (Exception e) {
            Log.d(GoProCamera.TAG, "Legacy camera info fail: " + e.toString());
            return null;
        }

        GoProProtocolParser parser = new GoProProtocolParser(response);

        // Parse
        byte resultCode = parser.extractResultCode();

        if (resultCode != GoProProtocolParser.RESULT_IS_OK) {
            cf = null;
        } else {
            cf.setProtocol(parser.extractUnsignedByte());
            cf.setModel(parser.extractUnsignedByte());
            cf.setVersion(parser.extractString());
            cf.setCamname(parser.extractString());
        }

        return cf;
    }

    /**
     * The camera/sx reply starts with the same block as camera/se, so the private reader parses
     * that block and leaves the parser at its end, and the extra fields are read from there.
     */
    public CamFields getCameraSettingsExtended() {
        CamFields result = null;
        byte[] response;

        try {
            response = sendGET(mCameraAddress + "/camera/sx?t=" + mCamera.getToken());
        } catch (Exception e) {
            return result;
        }

        GoProProtocolParser parser = new GoProProtocolParser(response);
        result = getCameraSettings(parser);

        // A null result means the result code was not OK, so none of the extended fields are read.
        if (result != null) {
            // This is the map that the private reader created and attached, so the puts below add
            // to the same bag as the basic settings.
            HashMap<String, Number> settings = result.getSettingsBag();
            settings.put("camera/SS", parser.extractUnsignedByte());
            settings.put("camera/BU", parser.extractUnsignedByte());
            settings.put("camera/CS", parser.extractUnsignedByte());
            settings.put("camera/WB", parser.extractUnsignedByte());
            settings.put("camera/BR", parser.extractUnsignedByte());
            settings.put("camera/PN", parser.extractUnsignedByte());
            settings.put("camera/LO", parser.extractUnsignedByte());
            settings.put("camera/PS", parser.extractUnsignedByte());
            settings.put("camera/BX", parser.extractUnsignedByte());
            settings.put("camera/TS", parser.extractUnsignedByte());
            // The loop counter is read with extractInteger instead of as a single byte, which
            // moves the parser past a wider field.
            settings.put("video_loop_counter", parser.extractInteger());
            settings.put("external_battery", parser.extractUnsignedByte());

            byte threeDCamerasIncompatible = 0x20;
            byte threeDReady = 0x10;
            byte bombieAttached = 0x08;
            byte lcdAttached = 0x04;
            byte broadcasting = 0x02;
            byte uploading = 0x01;
            // Each flag is stored as its masked bit value, not as 0 or 1. For example, 3D-ready is
            // stored as 16 when its bit is set and 0 when clear, so readers must test for nonzero.
            byte bitField = parser.extractByte();
            settings.put("camera_3D_incompatible", (bitField & threeDCamerasIncompatible));
            settings.put("camera_3D_ready", (bitField & threeDReady));
            settings.put("bombie_attached", (bitField & bombieAttached));
            settings.put("lcd_attached", (bitField & lcdAttached));
            settings.put("is_boradcasting", (bitField & broadcasting));
            settings.put("is_uploading", (bitField & uploading));
            settings.put("camera/LV", parser.extractUnsignedByte());
            settings.put("camera/LN", parser.extractUnsignedByte());
            settings.put("camera/LS", parser.extractUnsignedByte());
            settings.put("camera/VV", parser.extractUnsignedByte());
            settings.put("camera/FS", parser.extractUnsignedByte());

            byte sharpnessShift = 2;
            byte sharpnessMask = 3;
            byte gainShift = 0;
            byte gainMask = 3;
            byte customProtuneShift = 4;
            byte customProtuneMask = 3;
            bitField = parser.extractByte();
            // Example: a byte of 0x19 (25) gives SP = (25>>2)&3 = 2, GA = 25&3 = 1, and protune
            // bits (25>>4)&3 = 1, so protune is not default. The shifts are at most 4 and the
            // masks 3, so sign extension of the signed byte never reaches the result.
            settings.put("camera/SP", (bitField >> sharpnessShift) & sharpnessMask);
            settings.put("camera/GA", (bitField >> gainShift) & gainMask);
            result.setProtuneDefault(((bitField >> customProtuneShift) & customProtuneMask) == 0);
            settings.put("camera/EV", parser.extractUnsignedByte());
        }

        return result;
    }

    /**
     * Any request error, including a non-2xx status, returns null.
     */
    public CamFields getCameraSettings() {
        CamFields fields = null;
        byte[] response;
        try {
            response = sendGET(mCameraAddress + "/camera/se?t=" + mCamera.getToken());
        } catch (Exception e) {
            return fields;
        }

        fields = getCameraSettings(new GoProProtocolParser(response));
        return fields;
    }

    /**
     * Reads the result code and then the fixed settings layout, leaving the parser just past the
     * camera flags so getCameraSettingsExtended can continue from there; a non-OK code returns
     * null.
     */
    private CamFields getCameraSettings(GoProProtocolParser parser) {
        CamFields cf = new CamFields();

        // Parse
        byte resultCode = parser.extractResultCode();

        if (resultCode != GoProProtocolParser.RESULT_IS_OK) {
            cf = null;
        } else {
            final HashMap<String, Number> settings = new HashMap<>();
            cf.setSettingsBag(settings);

            // The mode goes on the CamFields object instead of the bag.
            cf.setMode(parser.extractUnsignedByte());           // camera/CM
            settings.put("camera/MM", parser.extractUnsignedByte());
            settings.put("camera/DM", parser.extractUnsignedByte());
            settings.put("camera/EX", parser.extractUnsignedByte());
            settings.put("camera/TI", parser.extractUnsignedByte());
            settings.put("camera/AO", parser.extractUnsignedByte());
            settings.put("camera/FV", parser.extractUnsignedByte());
            settings.put("camera/PR", parser.extractUnsignedByte());
            settings.put("camera/VR", parser.extractUnsignedByte());
            settings.put("camera/AI", parser.extractUnsignedByte());
            settings.put("camera/PM", parser.extractUnsignedByte());
            // The playback position is read with extractInteger and is read back from the bag
            // below for setPlaybackPos.
            settings.put("camera/PB", parser.extractInteger());
            settings.put("camera/BS", parser.extractUnsignedByte());
            settings.put("camera/LB", parser.extractUnsignedByte());

            byte kLocateActive = 0x40,
                    kPALVideo = 0x20,
                    kOnScreenDisplay = 0x10,
                    kOneButtonMode = 0x08,
                    kUpsideDownOrientation = 0x04,
                    kLiveVideoFeed = 0x02,
                    kPreviewActive = 0x01;

            // The masked values keep their bit weight; for example, a PAL flag is stored as 32.
            // The locate mask is 0x40, so the masked result is 0 or 64, never negative, and the ">
            // 0" test works on the signed byte.
            final byte bitfield = parser.extractByte();
            settings.put("camera/DS", bitfield & kOnScreenDisplay);
            settings.put("camera/OB", bitfield & kOneButtonMode);
            settings.put("camera/UP", bitfield & kUpsideDownOrientation);
            settings.put("is_live_feed", bitfield & kLiveVideoFeed);
            cf.setLocateOn((bitfield & kLocateActive) > 0);
            settings.put("camera/VM", bitfield & kPALVideo);
            settings.put("is_preview_active", bitfield & kPreviewActive);

            settings.put("camera/blx", parser.extractUnsignedByte());
            settings.put("camera/UM", parser.extractUnsignedByte());
            // The four media counts are each read with extractShort, in the order photos
            // available, photos on card, video available, video on card.
            cf.setPhotosAvailable(parser.extractShort());

            cf.setPhotosOncard(parser.extractShort());
            cf.setVideoAvailable(parser.extractShort());
            cf.setVideoOncard(parser.extractShort());
            // Taken from the bag because the parser has already moved past that field.
            cf.setPlaybackPos((Long) settings.get("camera/PB"));
            cf.setShutterOn(parser.extractUnsignedByte() > 0);

            final short colorShift = 7;
            final short colorMask = 0x01;
            final short lowlightenabled = 0x40;
            final short otacancelled = 0x20;
            final short otastarted = 0x10;
            final short sdCardError = 0x08;
            // Read as an unsigned value in a short, so shifting bit 7 down gives 0 or 1. For
            // example, 0x85 gives busy = true, is_preview_available = 4, CO = 1, and SD error = 0.
            short camFlags = parser.extractUnsignedByte();   // cam flags
            cf.setCameraBusy((camFlags & 0x01) != 0);
            settings.put("camera/PT", camFlags & 0x02);
            settings.put("is_preview_available", camFlags & 0x04);
            settings.put("is_sderror", camFlags & sdCardError);
            settings.put("camera/CO", (camFlags >> colorShift) & colorMask);
            settings.put("camera/LW", camFlags & lowlightenabled);
            settings.put("ota_cancelled", camFlags & otacancelled);
            settings.put("camera/OM", camFlags & otastarted);
        }

        return cf;
    }

    /**
     * Returns null when the request fails or the result code is not OK; otherwise it returns a new
     * map of eight entries for the secondary camera.
     */
    public HashMap<String, Number> getSecondaryCameraSettings() {
        HashMap<String, Number> settings = null;

        byte[] response;
        try {
            response = sendGET(mCameraAddress + "/camera/xs?t=" + mCamera.getToken());
        } catch (Exception e) {
            return settings;
        }

        GoProProtocolParser parser = new GoProProtocolParser(response);

        // Parse
        byte resultCode = parser.extractResultCode();

        if (resultCode == GoProProtocolParser.RESULT_IS_OK) {
            settings = new HashMap<>();

            settings.put("secondary_camera_battery_level", parser.extractUnsignedByte());
            settings.put("secondary_camera_available_photo_count", parser.extractShort());
            settings.put("secondary_camera_stored_photo_count", parser.extractShort());
            settings.put("secondary_camera_available_video_minutes", parser.extractShort());
            settings.put("secondary_camera_stored_video_count", parser.extractShort());
            settings.put("dual_hero_bacpac_major_version", parser.extractUnsignedByte());
            settings.put("dual_hero_bacpac_minor_version", parser.extractUnsignedByte());

            // Only bit 0 of the flags byte is kept, stored as 0 or 1.
            short flags = parser.extractUnsignedByte();
            short sdError = 0x001;
            settings.put("secondary_camera_is_sderror", (flags & sdError));
        }

        return settings;

    }

    /**
     * The bacpac/sd URL carries no token. The first byte is wrapped in an array so passFail can
     * check it, and the password string follows only on a pass. Every exception is swallowed and
     * gives null.
     */
    public String getBacPacPassword() {
        String password = null;

        try {
            byte[] bt = sendGET(mCameraAddress + "/bacpac/sd");
            GoProProtocolParser parser = new GoProProtocolParser(bt);
            boolean pass = passFail(new byte[] {parser.extractByte()});
            if (pass) {
                password = parser.extractString();
            }
        } catch (Exception ignore) {

        }

        return password;
    }

    public EnumSet<CameraCapability> getCapabilities() {
        EnumSet<CameraCapability> capabilities = null;

        try {
            byte[] bt = sendGET(mCameraAddress + "/camera/cc?t=" + mCamera.getToken());
            // The whole body goes to passFail, so the capability bits are parsed from offset 1 to
            // skip the leading result byte.
            boolean pass = passFail(bt);
            if (pass) {
                capabilities = CameraCapability.parseCapabilities(bt, 1);
                // HAS_HLS is added to every successfully parsed set, whatever the reply bits say.
                capabilities.add(CameraCapability.HAS_HLS);
            }

        } catch (Exception e) {
            Log.w(TAG, "getCapabilities " + e.getMessage());
        }

        return capabilities;
    }

    /**
     * Delegates to the int overload below, which sends the value as a percent sign plus at least
     * two hex digits.
     */
    @Override
    public boolean sendCommand(final String command, final int value) {
        return sendCommandHttpResponse(command, value).first;
    }

    @Override
    public boolean sendCommand(final String command, final String value, ParameterFlag flag) {
        // With FLAG_TWO_DIGIT, the text is parsed as an int (0 is the fallback passed to
        // tryParseInt) and sent as "%" plus at least two hex digits; for example, "12" becomes
        // "%0c". The flag then passes on unchanged, so the builder appends the value as-is.
        return sendCommandHttpResponse(command, (flag == ParameterFlag.FLAG_TWO_DIGIT) ? "%" + String.format("%02x", GPNumberUtil.tryParseInt(value, 0)) : value, flag).first;
    }

    @Override
    public boolean sendCommand(String command) {
        // Adds a leading slash when missing, and sends no p parameter.
        if(!command.startsWith("/")) {
            command = "/" + command;
        }

        boolean ok = false;
        try {
            final String url = mCameraAddress + command + "?t=" + mCamera.getToken();
            Log.i(TAG, "Sending GET to: " + mCameraAddress + command);
            // This calls the camera directly instead of sendGET, so the HTTP status is not
            // checked; only the first body byte decides success.
            final Pair<byte[], Number> result = mCamera.sendGETHttpResponse(url);
            ok = passFail(result.first);
        } catch (Exception ignore) {

        }

        return ok;
    }

    @Override
    public Pair<Boolean, Number> sendCommandHttpResponse(String command, int value) {
        // For example, a value of 1 becomes "%01", which the URL carries as a percent-escaped
        // single byte.
        return sendCommandHttpResponse(command, "%" + String.format("%02x", value), ParameterFlag.FLAG_NONE);
    }

    @Override
    public boolean setPreviewEnabled(boolean enabled) {

        // Starts as true, so disabling, or a camera without live-preview support, returns true
        // without sending anything.
        boolean ok = true;

        final boolean supportsLiveTail = mCamera.isLtpSupported();
        if (supportsLiveTail) {
            if(enabled) {
                // Hero 3+ can restart the stream, use that
                try {
                    mCamera.sendToBoss(INDO_LTP_START_URL);
                    result("Preview", INDO_LTP_START_URL, true);
                } catch (IOException | StatusResponse e) {
                    result("Preview", INDO_LTP_START_URL, false);
                    ok = false;
                }
            }
        }

        return ok;
    }

    @Override
    public boolean setCameraPower(boolean powerOn) {
        // Sent through the int path, so on becomes "%01" and off becomes "%00".
        return sendCommand("bacpac/PW", powerOn ? 1 : 0);
    }

    @Override
    public boolean setWifiConfig(String ssid, String password) {
        final StringBuilder sb = new StringBuilder();
        // The password and SSID are length-encoded here, and FLAG_NONE stops the builder from
        // encoding them a second time.
        GPTextUtil.appendLengthEncodedString(sb, password, ssid);
        return sendCommand("bacpac/WP", sb.toString(), ParameterFlag.FLAG_NONE);
    }

    @Override
    public boolean resetProtune(CameraModes mode) {
        // The mode argument is not used; the same value 2 is sent for every mode.
        return sendCommand("camera/PT", 2);
    }

    @Override
    public Pair<Boolean, Number> enterOtaMode() {
        // Returns the pass flag together with the HTTP status so the caller can inspect both.
        return sendCommandHttpResponse("camera/OM", 1);
    }

    @Override
    public boolean cancelOta() {
        return sendCommand("camera/OM", 0);
    }

    @Override
    public boolean setMode(final CameraModes mode) {
        final int value = getModeValue(mode);
        // When getModeValue yields a negative value, the short-circuit skips the request and
        // returns false.
        return value >= 0 && sendCommand("camera/CM", value);
    }

    @Override
    public boolean setModeGroup(CameraModes.ModeGroup modeGroup) {
        // Mode groups are not supported on this path, so this always returns false.
        return false;
    }

    /**
     * ContinuousShot maps by recursion to the Photo value, and VideoPlusPhoto shares the Video
     * value; any mode not listed maps to CAM_MODE_UNKNOWN.
     */
    private int getModeValue(final CameraModes mode) {
        switch(mode) {
            case Burst:
                return LegacyCameraStateFetcher.CameraMode.CAM_MODE_BURST;
            case Photo:
                return LegacyCameraStateFetcher.CameraMode.CAM_MODE_PHOTO;
            case ContinuousShot:
                return getModeValue(CameraModes.Photo); // continuous shot uses photo mode
            case Video:
            case VideoPlusPhoto:  // intentional fall-through to Video
                return LegacyCameraStateFetcher.CameraMode.CAM_MODE_VIDEO;
            case TimeLapse:
                return LegacyCameraStateFetcher.CameraMode.CAM_MODE_TIMELAPSE;
            case Settings:
                return LegacyCameraStateFetcher.CameraMode.CAM_MODE_SETTINGS;
            case SelfTimer:
                return LegacyCameraStateFetcher.CameraMode.CAM_MODE_SELF_TIMER;
            case DualHero:
                return LegacyCameraStateFetcher.CameraMode.CAM_MODE_DUAL_MODE;
            case Playback:
                return LegacyCameraStateFetcher.CameraMode.CAM_MODE_PLAYBACK;
            default:
                return LegacyCameraStateFetcher.CameraMode.CAM_MODE_UNKNOWN;
        }
    }

    /*
     *  Internal member functions
     */

    /**
     * A convenience method for <code>GoProCamera.sendGETHttpResponse(String)</code>.
     *
     * @param link the URL for sending a <code>GET</code> request.
     * @return a pair that contains the bytes of http response and the http status code.
     * @throws Exception
     */
    Pair<byte[], Number> sendGETHttpResponse(String link) throws Exception{
        // Unlike sendGET, this returns the status alongside the body without rejecting non-2xx
        // responses.
        return mCamera.sendGETHttpResponse(link);
    }

    /**
     * A null command returns RESPONSE_FAILED without a request. FLAG_PREPEND_LENGTH length-encodes
     * the value, and any other flag appends it as-is. The boolean comes from the first body byte,
     * the Number is the HTTP status, and any exception falls through to RESPONSE_FAILED.
     */
    private Pair<Boolean, Number> sendCommandHttpResponse(final String command, final String value, ParameterFlag flag) {
        if (command == null) {
            return RESPONSE_FAILED;
        }

        String modifiedCommand = command;
        if (!modifiedCommand.startsWith("/")) {
            modifiedCommand = "/" + modifiedCommand;
        }

        try {
            StringBuilder sb = new StringBuilder();
            sb.append(mCameraAddress).append(modifiedCommand).append("?t=").append(mCamera.getToken()).append("&p=");

            if(flag == ParameterFlag.FLAG_PREPEND_LENGTH) {
                GPTextUtil.appendLengthEncodedString(sb, value);
            }
            else {
                sb.append(value);
            }

            final String url = sb.toString();
            // The log omits the token and the parameter, and shows only the address and path.
            Log.i(TAG, "Sending GET to: " + mCameraAddress + modifiedCommand);
            final Pair<byte[], Number> result = mCamera.sendGETHttpResponse(url);
            return new Pair<>(passFail(result.first), result.second);
        } catch (Exception e) {
            Log.w(TAG, "Failed: " + modifiedCommand + e.toString());
        }

        return RESPONSE_FAILED;
    }

    /**
     * The action string is used as the log tag.
     */
    private void result(final String action, final String param, final boolean result) {
        Log.d(action, "Hero3+ send " + param + ", result: " + result);
    }

    private boolean passFail(byte[] response) {
        // A reply passes only when its first byte is zero; a null or empty body fails.
        return (response != null && response.length > 0 && response[0] == 0);
    }

    /**
     * Integer division keeps the first digit of the status, so 204 passes (2) while 404 (4) or 301
     * (3) throws an IOException naming the link and status.
     */
    private byte [] sendGET(final String link) throws Exception {
        final Pair<byte[], Number> result = mCamera.sendGETHttpResponse(link);
        final int statusCode = result.second.intValue();
        if(statusCode / 100 != 2){
            throw new IOException("sendGET " + link + " HTTP error " + statusCode);
        }

        return result.first;
    }

    /**
     * Prints 16 bytes per line in hex, each line prefixed by its decimal offset padded to four
     * digits; the second line starts "0016:". The shared _sb buffer is cleared at the start of
     * each line.
     */
    private void hexDump(byte[] buffer, String legend) {
        if(LOGGING_ENABLED) {
            int l = buffer.length;
            if(legend != null) Log.d("GoProCamera", "Legend: " + legend);
            for(int i = 0; i < l; i++) {
                int idx = i & 0x0f;
                if(idx == 0) {
                    if(i > 0) Log.d("Line:", _sb.toString());
                    _sb.delete(0, _sb.length());
                    _sb.append(String.format("%1$04d:", i));
                }
                _sb.append(String.format(" %1$02X", buffer[i]));
            }
            if(_sb.length() > 0) Log.d("Line:", _sb.toString());
        }
    }

    /**
     * Reusable line buffer for hexDump, held across calls instead of being rebuilt for each line.
     */
    private StringBuilder _sb = new StringBuilder();
}
