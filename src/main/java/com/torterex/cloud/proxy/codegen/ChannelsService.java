/*
 * Retrofit description of the v2 channel feed: the playlist list, a single playlist by permalink,
 * and the media of a permalink, with optional query parameters passed as a map whose entries each
 * become one parameter. Playlist entries and media entries each carry an eight-size thumbnail
 * object. The single-playlist call shares its reply type with the media call and has no async
 * form. The nested RestClient passes the base endpoint and a caller-supplied token to
 * RestAdapterFactory and hands out the generated service.
 */
package com.torterex.cloud.proxy.codegen;

import com.torterex.cloud.domain.RestAdapterFactory;
import com.torterex.cloud.domain.TokenConstants;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;

import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

/**
 * The service interface to be used with RestAdapter to make a REST call. <pre>
 * {@code
 * <p/>
 * ChannelsService.RestClient restClient = new ChannelsService.RestClient(authToken);<p/>
 * ChannelsService channelsService = restClient.getService();<p/>
 * ChannelsService.GetPlaylistsFeedChannelsResponse result = channelsService.getPlaylistsFeedChannels(..);<p/>
 * }</pre>
 */
public interface ChannelsService {
    /**
     * Evaluates to "ChannelsService"; as an interface field it is implicitly static and final.
     */
    public final static String TAG = ChannelsService.class.getSimpleName();

    /**
     * Return the playlists in the channel feed
     */
    @GET("/v2/channels/feed/playlists")
	public ChannelsService.GetPlaylistsFeedChannelsResponse getPlaylistsFeedChannels(
			@QueryMap Map<String,String> options )
            throws UnauthorizedException;
			
    /**
     * Return the playlists in the channel feed
     * 
     * (ASYNC)
     * 
     */
    @GET("/v2/channels/feed/playlists")
	public void getPlaylistsFeedChannels(
			@QueryMap Map<String,String> options,
            Callback<ChannelsService.GetPlaylistsFeedChannelsResponse> callback)
            throws UnauthorizedException;
			
    /**
     * Return a particular playlist in the channel feed
     */
    @GET("/v2/channels/feed/playlists/{permalink}")
	public ChannelsService.GetMediaByPermalinkFeedChannelsResponse getPlaylistsFeedChannels(
			@Path("permalink") String permalink,
			@QueryMap Map<String,String> options );
			
    /**
     * Return the media in the channel feed
     */
    @GET("/v2/channels/feed/media/{permalink}")
	public ChannelsService.GetMediaByPermalinkFeedChannelsResponse getMediaByPermalinkFeedChannels(
			@Path("permalink") String permalink,
			@QueryMap Map<String,String> options )
            throws UnauthorizedException;
			
    /**
     * Return the media in the channel feed
     * 
     * (ASYNC)
     * 
     */
    @GET("/v2/channels/feed/media/{permalink}")
	public void getMediaByPermalinkFeedChannels(
			@Path("permalink") String permalink,
			@QueryMap Map<String,String> options,
            Callback<ChannelsService.GetMediaByPermalinkFeedChannelsResponse> callback)
            throws UnauthorizedException;
			
    /**
     * Reply for one permalink, returned both by the media call and by the single-playlist overload
     * of getPlaylistsFeedChannels. It holds the feed's title and permalink and an array of media
     * entries.
     */
    public class GetMediaByPermalinkFeedChannelsResponse {

        /**
         * One media item. Nested types such as ProductsObj and ThumbnailsObj are declared between
         * the fields that use them, which does not change those fields.
         */
        public static class MediaObj {
            /**
             * A product attached to the media item, with separate link and url fields and a
             * numeric id.
             */
            public static class ProductsObj {
                public String title;
                public String image;
                public String link;
                public String url;
                public int id;
            }
        
