/*
 * Static logging front that forwards each level to the LoggerManager singleton and drops any call
 * whose message is null. w(tag, Throwable) is the exception, and it checks the throwable instead.
 */
package com.torterex.common;

public class Log {

    /**
     * The tag is passed through unchecked. Only msg decides whether anything is logged.
     */
    static public void v(String tag, String msg) {
        if (msg != null)
            LoggerManager.getInstance().v(tag, msg);
    }
    static public void d(String tag, String msg) {
        if (msg != null)
            LoggerManager.getInstance().d(tag, msg);
    }
    static public void d(String tag, String msg, Throwable ex) {
        if (msg != null)
            LoggerManager.getInstance().d(tag, msg, ex);
    }
    static public void i(String tag, String msg) {
        if (msg != null)
            LoggerManager.getInstance().i(tag, msg);
    }
    static public void i(String tag, String msg, Throwable ex) {
        if (msg != null)
            LoggerManager.getInstance().i(tag, msg, ex);
    }
    static public void w(String tag, String msg) {
        if (msg != null)
            LoggerManager.getInstance().w(tag, msg);
    }
    static public void w(String tag, Throwable ex) {
        if (ex != null)
            LoggerManager.getInstance().w(tag, ex);
    }
    /**
     * A null message discards the throwable too, even when ex is non-null.
     */
    static public void w(String tag, String msg, Throwable ex) {
        if (msg != null)
            LoggerManager.getInstance().w(tag, msg, ex);
    }
    static public void e(String tag, String msg) {
        if (msg != null)
            LoggerManager.getInstance().e(tag, msg);
    }
    static public void e(String tag, String msg, Throwable ex) {
        if (msg != null)
            LoggerManager.getInstance().e(tag, msg, ex);
    }

}
