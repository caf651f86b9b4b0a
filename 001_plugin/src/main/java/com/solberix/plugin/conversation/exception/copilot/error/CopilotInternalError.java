/*
 * Unchecked exception with a fixed message reporting an internal error; takes no arguments.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

public class CopilotInternalError extends RuntimeException {
    public CopilotInternalError() {
        super("FineAI Internal error");
    }
}
