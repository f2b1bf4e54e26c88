/*
 * Immutable record of one cloud medium, filled in field by field through the nested Builder and
 * fixed by build(). The Builder starts from placeholder values: CloudUtil.DEFAULT_DATE for both
 * dates, Unknown for type and publishing state, INVALID_MEDIUM_ID for both ids, and empty strings
 * for gumi and share URL. On the way in it converts type names, date strings and millisecond
 * timestamps, clamps coordinates and maps a null gumi to an empty string. It collects preview
 * images, proxy videos and gear ids in sets, and the constructor copies those sets, so the Builder
 * can keep changing without touching media already built. Preview images and proxy videos share
 * ProxyBase, whose equality by cloud id decides which duplicates the sets keep.
 */
package com.torterex.cloud.adapter.mediaService.model;

import com.torterex.cloud.adapter.CloudUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Getters return the stored values directly; the only derived answers are isDeleted, isHiLighted
 * and the list views of the three sets.
 */
public class CloudMedia {
    /**
     * Sentinel for an id that was never assigned; the Builder starts both cloudId and
     * parentCloudId at this value, so a medium built without setCloudId reports -1.
     */
    public static final long INVALID_MEDIUM_ID = -1L;

    private final String mFileName;
    private final long mCloudId;
    private final String mGoProUserId;
    private final int mDuration;
    private final CloudMediaType mType;
    private final CloudPublishingState mPublishingState;
    private final boolean mIsFavorited;
    private final boolean mIsValid;
    private final boolean mIsPublic;
    private final int mHilightCount;
    private final String mTitle;
    private final String mDescription;
    private final Date mCaptureDate;
    private final Date mDeletedAt;
    private final float mLatitude;
    private final float mLongitude;
    private final long mActivityId;
    private final String mLocationName;
    private final String mGumi;
    private final long mParentCloudId;
    private final String mShareUrl;

    /**
     * Held as sets, so no two entries are equal; for the proxy types that means no two entries
     * share a cloud id.
     */
    private final Set<PreviewImage> mPreviewImages;
    private final Set<ProxyVideo> mProxyVideos;
    private final Set<Long> mGearIds;

    /**
     * Reachable only through Builder.build(); scalar fields and dates are taken over as the
     * Builder holds them at that moment.
     */
    private CloudMedia(Builder builder) {
        mFileName = builder.filename;
        mCloudId = builder.cloudId;
        mGoProUserId = builder.goproUserId;
        mDuration = builder.duration;
        mType = builder.type;
        mPublishingState = builder.publishingState;
        mIsFavorited = builder.isFavorited;
        mIsValid = builder.isValid;
        mIsPublic = builder.isPublic;
        mHilightCount = builder.hilight_count;
        mTitle = builder.title;
        mDescription = builder.description;
        mCaptureDate = builder.captureDate;
        mDeletedAt = builder.deletedAt;
        mLatitude = builder.latitude;
        mLongitude = builder.longitude;
        mActivityId = builder.activityId;
        mLocationName = builder.locationName;
        mGumi = builder.gumi;
        mParentCloudId = builder.parentCloudId;
        mShareUrl = builder.shareUrl;

        // New HashSets separate this object from the Builder's own sets: items added to the
        // Builder after build() do not appear here, and building twice gives two objects with
        // independent sets.
        mPreviewImages = new HashSet<>(builder.previewImages);
        mProxyVideos = new HashSet<>(builder.proxyVideos);
        mGearIds = new HashSet<>(builder.gearIds);
    }

    public String getFileName() {
        return mFileName;
    }

    public long getCloudId() {
        return mCloudId;
    }

    public String getGoProUserId() {
        return mGoProUserId;
    }

    public int getDuration() {
        return mDuration;
    }

    public CloudMediaType getType() {
        return mType;
    }

    public Date getDeletedAt() {
        return mDeletedAt;
    }

    /**
     * Deleted means the deletion date differs from CloudUtil.DEFAULT_DATE, the value the Builder
     * starts with; a medium built without either setDeletedAt call, or with a date equal to that
     * default, reports false.
     */
    public boolean isDeleted() {
        return !mDeletedAt.equals(CloudUtil.DEFAULT_DATE);
    }

    public boolean isPublic() {
        return mIsPublic;
    }

    public boolean isFavorited() {
        return mIsFavorited;
    }

    public boolean isValid() {
        return mIsValid;
    }

    /**
     * True only for a positive count; zero and negative counts both give false.
     */
    public boolean isHiLighted() {
        return mHilightCount > 0;
    }

