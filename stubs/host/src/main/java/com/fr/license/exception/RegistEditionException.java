package com.fr.license.exception;

/**
 * Host stand-in: the BI platform's RegistEditionException, with only the members the plug-in calls.
 */
public class RegistEditionException extends RuntimeException {

    public RegistEditionException(String message) {
        super(message);
    }
}
