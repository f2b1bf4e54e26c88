/*
 * Maps a Retrofit error to a coarse result kind; getInstance never returns Success.
 */
package com.torterex.cloud.domain;

import retrofit.RetrofitError;

public enum ResultKind {
	Success,
	Fail,
	IOException,
	ParseException;
	
    public static ResultKind getInstance(RetrofitError e) {
        final ResultKind kind;
        switch(e.getKind()) {
        case NETWORK:
        	kind = IOException;
        	break;
        case CONVERSION:
        	kind = ParseException;
        	break;
        // HTTP and unexpected errors land here.
        default:
        	kind = Fail;
        	break;
        }
        return kind;
    }

}
