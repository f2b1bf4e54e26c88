/*
 * Models one app-roll media item (photo or video) and moves it between a database cursor,
 * ContentValues rows, a JSON metadata string and an Android Parcel. The source URI's last path
 * segment is a file ID of the form name_session_res.ext: createFileId builds it, parseFileId
 * splits it, and setSourceUri reads the session ID and resolution back out of it. fill reads a
 * cursor row and getContentValues writes the same columns back, converting duration between
 * milliseconds and seconds. getMetadata and getValuesFromJson carry a subset of those fields
 * through short JSON keys. checkForDeletion checks whether the media store still has the item.
 */
package com.torterex.smarty.domain.model.mediaLibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaStoreHelper;
import com.torterex.wsdk.domain.appRoll.constants.Camera3dPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRollMedia extends Thumbnail implements Parcelable {
    private static final String EXT_VIDEO = ".MP4";
    private static final String EXT_PHOTO = ".JPG";

    public static final String TAG = AppRollMedia.class.getSimpleName();

    public final static String FIELD_FOLDER_ID = "folder_id";
    public final static String FIELD_GROUP_ID = "group_id";
    public final static String FIELD_MEDIA_TYPE = "mtype";
    public final static String FIELD_WIDTH = "w";
    public final static String FIELD_HEIGHT = "h";
    public final static String FIELD_3D_POSITION = "camera_3d_position";
    public final static String FIELD_GUMI = "gumi";
    public final static String FIELD_SOURCE_GUMI = "source_gumi";
    public static final String FIELD_RESOLUTION = "res";
    public static final String FIELD_SESSION_ID = "session_id";

    public static final String RESOLUTION_LOW_TAG = "low";
    public static final String RESOLUTION_HIGH_TAG = "high";

    /**
     * Positions in the array that parseFileId returns; setSourceUri reads the session and
     * resolution pieces through them.
     */
    private static final int FILE_ID_FIELD_IDX_NAME = 0;         // xx
    private static final int FILE_ID_FIELD_IDX_SESSION_ID = 1;   // _sessionid_
    private static final int FILE_ID_FIELD_IDX_RESOLUTION = 2;   // res_
    private static final int FILE_ID_FIELD_IDX_EXT = 3;          // .ext

    private int mResolution;
    private Point mSize = new Point(); // the media dimensions
    private String mSessionId;

    private String mMimeType;
    private String mDescription;
    /**
     * Kept non-null: the setters turn null into "", so fill and getContentValues never pass null
     * for these columns.
     */
    private String mGumi = "";
    private String mSourceGumi = "";
    private boolean mIsPlayable;

    public AppRollMedia() {
        super();
    }

    public static AppRollMedia newInstance(Cursor c) {
        AppRollMedia am = new AppRollMedia();
        am.fill(c);
        return am;
    }

    /**
     * Copies type, folder, group, duration and 3D position from the source thumbnail; an id of -1
     * leaves the default id in place. setSourceUri also takes the session ID and resolution from
     * the last segment of destFilePath.
     */
    public static AppRollMedia newInstance(Thumbnail thumb, long newId, String destFilePath) {
        AppRollMedia am  = new AppRollMedia();
        if (newId != -1) {
            am.mId = newId;
        }
        
        am.mType = thumb.getType();
        am.setSourceUri(Uri.parse(destFilePath));
        am.mFolderId = thumb.getFolderId();
        am.mGroupId = thumb.getGroupId();
        am.mDuration = thumb.getDuration();
        am.m3dPosition = thumb.get3dPosition();
        return am;
    }

    /**
     * Never returns 0, so the TreeSet does not drop two items that share a created time; when
     * times are equal, the first argument ranks higher.
     */
    protected static final Comparator<AppRollMedia> DATE_MODIFIED_COMPARATOR_NO_EQUALITY = new Comparator<AppRollMedia>() {
        public int compare(AppRollMedia object1, AppRollMedia object2) {
            if (object1.getCreated() - object2.getCreated() >= 0)
                return 1;
            else
                return -1;
        }
    };

    public static class DateModifiedCollection extends TreeSet<AppRollMedia> {
        private static final long serialVersionUID = 1L;
        
        public DateModifiedCollection() {
            super(AppRollMedia.DATE_MODIFIED_COMPARATOR_NO_EQUALITY);
        }
    }

    public static final List<AppRollMedia> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<AppRollMedia>());

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only id, type, folder, group, session ID and mime type; the Parcel constructor
		// must read them back in this same order.
		dest.writeLong(getId());
		dest.writeInt(getType());
		dest.writeInt(getFolderId());
		dest.writeInt(getGroupId());
		dest.writeString(getSessionId());
		dest.writeString(getMimeType());
	}

	public static final Parcelable.Creator<AppRollMedia> CREATOR = new Parcelable.Creator<AppRollMedia>() {
		public AppRollMedia createFromParcel(Parcel in) {
            return new AppRollMedia(in);
        }

        public AppRollMedia[] newArray(int size) {
            return new AppRollMedia[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}
	
	public AppRollMedia(Parcel in) {
		mId = in.readLong();
		mType = in.readInt();
		mFolderId = in.readInt();
		mGroupId = in.readInt();
		setSessionId(in.readString());
		setMimeType(in.readString());
	}

    // file ID is {homestring+ts}_{sessionID}_{res}.{ext}
    public static String createFileId(String fileName, String sessionId,
            int resolution, int type) {
        // Example: "GOPR0001.LRV", session "abc", low resolution gives "GOPR0001_abc_low.MP4",
        // because an .lrv extension is replaced with .MP4. With no dot, type 2 picks .MP4 and any
        // other type .JPG. A name whose only dot is its first character takes the type-based
        // extension and keeps an empty base name.
        StringBuilder sb = new StringBuilder();
        String res = RESOLUTION_HIGH_TAG;
        if (resolution == MODE_RESOLUTION_LOW) {
            res = RESOLUTION_LOW_TAG;
        }

        String ext;
        int index = fileName.lastIndexOf(".");
        if (index > 0) {
            ext = fileName.substring(index);
            if (GPTextUtil.endsWithIgnoreCase(ext, "lrv")) {
                ext = EXT_VIDEO;
            }
        } else if (type == 2) { // video
            ext = EXT_VIDEO;
        } else {
            ext = EXT_PHOTO;
        }

        // If index is -1, the whole name is used as the base; otherwise the text before the last
        // dot is used.
        sb.append(fileName.substring(0, index >= 0 ? index : fileName.length())).append("_").append(sessionId)
                .append("_").append(res).append(ext);
        return sb.toString();
    }

    public static String[] parseFileId(String lastSegment) {
        // {homestring+ts}_{sessionID}_{res}.{ext}
        ArrayList<String> fileIdentifier = new ArrayList<String>(
                Arrays.asList(TextUtils.split(lastSegment, "_")));
        String last = fileIdentifier.get(fileIdentifier.size() - 1);

        int index = last.lastIndexOf(".");
        if (index > 0) {
            fileIdentifier.remove(fileIdentifier.size() - 1);
            fileIdentifier.add(last.substring(0, index));
            fileIdentifier.add(last.substring(index));
        } else {
            // Without a usable dot the last piece is left as it is and an empty extension slot is
            // added, so "a_b_c" becomes ["a", "b", "c", ""].
            fileIdentifier.add(""); // no ext (for display)
        }

        String[] returnArray = new String[fileIdentifier.size()];
        return fileIdentifier.toArray(returnArray);
    }

    public String getSessionId() {
        return mSessionId;
    }

    public Uri getSourceUri() {
        return getRemoteThumbnailUri();
    }

    public void setSourceUri(Uri sourceUri) {
        setRemoteThumbnailUri(sourceUri);
        
        // A segment with fewer than three pieces, such as "clip.MP4", raises the out-of-bounds
        // exception, which is only printed; session ID and resolution then keep their earlier
        // values.
        try {
            String[] sourceMediaPieces = parseFileId(sourceUri.getLastPathSegment());
            String resolutionPiece = sourceMediaPieces[FILE_ID_FIELD_IDX_RESOLUTION];
            setSessionId(sourceMediaPieces[FILE_ID_FIELD_IDX_SESSION_ID]); // file ID is {homestring+ts}_{sessionID}_{res}.{ext}
            // Any resolution piece other than exactly "low" counts as high resolution.
            mResolution = TextUtils.equals(resolutionPiece, RESOLUTION_LOW_TAG) ? MODE_RESOLUTION_LOW : MODE_RESOLUTION_HIGH;

        } catch (ArrayIndexOutOfBoundsException oob) {
            oob.printStackTrace();
        }
    }

    @Override
    public Uri getRemoteUri(int thumbnailKind) {
        return getSourceUri(); // don't care the kind
    }
    
    public Uri getGoProAlbumUri() {
        return MediaStoreHelper.getGoProAlbumUri(this);
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }
    
    public boolean isPhoto() {
        // A null or empty mime type makes both isPhoto and isVideo return false. Lowercasing with
        // Locale.US keeps the prefix test the same on every device locale.
        return !TextUtils.isEmpty(mMimeType) && mMimeType.toLowerCase(Locale.US).startsWith("image");
    }
    
    @Override
    public boolean isVideo() {
        return !TextUtils.isEmpty(mMimeType) && mMimeType.toLowerCase(Locale.US).startsWith("video");
    }

    public int getResolution() {
        return mResolution;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String toString() {
        // Drops everything from the last dot on, unless that dot is the first character.
        String outputFileName = getFileName();
        int index = outputFileName.lastIndexOf('.');
        if (index > 0)
            outputFileName = outputFileName.substring(0, index);
        return outputFileName;
    }

    public void setSize(int width, int height) {
        Log.v(TAG, "setSize w/h " + width + "x" + height);
        mSize = new Point(width, height);
    }

    public int getWidth() {
        Log.v(TAG, "getWidth w/h " + mSize.x + "x" + mSize.y);
        return mSize.x;
    }

    public int getHeight() {
        return mSize.y;
    }
    
    public void setIsPlayable(boolean isPlayable) {
        mIsPlayable = isPlayable;
        if (!mIsPlayable) {
            Log.w(TAG, "setting as unplayable: " + toString());
        }
    }

    public boolean isPlayable() {
        return mIsPlayable;
    }

    public void setGumi(String gumi) {
        mGumi = gumi == null ? "" : gumi; // it's allowed to be ""
    }

    public String getGumi() {
        return mGumi;
    }

    protected void setSourceGumi(String gumi) {
        mSourceGumi = gumi == null ? "" : gumi; // it's allowed to be ""
    }

    public String getSourceGumi() {
        return mSourceGumi;
    }

    /**
     * Does the app roll entry still exist in the media store?
     * @param context
     * @return true if this thumbnail must be deleted because it is missing in the media store
     */
    public boolean checkForDeletion(Context context) {
        // Stays true unless the media store query returns at least one row.
        boolean toDelete = true;
        Uri mediaStoreUri = MediaStoreHelper.getMediaStoreUri(getId(), isVideo());
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(mediaStoreUri, null, null, null, null);

            // When the row is found, xact_flag is reset to 0 on this item's album URI before
            // returning false. The cursor is closed in finally on every path.
            if (cur.moveToFirst()) {
                toDelete = false;
                
                // good to go - bring the corresponding thumbnail back to life
                ContentValues cv = new ContentValues();
                cv.put("xact_flag", 0);
                context.getContentResolver().update(getGoProAlbumUri(), cv, null, null);
            }

        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return toDelete;
    }
    
    @Override
    protected void fill(Cursor c) {
        setMimeType(c.getString(c.getColumnIndex("mime_type")));
        mId = c.getLong(c.getColumnIndex("_media_store_id"));
        mCreated = c.getLong(c.getColumnIndex("created"));
        setSourceUri(Uri.parse(c.getString(c.getColumnIndex("_data")))); // thumbnail uri
        if (isPhoto()) {
            // Type 1 is photo and 2 is video; media_type below can override this for group items.
            mType = 1;
        } else {
            mType = 2;
            // Milliseconds are converted to whole seconds, with a floor of 1: 2500 ms gives 2 and
            // 400 ms gives 1. playable_flag is read only for non-photos, so for photos mIsPlayable
            // keeps its previous value.
            setDuration((int)Math.max(c.getLong(c.getColumnIndex("duration")) / 1000, 1)); // media store in ms, thumbnails sec
            mIsPlayable = c.getInt(c.getColumnIndex("playable_flag")) == 0 ? false : true;
        }
        
        set3dPosition(Camera3dPosition.fromValue(c.getInt(c.getColumnIndex("camera_3d_position"))));
        setFolderId(c.getInt(c.getColumnIndex("folder_id")));
        setGroupId(c.getInt(c.getColumnIndex("group_id")));
        // The media_type column replaces the type derived from the mime type only when
        // isGroupType() is true.
        if (isGroupType()) {
            setType(c.getInt(c.getColumnIndex("media_type")));
        }
        setSize(c.getInt(c.getColumnIndex("width")), c.getInt(c.getColumnIndex("height")));
        setGumi(c.getString(c.getColumnIndex("gumi")));
        setSourceGumi(c.getString(c.getColumnIndex("source_gumi")));
    }

    public String getMetadata() {
        try {
            // Uses the short FIELD_* keys; getValuesFromJson maps them back to column names. If a
            // JSONException occurs, an empty string is returned instead of the JSON.
            JSONObject json = new JSONObject();
            json.put(FIELD_FOLDER_ID, getFolderId());
            json.put(FIELD_GROUP_ID, getGroupId());
            json.put(FIELD_MEDIA_TYPE, getType());
            json.put(FIELD_WIDTH, getWidth());
            json.put(FIELD_HEIGHT, getHeight());
            json.put(FIELD_3D_POSITION, get3dPosition().getPosition()); // stored in thumbnails table as int
            json.put(FIELD_GUMI, getGumi());
            json.put(FIELD_SOURCE_GUMI, getSourceGumi());
            json.put(FIELD_SESSION_ID, getSessionId());
            return json.toString();

        } catch (JSONException je) {
            je.printStackTrace();
            return "";
        }
    }
        
    public static ContentValues getContentValues(AppRollMedia thumbnail) {
        ContentValues cv = new ContentValues();
        if (thumbnail != null) {
            // A null argument yields an empty ContentValues rather than null.
            cv = thumbnail.getContentValues();
        }
        return cv;
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("_media_store_id", getId());
        cv.put("_data", getSourceUri().toString()); // thumbnail Uri
        cv.put("mime_type", getMimeType());
        cv.put("folder_id", getFolderId());
        cv.put("group_id", getGroupId());
        cv.put("session_id", getSessionId());
        cv.put("media_type", getType());
        cv.put("height", getHeight());
        cv.put("width", getWidth());
        cv.put("camera_3d_position", get3dPosition().getPosition()); // stored in thumbnails table as int
        cv.put("gumi", getGumi());
        cv.put("source_gumi", getSourceGumi());
        if (!isPhoto()) {
            // Seconds are turned back into milliseconds, so 2500 ms read by fill is stored as 2000
            // ms.
            cv.put("duration", getDuration() * 1000); // media store in ms, thumbnails sec
            cv.put("playable_flag", mIsPlayable ? 1 : 0);
        }
        
        return cv;
    }

    
    public static ContentValues getValuesFromJson(String metadata) {
        ContentValues cv = new ContentValues();
        // Null or empty metadata gives empty values. A JSONException stops parsing, so only the
        // columns put before the failing key are returned.
        if (!TextUtils.isEmpty(metadata)) {
            try {
                JSONObject json = new JSONObject(metadata);
                
                if (json.has(FIELD_FOLDER_ID)) {
                    cv.put("folder_id", json.getInt(FIELD_FOLDER_ID));
                }
                
                if (json.has(FIELD_GROUP_ID)) { // group ID & type need to match
                    int groupId = json.getInt(FIELD_GROUP_ID);
                    cv.put("group_id", groupId);
                    // media_type is copied only for a positive group ID, so the two stay
                    // consistent.
                    if (groupId > 0 && json.has(FIELD_MEDIA_TYPE)) {
                        cv.put("media_type", json.getInt(FIELD_MEDIA_TYPE));
                    }
                }
                
                if (json.has(FIELD_3D_POSITION)) {
                    cv.put("camera_3d_position", json.getInt(FIELD_3D_POSITION));
                }
                if (json.has(FIELD_SESSION_ID)) {
                    cv.put("session_id", json.getString(FIELD_SESSION_ID));
                }
                // Width and height are copied only when both keys are present.
                if (json.has(FIELD_WIDTH) && json.has(FIELD_HEIGHT)) {
                    cv.put("height", json.getInt(FIELD_HEIGHT));
                    cv.put("width", json.getInt(FIELD_WIDTH));
                }
                if (json.has(FIELD_GUMI)) {
                    cv.put("gumi", json.getString(FIELD_GUMI));
                }
                if (json.has(FIELD_SOURCE_GUMI)) {
                    cv.put("source_gumi", json.getString(FIELD_SOURCE_GUMI));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            
        }
        return cv;
    }

    private void setSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }
}
