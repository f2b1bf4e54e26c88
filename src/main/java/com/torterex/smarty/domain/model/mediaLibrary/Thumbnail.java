/*
 * Holds the metadata for one camera media item: ids, file sizes, flags, 3D position, creation
 * time, duration, and the remote and cached image URIs. It moves that data between camera data,
 * database rows and ContentValues. The newInstance factories pick VideoContent for videos and then
 * call the overridable fill, so subclass fields load right after the base fields. getContentValues
 * and fill(Cursor) share column names, so a written record reads back the same way, though the id,
 * both flags and the chaptered state are only ever set from a cursor. The remote screennail URI's
 * "p" query parameter is the path the download, exif and duration URIs are built from.
 */
package com.torterex.smarty.domain.model.mediaLibrary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.torterex.common.GPTextUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.wsdk.domain.appRoll.CameraMedia;
import com.torterex.wsdk.domain.appRoll.MediaGateway;
import com.torterex.wsdk.domain.appRoll.constants.Camera3dPosition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Thumbnail class represents the thumbnail meta data associated with
 * camera media.
 *
 */
public class Thumbnail implements ICachedResource, IThumbnailResource {
    /**
     * Android resource URI for the default grid drawable, with the package name as authority. It
     * is built once at class load, so the application instance must already exist by then.
     */
    public static final Uri defaultThumbnail = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(SmartyApp.getInstance().getString(R.string.package_name))
            .path(String.valueOf(R.drawable.default_grid)).build();
    /**
     * Shared read-only empty list; adding to it throws UnsupportedOperationException.
     */
    public static final List<Thumbnail> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<Thumbnail>());

    /**
     * Generate a thumbnail instance with the supplied data.  Will return @see VideoContent object if passed object is a video.
     * @param media Information to fill in thumbnail.
     * @return Thumbnail (or VideoContent) object
     */
    public static Thumbnail newInstance(CameraMedia media) {
        Thumbnail thumb = null;

        // The video check uses the camera media, not this class's isVideo, which needs a remote
        // thumbnail URI that fill(CameraMedia) never sets.
        if (media.isVideo()) {
            thumb = new VideoContent();
        } else {
            thumb = new Thumbnail();
        }

        // fill is overridable, so a VideoContent also copies its low- and high-res video paths
        // here.
        thumb.fill(media);

        return thumb;
    }

    public static Thumbnail newInstance(Cursor c) {
        // The media_type column decides the class: 2 gives VideoContent, and any other value gives
        // a plain Thumbnail.
        int type = c.getInt(c.getColumnIndex("media_type"));
        Thumbnail thumb = null;

        switch (type) {
            case 2: // video
                thumb = new VideoContent();
                break;
            default:
                thumb = new Thumbnail();
                break;
        }

        thumb.fill(c);
        return thumb;
    }

    /**
     * Modes accepted by getDownloadUri and getFileSize; any other value yields null or -1.
     */
    public static final int MODE_RESOLUTION_LOW = 1;
    public static final int MODE_RESOLUTION_HIGH = 2;

    /**
     * Database row id; set only by fill(Cursor) or setId, and used by compareTo as the
     * tie-breaker.
     */
    protected long mId;
    private Uri mCacheThumbnailUri = null;
    private Uri mRemoteThumbnailUri = null;
    private Uri mRemoteScreennailUri = null;
    protected int mFolderId;
    protected int mGroupId;
    protected int mFileId;
    private long mHighResFileSize;
    private long mLowResFileSize;
    /**
     * Stays -1 until loaded from a cursor; getContentValues writes it back unchanged.
     */
    private int mDownloadStatusFlag = -1;
    private int mTransactionFlag = -1;
    protected int mType;
    private boolean mHasLrv = true;
    private boolean mChaptered = false;
    protected Camera3dPosition m3dPosition = Camera3dPosition.NONE;
    /**
     * Starts as an empty list rather than null.
     */
    protected List<? extends HilightTag> mHilightTags = new ArrayList<>();
    protected long mCreated;
    protected int mDuration;

    /**
     * A null thumbnail yields an empty ContentValues instead of throwing.
     */
    public static ContentValues getContentValues(Thumbnail tn) {
        ContentValues cv = new ContentValues();
        if (tn != null) {
            cv = tn.getContentValues();
        }

        return cv;
    }

    /**
     * High mode joins the base with the screennail's "p" path, adding a slash only when the path
     * does not start with one: base "B" with p "x.JPG" gives "B/x.JPG", and p "/x.JPG" gives the
     * same. Low mode returns the screennail URI itself, and other modes return null. High mode
     * requires the screennail URI to be set and to carry "p".
     */
    public Uri getDownloadUri(String baseRemoteUri, int mode) {
        Uri source = null;
        switch (mode) {
            case MODE_RESOLUTION_HIGH:
                String path = mRemoteScreennailUri.getQueryParameter("p");

                if (path.indexOf('/') != 0) {
                    source = Uri.parse(baseRemoteUri + "/" + path);
                } else {
                    source = Uri.parse(baseRemoteUri + path);
                }
                break;
            case MODE_RESOLUTION_LOW:
                source = mRemoteScreennailUri;
                break;
        }

        return source;
    }

    /**
     * Appends the screennail's "p" path and t=exif to the thumbnail root query for the given
     * camera address; the screennail URI must be set.
     */
    public Uri getExifUri(String cameraIpAddr) {
        String rootQueryStr = SmartyApp.getInstance().getString(R.string.approll_query_thumbnail_root, cameraIpAddr);
        StringBuilder sb = new StringBuilder(rootQueryStr);
        sb.append("?p=").append(mRemoteScreennailUri.getQueryParameter("p"));
        sb.append("&t=exif");

        return Uri.parse(sb.toString());
    }

    /**
     * Same construction as getExifUri, but asks for t=dur.
     */
    public Uri getDurationUri(String cameraIpAddr) {
        String rootQueryStr = SmartyApp.getInstance().getString(R.string.approll_query_thumbnail_root, cameraIpAddr);
        StringBuilder sb = new StringBuilder(rootQueryStr);
        sb.append("?p=").append(mRemoteScreennailUri.getQueryParameter("p"));
        sb.append("&t=dur");

        return Uri.parse(sb.toString());
    }

    /**
     * -1 marks an unknown mode, distinct from a real size of 0.
     */
    public long getFileSize(int mode) {
        long fileSize = -1;
        switch (mode) {
            case MODE_RESOLUTION_HIGH:
                fileSize = mHighResFileSize;
                break;
            case MODE_RESOLUTION_LOW:
                fileSize = mLowResFileSize;
                break;
        }

        return fileSize;
    }

    /**
     * Only a positive group id counts as a group; 0 and negative ids do not.
     */
    public boolean isGroupType() {
        return (mGroupId > 0);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    /**
     * Any kind other than KIND_THUMB or KIND_SCREEN gives null.
     */
    public Uri getRemoteUri(int thumbnailKind) {
        Uri uri = null;

        switch (thumbnailKind) {
            case KIND_THUMB:
                uri = mRemoteThumbnailUri;
                break;
            case KIND_SCREEN:
                uri = mRemoteScreennailUri;
                break;
        }
        return uri;
    }

    @Override
    public Uri getSourceUri(int thumbnailKind) {
        return getRemoteUri(thumbnailKind);
    }

    /**
     * Takes the "p" query parameter and keeps the part after the last separator, so "/a/b/x.JPG"
     * gives "x.JPG". Without "p", getQueryParameter returns null and lastIndexOf throws. The catch
     * then falls back to the URI's last path segment. Without any remote thumbnail URI, the result
     * is "".
     */
    public String getFileName() {
        String fileName = "";
        if (mRemoteThumbnailUri == null) {
            return fileName;
        }

        try {
            fileName = mRemoteThumbnailUri.getQueryParameter("p");
            int index = fileName.lastIndexOf(File.separator);
            if (index >= 0) {
                fileName = fileName.substring(index + 1, fileName.length());
            }
        } catch (NullPointerException e) {
            fileName = mRemoteThumbnailUri.getLastPathSegment();
        }

        return fileName;
    }

    @Override
    public String toString() {
        return getFileName();
    }

    public void setRemoteThumbnailUri(Uri remoteThumbnailUri) {
        this.mRemoteThumbnailUri = remoteThumbnailUri;
    }

    public void setRemoteScreennailUri(Uri remoteScreennailUri) {
        this.mRemoteScreennailUri = remoteScreennailUri;
    }

    public Uri getCachedUri() {
        return mCacheThumbnailUri;
    }

    /**
     * Set cache thumbnail uri.
     * @param uri Cache uri to be set
     */
    public void setCachedUri(Uri uri) {
        mCacheThumbnailUri = uri;
    }

    public boolean isChaptered() {
        return mChaptered;
    }

    /**
     * Strips one leading slash from the remote thumbnail's "p" path, so "/a/x.JPG" becomes
     * "a/x.JPG". It returns null when "p" is absent. The remote thumbnail URI must be set.
     */
    public String getDeletePath() {
        String deletePath = "";

        Uri thumbnailUri = getRemoteThumbnailUri();
        deletePath = thumbnailUri.getQueryParameter("p");
        if (deletePath != null && deletePath.startsWith("/")) {
            deletePath = deletePath.substring(1);
        }

        return deletePath;
    }

    public Camera3dPosition get3dPosition() {
        return m3dPosition;
    }

    public void set3dPosition(Camera3dPosition position) {
        m3dPosition = position;
    }

    public int getDownloadStatusFlag() {
        return mDownloadStatusFlag;
    }

    public Uri getRemoteThumbnailUri() {
        return mRemoteThumbnailUri;
    }

    public Uri getRemoteScreennailUri() {
        return mRemoteScreennailUri;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getTransactionFlag() {
        return mTransactionFlag;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public void setGroupId(int mGroupId) {
        this.mGroupId = mGroupId;
    }

    public int getFileId() {
        return mFileId;
    }

    public long getHighResFileSize() {
        return mHighResFileSize;
    }

    public long getLowResFileSize() {
        return mLowResFileSize;
    }

    public int getFolderId() {
        return mFolderId;
    }

    public void setFolderId(int mFolderId) {
        this.mFolderId = mFolderId;
    }

    public List<? extends HilightTag> getHilightTags() {
        return mHilightTags;
    }

    public void setHilightTags(List<? extends HilightTag> tags) {
        this.mHilightTags = tags;
    }

    /**
     * Compares the remote thumbnail path's ending case-insensitively with the gateway's video
     * extension. It reports false when there is no URI or "p" is empty.
     */
    public boolean isVideo() {
        if (getRemoteThumbnailUri() != null) {
            String origPath = getRemoteThumbnailUri().getQueryParameter("p");
            if (!TextUtils.isEmpty(origPath)) {
                return GPTextUtil.endsWithIgnoreCase(origPath, MediaGateway.getVideoFileExtension());
            }
        }
        return false;
    }

    public boolean hasLrv() {
        return mHasLrv;
    }

    @Override
    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long created) {
        mCreated = created;
    }

    /**
     * Duration in seconds.
     * @return Duration of video (secs)
     */
    @Override
    public int getDuration() {
        return mDuration;
    }

    /**
     * Set duration in seconds
     * @param duration Duration of video (secs)
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Fill object with data from passed object.
     * @param media Data to fill object
     */
    protected void fill(CameraMedia media) {
        // Copies only camera-side fields; the id, remote URIs, flags, chaptered state and duration
        // keep their current values.
        mType = media.getType();
        mFolderId = media.getFolderId();
        mFileId = media.getFileId();
        mGroupId = media.getGroupId();
        mHighResFileSize = media.getHighResFileSize();
        mLowResFileSize = media.getLowResFileSize();
        m3dPosition = media.get3dPosition();
        mHasLrv = media.hasLrv();
        mCreated = media.getCreated();
    }

    /**
     * Fill object with database data.
     * @param c Cursor to database.
     */
    protected void fill(Cursor c) {
        // Each named column must exist in the cursor, because getColumnIndex returns -1 for a
        // missing one.
        Uri uri = Uri.parse(c.getString(c.getColumnIndex("remote_thumb_uri")));
        mId = c.getLong(c.getColumnIndex("_id"));

        mFolderId = c.getInt(c.getColumnIndex("folder_id"));
        mGroupId = c.getInt(c.getColumnIndex("group_id"));
        mFileId = c.getInt(c.getColumnIndex("file_id"));

        mHighResFileSize = c.getLong(c.getColumnIndex("file_size_high"));
        mLowResFileSize = c.getLong(c.getColumnIndex("file_size_low"));
        // Integer flags count as true only when positive, matching the 1 or 0 that
        // getContentValues writes.
        mHasLrv = (c.getInt(c.getColumnIndex("has_lrv")) > 0);
        mChaptered = (c.getInt(c.getColumnIndex("is_chaptered")) > 0);
        // Maps the stored int back with fromValue, the reverse of the getPosition call in
        // getContentValues.
        m3dPosition = Camera3dPosition.fromValue(c.getInt(c.getColumnIndex("camera_3d_position")));
        mRemoteThumbnailUri = uri;
        mRemoteScreennailUri = Uri.parse(c.getString(c.getColumnIndex("remote_screennail_uri")));

        mType = c.getInt(c.getColumnIndex("media_type"));

        mTransactionFlag = c.getInt(c.getColumnIndex("flag_xact"));
        mDownloadStatusFlag = c.getInt(c.getColumnIndex("flag_download"));

        mCreated = c.getLong(c.getColumnIndex("created"));

        mDuration = c.getInt(c.getColumnIndex("duration"));

        // Fill in cache Thumbnail uri (if it is present)
        String cacheUri = c.getString(c.getColumnIndex("cache_uri"));
        // A null or empty cache_uri leaves any existing cache URI in place rather than clearing
        // it.
        if (!TextUtils.isEmpty(cacheUri)) {
            mCacheThumbnailUri = Uri.parse(cacheUri);
        }
    }

    /**
     * Create set of values that can be used to add a new record (or update
     * record) to the database.
     *
     * @return a set of values representing the data in this object.
     */
    protected ContentValues getContentValues() {
        // _id is not included. Both remote URIs must be set, since toString is called on them.
        ContentValues values = new ContentValues();
        values.put("folder_id", getFolderId());
        values.put("group_id", getGroupId());
        values.put("file_id", getFileId());
        values.put("file_size_high", getHighResFileSize());
        values.put("file_size_low", getLowResFileSize());
        values.put("flag_download", getDownloadStatusFlag());
        values.put("flag_xact", getTransactionFlag());
        values.put("remote_thumb_uri", mRemoteThumbnailUri.toString());
        values.put("remote_screennail_uri", mRemoteScreennailUri.toString());
        values.put("media_type", mType);
        values.put("has_lrv", hasLrv() ? 1 : 0);
        values.put("is_chaptered", isChaptered() ? 1 : 0);
        values.put("camera_3d_position", get3dPosition().getPosition());
        values.put("duration", mDuration);
        values.put("created", mCreated);
        // cache_uri is omitted when unset, so an update through these values leaves a stored cache
        // URI untouched.
        if (getCachedUri() != null) {
            values.put("cache_uri", getCachedUri().toString());  // Local cache URI (if local thumbnail exists)
        }

        return values;
    }

    /**
     * Create set of values holding the remote and cached uris of the thumbnail.
     *
     * @return a set of values with the thumbnail uris
     */
    public ContentValues getFileNameValues() {
        ContentValues values = new ContentValues();

        // Both remote URIs must be set here too; cache_uri follows the same omit-when-null rule as
        // getContentValues.
        values.put("remote_screennail_uri", getRemoteScreennailUri().toString());
        values.put("remote_thumb_uri", getRemoteThumbnailUri().toString());
        if (getCachedUri() != null) {
            values.put("cache_uri", getCachedUri().toString());
        }
        return values;
    }

    /** {@inheritDoc} */
    public int compareTo(IThumbnailResource another) {
        // Orders by creation time and then by id, folding the long difference to -1, 0 or 1. For
        // example, created 100 against 250 gives -150, which is returned as -1.
        long result = mCreated - another.getCreated();

        if (result == 0) {
            result = mId - another.getId();
        }
        return (result > 0 ? 1 : (result < 0 ? -1 : 0));
    }
}
