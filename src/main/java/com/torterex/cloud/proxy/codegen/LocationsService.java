package com.torterex.cloud.proxy.codegen;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Retrofit 1 interface for location lookups. Each call has a blocking form that throws
 * RetrofitError on failure and a void form whose Callback must stay last. Response field names are
 * the JSON keys. A missing countries key leaves that array null, not empty.
 */
public interface LocationsService {
	/**
	 * Always public, static and final; holds "LocationsService" and plays no part in requests.
	 */
	public static final String TAG = LocationsService.class.getSimpleName();
    
    /**
     * Get Geolocation from IP
     */
	@GET(value= "/v1/locations/geoip" )
	GetGeoipLocationsResponse getGeoipLocations(@Query(value= "ip" ) String ip);

    /**
     * Get Geolocation from IP
     */
	@GET(value= "/v1/locations/geoip" )
	void getGeoipLocations(@Query(value= "ip" ) String ip, Callback<GetGeoipLocationsResponse> cb);

    /**
     * Geolocation Data
     */
	class GetGeoipLocationsResponse {
		/**
		 * String - country object
		 */
		public String country;
	};

    /**
     * Get Country list
     */
	@GET(value= "/v1/locations/country-list" )
	GetCountrylistLocationsResponse getCountrylistLocations();

    /**
     * Get Country list
     */
	@GET(value= "/v1/locations/country-list" )
	void getCountrylistLocations(Callback<GetCountrylistLocationsResponse> cb);

    /**
     * List of Countries to choose from
     */
	class GetCountrylistLocationsResponse {
		/**
		 * Object - Array of Country.
		 */
		public CountriesObj[] countries;

		/**
		 * Object - Array of Country.
		 */
		public static class CountriesObj {
			/**
			 * String - code object
			 */
			public String code;
			/**
			 * String - name object
			 */
			public String name;
			/**
			 * String - phone object
			 */
			public String phone;
		};
	};

}
