package com.torterex.cloud.domain;

import android.text.TextUtils;

import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.common.Log;

import java.net.HttpURLConnection;
import java.util.HashMap;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.Response;

/**
 * Convenience class to abstract some of the Retrofit {@link RestAdapter} class
 * and to add the Authentication header converting the 401 error code to 
 * an {@link UnauthorizedException}.
 * 
 */
public class RestAdapterFactory {

    public static final String TAG = RestAdapterFactory.class.getSimpleName();

    /** Build a Retrofit {@link RestAdapter} to facilitate the Rest calls.
     * 
     * @param baseEndpoint url for the base end point "https://api.example/api"
     * @return the adapter
     */
    public static RestAdapter create(String baseEndpoint) {
        // No auth header, interceptor or 401 mapping on these three variants.
        return new RestAdapter.Builder()
            .setEndpoint(baseEndpoint)
            .build();
    }

    public static RestAdapter create(String baseEndpoint, Client client) {
        return new RestAdapter.Builder()
            .setEndpoint(baseEndpoint)
            .setClient(client)
            .build();
    }

    public static RestAdapter create(String baseEndpoint, ErrorHandler customErrorHandler) {
        return new RestAdapter.Builder()
            .setEndpoint(baseEndpoint)
            .setErrorHandler(customErrorHandler)
            .build();
    }

    /** Build a Retrofit {@link RestAdapter} to facilitate the Rest calls.
     * Add the auth token to the "Authorization" header with "Bearer " prefix
     * 
     * @param baseEndpoint url for the base end point "https://api.example/api"
     * @param authToken token for the "Authorization" header, skipped if empty
     * @return the adapter
     */
    public static RestAdapter create(String baseEndpoint, String authToken) {
        // An empty map adds no query parameters.
        return create(baseEndpoint, authToken, new HashMap<String, String>());
    }

    public static RestAdapter create(String baseEndpoint, final String authToken, final HashMap<String, String> queryParams) {
        RequestInterceptor requestInterceptor = new RequestInterceptor() {


            @Override
            public void intercept(RequestFacade request) {
                // A null or empty token sends no Authorization header; otherwise the header reads
                // "Bearer abc" for token "abc".
                if (!TextUtils.isEmpty(authToken)) {
                    request.addHeader("Authorization", "Bearer " + authToken);
                }
                request.addHeader("Content-Type", "application/json");

                // Every entry is added to every request made through this adapter; a null map adds
                // nothing.
                if (queryParams != null) {
                    for(String key : queryParams.keySet()) {
                        request.addQueryParam(key, queryParams.get(key));
                    }
                }

            }
        };
        
        return new RestAdapter.Builder()
            .setEndpoint(baseEndpoint)
            .setRequestInterceptor(requestInterceptor)
            .setErrorHandler(new ErrorHandler() {
                

                @Override
                public Throwable handleError(RetrofitError cause) {
                    // The returned Throwable is what Retrofit throws to the caller.
                    Throwable result = cause;
                    Response r = cause.getResponse();
                    // Only a 401 with an actual response maps to UnauthorizedException; network
                    // errors have no response and are logged and returned unchanged.
                    if (r != null && r.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        result = new UnauthorizedException(cause);
                    }
                    else {
                        Log.w(TAG, cause.getMessage());
                    }
                    return result;
                }
            })
            .build();
    }
    



}
