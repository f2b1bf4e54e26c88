/*
 * Holds a typed result object together with the URL, reason phrase and HTTP status of the Retrofit
 * response that produced it.
 */
package com.torterex.smarty.service;

import retrofit.client.Response;

public class GoProAccountServiceResponse<T> {
    private T mResponseObject;

    private String mUrl;
    private String mReason;
    private int mStatus;

    /**
     * Copies the three HTTP details from the response. Until this or the setters run, the URL and
     * reason are null and the status is 0.
     */
    public void setMembersFromResponse(Response response) {
        mUrl = response.getUrl();
        mReason = response.getReason();
        mStatus = response.getStatus();

    }

    public T getResponseObject() {
        return mResponseObject;
    }

    public void setResponseObject(T responseObject) {
        mResponseObject = responseObject;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String mReason) {
        this.mReason = mReason;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

}
