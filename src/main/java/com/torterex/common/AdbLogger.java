/*
 * Implements ILogger by forwarding each call to android.util.Log at the matching priority. Every
 * call first asks doLog with that priority, so a subclass can filter by level by overriding that
 * one method. The base doLog returns true, so nothing is filtered here.
 */
package com.torterex.common;

import android.util.Log;

import com.torterex.common.contract.ILogger;

public class AdbLogger implements ILogger {

    @Override
    public void v(String tag, String msg) {
        if (doLog(Log.VERBOSE))
            Log.v(tag, msg);
    }

    @Override
    public void v(String tag, String msg, Throwable e) {
        if (doLog(Log.VERBOSE))
            Log.v(tag, msg, e);
    }

    @Override
    public void d(String tag, String msg) {
        if (doLog(Log.DEBUG))
            Log.d(tag, msg);
    }

    @Override
    public void d(String tag, String msg, Throwable e) {
        if (doLog(Log.DEBUG))
            Log.d(tag, msg, e);
    }

    @Override
    public void i(String tag, String msg) {
        if (doLog(Log.INFO))
            Log.i(tag, msg);
    }

    @Override
    public void i(String tag, String msg, Throwable e) {
        if (doLog(Log.INFO))
            Log.i(tag, msg, e);
    }

    @Override
    public void w(String tag, String msg) {
        if (doLog(Log.WARN))
            Log.w(tag, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable e) {
        if (doLog(Log.WARN))
            Log.w(tag, msg, e);
    }

    /**
     * Warn level with only a throwable, which Log formats without a message.
     */
    @Override
    public void w(String tag, Throwable e) {
        if (doLog(Log.WARN))
            Log.w(tag, e);
    }

    @Override
    public void e(String tag, String msg) {
        if (doLog(Log.ERROR))
            Log.e(tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable e) {
        if (doLog(Log.ERROR))
            Log.e(tag, msg, e);
    }

    /**
     * Receives Log priority constants from VERBOSE up to ERROR; override and return false to drop
     * calls at a level.
     */
    protected boolean doLog(int logLevel) {
        return true;
    }
}
