/*
 * Builds IMediaDataSource objects that give a playback, a frame and a clip URI for app-roll media,
 * camera media or cloud media. MediaDataSourceBase returns null for playback, and its frame and
 * clip getters call getPlaybackSource, so a subclass that overrides only playback changes all
 * three. Each factory method returns an anonymous subclass that holds the media it was given. The
 * cloud variant chooses among the media's proxy videos by height, using the two comparators below.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.content.Context;
import android.net.Uri;

import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaDataSourceFactory {

    /**
     * Orders proxies from shortest to tallest, so index 0 is the lowest height. getFrameSource
     * uses it.
     */
    private static final Comparator<CloudMedia.ProxyVideo> SORT_PROXY_VIDEO_HEIGHT_ASCENDING =
            new Comparator<CloudMedia.ProxyVideo>() {
                @Override
                public int compare(CloudMedia.ProxyVideo lhs, CloudMedia.ProxyVideo rhs) {
                    return lhs.getHeight() - rhs.getHeight();
                }
            };

    /**
     * Orders proxies from tallest to shortest. Playback and clip selection use it.
     */
    private static final Comparator<CloudMedia.ProxyVideo> SORT_PROXY_VIDEO_HEIGHT_DESCENDING =
            new Comparator<CloudMedia.ProxyVideo>() {
                @Override
                public int compare(CloudMedia.ProxyVideo lhs, CloudMedia.ProxyVideo rhs) {
                    return rhs.getHeight() - lhs.getHeight();
                }
            };

    static class MediaDataSourceBase implements IMediaDataSource {
        /**
         * @return null (meaning, there is no playback data source)
         */
        @Override
        public Uri getPlaybackSource() {
            return null;
        }

        /**
         * @return The same value as getPlaybackSource
         */
        @Override
        public Uri getFrameSource() {
            return getPlaybackSource();
        }

        /**
         * @return The same value as getPlaybackSource
         */
        @Override
        public Uri getClipSource() {
            return getPlaybackSource();
        }
    }


    /**
     * Shared instance whose three getters all return null.
     */
    public static final IMediaDataSource EMPTY_MEDIA_DATA_SOURCE = new MediaDataSourceBase();


    public static IMediaDataSource newLocalMediaDataSource(final AppRollMedia media) {
        return new MediaDataSourceBase() {
            @Override
            public Uri getPlaybackSource() {
                // Rebuilds the media's source URI with the scheme set to file and keeps the rest.
                // Frame and clip sources inherit this same URI.
                return media.getSourceUri().buildUpon().scheme("file").build();
            }
        };
    }

    public static IMediaDataSource newCameraMediaDataSource(final Context context, final GoProCamera camera, final Thumbnail media) {
        return new MediaDataSourceBase() {
            // Created once, when the factory method runs. Each getter asks it for the remote base
            // at call time.
            private CameraFacade cameraFacade = new CameraFacade(context, camera);

            @Override
            public Uri getPlaybackSource() {
                // Low resolution for playback. The inherited getFrameSource calls this override,
                // so frames also use the low-resolution URI.
                return media.getDownloadUri(cameraFacade.getRemoteUriBase(), Thumbnail.MODE_RESOLUTION_LOW);
            }

            @Override
            public Uri getClipSource() {
                // Clips use the high-resolution download instead.
                return media.getDownloadUri(cameraFacade.getRemoteUriBase(), Thumbnail.MODE_RESOLUTION_HIGH);
            }
        };
    }

    public static IMediaDataSource newCloudMediaDataSource(final CloudMedia media, final int maxHeightForPlayback) {
        return new MediaDataSourceBase() {

            @Override
            public Uri getPlaybackSource() {
                final List<CloudMedia.ProxyVideo> proxyVideos = media.getProxyVideos();

                Uri result = null;

                if (proxyVideos != null && !proxyVideos.isEmpty()) {
                    // Sorts a new list, so the list from media keeps its order.
                    final List<CloudMedia.ProxyVideo> sorted = new ArrayList<CloudMedia.ProxyVideo>(proxyVideos);
                    Collections.sort(sorted, SORT_PROXY_VIDEO_HEIGHT_DESCENDING);
                    // Walks from tallest to shortest, so the first height at or under the cap is
                    // the tallest that fits. With heights 1080, 720 and 360, a cap of 720 picks
                    // 720 and a cap of 480 picks 360.
                    for (CloudMedia.ProxyVideo proxyVideo : sorted) {
                        if (proxyVideo.getHeight() <= maxHeightForPlayback) {
                            result = Uri.parse(proxyVideo.getUrl());
                            break;
                        }
                    }

                    // If none of the existing resolutions match the target, default to the lowest
                    if (result == null) {
                        // Only reached when every height exceeds the cap. For example, with a cap
                        // of 240 the last entry (360, the lowest) is used.
                        result = Uri.parse(sorted.get(sorted.size() - 1).getUrl());
                    }
                }

                // Null when media has no proxy videos.
                return result;
            }

            @Override
            public Uri getFrameSource() {
                Uri result = null;
                final List<CloudMedia.ProxyVideo> proxyVideos = media.getProxyVideos();
                if (proxyVideos != null && !proxyVideos.isEmpty()) {
                    final List<CloudMedia.ProxyVideo> sorted = new ArrayList<CloudMedia.ProxyVideo>(proxyVideos);
                    Collections.sort(sorted, SORT_PROXY_VIDEO_HEIGHT_ASCENDING);
                    // Frames come from the lowest-height proxy, whatever maxHeightForPlayback is.
                    result = Uri.parse(sorted.get(0).getUrl());
                }

                return result;
            }

            @Override
            public Uri getClipSource() {
                Uri result = null;
                final List<CloudMedia.ProxyVideo> proxyVideos = media.getProxyVideos();
                if (proxyVideos != null && !proxyVideos.isEmpty()) {
                    final List<CloudMedia.ProxyVideo> sorted = new ArrayList<CloudMedia.ProxyVideo>(proxyVideos);
                    Collections.sort(sorted, SORT_PROXY_VIDEO_HEIGHT_DESCENDING);
                    // Clips take the tallest proxy and ignore maxHeightForPlayback.
                    result = Uri.parse(sorted.get(0).getUrl());
                }

                return result;
            }
        };
    }
}
