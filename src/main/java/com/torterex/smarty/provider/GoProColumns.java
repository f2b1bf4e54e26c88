package com.torterex.smarty.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;

/**
 * Implementing BaseColumns brings in the standard _ID and _COUNT column names, so every nested
 * table can share the _id key.
 */
public class GoProColumns implements BaseColumns {

    /**
     * An SQL ORDER BY fragment that sorts rows by ascending primary key, "_id ASC".
     */
    public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " ASC";
    public static final String DEFAULT_SORT_FIELD = BaseColumns._ID;
    /**
     * Read from a string resource through SmartyApp.getInstance() when the class initializes;
     * every URI below concatenates it, so all of them change together if the resource changes.
     */
    public static final String AUTHORITY = SmartyApp.getInstance().getString(R.string.provider_authority);

    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    /**
     * Android's standard MIME prefixes, item for a single row and dir for a set of rows, joined
     * with each table's vendor subtype below.
     */
    private static final String MIME_ANDROID_PREFIX_SINGLE = "vnd.android.cursor.item";
    private static final String MIME_ANDROID_PREFIX_MULTIPLE = "vnd.android.cursor.dir";

    public static final Uri getSingleItemUri(Uri uri, long _id) {
        return ContentUris.withAppendedId(uri, _id);
    }

    public static class AppRoll {
        /**
         * Fields declared in an interface are implicitly public static final, so Images and Video
         * inherit these column names as constants without repeating them.
         */
        public interface MediaColumns {
            final static String _MEDIA_STORE_ID = "_media_store_id";
            final static String MEDIA_TYPE = "media_type";
            final static String ALBUM_ID = "album_id";
            final static String WIDTH = "width";
            final static String HEIGHT = "height";
            final static String DATE_MODIFIED = "date_modified";
            final static String DATA = "_data";
            final static String MIME_TYPE = "mime_type";
            final static String ALBUM_NAME = "album_name";
            final static String GROUP_ID = "group_id";
            final static String GUMI = "gumi";
            final static String XACT_FLAG = "xact_flag";
            final static String PLAYABLE_FLAG = "playable_flag";
            final static String FOLDER_ID = "folder_id";
            final static String SESSION_ID = "session_id";
            final static String CAMERA_3D_POSITION = "camera_3d_position";
            final static String SOURCE_GUMI = "source_gumi";
        }

        public static class Images implements MediaColumns {
            private static final String MIME_APP_ROLL_IMAGES = "vnd.com.gopro.approll.image";

            /**
             * Evaluates to "vnd.android.cursor.item/vnd.com.gopro.approll.image"; the multiple
             * form uses the dir prefix with the same subtype.
             */
            protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/"
                    + MIME_APP_ROLL_IMAGES;
            /**
             * The '#' follows the UriMatcher convention for one numeric path segment, while
             * PATH_MULTIPLE has no segment and names the whole set.
             */
            protected static final String PATH_SINGLE = "approll/image/#";
            protected static final String PATH_MULTIPLE = "approll/image";

            public static final Uri URI_APP_ROLL_IMAGES = Uri.parse("content://" + AUTHORITY + "/"
                    + PATH_MULTIPLE);
            protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/"
                    + MIME_APP_ROLL_IMAGES;

            public static final Uri getSingleItemUri(long _media_store_id) {
                return ContentUris.withAppendedId(URI_APP_ROLL_IMAGES, _media_store_id);
            }
        }

        /**
         * Shares every MediaColumns name with Images and adds only a duration column.
         */
        public static class Video implements MediaColumns {
            private static final String MIME_APP_ROLL_VIDEO = "vnd.com.gopro.approll.video";
            public final static String DURATION = "duration";

            protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/"
                    + MIME_APP_ROLL_VIDEO;
            protected static final String PATH_SINGLE = "approll/video/#";
            protected static final String PATH_MULTIPLE = "approll/video";

