/*
 * Holds the metadata of one media item on a camera: folder, group and file ids, type, high and low
 * resolution sizes, whether it is a video and has a low resolution copy, creation time, its path
 * on the camera, a 3D position and two video paths. Getters are public while every setter is
 * package-private, so only classes in this package fill an instance in and other code can only
 * read it.
 */
package com.torterex.wsdk.domain.appRoll;

import com.torterex.wsdk.domain.appRoll.constants.Camera3dPosition;

public class CameraMedia {
    private int mFolderId;
    private int mType;
    private int mGroupId;
    private int mFileId;
    private long mHighResFileSize;
    private long mLowResFileSize;
    /**
     * Starts true, so an item reports a low resolution copy unless setHasLrv(false) is called.
     */
    private boolean mHasLrv = true;
    private boolean mIsVideo = false;
    /**
     * Kept as a raw long; this class applies no unit or conversion to it.
     */
    private long mCreated;
    private String mFilePathOnCamera;
    /**
     * Starts as NONE rather than null, so get3dPosition returns null only if null is passed to
     * set3dPosition.
     */
    private Camera3dPosition m3dPosition = Camera3dPosition.NONE;
    private String mLowResVideoPath;
    private String mHighResVideoPath;

    public int getFolderId() {
        return mFolderId;
    }

    void setFolderId(int folderId) {
        mFolderId = folderId;
    }

    public int getType() {
        return mType;
    }

    void setType(int type) {
        mType = type;
    }

    public int getGroupId() {
        return mGroupId;
    }

    void setGroupId(int groupId) {
        mGroupId = groupId;
    }

    public int getFileId() {
        return mFileId;
    }

    void setFileId(int fileId) {
        mFileId = fileId;
    }

    public long getHighResFileSize() {
        return mHighResFileSize;
    }

    void setHighResFileSize(long highResFileSize) {
        mHighResFileSize = highResFileSize;
    }

    public long getLowResFileSize() {
        return mLowResFileSize;
    }

    void setLowResFileSize(long lowResFileSize) {
        mLowResFileSize = lowResFileSize;
    }

    public boolean hasLrv() {
        return mHasLrv;
    }

    void setHasLrv(boolean hasLrv) {
        mHasLrv = hasLrv;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    void setIsVideo(boolean isVideo) {
        mIsVideo = isVideo;
    }

    public long getCreated() {
        return mCreated;
    }

    void setCreated(long created) {
        mCreated = created;
    }

    public String getFilePathOnCamera() {
        return mFilePathOnCamera;
    }

    void setFilePathOnCamera(String filePathOnCamera) {
        mFilePathOnCamera = filePathOnCamera;
    }

    public Camera3dPosition get3dPosition() {
        return m3dPosition;
    }

    void set3dPosition(Camera3dPosition pos) {
        m3dPosition = pos;
    }

    public String getLowResVideoPath() {
        return mLowResVideoPath;
    }

    void setLowResVideoPath(String lowResVideoPath) {
        mLowResVideoPath = lowResVideoPath;
    }

    public String getHighResVideoPath() {
        return mHighResVideoPath;
    }

    void setHighResVideoPath(String highResVideoPath) {
        mHighResVideoPath = highResVideoPath;
    }
}
