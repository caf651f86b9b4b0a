/*
 * Unchecked exception for a session whose round count within a single turn went over its limit;
 * the fixed message holds no counts.
 */
package com.solberix.plugin.conversation.exception.history;

/**
 * Conversation Plugin - SessionHistoryRoundCountExceededError.
 * <p>
 * 会话单轮次轮数超出限制异常
 *
 */
public class SessionHistoryRoundCountExceededError extends RuntimeException {
    public SessionHistoryRoundCountExceededError() {
        super("session history round count exceeded error");
    }
}
