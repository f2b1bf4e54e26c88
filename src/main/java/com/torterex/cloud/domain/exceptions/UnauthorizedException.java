/*
 * Checked exception that stores the RetrofitError it was built from and returns it, typed as
 * RetrofitError, from getCause.
 */
package com.torterex.cloud.domain.exceptions;

import retrofit.RetrofitError;

public class UnauthorizedException extends java.lang.Exception {

	public UnauthorizedException(RetrofitError cause){
		mCause = cause;
	}
	
	@Override
    public RetrofitError getCause() {
        return mCause;
    }
    
	private final RetrofitError mCause;
}
