/*
 * Declares the subscription REST endpoints for a Retrofit client. Each endpoint appears twice: a
 * void form that takes a Callback, and a blocking form that returns the decoded body. The nested
 * classes are the JSON bodies that the converter maps field by field, with field names matching
 * the snake_case keys. Requests for the create and update calls wrap their fields in a nested
 * subscription object, while the responses are flat. The id-based calls take the id either as a
 * plain String or through an object whose toString yields it.
 */
package com.torterex.cloud.proxy.codegen;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface SubscriptionsService
{
    /**
     * Simple class name, for use as a log tag.
     */
    public static final String TAG = SubscriptionsService.class.getSimpleName();

    /**
     * Body returned by the email-only subscribe call: a success flag plus an errors object whose
     * validation string carries the validation error text.
     */
    public static class CreateEmailsSubscriptionsResponse
    {
        public ErrorsObj errors;
        public boolean success;

        public static class ErrorsObj
        {
            public String validation;
        }
    }

    /**
     * Asynchronous form: Retrofit runs the request and hands either the decoded response or the
     * failure to the callback.
     */
    @POST("/v1/subscriptions/emails")
    public void createEmailsSubscriptions(@Body final CreateEmailsSubscriptionsRequest obj,
                                          final Callback<CreateEmailsSubscriptionsResponse> callback);

    /**
     * Blocking form of the same POST; it runs on the calling thread, and in Retrofit 1 a network
     * or HTTP failure surfaces as a thrown RetrofitError.
     */
    @POST("/v1/subscriptions/emails")
    public CreateEmailsSubscriptionsResponse createEmailsSubscriptions(@Body final CreateEmailsSubscriptionsRequest obj);

    //* Request */
    static class CreateEmailsSubscriptionsRequest
    {
        /**
         * Sole field in the request body, sent as {"email": ...}.
         */
        public String email;
    }

    /**
     * Flat echo of the subscription fields, decoded from the create call's reply.
     */
    public static class CreateSubscriptionsResponse
    {
        public String country;
        public String email;
        public String first_name;
        public String last_name;
        public String leadsource;
        public boolean subscription_status;
    }

    /**
     * Asynchronous create; the body is serialized from CreateSubscriptionsRequest.
     */
    @POST("/v1/subscriptions")
    public void createSubscriptions(@Body final CreateSubscriptionsRequest obj,
                                    final Callback<CreateSubscriptionsResponse> callback);

    @POST("/v1/subscriptions")
    public CreateSubscriptionsResponse createSubscriptions(@Body final CreateSubscriptionsRequest obj);

    //* Request */
    static class CreateSubscriptionsRequest
    {
        /**
         * Wraps the fields so the JSON is {"subscription": {...}} rather than the flat shape of
         * the response.
         */
        public SubscriptionObj subscription;

        public static class SubscriptionObj
        {
            public String country;
            public String email;
            public String first_name;
            public String last_name;
            public String leadsource;
            public boolean subscription_status;
        }
    }

    /**
     * The {id} segment is filled from obj's string form, which is why
     * DeleteSubscriptionsByIdRequest overrides toString.
     */
    @DELETE("/v1/subscriptions/{id}")
    public void deleteSubscriptionsById(@Path(value = "id") final DeleteSubscriptionsByIdRequest obj,
                                        final Callback<Response> callback);

    /**
     * Returns the raw Response, so no body conversion happens and the caller inspects the status
     * itself.
     */
    @DELETE("/v1/subscriptions/{id}")
    public Response deleteSubscriptionsById(@Path(value = "id") final DeleteSubscriptionsByIdRequest obj);

    //* Request */
    static class DeleteSubscriptionsByIdRequest
    {
        public String id;

        @Override
        public String toString()
        {
            // Supplies the path value for {id}; an object with id "42" produces
            // /v1/subscriptions/42.
            return id;
        }
    }

    //* Response */
    public static class GetSubscriptionsResponse
    {
        public String country;
        public String email;
        public String first_name;
        public String last_name;
        public String leadsource;
        public boolean subscription_status;
    }

    /**
     * Asynchronous list fetch; the callback receives one decoded element per JSON array entry.
     */
    @GET("/v1/subscriptions")
    public void getSubscriptions(final Callback<List<GetSubscriptionsResponse>> callback);

    /**
     * Blocking list fetch; the reply is expected to be a JSON array.
     */
    @GET("/v1/subscriptions")
    public List<GetSubscriptionsResponse> getSubscriptions();

    //* Response */
    public static class GetSubscriptionsByIdResponse
    {
        public String country;
        public String email;
        public String first_name;
        public String last_name;
        public String leadsource;
        public boolean subscription_status;
    }

    /**
     * Here the id is passed directly as a String path value.
     */
    @GET("/v1/subscriptions/{id}")
    public void getSubscriptionsById(@Path(value = "id") final String id,
                                     final Callback<GetSubscriptionsByIdResponse> callback);

    @GET("/v1/subscriptions/{id}")
    public GetSubscriptionsByIdResponse getSubscriptionsById(@Path(value = "id") final String id);

    @PUT("/v1/subscriptions/{id}")
    public void updateSubscriptionsById(@Body final UpdateSubscriptionsByIdRequest obj,
                                        final Callback<Response> callback);

    /**
     * Blocking update; the raw Response is returned without conversion.
     */
    @PUT("/v1/subscriptions/{id}")
    public Response updateSubscriptionsById(@Body final UpdateSubscriptionsByIdRequest obj);

    //* Request */
    static class UpdateSubscriptionsByIdRequest
    {
        /**
         * Serialized into the JSON body alongside the nested subscription.
         */
        public String id;
        /**
         * Nested the same way as in the create request, under the subscription key.
         */
        public SubscriptionObj subscription;

        public static class SubscriptionObj
        {
            public String country;
            public String email;
            public String first_name;
            public String last_name;
            public String leadsource;
            public boolean subscription_status;
        }
    }
}
