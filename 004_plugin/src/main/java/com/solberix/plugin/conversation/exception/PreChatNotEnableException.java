/*
 * Unchecked exception with a fixed message saying pre-chat is not enabled.
 */
package com.solberix.plugin.conversation.exception;

public class PreChatNotEnableException extends RuntimeException {
    public PreChatNotEnableException() {
        super("Pre chat service is not enabled");
    }
}
