package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.content.Context;
import android.net.Uri;

import com.torterex.android.domain.GoProDiskLruCache;
import com.torterex.android.domain.UrlConnectionDownloaderWithDiskCache;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.common.GPNumberUtil;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.util.GetBestPreviewImageUtil;
import com.squareup.picasso.Downloader;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Allows us to request cloud media by its id and desired height/width.
 * The logic will handle loading the correct image from the cloud, and caching it on disk using a key
 * that encapsulates the id info.
 */
public class MediaLibraryCloudMediaDownloader extends UrlConnectionDownloaderWithDiskCache {

    private static final String QUERY_PARAM_WIDTH = "thumbnail_width";

    private static final String QUERY_PARAM_HEIGHT = "thumbnail_height";

    // This is a URI that we will intercept and use instead of the default picasso business.
    // Otherwise, we might not load the correct image
    private static final String PLACEHOLDER_URI_STRING = "http://media.example";

    private final CloudMediaGateway mMediaGateway;

    /**
     * Maps a resolved preview URL to its cloud media id. load fills it and createKey reads it, so
     * the disk cache is keyed by id instead of by the URL.
     */
    private final Map<String, String> mCloudIdMap;

    public MediaLibraryCloudMediaDownloader(Context context, GoProDiskLruCache goProDiskLruCache, Map<String, String> cloudIdMap) {
        super(goProDiskLruCache);

        mCloudIdMap = cloudIdMap;

        mMediaGateway = new CloudMediaGateway(context, false);
    }

    @Override
    public Downloader.Response load(Uri uri, boolean localCacheOnly) throws IOException {
        Downloader.Response response;

        // If the uri doesn't have a media_cloud id, then we will fetch the image directly
        final long mediaId = GPNumberUtil.tryParseLong(uri.getQueryParameter("media_cloud_id"), -1);
        // A missing or unparsable media_cloud_id yields the default -1, which takes the plain
        // download path.
        if (mediaId == -1) {
            response = super.load(uri, localCacheOnly);
        }
        // Otherwise, fetch the uri from the cloud
        else {
            // We base our image selection based on height and width, so make sure they're both filled in
            final int thumbnailHeight = GPNumberUtil.tryParseInt(uri.getQueryParameter(QUERY_PARAM_HEIGHT), -1);
            final int thumbnailWidth = GPNumberUtil.tryParseInt(uri.getQueryParameter(QUERY_PARAM_WIDTH), -1);
            // Debug builds fail fast when height or width is missing. Other builds load the
            // placeholder URI as given.
            if (thumbnailHeight < 0 || thumbnailWidth < 0) {
                if (SmartyApp.getInstance().isDebugBuild()) {
                    Assert.fail("need to know height and width of thumbnail, passed as uri query string params");
                }

                response = super.load(uri, localCacheOnly);
            }
            else {
                // Fetch the best URL thru the API
                final List<CloudMedia.PreviewImage> images = mMediaGateway.getPreviewImagesForMedia(mediaId);
                // The preview image is picked for the parsed height and width; the smallest one is
                // taken for a size of 0 or when the pick would not fit in the memory left.
                String urlString = GetBestPreviewImageUtil.getMemoryOptimizedImage(images, thumbnailWidth, thumbnailHeight).getUrl();

                // The uri we receive fetch image is just a placeholder, since the real uri is dynamic and not even available yet.
                // The key helps map the placeholder uri to the dynamic one. We are then able to get the correct disk cache image.
                mCloudIdMap.put(urlString, String.valueOf(mediaId));

                // Must come after the put above, because createKey looks up this exact URL string.
                response = super.load(Uri.parse(urlString), localCacheOnly);
            }
        }
        return response;
    }

    @Override
    protected String createKey(Uri uri) {
        // Null for URLs never registered by load, such as ones fetched directly.
        return mCloudIdMap.get(uri.toString());
    }

    /**
     * Builds the placeholder URI that load recognises. The query parameter names must match the
     * ones load reads.
     */
    public static Uri createPreviewImageUri(long mediaCloudId, int height, int width) {
        return Uri.parse(PLACEHOLDER_URI_STRING).buildUpon()
                .appendQueryParameter("media_cloud_id", String.valueOf(mediaCloudId))
                .appendQueryParameter(QUERY_PARAM_HEIGHT, String.valueOf(height))
                .appendQueryParameter(QUERY_PARAM_WIDTH, String.valueOf(width))
                .build();
    }
}
