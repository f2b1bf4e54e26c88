package com.torterex.cloud.proxy.codegen;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Retrofit interface: every call has a blocking form that returns the parsed body and a Callback
 * form that must return void.
 */
public interface ContentService {
    final String TAG = ContentService.class.getSimpleName();

    // Response classes.

    // Response objects for content/videos:
    // { "gopro_id": 1 }
    public static class GetVideosContentResponse {
        /**
         * Field name matches the JSON key; a missing key leaves 0.
         */
        public int gopro_id;
    }

    // Response objects for content/videos/{gopro_id}:
    // { "gopro_id": 1 }
    public static class GetVideosByGopro_idContentResponse {
        public int gopro_id;
    }

    // Invocation methods: Retrofit

    // GET: /v1/content/videos
    @GET("/v1/content/videos")
    public List<GetVideosContentResponse> getVideosContent();

    // Asynchronous invocation Retrofit.
    @GET("/v1/content/videos")
    public void getVideosContent(Callback<List<GetVideosContentResponse>> cb);

    // GET: /v1/content/videos/{gopro_id}
    @GET("/v1/content/videos/{gopro_id}")
    public GetVideosByGopro_idContentResponse getVideosByGopro_idContent(@Path("gopro_id") int gopro_id);

    // Async invocation.
    @GET("/v1/content/videos/{gopro_id}")
    public void getVideosByGopro_idContent(@Path("gopro_id") int gopro_id, Callback<GetVideosByGopro_idContentResponse> cb);
}
