package com.torterex.wsdk.domain.appRoll;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.appRoll.constants.Camera3dPosition;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Parser for getting file list from a given gopro camera connection. The Response is using JSON format.
 * <p/>
 * The format is:
 * <ul>
 * <li>{...} : JSON object contains file system content for media directories</li>
 * <li>[ ... ] : JSON array contains files info</li>
 * <li>d : Directory name</li>
 * <li>fs : the list of all files in one directory</li>
 * <li>n : File name</li>
 * <li>s : File size</li>
 * <li>mod : date file was created</li>
 * <li>ls : Low resolution file size</li>
 * </ul>
 */
abstract class MediaListParserBase<TCameraMedia> {
    protected static final String KEY_DIRECTORY = "d";
    protected static final String KEY_FILE_SYSTEM = "fs";
    protected static final String KEY_FILE_SIZE = "s";
    protected static final String KEY_FILE_SIZE_VIDEO_LOW = "ls";
    protected static final String KEY_FILE_NAME = "n";
    protected static final String KEY_FILE_CREATED = "mod";
    protected static final String KEY_GROUP_ID = "g";
    protected static final String KEY_MEDIA_TYPE = "t";
    protected static final String KEY_FIRST_GROUP_NUMBER = "b";
    protected static final String KEY_LAST_GROUP_NUMBER = "l";
    protected static final String KEY_MISSING_GROUP_NUMBERS = "m";
    protected static final String KEY_MEDIA = "media";
    protected static final String KEY_SDCARD_GUID = "id";

    /**
     * Number of trailing characters taken as the file id, e.g. "GOPR1234" gives 1234.
     */
    protected static final int FILE_ID_SUFFIX_LENGTH = 4;

    /**
     * Default low-resolution size per file when the camera sends none. It is also the per-image
     * factor in group estimates.
     */
    public static final int SIZE_LOW_RES = 216000;

    protected static final String REGEX_IS_GROUP = "^G[0-9].*$";
    protected static final String REGEX_GROUP_FILE_NUMBER = "(\\d{4})(?!.*\\d)";

    // Video file name suffix
    public static final String VIDEO_SUFFIX = ".mp4";

    protected static final String VALUE_MEDIA_TYPE_PHOTO = "n";
    protected static final String VALUE_MEDIA_TYPE_VIDEO = "v";
    protected static final String VALUE_MEDIA_TYPE_BURST = "b";
    protected static final String VALUE_MEDIA_TYPE_CONTINUOUS = "c";
    protected static final String VALUE_MEDIA_TYPE_TIME_LAPSE = "t";
    protected static final String VALUE_MEDIA_TYPE_PHOTO_IN_VIDEO = "p";

    public static final String TAG = MediaListParserBase.class.getSimpleName();

    private static final String PARSE_3D_PREFIX_LEFT = "3D_L";
    private static final String PARSE_3D_PREFIX_RIGHT = "3D_R";
    private static final String PARSE_3D_PREFIX_GROUP_LEFT = "L";
    private static final String PARSE_3D_PREFIX_GROUP_RIGHT = "R";

    /**
     * Maps the JSON "t" letters to media type codes. It is filled once, when the class loads.
     */
    private static HashMap<String, Integer> mMediaTypeMap = initMediaTypeMap();

    /**
     * Created anew on every parse() call. Overlapping parse calls on one instance would share it.
     */
    protected Builder<TCameraMedia> mBuilder;

    /**
     * Parse the inputStream into TCameraMedia objects using given factory
     *
     * @param inputStream
     * @param factory
     * @return MediaResponse object
     */
    public MediaResponse<TCameraMedia> parse(InputStream inputStream, ICameraMediaFactory<TCameraMedia> factory) {
        // Must be assigned before doParse, which uses mBuilder throughout.
        mBuilder = new Builder<TCameraMedia>(factory);
        return doParse(inputStream, factory);
    }

    protected abstract MediaResponse<TCameraMedia> doParse(InputStream inputStream, ICameraMediaFactory<TCameraMedia> factory);

    /**
     * @param filename
     * @return One of PHOTO (1), VIDEO (2), decided by the file extension only
     */
    public static int parseMediaTypeFromFilename(String filename) {
        // Only a ".mp4" ending, in any letter case, counts as video (2). Every other name,
        // including one without an extension, is a photo (1).
        return GPTextUtil.endsWithIgnoreCase(filename, VIDEO_SUFFIX) ? 2 : 1;
    }

