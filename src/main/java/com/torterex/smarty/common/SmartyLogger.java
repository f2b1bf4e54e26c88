package com.torterex.smarty.common;

import android.util.Log;

import com.torterex.common.AdbLogger;
import com.torterex.smarty.BuildConfig;

/**
 * The app's logger on Android's log; verbose and debug output is written only in debug builds.
 */
public class SmartyLogger extends AdbLogger {

    @Override
    protected boolean doLog(int logLevel) {
        return BuildConfig.DEBUG || logLevel > Log.DEBUG;
    }
}
