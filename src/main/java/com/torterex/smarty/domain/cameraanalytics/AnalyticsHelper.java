package com.torterex.smarty.domain.cameraanalytics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Static helpers that send commands to AnalyticsService through startService. The number in
 * "AnalyticsService.EXTRA_COMMAND" picks the command, so each method's number must stay distinct.
 * All extra key strings must match what the service reads.
 */
public class AnalyticsHelper {

    /**
     * Uses AnalyticsService's name, so log lines from here share the service's tag.
     */
    private final static String TAG = AnalyticsService.class.getSimpleName();

    /**
     * Endpoints to which analytics downloaded from a camera are uploaded
     * <p/>
     * To change endpoint, setAnalyticsEndpoint should be used
     */
    public static final String DSE_SERVER_ENDPOINT_PRODUCTION = "https://dse-collector.prod.platform" +
            ".example/dse-ep/MessageProxy";
    public static final String DSE_SERVER_ENDPOINT_STAGING = "https://dse-collector.staging.platform" +
            ".example/dse-ep/MessageProxy";

    /**
     * Environment names, passed with an endpoint URL to setAnalyticsEndpoint.
     */
    public static final String DSE_ENVIRONMENT_UNIT_TEST = "unit_test";
    public static final String DSE_ENVIRONMENT_INTEGRATION_TEST = "integration_test";
    public static final String DSE_ENVIRONMENT_STAGING = "staging";
    public static final String DSE_ENVIRONMENT_PRODUCTION = "production";

    /**
     * downloadAnalyticsFromCamera
     * Ask the analytics service to download the analytics data from the camera and clear it there
     */
    public static void downloadAnalyticsFromCamera(Context ctx, int storeFreeSpacePercent, String cameraSerialNumber, String cameraAddress, String cameraAnalyticsGetURI, String cameraAnalyticsClearURI) {
        // All four strings must be non-empty. Otherwise nothing is sent and no error is raised.
        // storeFreeSpacePercent is not checked.
        if (!TextUtils.isEmpty(cameraSerialNumber)
                && !TextUtils.isEmpty(cameraAddress)
                && !TextUtils.isEmpty(cameraAnalyticsGetURI)
                && !TextUtils.isEmpty(cameraAnalyticsClearURI)) {

            Intent intent = new Intent(ctx, AnalyticsService.class);
            intent.putExtra(AnalyticsService.EXTRA_COMMAND, AnalyticsService.COMMAND_DOWNLOAD);
            // The free-space percentage travels under the ..._ANALYTICS_STATUS key, not a key
            // named after it.
            intent.putExtra(AnalyticsService.EXTRA_CAMERA_ANALYTICS_STATUS, storeFreeSpacePercent);
            intent.putExtra(AnalyticsService.EXTRA_CAMERA_SERIAL_NUMBER, cameraSerialNumber);
            intent.putExtra(AnalyticsService.EXTRA_CAMERA_ADDRESS, cameraAddress);
            intent.putExtra(AnalyticsService.EXTRA_CAMERA_ANALYTICS_GET, cameraAnalyticsGetURI);
            intent.putExtra(AnalyticsService.EXTRA_CAMERA_ANALYTICS_CLEAR, cameraAnalyticsClearURI);
            ctx.startService(intent);
        }
    }


    /**
     * uploadAnalytics
     * Upload any stored analytics data to the configured endpoint
     */
    public static void uploadAnalytics(Context ctx) {
        Intent intent = new Intent(ctx, AnalyticsService.class);
        // Carries no endpoint. The upload goes to whatever endpoint the service currently holds.
        intent.putExtra(AnalyticsService.EXTRA_COMMAND, AnalyticsService.COMMAND_UPLOAD);
        ctx.startService(intent);
    }


    /**
     * setDebugBuildMode
     * Pass the debug build flag to the analytics service
     */
    public static void setDebugBuildMode(Context ctx, boolean debugBuild) {
        Intent intent = new Intent(ctx, AnalyticsService.class);
        intent.putExtra(AnalyticsService.EXTRA_COMMAND, AnalyticsService.COMMAND_SET_DEBUG_BUILD_MODE);
        intent.putExtra(AnalyticsService.EXTRA_DEBUG_BUILD_MODE, debugBuild);
        ctx.startService(intent);
    }


    /**
     * setAnalyticsEndpoint
     * Overriding any default values for the endpoints, set them to those specified as parameters
     */
    public static void setAnalyticsEndpoint(Context ctx, String endpointUrl, String environment) {
        Intent intent = new Intent(ctx, AnalyticsService.class);
        // Neither value is checked, so null or empty values are passed on as they are.
        intent.putExtra(AnalyticsService.EXTRA_COMMAND, AnalyticsService.COMMAND_SET_ENDPOINT_URL);
        intent.putExtra(AnalyticsService.EXTRA_ENDPOINT_URL, endpointUrl);
        intent.putExtra(AnalyticsService.EXTRA_ENDPOINT_ENVIRONMENT, environment);
        ctx.startService(intent);
    }


    /**
     * setTesterName
     * Pass a tester name to the analytics service
     */
    public static void setTesterName(Context ctx, String testerName) {
        Intent intent = new Intent(ctx, AnalyticsService.class);
        intent.putExtra(AnalyticsService.EXTRA_COMMAND, AnalyticsService.COMMAND_SET_TESTER_NAME);
        intent.putExtra(AnalyticsService.EXTRA_TESTER_NAME, testerName);
        ctx.startService(intent);
    }

}
