/*
 * Pairs with a camera over WiFi using a PIN. pair sends a start request to the gpPair endpoint
 * over HTTPS and reads back a password. It checks that password with a plain HTTP status request,
 * stores it through the password provider, then sends a finish request. HTTPS uses a socket
 * factory built once from a bundled BKS keystore and cached on the helper. Every outcome is
 * reported in a WifiPairingResult rather than thrown, with a message, the last HTTP status seen
 * and, for secure-connection or timeout failures, a failure code.
 */
package com.torterex.wsdk.domain.camera.connection.wifipair;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.torterex.common.Log;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Helper class for all operations related to pairing to HERO4 cameras over WiFi
 */
public class WifiPairingHelper {

    /** Friendly string of the strategy type */
    public static final String NAME = "WiFi Pairing (SSL)";

    /** Constant # for when something is not set */
    public static final int NOT_SET = -1;

    /**
     * Step in milliseconds between keystore load attempts. The wait grows by one step per failure,
     * giving 100, 200, 300, 400 and 500 ms.
     */
    private static final int RETRY_DELAY = 100;
    private static final String KEYSTORE_PASSWORD = "S0P1tted";

    /**
     * Failure codes placed in WifiPairingResult.failureCode; it stays NOT_SET for every other kind
     * of failure.
     */
    public static final int COULD_NOT_ESTABLISH_SECURE_CONNECTION = 101;
    public static final int SOCKET_TIMEOUT = 102;

    private final Context mContext;

    private static final String MODE_WIFI_PAIR = "0";
    private static final String COMMAND_START = "start";
    private static final String COMMAND_FINISH = "finish";
    private static final String QUERY_C = "c=";
    private static final String QUERY_PIN = "pin=";
    private static final String QUERY_MODE = "mode=";

    private static final String CAMERA_STATUS_URL = "http://" + GoProCamera.CAMERA_ADDRESS + ":8080/gp/gpCamera?cmd=cv";
    private static final String GP_PAIR_URL = "https://%1$s/gpPair";

    /**
     * Built on the first pair call and reused by later ones. If building fails it stays null and
     * is tried again on the next call.
     */
    private SSLSocketFactory mSslSocketFactory = null;


    /**
     * Build a helper object for all things related to HERO4 WiFi pairing
     *
     * @param context Application context
     */
    public WifiPairingHelper(Context context) {
        mContext = context;
    }

