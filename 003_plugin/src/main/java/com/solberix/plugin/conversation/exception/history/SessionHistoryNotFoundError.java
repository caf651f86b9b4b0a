/*
 * Unchecked exception for a session history that cannot be found on resume; the given session id
 * is concatenated into the message, so a null id shows as "null".
 */
package com.solberix.plugin.conversation.exception.history;

/**
 * Conversation Plugin - SessionHistoryNotFoundError.
 * <p>
 * 会话历史记录不存在异常
 *
 */
public class SessionHistoryNotFoundError extends RuntimeException {

    public SessionHistoryNotFoundError(String sessionId) {
        super("resume history session failed, sessionId: " + sessionId + " not found");
    }
}
