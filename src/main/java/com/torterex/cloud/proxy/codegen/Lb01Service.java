package com.torterex.cloud.proxy.codegen;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.PUT;

/**
 * Retrofit 1 interface with one PUT call in a blocking form and a callback form. An unset
 * video_for_xbox is sent as false.
 */
public interface Lb01Service {
	/**
	 * Always public, static and final; holds "Lb01Service" and plays no part in requests.
	 */
	public static final String TAG = Lb01Service.class.getSimpleName();
    
    /**
     * Jams hook data
     */
	static class UpdateHookJamsRequest {
		/**
		 * Content ID
		 */
		public String content_id;
		/**
		 * S3 URL
		 */
		public String s3_url;
		/**
		 * Whether the video is for Xbox
		 */
		public boolean video_for_xbox;
	};

    /**
     * Update the jams hook
     */
	@PUT(value= "/v1/jams/hook" )
	Response updateHookJams(@Body UpdateHookJamsRequest obj);

    /**
     * Update the jams hook
     */
	@PUT(value= "/v1/jams/hook" )
	void updateHookJams(@Body UpdateHookJamsRequest obj, Callback<Response> cb);

}
