/*
 * One-method callback that hands implementers a DualHeroErrorsTracker instance.
 */
package com.torterex.smarty.domain.applogic;

public interface IDualHeroErrorObserver {

    void onDualHeroErrorsChanged(DualHeroErrorsTracker tracker);
}
