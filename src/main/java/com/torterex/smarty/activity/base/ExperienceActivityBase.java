/*
 * Activity base whose override of the paused user-change hook does nothing, so such changes are
 * ignored.
 */
package com.torterex.smarty.activity.base;

public class ExperienceActivityBase extends SmartyActivityBase {

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProId) {}

}
