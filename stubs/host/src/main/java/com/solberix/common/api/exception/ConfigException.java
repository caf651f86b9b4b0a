package com.solberix.common.api.exception;

/**
 * Host stand-in: the BI platform's ConfigException, with only the members the plug-in calls.
 */
public class ConfigException extends RuntimeException {

    public ConfigException() {
    }

    public ConfigException(String message) {
        super(message);
    }
}
