/*
 * Wraps the media REST service in methods that return CloudResponse or PagedCloudResponse objects
 * instead of throwing network errors. Most methods send requests through the MediaService client
 * built from the access token, turn a RetrofitError into a fail response, and rethrow
 * UnauthorizedException so the caller can react to an expired or invalid token. getVerticals and
 * getGoProProducts do not use that client; they open their own connection or RestAdapter against
 * TokenConstants.getBaseEndpoint(). Raw service objects become model objects through the nested
 * ITransform classes, which share the comma-string helpers setLocation and handleGearIds. The
 * three direct-upload response types are first copied into DirectUploadResponse so that one
 * transformer can build a CloudDirectUpload from any of them.
 */
package com.torterex.cloud.adapter.mediaService;

import android.text.TextUtils;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.adapter.PagedCloudResponse;
import com.torterex.cloud.adapter.mediaService.model.CloudDirectUpload;
import com.torterex.cloud.adapter.mediaService.model.CloudDirectUploadUrl;
import com.torterex.cloud.adapter.mediaService.model.CloudHiLightTag;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaType;
import com.torterex.cloud.adapter.mediaService.model.CloudPublishingState;
import com.torterex.cloud.adapter.mediaService.model.CloudUpload;
import com.torterex.cloud.adapter.mediaService.model.CloudUploadPart;
import com.torterex.cloud.adapter.mediaService.model.GoProProduct;
import com.torterex.cloud.adapter.mediaService.model.Vertical;
import com.torterex.cloud.domain.RestAdapterFactory;
import com.torterex.cloud.domain.ResultKind;
import com.torterex.cloud.domain.TokenConstants;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.ChannelsProductService;
import com.torterex.cloud.proxy.ChannelsProductService.GoProProductInfo;
import com.torterex.cloud.proxy.codegen.MediaService;
import com.torterex.cloud.proxy.codegen.MediaService.CreateAdd_mediaByCollectionsCollection_idMediaRequest;
import com.torterex.cloud.proxy.codegen.MediaService.CreateAdd_mediaByCollectionsCollection_idMediaResponse;
import com.torterex.cloud.proxy.codegen.MediaService.CreateCollectionsMediaRequest;
import com.torterex.cloud.proxy.codegen.MediaService.CreateCollectionsMediaResponse;
import com.torterex.cloud.proxy.codegen.MediaService.CreateDirect_uploadsByMediaMedium_idRequest;
import com.torterex.cloud.proxy.codegen.MediaService.CreateDirect_uploadsByMediaMedium_idResponse;
import com.torterex.cloud.proxy.codegen.MediaService.CreateMediaRequest;
import com.torterex.cloud.proxy.codegen.MediaService.CreateMediaResponse;
import com.torterex.cloud.proxy.codegen.MediaService.CreateMomentsByMediaMedium_idRequest;
import com.torterex.cloud.proxy.codegen.MediaService.CreateMomentsByMediaMedium_idResponse;
import com.torterex.cloud.proxy.codegen.MediaService.CreateRemove_mediaByCollectionsCollection_idMediaRequest;
import com.torterex.cloud.proxy.codegen.MediaService.CreateRemove_mediaByCollectionsCollection_idMediaResponse;
import com.torterex.cloud.proxy.codegen.MediaService.DeleteCollectionsByCollection_idMediaResponse;
import com.torterex.cloud.proxy.codegen.MediaService.DeleteMediaRequest;
import com.torterex.cloud.proxy.codegen.MediaService.DeleteMediaResponse;
import com.torterex.cloud.proxy.codegen.MediaService.GetCollectionsByCollection_idMediaResponse;
import com.torterex.cloud.proxy.codegen.MediaService.GetCollectionsMediaResponse;
import com.torterex.cloud.proxy.codegen.MediaService.GetDirect_uploadsByIdByMediaMedium_idResponse;
import com.torterex.cloud.proxy.codegen.MediaService.GetMomentsByMediaMedium_idResponse;
import com.torterex.cloud.proxy.codegen.MediaService.GetSearchMediaResponse;
import com.torterex.cloud.proxy.codegen.MediaService.GetUploadStatusByDirect_uploadsIdByMediaMedium_idResponse;
import com.torterex.cloud.proxy.codegen.MediaService.GetUploadsByIdResponse;
import com.torterex.cloud.proxy.codegen.MediaService.MediaObj;
import com.torterex.cloud.proxy.codegen.MediaService.MediaObj.UrlsObj.ThumbnailObj;
import com.torterex.cloud.proxy.codegen.MediaService.UpdateCollectionsByCollection_idMediaRequest;
import com.torterex.cloud.proxy.codegen.MediaService.UpdateCollectionsByCollection_idMediaResponse;
import com.torterex.cloud.proxy.codegen.MediaService.UpdateCompleteByDirect_uploadsIdByMediaMedium_idRequest;
import com.torterex.cloud.proxy.codegen.MediaService.UpdateCompleteByDirect_uploadsIdByMediaMedium_idResponse;
import com.torterex.cloud.proxy.codegen.MediaService.UpdateMediaByIdRequest;
import com.torterex.common.GPNumberUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class MediaServiceAdapter {
    /**
     * Connect and read timeout in milliseconds, so 10 seconds each; only getVerticals applies it,
     * to its own HttpURLConnection.
     */
    private static final int TIMEOUT = 10000;
    private static final String VERTICALS_URL = "/v1/media/verticals";

    /**
     * Generated service client that carries the access token; every call except getVerticals and
     * getGoProProducts goes through it.
     */
    private final MediaService mRestClient;
    private final CloudUtil mUtil;

    /**
     * The token is fixed for the life of this adapter, so a new token needs a new
     * MediaServiceAdapter.
     */
    public MediaServiceAdapter(String accessToken) {
        mRestClient = new MediaService.RestClient(accessToken).getService();
        mUtil = new CloudUtil();
    }

    /**
     * Comma-separated field list sent as the "fields" query value by the paged getMedia, which
     * limits which MediaObj fields the server fills in for that call.
     */
    private static final String MEDIA_PROJECTION = "id,captured_at,content_title,content_description,type,filename,urls,gopro_user_id,moments_count,is_public,location,location_name,verticals,source_duration,products,highlighted,deleted_at,publish_state";

    /**
     * Makes one request for the collection list, then one more request per collection to fetch its
     * media ids; three collections therefore cost four calls. A RetrofitError from any of these
     * calls discards all collections and returns a single fail response.
     */
    public CloudResponse<CloudMediaCollection> getCollections() throws UnauthorizedException {
        CloudResponse<CloudMediaCollection> response;
        try {
            List<GetCollectionsMediaResponse> data = mRestClient.getCollectionsMedia();

            List<CloudMediaCollection> result = mUtil.transform(data, new CloudCollectionTransformer());

            for (CloudMediaCollection cloudMediaCollection : result) {
                // Asks only for the "id" field, because the collection model needs media ids and
                // not full media objects.
                GetCollectionsByCollection_idMediaResponse mediaIds = mRestClient.getCollectionsByCollection_idMedia(
                        String.valueOf(cloudMediaCollection.getCloudId()), CloudUtil.buildQueryMap("fields", "id"));

                for (MediaObj media : mediaIds.media) {
                    // An id that does not parse falls back to CloudMedia.INVALID_MEDIUM_ID, and
                    // the check below adds only parsed ids that are zero or greater.
                    long mediaCloudId = GPNumberUtil.tryParseLong(media.id, CloudMedia.INVALID_MEDIUM_ID);
                    if (mediaCloudId >= 0) {
                        cloudMediaCollection.addMediaId(mediaCloudId);
                    }
                }
            }

            response = new CloudResponse<>(result);
        } catch (UnauthorizedException ue) {
            // Rethrown rather than turned into a fail response, so callers can handle
            // authorization separately from ordinary request failures; the same pattern recurs in
            // the methods below.
            throw ue;
        } catch (RetrofitError error) {
            // Any other Retrofit failure, such as a network or HTTP error, becomes a fail response
            // that carries the error instead of propagating.
            response = CloudResponse.newFailInstance(error);
        }
        return response;
    }

    /**
     * Sends the given CollectionObj as the update body for the collection id in the path, and maps
     * the server's reply back into a CloudMediaCollection.
     */
    public CloudResponse<CloudMediaCollection> updateCollection(long collection_Id,
            UpdateCollectionsByCollection_idMediaRequest.CollectionObj collection) throws UnauthorizedException {
        UpdateCollectionsByCollection_idMediaRequest request = new UpdateCollectionsByCollection_idMediaRequest();
        request.collection = collection;

        CloudResponse<CloudMediaCollection> response;
        try {
            UpdateCollectionsByCollection_idMediaResponse collectionResponse = mRestClient
                    .updateCollectionsByCollection_idMedia(String.valueOf(collection_Id), request);

            response = new CloudResponse<>(new CloudUpdateCollectionResponseTransformer().transform(collectionResponse));

        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError error) {
            response = CloudResponse.newFailInstance(error);
        }
        return response;

    }

    /**
     * Builds a create request from the collection's title, posts it, and returns the collection
     * the server created with its newly assigned id.
     */
    public CloudResponse<CloudMediaCollection> createCollections(CloudMediaCollection collection)
            throws UnauthorizedException {
        CreateCollectionsMediaRequest request = new CreateCollectionsMediaRequest();

        CreateCollectionsMediaRequest.CollectionObj requestObj = new CreateCollectionsMediaRequest.CollectionObj();
        request.collection = requestObj;
        // The title is the only field copied from the model, so other values on the passed
        // collection, including media ids, are not sent.
        requestObj.title = collection.getTitle();

        CloudResponse<CloudMediaCollection> response;
        try {

            CreateCollectionsMediaResponse collectionResponse = mRestClient.createCollectionsMedia(request);
            response = new CloudResponse<>(new CloudCollectionResponseTransformer().transform(collectionResponse));

        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError error) {
            response = CloudResponse.newFailInstance(error);
        }
        return response;
    }

    /**
     * Adds one media item to a collection and returns the server's message text as the data of the
     * response.
     */
    public CloudResponse<String> addMediaToCollection(long collectionCloudId, long mediaCloudId)
            throws UnauthorizedException {

        CreateAdd_mediaByCollectionsCollection_idMediaRequest request = new CreateAdd_mediaByCollectionsCollection_idMediaRequest();
        // The collection id goes both into the path argument and into the body, and media_ids is a
        // one-element array holding the single medium.
        request.id = String.valueOf(collectionCloudId);
        request.media_ids = new String[] {String.valueOf(mediaCloudId)};

        CloudResponse<String> response;
        try {
            CreateAdd_mediaByCollectionsCollection_idMediaResponse collectionResponse = mRestClient
                    .createAdd_mediaByCollectionsCollection_idMedia(String.valueOf(collectionCloudId), request);

            response = new CloudResponse<String>(collectionResponse.message);

        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError error) {
            response = CloudResponse.newFailInstance(error);
        }
        return response;
    }

    /**
     * Mirrors addMediaToCollection with the remove endpoint: one medium id in a one-element array,
     * and the server message is returned.
     */
    public CloudResponse<String> removeMediaFromCollection(long collection_id, long mediaCloudId)
            throws UnauthorizedException {

        CreateRemove_mediaByCollectionsCollection_idMediaRequest request = new CreateRemove_mediaByCollectionsCollection_idMediaRequest();
        request.id = String.valueOf(collection_id);
        request.media_ids = new String[] {String.valueOf(mediaCloudId)};

        CloudResponse<String> response;
        try {
            CreateRemove_mediaByCollectionsCollection_idMediaResponse collectionResponse = mRestClient
                    .createRemove_mediaByCollectionsCollection_idMedia(String.valueOf(collection_id), request);

            response = new CloudResponse<>(collectionResponse.message);

        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError error) {
            response = CloudResponse.newFailInstance(error);
        }
        return response;
    }

    /**
     * Deletes a collection by id and returns the server's message; this method does not touch the
     * media inside the collection.
     */
    public CloudResponse<String> deleteCollection(long collection_id) throws UnauthorizedException {
        CloudResponse<String> response;
        try {
            DeleteCollectionsByCollection_idMediaResponse deleteCollectionsByCollection_idMedia = mRestClient
                    .deleteCollectionsByCollection_idMedia(String.valueOf(collection_id));

            response = new CloudResponse<String>(deleteCollectionsByCollection_idMedia.message);

        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }

        return response;
    }

    /**
     * Fetches the media of one collection with urls=true so that the transformer can read
     * thumbnails and proxies; profileUrlTemplate is passed on to build share URLs.
     */
    public CloudResponse<CloudMedia> getMediaInCollection(long collectionCloudId, final String profileUrlTemplate) throws UnauthorizedException {

        CloudResponse<CloudMedia> response;
        try {
            // Unlike the other methods, this try block has no separate UnauthorizedException
            // clause, only the RetrofitError catch below.
            GetCollectionsByCollection_idMediaResponse mediaData = mRestClient.getCollectionsByCollection_idMedia(
                    String.valueOf(collectionCloudId), CloudUtil.buildQueryMap("urls", "true"));

            response = new CloudResponse<>(mUtil.transform(mediaData.media, new CloudMediaTransformer(profileUrlTemplate)));
        } catch (RetrofitError error) {
            response = CloudResponse.newFailInstance(error);
        }
        return response;
    }

    /**
     * <b>This method makes multiple paged server calls accumulating media along the way</b>
     */
    public CloudResponse<CloudMedia> getMedia(final String profileUrlTemplate) throws UnauthorizedException {
        // Requests media page by page, newest capture date first, collects every MediaObj into one
        // list, and transforms the list only after the last page arrives. A RetrofitError on any
        // page discards the pages already fetched.
        CloudResponse<CloudMedia> response;
        try {
            ArrayList<MediaObj> result = new ArrayList<>();

            // Iterate to get all Media
            int page = 1;
            // At least one request is always made; with a total page count of 0 the first pass
            // sets page to 2, which is greater than 0, and the loop ends.
            while (true) {
                GetSearchMediaResponse data = mRestClient.getSearchMedia(CloudUtil.buildQueryMap("urls", "true", "page",
                        String.valueOf(page), "sort_direction", "DESC", "order_by", "captured_at"));
                // The next page number comes from the page the server reports, not from the local
                // counter, so the loop follows whatever page the server says it returned.
                page = data.pages.current;
                int totalPages = data.pages.total;
                result.addAll(Arrays.asList(data.media));
                // Example with 3 total pages: pages 1, 2 and 3 are fetched, and after the third,
                // page becomes 4, which exceeds 3 and breaks the loop.
                page++;
                if (page > totalPages) {
                    break;
                }
            }

            // All accumulated media go through one CloudMediaTransformer, so every item shares the
            // same profile URL template.
            response = new CloudResponse<>(
                    mUtil.transform(result, new CloudMediaTransformer(profileUrlTemplate)));
        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Fetches a single page of media updated since the given time.
     */
    public PagedCloudResponse<CloudMedia> getMedia(int page, int perPage, final Date lastSyncTime,
            final String profileUrlTemplate) throws UnauthorizedException {
        PagedCloudResponse<CloudMedia> response;
        try {
            // Fetches one page of media changed after lastSyncTime, sent in UTC form, limited to
            // the MEDIA_PROJECTION fields and sorted newest capture first.
            GetSearchMediaResponse data = mRestClient.getSearchMedia(CloudUtil.buildQueryMap("updated_since",
                    CloudUtil.toUTC(lastSyncTime), "urls", "true",
                    "fields", MEDIA_PROJECTION,
                    "page", String.valueOf(page),
                    "per_page", String.valueOf(perPage),
                    "sort_direction", "DESC", "order_by", "captured_at"));

            // The paged result records the page and perPage that were requested together with the
            // server's total page count, so the caller decides whether to ask for the next page.
            response = new PagedCloudResponse<>(
                    mUtil.transform(data.media, new CloudMediaTransformer(profileUrlTemplate)),
                    page, data.pages.total, perPage);

        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = PagedCloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Loads one medium by its id string and transforms it with the given share URL template.
     */
    public CloudResponse<CloudMedia> getMediaById(String mediumId, final String profileUrlTemplate) throws UnauthorizedException {
        CloudResponse<CloudMedia> response;
        try {
            MediaObj mediaObj = mRestClient.getMediaById(mediumId);

            response = new CloudResponse<>(
                    new CloudMediaTransformer(profileUrlTemplate).transform(mediaObj));
        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Sends a delete request for one medium and returns the server's message text.
     */
    public CloudResponse<String> deleteMedia(long mediaCloudId) throws UnauthorizedException {

        DeleteMediaRequest request = new DeleteMediaRequest();
        request.id = String.valueOf(mediaCloudId);
        // Requests a non-permanent delete; the model later carries any server deleted_at value
        // through setDeletedAt.
        request.permanent = false;
        CloudResponse<String> response;
        try {
            DeleteMediaResponse deleteMedia = mRestClient.deleteMedia(request);
            response = new CloudResponse<>(deleteMedia.message);

        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = PagedCloudResponse.newFailInstance(e);
        }
        return response;

    }

    /**
     * Sends only the id and a map built from mediaObj by CloudUtil.getAssignedFieldsAsMap, then
     * returns the updated medium as the server echoes it back.
     */
    public CloudResponse<CloudMedia> updateMedia(long mediaCloudId, UpdateMediaByIdRequest.MediumObj mediaObj) throws UnauthorizedException {

        Map<String, Object> params = new HashMap<>();
        params.put("id", String.valueOf(mediaCloudId));
        // The fields are nested under the "medium" key of the request parameters, beside the id.
        params.put("medium", CloudUtil.getAssignedFieldsAsMap(mediaObj));

        CloudResponse<CloudMedia> response;
        try {
            MediaObj media = mRestClient.updateMediaById(String.valueOf(mediaCloudId), params);

            // A null template is passed, so the returned media never has a share URL set by this
            // path.
            response = new CloudResponse<>(new CloudMediaTransformer(null).transform(media));

        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Searches one page of media that have moments and were updated since lastSyncTime, ordered by
     * creation time, then makes a separate getHiLightsForMedia call for each medium on that page.
     * A page of 20 media therefore costs 21 requests.
     */
    public PagedCloudResponse<CloudHiLightTag> getHiLights(final Date lastSyncTime, int page, int perPage) throws UnauthorizedException {
        PagedCloudResponse<CloudHiLightTag> response;
        try {
            GetSearchMediaResponse data = mRestClient.getSearchMedia(CloudUtil.buildQueryMap("is_moments",
                    String.valueOf(Boolean.TRUE), "updated_since", CloudUtil.toUTC(lastSyncTime), "page",
                    String.valueOf(page), "order_by", "created_at"));

            List<CloudHiLightTag> tags = new ArrayList<CloudHiLightTag>();
            for (MediaObj video : data.media) {

                // A media id that does not parse is sent as 0.
                CloudResponse<CloudHiLightTag> mediaTags = getHiLightsForMedia(GPNumberUtil.tryParseLong(video.id, 0));
                // A failed moments request for one medium is skipped, so the page still returns
                // the tags of the other media; only UnauthorizedException from that call stops the
                // whole page.
                if (mediaTags.getResult() == ResultKind.Success) {
                    tags.addAll(mediaTags.getData());
                }

            }

            // Paging values all come from the server's search response, describing media pages
            // rather than tag counts.
            response = new PagedCloudResponse<>(tags, data.pages.current, data.pages.total, data.pages.per_page);

        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = PagedCloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Fetches all moments of one medium and maps each one to a CloudHiLightTag with
     * HiLightTagTransformer.
     */
    public CloudResponse<CloudHiLightTag> getHiLightsForMedia(long mediaCloudId) throws UnauthorizedException {

        CloudResponse<CloudHiLightTag> response;
        try {
            response = new CloudResponse<>(mUtil.transform(mRestClient.getMomentsByMediaMedium_id(String.valueOf(mediaCloudId)),
                    new HiLightTagTransformer()));
        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Creates a moment at the tag's time on its medium; the medium id goes both into the path and
     * into the request body.
     */
    public CloudResponse<CloudHiLightTag> createHiLightTag(CloudHiLightTag tag) throws UnauthorizedException {

        CreateMomentsByMediaMedium_idRequest request = new CreateMomentsByMediaMedium_idRequest();
        request.medium_id = String.valueOf(tag.getMediaCloudId());
        request.time = tag.getTime();

        CloudResponse<CloudHiLightTag> response;
        try {
            response = new CloudResponse<>(new CreateHiLightTagTransformer()
                    .transform(mRestClient.createMomentsByMediaMedium_id(String.valueOf(tag.getMediaCloudId()), request)));
        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Fetches the verticals list with a plain HttpURLConnection and VerticalsParser instead of the
     * Retrofit client, so no access token is attached here and UnauthorizedException cannot arise.
     */
    public CloudResponse<Vertical> getVerticals() {

        CloudResponse<Vertical> response = null;
        HttpURLConnection connection = null;
        try {
            // Note: We can use a Retrofit RestAdapter instead of doing this custom HTTP and Parsing
            connection = (HttpURLConnection) new URL(TokenConstants.getBaseEndpoint() + VERTICALS_URL)
                    .openConnection();
            // Both timeouts apply, so a slow connect or a stalled read each fail after 10 seconds
            // and reach the IOException branch.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            // Integer division keeps only the status class: 200 and 204 both give 2, while 404
            // gives 4 and goes to the fail branch.
            if (connection.getResponseCode() / 100 == 2) {
                VerticalsParser parser = new VerticalsParser();
                List<Vertical> verticals = parser.parse(connection.getInputStream());
                response = new CloudResponse<Vertical>(verticals);
            } else {
                // Non-2xx replies become a fail response that carries the HTTP status code with
                // ResultKind.Fail.
                response = CloudResponse.newFailInstance(connection.getResponseCode(), ResultKind.Fail);
            }
        } catch (IOException ex) {
            // Covers connection failures, timeouts and read errors alike; the specific exception
            // is not kept in the response.
            response = CloudResponse.newFailInstance(ResultKind.IOException);
        } catch (ParseException ex) {
            response = CloudResponse.newFailInstance(ResultKind.ParseException);
        } finally {
            // The connection is disconnected on success, on failure and on parse errors, since
            // this finally block runs on every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Builds a fresh RestAdapter and ChannelsProductService on each call, not the token-bound
     * client, and maps each product into a GoProProduct with its title, buy id and XL thumbnail
     * image.
     */
    public CloudResponse<GoProProduct> getGoProProducts() {
        RestAdapter restAdapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint());
        ChannelsProductService restProductService = restAdapter.create(ChannelsProductService.class);

        CloudResponse<GoProProduct> response;
        try {
            List<GoProProductInfo> products = restProductService.getGoProProducts();
            ArrayList<GoProProduct> result = new ArrayList<>();
            for (GoProProductInfo product : products) {
                // The thumbnail comes from product.thumbnail.xl.image, so the product info must
                // carry that nested XL entry for the product to be mapped.
                GoProProduct gp = new GoProProduct.Builder().setName(product.title).setProductId(product.buy_id)
                        .setThumbnailUrl(product.thumbnail.xl.image)
                        .build();
                result.add(gp);
            }
            response = new CloudResponse<>(result);
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }

        return response;
    }

    /**
     * Fetches upload details by the given gumi with caller-supplied query parameters and converts
     * them with CloudUploadTransformer.
     */
    public CloudResponse<CloudUpload> getUploadsbyId(String gumi, Map<String, String> queryMap)
            throws UnauthorizedException {
        CloudResponse<CloudUpload> response;
        try {
            GetUploadsByIdResponse uploadsByIdResponse = mRestClient.getUploadsById(gumi, queryMap);
            CloudUpload cloudUpload = new CloudUploadTransformer().transform(uploadsByIdResponse);
            response = new CloudResponse<>(cloudUpload);
        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Posts the caller's create request as is and maps the reply with CreateCloudMediaTransformer,
     * which sets no URLs, previews or proxies.
     */
    public CloudResponse<CloudMedia> createMedia(CreateMediaRequest mediaRequest)
            throws UnauthorizedException {

        CloudResponse<CloudMedia> response;
        try {
            CreateMediaResponse createMediaResponse = mRestClient.createMedia(mediaRequest);
            CloudMedia cloudMedia = new CreateCloudMediaTransformer().transform(createMediaResponse);

            response = new CloudResponse<>(cloudMedia);
        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Starts a direct upload for the medium named in the request and returns the upload with its
     * per-part authorized URLs.
     */
    public CloudResponse<CloudDirectUpload> createDirectUpload(CreateDirect_uploadsByMediaMedium_idRequest createUploadRequest)
            throws UnauthorizedException {

        CloudResponse<CloudDirectUpload> response;
        try {
            // The medium id for the path is read from the request itself, so it must be filled in
            // before this call.
            CreateDirect_uploadsByMediaMedium_idResponse createUploadResponse = mRestClient
                    .createDirect_uploadsByMediaMedium_id(createUploadRequest.medium_id, createUploadRequest);
            CloudDirectUpload directUpload = new CloudDirectUploadTransformer()
                    .transform(new DirectUploadResponse(createUploadResponse));

            response = new CloudResponse<>(directUpload);
        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Reads a direct upload; when the multipart upload is still incomplete, a second request
     * fetches per-part status so each returned URL can be marked with its part's recorded size.
     */
    public CloudResponse<CloudDirectUpload> getDirectUpload(long mediumId, long uploadId) throws UnauthorizedException {

        CloudResponse<CloudDirectUpload> response;

        try {
            GetDirect_uploadsByIdByMediaMedium_idResponse getUploadResponse = mRestClient
                    .getDirect_uploadsByIdByMediaMedium_id(String.valueOf(mediumId), String.valueOf(uploadId));
            CloudDirectUpload directUpload;
            // For a completed upload no status request is made, and the URLs carry no status
            // values.
            if (!getUploadResponse.multipart_upload_complete) {
                // Get upload status for which parts are actually uploaded in case of multiple part upload
                GetUploadStatusByDirect_uploadsIdByMediaMedium_idResponse getStatusResponse = mRestClient
                        .GetUploadStatusByDirect_uploadsIdByMediaMedium_id(String.valueOf(mediumId), String.valueOf(uploadId));
                directUpload = new CloudDirectUploadTransformer()
                        .transform(new DirectUploadResponse(getUploadResponse), getStatusResponse);
            } else {
                // Same conversion without status, equivalent to passing null as the status
                // argument.
                directUpload = new CloudDirectUploadTransformer()
                        .transform(new DirectUploadResponse(getUploadResponse));
            }

            response = new CloudResponse<>(directUpload);
        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Marks a direct upload complete on the server and returns the upload as the server reports it
     * afterwards.
     */
    public CloudResponse<CloudDirectUpload> completeDirectUpload(long mediumId, long uploadId) throws UnauthorizedException {

        CloudResponse<CloudDirectUpload> response;
        try {
            // An empty request object is sent as the body; the medium and upload ids travel in the
            // path.
            UpdateCompleteByDirect_uploadsIdByMediaMedium_idResponse completeUploadResponse = mRestClient
                    .updateCompleteByDirect_uploadsIdByMediaMedium_id(String.valueOf(mediumId), String.valueOf(uploadId),
                            new UpdateCompleteByDirect_uploadsIdByMediaMedium_idRequest());

            CloudDirectUpload directUpload = new CloudDirectUploadTransformer()
                    .transform(new DirectUploadResponse(completeUploadResponse));

            response = new CloudResponse<>(directUpload);
        } catch (UnauthorizedException ue) {
            throw ue;
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    //----------------------------------------------------------------------------------------------
    //---------------------------------- Media Transformers ----------------------------------------
    //----------------------------------------------------------------------------------------------

    public static class CloudCollectionTransformer implements CloudUtil.ITransform<GetCollectionsMediaResponse,CloudMediaCollection> {

        @Override
        public CloudMediaCollection transform(GetCollectionsMediaResponse cloudCollection) {

            // A collection id that does not parse becomes 0.
            return new CloudMediaCollection(
                    GPNumberUtil.tryParseLong(cloudCollection.id, 0),
                    cloudCollection.gopro_user_id,
                    cloudCollection.title);
        }
        
    }
    
    /**
     * Same mapping as CloudCollectionTransformer, for the update response type, with 0 for an
     * unparseable id.
     */
    public static class CloudUpdateCollectionResponseTransformer implements CloudUtil.ITransform<UpdateCollectionsByCollection_idMediaResponse,CloudMediaCollection> {

        @Override
        public CloudMediaCollection transform(UpdateCollectionsByCollection_idMediaResponse cloudCollection) {

            return new CloudMediaCollection(
                    GPNumberUtil.tryParseLong(cloudCollection.id, 0),
                    cloudCollection.gopro_user_id,
                    cloudCollection.title);
        }

    }
    
    /**
     * Same mapping again, for the create response type, with 0 for an unparseable id.
     */
    public static class CloudCollectionResponseTransformer implements CloudUtil.ITransform<CreateCollectionsMediaResponse,CloudMediaCollection> {

        @Override
        public CloudMediaCollection transform(CreateCollectionsMediaResponse cloudCollection) {

            return new CloudMediaCollection(
                    GPNumberUtil.tryParseLong(cloudCollection.id, 0),
                    cloudCollection.gopro_user_id,
                    cloudCollection.title);
        }

    }

    /**
     * Converts one MediaObj into CloudMedia: copies scalar fields, parses id-like strings,
     * optionally builds a share URL, decides the valid flag, and collects preview images and proxy
     * videos from the URL entries. It reads media.urls directly, so each MediaObj passed in needs
     * a urls object.
     */
    public static class CloudMediaTransformer implements CloudUtil.ITransform<MediaObj,CloudMedia> {
        /**
         * Template for share URLs; null means no share URL is set on any media this instance
         * builds.
         */
        private final String mProfileUrlTemplate;

        public CloudMediaTransformer(String profileUrlTemplate) {
            mProfileUrlTemplate = profileUrlTemplate;
        }

        @Override
        public CloudMedia transform(MediaObj media) {
            // An unparseable id falls back to CloudMedia.INVALID_MEDIUM_ID, while verticals and
            // parent_id below fall back to 0.
            long cloudId = GPNumberUtil.tryParseLong(media.id, CloudMedia.INVALID_MEDIUM_ID);

            // Duration is rounded to the nearest whole unit, so 12.5 becomes 13 and 12.4 becomes
            // 12.
            CloudMedia.Builder cloudMediaBuilder = new CloudMedia.Builder()
                    .setCloudId(cloudId)
                    .setGoProUserId(media.gopro_user_id)
                    .setFilename(media.filename)
                    .setDuration(Math.round(media.source_duration))
                    .setType(media.type)
                    .setPublishingState(CloudPublishingState.fromCloud(media.publish_state))
                    .setTitle(media.content_title)
                    .setDescription(media.content_description)
                    .setFavorited(media.highlighted)
                    .setHiLightCount(media.moments_count)
                    .setPublic(media.is_public)
                    .setDeletedAt(media.deleted_at)
                    .setLocationName(media.location_name)
                    .setActivityId(GPNumberUtil.tryParseLong(media.verticals, 0))
                    .setCaptureDate(media.captured_at)
                    .setParentCloudId(GPNumberUtil.tryParseLong(media.parent_id, 0));

            // The share URL is built from the template and the whole MediaObj by
            // CloudUtil.urlFromTemplate.
            if (mProfileUrlTemplate != null) {
                cloudMediaBuilder.setShareUrl(CloudUtil.urlFromTemplate(mProfileUrlTemplate, media));
            }

            // The gumi is taken from the source entry's format only when a source entry exists;
            // otherwise it stays unset.
            if (media.urls.source != null) {
                cloudMediaBuilder.setGumi(media.urls.source.format.gumi);
            }

            // The media is flagged valid only when its type is playable and all four of thumbnail,
            // first frame, low-res proxy and proxy carry a non-empty src; failing any check leaves
            // the flag at the builder's default.
            if (CloudMediaType.getType(media.type).isPlayable()
                && isPresent(media.urls.thumbnail)
                && isPresent(media.urls.first_frame)
                && isPresent(media.urls.low_res_proxy_mp4)
                && isPresent(media.urls.proxy_mp4)) {

                cloudMediaBuilder.setIsValid(true);
            }

            // Location and gear ids arrive as comma-separated strings and are parsed by the shared
            // static helpers below.
            setLocation(cloudMediaBuilder, media.location);
            handleGearIds(cloudMediaBuilder, media.products);
            // Previews are added in a fixed order: thumbnail, large, then image_large, each only
            // when present.
            handlePreviewImage(cloudMediaBuilder, media.urls.thumbnail);
            handlePreviewImage(cloudMediaBuilder, media.urls.large);
            handlePreviewImage(cloudMediaBuilder, media.urls.image_large);
            // Proxies are added low-res first, then full proxy, each only when present.
            handleProxyVideo(cloudMediaBuilder, media.urls.low_res_proxy_mp4);
            handleProxyVideo(cloudMediaBuilder, media.urls.proxy_mp4);
            return cloudMediaBuilder.build();
        }

        /**
         * Adds a preview image built from the entry's src and format data; unparseable id, height
         * or width become 0.
         */
        private void handlePreviewImage(CloudMedia.Builder builder, ThumbnailObj thumb) {
            if (isPresent(thumb)) {
                builder.addPreviewImage(new CloudMedia.PreviewImage(
                        GPNumberUtil.tryParseLong(thumb.format.id, 0),
                        thumb.src,
                        GPNumberUtil.tryParseInt(thumb.format.height, 0),
                        GPNumberUtil.tryParseInt(thumb.format.width, 0),
                        thumb.format.filename,
                        thumb.format.gumi));
            }
        }

        /**
         * Like handlePreviewImage but also parses fps as a double, defaulting to 0, and adds a
         * proxy video instead.
         */
        private void handleProxyVideo(CloudMedia.Builder builder, ThumbnailObj thumb) {
            if (isPresent(thumb)) {
                builder.addProxyVideo(new CloudMedia.ProxyVideo(
                        GPNumberUtil.tryParseLong(thumb.format.id, 0),
                        thumb.src,
                        GPNumberUtil.tryParseInt(thumb.format.height, 0),
                        GPNumberUtil.tryParseInt(thumb.format.width, 0),
                        GPNumberUtil.tryParseDouble(thumb.format.fps, 0),
                        thumb.format.filename,
                        thumb.format.gumi));
            }
        }

        /**
         * An entry counts as present only if it is non-null and its src is neither null nor the
         * empty string.
         */
        private boolean isPresent(ThumbnailObj obj) {
            return (obj != null)
                    && (obj.src != null)
                    && (!TextUtils.isEmpty(obj.src));
        }

    }

    /**
     * Maps a create-media reply into CloudMedia. Publishing state is set to UnPublished instead of
     * being read from the reply, capture date comes from capture_date, and no duration, URLs,
     * previews or proxies are set.
     */
    public static class CreateCloudMediaTransformer implements CloudUtil.ITransform<CreateMediaResponse,CloudMedia> {
        @Override
        public CloudMedia transform(CreateMediaResponse media) {
            // An unparseable id gives CloudMedia.INVALID_MEDIUM_ID, as in CloudMediaTransformer.
            long cloudId = GPNumberUtil.tryParseLong(media.id, CloudMedia.INVALID_MEDIUM_ID);

            CloudMedia.Builder cloudMediaBuilder = new CloudMedia.Builder()
                    .setCloudId(cloudId)
                    .setGoProUserId(media.gopro_user_id)
                    .setFilename(media.filename)
                    .setType(media.type)
                    .setPublishingState(CloudPublishingState.UnPublished)
                    .setTitle(media.content_title)
                    .setDescription(media.content_description)
                    .setFavorited(media.highlighted)
                    .setHiLightCount(media.moments_count)
                    .setPublic(media.is_public)
                    .setDeletedAt(media.deleted_at)
                    .setActivityId(GPNumberUtil.tryParseLong(media.verticals, 0))
                    .setCaptureDate(media.capture_date);

            setLocation(cloudMediaBuilder, media.location);
            handleGearIds(cloudMediaBuilder, media.products);

            return cloudMediaBuilder.build();
        }
    }

    /**
     * Converts an upload response, with its parts, into CloudUpload; the remaining fields are
     * copied unchanged.
     */
    public static class CloudUploadTransformer implements CloudUtil.ITransform<GetUploadsByIdResponse,CloudUpload> {
        @Override
        public CloudUpload transform(GetUploadsByIdResponse getUploadsByIdResponse) {
            List<CloudUploadPart> parts = new ArrayList<>();
            // A null parts array gives an empty parts list instead of null.
            if (getUploadsByIdResponse.parts != null) {
                CloudUploadPartTransformer partTransformer = new CloudUploadPartTransformer();
                for (GetUploadsByIdResponse.PartsObj part : getUploadsByIdResponse.parts) {
                    parts.add(partTransformer.transform(part));
                }
            }
            // Both ids parse as base 10, and a null or non-numeric string leaves the value at 0,
            // because Long.parseLong reports both as NumberFormatException.
            long upload_id = 0;
            try {
                upload_id = Long.parseLong(getUploadsByIdResponse.id, 10);
            } catch (NumberFormatException ignored) {
            }
            long medium_id = 0;
            try {
                medium_id = Long.parseLong(getUploadsByIdResponse.medium_id, 10);
            } catch (NumberFormatException ignored) {
            }
            return new CloudUpload.Builder()
                    .setParts(parts)
                    .setId(upload_id)
                    .setMediumId(medium_id)
                    .setMultipartUploadComplete(getUploadsByIdResponse.multipart_upload_complete)
                    .setMediumFormat(getUploadsByIdResponse.medium_format)
                    .setFileSize(getUploadsByIdResponse.file_size)
                    .setPartSize(getUploadsByIdResponse.part_size)
                    .setProfile(getUploadsByIdResponse.profile)
                    .setWidth(getUploadsByIdResponse.width)
                    .setHeight(getUploadsByIdResponse.height)
                    .setFps(getUploadsByIdResponse.fps)
                    .setBitrate(getUploadsByIdResponse.bitrate)
                    .setTranscodeSource(getUploadsByIdResponse.transcode_source)
                    .setGumi(getUploadsByIdResponse.gumi)
                    .setFilename(getUploadsByIdResponse.filename)
                    .setAvailable(getUploadsByIdResponse.available)
                    .setFileExtension(getUploadsByIdResponse.file_extension)
                    .setForceTranscoding(getUploadsByIdResponse.force_transcoding).build();
        }
    }

    /**
     * Copies the four part fields directly, with no parsing or defaults.
     */
    public static class CloudUploadPartTransformer implements CloudUtil.ITransform<GetUploadsByIdResponse.PartsObj,CloudUploadPart> {
        @Override
        public CloudUploadPart transform(GetUploadsByIdResponse.PartsObj partsObj) {
            return new CloudUploadPart.Builder()
                    .setId(partsObj.id)
                    .setUploadId(partsObj.upload_id)
                    .setPartNumber(partsObj.part_number)
                    .setFileSize(partsObj.file_size).build();
        }
    }

    /**
     * Builds CloudDirectUpload from the unified DirectUploadResponse and, when given, merges
     * per-part status into the per-part upload URLs.
     */
    public static class CloudDirectUploadTransformer implements CloudUtil.ITransform<DirectUploadResponse, CloudDirectUpload> {
        /**
         * Single-argument form used where there is no status to merge; it delegates with a null
         * status.
         */
        public CloudDirectUpload transform(DirectUploadResponse createUpload) {
            return transform(createUpload, null);
        }

        /**
         * The status map keys part number to size. For example, status parts {1: 500, 2: 300} with
         * authorizations for parts 1, 2 and 3 give URLs whose status is 500, 300 and unset.
         */
        public CloudDirectUpload transform(DirectUploadResponse createUpload, GetUploadStatusByDirect_uploadsIdByMediaMedium_idResponse uploadStatus) {
            // Iterating though all URLs to get CloudDirectUploadUrl
            List<CloudDirectUploadUrl> uploadUrls = new ArrayList<>();
            HashMap<Integer, Integer> statusMap = new HashMap<>();

            // A null status or null parts list leaves the map empty, so no URL gets a status.
            if (uploadStatus != null && uploadStatus.parts != null) {
                for (GetUploadStatusByDirect_uploadsIdByMediaMedium_idResponse.Parts s : uploadStatus.parts) {
                    statusMap.put(s.part_number, s.size);
                }
            }

            // A null authorizations array, as produced from a completion reply, yields an empty
            // URL list.
            if (createUpload.authorizations != null) {
                for (DirectUploadResponse.AuthorizationsObj authorizationsObj : createUpload.authorizations) {
                    CloudDirectUploadUrl directUploadUrl = new CloudDirectUploadUrlTransformer().transform(authorizationsObj);
                    // When the status lists a part number twice, the later entry overwrote the
                    // earlier in the map, so its size is used.
                    Integer status = statusMap.get(directUploadUrl.getPart());
                    if (status != null) {
                        directUploadUrl.setStatus(status);
                    }
                    uploadUrls.add(directUploadUrl);
                }
            }

            // Ids are parsed in base 10 with 0 for a null or non-numeric value, the same rule as
            // in CloudUploadTransformer.
            long upload_id = 0;
            try {
                upload_id = Long.parseLong(createUpload.id, 10);
            } catch (NumberFormatException ignored) {
            }
            long medium_id = 0;
            try {
                medium_id = Long.parseLong(createUpload.medium_id, 10);
            } catch (NumberFormatException ignored) {
            }

            return new CloudDirectUpload.Builder()
                    .setUploadId(upload_id)
                    .setMediumId(medium_id)
                    .setMultipartUploadComplete(createUpload.multipart_upload_complete)
                    .setForceTranscoding(createUpload.force_transcoding)
                    .setMediumFormat(createUpload.medium_format)
                    .setFileSize(createUpload.file_size)
                    .setPartSize(createUpload.part_size)
                    .setProfile(createUpload.profile)
                    .setWidth(createUpload.width)
                    .setHeight(createUpload.height)
                    .setFps(createUpload.fps)
                    .setBitrate(createUpload.bitrate)
                    .setTranscodeSource(createUpload.transcode_source)
                    .setGumi(createUpload.gumi)
                    .setFilename(createUpload.filename)
                    .setFileExtension(createUpload.file_extension)
                    .setDirecUploadUrls(uploadUrls)
                    .build();
        }
    }

    /**
     * Converts one part authorization into CloudDirectUploadUrl, stamping it with a fixed lifetime
     * and the current time.
     */
    public static class CloudDirectUploadUrlTransformer implements CloudUtil.ITransform<DirectUploadResponse.AuthorizationsObj, CloudDirectUploadUrl> {
        /**
         * 60 * 15 = 900 seconds, which is 15 minutes; the lifetime is this constant and is not
         * read from the server's reply.
         */
        private static final int EXPIRES_IN_SECONDS = 60 * 15;

        public CloudDirectUploadUrl transform(DirectUploadResponse.AuthorizationsObj authorizationsObj) {
            // The fetch time is the local clock in milliseconds at the moment of conversion, so
            // the expiry window starts when this transformer runs, not when the server signed the
            // URL.
            return new CloudDirectUploadUrl.Builder()
                    .setAuthorization(authorizationsObj.Authorization)
                    .setUrl(authorizationsObj.url)
                    .setXAmzDate(authorizationsObj.x_amz_date)
                    .setPart(authorizationsObj.part)
                    .setMethod(authorizationsObj.method)
                    .setExpiresInSeconds(EXPIRES_IN_SECONDS)
                    .setFetchTime(System.currentTimeMillis())
                    .build();
        }
    }

    /**
     * Maps a moment to a CloudHiLightTag; an unparseable medium id becomes 0.
     */
    public static class HiLightTagTransformer implements CloudUtil.ITransform<GetMomentsByMediaMedium_idResponse,CloudHiLightTag> {

        @Override
        public CloudHiLightTag transform(GetMomentsByMediaMedium_idResponse hiLightTag) {

            return new CloudHiLightTag.Builder()
            .setCloudId(hiLightTag.id)
            .setMediaCloudId(GPNumberUtil.tryParseLong(hiLightTag.medium_id, 0))
            .setTime(hiLightTag.time)
            .build();
        }
        
    }
    
    /**
     * Same mapping as HiLightTagTransformer, for the create-moment reply type.
     */
    public static class CreateHiLightTagTransformer implements CloudUtil.ITransform<CreateMomentsByMediaMedium_idResponse,CloudHiLightTag> {

        @Override
        public CloudHiLightTag transform(CreateMomentsByMediaMedium_idResponse hiLightTag) {

            return new CloudHiLightTag.Builder()
            .setCloudId(hiLightTag.id)
            .setMediaCloudId(GPNumberUtil.tryParseLong(hiLightTag.medium_id, 0))
            .setTime(hiLightTag.time)
            .build();
        }
        
    }

    //----------------------------------------------------------------------------------------------
    //-------------------------------------- Utilities ---------------------------------------------
    //----------------------------------------------------------------------------------------------

    private static void setLocation(CloudMedia.Builder cloudMediaBuilder, String locationString) {
        // Expects "lat,lng"; for example "37.5, -122.25" gives 37.5 and -122.25. An empty or null
        // string, or one without a comma, leaves the coordinates unset, and parts after the second
        // are ignored.
        if (!TextUtils.isEmpty(locationString)) {
            String[] coords = locationString.split(",");
            // Each coordinate that fails to parse becomes 0 on its own, so "abc,10" gives latitude
            // 0 and longitude 10.
            if (coords.length >= 2) {
                float lat = tryParseFloat(coords[0].trim(), 0f);
                float lng = tryParseFloat(coords[1].trim(), 0f);
                cloudMediaBuilder.setLatitude(lat).setLongitude(lng);
            }
        }
    }

    /**
     * Returns the parsed float, or defaultValue when the text is not a valid number.
     */
    private static float tryParseFloat(String stringValue, float defaultValue) {
        float result = defaultValue;
        try {
            result = Float.parseFloat(stringValue);
        } catch (NumberFormatException e) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Parses a comma-separated id list and adds each valid id. For example, "12, abc, 0, 7" adds
     * 12 and 7: "abc" parses to the -1 fallback and 0 is not above zero.
     */
    private static void handleGearIds(CloudMedia.Builder cloudMediaBuilder, String gearIds) {
        if (!TextUtils.isEmpty(gearIds)) {
            String[] ids = gearIds.split(",");
            for (String id : ids) {
                // The -1 fallback, together with the greater-than-zero check, means unparseable
                // entries and non-positive ids are all dropped.
                long gearId = GPNumberUtil.tryParseLong(id.trim(), -1);
                if (gearId > 0) {
                    cloudMediaBuilder.addGearId(gearId);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //------------------------------------ API Callbacks -------------------------------------------
    //----------------------------------------------------------------------------------------------

    public interface Callback<T> {
        /**
         * Receives the single result value once the work is done.
         */
        void onComplete(T value);
    }

    //----------------------------------------------------------------------------------------------
    //--------------------------------- Direct Upload Response -------------------------------------
    //----------------------------------------------------------------------------------------------

    private static class DirectUploadResponse {

        /**
         * Common shape for the create, get and complete direct-upload replies, so
         * CloudDirectUploadTransformer needs only one input type; each constructor copies the
         * fields its source type provides.
         */
        public String id;
        public String medium_id;
        public boolean multipart_upload_complete;
        public boolean force_transcoding;
        public String medium_format;
        public String file_size;
        public String part_size;
        public String profile;
        public String width;
        public String height;
        public String fps;
        public String bitrate;
        public String transcode_source;
        public String gumi;
        public String filename;
        public String file_extension;
        public AuthorizationsObj[] authorizations;

        /**
         * Only the get and complete constructors set available and url; from a create reply they
         * stay false and null.
         */
        public boolean available;
        public String url;

        /**
         * Copies every field except available and url, and wraps each authorization in the local
         * AuthorizationsObj.
         */
        public DirectUploadResponse(CreateDirect_uploadsByMediaMedium_idResponse r) {
            this.id = r.id;
            this.medium_id = r.medium_id;
            this.multipart_upload_complete = r.multipart_upload_complete;
            this.force_transcoding = r.force_transcoding;
            this.medium_format = r.medium_format;
            this.file_size = r.file_size;
            this.part_size = r.part_size;
            this.profile = r.profile;
            this.width = r.width;
            this.height = r.height;
            this.fps = r.fps;
            this.bitrate = r.bitrate;
            this.transcode_source = r.transcode_source;
            this.gumi = r.gumi;
            this.filename = r.filename;
            this.file_extension = r.file_extension;
            // The copied array has the same length and order as the source, so part order is kept.
            this.authorizations = new AuthorizationsObj[r.authorizations.length];
            for (int i = 0; i < r.authorizations.length; i++) {
                this.authorizations[i] = new AuthorizationsObj(r.authorizations[i]);
            }
        }

        /**
         * Copies every field including available and url, and wraps each authorization as the
         * create constructor does.
         */
        public DirectUploadResponse(GetDirect_uploadsByIdByMediaMedium_idResponse r) {
            this.id = r.id;
            this.medium_id = r.medium_id;
            this.multipart_upload_complete = r.multipart_upload_complete;
            this.force_transcoding = r.force_transcoding;
            this.available = r.available;
            this.medium_format = r.medium_format;
            this.file_size = r.file_size;
            this.part_size = r.part_size;
            this.profile = r.profile;
            this.width = r.width;
            this.height = r.height;
            this.fps = r.fps;
            this.bitrate = r.bitrate;
            this.transcode_source = r.transcode_source;
            this.gumi = r.gumi;
            this.filename = r.filename;
            this.file_extension = r.file_extension;
            this.url = r.url;
            this.authorizations = new AuthorizationsObj[r.authorizations.length];
            for (int i = 0; i < r.authorizations.length; i++) {
                this.authorizations[i] = new AuthorizationsObj(r.authorizations[i]);
            }
        }

        /**
         * Copies no authorizations, so the array stays null and the transformer returns an empty
         * URL list for a completed upload.
         */
        public DirectUploadResponse(UpdateCompleteByDirect_uploadsIdByMediaMedium_idResponse r) {
            this.id = r.id;
            this.medium_id = r.medium_id;
            this.multipart_upload_complete = r.multipart_upload_complete;
            this.force_transcoding = r.force_transcoding;
            this.available = r.available;
            this.medium_format = r.medium_format;
            this.file_size = r.file_size;
            this.part_size = r.part_size;
            this.profile = r.profile;
            this.width = r.width;
            this.height = r.height;
            this.fps = r.fps;
            this.bitrate = r.bitrate;
            this.transcode_source = r.transcode_source;
            this.gumi = r.gumi;
            this.filename = r.filename;
            this.file_extension = r.file_extension;
            this.url = r.url;
        }

        /**
         * Local copy of one part authorization, with one constructor for each generated reply
         * type, so both create and get replies feed the same URL transformer.
         */
        public static class AuthorizationsObj {
            public String Authorization;
            public String url;
            public String x_amz_date;
            public int part;
            public String method;

            public AuthorizationsObj(CreateDirect_uploadsByMediaMedium_idResponse.AuthorizationsObj obj) {
                this.Authorization = obj.Authorization;
                this.url = obj.url;
                this.x_amz_date = obj.x_amz_date;
                this.part = obj.part;
                this.method = obj.method;
            }

            public AuthorizationsObj(GetDirect_uploadsByIdByMediaMedium_idResponse.AuthorizationsObj obj) {
                this.Authorization = obj.Authorization;
                this.url = obj.url;
                this.x_amz_date = obj.x_amz_date;
                this.part = obj.part;
                this.method = obj.method;
            }
        }
    }
}
