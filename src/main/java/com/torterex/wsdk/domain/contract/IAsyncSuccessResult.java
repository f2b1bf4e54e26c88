package com.torterex.wsdk.domain.contract;

/**
 * Callback for an asynchronous operation that reports only success or failure.
 */
public interface IAsyncSuccessResult {
    void onComplete(boolean success);
}
