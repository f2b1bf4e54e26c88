package com.torterex.common.contract;

/**
 * A log sink with the levels of android.util.Log; {@link com.torterex.common.Log} writes to it.
 */
public interface ILogger {
    void v(String tag, String msg);
    void v(String tag, String msg, Throwable e);
    void d(String tag, String msg);
    void d(String tag, String msg, Throwable e);
    void i(String tag, String msg);
    void i(String tag, String msg, Throwable e);
    void w(String tag, String msg);
    void w(String tag, String msg, Throwable e);
    void w(String tag, Throwable e);
    void e(String tag, String msg);
    void e(String tag, String msg, Throwable e);
}