            public String author;
            public String id;
            public String description;
            /**
             * Array of products; like every reference field here, it stays null until the
             * converter assigns it.
             */
            public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj.ProductsObj[] products;
            public String vertical;
            /**
             * Eight sizes, each its own class with identical w, h and image fields. With no common
             * supertype, code handling several sizes cannot treat them as one type, and an
             * unassigned size stays null.
             */
            public static class ThumbnailsObj {
                public static class FullObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class XsObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class SObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class XxsObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class MObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class XlObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class WebObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class LObj {
                    public int w;
                    public int h;
                    public String image;
                }
                /**
                 * One field per size class; the field name identifies the size, e.g. xxs holds an
                 * XxsObj.
                 */
                public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj.ThumbnailsObj.FullObj full;
                public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj.ThumbnailsObj.XsObj xs;
                public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj.ThumbnailsObj.SObj s;
                public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj.ThumbnailsObj.XxsObj xxs;
                public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj.ThumbnailsObj.MObj m;
                public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj.ThumbnailsObj.XlObj xl;
                public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj.ThumbnailsObj.WebObj web;
                public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj.ThumbnailsObj.LObj l;
            }
            public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj.ThumbnailsObj thumbnails;
            public String medium_type;
            public String title;
            public String web_link;
            public String permalink;
            /**
             * Holds only a smooth_streaming_link string for the item.
             */
            public static class VideoObj {
                public String smooth_streaming_link;
            }
            public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj.VideoObj video;
            /**
             * Kept as the raw string from the reply; nothing in this class parses it.
             */
            public String date;
        }
		
        /**
         * Media entries of the feed; null until the converter assigns them.
         */
        public ChannelsService.GetMediaByPermalinkFeedChannelsResponse.MediaObj[] media;
        public String title;
        public String permalink;
		
    }

    /**
     * Reply of the playlist list call: only a playlists array, without the title and permalink
     * that the per-permalink reply carries.
     */
    public class GetPlaylistsFeedChannelsResponse {

        public static class PlaylistsObj {
            public int id;
            public int media_count;
            public String permalink;
            public String last_updated_at;
            public String title;
            public String video_type;
            /**
             * Same eight-size layout as the media thumbnails but declared again, so these classes
             * are distinct from those in MediaObj.ThumbnailsObj and their values are not
             * interchangeable.
             */
            public static class ThumbnailsObj {
                public static class FullObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class XsObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class SObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class XxsObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class MObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class XlObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class WebObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public static class LObj {
                    public int w;
                    public int h;
                    public String image;
                }
                public ChannelsService.GetPlaylistsFeedChannelsResponse.PlaylistsObj.ThumbnailsObj.FullObj full;
                public ChannelsService.GetPlaylistsFeedChannelsResponse.PlaylistsObj.ThumbnailsObj.XsObj xs;
                public ChannelsService.GetPlaylistsFeedChannelsResponse.PlaylistsObj.ThumbnailsObj.SObj s;
                public ChannelsService.GetPlaylistsFeedChannelsResponse.PlaylistsObj.ThumbnailsObj.XxsObj xxs;
                public ChannelsService.GetPlaylistsFeedChannelsResponse.PlaylistsObj.ThumbnailsObj.MObj m;
                public ChannelsService.GetPlaylistsFeedChannelsResponse.PlaylistsObj.ThumbnailsObj.XlObj xl;
                public ChannelsService.GetPlaylistsFeedChannelsResponse.PlaylistsObj.ThumbnailsObj.WebObj web;
                public ChannelsService.GetPlaylistsFeedChannelsResponse.PlaylistsObj.ThumbnailsObj.LObj l;
            }
            public ChannelsService.GetPlaylistsFeedChannelsResponse.PlaylistsObj.ThumbnailsObj thumbnails;
            public String link;
        }
		
        /**
         * Playlist entries; null until the converter assigns them.
         */
        public ChannelsService.GetPlaylistsFeedChannelsResponse.PlaylistsObj[] playlists;
		
    }

        /**
         * Unlike AccountsService.RestClient, this one requires a token. The constructor builds the
         * adapter once and each instance keeps its own proxy; being nested in an interface, the
         * class is implicitly public and static.
         */
        public class RestClient {
		
		private final ChannelsService mService;

		public RestClient(String token) {
			// The token goes to RestAdapterFactory.create with the base endpoint, and since the
			// service is built only here, using a different token needs a new RestClient.
			RestAdapter adapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint(), token);
			// Retrofit builds the proxy from this interface's annotations; the final field fixes
			// it for the client's lifetime.
			mService = adapter.create(ChannelsService.class);
		}
		
		/**
		 * Returns the same proxy on every call.
		 */
		public ChannelsService getService() {
			return mService;
		}
	}
}