    public static HashMap<String, Integer> initMediaTypeMap() {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put(VALUE_MEDIA_TYPE_PHOTO, 1);
        map.put(VALUE_MEDIA_TYPE_VIDEO, 2);
        map.put(VALUE_MEDIA_TYPE_BURST, 3);
        map.put(VALUE_MEDIA_TYPE_TIME_LAPSE, 4);
        map.put(VALUE_MEDIA_TYPE_CONTINUOUS, 5);
        map.put(VALUE_MEDIA_TYPE_PHOTO_IN_VIDEO, 6);
        return map;
    }

    /**
     * Helper to parse media type given from json file,
     * unknown or invalid type returns 0
     *
     * @param typeValue
     * @return One of PHOTO, VIDEO, BURST, TIME_LAPSE, CONTINUOUS, PHOTO_IN_VIDEO, or 0
     */
    public static int parseMediaTypeFromJsonValue(String typeValue) {
        // Unknown or null letters map to 0, which MediaListParser treats as "keep the current
        // type".
        Integer mediaType = mMediaTypeMap.get(typeValue);
        if (mediaType != null) {
            return mediaType.intValue();
        } else {
            return 0;
        }
    }

    /**
     * @param filename
     * @return One of LEFT, RIGHT and NONE
     */
    public static Camera3dPosition parse3dPositionFromFilename(String filename) {
        // This is a prefix match only, so any name starting with "L" or "R" is read as left or
        // right.
        if (filename.startsWith(PARSE_3D_PREFIX_LEFT)
                || filename.startsWith(PARSE_3D_PREFIX_GROUP_LEFT)) {
            return Camera3dPosition.LEFT;
        } else if (filename.startsWith(PARSE_3D_PREFIX_RIGHT)
                || filename.startsWith(PARSE_3D_PREFIX_GROUP_RIGHT)) {
            return Camera3dPosition.RIGHT;
        } else {
            return Camera3dPosition.NONE;
        }
    }

    /**
     * Accumulates one media entry. Call reset() between entries, because each setter overwrites
     * only its own field.
     */
    protected static class Builder<UCameraMedia> {

        /**
         * A three-digit group id followed by a four-digit image number, e.g. group 12, image 34
         * gives "L0120034.JPG".
         */
        private static final String GROUP_3D_FORMAT_LEFT = "L%03d%04d.JPG";
        private static final String GROUP_3D_FORMAT_RIGHT = "R%03d%04d.JPG";
        private static final String GROUP_FORMAT = "G%03d%04d.JPG";

        // group image numbers are written with four digits in the group file name
        private static final int MAX_GROUP_NUMBER = 9999;

        private int mFolderId = -1;
        private int mType = -1;
        private int mGroupId = -1;
        private long mFileSize = -1;
        private long mFileSizeLowRes = -1;
        private int mFirstGroupNumber = -1;
        private int mLastGroupNumber = -1;
        private boolean mLrvExists = true;
        private long mCreated = -1;
        /**
         * Used as a set: the keys are the missing numbers, and the stored value only marks
         * presence.
         */
        private SparseIntArray mMissingGroupNumbers = new SparseIntArray();

        private String mFilename = null;
        private String mDirectory = null;

        private final ICameraMediaFactory<UCameraMedia> mFactory;

        protected Builder(ICameraMediaFactory<UCameraMedia> factory) {
            mFactory = factory;
        }

