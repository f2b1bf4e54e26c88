/*
 * Shows one cloud media item full screen, as a page in a pager of screennails, and starts its
 * playback when tapped. onActivityCreated loads the item through CloudMediaGateway using the cloud
 * id from onCreate, then hands it to the base class. showImage defers drawImage until the image
 * view is laid out. drawImage reports the chosen preview or proxy video to the host. It shows a
 * disk-cached bitmap and starts a background download when that cached copy is smaller than the
 * best preview. getImageFromCacheWith records the cached size in two fields that drawImage reads
 * right after.
 */
package com.torterex.smarty.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.torterex.android.domain.GoProDiskLruCache;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaType;
import com.torterex.common.GPImageUtil;
import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.ICastManagerProvider;
import com.torterex.smarty.activity.fragment.cache.ViewPagerDiskCache;
import com.torterex.smarty.activity.video.CloudVideoDetailActivity;
import com.torterex.smarty.activity.video.VideoDetailType;
import com.torterex.smarty.domain.analytics.GATracker;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.mediaLibrary.CloudMediaThumbnail;
import com.torterex.smarty.domain.network.PicassoCollection;
import com.torterex.smarty.util.GetBestPreviewImageUtil;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * All things media library Cloud media.
 */
public class MediaLibraryCloudMediaDetailFragment extends ScreennailFragment<CloudMediaThumbnail> {

    /**
     * Host activity, set in onAttach, that is told which preview URL is showing and supplies the
     * analytics tracker.
     */
    private Callbacks mCallbacks;

    /**
     * Wraps the CloudMedia loaded in onActivityCreated; it is null before then.
     */
    private CloudMediaThumbnail mCurrent;

    private CloudMediaGateway mGateway;

    private VideoCastManager mCastManager;

    public static final String ARG_MEDIA_TYPE = "media_type";

    /**
     * Read once when the fragment is constructed; used both for the gateway lookup and as an extra
     * for the video detail screen.
     */
    private String mGoProUserId = SmartyApp.getInstance().getCurrentGoProUser();

    private long mMediaCloudId;

    /**
     * Kept so onPause can detach the listener added in showImage.
     */
    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;

    /**
     * Size of the bitmap last read from the disk cache; drawImage resets it to (0, 0) before each
     * cache lookup, so without a cached copy any preview with positive size counts as larger.
     */
    private Pair<Integer, Integer> cacheImageSize;
    /**
     * Set only by getImageFromCacheWith and never reset in drawImage, so a true value from an
     * earlier lookup still skips the download.
     */
    private boolean isCurrentImageBestFit;

    /**
     * Contract the host activity must implement; onAttach rejects any activity that does not.
     */
    public interface Callbacks {
        void showingImageForMediaItem(long cloudId, String url, String filename);
        GATracker getTracker();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new IllegalArgumentException(activity + " isn't an instance of MediaLibraryCloudMediaDetailFragment.Callbacks");
        }

        if (!(activity instanceof ICastManagerProvider)) {
            throw new IllegalArgumentException(activity.getClass().getSimpleName() +
                    " must implement " + ICastManagerProvider.class.getSimpleName());
        }
        // Both interface checks run before this cast, so it cannot fail.
        mCallbacks = (Callbacks) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The id arrives as a string argument; -1L is passed as the fallback when it is absent
            // or not a number.
            mMediaCloudId = GPNumberUtil.tryParseLong(args.getString("cloud_id"), -1L);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCastManager = ((ICastManagerProvider) getActivity()).getCastManager();
        mGateway = new CloudMediaGateway(getActivity());

        // Needs mMediaCloudId from onCreate, which runs before this callback.
        CloudMedia currentCloudMedia = mGateway.getCloudMedia(mGoProUserId, mMediaCloudId);
        mCurrent = new CloudMediaThumbnail(currentCloudMedia);