    /**
     * Runs the whole exchange with blocking network calls, so it cannot run on the Android main
     * thread. success becomes true only after the start request, the password check and the finish
     * request all answer 2xx. pin goes into both the start and finish URLs, and digestStorageKey
     * is the key the verified password is saved under.
     */
    public WifiPairingResult pair(String pin, String digestStorageKey, String hostname) {
        WifiPairingResult pairingResult = new WifiPairingResult();

        if (mSslSocketFactory == null) {
            mSslSocketFactory = getSSLSocketFactory();
            if (mSslSocketFactory == null) {
                Log.d(NAME, "Could not create the SSL socket factory, fail gracefully.");

                pairingResult.success = false;
                pairingResult.message = "Could not initialize SSL Socket Factory.";
                pairingResult.failureCode = COULD_NOT_ESTABLISH_SECURE_CONNECTION;
                return pairingResult;
            }
        }

        // The connection is only configured here; the request goes out at getResponseCode.
        String urlStart = buildUrl(COMMAND_START, pin, hostname);
        HttpsURLConnection connection = getHttpsURLConnection(urlStart, mSslSocketFactory, hostname);
        HttpURLConnection passwordConnection = null;

        if (connection == null) {
            Log.d(NAME, "Connection was null.");
            pairingResult.success = false;
            pairingResult.message = "Could not establish connection to the camera.";
            pairingResult.failureCode = COULD_NOT_ESTABLISH_SECURE_CONNECTION;
        } else {
            try {
                Log.d(NAME, "Getting Response Code.");
                int status = connection.getResponseCode();
                Log.d(NAME, "Checking Response Code.");
                // Integer division keeps the status class: 200 and 204 give 2 and pass, while 302
                // gives 3 and 403 gives 4 and fail.
                if (status / 100 != 2) {
                    pairingResult.httpStatus = status;

                    InputStream is;
                    Log.d(NAME, "Getting ErrorStream.");
                    is = connection.getErrorStream();
                    // The error stream may be null when the server sent no error body, which is
                    // why the 500 case checks it before parsing.
                    switch (status) {
                        case HttpsURLConnection.HTTP_FORBIDDEN:
                            pairingResult.message = mContext.getString(R.string
                            .pairing_message_error_camera_not_in_pairing_mode);
                            break;
                        case HttpsURLConnection.HTTP_UNAUTHORIZED:
                            pairingResult.message = mContext.getString(R.string
                            .pairing_message_error_invalid_pin);
                            break;
                        case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                            if (is == null) break;
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            // A 500 answer carries a JSON body with a message field, which becomes
                            // the result message. A null parse leaves the message null.
                            GpPairError error = new Gson().fromJson(reader, GpPairError.class);
                            reader.close();
                            pairingResult.message = error != null ? error.message : null;
                            break;
                        default:
                            pairingResult.message = mContext.getString(R.string
                            .pairing_message_error_pairing_failed) + "\nURL: " + urlStart;
                            break;
                    }
                } else {
                    Log.d(NAME, "Getting InputStream.");
                    InputStream is = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    GpPairSslResponse response = new Gson().fromJson(reader, GpPairSslResponse.class);
                    reader.close();
                    // Gson returns null for an empty body, so this routes that case to the JSON
                    // error handler below.
                    if (response == null) throw new JsonSyntaxException("Empty response.");

                    //We got a successful response,
                    //  Now we're going to try to download something using digest.
                    Log.d(NAME, "Call to " + urlStart + " succeeded.\n\n");

                    String password = response.password;
                    // The password from the start answer goes in an Authorization header, after
                    // "Digest ", on a request to the status URL. A 2xx answer is taken to mean the
                    // password works.
                    passwordConnection = getHttpURLConnectionWithDigest(CAMERA_STATUS_URL, password);
                    status = passwordConnection.getResponseCode();

                    if (status / 100 != 2) {
                        pairingResult.httpStatus = status;
                        pairingResult.message = mContext.getString(R.string
                        .pairing_message_error_pairing_failed) + "\nURL: " + CAMERA_STATUS_URL;
                    } else {
                        is = passwordConnection.getInputStream();

                        Log.d(NAME, "Password verified. (" + CAMERA_STATUS_URL + ").\n\n");


                        // store the password away to be used by the sdk for digest calls.
                        Hero4PasswordProvider provider = new Hero4PasswordProvider(mContext);
                        // Saved before the finish request, so it stays stored even if finishing
                        // fails.
                        provider.putPassword(digestStorageKey, password);

                        String urlFinish = buildUrl(COMMAND_FINISH, pin, hostname);
                        // Closes the start connection before the variable is reused, so the
                        // finally block closes the finish connection instead.
                        connection.disconnect();
                        connection = getHttpsURLConnection(urlFinish, mSslSocketFactory, hostname);
                        status = connection.getResponseCode();

                        // Only this branch sets success, and it reports the finish request's
                        // status.
                        if (status / 100 == 2) {
                            is = connection.getInputStream();
                            pairingResult.success = true;
                            pairingResult.httpStatus = status;
                            pairingResult.message = mContext.getString(R.string
                            .pairing_message_success);
                        } else {
                            pairingResult.httpStatus = status;
                            Log.d(NAME, "Getting ErrorStream.");
                            is = connection.getErrorStream();
                            switch (status) {
                                case HttpsURLConnection.HTTP_FORBIDDEN:
                                    pairingResult.message = mContext.getString(R.string
                                    .pairing_message_error_camera_not_in_pairing_mode);
                                    break;
                                case HttpsURLConnection.HTTP_UNAUTHORIZED:
                                    pairingResult.message = mContext.getString(R.string
                                    .pairing_message_error_invalid_pin);
                                    break;
                                case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                                    if (is == null) break;
                                    BufferedReader errorReader = new BufferedReader(new InputStreamReader
                                    (is));
                                    GpPairError error = new Gson().fromJson(errorReader, GpPairError.class);
                                    errorReader.close();
                                    pairingResult.message = error != null ? error.message : null;
                                    break;
                                default:
                                    pairingResult.message = "Pairing failed. \nURL: " +
                                    urlFinish;
                                    break;
                            }
                        }
                    }
                }
            } catch (SocketTimeoutException ste) {
                // A timeout on any of the three requests lands here. Because
                // SocketTimeoutException is an IOException subtype, its handler must come before
                // the general one. The message stays unset.
                pairingResult.failureCode = SOCKET_TIMEOUT;
                ste.printStackTrace();
            } catch (IOException e) {
                // An IOException whose text says no authentication challenges were found is
                // reported as HTTP 401. The early return still runs the finally block, so both
                // connections are closed.
                if (e.getMessage() != null && e.getMessage().contains("No authentication " +
                        "challenges found")) {
                    pairingResult.httpStatus = HttpsURLConnection.HTTP_UNAUTHORIZED;
                    return pairingResult;
                }

                pairingResult.message = "IOException thrown.";
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                pairingResult.message = "JsonSyntaxException thrown.";
                e.printStackTrace();
            } finally {
                // Runs on every exit from the try, including that early return. It closes
                // whichever pairing connection is current and the password check connection.
                if (connection != null) {
                    connection.disconnect();
                }
                if (passwordConnection != null) {
                    passwordConnection.disconnect();
                }
            }
        }

        return pairingResult;
    }