            public static final Uri URI_APP_ROLL_VIDEO = Uri.parse("content://" + AUTHORITY + "/"
                    + PATH_MULTIPLE);
            protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/"
                    + MIME_APP_ROLL_VIDEO;

            public static final Uri getSingleItemUri(long _media_store_id) {
                return ContentUris.withAppendedId(URI_APP_ROLL_VIDEO, _media_store_id);
            }
        }

        /**
         * App-roll highlight tags, keyed by a media store id, unlike the top-level HiLightTag,
         * which is keyed by a thumbnail id.
         */
        public static class HiLightTag {
            private static final String MIME_APP_ROLL_HILIGHT_TAG = "vnd.com.gopro.approll.hilight_tag";

            protected static final String PATH_SINGLE = "approll/hilight_tag/#";
            protected static final String PATH_MULTIPLE = "approll/hilight_tag";
            /**
             * The qualified name is allowed to reach MEDIA_STORE_ID declared further down because
             * that field is a compile-time constant, so the value is
             * "/approll/hilight_tags/media_store_id/#" and never contains null.
             */
            protected static final String PATH_BY_MEDIA_STORE_ID = "/approll/hilight_tags/"
                    + HiLightTag.MEDIA_STORE_ID + "/#";

            protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/"
                    + MIME_APP_ROLL_HILIGHT_TAG;

            public static final Uri URI_APP_ROLL_HILIGHT_TAG = Uri.parse("content://" + AUTHORITY
                    + "/" + PATH_MULTIPLE);

            public static final String TAG_TIME = "tag_time";
            public static final String MEDIA_STORE_ID = "media_store_id";

            protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/"
                    + MIME_APP_ROLL_HILIGHT_TAG;

            public static final Uri getSingleItemUri(long _media_store_id) {
                return ContentUris.withAppendedId(URI_APP_ROLL_HILIGHT_TAG, _media_store_id);
            }
        }
    }

    /**
     * Column names for rows that keep a local cached copy; the download column shares the name
     * "flag_download" with Thumbnail and Firmware.
     */
    public static class Cachable {
        public static final String CACHE_URI = "cache_uri";
        public static final String FLAG_DOWNLOAD_STATUS = "flag_download";
    }

    /**
     * Thumbnail table contract, with URIs that filter rows by transaction or download status and
     * return grouped or counted views.
     */
    public static class Thumbnail {
        protected static final String PATH_SINGLE = "thumbnails/#";
        public static final String REMOTE_THUMBNAIL_URI = "remote_thumb_uri";
        public static final String REMOTE_SCREENNAIL_URI = "remote_screennail_uri";
        public static final String FILE_ID = "file_id";
        public static final String DURATION = "duration";
        public static final String GROUP_ID = "group_id";
        /**
         * Holds Flags.Transaction codes, while the column below uses the same "flag_download" name
         * as the other download columns.
         */
        public static final String FLAG_TRANSACTION = "flag_xact";
        public static final String FLAG_DOWNLOAD_STATUS = "flag_download";
        private static final String MIME_THUMBNAIL = "vnd.com.gopro.thumbnail";
        public static final String FOLDER_ID = "folder_id";
        public static final String DATE_TAKEN = "date_taken";
        public static final String IS_CHAPTERED = "is_chaptered";
        public static final String FILE_SIZE_LOW_RES = "file_size_low";
        public static final String FILE_SIZE_HIGH_RES = "file_size_high";
        public static final String CAMERA_3D_POSITION = "camera_3d_position";
        public static final String MEDIA_TYPE = "media_type";
        public static final String VIDEO_LOW_RES_URI = "video_lrv_uri";
        public static final String HAS_LRV = "has_lrv";
        public static final String VIDEO_HIGH_RES_URI = "video_hd_uri";

        protected static final String PATH_MULTIPLE = "thumbnails";

        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/"
                + MIME_THUMBNAIL;
        public static final Uri URI_THUMBNAILS = Uri
                .parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/"
                + MIME_THUMBNAIL;
        /**
         * Status-filter paths end in a numeric segment that carries the wanted status code rather
         * than a row id.
         */
        protected static final String PATH_BY_XACT_STATUS = "thumbnails/flag/xact/#";

