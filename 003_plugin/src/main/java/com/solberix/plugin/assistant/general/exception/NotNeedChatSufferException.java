/*
 * Unchecked exception raised when a model base URL already ends with the chat-completions path.
 */
package com.solberix.plugin.assistant.general.exception;

/**
 * 不能含有后缀
 *
 */
public class NotNeedChatSufferException extends RuntimeException {
    public NotNeedChatSufferException() {
        super("not need '/chat/completions' suffix");
    }
}
