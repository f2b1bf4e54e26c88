/*
 * Runs camera authorization requests on the IntentService worker thread, one intent at a time.
 * Each intent names a camera by GUID and an operation code. The camera is looked up in the shared
 * CameraCollection, the operation becomes one HTTP GET to the camera's IP address, and a local
 * ACTION_OP_RESULT broadcast reports the GUID, op code and a pass or fail result. The four public
 * request methods each build a query string and share sendAuthRequest. sendAuthRequest wraps every
 * failure in a RuntimeException, so the catch blocks in onHandleIntent can set RESULT_FAIL.
 */
package com.torterex.internal.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CameraAuthService extends IntentService {

    public static final String TAG = CameraAuthService.class.getSimpleName();

    public static final String ACTION_OP_RESULT = "CameraAuthService.OP_RESULT";

    public static final String EXTRA_CAMERA_GUID_STRING = "extra_guid";
    public static final String EXTRA_OP_CODE = "extra_op_code";
    public static final int OP_GET_CLIENT_ID = 1;
    public static final int OP_SET_AUTH_CODE = 2;
    public static final int OP_REQUEST_ACCESS_TOKEN = 3;
    public static final int OP_REFRESH_ACCESS_TOKEN = 4;
    public static final int OP_REGISTER_DEVICE = 5;

    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";

    public static final int RESULT_UNKNOWN = 0;
    public static final int RESULT_PASS = 1;
    public static final int RESULT_FAIL = 2;

    public static final String EXTRA_AUTH_CODE = "auth_code";

    public static final String EXTRA_RESPONSE_CLIENT_ID = "client_id";
    public static final String EXTRA_RESPONSE_RESULT_CODE = "result_code";
    public static final String EXTRA_RESPONSE_JSON_RESPONSE = "json_response";

    private static final String KEY_CLIENT_ID = "client_id";
    private static final String GP_AUTH_PATH = "/gp/gpPlatformAuth";

    public CameraAuthService()
    {
        super("CameraAuthService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        int opCode = intent.getIntExtra(EXTRA_OP_CODE, -1);
        String cameraGuid = intent.getStringExtra(EXTRA_CAMERA_GUID_STRING);
        GoProCamera camera = CameraCollection.getInstance().get(cameraGuid);
        // The result intent carries the GUID and op code from the start, so even the early failure
        // broadcast tells receivers which camera and request it answers.
        Intent actionOpResultIntent = new Intent(ACTION_OP_RESULT);
        actionOpResultIntent.putExtra(EXTRA_CAMERA_GUID_STRING, cameraGuid);
        actionOpResultIntent.putExtra(EXTRA_OP_CODE, opCode);
        // When the collection has no camera for the GUID, the broadcast carries RESULT_FAIL and no
        // request is sent.
        if (camera == null) {
            actionOpResultIntent.putExtra(EXTRA_RESPONSE_RESULT_CODE, RESULT_FAIL);
            LocalBroadcastManager.getInstance(this).sendBroadcast(actionOpResultIntent);
            return;
        }

        // This stays RESULT_PASS unless a case below catches an exception. Each request failure
        // arrives as the RuntimeException thrown by sendAuthRequest.
        int resultCode = RESULT_PASS;

        switch (opCode) {
            case OP_GET_CLIENT_ID:
                // Stays empty when the request fails, because sendAuthRequest throws and the
                // result code is set to RESULT_FAIL below.
                String clientId = "";
                try {
                    clientId = getAuthClientId(camera.getIpAddress());
                }
                catch (final Exception e) {
                    Log.e(TAG, "OP_GET_CLIENT_ID", e);
                    resultCode = RESULT_FAIL;
                }
                actionOpResultIntent.putExtra(EXTRA_RESPONSE_CLIENT_ID, clientId);
                break;
            case OP_SET_AUTH_CODE:
                try {
                    // The code to send is read from EXTRA_AUTH_CODE in the incoming intent and
                    // placed after val= in the query.
                    setAuthCode(camera.getIpAddress(), intent.getStringExtra(EXTRA_AUTH_CODE));
                }
                catch (final Exception e) {
                    Log.e(TAG, "OP_SET_AUTH_CODE", e);
                    resultCode = RESULT_FAIL;
                }
                break;
            case OP_REQUEST_ACCESS_TOKEN:
                try {
                    requestGoProAccessToken(camera.getIpAddress());
                }
                catch (final Exception e) {
                    Log.e(TAG, "OP_REQUEST_ACCESS_TOKEN", e);
                    resultCode = RESULT_FAIL;
                }
                break;
            case OP_REGISTER_DEVICE:
                try {
                    JSONObject registerJson = registerDeviceToGoPro(camera.getIpAddress());
                    Log.i(TAG, "remoteRegisterDevice, " + registerJson.toString());
                }
                catch (final Exception e) {
                    Log.e(TAG, "OP_REGISTER_DEVICE", e);
                    resultCode = RESULT_FAIL;
                }
                break;
        }

        actionOpResultIntent.putExtra(EXTRA_RESPONSE_RESULT_CODE, resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(actionOpResultIntent);
    }

    public String getAuthClientId(String ipAddress) {
        JSONObject responseJson = sendAuthRequest(ipAddress, "get=client_id");
        // A response without a client_id key yields an empty string rather than null, the same
        // value the failure path in onHandleIntent broadcasts.
        return responseJson.optString(KEY_CLIENT_ID, "");
    }

    public void setAuthCode(String ipAddress, String authCode) {
        sendAuthRequest(ipAddress, "set=auth_code&val=" + authCode);
    }

    public JSONObject requestGoProAccessToken(String ipAddress) {
        return sendAuthRequest(ipAddress, "action=get_access_token");
    }

    public JSONObject registerDeviceToGoPro(String ipAddress) {
        return sendAuthRequest(ipAddress, "action=register_device");
    }

    private JSONObject sendAuthRequest(String ipAddress, String params) {
        HttpURLConnection conn = null;
        try {
            String baseUrlStr = "http://" + ipAddress + ":8080" + GP_AUTH_PATH;
            String urlStr = baseUrlStr + "?" +
                    params;
            // the query may carry an auth code, so only the endpoint is logged
            Log.i(TAG, GP_AUTH_PATH + "," + baseUrlStr);
            final URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("Cache-Control", "no-cache");
            // Connecting and reading each time out after five seconds, so an unreachable camera
            // fails the worker within about ten seconds instead of hanging it.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // getResponseCode performs the request. Any status of 400 or above becomes an
            // IOException before the body is read.
            final int responseCode = conn.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("sendGET HTTP error " + responseCode);
            }
            final String responseBody = GPStreamUtil.readString(conn.getInputStream());
            // A body that is not a JSON object makes JSONObject throw JSONException, which the
            // catch below wraps like any other failure.
            return new JSONObject(responseBody);
        }
        catch (Exception e) {
            // An unchecked exception keeps the public request methods free of throws clauses, but
            // callers must still catch it, as onHandleIntent does.
            throw new RuntimeException("sendAuthRequest failed", e);
        }
        finally {
            // Runs after success and failure alike, releasing the connection once the body has
            // been read or the error thrown.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
