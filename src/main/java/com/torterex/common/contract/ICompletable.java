package com.torterex.common.contract;

/**
 * Told once the work it waits on has finished.
 */
public interface ICompletable {
    void onComplete();
}
