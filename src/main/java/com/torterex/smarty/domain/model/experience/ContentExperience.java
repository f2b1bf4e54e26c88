/*
 * Bundles a response code, fixed at construction, with an optional photo and video of the day that
 * are set afterwards. Each getter returns null until its setter has been called.
 */
package com.torterex.smarty.domain.model.experience;

public class ContentExperience {
    private final int mResponseCode;
    private MediaOfTheDay mPhotoOfTheDay;
    private MediaOfTheDay mVideoOfTheDay;

    public ContentExperience(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public MediaOfTheDay getPhotoOfTheDay() {
        return mPhotoOfTheDay;
    }

    public void setPhotoOfTheDay(MediaOfTheDay photoOfTheDay) {
        mPhotoOfTheDay = photoOfTheDay;
    }

    public MediaOfTheDay getVideoOfTheDay() {
        return mVideoOfTheDay;
    }

    public void setVideoOfTheDay(MediaOfTheDay videoOfTheDay) {
        mVideoOfTheDay = videoOfTheDay;
    }
}