    /**
     * Opens but does not connect an HTTPS connection with 5 second timeouts, a no-cache header and
     * the given socket factory. Any exception, such as a malformed URL or a non-HTTPS URL failing
     * the cast, gives null.
     */
    private HttpsURLConnection getHttpsURLConnection(String urlString, SSLSocketFactory sslSocketFactory, final String myHostName) {
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection)url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.setSSLSocketFactory(sslSocketFactory);

            urlConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (hostname.equals(myHostName)) {
                        return true;
                    } else {
                        HostnameVerifier hv =
                                HttpsURLConnection.getDefaultHostnameVerifier();
                        return hv.verify(hostname, session);
                    }
                }
            });
        } catch (Exception e) {
            urlConnection = null;
        }

        return urlConnection;
    }

    /**
     * Same setup as the HTTPS helper but over plain HTTP, with the Authorization value set to
     * "Digest " followed by the password. Returns null on any exception.
     */
    private HttpURLConnection getHttpURLConnectionWithDigest(String urlString, String password) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Authorization", "Digest " + password);
        } catch (Exception e) {
            urlConnection = null;
        }

        return urlConnection;
    }

    /**
     * Loads the bundled keystore, retrying on failure, and builds a TLS socket factory whose trust
     * managers trust the certificates in that keystore. Any failure, including a final failed
     * load, returns null.
     */
    private SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;

        try {

            KeyStore trusted = KeyStore.getInstance("BKS");
            boolean success = false;
            InputStream in = null;
            int retries = 0;
            int retryLimit = 5;

            while (!success) {
                try {
                    // Devices below API level 17 get a different keystore resource from newer
                    // ones.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        Log.d("KeystoreVersion", "Using version 146");
                        in = mContext.getResources().openRawResource(R.raw.hero4keystore_146);
                    } else {
                        Log.d("KeystoreVersion", "Using version 150");
                        in = mContext.getResources().openRawResource(R.raw.hero4keystore_150);
                    }

                    trusted.load(in, KEYSTORE_PASSWORD.toCharArray());
                    success = true;
                } catch (Exception e) {
                    // Up to six attempts in all: five failures sleep 100 to 500 ms, and the sixth
                    // rethrows to the outer catch.
                    if (retries >= retryLimit) {
                        throw e;
                    }

                    Thread.sleep(++retries * RETRY_DELAY);
                } finally {
                    // Closed after each attempt, whether it loaded or not.
                    if (in != null) in.close();
                }
            }

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null SecureRandom takes
            // the default source.
            context.init(null, tmf.getTrustManagers(), null);

            sslSocketFactory = context.getSocketFactory();
        } catch (Exception e) {
        }

        return sslSocketFactory;
    }

    /**
     * For start, PIN 1234 and a given hostname, this gives the gpPair URL on that host with query
     * c=start&pin=1234&mode=0. Values are inserted as given.
     */
    private String buildUrl(String command, String pin, String hostname) {
        return String.format(Locale.ENGLISH, GP_PAIR_URL, hostname) + "?"
                + QUERY_C + command
                + "&" + QUERY_PIN + pin
                + "&" + QUERY_MODE + MODE_WIFI_PAIR;
    }

    /**
     * JSON shape of a successful start answer; only password is read.
     */
    private static class GpPairSslResponse {
        @SerializedName("username")
        public String username;
        @SerializedName("realm")
        public String realm;
        @SerializedName("password")
        public String password;
    }

    /**
     * JSON shape of a 500 answer body.
     */
    private static class GpPairError {
        @SerializedName("message")
        public String message;

    }

    /**
     * Outcome of one pair call, made Parcelable so it can be written into a Parcel and rebuilt
     * through CREATOR.
     */
    public static class WifiPairingResult implements Parcelable {
        public boolean success;
        public int httpStatus;
        public int failureCode;
        public String message;

        public WifiPairingResult() {
            // NOT_SET (-1) until a secure-connection or timeout failure sets a code.
            failureCode = NOT_SET;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: success as a byte,
         * httpStatus, failureCode, then message. Changing one side requires changing the other.
         */
        private WifiPairingResult(Parcel in) {
            success = in.readByte() != 0;
            httpStatus = in.readInt();
            failureCode = in.readInt();
            message = in.readString();
        }

        public static final Parcelable.Creator<WifiPairingResult>
        CREATOR = new Parcelable.Creator<WifiPairingResult>() {
            @Override
            public
            WifiPairingResult createFromParcel(Parcel in) {
                return new WifiPairingResult(in);
            }

            @Override
            public WifiPairingResult[] newArray(int size) {
                return new WifiPairingResult[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The boolean is stored as byte 1 or 0, and any nonzero byte reads back as true.
            out.writeByte((byte)(success ? 1 : 0));
            out.writeInt(httpStatus);
            out.writeInt(failureCode);
            out.writeString(message);
        }
    }
}
