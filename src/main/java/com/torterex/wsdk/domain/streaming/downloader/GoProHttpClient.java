/*
 * Builds an Apache DefaultHttpClient for the camera stream that speaks HTTP/1.1 with 2000 ms
 * limits for connecting and for each socket read, on a ThreadSafeClientConnManager whose registry
 * holds only a plain http scheme on the given port.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Builds the HTTP client used to fetch the camera's live stream.
 */
class GoProHttpClient {
    private static final int TIMEOUT_MS = 2000;

    /**
     * @param port the port of plain http URLs that name none.
     */
    static DefaultHttpClient newInstance(int port) {
        final HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // The socket timeout bounds every wait for data, so a stalled stream read fails with a
        // timeout instead of blocking.
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
        final SchemeRegistry registry = new SchemeRegistry();
        // Only http is registered, so the client rejects a URL of any other scheme, such as https.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }
}
