/*
 * Immutable pair of flags telling whether a Google identity holds all required scopes and whether
 * a YouTube channel exists for it.
 */
package com.torterex.cloud.adapter.oauthService.model;

public class AccountLinkingInfo {
	private final boolean mIsGoogleLinked;
	private final boolean mIsYouTubeChannelCreated;
	
	public AccountLinkingInfo(boolean isGoogleLinked, boolean isYouTubeChannelCreated) {
		mIsGoogleLinked = isGoogleLinked;
		mIsYouTubeChannelCreated = isYouTubeChannelCreated;
	}
	
	public boolean isYouTubeChannelCreated() {
    	return mIsYouTubeChannelCreated;
    }

    public boolean isGoogleLinked() {
    	return mIsGoogleLinked;
    }
    
}
