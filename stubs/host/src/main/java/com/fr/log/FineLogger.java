package com.fr.log;

import java.util.Arrays;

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

    /**
     * Logs the message with its {} placeholders filled from args, then the throwable.
     */
    default void error(Throwable e, String message, Object... args) {
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = e;
        error(message, all);
    }

    default void warn(Throwable e, String message, Object... args) {
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = e;
        warn(message, all);
    }
}
