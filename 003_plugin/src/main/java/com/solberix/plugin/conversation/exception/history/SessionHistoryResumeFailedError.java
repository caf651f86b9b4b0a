/*
 * Unchecked exception for a failed session history resume; its fixed message names no session and
 * carries no cause.
 */
package com.solberix.plugin.conversation.exception.history;

/**
 * Conversation Plugin - SessionHistoryResumeFailedError.
 * <p>
 * 会话历史回溯失败异常
 *
 */
public class SessionHistoryResumeFailedError extends RuntimeException {
    public SessionHistoryResumeFailedError() {
        super("session history resume failed error");
    }
}
