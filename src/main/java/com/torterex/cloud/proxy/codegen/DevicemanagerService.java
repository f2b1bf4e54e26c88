package com.torterex.cloud.proxy.codegen;

import java.util.List;

import com.torterex.cloud.proxy.CustomRetrofitAnnotations;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface DevicemanagerService {
	/**
	 * Interface fields are always public, static and final. This one holds "DevicemanagerService",
	 * the class name without its package, set once when the interface is first initialised.
	 * Retrofit reads only the annotated methods, so this field has no effect on any request.
	 */
	public static final String TAG = DevicemanagerService.class.getSimpleName();
    
    /**
     * A objeto of Device Analytics data. See the cloud project for details
	 */
	static class CreateAnalyticsDevice_managerRequest {
		/**
		 * String - version of the analytics object
		 */
		public String version;
		/**
		 * Object - Data object for the device
		 */
		public Analytics_dataObj analytics_data;
		/**
		 * Object - Data object for the device
		 */
		public static class Analytics_dataObj {
			/**
			 * String - test
			 */
			public String test;
		};
		/**
		 * String - Device analytics source
		 */
		public String source;
	};

    /**
     * Device Analytics data
	 */
	static class CreateDevice_analyticsDevice_managerRequest {
		/**
		 * String - Device Serial Number to connect
		 */
		public String serial_number;
	};

    /**
     * Deleted device registration
	 */
	class DeleteDevice_registrationsByIdDevicesDevice_managerResponse {
		/**
		 * Object - Device registration object
		 */
		public RegistrationObj registration;
		/**
		 * Object - Device registration object
		 */
		public static class RegistrationObj {
			/**
			 * Date - Datetime of device registration update
			 */
			public String updated_at;
			/**
			 * Date - Datetime of device registration
			 */
			public String created_at;
			/**
			 * Integer - Device ID
			 */
			public int device_id;
			/**
			 * Integer - User device registration ID
			 */
			public int id;
			/**
			 * UUID - user gopro user id
			 */
			public String gopro_user_id;
			/**
			 * Boolean - current value of device registration
			 */
			public boolean current;
		};
	};

    /**
     * Device Registration data to delete
	 */
	static class DeleteDevice_registrationsByIdDevicesDevice_managerRequest {
		/**
		 * Object - User device data
		 */
		public DeviceObj device;
		/**
		 * UUID - user gopro user id
		 */
		public String gopro_user_id;
		/**
		 * Object - User device data
		 */
		public static class DeviceObj {
			/**
			 * String - Serial Number of device (to connect)
			 */
			public String serial_number;
		};
	};

    /**
     * Delete a device registration
     */
	@CustomRetrofitAnnotations.DELETE_WITH_BODY(value= "/v1/device_manager/devices/device_registrations/{id}" )
	DeleteDevice_registrationsByIdDevicesDevice_managerResponse deleteDevice_registrationsByIdDevicesDevice_manager(@Path(value= "id" ) String id, @Body DeleteDevice_registrationsByIdDevicesDevice_managerRequest obj);

    /**
     * Delete a device registration
     */
	@CustomRetrofitAnnotations.DELETE_WITH_BODY(value= "/v1/device_manager/devices/device_registrations/{id}" )
	void deleteDevice_registrationsByIdDevicesDevice_manager(@Path(value= "id" ) String id, @Body DeleteDevice_registrationsByIdDevicesDevice_managerRequest obj, Callback<DeleteDevice_registrationsByIdDevicesDevice_managerResponse> cb);

	/**
	 * Response from server with list of devices user has connected
	 */
	@GET(value= "/v1/device_manager/devices" )
	List<GetDevicesDevice_managerResponse> getDevicesDevice_manager(@Query(value= "gopro_user_id" ) String gopro_user_id);

	/**
	 * Response from server with list of devices user has connected
	 */
	@GET(value= "/v1/device_manager/devices" )
	void getDevicesDevice_manager(@Query(value= "gopro_user_id" ) String gopro_user_id, Callback<List<GetDevicesDevice_managerResponse>> cb);

    /**
     * Response from server with list of devices user has connected
     */
	class GetDevicesDevice_managerResponse {
		/**
		 * Integer - Device registration ID
		 */
		public int device_registration_id;
		/**
		 * Object - Device object
		 */
		public DeviceObj device;
		/**
		 * Object - Device object
		 */
		public static class DeviceObj {
			/**
			 * String - Camera identifier
			 */
			public String camera_identifier;
			/**
			 * Object - Analytic Object
			 */
			public AnalyticObj analytic;

			/**
			 * Object - Analytic Object
			 */
			public static class AnalyticObj {
				/**
				 * Integer - accelerometer number
				 */
				public int accelerometer;
				/**
				 * Integer - altitude number
				 */
				public int altitude;
			};
			/**
			 * String - Firmware version like HD4.55.123.15
			 */
			public String firmware_version;
			/**
			 * String - Serial Number of device (to connect)
			 */
			public String serial_number;
			/**
			 * Date - Datetime of device registration
			 */
			public String created_at;
			/**
			 * String - HD3, HD4, etc
			 */
			public String model_name;
			/**
			 * Integer - Device ID
			 */
			public int id;
			/**
			 * String - Camera name as shown in the mobile app, like "Camera 1"
			 */
			public String camera_name;
		};
	};

    /**
     * Create device
     */
	static class CreateDevicesDevice_managerRequest {
		/**
		 * Object - User device data
		 */
		public DeviceObj device;
		/**
		 * UUID - user gopro user id
		 */
		public String gopro_user_id;
		/**
		 * Object - User device data
		 */
		public static class DeviceObj {
			/**
			 * String - Camera name
			 */
			public String camera_name;
			/**
			 * String - HD3, HD4, etc
			 */
			public String model_name;
			/**
			 * String - Serial Number of device (to connect)
			 */
			public String serial_number;
		};
	};

    /**
     * Created device
     */
	class CreateDevicesDevice_managerResponse {
		/**
		 * String - Camera ID
		 */
		public String camera_id;
		/**
		 * String - Camera identifier
		 */
		public String camera_identifier;
		/**
		 * UUID - user gopro user id
		 */
		public String gopro_user_id;
		/**
		 * String - OAuth refresh token
		 */
		public String oauth_refresh_token;
		/**
		 * String - OAuth token
		 */
		public String oauth_token;
	};

    /**
     * Create device
     */
	@POST(value= "/v1/device_manager/devices" )
	CreateDevicesDevice_managerResponse createDevicesDevice_manager(@Body CreateDevicesDevice_managerRequest obj);

    /**
     * Create device
     */
	@POST(value= "/v1/device_manager/devices" )
	void createDevicesDevice_manager(@Body CreateDevicesDevice_managerRequest obj, Callback<CreateDevicesDevice_managerResponse> cb);

    /**
     * Response from server with phone home ota json
     */
	@POST(value= "/v1/device_manager/devices/{device_id}/phone_home" )
	CreatePhone_homeByDevicesDevice_idDevice_managerResponse createPhone_homeByDevicesDevice_idDevice_manager(@Path(value= "device_id" ) String device_id, @Body CreatePhone_homeByDevicesDevice_idDevice_managerRequest obj);

    /**
     * Response from server with phone home ota json
     */
	@POST(value= "/v1/device_manager/devices/{device_id}/phone_home" )
	void createPhone_homeByDevicesDevice_idDevice_manager(@Path(value= "device_id" ) String device_id, @Body CreatePhone_homeByDevicesDevice_idDevice_managerRequest obj, Callback<CreatePhone_homeByDevicesDevice_idDevice_managerResponse> cb);

    /**
     *  Response from server with phone home ota json
     */
	class CreatePhone_homeByDevicesDevice_idDevice_managerResponse {
		/**
		 * Object - Firmware refs object.
		 */
		public FwObj fw;
		/**
		 * Object - Firmware refs object.
		 */
		public static class FwObj {
			/**
			 * String - Firmware version
			 */
			public String version;
			/**
			 * String - Firmware image URI
			 */
			public String uri;
			/**
			 * String - Firmware image SHA, like "3c127c16a5e589a53b7be967ab15414de2aedd03"
			 */
			public String sha1;
		};
		/**
		 * Object - Device servicess object.
		 */
		public ServicessObj servicess;
		/**
		 * Object - Device servicess object.
		 */
		public static class ServicessObj {
			/**
			 * Array - Array of camera sharing networks
			 */
			public String[] sharing_networks;
			/**
			 * Boolean - Whether camera has live broadcast
			 */
			public boolean live_broadcast;
			/**
			 * Boolean - Whether camera has analytics
			 */
			public boolean analytics;
		};
	};

    /**
     * Phone home data reported by the camera
     */
	static class CreatePhone_homeByDevicesDevice_idDevice_managerRequest {
		/**
		 * String - Camera battery_health
		 */
		public String battery_health;
		/**
		 * String - Total video hours, like "152"
		 */
		public String total_video_hours;
		/**
		 * String - Firmware version, like "HD4.4.5.0.70.Black"
		 */
		public String fw;
		/**
		 * String - SD card class, like "10"
		 */
		public String sd_card_class;
		/**
		 * String - Camera phone home device id
		 */
		public String device_id;
		/**
		 * String - SD card model, like "Sandisk Ultra"
		 */
		public String sd_card_model;
		/**
		 * String - Camera shots_fired
		 */
		public String shots_fired;
		/**
		 * String - Camera battery_life
		 */
		public String battery_life;
		/**
		 * String - Camera model, like "Black"
		 */
		public String model;
	};

    /**
     * Update device user custom camera name
     */
	static class UpdateDevicesByCamera_identifierDevice_managerRequest {
		/**
		 * String - Camera custom user entered name
		 */
		public String camera_name;
	};

    /**
     * Update device user custom camera name
     */
	@PUT(value= "/v1/device_manager/devices/{camera_identifier}" )
	Response updateDevicesByCamera_identifierDevice_manager(@Path(value= "camera_identifier" ) String camera_identifier, @Body UpdateDevicesByCamera_identifierDevice_managerRequest obj);

    /**
     * Update device user custom camera name
     */
	@PUT(value= "/v1/device_manager/devices/{camera_identifier}" )
	void updateDevicesByCamera_identifierDevice_manager(@Path(value= "camera_identifier" ) String camera_identifier, @Body UpdateDevicesByCamera_identifierDevice_managerRequest obj, Callback<Response> cb);

    /**
     * A objeto of Device Analytics data. See the cloud project for details
     */
	@POST(value= "/v1/device_manager/analytics" )
	Response createAnalyticsDevice_manager(@Body CreateAnalyticsDevice_managerRequest obj);

    /**
     * A objeto of Device Analytics data. See the cloud project for details
     */
	@POST(value= "/v1/device_manager/analytics" )
	void createAnalyticsDevice_manager(@Body CreateAnalyticsDevice_managerRequest obj, Callback<Response> cb);

    /**
     * Device Analytics data
     */
	@POST(value= "/v1/device_manager/device_analytics" )
	Response createDevice_analyticsDevice_manager(@Body CreateDevice_analyticsDevice_managerRequest obj);

    /**
     * Device Analytics data
     */
	@POST(value= "/v1/device_manager/device_analytics" )
	void createDevice_analyticsDevice_manager(@Body CreateDevice_analyticsDevice_managerRequest obj, Callback<Response> cb);

    /**
     * Authenticate a device with an auth code
     */
	@GET(value= "/v1/device_manager/devices/authenticate" )
	Response getAuthenticateDevicesDevice_manager(@Query(value= "auth_code" ) String auth_code);

    /**
     * Authenticate a device with an auth code
     */
	@GET(value= "/v1/device_manager/devices/authenticate" )
	void getAuthenticateDevicesDevice_manager(@Query(value= "auth_code" ) String auth_code, Callback<Response> cb);

    /**
     * Response from server with list of channels a user is currently associated with
     */
	@GET(value= "/v1/live/youtube/channels" )
	GetChannelsYoutubeLiveResponse getChannelsYoutubeLive(@Query(value= "gopro_user_id" ) String gopro_user_id);

    /**
     * Response from server with list of channels a user is currently associated with
     */
	@GET(value= "/v1/live/youtube/channels" )
	void getChannelsYoutubeLive(@Query(value= "gopro_user_id" ) String gopro_user_id, Callback<GetChannelsYoutubeLiveResponse> cb);

    /**
     * Response from server with list of channels a user is currently associated with
     */
	class GetChannelsYoutubeLiveResponse {
		/**
		 * Array - Array of channels.
		 */
		public String[] channels;
	};

    /**
     * Get the coordinates (realtime) for a live broadcast
     */
	@GET(value= "/v1/live/live_broadcast/coordinates" )
	GetCoordinatesLive_broadcastLiveResponse getCoordinatesLive_broadcastLive(@Query(value= "broadcast_id" ) String broadcast_id, @Query(value= "gopro_user_id" ) String gopro_user_id);

    /**
     * Get the coordinates (realtime) for a live broadcast
     */
	@GET(value= "/v1/live/live_broadcast/coordinates" )
	void getCoordinatesLive_broadcastLive(@Query(value= "broadcast_id" ) String broadcast_id, @Query(value= "gopro_user_id" ) String gopro_user_id, Callback<GetCoordinatesLive_broadcastLiveResponse> cb);

    /**
     * Get the coordinates (realtime) for a live broadcast
     */
	class GetCoordinatesLive_broadcastLiveResponse {
		/**
		 * Object - Coordinates object.
		 */
		public CoordinatesObj coordinates;
		/**
		 * Object - Coordinates object.
		 */
		public static class CoordinatesObj {
			/**
			 * Float - altitude of broadcast
			 */
			public double altitude;
			/**
			 * Float - longitude of broadcast
			 */
			public double longitude;
			/**
			 * Float - latitude of broadcast
			 */
			public double latitude;
		};
	};

    /**
     * Get the live dashboard
     */
	@GET(value= "/v1/live/dashboard" )
	GetDashboardLiveResponse getDashboardLive();

    /**
     * Get the live dashboard
     */
	@GET(value= "/v1/live/dashboard" )
	void getDashboardLive(Callback<GetDashboardLiveResponse> cb);

    /**
     * Live dashboard data
     */
	class GetDashboardLiveResponse {
		/**
		 * Object - Dashboard object.
		 */
		public DashboardObj dashboard;
		/**
		 * Object - Dashboard object.
		 */
		public static class DashboardObj {
			/**
			 * String - Random live broadcast ID
			 */
			public String random_live_broadcast_id;
			/**
			 * String - latitude of a random broadcast
			 */
			public String random_broadcast_latitude;
			/**
			 * String - average_broadcast_length
			 */
			public String average_broadcast_length;
			/**
			 * String - total_broadcasts
			 */
			public String total_broadcasts;
			/**
			 * String - longitude of a random broadcast
			 */
			public String random_broadcast_longitude;
			/**
			 * Integer - broadcasting_now, like "25"
			 */
			public int broadcasting_now;
			/**
			 * String - longest_broadcast
			 */
			public String longest_broadcast;
			/**
			 * String - furthest_address
			 */
			public String furthest_address;
			/**
			 * String - furthest_distance
			 */
			public String furthest_distance;
			/**
			 * Integer - altitude of a random broadcast
			 */
			public int random_broadcast_altitude;
		};
	};

    /**
     * Get a live broadcast by id
     */
	@GET(value= "/v1/live/live_broadcast/{id}" )
	GetLive_broadcastByIdLiveResponse getLive_broadcastByIdLive(@Path(value= "id" ) String id);

    /**
     * Get a live broadcast by id
     */
	@GET(value= "/v1/live/live_broadcast/{id}" )
	void getLive_broadcastByIdLive(@Path(value= "id" ) String id, Callback<GetLive_broadcastByIdLiveResponse> cb);

    /**
     * Live broadcast returned by id
     */
	class GetLive_broadcastByIdLiveResponse {
		/**
		 * Object - broadcast Obj
		 */
		public BroadcastObj broadcast;
		/**
		 * Object - broadcast Obj
		 */
		public static class BroadcastObj {
			/**
			 * Object - User Object.
			 */
			public UserObj user;
			/**
			 * Object - User Object.
			 */
			public static class UserObj {
				/**
				 * String - firstname of user
				 */
				public String first_name;
				/**
				 * String - lastname of user
				 */
				public String last_name;
				/**
				 * String - Email of user
				 */
				public String email;
			};
			/**
			 * Float - average_rating of broadcast
			 */
			public double average_rating;
			/**
			 * String - Title of the live broadcast
			 */
			public String title;
			/**
			 * ? - auto_live, like "false"
			 */
			public boolean auto_live;
			/**
			 * Date - scheduled_end_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_end_time;
			/**
			 * Float - longitude of broadcast
			 */
			public double longitude;
			/**
			 * String - live broadcast ID
			 */
			public String id;
			/**
			 * Float - altitude of broadcast
			 */
			public double altitude;
			/**
			 * Float - latitude of broadcast
			 */
			public double latitude;
			/**
			 * Integer - bitrate of broadcast, like "762695"
			 */
			public int bitrate;
			/**
			 * Object - Live Broadcast Data object
			 */
			public Live_broadcast_dataObj live_broadcast_data;
			/**
			 * Object - Live Broadcast Data object
			 */
			public static class Live_broadcast_dataObj {
				/**
				 * Float - number of concurrent viewers, like "2"
				 */
				public double concurrentViewers;
				/**
				 * String - actual end time of broadcast
				 */
				public String actualEndTime;
			};
			/**
			 * String - Length of broadcast, like "0:04:02"
			 */
			public String length;
			/**
			 * Integer - number of moments of broadcast, like "2"
			 */
			public int moments_count;
			/**
			 * String - stream_format object
			 */
			public String stream_format;
			/**
			 * String - URL of broadcast
			 */
			public String live_url;
			/**
			 * Date - scheduled_start_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_start_time;
			/**
			 * String - description object
			 */
			public String description;
			/**
			 * String - status object
			 */
			public String status;
			/**
			 * String - privacy_status object
			 */
			public String privacy_status;
			/**
			 * String - RTMP URL of broadcast (may be null if youtube)
			 */
			public String rtmp_url;
			/**
			 * String - Image src of broadcast
			 */
			public String image_src;
			/**
			 * String - address object
			 */
			public String address;
		};
	};

    /**
     * List live broadcasts of a user
     */
	@GET(value= "/v1/live/live_broadcasts" )
	GetLive_broadcastsLiveResponse getLive_broadcastsLive(@Query(value= "gopro_user_id" ) String gopro_user_id, @Query(value= "life_cycle_status" ) String life_cycle_status, @Query(value= "per_page" ) double per_page);

    /**
     * List live broadcasts of a user
     */
	@GET(value= "/v1/live/live_broadcasts" )
	void getLive_broadcastsLive(@Query(value= "gopro_user_id" ) String gopro_user_id, @Query(value= "life_cycle_status" ) String life_cycle_status, @Query(value= "per_page" ) double per_page, Callback<GetLive_broadcastsLiveResponse> cb);

    /**
     * List of live broadcasts
     */
	class GetLive_broadcastsLiveResponse {
		/**
		 * Object - Array of broadcasts.
		 */
		public BroadcastsObj[] broadcasts;
		/**
		 * Object - Array of broadcasts.
		 */
		public static class BroadcastsObj {
			/**
			 * Object - User Object.
			 */
			public UserObj user;
			/**
			 * Object - User Object.
			 */
			public static class UserObj {
				/**
				 * String - lastname of user
				 */
				public String last_name;
				/**
				 * String - firstname of user
				 */
				public String first_name;
				/**
				 * String - Email of user
				 */
				public String email;
			};
			/**
			 * Float - average_rating of broadcast
			 */
			public double average_rating;
			/**
			 * String - Title of the live broadcast
			 */
			public String title;
			/**
			 * String - broadcast ID
			 */
			public String id;
			/**
			 * String - description object
			 */
			public String description;
			/**
			 * Float - altitude of broadcast
			 */
			public double altitude;
			/**
			 * Integer - bitrate of broadcast, like "762695"
			 */
			public int bitrate;
			/**
			 * String - Length of broadcast, like "0:04:02"
			 */
			public String length;
			/**
			 * Object - Live Broadcast Data object
			 */
			public Live_broadcast_dataObj live_broadcast_data;
			/**
			 * Object - Live Broadcast Data object
			 */
			public static class Live_broadcast_dataObj {
				/**
				 * Float - number of concurrent viewers, like "2"
				 */
				public double concurrentViewers;
				/**
				 * String - actual end time of broadcast
				 */
				public String actualEndTime;
			};
			/**
			 * Integer - number of moments of broadcast, like "2"
			 */
			public int moments_count;
			/**
			 * String - URL of broadcast
			 */
			public String live_url;
			/**
			 * String - stream_format object
			 */
			public String stream_format;
			/**
			 * boolean - auto_live, like "true"
			 */
			public boolean auto_live;
			/**
			 * String - privacy_status object
			 */
			public String privacy_status;
			/**
			 * String - status object
			 */
			public String status;
			/**
			 * String - Image src of broadcast
			 */
			public String image_src;
			/**
			 * Date - scheduled_end_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_end_time;
			/**
			 * Date - scheduled_start_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_start_time;
			/**
			 * String - RTMP URL of broadcast (may be null if youtube)
			 */
			public String rtmp_url;
			/**
			 * String - address object
			 */
			public String address;
		};
		/**
		 * Object - Paging info.
		 */
		public PagesObj pages;
		/**
		 * Object - Paging info.
		 */
		public static class PagesObj {
			/**
			 * Integer - current page number
			 */
			public int current;
			/**
			 * Integer - total number of pages
			 */
			public int total;
			/**
			 * Integer - per_page param
			 */
			public int per_page;
		};
	};

    /**
     * Get the stream status of a live broadcast
     */
	@GET(value= "/v1/live/live_broadcasts/status" )
	GetStatusLive_broadcastsLiveResponse getStatusLive_broadcastsLive(@Query(value= "gopro_user_id" ) String gopro_user_id, @Query(value= "id" ) String id);

    /**
     * Get the stream status of a live broadcast
     */
	@GET(value= "/v1/live/live_broadcasts/status" )
	void getStatusLive_broadcastsLive(@Query(value= "gopro_user_id" ) String gopro_user_id, @Query(value= "id" ) String id, Callback<GetStatusLive_broadcastsLiveResponse> cb);

    /**
     * Stream status of a live broadcast
     */
	class GetStatusLive_broadcastsLiveResponse {
		/**
		 * String - stream_status object
		 */
		public String stream_status;
	};

    /**
     * Verify a live broadcast access token
     */
	@GET(value= "/v1/live/live_broadcasts/verification" )
	GetVerificationLive_broadcastsLiveResponse getVerificationLive_broadcastsLive(@Query(value= "access_token" ) String access_token);

    /**
     * Verify a live broadcast access token
     */
	@GET(value= "/v1/live/live_broadcasts/verification" )
	void getVerificationLive_broadcastsLive(@Query(value= "access_token" ) String access_token, Callback<GetVerificationLive_broadcastsLiveResponse> cb);

    /**
     * Verification result
     */
	class GetVerificationLive_broadcastsLiveResponse {
		/**
		 * String - verification object
		 */
		public String type;
		/**
		 * String - errors
		 */
		public String errors;
	};

    /**
     * Transition a live broadcast to a new status
     */
	@POST(value= "/v1/live/live_broadcasts/transition" )
	CreateTransitionLive_broadcastsLiveResponse createTransitionLive_broadcastsLive(@Body CreateTransitionLive_broadcastsLiveRequest obj);

    /**
     * Transition a live broadcast to a new status
     */
	@POST(value= "/v1/live/live_broadcasts/transition" )
	void createTransitionLive_broadcastsLive(@Body CreateTransitionLive_broadcastsLiveRequest obj, Callback<CreateTransitionLive_broadcastsLiveResponse> cb);

    /**
     * Transitioned live broadcast
     */
	class CreateTransitionLive_broadcastsLiveResponse {
		/**
		 * Object - broadcast Obj
		 */
		public BroadcastObj broadcast;
		/**
		 * Object - broadcast Obj
		 */
		public static class BroadcastObj {
			/**
			 * Object - User Object.
			 */
			public UserObj user;
			/**
			 * Object - User Object.
			 */
			public static class UserObj {
				/**
				 * String - lastname of user
				 */
				public String last_name;
				/**
				 * String - firstname of user
				 */
				public String first_name;
				/**
				 * String - Email of user
				 */
				public String email;
			};
			/**
			 * Float - average_rating of broadcast
			 */
			public double average_rating;
			/**
			 * String - Title of the live broadcast
			 */
			public String title;
			/**
			 * String - broadcast ID
			 */
			public String id;
			/**
			 * String - description object
			 */
			public String description;
			/**
			 * Float - altitude of broadcast
			 */
			public double altitude;
			/**
			 * Float - latitude of broadcast
			 */
			public double latitude;
			/**
			 * Integer - bitrate of broadcast, like "762695"
			 */
			public int bitrate;
			/**
			 * String - Length of broadcast, like "0:04:02"
			 */
			public String length;
			/**
			 * Object - Live Broadcast Data object
			 */
			public Live_broadcast_dataObj live_broadcast_data;
			/**
			 * Object - Live Broadcast Data object
			 */
			public static class Live_broadcast_dataObj {
				/**
				 * Float - number of concurrent viewers, like "2"
				 */
				public double concurrentViewers;
				/**
				 * String - actual end time of broadcast
				 */
				public String actualEndTime;
			};
			/**
			 * Integer - number of moments of broadcast, like "2"
			 */
			public int moments_count;
			/**
			 * String - URL of broadcast
			 */
			public String live_url;
			/**
			 * String - stream_format object
			 */
			public String stream_format;
			/**
			 * boolean - auto_live, like "true"
			 */
			public boolean auto_live;
			/**
			 * String - privacy_status object
			 */
			public String privacy_status;
			/**
			 * String - status object
			 */
			public String status;
			/**
			 * String - Image src of broadcast
			 */
			public String image_src;
			/**
			 * longitude of broadcast
			 */
			public double longitude;
			/**
			 * Date - scheduled_end_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_end_time;
			/**
			 * Date - scheduled_start_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_start_time;
			/**
			 * String - RTMP URL of broadcast (may be null if youtube)
			 */
			public String rtmp_url;
			/**
			 * String - address object
			 */
			public String address;
		};
	};

    /**
     * Transition a live broadcast to a new status
     */
	static class CreateTransitionLive_broadcastsLiveRequest {
		/**
		 * String - status object
		 */
		public String status;
		/**
		 * String - Broadcast ID
		 */
		public String id;
		/**
		 * String - Gopro user ID
		 */
		public String gopro_user_id;
	};

    /**
     * Create new live_broadcast
     */
	@POST(value= "/v1/live/live_broadcasts" )
	CreateLive_broadcastsLiveResponse createLive_broadcastsLive(@Body CreateLive_broadcastsLiveRequest obj);

    /**
     * Create new live_broadcast
     */
	@POST(value= "/v1/live/live_broadcasts" )
	void createLive_broadcastsLive(@Body CreateLive_broadcastsLiveRequest obj, Callback<CreateLive_broadcastsLiveResponse> cb);

    /**
     * Created live broadcast
     */
	class CreateLive_broadcastsLiveResponse {
		/**
		 * Object - broadcast Obj
		 */
		public BroadcastObj broadcast;
		/**
		 * Object - broadcast Obj
		 */
		public static class BroadcastObj {
			/**
			 * Object - User Object.
			 */
			public UserObj user;
			/**
			 * Object - User Object.
			 */
			public static class UserObj {
				/**
				 * String - lastname of user
				 */
				public String last_name;
				/**
				 * String - firstname of user
				 */
				public String first_name;
				/**
				 * String - Email of user
				 */
				public String email;
			};
			/**
			 * Float - average_rating of broadcast
			 */
			public double average_rating;
			/**
			 * String - Title of the live broadcast
			 */
			public String title;
			/**
			 * String - broadcast ID
			 */
			public String id;
			/**
			 * String - description object
			 */
			public String description;
			/**
			 * Float - altitude of broadcast
			 */
			public double altitude;
			/**
			 * Float - latitude of broadcast
			 */
			public double latitude;
			/**
			 * Integer - bitrate of broadcast, like "762695"
			 */
			public int bitrate;
			/**
			 * String - Length of broadcast, like "0:04:02"
			 */
			public String length;
			/**
			 * Object - Live Broadcast Data object
			 */
			public Live_broadcast_dataObj live_broadcast_data;
			/**
			 * Object - Live Broadcast Data object
			 */
			public static class Live_broadcast_dataObj {
				/**
				 * Float - number of concurrent viewers, like "2"
				 */
				public double concurrentViewers;
				/**
				 * String - actual end time of broadcast
				 */
				public String actualEndTime;
			};
			/**
			 * Integer - number of moments of broadcast, like "2"
			 */
			public int moments_count;
			/**
			 * String - URL of broadcast
			 */
			public String live_url;
			/**
			 * String - stream_format object
			 */
			public String stream_format;
			/**
			 * boolean - auto_live, like "true"
			 */
			public boolean auto_live;
			/**
			 * String - privacy_status object
			 */
			public String privacy_status;
			/**
			 * String - status object
			 */
			public String status;
			/**
			 * String - Image src of broadcast
			 */
			public String image_src;
			/**
			 * longitude of broadcast
			 */
			public double longitude;
			/**
			 * Date - scheduled_end_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_end_time;
			/**
			 * Date - scheduled_start_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_start_time;
			/**
			 * String - RTMP URL of broadcast (may be null if youtube)
			 */
			public String rtmp_url;
			/**
			 * String - address object
			 */
			public String address;
		};
	};

    /**
     * Create new live_broadcast
     */
	static class CreateLive_broadcastsLiveRequest {
		/**
		 * Date - scheduled_end_time of scheduled broadcast in format of "2016-05-06 UTC"
		 */
		public String scheduled_end_time;
		/**
		 * Float - altitude broadcast started
		 */
		public double altitude;
		/**
		 * String -  camera_type like 4
		 */
		public String stream_format;
		/**
		 * ? - auto_live, like "false"
		 */
		public boolean auto_live;
		/**
		 * Float - longitude broadcast started
		 */
		public double longitude;
		/**
		 * String - Title of the live broadcast
		 */
		public String title;
		/**
		 * Date - scheduled_start_time of scheduled broadcast in format of "2016-05-06 UTC"
		 */
		public String scheduled_start_time;
		/**
		 * String - privacy_status of the live broadcast, like "unlisted"
		 */
		public String privacy_status;
		/**
		 * String - description of the live broadcast
		 */
		public String description;
		/**
		 * Integer - bitrate of broadcast
		 */
		public int bitrate;
		/**
		 * Float - latitude broadcast started
		 */
		public double latitude;
	};

    /**
     * Update a live broadcast
     */
	@PUT(value= "/v1/live/live_broadcasts" )
	UpdateLive_broadcastsLiveResponse updateLive_broadcastsLive(@Body UpdateLive_broadcastsLiveRequest obj);

    /**
     * Update a live broadcast
     */
	@PUT(value= "/v1/live/live_broadcasts" )
	void updateLive_broadcastsLive(@Body UpdateLive_broadcastsLiveRequest obj, Callback<UpdateLive_broadcastsLiveResponse> cb);

    /**
     * Updated live broadcast
     */
	class UpdateLive_broadcastsLiveResponse {
		/**
		 * Object - broadcast Obj
		 */
		public BroadcastObj broadcast;
		/**
		 * Object - broadcast Obj
		 */
		public static class BroadcastObj {
			/**
			 * Object - User Object.
			 */
			public UserObj user;
			/**
			 * Object - User Object.
			 */
			public static class UserObj {
				/**
				 * String - firstname of user
				 */
				public String first_name;
				/**
				 * String - lastname of user
				 */
				public String last_name;
				/**
				 * String - Email of user
				 */
				public String email;
			};
			/**
			 * Float - average_rating of broadcast
			 */
			public double average_rating;
			/**
			 * String - Title of the live broadcast
			 */
			public String title;
			/**
			 * String - broadcast ID
			 */
			public String id;
			/**
			 * String - description object
			 */
			public String description;
			/**
			 * Float - altitude of broadcast
			 */
			public double altitude;
			/**
			 * Float - latitude of broadcast
			 */
			public double latitude;
			/**
			 * Integer - bitrate of broadcast, like "762695"
			 */
			public int bitrate;
			/**
			 * String - Length of broadcast, like "0:04:02"
			 */
			public String length;
			/**
			 * Object - Live Broadcast Data object
			 */
			public Live_broadcast_dataObj live_broadcast_data;
			/**
			 * Object - Live Broadcast Data object
			 */
			public static class Live_broadcast_dataObj {
				/**
				 * Float - number of concurrent viewers, like "2"
				 */
				public double concurrentViewers;
				/**
				 * String - actual end time of broadcast
				 */
				public String actualEndTime;
			};
			/**
			 * Integer - number of moments of broadcast, like "2"
			 */
			public int moments_count;
			/**
			 * String - URL of broadcast
			 */
			public String live_url;
			/**
			 * String - stream_format object
			 */
			public String stream_format;
			/**
			 * boolean - auto_live, like "true"
			 */
			public boolean auto_live;
			/**
			 * String - privacy_status object
			 */
			public String privacy_status;
			/**
			 * String - status object
			 */
			public String status;
			/**
			 * String - Image src of broadcast
			 */
			public String image_src;
			/**
			 * longitude of broadcast
			 */
			public double longitude;
			/**
			 * Date - scheduled_end_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_end_time;
			/**
			 * Date - scheduled_start_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_start_time;
			/**
			 * String - RTMP URL of broadcast (may be null if youtube)
			 */
			public String rtmp_url;
			/**
			 * String - address object
			 */
			public String address;
		};
	};

    /**
     * Update a live broadcast
     */
	static class UpdateLive_broadcastsLiveRequest {
		/**
		 * Date - scheduled_end_time of scheduled broadcast in format of "2016-05-06 UTC"
		 */
		public String scheduled_end_time;
		/**
		 * String - Broadcast ID
		 */
		public String id;
		/**
		 * ? - auto_live, like "false"
		 */
		public boolean auto_live;
		/**
		 * String - Title of the live broadcast
		 */
		public String title;
		/**
		 * Date - scheduled_start_time of scheduled broadcast in format of "2016-05-06 UTC"
		 */
		public String scheduled_start_time;
		/**
		 * String - privacy_status of the live broadcast, like "unlisted"
		 */
		public String privacy_status;
		/**
		 * String - description of the live broadcast
		 */
		public String description;
		/**
		 * String - Gopro user ID
		 */
		public String gopro_user_id;
	};

    /**
     * Subscription to delete
     */
	static class DeleteSubscriptionsLiveRequest {
		/**
		 * String - email address
		 */
		public String email;
		/**
		 * String - unsubscribe_token
		 */
		public String unsubscribe_token;
		/**
		 * UUID - user gopro user id
		 */
		public String id;
	};

    /**
     * Delete a live subscription
     */
	@CustomRetrofitAnnotations.DELETE_WITH_BODY(value= "/v1/live/subscriptions" )
	Response deleteSubscriptionsLive(@Body DeleteSubscriptionsLiveRequest obj);

    /**
     * Delete a live subscription
     */
	@CustomRetrofitAnnotations.DELETE_WITH_BODY(value= "/v1/live/subscriptions" )
	void deleteSubscriptionsLive(@Body DeleteSubscriptionsLiveRequest obj, Callback<Response> cb);

    /**
     * Subscription to create
     */
	static class CreateSubscriptionsLiveRequest {
		/**
		 * String - email address
		 */
		public String email;
		/**
		 * UUID - Gopro user ID
		 */
		public String user_id;
	};

    /**
     * Create a live subscription
     */
	@POST(value= "/v1/live/subscriptions" )
	Response createSubscriptionsLive(@Body CreateSubscriptionsLiveRequest obj);

    /**
     * Create a live subscription
     */
	@POST(value= "/v1/live/subscriptions" )
	void createSubscriptionsLive(@Body CreateSubscriptionsLiveRequest obj, Callback<Response> cb);

    /**
     * Broadcast moment to delete
     */
	static class DeleteMomentsByIdLive_broadcastsLiveRequest {
		/**
		 * Integer - Broadcast Moment ID, like "529663"
		 */
		public int id;
	};

    /**
     * Delete a broadcast moment
     */
	@CustomRetrofitAnnotations.DELETE_WITH_BODY(value= "/v1/live/live_broadcasts/moments/{id}" )
	Response deleteMomentsByIdLive_broadcastsLive(@Path(value= "id" ) int id, @Body DeleteMomentsByIdLive_broadcastsLiveRequest obj);

    /**
     * Delete a broadcast moment
     */
	@CustomRetrofitAnnotations.DELETE_WITH_BODY(value= "/v1/live/live_broadcasts/moments/{id}" )
	void deleteMomentsByIdLive_broadcastsLive(@Path(value= "id" ) int id, @Body DeleteMomentsByIdLive_broadcastsLiveRequest obj, Callback<Response> cb);

    /**
     * Coordinates of a live broadcast
     */
	static class CreateCoordinatesLive_broadcastsLiveRequest {
		/**
		 * String - Broadcast ID
		 */
		public String broadcast_id;
		/**
		 * Float - altitude broadcast started
		 */
		public double altitude;
		/**
		 * Float - longitude broadcast started
		 */
		public double longitude;
		/**
		 * String - Gopro user ID
		 */
		public String gopro_user_id;
		/**
		 * Float - latitude broadcast started
		 */
		public double latitude;
	};

    /**
     * Send coordinates of a live broadcast
     */
	@POST(value= "/v1/live/live_broadcasts/coordinates" )
	Response createCoordinatesLive_broadcastsLive(@Body CreateCoordinatesLive_broadcastsLiveRequest obj);

    /**
     * Send coordinates of a live broadcast
     */
	@POST(value= "/v1/live/live_broadcasts/coordinates" )
	void createCoordinatesLive_broadcastsLive(@Body CreateCoordinatesLive_broadcastsLiveRequest obj, Callback<Response> cb);

    /**
     * Bind device from camera. Camera should call this in order to set the broadcastId
     */
	static class CreateBindLive_broadcastsLiveRequest {
		/**
		 * Gopro user ID
		 */
		public String gopro_user_id;
		/**
		 * Broadcast ID
		 */
		public String id;
		/**
		 * String -  camera_type like 4
		 */
		public String stream_format;
	};

    /**
     * Bind device from camera. Camera should call this in order to set the broadcastId
     */
	@POST(value= "/v1/live/live_broadcasts/bind" )
	CreateBindLive_broadcastsLiveResponse createBindLive_broadcastsLive(@Body CreateBindLive_broadcastsLiveRequest obj);

    /**
     * Bind device from camera. Camera should call this in order to set the broadcastId
     */
	@POST(value= "/v1/live/live_broadcasts/bind" )
	void createBindLive_broadcastsLive(@Body CreateBindLive_broadcastsLiveRequest obj, Callback<CreateBindLive_broadcastsLiveResponse> cb);

    /**
     * Bind device from camera. Camera should call this in order to set the broadcastId
     */
	class CreateBindLive_broadcastsLiveResponse {
		/**
		 * Object - broadcast Obj
		 */
		public BroadcastObj broadcast;

		/**
		 * Object - broadcast Obj
		 */
		public static class BroadcastObj {
			/**
			 * Float - average_rating of broadcast
			 */
			public double average_rating;
			/**
			 * String - Title of the live broadcast
			 */
			public String title;
			/**
			 * String - broadcast ID
			 */
			public String id;
			/**
			 * String - description object
			 */
			public String description;
			/**
			 * Float - longitude of broadcast
			 */
			public double longitude;
			/**
			 * Float - latitude of broadcast
			 */
			public double latitude;
			/**
			 * Integer - bitrate of broadcast, like "762695"
			 */
			public int bitrate;
			/**
			 * String - stream_format object
			 */
			public String stream_format;
			/**
			 * boolean - auto_live, like "true"
			 */
			public boolean auto_live;
			/**
			 * String - privacy_status object
			 */
			public String privacy_status;
			/**
			 * String - status object
			 */
			public String status;
			/**
			 * Date - scheduled_end_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_end_time;
			/**
			 * Date - scheduled_start_time of scheduled broadcast in format of "2016-05-06 UTC"
			 */
			public String scheduled_start_time;
			/**
			 * String - RTMP URL of broadcast (may be null if youtube)
			 */
			public String rtmp_url;
		};
	};

    /**
     * Create new user rating for the id'd live_broadcast
     */
	static class CreateLive_broadcast_ratingsByLive_broadcastsDevice_idLiveRequest {
		/**
		 * Live Broadcast rating object
		 */
		public Live_broadcast_ratingObj live_broadcast_rating;
		/**
		 * Live Broadcast rating object
		 */
		public static class Live_broadcast_ratingObj {
			/**
			 * Float - rating like 4
			 */
			public double rating;
		};
		/**
		 * conditional - broadcast ID
		 */
		public String live_broadcast_id;
	};

    /**
     * Create new user rating for the id'd live_broadcast
     */
	@POST(value= "/v1/live/live_broadcasts/{device_id}/live_broadcast_ratings" )
	Response createLive_broadcast_ratingsByLive_broadcastsDevice_idLive(@Path(value= "device_id" ) String device_id, @Body CreateLive_broadcast_ratingsByLive_broadcastsDevice_idLiveRequest obj);

    /**
     * Create new user rating for the id'd live_broadcast
     */
	@POST(value= "/v1/live/live_broadcasts/{device_id}/live_broadcast_ratings" )
	void createLive_broadcast_ratingsByLive_broadcastsDevice_idLive(@Path(value= "device_id" ) String device_id, @Body CreateLive_broadcast_ratingsByLive_broadcastsDevice_idLiveRequest obj, Callback<Response> cb);

    /**
     * Get user ratings for the id'd live_broadcast
     */
	@GET(value= "/v1/live/live_broadcasts/{device_id}/live_broadcast_ratings" )
	Response getLive_broadcast_ratingsByLive_broadcastsDevice_idLive(@Path(value= "device_id" ) String live_broadcast_id);

    /**
     * Get user ratings for the id'd live_broadcast
     */
	@GET(value= "/v1/live/live_broadcasts/{device_id}/live_broadcast_ratings" )
	void getLive_broadcast_ratingsByLive_broadcastsDevice_idLive(@Path(value= "device_id" ) String live_broadcast_id, Callback<Response> cb);

    /**
     * Get details of a YouTube video
     */
	@GET(value= "/v1/live/youtube/videos/{id}" )
	GetVideosByIdYoutubeLiveResponse getVideosByIdYoutubeLive(@Query(value= "gopro_user_id" ) String gopro_user_id, @Path(value= "id" ) String id);

    /**
     * Get details of a YouTube video
     */
	@GET(value= "/v1/live/youtube/videos/{id}" )
	void getVideosByIdYoutubeLive(@Query(value= "gopro_user_id" ) String gopro_user_id, @Path(value= "id" ) String id, Callback<GetVideosByIdYoutubeLiveResponse> cb);

    /**
     * Details of a YouTube video
     */
	class GetVideosByIdYoutubeLiveResponse {
		/**
		 * String - concurrentViewers
		 */
		public String concurrentViewers;
		/**
		 * String - scheduledStartTime
		 */
		public String scheduledStartTime;
		/**
		 * String - scheduledEndTime
		 */
		public String scheduledEndTime;
	};

}
