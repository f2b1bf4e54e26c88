/*
 * Retrofit contract for managing services and their endpoints under /v1/services. Each operation
 * is declared twice: a synchronous form that blocks and returns the parsed body or the raw
 * Response, and an asynchronous form that returns void and delivers the same result to a Callback
 * passed as the last argument. Request classes are serialized as the JSON body through @Body, and
 * response classes are filled by matching field names to JSON keys, so renaming a field changes
 * the wire format. Delete calls use CustomRetrofitAnnotations.DELETE_WITH_BODY so they can carry a
 * @Body.
 */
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

public interface DeveloperService {
    /**
     * Interface fields are implicitly public static final, so this is the constant
     * "DeveloperService".
     */
    final String TAG = DeveloperService.class.getSimpleName();

    // data contracts Request/Response classes.

    public static class GetEndpointsByIdByServicesService_idResponse {
        /**
         * Timestamps are read as int, so a JSON value outside the int range cannot be held here.
         */
        public String title;
        public String uri;
        public int created_at;
        public DataObj data;
        public String http_verb;
        public int id;
        public int updated_at;
        public String action;
        public static class DataObj {
            public String title;
        }
    }

    /**
     * Expects only the new endpoint's id, wrapped under an "endpoint" key, e.g.
     * {"endpoint":{"id":7}} gives endpoint.id == 7.
     */
    public static class CreateEndpointsByServicesService_idResponse {
        public EndpointObj endpoint;
        public static class EndpointObj {
            public int id;
        }
    }
    /**
     * Same fields as the single-endpoint response; used as the element type when the whole list
     * for a service is fetched.
     */
    public static class GetEndpointsByServicesService_idResponse {
        public String title;
        public String uri;
        public int created_at;
        public DataObj data;
        public String http_verb;
        public int id;
        public int updated_at;
        public String action;
        public static class DataObj {
            public String title;
        }
    }

    /**
     * Holds the same fields as GetServicesResponse in another order; order does not matter because
     * keys are matched by name.
     */
    public static class GetServicesByIdResponse {
        public String base_path;
        public int id;
        public int created_at;
        public String name;
        public int updated_at;
        public String description;
    }

    /**
     * Expects the created service's id under a "service" key, e.g. {"service":{"id":3}} gives
     * service.id == 3.
     */
    public static class CreateServicesResponse {
        public ServiceObj service;
        public static class ServiceObj {
            public int id;
        }
    }

    public static class GetServicesResponse {
        public String base_path;
        public int created_at;
        public String description;
        public int id;
        public String name;
        public int updated_at;
    }

    // Request params classes.

    public static class DeleteEndpointsByIdByServicesService_idRequest {
        /**
         * The ids also go in the URL path; whatever is set here is sent in the body too, so the
         * two copies should agree.
         */
        public int service_id;
        public int id;
    }
    /**
     * Only the nested endpoint name is sent as the change, alongside the ids that also appear in
     * the path.
     */
    public static class UpdateEndpointsByIdByServicesService_idRequest {
        public EndpointObj endpoint;
        public int service_id;
        public int id;

        public static class EndpointObj {
            public String name;
        }
    }

    /**
     * Serializes as {"endpoint":{...},"service_id":n}; unset String fields stay null.
     */
    public static class CreateEndpointsByServicesService_idRequest {
        public EndpointObj endpoint;
        public int service_id;

        public static class EndpointObj {
            public String title;
            public String data;
            public String uri;
            public String action;
            public String http_verb;
        }
    }
    /**
     * Carries the id in the body while the path placeholder is named service_id, so the caller
     * fills both.
     */
    public static class DeleteServicesByService_idRequest {
        public int id;
    }
    public static class UpdateServicesByIdRequest {
        public ServiceObj service;
        public int id;

        public static class ServiceObj {
            public String name;
        }
    }

    /**
     * Serializes as {"service":{"name":...,"description":...,"base_path":...}}; no id is sent
     * because the server assigns it.
     */
    public static class CreateServicesRequest {
        public ServiceObj service;
        
        public static class ServiceObj {
            public String name;
            public String description;
            public String base_path;
        }
    }


    // Invocation methods: Retrofit Endpoints

    @GET("/v1/services/{service_id}/endpoints/{id}")
    public GetEndpointsByIdByServicesService_idResponse getEndpointsByIdByServicesService_id(@Path("service_id") int service_id, @Path("id") int id);

