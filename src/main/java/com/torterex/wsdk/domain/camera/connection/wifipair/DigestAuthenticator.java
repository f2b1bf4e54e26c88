/*
 * Probes a URL and returns the still-open connection only when the server answers 401
 * Unauthorized, so its WWW-Authenticate challenge can be read. Any other status, or any exception,
 * yields null after disconnecting.
 */
package com.torterex.wsdk.domain.camera.connection.wifipair;

import java.net.HttpURLConnection;
import java.net.URL;

public class DigestAuthenticator {
    private final static int DIGEST_TIMEOUT = 2000;
    private final static String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";

    public HttpURLConnection getHttpURLConnectionWithDigestAuth(String urlString, final String
            username, final String password) {
        HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection)url.openConnection();
                // The timeout is in milliseconds. Nothing is sent until getResponseCode below,
                // which also throws on timeout and ends in the catch.
                urlConnection.setConnectTimeout(DIGEST_TIMEOUT);

                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    String authHeader = urlConnection.getHeaderField(HEADER_WWW_AUTHENTICATE);
                    return urlConnection;
                }

                urlConnection.disconnect();
            } catch (Exception e) {
                if (urlConnection != null) urlConnection.disconnect();
                return null;
            }


        return null;
    }

    private String getChallenge(String header) {
        // The header must be non-null. After trimming, the text before the first space is
        // returned, so "Digest realm=x" gives "Digest"; a header with no space gives null.
        header = header.trim();
        String scheme = null, challenge;
        int i = header.indexOf(' ');
        if(i >= 0) {
            scheme = header.substring(0, i).trim();
            challenge = header.substring(i + 1);
        }

        return scheme;
    }
}