        protected static final String PATH_BY_DOWNLOAD_STATUS = "thumbnails/flag/download/#";

        public static final Uri URI_THUMBNAILS_BY_DOWNLOAD_STATUS = Uri.parse("content://"
                + AUTHORITY + "/" + PATH_BY_DOWNLOAD_STATUS);

        protected static final String PATH_BY_GROUPS = "thumbnails/groups";

        public static final Uri URI_THUMBNAILS_BY_XACT_STATUS = Uri.parse("content://" + AUTHORITY
                + "/" + PATH_BY_XACT_STATUS);
        public static final Uri URI_THUMBNAILS_GROUPED = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_BY_GROUPS);
        protected static final String PATH_BY_GROUPS_COUNTED = "thumbnails/groupcount";
        public static final Uri URI_THUMBNAILS_GROUPS_COUNTED = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_BY_GROUPS_COUNTED);

        public static final Uri getSingleItemUri(long _id) {
            return ContentUris.withAppendedId(Thumbnail.URI_THUMBNAILS, _id);
        }

        protected static final String PATH_BY_CHAPTERS_COUNTED = "thumbnails/chaptercount";
        public static final Uri URI_THUMBNAILS_CHAPTERS_COUNTED = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_BY_CHAPTERS_COUNTED);

        /**
         * Appends the status number to the transaction-status URI, giving one URI per status
         * value, e.g. Flags.Transaction.COPYING_LOW_RES appends 2.
         */
        public static final Uri getItemsByTransactionStatus(int xactStatus) {
            return ContentUris.withAppendedId(URI_THUMBNAILS_BY_XACT_STATUS, xactStatus);
        }

        /**
         * Takes a download status code, such as those in Flags.Download, and appends it to the
         * download-status URI in the same way.
         */
        public static final Uri getItemsByDownloadStatusUri(int downloadStatus) {
            return ContentUris.withAppendedId(URI_THUMBNAILS_BY_DOWNLOAD_STATUS, downloadStatus);
        }
    }

    /**
     * Highlight tags attached to thumbnails, filterable through a thumbnail id.
     */
    public static class HiLightTag {
        private static final String MIME_HILIGHT_TAG = "vnd.com.gopro.hilight_tag";

        protected static final String PATH_SINGLE = "hilight_tags/#";
        protected static final String PATH_MULTIPLE = "hilight_tags";
        /**
         * A qualified reference to the constant THUMBNAIL_ID declared below, so the path reads
         * "hilight_tags/thumbnail_id/#".
         */
        protected static final String PATH_BY_THUMBNAIL_ID = "hilight_tags/" + HiLightTag.THUMBNAIL_ID
                + "/#";

        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/"
                + MIME_HILIGHT_TAG;

        public static final Uri URI_HILIGHT_TAGS = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_MULTIPLE);
        public static final Uri URI_HILIGHT_TAGS_BY_THUMBNAIL_ID = Uri.parse("content://"
                + AUTHORITY + "/" + PATH_BY_THUMBNAIL_ID);

        public static final String TAG_TIME = "tag_time";
        public static final String THUMBNAIL_ID = "thumbnail_id";

        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/"
                + MIME_HILIGHT_TAG;

        public static final Uri getSingleItemUri(long _id) {
            return ContentUris.withAppendedId(URI_HILIGHT_TAGS, _id);
        }

        /**
         * Builds the by-thumbnail URI by appending the thumbnail id, so every tag of one thumbnail
         * shares one URI.
         */
        public static final Uri getItemsByThumbnailId(long thumbnail_id) {
            return ContentUris.withAppendedId(URI_HILIGHT_TAGS_BY_THUMBNAIL_ID, thumbnail_id);
        }
    }

    /**
     * Firmware records, holding version, model and checksum columns along with download progress
     * as byte counts and a download flag.
     */
    public static class Firmware {
        private static final String MIME_FW = "vnd.com.gopro.frmware";
        protected static final String PATH_SINGLE = "fw/#";
        protected static final String PATH_MULTIPLE = "fw";
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_FW;
        public static final Uri URI_FIRMWARE = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_MULTIPLE);
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/"
                + MIME_FW;

        public static final Uri getSingleItemUri(long _id) {
            return ContentUris.withAppendedId(URI_FIRMWARE, _id);
        }

        public static final String NAME = "name";
        public static final String VERSION_STR = "version";
        public static final String MODEL_STRING = "model_string";

        public static final String RELEASE_DATE = "release_date";
        public static final String SHA = "sha";
        public static final String FLAG_DOWNLOAD = "flag_download";

        public static final String BYTES_DOWNLOADED = "bytes_downloaded";
        public static final String BYTES_TOTAL = "bytes_total";
        public static final String DATA = "_data";
        public static final String REMOTE_URI = "remote_uri";
        public static final String RELEASE_INFO_DATA = "release_info_data";
        public static final String LICENSE_DATA = "license_data";
        public static final String RELEASE_NOTES_URI = "release_url";
        public static final String LICENSE_URI = "license_url";
    }

    /**
     * Photo-of-the-day table; the remote URL and local data column names come from IMediaOfTheDay.
     */
    public static class PhotoOfTheDay implements IMediaOfTheDay{
        private static final String MIME_POD = "vnd.com.gopro.pod";
        protected static final String PATH_SINGLE = "pod/#";
        protected static final String PATH_MULTIPLE = "pod";
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_POD;
        public static final Uri URI_POD = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_MULTIPLE);
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/"
                + MIME_POD;
        public static final Uri getSingleItemUri(long _id) {
            return ContentUris.withAppendedId(URI_POD, _id);
        }
    }

    /**
     * Private, so it only shares the REMOTE_URL and DATA column names between the photo and video
     * of the day classes.
     */
    private interface IMediaOfTheDay {
        public static final String REMOTE_URL = "remote_url";
        public static final String DATA = "_data";
    }
    
    public static class VideoOfTheDay implements IMediaOfTheDay {
        private static final String MIME_VOD = "vnd.com.gopro.pod";
        protected static final String PATH_SINGLE = "vod/#";
        protected static final String PATH_MULTIPLE = "vod";
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_VOD;
        public static final Uri URI_VOD = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_MULTIPLE);
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/"
                + MIME_VOD;
        public static final Uri getSingleItemUri(long _id) {
            return ContentUris.withAppendedId(URI_VOD, _id);
        }
    }
    
    public static class ModelName {
        private static final String MIME_MODEL_NAME = "vnd.com.gopro.model";
        protected static final String PATH_SINGLE = "models/#";
        protected static final String PATH_MULTIPLE = "models";
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_MODEL_NAME;
        public static final Uri URI_MODEL_NAMES = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_MULTIPLE);
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/"
                + MIME_MODEL_NAME;

        public static final Uri getSingleItemUri(long _id) {
            return ContentUris.withAppendedId(URI_MODEL_NAMES, _id);
        }
        public static final String NAME = "name";
        public static final String MODEL_STRING = "model_string";
    }
    
    /**
     * Camera rows can be addressed by numeric row id or by a MAC string, through two
     * getSingleItemUri overloads.
     */
    public static class Camera {
        private static final String MIME_CAMERA = "vnd.com.gopro.camera";
        protected static final String PATH_SINGLE = "cameras/#";
        private static final String _PATH_SINGLE_WITH_MAC = "cameras/mac";
        protected static final String PATH_SINGLE_WITH_MAC = _PATH_SINGLE_WITH_MAC + "/#";
        protected static final String PATH_MULTIPLE = "cameras";
        protected static final String PATH_BY_MODEL = "cameras/models";
        protected static final String MIME_TYPE_SINGLE = MIME_ANDROID_PREFIX_SINGLE + "/" + MIME_CAMERA;
        public static final Uri URI_CAMERA_MODELS = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_BY_MODEL);
        public static final Uri URI_CAMERAS = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_MULTIPLE);
        protected static final String MIME_TYPE_MULTIPLE = MIME_ANDROID_PREFIX_MULTIPLE + "/"
                + MIME_CAMERA;
        /**
         * Private base for the MAC-keyed lookup, reached only through getSingleItemUri(String).
         */
        private static final Uri URI_CAMERA_WITH_MAC = Uri.parse("content://" + AUTHORITY + "/"
                + _PATH_SINGLE_WITH_MAC);

        public static final Uri getSingleItemUri(long _id) {
            return ContentUris.withAppendedId(URI_CAMERAS, _id);
        }
        /**
         * Uses Uri.Builder.appendPath, which percent-encodes the value, so a MAC with reserved
         * characters such as ':' stays one path segment.
         */
        public static final Uri getSingleItemUri(String MAC) {
        	return URI_CAMERA_WITH_MAC.buildUpon().appendPath(MAC).build();
        }
        public static final String NAME = "name";
        public static final String MODEL_STRING = "model_string";
        /** The BSSID of the camera */
        public static final String BSSID = "bssid";
        /** The SSID of the camera */
        public static final String SSID = "ssid";
        /** The firmware version of the camera */
        public static final String VERSION = "version";
        /** This is the version we expect to see when we do version-check */
        public static final String EXPECTED_VERSION = "expected_version";
        public static final String VERSION_UPDATE_TIME = "version_update_time";
        public static final String HAS_OTA = "has_ota";
        public static final String HAS_NOTIFIED = "has_notified";
    } 
   
    /**
     * Named file entries, addressed by a FileType name instead of a numeric id.
     */
    public static class FileStore {
        /**
         * Each constant carries the lowercase name that appears in its URI.
         */
        public static enum FileType { 
            Customer_Support ("customer_support"),
            PoorConnectionSetting ("poor_connection_setting"),
            ;
            private final String mName;
            private FileType(String name) { mName = name; }            
            /**
             * Returns the stored name, e.g. PoorConnectionSetting gives "poor_connection_setting",
             * and getSingleFileUri depends on this text rather than on the constant's declared
             * name.
             */
            @Override
            public String toString() { return mName; }
        }    

        public static final String NAME = "name";
        public static final String DATA = "_data";

        /**
         * The trailing slash does not double when a segment is appended, because appendPath skips
         * the separator if the path already ends in one.
         */
        protected static final Uri URI_SINGLE = Uri.parse("content://" + AUTHORITY + "/filestore/");
        protected static final String PATH_SINGLE = "filestore/";
        public static Uri getSingleFileUri(FileType fileType) {
            return URI_SINGLE.buildUpon().appendPath(fileType.toString()).build();
        }
    }
    
    /**
     * Integer codes for the flag columns: UNKNOWN (-1) and NONE (0) are shared by both groups, and
     * each group numbers its own values from 1.
     */
    public static class Flags {
        public static final int UNKNOWN = -1;
        public static final int NONE = 0;
        
        /**
         * Download states 1 through 6 are distinct values, one per state.
         */
        public static class Download {
            public static final int NEEDS_DOWNLOAD = 1;
            public static final int DOWNLOADING = 2;
            public static final int DONE = 3;
            public static final int FAILED = 4;
            public static final int PAUSED = 5;
            public static final int DO_NOT_DOWNLOAD = 6;
        }
        
        /**
         * Each value is a distinct power of two, so an OR of them stays unambiguous, e.g.
         * COPYING_LOW_RES | COPYING_HIGH_RES is 6, and any one can be tested with a bitwise AND.
         */
        public static class Transaction {
        	public static final int DELETING = 1;
        	public static final int COPYING_LOW_RES = 2;
        	public static final int COPYING_HIGH_RES = 4;
        }
    }
}