        /**
         * Build the UCameraMedia object with settings specified in this Builder.
         * In the case this object represents a group this methods returns all the objects in the group as separate media objects.
         *
         * @return A list of media objects which may contain one or multiple UCameraMedia.
         */
        public ArrayList<UCameraMedia> build() {
            ArrayList<UCameraMedia> files = new ArrayList<UCameraMedia>();
            if (!isGroup()) {
                files.add(mFactory.createCameraMedia(buildThumbnail(mFilename, mDirectory)));
            } else {
                Camera3dPosition position3d = parse3dPositionFromFilename(mFilename);
                // Clamping keeps generated names inside the four-digit image field. An unset first
                // number (-1) becomes 0.
                int firstGroupNumber = Math.max(mFirstGroupNumber, 0);
                int lastGroupNumber = Math.min(mLastGroupNumber, MAX_GROUP_NUMBER);
                // The long cast avoids int overflow: 10000 images × 216000 is 2,160,000,000, which
                // is past Integer.MAX_VALUE. Example: "b" 1 and "l" 10 give 10 × 216000 =
                // 2,160,000. Missing numbers still count toward the estimate.
                long groupEstimatedLowResFileSize = SIZE_LOW_RES * (long) (lastGroupNumber - firstGroupNumber + 1);
                // With "b" and "l" absent, first becomes 0 and last stays -1, so the group yields
                // no media.
                for (int i = firstGroupNumber; i <= lastGroupNumber; i++) {
                    // A result of -1 means this number was never added as missing.
                    if (mMissingGroupNumbers.get(i, -1) == -1) {
                        CameraMedia media = buildThumbnail(buildGroupFilename(position3d, mGroupId, i), mDirectory);
                        // Replaces the per-file size that buildThumbnail set, so every image in
                        // the group carries the same whole-group estimate.
                        media.setLowResFileSize(groupEstimatedLowResFileSize);
                        media.setGroupId(mGroupId);

                        files.add(mFactory.createCameraMedia(media));
                    }
                }
            }

            return files;
        }

        /**
         * @param type
         * @return The Builder object
         */
        public Builder<UCameraMedia> setType(int type) {
            mType = type;
            return this;
        }

        /**
         * @param groupId
         * @return The Builder object
         */
        public Builder<UCameraMedia> setGroupId(int groupId) {
            mGroupId = groupId;
            return this;
        }

        /**
         * @param fileSize
         * @return The Builder object
         */
        public Builder<UCameraMedia> setFileSize(long fileSize) {
            mFileSize = fileSize;
            return this;
        }

        public void setFileSizeLowRes(long fileSizeLowRes) {
            mFileSizeLowRes = fileSizeLowRes;
        }

        /**
         * @param firstGroupNumber
         * @return The Builder object
         */
        public Builder<UCameraMedia> setFirstGroupNumber(int firstGroupNumber) {
            mFirstGroupNumber = firstGroupNumber;
            return this;
        }

        /**
         * @param lastGroupNumber
         * @return The Builder object
         */
        public Builder<UCameraMedia> setLastGroupNumber(int lastGroupNumber) {
            mLastGroupNumber = lastGroupNumber;
            return this;
        }

        /**
         * Sets whether a low resolution video file exists for a video.
         *
         * @param lrvExists
         * @return The Builder object
         */
        public Builder<UCameraMedia> setLrvExists(boolean lrvExists) {
            mLrvExists = lrvExists;
            return this;
        }

        public Builder<UCameraMedia> setCreated(long created) {
            mCreated = created;
            return this;
        }

        /**
         * Helper method for adding a missing group number to the internal array.
         *
         * @param missingNumber
         * @return The Builder object
         */
        public Builder<UCameraMedia> addMissingGroupNumber(int missingNumber) {
            // Adding a number twice just overwrites the same key.
            mMissingGroupNumbers.put(missingNumber, 1);
            return this;
        }

        /**
         * @param directory
         * @return The Builder object
         */
        public Builder<UCameraMedia> setDirectory(String directory) {
            mDirectory = directory;
            // Recomputed on every call; reset() puts it back to -1.
            mFolderId = getFolderId(mDirectory);
            return this;
        }

        /**
         * @param filename
         * @return The Builder object
         */
        public Builder<UCameraMedia> setFilename(String filename) {
            mFilename = filename;
            return this;
        }

        /**
         * Reset the state of the builder to allow reuse of the object.
         */
        public void reset() {
            mGroupId = -1;
            mFolderId = -1;
            mFileSize = -1;
            mFileSizeLowRes = -1;
            mFirstGroupNumber = -1;
            mLastGroupNumber = -1;
            mCreated = -1;
            mLrvExists = true;
            mMissingGroupNumbers.clear();

            mFilename = null;
            mDirectory = null;
        }

        /**
         * The directory name starts with 3 digits, eg. 100GOPRO, which are the folder id
         *
         * @return Folder id value, or -1 if it can't be parsed
         */
        private int getFolderId(String directory) {
            int folderId = -1;

            // Needs at least four characters, e.g. "100GOPRO" gives 100. Leading characters that
            // are not digits give -1.
            if (!TextUtils.isEmpty(directory) && directory.length() >= 4) {
                folderId = GPNumberUtil.tryParseInt(directory.substring(0, 3), -1);
            }

            return folderId;
        }

