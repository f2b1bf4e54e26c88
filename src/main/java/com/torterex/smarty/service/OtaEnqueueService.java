/*
 * Runs as a wakeful intent service that fetches the OTA firmware catalog, records each entry, and
 * marks firmware for watched camera models as downloading before handing off to
 * OtaDownloadService. doWakefulWork first turns on the FirmwareCatalogMonitor receiver and sets
 * the app's fetch-pending flag, then goes on only when NetworkMonitorReceiver allows downloads.
 * fetchCatalog makes the request with its own HTTP client and falls back to getRedirectedResponse
 * for a 302 with a Location header or for a 401. Whichever request succeeds calls onSuccess, which
 * turns the monitor off again. Both the response body and the fallback stream are parsed by the
 * OtaFirmwareParser created in onCreate.
 */
package com.torterex.smarty.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.torterex.common.GPHttpUtil;
import com.torterex.common.Log;
import com.torterex.internal.domain.applogic.ota.OtaFirmwareParser;
import com.torterex.internal.domain.model.ota.OtaFirmware;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.contrib.cwac.WakefulIntentService;
import com.torterex.smarty.domain.analytics.GATracker;
import com.torterex.smarty.domain.applogic.CameraGateway;
import com.torterex.smarty.domain.applogic.SmartyPreferenceGateway;
import com.torterex.smarty.domain.applogic.ota.OtaGateway;
import com.torterex.smarty.domain.applogic.ota.OtaPreferenceUtil;
import com.torterex.smarty.domain.applogic.ota.OtaProgressLogger;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.receiver.FirmwareCatalogMonitor;
import com.torterex.smarty.receiver.NetworkMonitorReceiver;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.RequestHandler;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class OtaEnqueueService extends WakefulIntentService {

	public final static String TAG = OtaEnqueueService.class.getSimpleName();
	/**
	 * Resolved once, when the class loads, from the application instance as the "fw" directory
	 * under the app's external files directory.
	 */
	public final static File FIRMWARE_FILES_ROOT = SmartyApp.getInstance().getExternalFilesDir("fw");
	/**
	 * Applied as both the connection timeout and the read timeout of the client request in
	 * fetchCatalog.
	 */
	private static final int CATALOG_TIMEOUT = 10000;

    private final String mCatalogUrl;
    private CameraGateway mCameraGateway = new CameraGateway();
	private GATracker mTracker;
	private CameraWifiManager mWifiManager;
	private OtaFirmwareParser mParser;
	
	public OtaEnqueueService() {
		super(OtaEnqueueService.class.getSimpleName());
        // The catalog URL is read from preferences once per service instance, so a later
        // preference change applies only to a newly created instance.
        mCatalogUrl = SmartyPreferenceGateway.getOtaCatalogUrl(SmartyApp.getInstance());
	}
	
	@Override
	public void onCreate() {
		// The tracker, Wi-Fi manager and parser are set up here because doWakefulWork, the
		// hostname verifier and both parse paths depend on them.
		super.onCreate();
		mTracker = SmartyApp.getTracker();		
		mWifiManager = new CameraWifiManager(this);
        mParser = new OtaFirmwareParser(this);
	}
	
	/**
	 * The monitor is turned on and the fetch is marked pending before the network check, so when
	 * downloads are not allowed the method returns with both still set and nothing fetched.
	 */
	@Override
	protected void doWakefulWork(Intent intent) {
		OtaProgressLogger.printUpdate(TAG, "enqueue service started: " + OtaProgressLogger.getTime());
		setNetworkMonitorEnabled(true);
		SmartyApp.getInstance().setFwFetchPending(true);

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (NetworkMonitorReceiver.downloadEnabled(mWifiManager, cm.getActiveNetworkInfo())) {
			// Any failed fetch yields an empty list, so the loop does nothing, but the
			// notifications, the cleared pending flag and the download service start below still
			// happen.
			List<OtaFirmware> fwCatalog = fetchCatalog();
			Log.d(TAG, "fetched catalog, found: " + fwCatalog.size());
			boolean result;
			for (OtaFirmware currentFw : fwCatalog) {
				OtaFirmware fw = OtaGateway.insertOrUpdateFirmware(this, currentFw);
				
				// A null result from insertOrUpdateFirmware is treated as an entry already stored,
				// and that firmware is skipped without touching the camera table.
				if (fw == null) {
					OtaProgressLogger.printUpdate("already have fw entry for: " + currentFw.getModelString() + ", major: " + currentFw.getMajorVersion() + ", minor: " + currentFw.getMinorVersion());
					continue;
				}			
	
				//add to camera table if it doesn't exist
				mCameraGateway.insertOrUpdate(this, fw.getModelString(), fw.getName());			
				
				OtaProgressLogger.printUpdate("enqueue found fw model: "+fw.getModelString()+", download status: "+fw.getDownloadFlag());
				Log.d(TAG, "found fw model: "+fw.getModelString()+", vers: "+fw.getMajorVersion()+", download status: "+fw.getDownloadFlag());
	
				// Firmware is marked only when its model is in the camera table and on the watch
				// list, and its download flag is neither DO_NOT_DOWNLOAD nor DONE; the log line
				// below is written for every one of these skip cases.
				boolean watched = mCameraGateway.hasModel(this, fw.getModelString()) && OtaPreferenceUtil.isModelWatched(fw.getModelString());
				if (!watched || fw.getDownloadFlag() == GoProColumns.Flags.Download.DO_NOT_DOWNLOAD || fw.getDownloadFlag() == GoProColumns.Flags.Download.DONE) {
					OtaProgressLogger.printUpdate("no entry in watch list for model: "+fw.getModelString());
					continue;
				}
							
				//mark as "downloading"
				result = OtaGateway.updateDownloadFlag(this, GoProColumns.Firmware.getSingleItemUri(fw.getId()), GoProColumns.Flags.Download.DOWNLOADING);
				// A failed flag update is only logged, and the loop goes on with the next
				// firmware.
				if (result) {
					OtaProgressLogger.printUpdate("setting firmware to 'downloading' for model:"+fw.getModelString());
					Log.d(TAG, "setting fw to 'downloading' for model:"+fw.getModelString());
				} else {
					OtaProgressLogger.printUpdate("failed to update 'downloading' for model:"+fw.getModelString());
				}
			}
	
			// Observers of the model-name and firmware URIs are notified once, after every row has
			// been written, not once per row.
			getContentResolver().notifyChange(GoProColumns.ModelName.URI_MODEL_NAMES, null);
			getContentResolver().notifyChange(GoProColumns.Firmware.URI_FIRMWARE, null);
	
			// The pending flag is cleared only on this path, after the catalog has been processed.
			SmartyApp.getInstance().setFwFetchPending(false);
	
			OtaProgressLogger.printUpdate("starting downloader");
			// The download service is started whether or not any firmware was marked as
			// downloading in this run.
			sendWakefulWork(this, OtaDownloadService.class);
		}
	}
	
	private void setNetworkMonitorEnabled(boolean isEnabled) {
		SmartyApp.getInstance().setReceiverEnabled(FirmwareCatalogMonitor.class, isEnabled);
	}
	
	private List<OtaFirmware> fetchCatalog() {
		OtaProgressLogger.printUpdate("start catalog fetch from: " + mCatalogUrl);

		HostnameVerifier hostnameVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				// The platform's default hostname check runs first, and a failed check is reported
				// to the tracker before the result is decided.
				HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
				boolean ok = hv.verify(hostname, session);
				if (!ok) {
					mTracker.trackEvent("OTA", "Catalog SSL FAIL", mCatalogUrl, 0L);
				}
				Log.d(TAG, "ssl hostname: "+hostname);
				// the staging host is accepted even if default verification fails
				return ok || TextUtils.equals(hostname, "staging-software.firmware-host.example");
			}
		};
		
        RequestHandler rh = new BasicRequestHandler() {
		    @Override
            public HttpURLConnection openConnection(String urlString) throws IOException {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Only HTTPS connections get the custom verifier; plain HTTP connections are
                // returned unchanged.
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
                }
                return conn;
            }
        };
		AndroidHttpClient httpClient = new AndroidHttpClient(mCatalogUrl, rh);
		// The client is given three retries and the CATALOG_TIMEOUT value for both connect and
		// read before its response is examined below.
		httpClient.setMaxRetries(3);
        httpClient.setConnectionTimeout(CATALOG_TIMEOUT);
		httpClient.setReadTimeout(CATALOG_TIMEOUT);

		String credentials = SmartyPreferenceGateway.getOtaCredentials(this);
		// The stored credentials go into a Basic Authorization header exactly as stored; a null or
		// empty value sends the request without that header.
		if (!TextUtils.isEmpty(credentials)) {
			httpClient.addHeader("Authorization", "Basic " + credentials);
		}
		HttpResponse response = httpClient.get(null, null);
		List<OtaFirmware> returnValue;
		// A null response is reported as a timeout; a non-success status is checked for the
		// redirect and 401 cases before the generic error path.
		if (response == null || !GPHttpUtil.isSuccess(response.getStatus())) {
			if (response == null) {
				OtaProgressLogger.printError("received null response");
				mTracker.trackEvent("OTA", "CatalogFetch - Fail", "Timeout, " + mCatalogUrl, 0L);
			} else {
				if (
					response.getStatus() == HttpURLConnection.HTTP_MOVED_TEMP 
					&& response.getHeaders().containsKey("Location")
				) {
					OtaProgressLogger.printUpdate("received redirect to http...");

					//fetch the catalog from the redirect location
					String s_location = response.getHeaders().get("Location").get(0);
					// Only the first Location value is followed, and returning here skips the
					// setNetworkMonitorEnabled(false) below, so the monitor is turned off only if
					// getRedirectedResponse succeeds.
					return getRedirectedResponse(s_location);
				} else if (response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// A 401 is tried once more against the same catalog URL through
					// getRedirectedResponse, which attaches any stored credentials because
					// protocol and host match.
					return getRedirectedResponse(mCatalogUrl);
				} else {
					OtaProgressLogger.printError("received error code: " + response.getStatus());
					mTracker.trackEvent("OTA", "CatalogFetch - Fail", response.getStatus() + ", " + mCatalogUrl, 0L);
				}
			}
			OtaProgressLogger.printUpdate("didn't retrive catalog, but should have already made 3 attempts, so turning off monitor and will retry tomorrow");

			//turn off so we don't keep retrying
			setNetworkMonitorEnabled(false);
			// Failure returns an empty list, not null, so the loop in doWakefulWork can iterate
			// without a check.
			returnValue = new ArrayList<OtaFirmware>();
		} else {
			// onSuccess runs before the body is read and parsed, so the monitor is already off
			// even if parsing yields no firmware.
			onSuccess();
			String jsonString = response.getBodyAsString();
			returnValue = mParser.parse(jsonString);
		}
		return returnValue;
	}

	/**
	 * Both fetch paths use this to turn the catalog monitor off and record a successful fetch.
	 */
	private void onSuccess() {
		OtaProgressLogger.printUpdate("retrieved firmware catalog, turning monitor off");
		setNetworkMonitorEnabled(false);
		mTracker.trackEvent("OTA", "CatalogFetch - OK", mCatalogUrl, 0L);
	}

	/**
	 * Fetches a catalog with a plain HttpURLConnection and returns the parsed list, or an empty
	 * list when the status is not 2xx or an IOException is thrown.
	 */
	private List<OtaFirmware> getRedirectedResponse(String s_location) {
		HttpURLConnection conn = null;
		List<OtaFirmware> returnValue = new ArrayList<OtaFirmware>();
		try {
			URL location = new URL(s_location);
			conn = (HttpURLConnection) location.openConnection();
			String credentials=  SmartyPreferenceGateway.getOtaCredentials(this);
			URL catalog = new URL(mCatalogUrl);
			// Credentials are attached only when the target matches the catalog URL's protocol and
			// host, compared without regard to case; a redirect from https to http on the same
			// host is sent without them.
			if (!TextUtils.isEmpty(credentials)
					&& location.getProtocol().equalsIgnoreCase(catalog.getProtocol())
					&& location.getHost().equalsIgnoreCase(catalog.getHost())) {
				conn.addRequestProperty("Authorization", "Basic " + credentials);
			}
			int responseCode = conn.getResponseCode();
			Log.d(TAG, String.format("Response Code: %d", responseCode));
			// Integer division groups statuses by class: 204 / 100 is 2 and counts as success,
			// while 304 / 100 is 3 and counts as failure.
			if (responseCode / 100 != 2) {
				//failure
				OtaProgressLogger.printUpdate("failed http catalog fetch");
				Log.d(TAG, "failed for url: "+s_location);
			} else {
				onSuccess();
				InputStream fis = conn.getInputStream();
				returnValue = mParser.parse(fis);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The connection is closed on every path, including after an IOException.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return returnValue;
	}

}
