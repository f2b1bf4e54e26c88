/*
 * Holds the metadata of one firmware image offered for over-the-air update: its identity, target
 * model, version, checksum, download location, and license and release text or links. Instances
 * come only from Builder. Its setters collect raw values, and build hands the builder to the
 * private constructor. The constructor copies the values, parses the version string into a
 * GPVersion and parses the release-date string into a Date. Afterwards only the id and download
 * flag can change, through their setters. Both isNewerThan overloads reuse compareVersion.
 */
package com.torterex.internal.domain.model.ota;

import com.torterex.wsdk.domain.camera.GPVersion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class that represents a piece of OTA firmware that is updatable.
 */
public class OtaFirmware
{
    /**
     * The pattern is a four-digit year, then a two-digit month, then a two-digit day, with no
     * separators. This one instance is shared by every OtaFirmware, and the constructor parses
     * with it.
     */
    public static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyyMMdd", Locale.US);
    
    /**
     * Left non-final so setId can change it after build. The builder's default is 0.
     */
    private long mId;
    private final String mName;
    private final String mModelString;
    private final GPVersion mVersion;
    private final String mVersionStr;
    private final String mSha;
    private final String mRemoteUri;
    private final String mData;
    private final String mLicenseData;
    private final String mReleaseInfoData;
    private final String mLicenseUrl;
    private final String mReleaseUrl;
    private Date mReleaseDate;
    private int mDownloadFlag;

    @Override
    public String toString()
    {
        return "OtaFirmware{" + 
                "id=" + mId +
                ",name=" + mName +
                ",modelString=" + mModelString +
                ",sha=" + mSha +
                ",remoteUri=" + mRemoteUri +
                ",data=" + mData +
                ",licenseData=" + mLicenseData +
                ",releaseInfoData=" + mReleaseInfoData +
                ",versionStr=" + mVersionStr +
                ",version=" + mVersion +
                ",releaseDate" + mReleaseDate +
                ",downloadFlag=" + mDownloadFlag;
    }

    private OtaFirmware(Builder builder)
    {
        mId = builder.id;
        mName = builder.name;
        mModelString = builder.modelString;
        mRemoteUri = builder.remoteUri;
        mLicenseUrl = builder.licenseUrl;
        mReleaseUrl = builder.releaseUrl;
        mSha = builder.sha;
        mData = builder.data;
        mReleaseInfoData = builder.releaseInfoData;
        mLicenseData = builder.licenseData;
        mVersionStr = builder.version;
        // The raw string is also kept in mVersionStr, so getVersionStr returns exactly what was
        // supplied, whatever the parsed form turns out to be.
        mVersion = GPVersion.newInstance(builder.version);
        mDownloadFlag = builder.downloadFlag;
        // A null date string makes parse throw NullPointerException, and a malformed one makes it
        // throw ParseException. The broad catch turns either into a null release date instead of
        // failing the build.
        try {
            mReleaseDate = FORMAT_RELEASE_DATE.parse(builder.releaseDate);
        }
        catch (Exception e) {
        	mReleaseDate = null;
        }
    }

    public String getHDStyleVersionString()
    {
        return (mVersion == null ? null : mVersion.getHdStyleVersion(getModelString()));
    }

    public boolean isNewerThan(OtaFirmware fw)
    {
        // fw itself must not be null, but its version may be; then any firmware that has a version
        // counts as newer.
        return compareVersion(fw.getVersion()) > 0;
    }
    
    public boolean isNewerThan(GPVersion v)
    {
        return compareVersion(v) > 0;
    }

    /**
     * A missing version sorts below any present one, and two missing versions are equal; otherwise
     * the result is GPVersion.compareTo. For example, if this has a version and fw is null, rc is
     * 1 and isNewerThan returns true. If both are null, rc is 0 and neither is newer.
     */
    public int compareVersion(GPVersion fw)
    {
        int rc;
        if ((mVersion == null) && (fw == null)) {
            rc = 0;
        }
        else if ((mVersion != null) && (fw == null)) {
            rc = 1;
        }
        else if ((mVersion == null) && (fw != null)) {
            rc = -1;
        }
        else {
            rc = mVersion.compareTo(fw);
        }
        
        return rc;
    }

    public String getVersionStr()
    {
        return mVersionStr;
    }

    public int getMajorVersion()
    {
        // When no version was parsed, both this getter and getMinorVersion report 0, so such a
        // firmware reads as 0.0 here.
        return (mVersion == null ? 0 : mVersion.getMajorVersion());
    }

    public int getMinorVersion()
    {
        return (mVersion == null ? 0 : mVersion.getMinorVersion());
    }

    public void setId(long id)
    {
        mId = id;
    }

    public long getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getModelString()
    {
        return mModelString;
    }

    public GPVersion getVersion()
    {
        return mVersion;
    }

    public String getSha()
    {
        return mSha;
    }

    public String getReleaseUrl()
    {
        return mReleaseUrl;
    }

    public String getLicenseUrl()
    {
        return mLicenseUrl;
    }

    public Date getReleaseDate()
    {
        return mReleaseDate;
    }

    public void setDownloadFlag(int downloadFlag)
    {
        mDownloadFlag = downloadFlag;
    }

    public int getDownloadFlag()
    {
        return mDownloadFlag;
    }

    public String getRemoteUri()
    {
        return mRemoteUri;
    }

    public String getData()
    {
        return mData;
    }

    public String getLicenseData()
    {
        return mLicenseData;
    }

    public String getReleaseInfoData()
    {
        return mReleaseInfoData;
    }

    /**
     * Unset fields stay null, or 0 for id and downloadFlag, and build accepts that. The version
     * and release date are held as strings until the constructor converts them.
     */
    public static class Builder
    {
        private String name;
        private String modelString;
        private String version;
        private int downloadFlag;
        private String data;
        private String licenseData;
        private String releaseInfoData;
        private String remoteUri;
        private long id;
        private String sha;
        private String releaseDate;
        private String releaseUrl;
        private String licenseUrl;

        public Builder setName(String name)
        {
            this.name = name;
            return this;
        }

        public Builder setModelString(String modelString)
        {
            this.modelString = modelString;
            return this;
        }

        public Builder setVersion(String version)
        {
            this.version = version;
            return this;
        }

        public Builder setDownloadFlag(int downloadFlag)
        {
            this.downloadFlag = downloadFlag;
            return this;
        }

        public Builder setRemoteUri(String remoteUri)
        {
            this.remoteUri = remoteUri;
            return this;
        }

        public Builder setData(String data)
        {
            this.data = data;
            return this;
        }

        public Builder setLicenseData(String licenseData)
        {
            this.licenseData = licenseData;
            return this;
        }

        public Builder setReleaseInfoData(String releaseInfoData)
        {
            this.releaseInfoData = releaseInfoData;
            return this;
        }

        public Builder setSha(String sha)
        {
            this.sha = sha;
            return this;
        }

        public Builder setReleaseUrl(String releaseUrl)
        {
            this.releaseUrl = releaseUrl;
            return this;
        }

        public Builder setLicenseUrl(String licenseUrl)
        {
            this.licenseUrl = licenseUrl;
            return this;
        }

        public Builder setId(long id)
        {
            this.id = id;
            return this;
        }

        public Builder setReleaseDate(String releaseDate)
        {
            this.releaseDate = releaseDate;
            return this;
        }

        /**
         * Each call creates a new OtaFirmware from the current field values, so one builder can
         * produce several instances.
         */
        public OtaFirmware build()
        {
            return new OtaFirmware(this);
        }
    }
}
