/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.solberix.plugin.dora.auth.exception;

public class DoraUserSeatLimitException extends RuntimeException {

    public DoraUserSeatLimitException(String message) {
        super(message);
    }
}
