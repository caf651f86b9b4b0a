/*
 * Wraps an unexpected Copilot JSON reply, prefixing the given text with a fixed explanation.
 */
package com.solberix.plugin.conversation.exception.copilot;

public class CopilotJsonResponseException extends RuntimeException {

    public CopilotJsonResponseException(String message) {
        super("Copilot returned unexpected json: " + message);
    }
}
