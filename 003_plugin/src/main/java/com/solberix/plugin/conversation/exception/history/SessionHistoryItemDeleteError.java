/*
 * Unchecked exception for a failed delete of a session history item; its fixed message carries no
 * cause or item identifier.
 */
package com.solberix.plugin.conversation.exception.history;

/**
 * Conversation Plugin - SessionHistoryItemDeleteError
 * <p>
 * 会话历史数据删除失败异常
 *
 */
public class SessionHistoryItemDeleteError extends RuntimeException {

    public SessionHistoryItemDeleteError() {
        super("session history item delete error");
    }
}
