/*
 * Immutable holder for a single profile media URL template string, set once by the constructor and
 * returned unchanged by its getter.
 */
package com.torterex.cloud.adapter.accountService.model;

public class UserAccountInfo {

    private final String mProfileMediaUrlTemplate;

    public UserAccountInfo(String profileMediaUrlTemplate) {
        mProfileMediaUrlTemplate = profileMediaUrlTemplate;
    }

    public String getProfileMediaUrlTemplate() {
        return mProfileMediaUrlTemplate;
    }
}
