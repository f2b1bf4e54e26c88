/*
 * Adds the page number, total page count and records per page to a CloudResponse. The public
 * constructor passes the list on with HTTP 200 and Success. Failures built from a Retrofit error
 * take its status, or -1 when there is no response, and report all three paging values as zero.
 */
package com.torterex.cloud.adapter;

import com.torterex.cloud.domain.ResultKind;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class PagedCloudResponse<T> extends CloudResponse<T> {

	public static <T> PagedCloudResponse<T> newFailInstance(RetrofitError e) {
		return new PagedCloudResponse<T>(
				e.getResponse() != null ? e.getResponse().getStatus() : -1,
				ResultKind.getInstance(e),
				new ArrayList<T>());
	}
	public PagedCloudResponse(List<T> data, int page, int totalPages, int recordsPerPage) {
		super(data);
		mPage = page;
		mTotalPages = totalPages;
		mRecordsPerPage = recordsPerPage;
	}
	
	protected PagedCloudResponse(int httpResponseCode, ResultKind result, List<T> data) {
		super(httpResponseCode, result, data);
		mPage = 0;
		mTotalPages = 0;
		mRecordsPerPage = 0;
	}
	
	public int getPage() {
		return mPage;
	}
	
	public int getTotalPages() {
		return mTotalPages;
	}
	
	public int getRecordsPerPage() {
		return mRecordsPerPage;
	}
	
	private final int mPage;
	private final int mTotalPages;
	private final int mRecordsPerPage;
}
