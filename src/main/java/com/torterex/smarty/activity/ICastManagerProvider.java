/*
 * Exposes the Cast companion library's VideoCastManager to callers that need casting.
 */
package com.torterex.smarty.activity;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

/**
 * Provides a VideoCastManager object
 * 
 */
public interface ICastManagerProvider
{
	public VideoCastManager getCastManager();
}
