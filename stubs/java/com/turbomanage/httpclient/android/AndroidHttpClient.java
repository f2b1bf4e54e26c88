package com.turbomanage.httpclient.android;

import com.turbomanage.httpclient.AbstractHttpClient;
import com.turbomanage.httpclient.HttpMethod;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.RequestHandler;

/**
 * Stand-in for basic-http-client's Android AndroidHttpClient: the served http-client-java client
 * that tries a request up to setMaxRetries times while it gets no HTTP status; not the real
 * library.
 */
public class AndroidHttpClient extends AbstractHttpClient {
    private int mMaxRetries = 1;

    public AndroidHttpClient(String baseUrl, RequestHandler requestHandler) {
        super(baseUrl, requestHandler);
    }

    public void setMaxRetries(int maxRetries) {
        mMaxRetries = maxRetries;
    }

    @Override
    protected HttpResponse doHttpMethod(String path, HttpMethod httpMethod, String contentType,
            byte[] content) throws HttpRequestException {
        for (int attempt = 1; ; attempt++) {
            try {
                return super.doHttpMethod(path, httpMethod, contentType, content);
            } catch (HttpRequestException e) {
                HttpResponse response = e.getHttpResponse();
                if (attempt >= mMaxRetries || (response != null && response.getStatus() > 0)) {
                    throw e;
                }
            }
        }
    }
}
