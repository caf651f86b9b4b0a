/*
 * Unchecked exception for a session id that has no active session; the id is appended to the
 * message, so a null id shows as "null".
 */
package com.solberix.plugin.conversation.exception.session;

/**
 * AI Server - ActiveSessionNotFoundException.
 * <p>
 * 活跃会话不存在异常.
 *
 */
public class ActiveSessionNotFoundException extends RuntimeException {
    public ActiveSessionNotFoundException(String sessionId) {
        super("Active session not found, sessionId: " + sessionId);
    }
}
