/*
 * Unchecked exception for copilot server failures, with a default or custom message.
 */
package com.solberix.plugin.conversation.exception;

public class CopilotServerError extends RuntimeException {

    public CopilotServerError() {
        super("copilot server error");

    }

    public CopilotServerError(String msg) {
        super(msg);
    }
}
