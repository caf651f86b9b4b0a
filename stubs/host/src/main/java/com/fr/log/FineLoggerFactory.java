package com.fr.log;

import java.time.LocalTime;

/**
 * Host stand-in: the BI platform's FineLoggerFactory, with only the members the plug-in calls.
 * Messages go to standard error; "{}" placeholders take the arguments in turn.
 */
public class FineLoggerFactory {

    private static final FineLogger LOGGER = new FineLogger() {
        @Override
        public void debug(String message, Object... args) {
            if (Boolean.getBoolean("host.debug")) {
                log("DEBUG", message, args);
            }
        }

        @Override
        public void info(String message, Object... args) {
            log("INFO", message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            log("WARN", message, args);
        }

        @Override
        public void warn(String message, Throwable e) {
            log("WARN", message, e);
        }

        @Override
        public void error(String message, Object... args) {
            log("ERROR", message, args);
        }

        @Override
        public void error(String message, Throwable e) {
            log("ERROR", message, e);
        }
    };

    public static FineLogger getLogger() {
        return LOGGER;
    }

    private static void log(String level, String message, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        Throwable thrown = null;
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at >= 0) {
                text.replace(at, at + 2, String.valueOf(arg));
            } else if (arg instanceof Throwable) {
                thrown = (Throwable) arg;
            }
        }
        System.err.println(LocalTime.now() + " " + level + " " + text);
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }
}
