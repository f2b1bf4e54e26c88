/*
 * Immutable record of an outcome: the version actually found, the version expected and a success
 * flag. The flag is stored as given and is not computed by comparing the two versions.
 */
package com.torterex.smarty.domain.model.ota;

import com.torterex.wsdk.domain.camera.GPVersion;

public class OtaOutcomeTest {
    private final GPVersion mActualVersion;
    private final GPVersion mExpectedVersion;
    private final boolean mSuccess;
    
    public OtaOutcomeTest(final GPVersion actualVersion, final GPVersion expectedVersion, final boolean success) {
        mActualVersion = actualVersion;
        mExpectedVersion = expectedVersion;
        mSuccess = success;
    }
    
    public GPVersion getActualVersion() {
        return mActualVersion;
    }
    
    public GPVersion getExpectedVersion() {
        return mExpectedVersion;
    }
    
    public boolean isSuccess() {
        return mSuccess;
    }
    
}
