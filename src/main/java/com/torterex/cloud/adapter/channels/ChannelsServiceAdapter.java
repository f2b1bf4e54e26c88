/*
 * Fetches the two fixed daily playlists from the channels REST service and turns each feed reply
 * into a ChannelsPlaylist model. Both public getters send the same platform query pair, pass the
 * feed reply to ChannelsPlaylistConverter and wrap the result in a CloudResponse. A RetrofitError
 * from the call becomes a failed CloudResponse instead of being thrown. The converter copies each
 * feed item into a ChannelsMedia through its Builder, so the service's reply shape and the app
 * model stay separate.
 */
package com.torterex.cloud.adapter.channels;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.adapter.channels.model.ChannelsMedia;
import com.torterex.cloud.adapter.channels.model.ChannelsPlaylist;
import com.torterex.cloud.proxy.codegen.ChannelsService;
import com.torterex.cloud.proxy.codegen.ChannelsService.GetMediaByPermalinkFeedChannelsResponse;
import com.torterex.common.GPNumberUtil;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class ChannelsServiceAdapter {

    /**
     * Every request carries the query pair platform=mobile, built by CloudUtil.buildQueryMap.
     */
    private static final String QUERY_PARAM_KEY_PLATFORM = "platform";
    private static final String QUERY_PARAM_VALUE_PLATFORM = "mobile";
    private final ChannelsService mRestClient;

    public ChannelsServiceAdapter() {
        // Passes a null access token to the other constructor, which creates the single REST
        // client this adapter keeps for its lifetime.
        this(null);
    }

    public ChannelsServiceAdapter(String accessToken) {
        mRestClient = new ChannelsService.RestClient(accessToken).getService();
    }

    public CloudResponse<ChannelsPlaylist> getPhotoOfTheDayPlaylist() {
        CloudResponse<ChannelsPlaylist> response;
        try {
            // The feed permalink string selects the playlist; getVideoOfTheDayPlaylist differs
            // from this method only in that string.
            GetMediaByPermalinkFeedChannelsResponse feedResponse =
                mRestClient.getPlaylistsFeedChannels("photo-of-the-day", CloudUtil.buildQueryMap(QUERY_PARAM_KEY_PLATFORM, QUERY_PARAM_VALUE_PLATFORM));
            response = new CloudResponse<>(new ChannelsPlaylistConverter().transform(feedResponse));
        } catch (RetrofitError e) {
            // Only RetrofitError is caught, so any other exception thrown by the converter inside
            // the try still reaches the caller.
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    public CloudResponse<ChannelsPlaylist> getVideoOfTheDayPlaylist() {
        CloudResponse<ChannelsPlaylist> response;
        try {
            GetMediaByPermalinkFeedChannelsResponse feedResponse =
                mRestClient.getPlaylistsFeedChannels("video-of-the-day", CloudUtil.buildQueryMap(QUERY_PARAM_KEY_PLATFORM, QUERY_PARAM_VALUE_PLATFORM));
            response = new CloudResponse<>(new ChannelsPlaylistConverter().transform(feedResponse));
        } catch (RetrofitError e) {
            response = CloudResponse.newFailInstance(e);
        }
        return response;
    }

    /**
     * Holds no state, so creating a new instance on each call is harmless.
     */
    public static class ChannelsPlaylistConverter implements CloudUtil.ITransform<GetMediaByPermalinkFeedChannelsResponse, ChannelsPlaylist> {

        @Override
        public ChannelsPlaylist transform(GetMediaByPermalinkFeedChannelsResponse response) {
            ArrayList<ChannelsMedia> media = new ArrayList<>();
            // Every item must carry thumbnails with full, m, l and xl entries; a null among them
            // stops the loop with NullPointerException, which the adapter methods do not catch.
            for (GetMediaByPermalinkFeedChannelsResponse.MediaObj responseMedia : response.media) {
                media.add(new ChannelsMedia.Builder()
                        .setTitle(responseMedia.title)
                        .setAuthor(responseMedia.author)
                        .setCloudId(GPNumberUtil.tryParseLong(responseMedia.id, 0L))
                        .setDescription(responseMedia.description)
                        .setPermalink(responseMedia.permalink)
                        .setPublishedDate(responseMedia.date)
                        .addPreviewImage(new ChannelsMedia.PreviewImage(responseMedia.thumbnails.full.image, responseMedia.thumbnails.full.h, responseMedia.thumbnails.full.w))
                        .addPreviewImage(new ChannelsMedia.PreviewImage(responseMedia.thumbnails.m.image, responseMedia.thumbnails.m.h, responseMedia.thumbnails.m.w))
                        .addPreviewImage(new ChannelsMedia.PreviewImage(responseMedia.thumbnails.l.image, responseMedia.thumbnails.l.h, responseMedia.thumbnails.l.w))
                        .addPreviewImage(new ChannelsMedia.PreviewImage(responseMedia.thumbnails.xl.image, responseMedia.thumbnails.xl.h, responseMedia.thumbnails.xl.w))
                        .build());
            }
            // Title and permalink come from the feed reply itself, not from the permalink string
            // used in the request.
            return new ChannelsPlaylist(response.title, response.permalink, media);
        }
    }
}