        /**
         * Determine this file is group or not.
         * The file is a group only if mGroupId is positive.
         *
         * @return true if file is group, false otherwise
         */
        private boolean isGroup() {
            // Both 0 and the unset -1 mean a single file.
            return mGroupId > 0;
        }

        /**
         * Creates a file name from the position in the group and the filename
         *
         * @param positionIn3d the position in the group
         * @param groupId      the id of the group
         * @param imageNumber
         * @return filename
         */
        private String buildGroupFilename(Camera3dPosition positionIn3d, int groupId, int imageNumber) {
            String fileName;

            switch (positionIn3d) {
                case LEFT:
                    fileName = String.format(Locale.US, GROUP_3D_FORMAT_LEFT, groupId, imageNumber);
                    break;
                case RIGHT:
                    fileName = String.format(Locale.US, GROUP_3D_FORMAT_RIGHT, groupId, imageNumber);
                    break;
                case NONE:
                default:
                    fileName = String.format(Locale.US, GROUP_FORMAT, groupId, imageNumber);
                    break;
            }

            return fileName;
        }

        /**
         * Build the thumbnail object
         *
         * @param fileName
         * @param dirName
         * @return
         */
        private CameraMedia buildThumbnail(String fileName, String dirName) {
            CameraMedia cameraMedia = new CameraMedia();
            // Only a ".mp4" suffix, in any letter case, marks a video. The lrv path below trims
            // exactly that suffix length.
            if (GPTextUtil.endsWithIgnoreCase(fileName, VIDEO_SUFFIX)) {
                cameraMedia.setIsVideo(true);
            }
            // Built from the raw name, while the video path below uses the URI-decoded name.
            cameraMedia.setFilePathOnCamera("/" + dirName + "/" + fileName);
            cameraMedia.setType(mType);
            cameraMedia.setFolderId(mFolderId);
            cameraMedia.setFileId(getFileId(fileName));
            cameraMedia.setHighResFileSize(mFileSize);

            // set low resolution size to a default value unless a size was given
            cameraMedia.setLowResFileSize(SIZE_LOW_RES);
            if (mFileSizeLowRes > 0) {
                cameraMedia.setLowResFileSize(mFileSizeLowRes);
            }

            cameraMedia.setCreated(mCreated);
            cameraMedia.set3dPosition(parse3dPositionFromFilename(fileName));

            // A burst image with a 3D position gets type 4
            if (cameraMedia.get3dPosition() != Camera3dPosition.NONE && mType == 3) {
                cameraMedia.setType(4);
            }

            if (cameraMedia.isVideo()) {
                cameraMedia.setHasLrv(mLrvExists);
                String videoFilePath = dirName + "/" + Uri.decode(fileName);
                cameraMedia.setHighResVideoPath(videoFilePath);
                // low resolution path default to same file name with different extension. eg:. test.mp4 => test.lrv

                String lowResPath = videoFilePath.substring(0, videoFilePath.length() - VIDEO_SUFFIX.length()) + ".lrv";
                // Example: "100GOPRO/GOPR0001.MP4" gives "100GOPRO/GOPR0001.lrv".
                cameraMedia.setLowResVideoPath(lowResPath);
            }

            return cameraMedia;
        }

        /**
         * Extract the file id from the filename, x represents file id from the file name structure GOPROxxxx.JPG
         *
         * @param fileName
         * @return file id int value
         */
        private int getFileId(String fileName) {
            int id = -1;
            // Only the last dot counts, and a dot at index 0 is not treated as an extension.
            int extensionIndex = fileName.lastIndexOf(".");
            if (extensionIndex > 0) {
                fileName = fileName.substring(0, extensionIndex);
            }

            // Names shorter than four characters after trimming log a warning and keep id -1. An
            // ending that is not numeric also gives -1.
            if (fileName.length() < FILE_ID_SUFFIX_LENGTH) {
                Log.w(TAG, "invalid fileName: " + fileName);
            } else {
                String intValue = fileName.substring(fileName.length() - FILE_ID_SUFFIX_LENGTH);
                id = GPNumberUtil.tryParseInt(intValue, -1);
            }

            return id;
        }
    }
}
