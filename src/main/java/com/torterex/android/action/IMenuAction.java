package com.torterex.android.action;

import android.view.MenuItem;

/**
 * Implementation of {@link IChainAction} for menu interaction.
 */
public interface IMenuAction extends IChainAction<MenuItem> {
    /**
     * Narrows the generic action to the selected menu item.
     */
    void doAction(MenuItem item);
}
