/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.solberix.plugin.dora.auth.exception;

public class DoraForbiddenException extends RuntimeException {

    public DoraForbiddenException(String message) {
        super(message);
    }
}
