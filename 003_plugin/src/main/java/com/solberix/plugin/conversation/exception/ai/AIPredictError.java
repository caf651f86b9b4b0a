/*
 * Unchecked exception that uses a fixed default message unless the caller supplies one.
 */
package com.solberix.plugin.conversation.exception.ai;

public class AIPredictError extends RuntimeException {
    public AIPredictError() {
        super("AI predict error");
    }

    public AIPredictError(String message) {
        super(message);
    }
}
