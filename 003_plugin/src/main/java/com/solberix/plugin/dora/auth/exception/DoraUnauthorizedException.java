/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.solberix.plugin.dora.auth.exception;

public class DoraUnauthorizedException extends RuntimeException {

    public DoraUnauthorizedException(String message) {
        super(message);
    }
}