        mScreennailId = mMediaCloudId;
        fill(mMediaCloudId);
    }

    @Override
    protected CloudMediaThumbnail getMediaItem() {
        return mCurrent;
    }


    @Override
    public long getMediaId() {
        return mMediaCloudId;
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mOnPreDrawListener != null) {
            mImageView.getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
        }
    }

    @Override
    protected void showImage() {
        super.showImage();

        // Width and height of mImageView are zero until layout, so drawImage waits for the first
        // pre-draw, when real sizes are known.
        mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

            boolean handled = false;

            public boolean onPreDraw() {
                if (!handled) {
                    drawImage();
                    // Runs drawImage only once per listener, even though pre-draw fires on every
                    // frame.
                    handled = true;
                }
                // Returning true lets the current frame draw instead of cancelling it.
                return true;
            }
        };

        mImageView.getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
    }

    private void drawImage() {
        // Preselect the preview image (photo) or proxy video reported for the current item
        CloudMedia currentCloudMedia = mCurrent.getCloudMedia();
        List previewImages = currentCloudMedia.getPreviewImages();
        CloudMedia.PreviewImage best = GetBestPreviewImageUtil.getMemoryOptimizedImage(previewImages, mImageView.getWidth(), mImageView.getHeight());

        String preselectedPreviewPath = null;
        String proxyFilename = null;

        // Photos report the memory-optimized preview image; Video, Burst and TimeLapse report the
        // largest proxy video only if its URL is non-empty; any other type reports nulls.
        switch(currentCloudMedia.getType()){
            case Photo:
                preselectedPreviewPath = best.getUrl();
                proxyFilename = best.getFilename();
                break;
            case Video:
            case Burst:
            case TimeLapse:
                CloudMedia.ProxyVideo bestVideo = getBestProxyVideo(currentCloudMedia);
                if (isValid(bestVideo)) {
                    preselectedPreviewPath = bestVideo.getUrl();
                    proxyFilename = bestVideo.getFilename();
                }
                break;
        }

        mCallbacks.showingImageForMediaItem(currentCloudMedia.getCloudId(), preselectedPreviewPath, proxyFilename);

        cacheImageSize = new Pair<>(0, 0);

        // The disk cache is only consulted when the Picasso cloud id map holds this id as a string
        // value; a hit that fails to decode falls back to the default grid drawable.
        if(PicassoCollection.getInstance().getCloudIdMap().containsValue(String.valueOf(currentCloudMedia.getCloudId()))){
            Bitmap image = getImageFromCacheWith(currentCloudMedia.getCloudId(), mImageView.getWidth(), mImageView.getHeight());
            if(image != null){
                mImageView.setImage(image);
            }else{
                mImageView.setImageResource(R.drawable.default_grid);
            }
        }

        // Example: cached 640x480 in a 1080x1920 view is not a best fit, since 640 < 1080 and 480
        // < 1920; a 1280x960 preview exceeds 640x480 on both sides, so it is downloaded.
        if(!isCurrentImageBestFit){
            // check if current image has larger size than the cache image size
            List<CloudMedia.PreviewImage> previewImageList = currentCloudMedia.getPreviewImages();
            CloudMedia.PreviewImage currentImage = GetBestPreviewImageUtil.getMemoryOptimizedImage(previewImageList, mImageView.getWidth(), mImageView.getHeight());
            if(currentImage.getWidth() > cacheImageSize.first && currentImage.getHeight() > cacheImageSize.second){
                // Sizes and the cache directory are captured here on the main thread so the
                // background task does not touch the view or activity.
                new ImageChacheDownloader().execute(new DownloadParams(getActivity().getExternalCacheDir(), currentImage.getUrl(), currentCloudMedia.getCloudId(), mImageView.getWidth(), mImageView.getHeight()));
            }
        }

        int[] sampledSize = new int[]{0};

        //Restrict To Photo Only Don't Support Video For Now
        CloudMediaType mediaType = mCurrent.getCloudMedia().getType();
        boolean isPhoto = mediaType == CloudMediaType.Photo;
        View warning = getView().findViewById(R.id.txt_sampling_warning);
        if (warning != null) {
            boolean isPortrait = !getActivity().getResources().getBoolean(R.bool.is_landscape);
            boolean isSampled = sampledSize[0] > 1;
            // The warning shows only in portrait, for photos, when the sample size is above 1.
            boolean enable = isPortrait && isPhoto && isSampled;
            warning.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Decodes the cached bitmap for cloudId scaled for the requested size, or returns null on a
     * cache miss or any exception. As a side effect it stores the cached size in cacheImageSize
     * and sets isCurrentImageBestFit.
     */
    Bitmap getImageFromCacheWith(long cloudId, int displayWidth, int displayHeight) {
         Bitmap outBitmap = null;
        BufferedInputStream bufferedInputStream = null;
        try {

            GoProDiskLruCache cache = GoProDiskLruCache.getInstance(getActivity());
            // Entries are keyed by the cloud id as a decimal string; the bitmap is stream 0 of the
            // snapshot.
            DiskLruCache.Snapshot snapshot = cache.get(String.valueOf(cloudId));

            if(snapshot != null){
                bufferedInputStream = new BufferedInputStream(snapshot.getInputStream(0));
                Log.d(TAG, "is mark supported: " + bufferedInputStream.markSupported());
                // Marks the start so that, after the size is read from the stream's header, reset
                // can rewind for the full decode.
                bufferedInputStream.mark(Integer.MAX_VALUE);
                Pair<Integer, Integer> imageSize = GPImageUtil.getImageSizeFromStream(bufferedInputStream);
                Log.d(TAG,"requested width: "+displayWidth+" height: "+displayHeight);
                Log.d(TAG, "cache image with cloud id: "+cloudId+" has Width: "+String.valueOf(imageSize.first)+" Height: "+String.valueOf(imageSize.second));
                cacheImageSize = imageSize;
                // Either side reaching the request is enough: cached 1920x1080 for a 1080x1920
                // request is a best fit because 1920 >= 1080.
                isCurrentImageBestFit = imageSize.first >= displayWidth || imageSize.second >= displayHeight;
                bufferedInputStream.reset();
                outBitmap = GPImageUtil.decodeSampleBitmapFromStream(bufferedInputStream, imageSize.first, imageSize.second, displayWidth, displayHeight);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }finally {
            // Closes the stream on every path, including exceptions and cache misses, where it is
            // still null.
            GPStreamUtil.closeQuietly(bufferedInputStream);
        }
        return outBitmap;
    }

    @Override
    protected boolean shouldShowImageOverlay(){
        return getMediaItem() != null && shouldShowImage() &&
                ((mCurrent.getType() == 2) ||
                        (mCurrent.getType() == 3) ||
                        (mCurrent.getType() == 4));
    }

    @Override
    public void onTapNavigate(){
        // Tapping is ignored unless the media type reports itself playable.
        CloudMediaThumbnail current = getMediaItem();
        CloudMedia cloudMedia = current.getCloudMedia();

        if(cloudMedia.getType().isPlayable()) {
            // When a cast session is connected the video goes to the receiver; otherwise it plays
            // in CloudVideoDetailActivity on the device.
            if (mCastManager.isConnected()) {
                MediaMetadata mediaMetadata = new MediaMetadata();

                mediaMetadata.putString(MediaMetadata.KEY_TITLE, cloudMedia.getTitle());
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, cloudMedia.getDescription());

                // The receiver gets up to two artwork images: the smallest preview, and the
                // preview closest above the device's display size.
                CloudMedia.PreviewImage small = GetBestPreviewImageUtil.getSmallestImage(cloudMedia.getPreviewImages());
                if(small != null){
                    mediaMetadata.addImage(new WebImage(Uri.parse(small.getUrl()), small.getWidth(), small.getHeight()));
                }

                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                CloudMedia.PreviewImage big = GetBestPreviewImageUtil.getClosestBiggerImage(cloudMedia.getPreviewImages(), size.x, size.y);
                if(big != null){
                    mediaMetadata.addImage(new WebImage(Uri.parse(big.getUrl()), big.getWidth(), big.getHeight()));
                }

                CloudMedia.ProxyVideo video = GetBestPreviewImageUtil.getLargestVideo(cloudMedia.getProxyVideos());
                if(!isValid(video)){
                    Toast.makeText(getActivity(), R.string.alert_video_player_error_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The largest proxy video is sent as buffered MP4 with the metadata built above.
                MediaInfo mediaInfo = new MediaInfo.Builder(video.getUrl())
                        .setContentType("video/mp4")
                        .setMetadata(mediaMetadata)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .build();

                // Opens the cast controller for the media, starting at position 0.
                mCastManager.startCastControllerActivity(getActivity(), mediaInfo, 0, true);
                mCallbacks.getTracker().trackEvent("Media Library", "Chromecast", "Video Start", 0L);
            } else {
                // Local playback uses getBestProxyVideo, which also picks the largest proxy video
                // by pixel area.
                CloudMedia.ProxyVideo video = getBestProxyVideo(cloudMedia);
                if(!isValid(video)){
                    Toast.makeText(getActivity(), R.string.alert_video_player_error_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Launch cloud video detail activity
                Intent videoDetailActivityIntent = new Intent(getActivity(), CloudVideoDetailActivity.class);
                videoDetailActivityIntent.putExtra("extra_id", cloudMedia.getCloudId());
                videoDetailActivityIntent.putExtra("extra_gopro_user_id", mGoProUserId);
                videoDetailActivityIntent.putExtra("extra_type", VideoDetailType.CLOUD);
                videoDetailActivityIntent.putExtra("extra_filename", video.getFilename());
                videoDetailActivityIntent.putExtra("extra_video_url_string", video.getUrl());
                videoDetailActivityIntent.putExtra("extra_title", cloudMedia.getTitle());

                startActivity(videoDetailActivityIntent);
            }
        }
    }

    /**
     * A proxy video is usable only if it exists and has a non-empty URL.
     */
    private boolean isValid(CloudMedia.ProxyVideo proxyVideo){
        return proxyVideo != null && !TextUtils.isEmpty(proxyVideo.getUrl());
    }

    /**
     * Returns the proxy video with the largest width times height, or null for an empty list. Ties
     * keep the earlier entry, because only a strictly larger area replaces it. Example: 640x360
     * (230400) loses to 1280x720 (921600).
     */
    private CloudMedia.ProxyVideo getBestProxyVideo(CloudMedia cloudMedia) {
        final List<CloudMedia.ProxyVideo> proxyVideos = cloudMedia.getProxyVideos();
        CloudMedia.ProxyVideo bestVideo = proxyVideos.isEmpty() ? null : proxyVideos.get(0);
        if (bestVideo != null) {
            for (CloudMedia.ProxyVideo proxyVideo : proxyVideos) {
                if (bestVideo.getWidth() * bestVideo.getHeight() < proxyVideo.getWidth() * proxyVideo.getHeight()) {
                    bestVideo = proxyVideo;
                }
            }
        }
        return bestVideo;
    }

    /**
     * Downloads the preview image through ViewPagerDiskCache off the main thread and shows it on
     * completion.
     */
    private class ImageChacheDownloader extends AsyncTask<DownloadParams, Void, Bitmap>{

        @Override
        protected Bitmap doInBackground(DownloadParams... params) {
            DownloadParams downloadParams = params[0];
            Bitmap bitmap = null;
            try {
                bitmap = ViewPagerDiskCache.getInstance(downloadParams.cacheDir)
                        .downloadPreviewImage(downloadParams.imageUrl, downloadParams.mediaCloudId, downloadParams.reqWidth, downloadParams.reqHeight);
            } catch (IOException e) {
                // An IOException is only logged; the null result leaves the current image in
                // place.
                Log.e(TAG, "error downloading ScreenNail from web "+e.getMessage());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, which is required to touch the view; a null bitmap keeps
            // the image already shown.
            if (bitmap != null) {
                mImageView.setImage(bitmap);
            }
        }
    }

    /**
     * Immutable bundle of the inputs for one download, passed as the task's single parameter.
     */
    private static class DownloadParams{
        private File cacheDir;
        private String imageUrl;
        private long mediaCloudId;
        private int reqWidth;
        private int reqHeight;


        private DownloadParams(File cacheDir, String imageUrl, long mediaCloudId,
                               int reqWidth, int reqHeight) {
            this.cacheDir = cacheDir;
            this.imageUrl = imageUrl;
            this.mediaCloudId = mediaCloudId;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }
    }
}