    public int getHilightCount() {
        return mHilightCount;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public Date getCaptureDate() {
        return mCaptureDate;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public long getActivityId() {
        return mActivityId;
    }
    public String getGumi() {
        return mGumi;
    }
    public long getParentCloudId() {
        return mParentCloudId;
    }

    public CloudPublishingState getPublishingState() {
        return mPublishingState;
    }

    public String getShareUrl() {
        return  mShareUrl;
    }

    /**
     * Each call copies the set into a new list and wraps it read-only; the order follows HashSet
     * iteration, not the order in which images were added.
     */
    public List<PreviewImage> getPreviewImages() {
        return Collections.unmodifiableList(new ArrayList<>(mPreviewImages));
    }

    public List<ProxyVideo> getProxyVideos() {
        return Collections.unmodifiableList(new ArrayList<>(mProxyVideos));
    }

    /**
     * Returns a plain ArrayList copy that callers may modify; changes never reach this medium's
     * gear ids, and the order follows set iteration.
     */
    public List<Long> getGearIds() {
        return new ArrayList<>(mGearIds);
    }

    /**
     * Preview picture variant of ProxyBase with no fields of its own; the shorter constructors
     * fill filename and gumi with empty strings.
     */
    public static class PreviewImage extends ProxyBase {
        public PreviewImage(long cloudId, String url, int height, int width) {
            this(cloudId, url, height, width, "");
        }
        public PreviewImage(long cloudId, String url, int height, int width, String filename) {
            this(cloudId, url, height, width, filename, "");
        }
        public PreviewImage(long cloudId, String url, int height, int width, String filename, String gumi) {
            super(cloudId, url, height, width, filename, gumi);
        }
    }

    /**
     * Proxy video variant that adds a frame rate; the shorter constructors default filename and
     * gumi to empty strings.
     */
    public static class ProxyVideo extends ProxyBase {

        private final double mFps;

        public ProxyVideo(long cloudId, String url, int height, int width, double fps) {
            this(cloudId, url, height, width, fps, "");
        }

        public ProxyVideo(long cloudId, String url, int height, int width, double fps, String filename) {
            this(cloudId, url, height, width, fps, filename, "");
        }

        public ProxyVideo(long cloudId, String url, int height, int width, double fps, String filename, String gumi) {
            super(cloudId, url, height, width, filename, gumi);
            mFps = fps;
        }

        public double getFps() {
            return mFps;
        }
    }

    /**
     * Shared base of preview and proxy entries. Two entries are equal when they have the same
     * concrete class and the same cloud id; url, size, filename and gumi are ignored, so a Builder
     * set keeps the first of several entries that share a cloud id.
     */
    public abstract static class ProxyBase {
        private final long mCloudId;
        private final String mUrl;
        private final int mHeight;
        private final int mWidth;
        private final String mFilename;
        private final String mGumi;

        ProxyBase(long cloudId, String url, int height, int width, String filename) {
            this(cloudId, url, height, width, filename, "");
        }

        ProxyBase(long cloudId, String url, int height, int width, String filename, String gumi) {
            mCloudId = cloudId;
            mUrl = url;
            mHeight = height;
            mWidth = width;
            mFilename = filename;
            // A null gumi is stored as an empty string, so getGumi never returns null; filename is
            // stored as given.
            mGumi = gumi == null ? "" : gumi;
        }

        public long getCloudId() {
            return mCloudId;
        }

        public String getUrl() {
            return mUrl;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getWidth() {
            return mWidth;
        }

        public String getFilename() {
            return mFilename;
        }

        public String getGumi() {
            return mGumi;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Folds the 64-bit id into 32 bits the same way Long.hashCode does and adds 31 * 1;
            // for cloud id 5 the result is 31 + 5 = 36. Only the id is used, which matches equals.
            result = prime * result + (int) (mCloudId ^ (mCloudId >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison rather than instanceof, so a PreviewImage and a ProxyVideo
            // with the same cloud id are never equal.
            if (getClass() != obj.getClass())
                return false;
            ProxyBase other = (ProxyBase) obj;
            if (mCloudId != other.mCloudId)
                return false;
            return true;
        }
    }

    /**
     * Accumulates values through chained setters, each returning this. Fields that are never set
     * keep their defaults: 0, false or null for most scalars and strings, and placeholders for
     * dates, type, state, ids, gumi and share URL.
     */
    public static class Builder {
        private long cloudId = CloudMedia.INVALID_MEDIUM_ID;
        private String goproUserId;
        private int duration;
        private CloudMediaType type;
        private Date deletedAt;
        private CloudPublishingState publishingState;
        private boolean isFavorited;
        private boolean isValid;
        private boolean isPublic;
        private int hilight_count;
        private String title;
        private String description;
        private String locationName;
        private Date captureDate;
        private final Set<PreviewImage> previewImages;
        private final Set<ProxyVideo> proxyVideos;
        private float latitude;
        private float longitude;
        private long activityId;
        private final Set<Long> gearIds;
        /**
         * One UTC calendar is reused by both millisecond setters; Calendar.getTime returns a new
         * Date on each call, so captureDate and deletedAt never share a Date instance through it.
         */
        private final Calendar calendar;
        private String filename;
        private String gumi;
        private String shareUrl;
        private long parentCloudId = CloudMedia.INVALID_MEDIUM_ID;

        public Builder() {
            deletedAt = CloudUtil.DEFAULT_DATE;
            captureDate = CloudUtil.DEFAULT_DATE;
            type = CloudMediaType.Unknown;
            publishingState = CloudPublishingState.Unknown;
            previewImages = new HashSet<>();
            proxyVideos = new HashSet<>();
            gearIds = new HashSet<>();

            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // millisecond timestamps are taken as UTC
            gumi = "";
            shareUrl = "";
            parentCloudId = CloudMedia.INVALID_MEDIUM_ID;
        }

        public Builder setPublic(boolean isPublic) {
            this.isPublic = isPublic;
            return this;
        }

        public Builder setFavorited(boolean favorite) {
            this.isFavorited = favorite;
            return this;
        }

        public Builder setIsValid(boolean valid) {
            this.isValid = valid;
            return this;
        }

        public Builder setHiLightCount(int hiLightCount) {
            this.hilight_count = hiLightCount;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setLocationName(String locationName) {
            this.locationName = locationName;
            return this;
        }

        public Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder setCloudId(long cloudId) {
            this.cloudId = cloudId;
            return this;
        }

        public Builder setGoProUserId(String userid) {
            this.goproUserId = userid;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Matched case-insensitively after trimming; for example, "video" becomes Video, while
         * null, empty or unrecognised text gives CloudMediaType.Unknown.
         */
        public Builder setType(String type) {
            this.type = CloudMediaType.getType(type);
            return this;
        }

        public Builder setType(CloudMediaType type) {
            this.type = type;
            return this;
        }

        public Builder setPublishingState(CloudPublishingState state) {
            publishingState = state;
            return this;
        }

        /**
         * Whatever CloudUtil.parseUTCDate returns replaces the default, and isDeleted later
         * compares that result with CloudUtil.DEFAULT_DATE.
         */
        public Builder setDeletedAt(String date) {
            this.deletedAt = CloudUtil.parseUTCDate(date);
            return this;
        }

        /**
         * Sets the calendar to the epoch milliseconds and reads the instant back as a Date; for
         * example, 0 yields the Unix epoch.
         */
        public Builder setDeletedAt(long millisec) {
            calendar.setTimeInMillis(millisec);
            deletedAt = calendar.getTime();
            return this;
        }

        /**
         * Out-of-range values are clamped rather than rejected: 95.5 is stored as 90 and -91 as
         * -90.
         */
        public Builder setLatitude(float latitude) {
            this.latitude = checkRange(latitude, -90, 90);
            return this;
        }

        /**
         * Clamped to -180..180, so 200 is stored as 180 and -181 as -180.
         */
        public Builder setLongitude(float longitude) {
            this.longitude = checkRange(longitude, -180, 180);
            return this;
        }

        public Builder setActivityId(long activityId) {
            this.activityId = activityId;
            return this;
        }

        public Builder setShareUrl(String url) {
            shareUrl = url;
            return this;
        }

        public Builder setCaptureDate(String date) {
            this.captureDate = CloudUtil.parseUTCDate(date);
            return this;
        }

        /**
         * Each call sets the calendar's full instant, so a value left there by setDeletedAt(long)
         * has no effect on the result.
         */
        public Builder setCaptureDate(long millisec) {
            calendar.setTimeInMillis(millisec);
            captureDate = calendar.getTime();
            return this;
        }

        /**
         * Null becomes an empty string, which keeps CloudMedia.getGumi non-null.
         */
        public Builder setGumi(String gumi) {
            this.gumi = gumi == null ? "" : gumi;
            return this;
        }

        public Builder setParentCloudId(long parentCloudId) {
            this.parentCloudId = parentCloudId;
            return this;
        }

        /**
         * The set absorbs repeated ids; adding 42 twice leaves one entry.
         */
        public Builder addGearId(long gearId) {
            this.gearIds.add(gearId);
            return this;
        }

        /**
         * An image whose cloud id is already present is ignored, and the first image's url and
         * size are kept.
         */
        public Builder addPreviewImage(PreviewImage image) {
            this.previewImages.add(image);
            return this;
        }

        public Builder addProxyVideo(ProxyVideo video) {
            this.proxyVideos.add(video);
            return this;
        }

        /**
         * May be called more than once; each call yields an independent CloudMedia because the
         * constructor copies the sets.
         */
        public CloudMedia build() {
            return new CloudMedia(this);
        }

        /**
         * Clamps to [min, max] with both ends included. A NaN value fails both comparisons and is
         * returned unchanged.
         */
        private float checkRange(float value, long min, long max) {
            if (value < min) value = min;
            else if (value > max) value = max;
            return value;
        }
    }
}
