/*
 * Unchecked catch-all OpenAI error, with an optional cause kept for the stack trace.
 */
package com.solberix.plugin.assistant.general.exception;

public class OpenAIOtherException extends RuntimeException {
    public OpenAIOtherException(String message) {
        super(message);
    }

    public OpenAIOtherException(String message, Throwable cause) {
        super(message, cause);
    }
}
