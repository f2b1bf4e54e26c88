/*
 * Callback pair for an account service request: onSuccess gets the typed response wrapper, and
 * onFailure gets a RetrofitError that may be null.
 */
package com.torterex.smarty.service;

import android.support.annotation.Nullable;

import retrofit.RetrofitError;

public interface IGoProAccountServiceCallbacks<T>
{
    void onSuccess(GoProAccountServiceResponse<T> t);
    void onFailure(@Nullable RetrofitError retrofitError);
}
