package com.torterex.android.action;

import android.view.MenuItem;

/**
 * Implementation of {@link ChainActionDecorator} for easier interaction with
 * menus.
 */
public abstract class MenuActionDecorator extends ChainActionDecorator<MenuItem> implements
        IMenuAction {

    /**
     * Constructor
     *
     * @param handler
     *            when the current action has been performed, it is passed on to
     *            the handler
     * @param cancelHandler
     *            passed to {@link ChainActionDecorator}
     */
    public MenuActionDecorator(IChainAction<MenuItem> handler, IChainAction<MenuItem> cancelHandler) {
        // handler continues the chain after this step. cancelHandler may be null, and then a
        // stopped chain does nothing more.
        super(handler, cancelHandler);
    }
}
