/*
 * Declares analytics hooks for a connection event, an outcome with error type, and a version.
 */
package com.torterex.wsdk.domain.contract;

public interface IAnalyticsTracker {
    void trackDualHeroConnection(String event);

    void trackOtaOutcome(boolean success, String errorType);

    void trackWifiVersion(String version);
}
