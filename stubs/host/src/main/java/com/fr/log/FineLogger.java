package com.fr.log;

/**
 * Host stand-in: the BI platform's logger, as the plug-in calls it; writes to standard error.
 */
public interface FineLogger {

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(String message, Throwable e);

    void error(String message, Object... args);

    void error(String message, Throwable e);
}
