package com.torterex.common;

import com.torterex.common.contract.ILogger;

/**
 * Holds the logger that Log writes to. It starts as an AdbLogger, so logging from static
 * initializers works before the application sets its own.
 */
public class LoggerManager {

    private static volatile ILogger sInstance = new AdbLogger();

    public static ILogger getInstance() {
        return sInstance;
    }

    public static void setInstance(ILogger logger) {
        sInstance = logger;
    }
}
