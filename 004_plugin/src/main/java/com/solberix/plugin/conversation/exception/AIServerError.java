/*
 * Unchecked exception for AI server failures, taking a default message, custom text or a wrapped
 * cause.
 */
package com.solberix.plugin.conversation.exception;

public class AIServerError extends RuntimeException {


    public AIServerError() {
        super("ai server error");
    }

    public AIServerError(String errorMsg) {
        super(errorMsg);
    }

    public AIServerError(Throwable throwable) {
        super(throwable);
    }
}
