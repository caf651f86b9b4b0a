package com.fr.security.exception;

/**
 * Host stand-in: the BI platform's InvalidParameterException, with only the members the plug-in calls.
 */
public class InvalidParameterException extends RuntimeException {

    public InvalidParameterException(String message) {
        super(message);
    }
}
