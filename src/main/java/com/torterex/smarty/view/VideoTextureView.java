package com.torterex.smarty.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.torterex.wsdk.domain.streaming.contract.IVideoMetadataObserver;

/**
 * A TextureView for video playback. It measures itself to the video's aspect ratio once the
 * player reports the resolution, and passes that report on to its observer.
 */
public class VideoTextureView extends TextureView implements IVideoMetadataObserver {

    private volatile IVideoMetadataObserver mObserver = IVideoMetadataObserver.EMPTY;
    private int mVideoWidth;
    private int mVideoHeight;

    public VideoTextureView(Context context) {
        super(context);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIVideoMetadataObserver(IVideoMetadataObserver observer) {
        mObserver = (observer == null) ? IVideoMetadataObserver.EMPTY : observer;
    }

    @Override
    public void onVideoResolution(final int width, final int height) {
        // Reported from the player's thread; the layout change is made on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                mVideoWidth = width;
                mVideoHeight = height;
                requestLayout();
            }
        });
        mObserver.onVideoResolution(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
