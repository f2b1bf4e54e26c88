/*
 * Lets a runtime exception travel where a checked Exception is required; the message, localized
 * message and stack trace all come from the wrapped exception rather than from this wrapper.
 */
package com.torterex.common.exception;

/**
 * Wraps a runtime exception as a checked exception, forwarding its message and stack trace.
 */
public class CheckedExceptionDecorator extends Exception {
    private final RuntimeException mRuntimeException;

    public CheckedExceptionDecorator(RuntimeException runtimeException) {
        // The argument is stored unchecked, so if it is null, the message and stack-trace getters
        // throw NullPointerException.
        mRuntimeException = runtimeException;
    }

    public RuntimeException getRuntimeException() {
        return mRuntimeException;
    }

    @Override
    public String getMessage() {
        return mRuntimeException.getMessage();
    }

    @Override
    public String getLocalizedMessage() {
        return mRuntimeException.getLocalizedMessage();
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        return mRuntimeException.getStackTrace();
    }
}
