package com.torterex.smarty.domain.model.experience;

/**
 * One sized image of a media of the day: its url and pixel width and height.
 */
public class MODThumbnail {

    private final String mThumbnail;
    private final int mWidth;
    private final int mHeight;

    public MODThumbnail(String thumbnail, int width, int height) {
        mThumbnail = thumbnail;
        mWidth = width;
        mHeight = height;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
