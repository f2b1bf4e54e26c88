/*
 * Callback that receives a video's width and height; EMPTY ignores each call and can stand where
 * no observer is set.
 */
package com.torterex.wsdk.domain.streaming.contract;

public interface IVideoMetadataObserver {

        public static final IVideoMetadataObserver EMPTY = new IVideoMetadataObserver()
        {
            @Override public void onVideoResolution(int width, int height) {}
        };

        void onVideoResolution(int width, int height);

}
