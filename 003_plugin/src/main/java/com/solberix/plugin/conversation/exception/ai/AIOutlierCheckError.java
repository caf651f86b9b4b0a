/*
 * Unchecked exception that falls back to a fixed default message when no message is supplied.
 */
package com.solberix.plugin.conversation.exception.ai;

public class AIOutlierCheckError extends RuntimeException {
    public AIOutlierCheckError() {
        super("AI outlier check error");
    }

    public AIOutlierCheckError(String message) {
        super(message);
    }
}
