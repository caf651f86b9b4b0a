/*
 * Unchecked exception signalling that a session's history item count went over its limit; the
 * fixed message carries neither the count nor the limit.
 */
package com.solberix.plugin.conversation.exception.history;

/**
 * Conversation Plugin - SessionHistoryItemCountExceededError.
 * <p>
 * 会话历史记录数量超出限制异常
 *
 */
public class SessionHistoryItemCountExceededError extends RuntimeException {
    public SessionHistoryItemCountExceededError() {
        super("Session history item count exceeded");
    }
}