    /**
     * Returns at once; success or failure arrives through cb instead of a return value or
     * exception.
     */
    @GET("/v1/services/{service_id}/endpoints/{id}")
    public void getEndpointsByIdByServicesService_id(@Path("service_id") int service_id, @Path("id") int id, Callback<GetEndpointsByIdByServicesService_idResponse> cb);


    /**
     * Returns the raw Response so the caller reads the status and body itself; nothing is parsed
     * into a class.
     */
    @PUT("/v1/services/{service_id}/endpoints/{id}")
    public Response updateEndpointsByIdByServicesService_id(@Path("service_id") int service_id, @Path("id") int id, @Body UpdateEndpointsByIdByServicesService_idRequest body);

    @PUT("/v1/services/{service_id}/endpoints/{id}")
    public void updateEndpointsByIdByServicesService_id(@Path("service_id") int service_id, @Path("id") int id, @Body UpdateEndpointsByIdByServicesService_idRequest body, Callback<Response> cb);


    /**
     * Sends the ids both in the path and in the serialized request body.
     */
    @CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/services/{service_id}/endpoints/{id}")
    public Response deleteEndpointsByIdByServicesService_id(@Path("service_id") int service_id, @Path("id") int id, @Body DeleteEndpointsByIdByServicesService_idRequest body);

    @CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/services/{service_id}/endpoints/{id}")
    public void deleteEndpointsByIdByServicesService_id(@Path("service_id") int service_id, @Path("id") int id, @Body DeleteEndpointsByIdByServicesService_idRequest body, Callback<Response> cb);


    /**
     * The synchronous form blocks until the reply is parsed into the new endpoint's id.
     */
    @POST("/v1/services/{service_id}/endpoints")
    public CreateEndpointsByServicesService_idResponse createEndpointsByServicesService_id(@Path("service_id") int service_id, @Body CreateEndpointsByServicesService_idRequest body);

    @POST("/v1/services/{service_id}/endpoints")
    public void createEndpointsByServicesService_id(@Path("service_id") int service_id, @Body CreateEndpointsByServicesService_idRequest body, Callback<CreateEndpointsByServicesService_idResponse> cb);


    /**
     * Parses a JSON array; an empty array yields an empty list.
     */
    @GET("/v1/services/{service_id}/endpoints")
    public List<GetEndpointsByServicesService_idResponse> getEndpointsByServicesService_id(@Path("service_id") int service_id);

    @GET("/v1/services/{service_id}/endpoints")
    public void getEndpointsByServicesService_id(@Path("service_id") int service_id, Callback<List<GetEndpointsByServicesService_idResponse>> cb);

    // Service Services (Methods)

    @GET("/v1/services/{id}")
    public GetServicesByIdResponse getServicesById(@Path("id") int id);

    @GET("/v1/services/{id}")
    public void getServicesById(@Path("id") int id, Callback<GetServicesByIdResponse> cb);


    @PUT("/v1/services/{id}")
    public Response updateServicesById(@Path("id") int id, @Body UpdateServicesByIdRequest body);

    @PUT("/v1/services/{id}")
    public void updateServicesById(@Path("id") int id, @Body UpdateServicesByIdRequest body, Callback<Response> cb);


    /**
     * The path uses the service_id argument, while the body carries its own id field.
     */
    @CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/services/{service_id}")
    public Response deleteServicesByService_id(@Path("service_id") int service_id, @Body DeleteServicesByService_idRequest body);

    @CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/services/{service_id}")
    public void deleteServicesByService_id(@Path("service_id") int service_id, @Body DeleteServicesByService_idRequest body, Callback<Response> cb);


    /**
     * Reply gives the id that later calls use as {id} or {service_id}.
     */
    @POST("/v1/services")
    public CreateServicesResponse createServices(@Body CreateServicesRequest body);

    @POST("/v1/services")
    public void createServices(@Body CreateServicesRequest body, Callback<CreateServicesResponse> cb);


    /**
     * Blocks the calling thread, so it should not run where blocking is not allowed; failures come
     * back as an exception rather than a value.
     */
    @GET("/v1/services")
    public List<GetServicesResponse> getServices();

    // Asynchronous invocation Retrofit.
    @GET("/v1/services")
    public void getServices(Callback<List<GetServicesResponse>> cb);


}
