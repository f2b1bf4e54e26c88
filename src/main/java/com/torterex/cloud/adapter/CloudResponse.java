/*
 * Wraps the outcome of a cloud call as an HTTP status code, a ResultKind and a list of data items.
 * The public constructors fix the code at 200 and the result at Success. The failure factories
 * take the status from a Retrofit error, or use -1 when there is no response or no code is given.
 * The data list is never null, so callers can iterate it without checks.
 */
package com.torterex.cloud.adapter;

import com.torterex.cloud.domain.ResultKind;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class CloudResponse<T> {

	public static <T> CloudResponse<T> newFailInstance(RetrofitError e) {
		return new CloudResponse<T>(
				e.getResponse() != null ? e.getResponse().getStatus() : -1,
				ResultKind.getInstance(e),
				new ArrayList<T>());
	}

	public static <T> CloudResponse<T> newFailInstance(ResultKind result) {
		return new CloudResponse<T>(-1, result, null);
	}
	
	public static <T> CloudResponse<T> newFailInstance(int httpResponseCode, ResultKind result) {
		return new CloudResponse<T>(httpResponseCode, result, null);
	}
	
	public CloudResponse(final T data) {
		this(HttpURLConnection.HTTP_OK, ResultKind.Success, new ArrayList<T>() {
			{
				add(data);
			}
		});
	}

	public CloudResponse(List<T> data) {
		this(HttpURLConnection.HTTP_OK, ResultKind.Success, data);
	}
	
	protected CloudResponse(int httpResponseCode, ResultKind result, 
			List<T> list) {
		mResponseCode = httpResponseCode;
		mResult = result;
		mData = list == null ? new ArrayList<T>() : list;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public List<T> getData() {
		return mData;
	}

	public ResultKind getResult() {
		return mResult;
	}
	
	private final List<T> mData;

	private final int mResponseCode;

	private final ResultKind mResult;
}
