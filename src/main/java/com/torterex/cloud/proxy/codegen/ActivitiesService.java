/*
 * Retrofit description of the activity endpoints under /v1/activities: creating and deleting an
 * activity for an action and a medium, reading activities for a medium or for a target and user,
 * and reading favourites for a user_ids path value. Each endpoint has a blocking method and a void
 * method ending in a Callback, and the request and reply shapes are nested classes. The delete
 * uses DELETE_WITH_BODY so that its event and target fields travel in a request body. No method
 * here declares a checked exception.
 */
package com.torterex.cloud.proxy.codegen;

import com.torterex.cloud.proxy.CustomRetrofitAnnotations;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The service interface to be used with RestAdapter to make a REST call.
 */
public interface ActivitiesService {
    public final static String TAG = ActivitiesService.class.getSimpleName();

    /**
     * Blocking POST whose URL holds the action, then the medium id, e.g. action "act" and medium
     * "m1" give /v1/activities/act/m1. The raw Response comes back unconverted.
     */
    @POST("/v1/activities/{action}/{medium_id}")
	public Response createMedium_idActionActivities(@Path("action") String action, @Path("medium_id") String medium_id, @Body ActivitiesService.CreateMedium_idActionActivitiesRequest createMedium_idActionActivitiesRequest);
			
    /**
     * 
     * (ASYNC)
     * 
     */
    @POST("/v1/activities/{action}/{medium_id}")
	public void createMedium_idActionActivities(@Path("action") String action, @Path("medium_id") String medium_id, @Body ActivitiesService.CreateMedium_idActionActivitiesRequest createMedium_idActionActivitiesRequest, Callback<Response> callback);

    /**
     * Delete counterpart of the POST above, at the same URL, sending a body with the same three
     * fields through DELETE_WITH_BODY.
     */
    @CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/activities/{action}/{medium_id}")
	public Response deleteMedium_idActionActivities(@Path("action") String action, @Path("medium_id") String medium_id, @Body ActivitiesService.DeleteMedium_idActionActivitiesRequest deleteMedium_idActionActivitiesRequest);
			
    /**
     * 
     * (ASYNC)
     * 
     */
    @CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/activities/{action}/{medium_id}")
	public void deleteMedium_idActionActivities(@Path("action") String action, @Path("medium_id") String medium_id, @Body ActivitiesService.DeleteMedium_idActionActivitiesRequest deleteMedium_idActionActivitiesRequest, Callback<Response> callback);

    /**
     * Blocking GET for one action and medium. page and per_page are ints, so they are always
     * written to the query string, 0 included, e.g. page 2 and per_page 20 add page=2&per_page=20.
     */
    @GET("/v1/activities/{action}/{medium_id}")
	public ActivitiesService.GetMedium_idActionActivitiesResponse getMedium_idActionActivities(
			@Path("action") String action,
			@Path("medium_id") String medium_id,
			@Query("event") String event,
			@Query("user_id") String user_id,
			@Query("target_type") String target_type,
			@Query("page") int page,
			@Query("per_page") int per_page );
			
    /**
     * 
     * (ASYNC)
     * 
     */
    @GET("/v1/activities/{action}/{medium_id}")
	public void getMedium_idActionActivities(
			@Path("action") String action,
			@Path("medium_id") String medium_id,
			@Query("event") String event,
			@Query("user_id") String user_id,
			@Query("target_type") String target_type,
			@Query("page") int page,
			@Query("per_page") int per_page,
            Callback<ActivitiesService.GetMedium_idActionActivitiesResponse> callback);
			
    /**
     * The path order is target_id, then target_type, then user_id, whatever order the method name
     * suggests. For example, target 42, type "t", user "u" and event "e" request
     * /v1/activities/42/t/u?event=e.
     */
    @GET("/v1/activities/{target_id}/{target_type}/{user_id}")
	public ActivitiesService.GetUser_idTarget_typeTarget_idActivitiesResponse getUser_idTarget_typeTarget_idActivities(
			@Query("event") String event,
			@Path("target_id") int target_id,
			@Path("target_type") String target_type,
			@Path("user_id") String user_id );
			
    /**
     * 
     * (ASYNC)
     * 
     */
    @GET("/v1/activities/{target_id}/{target_type}/{user_id}")
	public void getUser_idTarget_typeTarget_idActivities(
			@Query("event") String event,
			@Path("target_id") int target_id,
			@Path("target_type") String target_type,
			@Path("user_id") String user_id,
            Callback<ActivitiesService.GetUser_idTarget_typeTarget_idActivitiesResponse> callback);
			
    /**
     * The user ids go into a single path segment as one string, while event and target_type are
     * query parameters; page and per_page, as ints, are always sent.
     */
    @GET("/v1/activities/favorites/{user_ids}")
	public ActivitiesService.GetUser_idsFavoritesActivitiesResponse getUser_idsFavoritesActivities(
			@Query("event") String event,
			@Query("target_type") String target_type,
			@Path("user_ids") String user_ids,
			@Query("page") int page,
			@Query("per_page") int per_page );
			
    /**
     * 
     * (ASYNC)
     * 
     */
    @GET("/v1/activities/favorites/{user_ids}")
	public void getUser_idsFavoritesActivities(
			@Query("event") String event,
			@Query("target_type") String target_type,
			@Path("user_ids") String user_ids,
			@Query("page") int page,
			@Query("per_page") int per_page,
            Callback<ActivitiesService.GetUser_idsFavoritesActivitiesResponse> callback);
			
    public class GetUser_idTarget_typeTarget_idActivitiesResponse {
        public String event;
        public int target_id;
        public String target_type;
        public String user_id;
    }

    /**
     * Reply listing the target ids for an action and medium; total_targets_count is a separate
     * value, not derived from targets.length.
     */
    public class GetMedium_idActionActivitiesResponse {

        public static class TargetsObj {
        
            public int target_id;
            
        }
		
        public ActivitiesService.GetMedium_idActionActivitiesResponse.TargetsObj[] targets;
        public int total_targets_count;
		
    }

    /**
     * Body for creating an activity; DeleteMedium_idActionActivitiesRequest has the same three
     * fields but is a separate type.
     */
    public class CreateMedium_idActionActivitiesRequest {
        public String event;
        public int target_id;
        public String target_type;
    }

    /**
     * Reply for favourites, with one friends_firsts entry per target id and user id pair.
     */
    public class GetUser_idsFavoritesActivitiesResponse {

        public static class Friends_firstsObj {
        
            public int target_id;
            public String user_id;
            
        }
		
        public ActivitiesService.GetUser_idsFavoritesActivitiesResponse.Friends_firstsObj[] friends_firsts;
		
    }

    public class DeleteMedium_idActionActivitiesRequest {
        public String event;
        public int target_id;
        public String target_type;
    }
}
