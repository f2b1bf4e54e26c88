package com.torterex.wsdk.domain.camera;

import android.text.TextUtils;

import com.torterex.common.GPNumberUtil;

import java.util.Locale;

/**
 * Version helper.
 */
public class GPVersion implements Comparable<GPVersion> {

    // Constants
    //
    private static final String FORMAT_VERSION = "%02d.%02d.%02d";
    /**
     * Each %02d pads to at least two digits, and values over 99 print in full.
     */
    private static final String FORMAT_VERSION_NO_REVISION = "%02d.%02d";
    private static final int INDEX_VERSION_MAJOR = 0;
    private static final int INDEX_VERSION_MINOR = 1;
    private static final int INDEX_VERSION_REVISION = 2;

    // Attributes
    //
    private final int mMajorVersion;
    private final int mMinorVersion;
    private final int mRevision;

    /**
     * Create a new GPVersion instance from the given catalog-style string.
     *
     * @param catalogStyleString A catalog-style version string.
     * @return A new GPVersion instance.
     */
    public static GPVersion newInstance(String catalogStyleString) {
        final GPVersion returnValue;
        // Null input yields null rather than a 0.0.0 version, so callers must check the result.
        if (catalogStyleString == null) {
            returnValue = null;
        } else {
            // The pattern is a regex, so the dot is bracketed to split on literal dots only.
            // Missing parts become 0, so "2.1" gives 2.1.0.
            final String[] versionComponents = TextUtils.split(catalogStyleString, "[.]");
            returnValue =
                    new GPVersion(getVersion(versionComponents, INDEX_VERSION_MAJOR),
                            getVersion(versionComponents, INDEX_VERSION_MINOR),
                            getVersion(versionComponents, INDEX_VERSION_REVISION));
        }
        return returnValue;
    }

    /**
     * Constructor.
     *
     * @param majorVersion Major version.
     * @param minorVersion Minor version.
     * @param revision Revision.
     */
    public GPVersion(int majorVersion, int minorVersion, int revision) {
        mMajorVersion = majorVersion;
        mMinorVersion = minorVersion;
        mRevision = revision;
    }

    /**
     * Get the major version.
     *
     * @return A major version.
     */
    public int getMajorVersion() {
        return mMajorVersion;
    }

    /**
     * Get the minor version.
     *
     * @return A minor version.
     */
    public int getMinorVersion() {
        return mMinorVersion;
    }

    /**
     * Get the revision.
     *
     * @return A revision.
     */
    public int getRevision() {
        return mRevision;
    }

    /**
     * Attempt to get a version from an array of version parts at the given index.
     *
     * @param versionParts The array of version parts.
     * @param index The index to attempt to get.
     * @return A version number.
     */
    private static int getVersion(String[] versionParts, int index) {
        final int returnValue;
        // A part beyond the array length reads as 0. This pads short strings instead of throwing.
        if (versionParts == null || versionParts.length <= index) {
            returnValue = 0;
        } else {
            returnValue = GPNumberUtil.tryParseInt(versionParts[index], 0);
        }
        return returnValue;
    }

    @Override
    public int compareTo(GPVersion version) {
        int returnValue;
        // Null sorts below every version. Otherwise the fields compare in the order major, minor,
        // revision.
        if (version == null) {
            returnValue = 1;
        } else if (mMajorVersion > version.getMajorVersion()) {
            returnValue = 1;
        } else if (mMajorVersion == version.getMajorVersion()) {
            if (mMinorVersion > version.getMinorVersion()) {
                returnValue = 1;
            } else if (mMinorVersion == version.getMinorVersion()) {
                if (mRevision > version.getRevision()) {
                    returnValue = 1;
                } else if (mRevision == version.getRevision()) {
                    returnValue = 0;
                } else {
                    returnValue = -1;
                }
            } else {
                returnValue = -1;
            }
        } else {
            returnValue = -1;
        }
        return returnValue;
    }

    /**
     * Get the version as a HD-style version string (e.g. "2.00.01.02").
     *
     * @param typePrefix The numeric type prefix.
     * @return A HD-style version string (e.g. "2.00.01.02").
     */
    @Deprecated
    public String getHdStyleVersion(int typePrefix) {
        return getHdStyleVersion(Integer.toString(typePrefix));
    }

    /**
     * Get the version as a HD-style version string (e.g.
     * "Hero4_Motors2.00.01.02").
     *
     * @param typePrefix The type prefix (e.g. Hero4_Motors2).
     * @return A HD-style version string (e.g. "Hero4_Motors2.00.01.02").
     */
    public String getHdStyleVersion(String typePrefix) {
        // The prefix is joined to toString(), so a zero revision drops the last field here too, as
        // in "Hero4_Motors2.00.01".
        return TextUtils.join(".", new String[] {typePrefix, toString()});
    }

    @Override
    public String toString() {
        final String returnValue;
        // A revision of 0 or less is left out: (1,2,0) prints "01.02" and (1,2,3) prints
        // "01.02.03". Parsing "01.02" gives revision 0 again, so the two compare equal.
        if (mRevision > 0) {
            returnValue =
                    String.format(Locale.US, FORMAT_VERSION, mMajorVersion, mMinorVersion, mRevision);
        } else {
            returnValue = String.format(Locale.US, FORMAT_VERSION_NO_REVISION, mMajorVersion, mMinorVersion);
        }
        return returnValue;
    }
}
