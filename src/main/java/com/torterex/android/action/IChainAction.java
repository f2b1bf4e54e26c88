/*
 * One step in an action chain, run with the chain's payload.
 */
package com.torterex.android.action;

public interface IChainAction<T> {
    void doAction(T action);
}
