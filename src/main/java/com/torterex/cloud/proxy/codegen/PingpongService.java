/*
 * Declares a Retrofit client for broadcast telemetry and metadata. It reads telemetry for a
 * broadcast, posts telemetry and coordinate samples, and fetches a broadcast's scheduled times and
 * viewer count. Each endpoint has a callback form and a blocking form on the same path. No method
 * declares UnauthorizedException, and there is no nested RestClient, so the proxy is created
 * elsewhere from a RestAdapter.
 */
package com.torterex.cloud.proxy.codegen;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface PingpongService {

	String TAG = PingpongService.class.getSimpleName();

	/** GET /V1/telemetry */
	public static class GetTelemetryV1Response {

		public static class TelemetryObj {
			public int broadcast_id;
			public double lng;
			public double accelerometer;
			public double altitude;
			public double lat;
		}
		public TelemetryObj telemetry;
	}

	/**
	 * This path uses an upper-case V, unlike the POST below, and each is sent exactly as written.
	 * Both query values are primitive ints, so they are always appended, 0 included.
	 */
	@GET("/V1/telemetry")
	public void getTelemetryV1(@Query("broadcast_id") int broadcast_id, @Query("last_id") int last_id, Callback<GetTelemetryV1Response> cb );
	@GET("/V1/telemetry")
	public GetTelemetryV1Response getTelemetryV1(@Query("broadcast_id") int broadcast_id, @Query("last_id") int last_id );

	/** POST /v1/telemetry */
	@POST("/v1/telemetry")
	public void createTelemetry(@Body final CreateTelemetryRequest req, Callback<Response> cb );
	@POST("/v1/telemetry")
	public Response createTelemetry(@Body final CreateTelemetryRequest req );

	/** POST /v1/coordinate */
	@POST("/v1/coordinate")
	public void createCoordinate(@Body final CreateCoordinateRequest req, Callback<Response> cb );
	@POST("/v1/coordinate")
	public Response createCoordinate(@Body final CreateCoordinateRequest req );

	/** GET /v1/broadcast_metadata/{id} */
	public static class GetBroadcast_metadataByIdResponse {

		public String scheduledStartTime;
		public String scheduledEndTime;
		/**
		 * The schedule times and viewer count are all decoded as Strings, not as dates or numbers.
		 */
		public String concurrentViewers;
	}

	@GET("/v1/broadcast_metadata/{id}")
	public void getBroadcast_metadataById(@Path("id") int id, @Query("gopro_user_id") int gopro_user_id, Callback<GetBroadcast_metadataByIdResponse> cb );
	@GET("/v1/broadcast_metadata/{id}")
	public GetBroadcast_metadataByIdResponse getBroadcast_metadataById(@Path("id") int id, @Query("gopro_user_id") int gopro_user_id );

	/**
	 * Carries the same five fields as CreateCoordinateRequest, but it is a separate type for its
	 * own endpoint.
	 */
	static class CreateTelemetryRequest {

		public int broadcast_id;
		public double lng;
		public double altitude;
		public double accelerometer;
		public double lat;
	}

	static class CreateCoordinateRequest {

		public int broadcast_id;
		public double lng;
		public double altitude;
		public double accelerometer;
		public double lat;
	}
}
