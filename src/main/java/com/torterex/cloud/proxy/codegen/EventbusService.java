package com.torterex.cloud.proxy.codegen;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Retrofit 1 interface for publishing events. The blocking form returns the raw Response and
 * throws RetrofitError on failure. The void form delivers the same Response through its Callback,
 * which must stay the last parameter.
 */
public interface EventbusService {
	/**
	 * Always public, static and final; holds "EventbusService" and plays no part in requests.
	 */
	public static final String TAG = EventbusService.class.getSimpleName();
    
    /**
     * Event to publish to a channel
     */
	static class CreatePublishByChannelRequest {
		/**
		 * String - application name
		 */
		public String application;
		/**
		 * Object - event data
		 */
		public DataObj data;
		/**
		 * Object - event data
		 */
		public static class DataObj {
			/**
			 * UUID - user_id string
			 */
			public String user_id;
		};
	};

    /**
     * Publish an event to a channel
     */
	@POST(value= "/publish/{channel}" )
	Response createPublishByChannel(@Path(value= "channel" ) String channel, @Body CreatePublishByChannelRequest obj);

    /**
     * Publish an event to a channel
     */
	@POST(value= "/publish/{channel}" )
	void createPublishByChannel(@Path(value= "channel" ) String channel, @Body CreatePublishByChannelRequest obj, Callback<Response> cb);

}
