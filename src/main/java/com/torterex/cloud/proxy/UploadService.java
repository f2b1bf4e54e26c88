/*
 * Sends one part of an upload as a multipart POST to /v1/uploads/{upload_id}/parts, with the part
 * number and the file as form parts. The blocking form returns the converted UploadPostResponse
 * and the async form hands it to a Callback; both declare the checked UnauthorizedException.
 */
package com.torterex.cloud.proxy;

import com.torterex.cloud.domain.exceptions.UnauthorizedException;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

public interface UploadService {

	@Multipart
    @POST("/v1/uploads/{upload_id}/parts")
    public UploadPostResponse getPartsByUploadsUpload_id(
            @Path("upload_id") String upload_id,
            @Part("part_number") int part_number,
            @Part("file") TypedFile file)
            throws UnauthorizedException;

    /**
     * Nested in an interface, so it is implicitly static; it carries the id, upload id, part
     * number and file size from the reply.
     */
    public class UploadPostResponse {

        public int id;
        public String upload_id;
        public int part_number;
        public int file_size;

    }

	/**
     * 
     * (ASYNC)
     * 
     */
	@Multipart
    @POST("/v1/uploads/{upload_id}/parts")
    public void getPartsByUploadsUpload_id(@Path("upload_id") String upload_id, @Part("part_number") int part_number, @Part("file") TypedFile file, Callback<UploadPostResponse> callback)
            throws UnauthorizedException;
	
}
